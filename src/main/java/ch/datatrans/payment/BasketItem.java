package ch.datatrans.payment;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Map;

/**
 * Data holder object for a line item.
 */
public class BasketItem {
    private String articleId;
    private String articleName;
    private String quantity;
    private String amount;
    private String description;
    private String tax;
    private String taxAmount;
    private String type;
    private static final String[] STRINGS;

    /**
     * You may use this constructor only to initialize required attributes of the basket item.
     * Any other attribute may be initialized through the set() methods of this object.
     *
     * @param articleId   An identification of the article.
     * @param articleName The article name.
     * @param quantity    The number of articles.
     * @param amount      The single-item amount.
     */
    public BasketItem(String articleId, String articleName, int quantity, int amount) {
        this.articleId = articleId;
        this.articleName = articleName;
        this.quantity = String.valueOf(quantity);
        this.amount = String.valueOf(amount);
        type = STRINGS[9];
    }

    /**
     * Sets the description of the BasketItem attribute.
     *
     * @param description The description of the item.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Sets the tax of the BasketItem attribute.
     *
     * @param tax The tax of the item.
     */
    public void setTax(double tax) {
        DecimalFormat df = new DecimalFormat(STRINGS[10]);
        df.setRoundingMode(RoundingMode.HALF_UP);
        this.tax = df.format(tax);
    }

    /**
     * Sets the taxAmount of the BasketItem attribute.
     *
     * @param taxAmount The taxAmount of the item.
     */
    public void setTaxAmount(int taxAmount) {
        this.taxAmount = String.valueOf(taxAmount);
    }

    /**
     * Sets the type of the BasketItem attribute.
     *
     * @param type The type of the item.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Adds this object to a map.
     *
     * @param map   The map, which is to be filled.
     * @param index The index of this object in the list of basket items.
     */
    protected void addToMap(Map<String, String> map, int index) {
        String key = STRINGS[8] + index + "";
        putIfPresent(map, key, STRINGS[3], articleId);
        putIfPresent(map, key, STRINGS[1], articleName);
        putIfPresent(map, key, STRINGS[7], description);
        putIfPresent(map, key, STRINGS[6], quantity);
        putIfPresent(map, key, STRINGS[4], amount);
        putIfPresent(map, key, STRINGS[2], tax);
        putIfPresent(map, key, STRINGS[0], taxAmount);
        putIfPresent(map, key, STRINGS[5], type);
    }

    private void putIfPresent(Map<String, String> map, String prefix, String key, String value) {
        if (value != null) map.put(prefix + key, value);
    }

    static {
        String[] decoded = new String[11];
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
        for (int i = 0; i < encoded.length; i++) {
            char[] tmp = encoded[i].toCharArray();
            int n = 0;
            // XOR each character with a rolling five-value key
            while (n < tmp.length) {
                int value;
                switch (n % 5) {
                    case 0:
                        value = 111;
                        break;
                    case 1:
                        value = 45;
                        break;
                    case 2:
                        value = 43;
                        break;
                    case 3:
                        value = 6;
                        break;
                    default:
                        value = 11;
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
