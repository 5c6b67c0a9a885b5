/*
 * Carries the raw card data the app collected, number, expiry month and year, verification value
 * and holder name, beside the brand that the PaymentMethod superclass keeps from the constructor's
 * type. The constructor only stores the values as given, with no check of range or null, so a
 * month outside 1 to 12 is kept unchanged. The package-private getters let code in the payment
 * package read the data back when it builds the request.
 */
package ch.datatrans.payment;

/**
 * Used to pay with a credit card whose data the app has collected.
 */
public class PaymentMethodCreditCard extends PaymentMethod {
    private static final long serialVersionUID = 1L;
    private String cardNumber;
    private int expiryDateMonth;
    private int expiryDateYear;
    private String cvv;
    private String cardHolder;

    /**
     * Constructor.
     *
     * @param type            The card's brand.
     * @param cardNumber      The card number.
     * @param expiryDateMonth The month of the expiry date, 1 to 12.
     * @param expiryDateYear  The year of the expiry date.
     * @param cvv             The card's verification value.
     * @param cardHolder      The card holder's name.
     */
    public PaymentMethodCreditCard(PaymentMethodType type, String cardNumber, int expiryDateMonth, int expiryDateYear,
            String cvv, String cardHolder) {
        super(type);
        this.cardNumber = cardNumber;
        this.expiryDateMonth = expiryDateMonth;
        this.expiryDateYear = expiryDateYear;
        this.cvv = cvv;
        this.cardHolder = cardHolder;
    }

    String getCardNumber() {
        return cardNumber;
    }

    int getExpiryDateMonth() {
        return expiryDateMonth;
    }

    int getExpiryDateYear() {
        return expiryDateYear;
    }

    String getCvv() {
        return cvv;
    }

    String getCardHolder() {
        return cardHolder;
    }
}
