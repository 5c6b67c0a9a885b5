/*
 * Builds a line from a base value, the ratio of a second value to it, that ratio's clamped bounds
 * and optional text, then fills the format pattern with the result twice.
 */
package app.net.secure;

public final class RatioFormatter
{

    private static final String format;
    private static final String strings[];

    private RatioFormatter()
    {
    }

    public static String formatRatio(float base, float value, String text)
    {
        String result;
        // A base of zero or below skips the division and uses the text alone, which may be null.
        if (base > 0.0F)
        {
            float ratio = value / base;
            // max is the ratio but at least 1.5, min the ratio but at most 0.5: base 2 and value 5
            // give ratio 2.5, min 0.5, max 2.5; base 4 and value 1 give ratio 0.25, min 0.25, max
            // 1.5.
            float max = Math.max(ratio, 1.5F);
            float min = Math.min(ratio, 0.5F);
            result = (new StringBuilder(strings[0])).append(base).append(strings[2]).append(min).append(strings[4]).append(ratio).append(strings[1]).append(max).toString();
            if (text != null)
            {
                result = (new StringBuilder(String.valueOf(result))).append(strings[3]).append(text).toString();
                if (Checks.counter != 0)
                {
                    result = text;
                }
            }
        } else
        {
            result = text;
        }
        return String.format(format, new Object[] {
            result, result
        });
    }

    // Reverses the xor applied to the class's string constants
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 18;
                    break;
                case 2:
                    mask = 114;
                    break;
                case 3:
                    mask = 23;
                    break;
                default:
                    mask = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * The pattern and the five pieces are set once at class load, before any formatRatio call.
     */
    static 
    {
        format = decode("");
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }
}
