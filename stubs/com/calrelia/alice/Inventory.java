// Stand-in for Google Play's in-app billing helper's Inventory: the owned purchases by SKU.
package com.calrelia.alice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    /**
     * Keeps insertion order, unlike the real Inventory's HashMap, which keeps none.
     */
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(purchases.keySet());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public void erasePurchase(String sku) {
        purchases.remove(sku);
    }
}
