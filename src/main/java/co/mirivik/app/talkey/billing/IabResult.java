/*
 * An immutable holder for one code, either from the store or one of BillingHelper's negative
 * IABHELPER codes; only BILLING_RESPONSE_RESULT_OK counts as success.
 */
package co.mirivik.app.talkey.billing;

/**
 * The outcome of a billing operation: the store's response code, 0 meaning success.
 */
public class IabResult {
    private final int response;

    IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public int getResponse() {
        return response;
    }
}
