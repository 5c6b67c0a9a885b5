/*
 * Runs a payment process for each kind of payment method and checks what reaches the web view's
 * page or how the process ends. Each test builds its process through process, then starts it and
 * reads either the loaded page or the final state and exception. The failing cases, raw card data,
 * the app-switch type and certificate pinning, expect ERROR with a particular exception type
 * instead of a page.
 */
package ch.datatrans.payment.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.datatrans.payment.Address;
import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.datatrans.payment.AliasRequest;
import ch.datatrans.payment.BasketItem;
import ch.datatrans.payment.ConnectionException;
import ch.datatrans.payment.Date;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentMethodCreditCard;
import ch.datatrans.payment.PaymentMethodSwissBilling;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.PaymentProcessState;
import ch.datatrans.payment.TechnicalException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Each kind of payment method through the process, and certificate pinning.
 */
public class PaymentMethodsTest extends ProcessTestBase {

    /**
     * Every process here shows its page in a dialog on the test activity with the base class's
     * payment and listener; only the method changes between tests.
     */
    private PaymentProcessAndroid process(PaymentMethod method) {
        return listened(new PaymentProcessAndroid(new DisplayContext(provider, activity), payment(), method));
    }

    @Test
    public void swissBillingDataReachesTheRequestAndIsRequired() throws Exception {
        // Fills every field of the invoice method, both addresses, customer id, language, birth
        // date, one basket item and a tax amount, so each kind of parameter can be searched for in
        // the page.
        PaymentMethodSwissBilling billing = new PaymentMethodSwissBilling(
                new Address("Anna", "Muster", "Hauptgasse 1", "3000", "Bern", "CH"), "cust-9", "de", new Date(1990, 5, 17));
        billing.setShippingAddress(new Address("Ben", "Muster", "Seeweg 2", "6000", "Luzern", "CH"));
        billing.setBasketItems(Collections.singletonList(new BasketItem("a-1", "Book", 2, 700)));
        billing.setTaxAmount(108);
        String page = loadedPage(startAndLoad(process(billing)));
        // Plain text values are matched with their field name; only the name is matched for the
        // birth date, whose format is left to Date, and a field named 0 for the single basket
        // item.
        for (String field : new String[] {"name=\"invoiceFirstName\" value=\"Anna\"", "name=\"shippingCity\" value=\"Luzern\"",
                "name=\"customerId\" value=\"cust-9\"", "name=\"customerLanguage\" value=\"de\"",
                "name=\"taxAmount\" value=\"108\"", "name=\"dateOfBirth\"", "name=\"0\""}) {
            assertTrue(field, page.contains(field));
        }

        // The same type made from the type alone carries no customer data, and the process must
        // then end in ERROR with IllegalStateException.
        PaymentProcessAndroid missing = process(PaymentMethod.createMethod(PaymentMethodType.SWISSBILLING));
        missing.start();
        awaitState(missing, PaymentProcessState.ERROR);
        assertTrue(missing.getException() instanceof IllegalStateException);
    }

    @Test
    public void cardRegistrationStopsAtTheBlankCharset() throws Exception {
        // Raw card data does not reach a page: the process must end in ERROR with a
        // TechnicalException whose cause is an UnsupportedEncodingException.
        PaymentProcessAndroid process = process(
                new PaymentMethodCreditCard(PaymentMethodType.VISA, "4242424242424242", 12, 2027, "123", "Anna Muster"));
        process.start();
        awaitState(process, PaymentProcessState.ERROR);
        assertTrue(process.getException() instanceof TechnicalException);
        assertTrue(process.getException().getCause() instanceof UnsupportedEncodingException);
    }

    @Test
    public void aliasCardRequestReachesTheWebView() throws Exception {
        // Unlike raw card data, an alias card reaches the web view: the page carries the gateway's
        // form address, the process stays STARTED and hands back the same alias object.
        AliasPaymentMethodCreditCard card = new AliasPaymentMethodCreditCard(PaymentMethodType.MASTERCARD, "alias-1", 3, 2028);
        PaymentProcessAndroid process = process(card);
        assertTrue(loadedPage(startAndLoad(process)).contains("action=\"https://payment.invalid/\""));
        assertSame(card, process.getAliasPaymentMethod());
        assertEquals(PaymentProcessState.STARTED, process.getState());
    }

    @Test
    public void aliasOnlyRegistrationReturnsTheRegisteredCard() throws Exception {
        // This constructor takes an AliasRequest instead of a method; the options then report
        // alias-only and the page offers only the requested brand.
        PaymentProcessAndroid process = listened(new PaymentProcessAndroid(new DisplayContext(provider, activity),
                new AliasRequest(payment(), PaymentMethodType.VISA)));
        assertTrue(process.getPaymentOptions().isAliasOnly());
        assertTrue(loadedPage(startAndLoad(process)).contains("value=\"VISA\""));
        // Feeds a result straight into the controller: the alias, values this test does not check,
        // then year 2029 and month 4, which must come back as a VISA alias card expiring in month
        // 4 of 2029.
        WebPaymentController.handleResultOf(controllerOf(process), "alias-7", "1100", "sig", null, 2029, 4, "");
        awaitState(process, PaymentProcessState.COMPLETED);
        AliasPaymentMethodCreditCard card = (AliasPaymentMethodCreditCard) process.getAliasPaymentMethod();
        assertEquals("alias-7", card.getAlias());
        assertEquals(PaymentMethodType.VISA, card.getType());
        assertEquals(4, card.getExpiryDateMonth());
        assertEquals(2029, card.getExpiryDateYear());
    }

    @Test
    public void twintInitializationStopsAtTheBlankCharsetWithAnError() throws Exception {
        // This type, made from the type alone, gets far enough for listeners to hear STARTED, then
        // fails before any page with ConnectionException; heard holds exactly those two states.
        PaymentProcessAndroid process = process(PaymentMethod.createMethod(PaymentMethodType.TWINT));
        process.start();
        awaitState(process, PaymentProcessState.ERROR);
        assertEquals(Arrays.asList(PaymentProcessState.STARTED, PaymentProcessState.ERROR), heard);
        assertTrue(process.getException() instanceof ConnectionException);
    }

    @Test
    public void certificatePinningStopsAtBlankAlgorithmNames() throws Exception {
        // Pinning is switched on through the options before start; the connection then fails with
        // ConnectionException and no web view is ever made.
        PaymentProcessAndroid process = process(PaymentMethod.createMethod(PaymentMethodType.VISA));
        process.getPaymentOptions().setCertificatePinning(true);
        process.start();
        awaitState(process, PaymentProcessState.ERROR);
        assertTrue(process.getException() instanceof ConnectionException);
        assertNull(WebPaymentController.webViewOf(controllerOf(process)));
    }
}
