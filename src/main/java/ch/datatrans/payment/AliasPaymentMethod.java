/*
 * Adds an alias to a payment method type, so that registered payment data can be named without its
 * details. MessageBuilder.buildAliasAuthorization sends the type's identifier and this alias.
 */
package ch.datatrans.payment;

/**
 * A payment method that stands for registered payment data through its alias.
 */
public class AliasPaymentMethod extends PaymentMethod {
    private static final long serialVersionUID = 1L;
    private String alias;

    /**
     * Constructor.
     *
     * @param type  The payment method type.
     * @param alias The alias of the registered payment data.
     */
    public AliasPaymentMethod(PaymentMethodType type, String alias) {
        super(type);
        this.alias = alias;
    }

    /**
     * Gets the alias attribute.
     *
     * @return The alias value.
     */
    public String getAlias() {
        return alias;
    }
}
