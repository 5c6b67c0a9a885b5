/*
 * Collects the customer data of an invoice payment and writes it as flat string parameters into a
 * request's map through customize. The constructor takes the invoice address, customer id,
 * language and birth date; the setters add or replace the rest. Because customize reads the fields
 * at the moment it runs, it must come after the setters. Each field is written only when it is not
 * null, so a missing value leaves its parameters out rather than sending an empty one.
 */
package ch.datatrans.payment;

import app.net.secure.Checks;

import java.util.List;
import java.util.Map;

/**
 * The data of a payment by invoice through SwissBilling, which it puts into the payment request.
 */
final class SwissBillingRequest {
    private Address invoiceAddress;
    private Address shippingAddress;
    private String customerId;
    private String customerLanguage;
    private Date dateOfBirth;
    /**
     * Boxed so that null can mean no tax amount was set; setTaxAmount boxes the int it gets, and
     * customize skips the parameter while this is null.
     */
    private Integer taxAmount;
    private List<BasketItem> basketItems;

    SwissBillingRequest(Address invoiceAddress, String customerId, String customerLanguage, Date dateOfBirth) {
        this.invoiceAddress = invoiceAddress;
        this.customerId = customerId;
        this.customerLanguage = customerLanguage;
        this.dateOfBirth = dateOfBirth;
    }

    void setTaxAmount(int taxAmount) {
        this.taxAmount = taxAmount;
    }

    void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    void setCustomerLanguage(String customerLanguage) {
        this.customerLanguage = customerLanguage;
    }

    void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    void setBasketItems(List<BasketItem> basketItems) {
        this.basketItems = basketItems;
    }

    /**
     * Puts this request's data into the parameters of a payment request.
     *
     * @param map The parameters.
     */
    void customize(Map<String, String> map) {
        if (invoiceAddress != null) {
            // The prefix keeps the two addresses apart in the one map: the invoice address is
            // written with "invoice", the shipping address with "shipping", as in invoiceFirstName
            // and shippingCity.
            invoiceAddress.addToMap(map, "invoice");
        }
        if (shippingAddress != null) {
            shippingAddress.addToMap(map, "shipping");
        }
        Checks.putIfNotNull("customerId", customerId, map);
        Checks.putIfNotNull("customerLanguage", customerLanguage, map);
        if (dateOfBirth != null) {
            map.put("dateOfBirth", dateOfBirth.getFormattedDate());
        }
        if (taxAmount != null) {
            map.put("taxAmount", taxAmount.toString());
        }
        if (basketItems != null) {
            // Each item is passed its position in the list, 0 for the first, so two items always
            // get different indexes; an empty list writes nothing.
            for (int index = 0; index < basketItems.size(); index++) {
                basketItems.get(index).addToMap(map, index);
            }
        }
    }
}
