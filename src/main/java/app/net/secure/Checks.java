/*
 * Holds the counter shared across the package, which other classes read to choose branches, plus
 * small argument helpers.
 */
package app.net.secure;

import java.util.Map;

public class Checks
{

    /**
     * Starts at zero and, in the shown code, is raised only by HttpUtils.postRequest; readers copy
     * it once at the start of each call.
     */
    public static int counter = 0;
    private static final String suffix;

    private Checks()
    {
    }

    public static void checkNotNull(Object obj, String name)
    {
        if (obj == null)
        {
            // The message is the argument name followed by the suffix set in the static block.
            throw new IllegalArgumentException((new StringBuilder("")).append(name).append(suffix).toString());
        } else
        {
            return;
        }
    }

    public static void putIfNotNull(String key, String value, Map<String, String> map)
    {
        // Null values are skipped, so this never stores a null value; a null key with a non-null
        // value still reaches the map.
        if (value != null)
        {
            map.put(key, value);
        }
    }

    // Reverses the xor applied to the class's string constant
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
                    mask = 83;
                    break;
                case 1:
                    mask = 118;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 69;
                    break;
                default:
                    mask = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    static 
    {
        suffix = decode("");
    }
}
