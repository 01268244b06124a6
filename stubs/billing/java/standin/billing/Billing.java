/*
 * Stand-in for the app store's billing service, which can't be had here. Every purchase answers
 * unpaid; only a test's own call to setPaidForTest(true) makes it answer paid, with a purchase
 * token the backend then accepts once.
 */
package standin.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class Billing {

    public interface PurchaseListener {
        void onPurchaseResult(boolean paid, String purchaseToken);
    }

    private static boolean paidForTest;

    private Billing() {
    }

    /** For tests only: the app never calls it. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /** Answers on the main thread, as a store's purchase flow returns to the app. */
    public static void purchase(int amountCents, PurchaseListener listener) {
        final boolean paid = paidForTest;
        final String token = paid ? "purchase-" + amountCents + "-" + UUID.randomUUID() : null;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseResult(paid, token));
    }
}
