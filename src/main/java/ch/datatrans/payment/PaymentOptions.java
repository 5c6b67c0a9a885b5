package ch.datatrans.payment;

/**
 * Options that determine local payment behaviour.
 * By default, <code>aliasOnly</code> is set to <code>false</code>, <code>autoSettlement</code> is set to <code>false</code>,
 * <code>certificatePinning</code> is set to <code>false</code> and <code>displayAddress</code> is set to <code>true</code>.
 */
public class PaymentOptions {
    private boolean aliasOnly                = false;
    private boolean autoSettlement           = false;
    private boolean certificatePinning       = false;
    private boolean displayAddress           = true;
    private boolean displayShippingDetails   = true;
    private boolean recurringPayment         = false;
    private String  easypayTitle;
    private String  easypayDescription;
    private String  easypayPaymentInfo;
    private SwissBillingRequest swissBillingRequest = null;

    /**
     * Constructor.
     */
    protected PaymentOptions() {
        super();
    }

    /**
     * Gets the easypayTitle attribute.
     *
     * @return The easypayTitle value.
     */
    public String getEasypayTitle() {
        return easypayTitle;
    }

    /**
     * Sets the easypayTitle attribute.
     *
     * @param easypayTitle The easypayTitle value.
     */
    public void setEasypayTitle(String easypayTitle) {
        this.easypayTitle = easypayTitle;
    }

    /**
     * Gets the easypayDescription attribute.
     *
     * @return The easypayDescription value.
     */
    public String getEasypayDescription() {
        return easypayDescription;
    }

    /**
     * Sets the easypayDescription attribute.
     *
     * @param easypayDescription The easypayDescription value.
     */
    public void setEasypayDescription(String easypayDescription) {
        this.easypayDescription = easypayDescription;
    }

    /**
     * Gets the easypayPaymentInfo attribute.
     *
     * @return The easypayPaymentInfo value.
     */
    public String getEasypayPaymentInfo() {
        return easypayPaymentInfo;
    }

    /**
     * Sets the easypayPaymentInfo attribute.
     *
     * @param easypayPaymentInfo The easypayPaymentInfo value.
     */
    public void setEasypayPaymentInfo(String easypayPaymentInfo) {
        this.easypayPaymentInfo = easypayPaymentInfo;
    }

    /**
     * Gets the aliasOnly attribute.
     *
     * @return The aliasOnly value.
     */
    public boolean isAliasOnly() {
        return aliasOnly;
    }

    /**
     * Sets the aliasOnly attribute.
     *
     * @param aliasOnly The aliasOnly value.
     */
    void setAliasOnly(boolean aliasOnly) {
        this.aliasOnly = aliasOnly;
    }

    /**
     * Gets the displayShippingDetails attribute.
     *
     * @return The displayShippingDetails value.
     */
    public boolean isDisplayShippingDetails() {
        return displayShippingDetails;
    }

    /**
     * Sets the displayShippingDetails attribute.
     *
     * @param displayShippingDetails The displayShippingDetails value.
     */
    public void setDisplayShippingDetails(boolean displayShippingDetails) {
        this.displayShippingDetails = displayShippingDetails;
    }

    /**
     * Gets the recurringPayment attribute.
     *
     * @return The recurringPayment value.
     */
    public boolean isRecurringPayment() {
        return recurringPayment;
    }

    /**
     * Sets the recurringPayment attribute.
     *
     * @param recurringPayment The recurringPayment value.
     */
    public void setRecurringPayment(boolean recurringPayment) {
        this.recurringPayment = recurringPayment;
    }

    /**
     * Gets the autoSettlement attribute.
     *
     * @return The autoSettlement value.
     */
    public boolean isAutoSettlement() {
        return autoSettlement;
    }

    /**
     * Sets the autoSettlement attribute.
     *
     * @param autoSettlement The autoSettlement value.
     */
    public void setAutoSettlement(boolean autoSettlement) {
        this.autoSettlement = autoSettlement;
    }

    /**
     * Indicates if certificate pinning active.
     *
     * @return <code>true</code> if certificate pinning is enforced, <code>false</code> if not.
     */
    public boolean isCertificatePinning() {
        return certificatePinning;
    }

    /**
     * Enables certificate pinning - which should be always enabled.
     *
     * @param enabled Ignored; pinning is always enabled by this call.
     */
    public void setCertificatePinning(boolean enabled) {
        certificatePinning = true;
    }

    /**
     * Sets the SwissBillingRequest attribute.
     *
     * @param swissBillingRequest The swissBillingRequest value.
     */
    protected void setSwissBillingRequest(SwissBillingRequest swissBillingRequest) {
        this.swissBillingRequest = swissBillingRequest;
    }

    /**
     * Gets the SwissBillingRequest attribute.
     *
     * @return The swissBillingRequest value.
     */
    protected SwissBillingRequest getSwissBillingRequest() {
        return this.swissBillingRequest;
    }

}
