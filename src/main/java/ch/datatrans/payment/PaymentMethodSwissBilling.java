package ch.datatrans.payment;

import java.util.List;

/**
 * Used to enforce a payment via SwissBilling.
 */
public class PaymentMethodSwissBilling extends PaymentMethod {
    private static final long        serialVersionUID = 20150707L;
    private SwissBillingRequest request            = null;

    /**
     * Stores relevant data to enforce a payment with SwissBilling.
     *
     * @param invoiceAddress Address to which the invoice will be sent.
     * @param customerId     The customer's ID.
     * @param customerLanguage   The customer's language.
     * @param dateOfBirth    The customer's date of birth.
     */
    public PaymentMethodSwissBilling(Address invoiceAddress,
            String customerId, String customerLanguage, Date dateOfBirth) {
        super(PaymentMethodType.SWISSBILLING);
        request = new SwissBillingRequest(invoiceAddress, customerId, customerLanguage, dateOfBirth);
    }

    /**
     * Sets the taxAmount of the PaymentMethodSwissBilling attribute.
     *
     * @param taxAmount The taxAmount of the payment.
     */
    public void setTaxAmount(int taxAmount) {
        request.setTaxAmount(taxAmount);
    }

    /**
     * Sets the customerId of the PaymentMethodSwissBilling attribute.
     *
     * @param customerId The customerId of the payment.
     */
    public void setCustomerId(String customerId) {
        request.setCustomerId(customerId);
    }

    /**
     * Sets the customerLanguage of the PaymentMethodSwissBilling attribute.
     *
     * @param customerLanguage The customerLanguage of the payment.
     */
    public void setCustomerLanguage(String customerLanguage) {
        request.setCustomerLanguage(customerLanguage);
    }

    /**
     * Sets the shippingAddress of the PaymentMethodSwissBilling attribute.
     *
     * @param shippingAddress The shippingAddress of the payment.
     */
    public void setShippingAddress(Address shippingAddress) {
        request.setShippingAddress(shippingAddress);
    }

    /**
     * Sets the basketItems of the PaymentMethodSwissBilling attribute.
     *
     * @param basketItems The basketItems of the payment.
     */
    public void setBasketItems(List<BasketItem> basketItems) {
        request.setBasketItems(basketItems);
    }

    /**
     * Retrieves the created SwissBillingRequest
     *
     * @return The created SwissBillingRequest
     */
    protected SwissBillingRequest getRequest() {
        return request;
    }
}
