/*
 * Lazily creates one shared PromotionManager, using only the context from the first call.
 */
package com.lambda;

import android.content.Context;

public class PromotionProvider {

    private static PromotionManager promotions;

    public static PromotionManager getPromotions(Context context) {
        if (promotions == null) {
            promotions = new PromotionManager(context);
        }
        return promotions;
    }
}
