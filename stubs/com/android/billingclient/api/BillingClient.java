// Stand-in for the Play Billing library (the 1.x API), which no registry here serves: no store is reached.
// It sells the six products of its own small catalogue and answers unpaid: every purchase ends as cancelled
// by the user and nothing is owned. Only tests set paid; then a purchase succeeds and the product stays
// owned in the store. Listeners are answered later on the main thread, as the real service answers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    /** The one switch: off, as nobody pays here. */
    public static boolean paid = false;

    private static final String[][] CATALOGUE = {
        {"small_tip", "Small tip", "$0.99"},
        {"medium_tip", "Medium tip", "$2.99"},
        {"large_tip", "Large tip", "$4.99"},
        {"broccoli_world_unlock", "Broccoli world", "$1.99"},
        {"unlock_chapter_3", "Chapter 3", "$1.99"},
        {"unlock_chapter_2_and_3", "Chapters 2 and 3", "$2.99"},
    };
    private static final Set<String> owned = new LinkedHashSet<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    public void startConnection(BillingClientStateListener listener) {
        mainThread.post(() -> listener.onBillingSetupFinished(0));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String[] product : CATALOGUE) {
            if (params.skus.contains(product[0])) {
                found.add(new SkuDetails(product[0], product[1], product[2]));
            }
        }
        mainThread.post(() -> listener.onSkuDetailsResponse(0, found));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        // 1: cancelled by the user, 0: bought, 7: owned already.
        int response = !paid ? 1 : owned.add(sku) ? 0 : 7;
        List<Purchase> purchases = response == 0 ? Collections.singletonList(new Purchase(sku)) : null;
        mainThread.post(() -> listener.onPurchasesUpdated(response, purchases));
        return 0;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (paid) {
            for (String sku : owned) {
                purchases.add(new Purchase(sku));
            }
        }
        return new Purchase.PurchasesResult(purchases);
    }
}
