package ch.datatrans.payment;

/**
 * A simple tuple to store a pair of Strings.
 */
final class NamePair {
    private String first;
    private String second;

    /**
     * Constructor.
     *
     * @param first  The first String.
     * @param second The second String.
     */
    NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Gets the first String.
     *
     * @return The first String.
     */
    String getFirst() {
        return first;
    }

    /**
     * Gets the second String.
     *
     * @return The second String.
     */
    String getSecond() {
        return second;
    }
}
