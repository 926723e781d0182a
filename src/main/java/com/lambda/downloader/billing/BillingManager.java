/*
 * Keeps one shared instance, which must get initialize before purchase, because purchase calls the
 * store that initialize creates. On a completed purchase the listener stores true under the
 * product id itself and broadcasts the remove-ads action for any product. Buying
 * "com.lambda.video_downloader.removeads" is what makes PurchaseChecker.isAdsRemoved return true.
 */
package com.lambda.downloader.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import play.billing.PlayStoreBilling;

/**
 * Buys products through the store. A bought product is recorded in the shared preferences that
 * PurchaseChecker reads, and ACTION_REMOVE_ADS_PURCHASED is broadcast so open screens hide their ads.
 */
public class BillingManager {

    /**
     * Shared with PurchaseChecker, which opens the same preferences file by this name.
     */
    static final String PREFERENCES = "billing";

    private static BillingManager instance;

    private Context context;
    private PlayStoreBilling store;

    /**
     * Synchronized so that threads racing on the first call still get one instance.
     */
    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    public void initialize(Context context) {
        this.context = context;
        store = new PlayStoreBilling();
    }

    public boolean isInitialized() {
        return store != null;
    }

    public void purchase(Activity activity, String productId) {
        store.purchase(activity, productId, new PlayStoreBilling.PurchaseListener() {
            @Override
            public void onPurchaseResult(String productId, boolean purchased) {
                if (purchased) {
                    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                            .putBoolean(productId, true).apply();
                    context.sendBroadcast(new Intent("android.action.ACTION_REMOVE_ADS_PURCHASED"));
                }
            }
        });
    }
}
