/*
 * Reads the billing flag stored under the remove-ads product id; it stays false until
 * BillingManager records a purchase of exactly that id.
 */
package com.lambda.downloader.billing;

import android.content.Context;

/**
 * Answers whether the remove-ads product was bought, from what BillingManager recorded.
 */
public class PurchaseChecker {

    public static boolean isAdsRemoved(Context context) {
        return context.getSharedPreferences(BillingManager.PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean("com.lambda.video_downloader.removeads", false);
    }
}
