/*
 * Lists the payment method brands; each brand's identifier for the payment page is simply its
 * constant name, unchanged.
 */
package ch.datatrans.payment;

/**
 * The types of payment methods.
 */
public enum PaymentMethodType {
    VISA,
    MASTERCARD,
    SWISSBILLING,
    TWINT;

    /**
     * Gets the identifier that the payment page knows this type by.
     *
     * @return The identifier.
     */
    public String getIdentifier() {
        return name();
    }
}
