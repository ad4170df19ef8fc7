/*
 * Holds purchases keyed by sku in insertion order; adding another purchase with the same sku
 * replaces the first but keeps its position.
 */
package com.jh.starcasino.Googlepay.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases = new LinkedHashMap<>();

    public boolean hasPurchase(String sku) { return mPurchases.containsKey(sku); }
    public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
    public void addPurchase(Purchase p) { mPurchases.put(p.getSku(), p); }
    public void erasePurchase(String sku) { mPurchases.remove(sku); }
    /**
     * Returns a new list, so changing it leaves the map as it was.
     */
    public List<Purchase> getAllPurchases() { return new ArrayList<>(mPurchases.values()); }
}
