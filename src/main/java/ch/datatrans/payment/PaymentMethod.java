package ch.datatrans.payment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Base class for payment methods.
 */
public class PaymentMethod implements Serializable, Cloneable {
    private static final long serialVersionUID  = 20110112L;
    public static boolean     enabled;
    private PaymentMethodType type;
    private static final String NULL_TYPE_MESSAGE;

    /**
     * Creates a payment method.
     *
     * @param type The payment method type
     * @return The new payment method.
     */
    public static PaymentMethod createMethod(PaymentMethodType type) {
        return new PaymentMethod(type);
    }

    /**
     * Creates several payment methods.
     *
     * @param types A sequence of payment method types.
     * @return A collection of new payment methods.
     */
    public static Collection<PaymentMethod> createMethods(PaymentMethodType... types) {
        Collection<PaymentMethod> result = new ArrayList<PaymentMethod>();

        for (PaymentMethodType type : types) {
            result.add(new PaymentMethod(type));
        }
        return result;
    }

    /**
     * Constructor.
     *
     * @param type The payment method type.
     * @throws IllegalArgumentException Thrown if type is null.
     */
    public PaymentMethod(PaymentMethodType type) throws IllegalArgumentException {
        if (type == null) {
            throw new IllegalArgumentException(NULL_TYPE_MESSAGE);
        }
        this.type = type;
    }

    /**
     * Provides a cloned instance.
     *
     * @return The clone.
     */
    @Override
    public PaymentMethod clone() {
        try {
            return (PaymentMethod) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /**
     * Gets the PaymentMethodType attribute.
     *
     * @return The PaymentMethodType value.
     */
    public PaymentMethodType getType() {
        return type;
    }

    static {
        char[] tmp = "".toCharArray();
        int n = 0;
        // XOR each character with a rolling five-value key
        while (n < tmp.length) {
            int value;
            switch (n % 5) {
                case 0:
                    value = 6;
                    break;
                case 1:
                    value = 52;
                    break;
                case 2:
                    value = 30;
                    break;
                case 3:
                    value = 96;
                    break;
                default:
                    value = 29;
                    break;
            }
            tmp[n] = (char) (tmp[n] ^ value);
            n++;
        }
        NULL_TYPE_MESSAGE = new String(tmp).intern();
    }
}
