/*
 * Holds what GatewayConfig's alias constructor needs: the payment data, and the single type it
 * turns into the only payment method offered.
 */
package ch.datatrans.payment;

/**
 * A request to register payment data of the given type for later payments, without paying now.
 */
public class AliasRequest {
    private Payment payment;
    private PaymentMethodType type;

    /**
     * Constructor.
     *
     * @param payment The merchant, reference number and currency of the registration.
     * @param type    The type of the payment data to register.
     */
    public AliasRequest(Payment payment, PaymentMethodType type) {
        this.payment = payment;
        this.type = type;
    }

    Payment getPayment() {
        return payment;
    }

    PaymentMethodType getType() {
        return type;
    }
}
