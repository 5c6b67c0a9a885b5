/*
 * Holds a calendar date only as a string in one SimpleDateFormat pattern, built either from year,
 * month and day numbers or by parsing text. Text is tried against a first pattern, then against
 * the pattern used for output. If neither fits, an IllegalArgumentException is thrown. The stored
 * string is what getFormattedDate returns to package code.
 */
package ch.datatrans.payment;

import app.net.secure.Checks;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A date.
 */
public class Date {
    private String formattedDate;
    private static final String[] STRINGS;

    /**
     * Constructor.
     *
     * @param year  The year.
     * @param month The month.
     * @param day   The day.
     */
    public Date(int year, int month, int day) {
        // Starts from the current instant, so fields not set here, such as the hour and minute,
        // keep their current values until the output pattern drops or shows them.
        Calendar date = GregorianCalendar.getInstance();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month - 1); // Calendar months start from 0
        // Calendar is lenient by default, so out-of-range values roll over: month 1 with day 32
        // yields February 1.
        date.set(Calendar.DAY_OF_MONTH, day);
        setFormattedDate(date.getTime());
    }

    /**
     * Constructor.
     *
     * @param date The date as a string.
     */
    public Date(String date) {
        Checks.checkNotNull(date, STRINGS[0]);
        SimpleDateFormat full = new SimpleDateFormat(STRINGS[2]);
        java.util.Date d;
        // SimpleDateFormat is lenient, and parse reads from the start of the text without
        // requiring the whole string to match, so trailing text after a valid date is ignored.
        try {
            d = full.parse(date);
        } catch (ParseException e) {
            SimpleDateFormat fallback = new SimpleDateFormat(STRINGS[1]);
            try {
                d = fallback.parse(date);
            } catch (ParseException fallbackException) {
                throw new IllegalArgumentException(STRINGS[3]);
            }
        }
        setFormattedDate(d);
    }

    /*
     * Sets the Date attribute.
     */
    private void setFormattedDate(java.util.Date date) {
        formattedDate = new SimpleDateFormat(STRINGS[1]).format(date);
    }

    /**
     * Gets the formattedDate attribute.
     *
     * @return The formattedDate value.
     */
    protected String getFormattedDate() {
        return formattedDate;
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
                        value = 53;
                        break;
                    case 1:
                        value = 118;
                        break;
                    case 2:
                        value = 70;
                        break;
                    case 3:
                        value = 90;
                        break;
                    default:
                        value = 66;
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
