/*
 * Holds the payment page's address and its parameters, each name mapped to a list of values so one
 * name may carry several, together with their charset. The constructor keeps the very map it is
 * given rather than a copy, and getParameters hands out that same map, so changes made through
 * either reference show in the request.
 */
package ch.datatrans.payment;

import java.util.List;
import java.util.Map;

/**
 * A request for the payment page: its address and its parameters.
 */
final class PaymentRequest {
    private String url;
    private Map<String, List<String>> parameters;
    private String charset;

    /**
     * Constructor.
     *
     * @param url        The address of the payment page.
     * @param parameters The parameters, each with its values.
     * @param charset    The charset of the parameters.
     */
    PaymentRequest(String url, Map<String, List<String>> parameters, String charset) {
        this.url = url;
        this.parameters = parameters;
        this.charset = charset;
    }

    /**
     * Gets the address of the payment page.
     *
     * @return The address.
     */
    String getUrl() {
        return url;
    }

    /**
     * Gets the parameters.
     *
     * @return The parameters, each with its values.
     */
    Map<String, List<String>> getParameters() {
        return parameters;
    }
}
