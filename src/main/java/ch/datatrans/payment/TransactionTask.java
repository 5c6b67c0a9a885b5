/*
 * Decides from the payment method set on a process which local step comes next, and does nothing
 * unless the process reports itself runnable. A stored error is reported first. With no method
 * chosen, a request offering all configured methods is built. Card, alias and TWINT methods each
 * get their own handling. When verbose is false, each of these branches that fires ends the run,
 * so the checks act as an ordered priority list. Otherwise, and for other methods, a request is
 * built for just the chosen method.
 */
package ch.datatrans.payment;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates local activities on data contained within the process object.
 */
class TransactionTask implements Runnable {
    final GatewayConfig process;

    /**
     * Constructor.
     *
     * @param process The process to be handled.
     */
    TransactionTask(GatewayConfig process) {
        this.process = process;
    }

    @Override
    public void run() {
        // Read once, so the whole run uses a single value of the shared static flag.
        boolean verbose = GatewayConfig.verbose;
        if (process.isRunnable()) {
            if (GatewayConfig.getError(process) != null) {
                GatewayConfig.reportError(process);
                if (!verbose) {
                    return;
                }
            }
            if (GatewayConfig.getPaymentMethod(process) == null) {
                PaymentRequest request = GatewayConfig.getGateway(process).buildPaymentRequest(GatewayConfig.getPayment(process),
                        GatewayConfig.getOptions(process), GatewayConfig.getPaymentMethods(process), GatewayConfig.getReturnUrl(process));
                GatewayConfig.setProcessing(process, true);
                GatewayConfig.setRequest(process, request);
                if (!verbose) {
                    return;
                }
            }
            if (GatewayConfig.getPaymentMethod(process) instanceof PaymentMethodCreditCard) {
                GatewayConfig.registerCard(process, GatewayConfig.getPayment(process), (PaymentMethodCreditCard) GatewayConfig.getPaymentMethod(process));
                if (!verbose) {
                    return;
                }
            }
            if (GatewayConfig.getPaymentMethod(process) instanceof AliasPaymentMethodCreditCard) {
                // The alias is stored on the process first and then read back through getAliasCard
                // for registration.
                GatewayConfig.setAlias(process, (AliasPaymentMethodCreditCard) GatewayConfig.getPaymentMethod(process));
                GatewayConfig.registerAlias(process, GatewayConfig.getPayment(process), (AliasPaymentMethodCreditCard) GatewayConfig.getAliasCard(process));
                if (!verbose) {
                    return;
                }
            }
            if (GatewayConfig.getPaymentMethod(process) instanceof AliasPaymentMethod) {
                GatewayConfig.setAlias(process, (AliasPaymentMethod) GatewayConfig.getPaymentMethod(process));
                GatewayConfig.finishAlias(process);
                if (!verbose) {
                    return;
                }
            }
            if (GatewayConfig.getPaymentMethod(process).getType() == PaymentMethodType.TWINT) {
                GatewayConfig.handleTwint(process);
                if (!verbose) {
                    return;
                }
            }
            // The SwissBilling method's request object is placed on the process options before the
            // build below, so buildPaymentRequest sees it; this branch has no early return.
            if (GatewayConfig.getPaymentMethod(process) instanceof PaymentMethodSwissBilling) {
                GatewayConfig.getOptions(process).setSwissBillingRequest(((PaymentMethodSwissBilling) GatewayConfig.getPaymentMethod(process)).getRequest());
            }
            // Unlike the branch with no chosen method, the request is built from a one-element
            // list holding only the chosen method.
            List<PaymentMethod> methods = new ArrayList<PaymentMethod>();

            methods.add(GatewayConfig.getPaymentMethod(process));
            {
                PaymentRequest request = GatewayConfig.getGateway(process).buildPaymentRequest(GatewayConfig.getPayment(process), GatewayConfig.getOptions(process), methods,
                        GatewayConfig.getReturnUrl(process));

                GatewayConfig.setProcessing(process, true);
                GatewayConfig.setRequest(process, request);
            }
        }
    }
}
