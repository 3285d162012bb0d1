// Stand-in for the Play Billing library, which no registry here serves: no store is reached. It connects
// at once, offers only the products in its catalogue (none unless a test adds some) and answers every
// purchase unpaid, with response 3 (billing unavailable), unless a test sets purchaseResponse.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final List<SkuDetails> catalogue = new ArrayList<>();
    public static final List<Purchase> owned = new ArrayList<>();
    public static int purchaseResponse = 3;

    private final PurchasesUpdatedListener listener;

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
        listener.onBillingSetupFinished(0);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalogue) {
            if (params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        listener.onSkuDetailsResponse(0, found);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> purchases = new ArrayList<>();
        if (purchaseResponse == 0) {
            purchases.add(new Purchase(params.skuDetails.getSku()));
            owned.addAll(purchases);
        }
        listener.onPurchasesUpdated(purchaseResponse, purchases);
        return purchaseResponse;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(owned));
    }
}
