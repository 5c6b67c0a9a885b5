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

    private boolean notifyCustomer;
    private Map<String, String> extraParams;
    private boolean sandbox;
    private String baseUrl;
    private String merchantId;
    static final String signature;
    static final String apiName;
    static final String testFlag;
    static final String merchantKey;
    static final String keyStorePath;
    static final String returnUrl;
    private static final String[] reqStrings;

    PaymentGateway(Map<String, String> map, String s, String s1, boolean flag)
    {
        extraParams = map;
        merchantId = s;
        setBaseUrl(s1);
        notifyCustomer = flag;
    }

    static Integer parseErrorCode(String s)
    {
        Integer integer = null;
        String value = null;
        Matcher matcher = Pattern.compile(reqStrings[28], 10).matcher(s);
        if(matcher.find()) {
            Matcher inner = Pattern.compile(reqStrings[23], 10).matcher(matcher.group(1));
            if(inner.find())
                value = inner.group(1);
        }
        if(value != null)
            try {
                integer = Integer.valueOf(value);
            }
            catch(NumberFormatException numberformatexception) { }
        return integer;
    }

    static String parseErrorMessage(String s)
    {
        String value = null;
        Matcher matcher = Pattern.compile(reqStrings[22], 10).matcher(s);
        if(matcher.find()) {
            Matcher inner = Pattern.compile(reqStrings[23], 10).matcher(matcher.group(1));
            if(inner.find())
                value = inner.group(1);
        }
        return value;
    }

    ErrorDetails sendAuthorization(PaymentOptions paymentoptions, String s, String s1)
        throws ConnectionException, BusinessException, TechnicalException
    {
        try {
            URL url = new URL((new StringBuilder()).append(getBaseUrl()).append(reqStrings[29]).toString());
            String request = MessageBuilder.buildAuthorization(extraParams, merchantId, paymentoptions, s, s1);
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

    ErrorDetails sendAliasAuthorization(PaymentOptions paymentoptions, String s, Payment payment, AliasPaymentMethod aliaspaymentmethod, String s1)
        throws ConnectionException, BusinessException, TechnicalException
    {
        try {
            URL url = new URL((new StringBuilder()).append(getBaseUrl()).append(reqStrings[16]).toString());
            String request = MessageBuilder.buildAliasAuthorization(extraParams, s, paymentoptions, payment, aliaspaymentmethod, s1);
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

    void authorizeAsync(Payment payment, String s)
    {
        (new AsyncAuthorizer(this, payment, s)).start();
    }

    NamePair queryTransaction(String s)
        throws ConnectionException, BusinessException, TechnicalException
    {
        try {
            s = MessageBuilder.buildQuery(extraParams, merchantId, s);
            return sendNamePairRequest(s.getBytes(reqStrings[0]));
        }
        catch(IOException ioexception)
        {
            throw new TechnicalException(reqStrings[27], ioexception);
        }
    }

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

    RefundResult sendRefund(String s, String s1)
        throws ConnectionException, BusinessException, TechnicalException
    {
        try {
            URL url = new URL((new StringBuilder()).append(getBaseUrl()).append(reqStrings[26]).toString());
            s = MessageBuilder.buildRefund(extraParams, merchantId, s, s1);
            return MessageBuilder.parseRefundResult(HttpUtils.readString(HttpUtils.postRequest(url, reqStrings[15], s.getBytes(reqStrings[0]))));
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
            extraParams.put(reqStrings[21], reqStrings[2]);
            CertPinner.pinHost(baseUrl, keyStorePath);
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            throw new ConnectionException(runtimeexception.getMessage(), runtimeexception);
        }
    }

    synchronized PaymentRequest buildAliasRequest(Payment payment, AliasPaymentMethodCreditCard aliaspaymentmethodcreditcard, String s)
        throws TechnicalException
    {
        String s1 = (new StringBuilder()).append(getBaseUrl()).append(reqStrings[7]).toString();
        HashMap<String, String> hashmap = new HashMap<String, String>(payment.getParameters());
        String s2;
        String s3;
        try {
            hashmap.put(reqStrings[1], s);
            hashmap.put(reqStrings[10], merchantId);
            hashmap.put(reqStrings[11], Integer.toString(payment.getAmount()));
            hashmap.put(reqStrings[12], payment.getCurrency());
            hashmap.put(reqStrings[3], MessageBuilder.formatMonth(aliaspaymentmethodcreditcard.getExpiryDateMonth()));
            hashmap.put(reqStrings[13], MessageBuilder.formatYear(aliaspaymentmethodcreditcard.getExpiryDateYear()));
            hashmap.put(reqStrings[4], merchantKey);
            hashmap.put(reqStrings[9], signature);
            s2 = reqStrings[6];
            if(sandbox)
                s3 = reqStrings[2];
            else
                s3 = reqStrings[8];
            hashmap.put(s2, s3);
            hashmap.putAll(extraParams);
            if(notifyCustomer)
                hashmap.put(reqStrings[5], reqStrings[2]);
        }
        catch(TechnicalException technicalexception)
        {
            throw technicalexception;
        }
        Map<String, List<String>> params = toMultiValueMap(hashmap);
        return new PaymentRequest(s1, params, reqStrings[0]);
    }

    synchronized void setBaseUrl(String s)
    {
        sandbox = !testFlag.equals(s);
        if(!s.endsWith(""))
            try {
                s = (new StringBuilder()).append(s).append("").toString();
            }
            catch(NumberFormatException numberformatexception)
            {
                throw numberformatexception;
            }
        baseUrl = s;
    }

    synchronized PaymentRequest buildPaymentRequest(Payment payment, PaymentOptions paymentoptions, Collection<PaymentMethod> collection, String s)
    {
        String s1 = (new StringBuilder()).append(getBaseUrl()).append(PaymentGateway.reqStrings[31]).toString();
        PaymentMethod paymentmethod = null;
        try {
            if(collection != null && collection.size() == 1)
                paymentmethod = collection.iterator().next();
        }
        catch(NumberFormatException numberformatexception)
        {
            throw numberformatexception;
        }
        HashMap<String, String> params = new HashMap<String, String>(payment.getParameters());
        String s2;
        String s3;
        try {
            params.put(PaymentGateway.reqStrings[10], merchantId);
            params.put(PaymentGateway.reqStrings[11], Integer.toString(payment.getAmount()));
            params.put(PaymentGateway.reqStrings[12], payment.getCurrency());
            params.put(PaymentGateway.reqStrings[38], payment.getReferenceNumber());
            params.put(PaymentGateway.reqStrings[50], s);
            params.put(PaymentGateway.reqStrings[33], merchantKey);
            params.put(PaymentGateway.reqStrings[45], returnUrl);
            params.put(PaymentGateway.reqStrings[9], signature);
            if(paymentoptions.isAutoSettlement())
                params.put(PaymentGateway.reqStrings[39], PaymentGateway.reqStrings[34]);
            else
                params.put(PaymentGateway.reqStrings[39], PaymentGateway.reqStrings[41]);
        }
        catch(NumberFormatException numberformatexception1)
        {
            throw numberformatexception1;
        }
        s2 = PaymentGateway.reqStrings[6];
        if(sandbox)
            s3 = PaymentGateway.reqStrings[2];
        else
            s3 = PaymentGateway.reqStrings[8];
        params.put(s2, s3);
        params.putAll(extraParams);
        try {
            if(payment.getLanguage() != null)
                params.put(PaymentGateway.reqStrings[30], payment.getLanguage());
        }
        catch(NumberFormatException numberformatexception4)
        {
            throw numberformatexception4;
        }
        try {
            if(notifyCustomer)
                params.put(PaymentGateway.reqStrings[5], PaymentGateway.reqStrings[2]);
        }
        catch(NumberFormatException numberformatexception5)
        {
            throw numberformatexception5;
        }
        try {
            if(paymentoptions.isAliasOnly())
                params.put(PaymentGateway.reqStrings[49], PaymentGateway.reqStrings[2]);
        }
        catch(NumberFormatException numberformatexception6)
        {
            throw numberformatexception6;
        }
        try {
            if(paymentoptions.getEasypayTitle() != null)
                params.put(PaymentGateway.reqStrings[51], paymentoptions.getEasypayTitle());
        }
        catch(NumberFormatException numberformatexception7)
        {
            throw numberformatexception7;
        }
        try {
            if(paymentoptions.getEasypayDescription() != null)
                params.put(PaymentGateway.reqStrings[32], paymentoptions.getEasypayDescription());
        }
        catch(NumberFormatException numberformatexception8)
        {
            throw numberformatexception8;
        }
        try {
            if(paymentoptions.getEasypayPaymentInfo() != null)
                params.put(PaymentGateway.reqStrings[48], paymentoptions.getEasypayPaymentInfo());
        }
        catch(NumberFormatException numberformatexception9)
        {
            throw numberformatexception9;
        }
        try {
            SwissBillingRequest customizer = paymentoptions.getSwissBillingRequest();
            if(customizer != null)
                customizer.customize(params);
            else
            if(paymentmethod != null && paymentmethod.getType() == PaymentMethodType.SWISSBILLING)
                throw new IllegalStateException(PaymentGateway.reqStrings[46]);
        }
        catch(NumberFormatException numberformatexception10)
        {
            throw numberformatexception10;
        }
        try {
            if(paymentmethod instanceof AliasPaymentMethod) {
                params.put(PaymentGateway.reqStrings[35], ((AliasPaymentMethod)paymentmethod).getAlias());
            } else
            if(paymentoptions.isRecurringPayment()) {
                params.put(PaymentGateway.reqStrings[47], PaymentGateway.reqStrings[2]);
                params.put(PaymentGateway.reqStrings[44], PaymentGateway.reqStrings[40]);
                PaymentOptions defaults = new PaymentOptions();
                // Only send the shipping flag when it differs from the default
                if(paymentoptions.isDisplayShippingDetails() != defaults.isDisplayShippingDetails()) {
                    String s4;
                    if(paymentoptions.isDisplayShippingDetails())
                        s4 = PaymentGateway.reqStrings[2];
                    else
                        s4 = PaymentGateway.reqStrings[8];
                    params.put(PaymentGateway.reqStrings[37], s4);
                }
            }
        }
        catch(NumberFormatException numberformatexception12)
        {
            throw numberformatexception12;
        }
        params.put(PaymentGateway.reqStrings[43], PaymentGateway.reqStrings[36]);
        Map<String, List<String>> multiParams = toMultiValueMap(params);
        if(collection != null)
        {
            for(PaymentMethod method : collection)
            {
                addParam(multiParams, PaymentGateway.reqStrings[42], method.getType().getIdentifier());
            }

        }
        return new PaymentRequest(s1, multiParams, PaymentGateway.reqStrings[0]);
    }

    private synchronized String getBaseUrl()
    {
        return baseUrl;
    }

    private NamePair sendNamePairRequest(byte abyte0[])
        throws ConnectionException, BusinessException, TechnicalException
    {
        try {
            URL url = new URL((new StringBuilder()).append(getBaseUrl()).append(reqStrings[20]).toString());
            return MessageBuilder.parseNamePairs(HttpUtils.readString(HttpUtils.postRequest(url, reqStrings[15], abyte0)));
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
        LinkedHashMap<String, List<String>> linkedhashmap = new LinkedHashMap<String, List<String>>();
        for(Map.Entry<String, String> entry : map.entrySet())
        {
            addParam(linkedhashmap, entry.getKey(), entry.getValue());
        }

        return linkedhashmap;
    }

    private void addParam(Map<String, List<String>> map, String s, String s1)
    {
        List<String> list = map.get(s);
        if(list == null)
        {
            list = new ArrayList<String>();
            map.put(s, list);
        }
        list.add(s1);
    }

    static String baseUrlOf(PaymentGateway paymentgateway)
    {
        return paymentgateway.getBaseUrl();
    }

    static Map extraParamsOf(PaymentGateway paymentgateway)
    {
        return paymentgateway.extraParams;
    }

    // Strings are stored XOR-masked with a five-value repeating key
    private static String decode(String s)
    {
        char ac[] = s.toCharArray();
        for(int i = 0; i < ac.length; i++)
        {
            int key;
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
            ac[i] = (char)(ac[i] ^ key);
        }

        return new String(ac).intern();
    }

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
