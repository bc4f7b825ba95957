package co.mirivik.app.talkey.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {

    String original;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;

    /**
     * Constructor.
     *
     * @param jsonSkuDetails the details as JSON
     * @throws JSONException if the JSON cannot be parsed
     */
    public SkuDetails(String original, String jsonSkuDetails) throws JSONException {
        // Kept alongside json but never parsed.
        this.original = original;
        json = jsonSkuDetails;
        // Malformed JSON throws JSONException. A missing key gives an empty string from optString,
        // never null.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    /**
     * Returns the product ID for this details. Will never be null.
     */
    public String getProductId() {
        return productId;
    }

    /**
     * String representation.
     */
    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
