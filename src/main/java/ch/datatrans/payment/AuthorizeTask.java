/*
 * Runs one authorization for a process: marks it busy, has its gateway initialize the payment with
 * the process's payment and options, stores the returned request, and passes the transaction id
 * and signature to the process. Business, connection and runtime failures record the error
 * instead.
 */
package ch.datatrans.payment;

/**
 * Encapsulates the authorization activity.
 */
class AuthorizeTask implements Runnable {
    final GatewayConfig process;

    /**
     * Constructor.
     *
     * @param process The process to be handled.
     */
    AuthorizeTask(GatewayConfig process) {
        this.process = process;
    }

    @Override
    public void run() {

        GatewayConfig.setBusy(process, true);

        AuthorizationResult result;
        try {
            result = GatewayConfig.getGateway(process).initPayment(GatewayConfig.getPayment(process), GatewayConfig.getOptions(process));
            GatewayConfig.setResult(process, result.getRequest());
            process.onAuthorized(result.getTransactionId(), result.getSignature());
        } catch (BusinessException b) {
            // Each failure path clears busy before storing the error; on success busy is left set
            // here.
            GatewayConfig.setBusy(process, false);
            GatewayConfig.setError(process, b);
        } catch (ConnectionException e) {
            GatewayConfig.setBusy(process, false);
            GatewayConfig.setError(process, e);
        } catch (RuntimeException r) {
            GatewayConfig.setBusy(process, false);
            GatewayConfig.setError(process, r);
        }
    }
}
