/*
 * The owned product ids are copied into a set once; a null list gives an empty inventory, and
 * repeated ids collapse into one.
 */
package co.mirivik.app.talkey.billing;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The products the store lists as owned by this app.
 */
public class Inventory {
    private final Set<String> owned = new HashSet<>();

    Inventory(List<String> skus) {
        if (skus != null)
            owned.addAll(skus);
    }

    public boolean hasPurchase(String sku) {
        return owned.contains(sku);
    }
}
