/*
 * Extends the alias with the card's expiry. GatewayConfig.handleResult builds one from the
 * transaction id and the expiry it gets after a card registration.
 */
package ch.datatrans.payment;

/**
 * A registered credit card: its alias and its expiry date.
 */
public class AliasPaymentMethodCreditCard extends AliasPaymentMethod {
    private static final long serialVersionUID = 1L;
    private int expiryDateMonth;
    private int expiryDateYear;

    /**
     * Constructor.
     *
     * @param type            The card's brand.
     * @param alias           The alias of the card.
     * @param expiryDateMonth The month of the expiry date, 1 to 12.
     * @param expiryDateYear  The year of the expiry date.
     */
    public AliasPaymentMethodCreditCard(PaymentMethodType type, String alias, int expiryDateMonth, int expiryDateYear) {
        super(type, alias);
        this.expiryDateMonth = expiryDateMonth;
        this.expiryDateYear = expiryDateYear;
    }

    /**
     * Gets the expiryDateMonth attribute.
     *
     * @return The expiryDateMonth value.
     */
    public int getExpiryDateMonth() {
        return expiryDateMonth;
    }

    /**
     * Gets the expiryDateYear attribute.
     *
     * @return The expiryDateYear value.
     */
    public int getExpiryDateYear() {
        return expiryDateYear;
    }
}
