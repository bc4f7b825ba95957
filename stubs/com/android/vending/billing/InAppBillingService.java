// Stand-in for the store's in-app billing service (Play billing), which can't be had here. It
// answers unpaid: it holds no purchases, and its purchase screen ends not bought. Only a test's
// own call to recordPurchase puts a product among the owned ones; then the store lists it and
// its purchase screen ends bought.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final Set<String> owned = new LinkedHashSet<>();

    private InAppBillingService() {
    }

    /**
     * Always RESULT_OK, whatever the package; the real billing service can answer that billing is
     * unavailable.
     */
    public static int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    /** RESPONSE_CODE and INAPP_PURCHASE_ITEM_LIST: the products this package owns. */
    public static synchronized Bundle getPurchases(String packageName) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        return b;
    }

    /** The intent that opens the store's purchase screen for sku. */
    public static Intent getBuyIntent(String packageName, String sku) {
        return new Intent(ACTION_PURCHASE).putExtra("packageName", packageName).putExtra("sku", sku);
    }

    /** What the purchase screen opened by buyIntent returns to the app. */
    public static synchronized Instrumentation.ActivityResult answer(Intent buyIntent) {
        String sku = buyIntent.getStringExtra("sku");
        Intent data = new Intent();
        if (!owned.contains(sku)) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        try {
            data.putExtra("RESPONSE_CODE", RESULT_OK);
            // This purchase data has no purchase token, and no INAPP_DATA_SIGNATURE goes with it,
            // unlike the real store's result.
            data.putExtra("INAPP_PURCHASE_DATA", new JSONObject()
                    .put("packageName", buyIntent.getStringExtra("packageName"))
                    .put("productId", sku).put("purchaseState", 0).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    /** A test's own call: the product counts as bought from now on. */
    public static synchronized void recordPurchase(String sku) {
        owned.add(sku);
    }

    /** A test's own call: the store forgets every purchase. */
    public static synchronized void reset() {
        owned.clear();
    }
}
