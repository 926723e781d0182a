/*
 * Sets the static promotion URLs of PromoDialog from the package name and the device language,
 * then shows promotion dialogs on request.
 */
package com.lambda;

import android.app.Activity;
import android.content.Context;

import com.lambda.promo.PromoDialog;

import java.util.Locale;

public class PromotionManager {

    public PromotionManager(Context context) {
        // These are static fields, so the most recently constructed instance sets the URLs used by
        // every dialog.
        PromoDialog.promosUrl = "http://promo-server.example/cross_promotion/android/get_promotions.php?app_package=" + context.getPackageName() + "" +
                "&device_locale=" + Locale.getDefault().getLanguage() + "&is_important=";
        PromoDialog.promosAllUrl = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        String promoUrl = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    private PromoDialog promoDialog;

    public void showPromotions(Activity activity) {
        promoDialog = new PromoDialog();
        promoDialog.show(activity,false);
    }

    /**
     * Reuses the dialog from an earlier showPromotions if there is one, and otherwise creates a
     * new one.
     */
    public void showCachedPromotions(Activity activity) {
        if (promoDialog == null) {
            promoDialog = new PromoDialog();
        }
        promoDialog.showCached(activity);
    }
}
