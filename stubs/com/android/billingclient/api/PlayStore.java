// Stand-in for the Play Store app that Play Billing talks to (not here): the in-app products the
// caller puts in its catalogue and the purchases the user owns. A purchase flow answers unpaid
// (USER_CANCELED) unless a test's own call set the next flow to be paid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean nextFlowPaid;
    private static int orders;

    private PlayStore() {
    }

    public static synchronized void addProduct(String productId, long priceAmountMicros, String priceCurrencyCode) {
        catalogue.put(productId, new ProductDetails(productId, priceAmountMicros, priceCurrencyCode));
    }

    /** Only a test's own call may make the next purchase flow paid. */
    public static synchronized void setNextFlowPaid(boolean paid) {
        nextFlowPaid = paid;
    }

    static synchronized ProductDetails product(String productId) {
        return catalogue.get(productId);
    }

    /** Ends a purchase flow: a paid one makes an owned purchase, else null. */
    static synchronized Purchase finishFlow(ProductDetails productDetails) {
        if (!nextFlowPaid) {
            return null;
        }
        nextFlowPaid = false;
        orders++;
        Purchase purchase = new Purchase("GPA.0000-" + orders, productDetails.getProductId(), UUID.randomUUID().toString());
        owned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<>(owned.values());
    }

    static synchronized boolean consume(String purchaseToken) {
        return purchaseToken != null && owned.remove(purchaseToken) != null;
    }
}
