/*
 * Turns payments and gateway calls into form-encoded request bodies and reads the gateway's
 * replies back. Every build method starts from the same base map: the extra parameters, then the
 * merchant id, then the settlement flag when options are given. It then adds its own keys and
 * encodes them in that order. Every parse method checks for an error code first and throws
 * BusinessException when there is one. buildForm instead turns a PaymentRequest into a page that
 * posts itself.
 */
package ch.datatrans.payment;

import app.net.secure.Checks;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the messages sent to the gateway, as form-encoded name/value pairs, and reads its replies.
 */
final class MessageBuilder {
    /**
     * UTF-8 is a charset that every Java platform must support, so the catches of
     * UnsupportedEncodingException are never reached in practice.
     */
    private static final String CHARSET = "UTF-8";

    private MessageBuilder() {
    }

    static String buildInit(Map<String, String> extraParams, Payment payment, PaymentOptions options) {
        // The init body carries the base keys, then referenceNumber, amount, currency and, when
        // present, language.
        Map<String, String> message = message(extraParams, payment.getMerchantId(), options);
        addPayment(message, payment);
        return encode(message);
    }

    static String buildAuthorization(Map<String, String> extraParams, String merchantId, PaymentOptions options,
            String transactionId, String signature) {
        Map<String, String> message = message(extraParams, merchantId, options);
        // With no options of its own, the authorization body gets autoSettlement from the options
        // passed in.
        Checks.putIfNotNull("transactionId", transactionId, message);
        Checks.putIfNotNull("signature", signature, message);
        return encode(message);
    }

    static String buildAliasAuthorization(Map<String, String> extraParams, String merchantId, PaymentOptions options,
            Payment payment, AliasPaymentMethod alias, String signature) {
        Map<String, String> message = message(extraParams, merchantId, options);
        addPayment(message, payment);
        // Put directly: alias.getType() must not be null, or getIdentifier fails.
        message.put("paymentMethod", alias.getType().getIdentifier());
        Checks.putIfNotNull("alias", alias.getAlias(), message);
        Checks.putIfNotNull("signature", signature, message);
        return encode(message);
    }

    static String buildQuery(Map<String, String> extraParams, String merchantId, String transactionId) {
        Map<String, String> message = message(extraParams, merchantId, null);
        Checks.putIfNotNull("transactionId", transactionId, message);
        return encode(message);
    }

    static String buildRegister(Map<String, String> extraParams, String merchantId, PaymentMethodCreditCard card) {
        Map<String, String> message = message(extraParams, merchantId, null);
        message.put("paymentMethod", card.getType().getIdentifier());
        Checks.putIfNotNull("cardNumber", card.getCardNumber(), message);
        // Expiry parts go out as two digits each: month 3 becomes "03", and year 2027 becomes
        // "27".
        message.put("expiryMonth", formatMonth(card.getExpiryDateMonth()));
        message.put("expiryYear", formatYear(card.getExpiryDateYear()));
        Checks.putIfNotNull("cvv", card.getCvv(), message);
        Checks.putIfNotNull("cardHolder", card.getCardHolder(), message);
        return encode(message);
    }

    static String buildRefund(Map<String, String> extraParams, String merchantId, String transactionId, String amount) {
        Map<String, String> message = message(extraParams, merchantId, null);
        Checks.putIfNotNull("transactionId", transactionId, message);
        Checks.putIfNotNull("amount", amount, message);
        return encode(message);
    }

    /**
     * Builds a page whose form posts the request's parameters, every value of each, to the request's address.
     */
    static String buildForm(PaymentRequest request) {
        // The body's onload handler submits the first form, so the page posts itself to the
        // request's address as soon as it has loaded.
        StringBuilder page = new StringBuilder("<html><body onload=\"document.forms[0].submit()\">")
                .append("<form method=\"post\" action=\"").append(escape(request.getUrl())).append("\">");
        for (Map.Entry<String, List<String>> parameter : request.getParameters().entrySet()) {
            // A parameter that has several values gives one hidden input per value under the same
            // name, so the post carries all of them.
            for (String value : parameter.getValue()) {
                page.append("<input type=\"hidden\" name=\"").append(escape(parameter.getKey()))
                        .append("\" value=\"").append(escape(value)).append("\"/>");
            }
        }
        return page.append("</form></body></html>").toString();
    }

