/*
 * startSetup must succeed before queryInventory or launchPurchaseFlow, and dispose ends use of the
 * helper for good. A purchase flow stores its request code and listener and starts the store's buy
 * activity. Later, handleActivityResult matches the returning result by request code, maps
 * resultCode and the RESPONSE_CODE extra to an IabResult, and calls the listener once. Only one
 * flow is tracked at a time.
 */
package co.mirivik.app.talkey.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.List;

/**
 * The app's wrapper around the store's billing service. Setup runs to its end inside startSetup,
 * so its listener has been called when startSetup returns. Purchases are taken as the store lists
 * them; the public key is not used to check their signatures.
 */
public class BillingHelper {
    /**
     * The store reports success with this code; the negative IABHELPER codes are produced by this
     * helper itself, not by the store.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context context;
    private boolean setupDone;
    private boolean disposed;
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the helper holds no reference to a short-lived
        // activity.
        context = ctx.getApplicationContext();
    }

    public void startSetup(SetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone)
            throw new IllegalStateException("billing helper is already set up");
        int response = InAppBillingService.isBillingSupported(context.getPackageName());
        // A non-zero response leaves setup undone, so startSetup may be called again; the listener
        // receives the raw code in both cases.
        setupDone = response == BILLING_RESPONSE_RESULT_OK;
        if (listener != null)
            listener.onSetupFinished(new IabResult(response));
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        checkNotDisposed();
        checkSetupDone();
        Bundle owned = InAppBillingService.getPurchases(context.getPackageName());
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK)
            throw new IabException(response);
        // A missing item list gives an empty inventory.
        return new Inventory(owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone();
        // Only the latest flow is remembered: an earlier flow's result is passed on only if it
        // carries the same request code.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        act.startActivityForResult(InAppBillingService.getBuyIntent(context.getPackageName(), sku), requestCode);
    }

    /**
     * Ends the purchase flow started with requestCode; returns false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null)
            return false;
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the call, so each flow reports once, and a listener that starts a new
        // flow keeps the listener it just set.
        purchaseListener = null;
        if (data == null) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE), null);
            return true;
        }
        // A result Intent without a RESPONSE_CODE extra reads as BILLING_RESPONSE_RESULT_OK.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // RESULT_OK with an OK code yields the parsed purchase, RESULT_OK with any other code
        // passes that code on, a cancel gives IABHELPER_USER_CANCELLED, and any other resultCode
        // gives IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                // Missing data takes the same path as unparseable JSON, and both are reported as
                // IABHELPER_BAD_RESPONSE.
                if (purchaseData == null)
                    throw new JSONException("no purchase data");
                Purchase purchase = new Purchase(purchaseData);
                listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), purchase);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new IabResult(response), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), null);
        } else {
            listener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE), null);
        }
        return true;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
        // With the listener gone, any later handleActivityResult returns false.
        purchaseListener = null;
    }

    private void checkNotDisposed() {
        if (disposed)
            throw new IllegalStateException("billing helper was disposed");
    }

    private void checkSetupDone() {
        if (!setupDone)
            throw new IllegalStateException("billing helper is not set up");
    }
}
