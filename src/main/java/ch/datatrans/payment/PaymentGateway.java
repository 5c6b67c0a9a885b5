/*
 * Builds the parameter maps for browser payment pages and posts server-to-server messages for
 * authorization, refund, query, card registration and payment init, each to the base URL plus a
 * fixed path from reqStrings. Posting methods share one flow: MessageBuilder builds the body, the
 * body is encoded with the charset named by reqStrings[0], HttpUtils posts it and reads the reply
 * as text, and MessageBuilder parses the reply. Failures are mapped the same way in each: a
 * malformed URL gives TechnicalException, an IOException gives ConnectionException, and a
 * RuntimeException gives TechnicalException carrying its message. All requests share the
 * extraParams map, and initSsl adds an entry to it, so requests built after initSsl carry that
 * entry. baseUrl is read and written only under the instance lock.
 */
package ch.datatrans.payment;

import app.net.secure.CertPinner;
import app.net.secure.HttpUtils;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

final class PaymentGateway {

    /**
     * When true, both browser request builders add the reqStrings[5] parameter with value
     * reqStrings[2], after extraParams is merged, so it overrides any extra of that name.
     */
    private boolean notifyCustomer;
    /**
     * Held by reference, not copied: initSsl writes into it, extraParamsOf hands it out, and every
     * request merges it in.
     */
    private Map<String, String> extraParams;
    /**
     * Set only by setBaseUrl: true when the URL given differs from testFlag. It selects
     * reqStrings[2] or reqStrings[8] for the reqStrings[6] parameter.
     */
    private boolean sandbox;
    /**
     * Guarded by the instance lock through setBaseUrl and getBaseUrl; every endpoint URL is this
     * value with a path appended.
     */
    private String baseUrl;
    private String merchantId;
    /**
     * Decoded once in the static initializer; signature, merchantKey and returnUrl become browser
     * request parameters, testFlag is compared with the base URL, and keyStorePath is passed to
     * CertPinner.
     */
    static final String signature;
    static final String apiName;
    static final String testFlag;
    static final String merchantKey;
    static final String keyStorePath;
    static final String returnUrl;
    /**
     * Table of 54 decoded strings used by index for endpoint paths, parameter names, flag values,
     * charset name, regex patterns and error messages.
     */
    private static final String[] reqStrings;

    PaymentGateway(Map<String, String> extraParams, String merchantId, String baseUrl, boolean notifyCustomer)
    {
        this.extraParams = extraParams;
        this.merchantId = merchantId;
        // Goes through setBaseUrl rather than assigning the field, so sandbox is derived from the
        // same URL.
        setBaseUrl(baseUrl);
        this.notifyCustomer = notifyCustomer;
    }

