/*
 * Keeps the raw JSON as given and reads productId from it; text that is not a JSON object or lacks
 * productId throws JSONException.
 */
package co.mirivik.app.talkey.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it after the purchase flow.
 */
public class Purchase {
    final String originalJson;
    final String sku;

    Purchase(String jsonPurchaseInfo) throws JSONException {
        originalJson = jsonPurchaseInfo;
        sku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }
}
