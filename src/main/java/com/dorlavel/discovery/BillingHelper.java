/*
 * Wraps a Play Billing client for one activity and forwards its events to a BillingListener. The
 * constructor connects at once. When setup succeeds, the listener gets onBillingReady and then the
 * owned in-app purchases. launchPurchase reports only whether the flow launched, and what was
 * bought arrives later through onPurchasesUpdated.
 */
package com.dorlavel.discovery;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Connects the billing client for an activity and reports to its listener: ready, the owned and
 * newly bought purchases, and the response code of each purchase flow.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    public interface BillingListener {
        void onBillingReady();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onBillingProgress(String productId, int responseCode);
    }

    private Activity activity;
    private BillingListener listener;
    private BillingClient billingClient;

    public BillingHelper(Activity activity, final BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The helper itself is the purchases listener, so every result of a purchase flow comes
        // back through onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    listener.onBillingReady();
                    // Owned purchases are queried only after a successful setup, and always after
                    // onBillingReady; on any other setup code the listener gets no call.
                    listener.onPurchasesUpdated(billingClient.queryPurchases("inapp").getPurchasesList());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void launchPurchase(String productId, String skuType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(productId).setType(skuType).build();
        // The code returned here only tells whether the flow could be launched; the purchase
        // result itself comes later through onPurchasesUpdated.
        listener.onBillingProgress(productId, billingClient.launchBillingFlow(activity, params));
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Other codes, such as a flow the user cancelled, are dropped, so the listener only ever
        // sees lists from successful updates.
        if (responseCode == BillingClient.BillingResponse.OK)
            listener.onPurchasesUpdated(purchases);
    }

    public void cancelSubscription(String purchaseToken) {
        // The owned in-app list is queried again whatever the consume result, so the listener gets
        // a fresh list after every consume.
        billingClient.consumeAsync(purchaseToken, (responseCode, token) -> listener.onPurchasesUpdated(
                billingClient.queryPurchases("inapp").getPurchasesList()));
    }

    public void release() {
        billingClient.endConnection();
    }
}