    /**
     * Two-stage match: the case-insensitive multiline pattern reqStrings[28] finds a section, and
     * reqStrings[23] is run on that section's first group, whose own first group is the value.
     * Returns null when either pattern misses or the value is not a decimal integer, e.g. a
     * captured "42" gives 42 while "4x" gives null.
     */
    static Integer parseErrorCode(String reply)
    {
        Integer code = null;
        String value = null;
        Matcher matcher = Pattern.compile(reqStrings[28], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(reply);
        if(matcher.find()) {
            Matcher inner = Pattern.compile(reqStrings[23], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(matcher.group(1));
            if(inner.find())
                value = inner.group(1);
        }
        if(value != null)
            try {
                code = Integer.valueOf(value);
            }
            catch(NumberFormatException numberformatexception) { }
        return code;
    }

    /**
     * Same two-stage match as parseErrorCode, with outer pattern reqStrings[22] and the same inner
     * pattern, but returns the captured text unparsed, or null if nothing matched.
     */
    static String parseErrorMessage(String reply)
    {
        String value = null;
        Matcher matcher = Pattern.compile(reqStrings[22], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(reply);
        if(matcher.find()) {
            Matcher inner = Pattern.compile(reqStrings[23], Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(matcher.group(1));
            if(inner.find())
                value = inner.group(1);
        }
        return value;
    }

    /**
     * Posts to the path reqStrings[29] and returns the parsed authorization result. The URL is
     * built inside the try, so a bad base URL becomes a TechnicalException; an encoding failure in
     * getBytes is an IOException and so surfaces as a ConnectionException.
     */
    ErrorDetails sendAuthorization(PaymentOptions paymentoptions, String transactionId, String signature)
        throws ConnectionException, BusinessException, TechnicalException
    {
        try {
            URL url = new URL((new StringBuilder()).append(getBaseUrl()).append(reqStrings[29]).toString());
            String request = MessageBuilder.buildAuthorization(extraParams, merchantId, paymentoptions, transactionId, signature);
            return MessageBuilder.parseAuthorizationResult(HttpUtils.readString(HttpUtils.postRequest(url, reqStrings[15], request.getBytes(reqStrings[0]))));
        }
        catch(MalformedURLException malformedurlexception)
        {
            throw new TechnicalException(reqStrings[17], malformedurlexception);
        }
        catch(IOException ioexception)
        {
            throw new ConnectionException(reqStrings[17], ioexception);
        }
        catch(RuntimeException runtimeexception)
        {
            runtimeexception.printStackTrace();
            throw new TechnicalException((new StringBuilder()).append(reqStrings[14]).append(runtimeexception.getMessage()).toString());
        }
    }

    /**
     * The merchantId parameter hides the field, so the caller's value, not this gateway's, goes
     * into the message. It posts to path reqStrings[16], the same path initPayment uses, and its
     * reply is parsed by the same method as sendAuthorization.
     */
    ErrorDetails sendAliasAuthorization(PaymentOptions paymentoptions, String merchantId, Payment payment, AliasPaymentMethod aliaspaymentmethod, String signature)
        throws ConnectionException, BusinessException, TechnicalException
    {
        try {
            URL url = new URL((new StringBuilder()).append(getBaseUrl()).append(reqStrings[16]).toString());
            String request = MessageBuilder.buildAliasAuthorization(extraParams, merchantId, paymentoptions, payment, aliaspaymentmethod, signature);
            return MessageBuilder.parseAuthorizationResult(HttpUtils.readString(HttpUtils.postRequest(url, reqStrings[15], request.getBytes(reqStrings[0]))));
        }
        catch(MalformedURLException malformedurlexception)
        {
            throw new TechnicalException(reqStrings[17], malformedurlexception);
        }
        catch(IOException ioexception)
        {
            throw new ConnectionException(reqStrings[17], ioexception);
        }
        catch(RuntimeException runtimeexception)
        {
            throw new TechnicalException((new StringBuilder()).append(reqStrings[14]).append(runtimeexception.getMessage()).toString());
        }
    }

    /**
     * Starts a new AsyncAuthorizer for each call and returns without waiting; the authorizer gets
     * this gateway.
     */
    void authorizeAsync(Payment payment, String transactionId)
    {
        (new AsyncAuthorizer(this, payment, transactionId)).start();
    }

    /**
     * Only the body is built here; sending and error mapping for the post happen in
     * sendNamePairRequest. An IOException caught here comes from encoding the body and becomes a
     * TechnicalException with message reqStrings[27].
     */
    NamePair queryTransaction(String transactionId)
        throws ConnectionException, BusinessException, TechnicalException
    {
        try {
            String request = MessageBuilder.buildQuery(extraParams, merchantId, transactionId);
            return sendNamePairRequest(request.getBytes(reqStrings[0]));
        }
        catch(IOException ioexception)
        {
            throw new TechnicalException(reqStrings[27], ioexception);
        }
    }

    /**
     * Same flow as queryTransaction with a registration body, sharing its endpoint and its
     * encoding-error message.
     */
    NamePair registerCard(PaymentMethodCreditCard paymentmethodcreditcard)
        throws ConnectionException, BusinessException, TechnicalException
    {
        try {
            String request = MessageBuilder.buildRegister(extraParams, merchantId, paymentmethodcreditcard);
            return sendNamePairRequest(request.getBytes(reqStrings[0]));
        }
        catch(IOException ioexception)
        {
            throw new TechnicalException(reqStrings[27], ioexception);
        }
    }

    /**
     * Posts to path reqStrings[26]; its error messages are reqStrings[25] for URL and I/O failures
     * and reqStrings[24] as the prefix for runtime failures.
     */
    RefundResult sendRefund(String transactionId, String amount)
        throws ConnectionException, BusinessException, TechnicalException
    {
        try {
            URL url = new URL((new StringBuilder()).append(getBaseUrl()).append(reqStrings[26]).toString());
            String request = MessageBuilder.buildRefund(extraParams, merchantId, transactionId, amount);
            return MessageBuilder.parseRefundResult(HttpUtils.readString(HttpUtils.postRequest(url, reqStrings[15], request.getBytes(reqStrings[0]))));
        }
        catch(MalformedURLException malformedurlexception)
        {
            throw new TechnicalException(reqStrings[25], malformedurlexception);
        }
        catch(IOException ioexception)
        {
            throw new ConnectionException(reqStrings[25], ioexception);
        }
        catch(RuntimeException runtimeexception)
        {
            throw new TechnicalException((new StringBuilder()).append(reqStrings[24]).append(runtimeexception.getMessage()).toString());
        }
    }

    /**
     * Unlike the other posting methods, the body gets no merchantId argument, only extraParams,
     * the payment and the options; the reply is parsed by parseInitResult.
     */
    AuthorizationResult initPayment(Payment payment, PaymentOptions paymentoptions)
        throws ConnectionException, BusinessException, TechnicalException
    {
        try {
            URL url = new URL((new StringBuilder()).append(getBaseUrl()).append(reqStrings[16]).toString());
            String request = MessageBuilder.buildInit(extraParams, payment, paymentoptions);
            return MessageBuilder.parseInitResult(HttpUtils.readString(HttpUtils.postRequest(url, reqStrings[15], request.getBytes(reqStrings[0]))));
        }
        catch(MalformedURLException malformedurlexception)
        {
            throw new TechnicalException(reqStrings[53], malformedurlexception);
        }
        catch(IOException ioexception)
        {
            throw new ConnectionException(reqStrings[53], ioexception);
        }
        catch(RuntimeException runtimeexception)
        {
            throw new TechnicalException((new StringBuilder()).append(reqStrings[52]).append(runtimeexception.getMessage()).toString());
        }
    }

    void initSsl()
        throws SSLException
    {
        try {
            // Mutates the shared extraParams, so every request built after this call, server
            // message or browser map, carries this entry.
            extraParams.put(reqStrings[21], reqStrings[2]);
            // Any RuntimeException from pinning is rethrown as a ConnectionException, keeping the
            // cause.
            CertPinner.pinHost(baseUrl, keyStorePath);
        }
        catch(RuntimeException runtimeexception)
        {
            throw new ConnectionException(runtimeexception.getMessage(), runtimeexception);
        }
    }

    /**
     * Copies the payment's parameters into a new map, so the Payment is not changed. Fixed fields
     * then overwrite same-named payment parameters, extraParams overwrites those, and the
     * notifyCustomer flag is applied last. Every key ends up with a one-element value list.
     */
    synchronized PaymentRequest buildAliasRequest(Payment payment, AliasPaymentMethodCreditCard aliaspaymentmethodcreditcard, String returnAddress)
        throws TechnicalException
    {
        String url = (new StringBuilder()).append(getBaseUrl()).append(reqStrings[7]).toString();
        HashMap<String, String> values = new HashMap<String, String>(payment.getParameters());
        values.put(reqStrings[1], returnAddress);
        values.put(reqStrings[10], merchantId);
        values.put(reqStrings[11], Integer.toString(payment.getAmount()));
        values.put(reqStrings[12], payment.getCurrency());
        // Expiry month and year are formatted by MessageBuilder before being sent.
        values.put(reqStrings[3], MessageBuilder.formatMonth(aliaspaymentmethodcreditcard.getExpiryDateMonth()));
        values.put(reqStrings[13], MessageBuilder.formatYear(aliaspaymentmethodcreditcard.getExpiryDateYear()));
        values.put(reqStrings[4], merchantKey);
        values.put(reqStrings[9], signature);
        values.put(reqStrings[6], sandbox ? reqStrings[2] : reqStrings[8]);
        values.putAll(extraParams);
        if(notifyCustomer)
            values.put(reqStrings[5], reqStrings[2]);
        Map<String, List<String>> params = toMultiValueMap(values);
        return new PaymentRequest(url, params, reqStrings[0]);
    }

    synchronized void setBaseUrl(String url)
    {
        // url must be non-null: equals with null gives false, but the following endsWith call
        // would then throw NullPointerException.
        sandbox = !testFlag.equals(url);
        if(!url.endsWith(""))
            url = (new StringBuilder()).append(url).append("").toString();
        baseUrl = url;
    }

    /**
     * A single payment method is picked only when the collection holds exactly one; with none,
     * several or a null collection it stays null, so the alias and SwissBilling checks below are
     * skipped.
     */
    synchronized PaymentRequest buildPaymentRequest(Payment payment, PaymentOptions paymentoptions, Collection<PaymentMethod> collection, String returnAddress)
    {
        String url = (new StringBuilder()).append(getBaseUrl()).append(reqStrings[31]).toString();
        PaymentMethod paymentmethod = null;
        if(collection != null && collection.size() == 1)
            paymentmethod = collection.iterator().next();
        // Put order decides precedence: payment parameters, then fixed fields and the settlement
        // and sandbox flags, then extraParams, then the optional language, notify, alias-only and
        // Easypay fields, then the SwissBilling customizer, which edits the map in place.
        HashMap<String, String> params = new HashMap<String, String>(payment.getParameters());
        params.put(reqStrings[10], merchantId);
        params.put(reqStrings[11], Integer.toString(payment.getAmount()));
        params.put(reqStrings[12], payment.getCurrency());
        params.put(reqStrings[38], payment.getReferenceNumber());
        params.put(reqStrings[50], returnAddress);
        params.put(reqStrings[33], merchantKey);
        params.put(reqStrings[45], returnUrl);
        params.put(reqStrings[9], signature);
        // Auto-settlement sends reqStrings[34] under reqStrings[39], otherwise reqStrings[41].
        if(paymentoptions.isAutoSettlement())
            params.put(reqStrings[39], reqStrings[34]);
        else
            params.put(reqStrings[39], reqStrings[41]);
        params.put(reqStrings[6], sandbox ? reqStrings[2] : reqStrings[8]);
        params.putAll(extraParams);
        if(payment.getLanguage() != null)
            params.put(reqStrings[30], payment.getLanguage());
        if(notifyCustomer)
            params.put(reqStrings[5], reqStrings[2]);
        if(paymentoptions.isAliasOnly())
            params.put(reqStrings[49], reqStrings[2]);
        if(paymentoptions.getEasypayTitle() != null)
            params.put(reqStrings[51], paymentoptions.getEasypayTitle());
        if(paymentoptions.getEasypayDescription() != null)
            params.put(reqStrings[32], paymentoptions.getEasypayDescription());
        if(paymentoptions.getEasypayPaymentInfo() != null)
            params.put(reqStrings[48], paymentoptions.getEasypayPaymentInfo());
        SwissBillingRequest customizer = paymentoptions.getSwissBillingRequest();
        // If no customizer is given but the only method is SWISSBILLING, the request cannot be
        // built and IllegalStateException is thrown.
        if(customizer != null)
            customizer.customize(params);
        else
        if(paymentmethod != null && paymentmethod.getType() == PaymentMethodType.SWISSBILLING)
            throw new IllegalStateException(reqStrings[46]);
        // An alias method sends its alias and skips the recurring-payment fields entirely, even if
        // isRecurringPayment is set.
        if(paymentmethod instanceof AliasPaymentMethod) {
            params.put(reqStrings[35], ((AliasPaymentMethod)paymentmethod).getAlias());
        } else
        if(paymentoptions.isRecurringPayment()) {
            params.put(reqStrings[47], reqStrings[2]);
            params.put(reqStrings[44], reqStrings[40]);
            PaymentOptions defaults = new PaymentOptions();
            // Only send the shipping flag when it differs from the default
            if(paymentoptions.isDisplayShippingDetails() != defaults.isDisplayShippingDetails()) {
                params.put(reqStrings[37], paymentoptions.isDisplayShippingDetails() ? reqStrings[2] : reqStrings[8]);
            }
        }
        // Set last, so no payment parameter or extra can override this value.
        params.put(reqStrings[43], reqStrings[36]);
        Map<String, List<String>> multiParams = toMultiValueMap(params);
        // Each method's identifier is appended under reqStrings[42]: two methods give a list of
        // two values, placed after any value already present under that name from the payment or
        // extras.
        if(collection != null)
        {
            for(PaymentMethod method : collection)
            {
                addParam(multiParams, reqStrings[42], method.getType().getIdentifier());
            }

        }
        return new PaymentRequest(url, multiParams, reqStrings[0]);
    }

    /**
     * Synchronized so callers on other threads, such as through baseUrlOf, see the latest value
     * written by setBaseUrl.
     */
    private synchronized String getBaseUrl()
    {
        return baseUrl;
    }

    /**
     * Shared by queryTransaction and registerCard: posts to path reqStrings[20] and parses the
     * reply as name/value pairs, with messages reqStrings[19] and reqStrings[18].
     */
    private NamePair sendNamePairRequest(byte[] body)
        throws ConnectionException, BusinessException, TechnicalException
    {
        try {
            URL url = new URL((new StringBuilder()).append(getBaseUrl()).append(reqStrings[20]).toString());
            return MessageBuilder.parseNamePairs(HttpUtils.readString(HttpUtils.postRequest(url, reqStrings[15], body)));
        }
        catch(MalformedURLException malformedurlexception)
        {
            throw new TechnicalException(reqStrings[19], malformedurlexception);
        }
        catch(IOException ioexception)
        {
            throw new ConnectionException(reqStrings[19], ioexception);
        }
        catch(RuntimeException runtimeexception)
        {
            throw new TechnicalException((new StringBuilder()).append(reqStrings[18]).append(runtimeexception.getMessage()).toString());
        }
    }

    private Map<String, List<String>> toMultiValueMap(Map<String, String> map)
    {
        // LinkedHashMap keeps the iteration order of the source map, but that source is a HashMap,
        // whose order is not specified.
        LinkedHashMap<String, List<String>> linkedhashmap = new LinkedHashMap<String, List<String>>();
        for(Map.Entry<String, String> entry : map.entrySet())
        {
            addParam(linkedhashmap, entry.getKey(), entry.getValue());
        }

        return linkedhashmap;
    }

    /**
     * Appends rather than replaces, creating the list on first use, so repeated names build up
     * several values in call order and duplicate values are kept.
     */
    private void addParam(Map<String, List<String>> map, String name, String value)
    {
        List<String> list = map.get(name);
        if(list == null)
        {
            list = new ArrayList<String>();
            map.put(name, list);
        }
        list.add(value);
    }

    static String baseUrlOf(PaymentGateway paymentgateway)
    {
        return paymentgateway.getBaseUrl();
    }

    /**
     * Returns the live raw map, so changes by the caller show up in this gateway's later requests.
     */
    static Map extraParamsOf(PaymentGateway paymentgateway)
    {
        return paymentgateway.extraParams;
    }

    // Strings are stored XOR-masked with a five-value repeating key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            // The key repeats every five characters: index 7 has 7 % 5 = 2 and takes the case 2
            // key, just as indexes 2 and 12 do.
            switch(i % 5)
            {
            case 0:
                key = 86;
                break;

            case 1:
                key = 62;
                break;

            case 2:
                key = 10;
                break;

            case 3:
                key = 63;
                break;

            default:
                key = 42;
                break;
            }
            // XOR with the same key is its own inverse, so running the routine twice gives back
            // the input.
            chars[i] = (char)(chars[i] ^ key);
        }

        // Interning returns one shared instance for equal decoded strings.
        return new String(chars).intern();
    }

    /**
     * Runs once when the class is initialized, before any instance exists, so every method can
     * index reqStrings and read the constants without null checks.
     */
    static 
    {
        returnUrl = decode("");
        testFlag = decode("");
        apiName = decode("");
        keyStorePath = decode("");
        signature = decode("");
        merchantKey = decode("");
        reqStrings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

}