    static AuthorizationResult parseInitResult(String reply) throws BusinessException {
        Map<String, String> values = parse(reply);
        // Keys missing from the reply give null fields; an error code in the reply throws before
        // any field is read.
        return new AuthorizationResult(values.get("request"), values.get("transactionId"), values.get("signature"));
    }

    /**
     * Reads the reply to an authorization.
     *
     * @return The error that the reply reports, or <code>null</code> if it reports none.
     */
    static ErrorDetails parseAuthorizationResult(String reply) {
        // A reply without an error code counts as success and gives null; finishWith treats that
        // null as a completed payment.
        Integer code = PaymentGateway.parseErrorCode(reply);
        return code == null ? null : new ErrorDetails(code, PaymentGateway.parseErrorMessage(reply), reply);
    }

    static NamePair parseNamePairs(String reply) throws BusinessException {
        Map<String, String> values = parse(reply);
        return new NamePair(values.get("transactionId"), values.get("signature"));
    }

    static RefundResult parseRefundResult(String reply) throws BusinessException {
        return new RefundResult(parse(reply).get("transactionId"));
    }

    static String formatMonth(int month) {
        // Pads to at least two digits: 3 becomes "03", and 12 stays "12".
        return String.format("%02d", month);
    }

    static String formatYear(int year) {
        // Keeps only the last two digits: 2027 becomes "27", and 2005 becomes "05".
        return String.format("%02d", year % 100);
    }

    private static Map<String, String> message(Map<String, String> extraParams, String merchantId, PaymentOptions options) {
        // A LinkedHashMap keeps the order of insertion, so the extra parameters come first. A
        // merchantId that is already among them is overwritten but keeps its earlier place.
        Map<String, String> message = new LinkedHashMap<String, String>(extraParams);
        message.put("merchantId", merchantId);
        if (options != null) {
            // Query, register and refund bodies pass no options and so carry no autoSettlement
            // key.
            message.put("autoSettlement", String.valueOf(options.isAutoSettlement()));
        }
        return message;
    }

    private static void addPayment(Map<String, String> message, Payment payment) {
        message.put("referenceNumber", payment.getReferenceNumber());
        message.put("amount", Integer.toString(payment.getAmount()));
        message.put("currency", payment.getCurrency());
        Checks.putIfNotNull("language", payment.getLanguage(), message);
    }

    private static String encode(Map<String, String> message) {
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : message.entrySet()) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                encoded.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new TechnicalException(e.getMessage(), e);
        }
        return encoded.toString();
    }

    private static Map<String, String> parse(String reply) throws BusinessException {
        // An error code wins over any other content of the reply, so an error reply is never read
        // as values.
        Integer code = PaymentGateway.parseErrorCode(reply);
        if (code != null) {
            throw new BusinessException(PaymentGateway.parseErrorMessage(reply), code);
        }
        Map<String, String> values = new HashMap<String, String>();
        try {
            for (String pair : reply.split("&")) {
                int separator = pair.indexOf('=');
                // The split is at the first '=', so "signature=a=b" gives the value "a=b". A pair
                // without '=' or with an empty name is skipped, and a repeated name keeps its last
                // value.
                if (separator > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, separator), CHARSET),
                            URLDecoder.decode(pair.substring(separator + 1), CHARSET));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new TechnicalException(e.getMessage(), e);
        }
        return values;
    }

    private static String escape(String value) {
        // null becomes an empty attribute value; &, " and < are replaced with their entities so
        // that a value cannot close the attribute or open a tag.
        return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
