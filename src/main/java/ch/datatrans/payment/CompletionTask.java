package ch.datatrans.payment;

/**
 * Encapsulates the activity to determine if the next step is a settlement or a final completion.
 */
class CompletionTask implements Runnable {
    final GatewayConfig process;

    /**
     * Constructor.
     *
     * @param process The process to be handled.
     */
    CompletionTask(GatewayConfig process) {
        this.process = process;
    }

    @Override
    public void run() {
        process.refresh();
        if (GatewayConfig.isCompletionPending(process)) {
            GatewayConfig.setState(process, PaymentProcessState.BEFORE_COMPLETION);
            GatewayConfig.fireStateChanged(process);
            if (!GatewayConfig.verbose) {
                return;
            }
        }
        GatewayConfig.completeTransaction(process);
    }
}
