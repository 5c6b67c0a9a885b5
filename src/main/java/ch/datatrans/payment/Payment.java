package ch.datatrans.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is to store payment related data (like amount, currency, ...) and is consumed within multiple payment situations.
 */
public final class Payment implements Cloneable {
    private String merchantId;
    private String referenceNumber;
    private Map<String, String> parameters;
    private String currency;
    private int amount;
    private String language;
    private static final String[] STRINGS;

    /**
     * Constructor.
     *
     * @param merchantId      The merchant identification.
     * @param referenceNumber An identification of the payment.
     * @param currency        The currency code.
     * @param amount          The amount; must be positive.
     * @param language        The language code.
     * @param parameters      Additional parameters; an empty map is used if <code>null</code>.
     */
    public Payment(String merchantId, String referenceNumber, String currency, int amount, String language, Map<String, String> parameters) throws IllegalArgumentException {
        if (merchantId == null) {
            throw new IllegalArgumentException(STRINGS[2]);
        }
        if (referenceNumber == null) {
            throw new IllegalArgumentException(STRINGS[3]);
        }
        if (currency == null) {
            throw new IllegalArgumentException(STRINGS[0]);
        }
        if (amount <= 0) {
            throw new IllegalArgumentException(STRINGS[1]);
        }
        this.merchantId = merchantId;
        this.referenceNumber = referenceNumber;
        this.currency = currency;
        this.amount = amount;
        this.language = language;
        this.parameters = parameters == null ? new HashMap<String, String>() : parameters;
    }

    @Override
    public Payment clone() {
        try {
            Payment clone = (Payment) super.clone();

            clone.parameters = new HashMap<String, String>(parameters);

            return clone;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /**
     * The amount.
     *
     * @return The amount.
     */
    int getAmount() {
        return amount;
    }

    /**
     * The currency.
     *
     * @return The currency.
     */
    String getCurrency() {
        return currency;
    }

    /**
     * The merchant's id.
     *
     * @return The merchant's id.
     */
    String getMerchantId() {
        return merchantId;
    }

    /**
     * The parameter map.
     *
     * @return The parameter map.
     */
    Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * The reference number.
     *
     * @return The reference number.
     */
    String getReferenceNumber() {
        return referenceNumber;
    }

    String getLanguage() {
        return language;
    }

    static {
        String[] decoded = new String[4];
        String[] encoded = {"", "", "", ""};
        for (int i = 0; i < encoded.length; i++) {
            char[] tmp = encoded[i].toCharArray();
            int n = 0;
            // XOR each character with a rolling five-value key
            while (n < tmp.length) {
                int value;
                switch (n % 5) {
                    case 0:
                        value = 68;
                        break;
                    case 1:
                        value = 79;
                        break;
                    case 2:
                        value = 7;
                        break;
                    case 3:
                        value = 44;
                        break;
                    default:
                        value = 72;
                        break;
                }
                tmp[n] = (char) (tmp[n] ^ value);
                n++;
            }
            decoded[i] = new String(tmp).intern();
        }
        STRINGS = decoded;
    }
}
