package ch.datatrans.payment;

/**
 * Encapsulates the activity to perform the settlement of a transaction within a settlement task.
 */
class SettlementTask implements Runnable {
    final GatewayConfig process;

    /**
     * Constructor.
     *
     * @param process The process to be handled.
     */
    SettlementTask(GatewayConfig process) {
        this.process = process;
    }

    @Override
    public void run() {
        if (GatewayConfig.getState(process) != PaymentProcessState.IN_COMPLETION) {
            GatewayConfig.setState(process, PaymentProcessState.IN_COMPLETION);
            GatewayConfig.fireStateChanged(process);
        }
        GatewayConfig.settle(process);
    }
}
