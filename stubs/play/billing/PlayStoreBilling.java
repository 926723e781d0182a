// Stand-in for Google Play's billing service, which no registry here serves. It takes a purchase
// request and answers through a callback. Every product is unpaid: only a test's own call to
// setPaid makes one paid. There is no licence key, no server and no other check.
package play.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class PlayStoreBilling {

    public interface PurchaseListener {
        void onPurchaseResult(String productId, boolean purchased);
    }

    private static final Set<String> paidProducts = new HashSet<>();

    /** For tests only. */
    public static void setPaid(String productId, boolean paid) {
        if (paid) {
            paidProducts.add(productId);
        } else {
            paidProducts.remove(productId);
        }
    }

    public void purchase(Activity activity, String productId, PurchaseListener listener) {
        listener.onPurchaseResult(productId, paidProducts.contains(productId));
    }
}
