package ch.datatrans.payment;

/**
 * Encapsulates the termination of a task.
 */
class CancelTask implements Runnable {
    final GatewayConfig process;

    /**
     * Constructor.
     *
     * @param process The process to be cancelled.
     */
    CancelTask(GatewayConfig process) {
        this.process = process;
    }

    @Override
    public void run() {
        GatewayConfig.setBusy(process, false);
        GatewayConfig.setFinished(process, true);
    }
}
