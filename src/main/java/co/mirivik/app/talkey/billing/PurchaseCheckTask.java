/*
 * Checks on a background task whether the first given product ID has been purchased and reports a
 * state code to a callback. onPreExecute creates a BillingHelper. doInBackground treats the
 * execute arguments as SKUs and calls checkPurchase, which starts billing setup with a listener.
 * When setup finishes, the listener queries inventory and writes the shared purchaseState field.
 * checkPurchase returns the field as it stands once startSetup returns, and onPostExecute forwards
 * to deliverResult.
 */
package co.mirivik.app.talkey.billing;

import android.content.Context;
import android.os.AsyncTask;

import co.mirivik.app.talkey.logging.Logger;

public class PurchaseCheckTask extends AsyncTask {

    /**
     * Receives a purchaseState code (0, 1 or -1) and the BillingHelper the check used.
     */
    public interface ResultCallback {
        public void onResult(int x, BillingHelper billingHelper);
    }

    public ResultCallback resultCallback = null;

    private Context context;
    private BillingHelper billingHelper;

    public PurchaseCheckTask(Context context, ResultCallback callback) {
        resultCallback = callback;
        this.context = context;
        purchaseState= 0;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkPurchase((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Integer) result);
    }

    // 0: not purchased, 1: purchased, -1: inventory query failed
    int purchaseState;
    protected Integer checkPurchase(final String... skus) {
        // Each check starts from not purchased, so 0 is reported when the listener sets nothing.
        purchaseState = 0;
        BillingHelper.SetupFinishedListener sfl = new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                Logger.debug("DataMap", "Iab setup finished");
                try {
                    // Only skus[0] is looked at. Calling with no SKUs throws
                    // ArrayIndexOutOfBoundsException, which neither catch below handles.
                    if (billingHelper.queryInventory(
                            false, null).hasPurchase(skus[0])) {
                        purchaseState= 1;
                        Logger.debug("DataMap", "VVIP:" + skus[0]);
                    } else {
                        Logger.debug("DataMap", "not purchased");
                    }
                } catch (IabException ie) {
                    purchaseState = -1;
                } catch (IllegalStateException e) {
                    purchaseState = -1;
                }
            }
        };

        try {
            // A helper whose setup has not finished is replaced before startSetup. Otherwise the
            // one from onPreExecute is reused.
            if (!billingHelper.isSetupDone())
                billingHelper = new BillingHelper(context, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

            billingHelper.startSetup(sfl);
        } catch (Exception ex) {
            Logger.debug("DataMap", "something wrong on payment");
        }

        return purchaseState;
    }

    protected void deliverResult(Integer purchaseState) {
        super.onPostExecute(purchaseState);
        // Passes the field rather than the parameter, so a value the listener writes after
        // doInBackground returns still reaches the callback.
        resultCallback.onResult(this.purchaseState, billingHelper);
    }

    @Override
    protected void onPreExecute() {
        billingHelper = new BillingHelper(context, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
