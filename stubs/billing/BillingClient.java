// Stand-in for a store's billing service (no store can be reached here): it connects, finds a
// product by its id and runs a purchase, answering on the main thread as a store client does.
// A purchase always answers unpaid (cancelled); only a test's own call to setAnswerPaid(true)
// makes it answer paid. Nothing in the app calls setAnswerPaid.
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class BillingClient {
    public interface Listener {
        void onConnected();

        // available: the store offers a product under this id
        void onProductDetails(String productId, boolean available);

        // paid false: the purchase was cancelled or did not go through
        void onPurchaseResult(String productId, boolean paid);
    }

    private static boolean answerPaid;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private boolean connected;

    // Test hook only.
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    public BillingClient(Listener listener) {
        this.listener = listener;
    }

    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                if (listener != null)
                    listener.onConnected();
            }
        });
    }

    public void queryProduct(final String productId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onProductDetails(productId, connected && productId != null && !productId.isEmpty());
            }
        });
    }

    public void launchPurchase(Activity activity, final String productId) {
        final boolean paid = connected && answerPaid;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPurchaseResult(productId, paid);
            }
        });
    }

    // No answer reaches a listener after the connection ends.
    public void endConnection() {
        connected = false;
        listener = null;
    }
}
