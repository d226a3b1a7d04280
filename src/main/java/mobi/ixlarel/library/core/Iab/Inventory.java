package mobi.ixlarel.library.core.Iab;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The verified purchases the store reports as owned, by SKU.
 */
public class Inventory {
    private Map<String, Purchase> _purchases = new HashMap<>();

    /**
     * A new set on each call, so callers may keep and change it.
     */
    public Set<String> getPurchasedSkus() {
        return new HashSet<>(_purchases.keySet());
    }

    /**
     * Null when the SKU is not owned.
     */
    public Purchase getPurchase(String sku) {
        return _purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        _purchases.put(purchase.getSku(), purchase);
    }
}
