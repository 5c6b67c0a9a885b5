package ch.datatrans.payment;

/**
 * Used to inform the application about problems that TWINT has not been installed locally.
 */
public class TWINTNotInstalledException extends BusinessException {
    private static final long serialVersionUID = 1L;
    private static final String MESSAGE;

    /**
     * Default constructor.
     */
    public TWINTNotInstalledException() {
        super(MESSAGE, -1);
    }

    static {
        char[] tmp = "".toCharArray();
        int n = 0;
        // XOR each character with a rolling five-value key
        while (n < tmp.length) {
            int value;
            switch (n % 5) {
                case 0:
                    value = 94;
                    break;
                case 1:
                    value = 43;
                    break;
                case 2:
                    value = 15;
                    break;
                case 3:
                    value = 109;
                    break;
                default:
                    value = 15;
                    break;
            }
            tmp[n] = (char) (tmp[n] ^ value);
            n++;
        }
        MESSAGE = new String(tmp).intern();
    }
}
