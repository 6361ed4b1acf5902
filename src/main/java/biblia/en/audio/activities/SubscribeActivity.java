/*
 * Drives the purchase through the billing client's callbacks. connect runs in onCreate,
 * onConnected queries the product, and onProductDetails enables the buy button only when the store
 * offers it. A tap disables the button and launches the purchase; onPurchaseResult then stores the
 * flag or enables the button again. The connection ends in onDestroy.
 */
package biblia.en.audio.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import base.BaseActivity;
import biblia.en.audio.R;
import biblia.en.audio.util.AppHelper;
import billing.BillingClient;

// Offers the subscription R.string.fhipocrAlime (product id R.string.ementirRespues) through the
// store's billing client. Only a paid answer from the store stores isPurchased; any other answer
// leaves it as it was and tells the user.
public class SubscribeActivity extends BaseActivity implements BillingClient.Listener {

    private BillingClient billingClient;
    private TextView messageText;
    private Button buyButton;
    private String productId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe);
        ((TextView) findViewById(R.id.subscribe_title)).setText(R.string.fhipocrAlime);
        messageText = findViewById(R.id.subscribe_text);
        buyButton = findViewById(R.id.subscribe_buy);
        productId = getString(R.string.ementirRespues);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Off until the purchase result arrives, so a second tap cannot start a second
                // purchase while one is open.
                buyButton.setEnabled(false);
                billingClient.launchPurchase(SubscribeActivity.this, productId);
            }
        });

        // Made after the button listener, which reads billingClient only on a tap; the button
        // stays off until onProductDetails enables it.
        billingClient = new BillingClient(this);
        billingClient.connect();
    }

    @Override
    public void onConnected() {
        billingClient.queryProduct(productId);
    }

    @Override
    public void onProductDetails(String productId, boolean available) {
        messageText.setText(available ? R.string.subscribe_offer : R.string.subscribe_unavailable);
        buyButton.setEnabled(available);
    }

    @Override
    public void onPurchaseResult(String productId, boolean paid) {
        int message = paid ? R.string.subscribe_paid : R.string.subscribe_unpaid;
        if (paid) {
            // The flag goes into the preferences that AppHelper opens under this class's simple
            // name.
            SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(getApplicationContext(), getClass().getSimpleName());
            prefs.edit().putBoolean("isPurchased", true).apply();
        } else {
            // An unpaid or cancelled answer lets the user try again.
            buyButton.setEnabled(true);
        }
        messageText.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Ended before super.onDestroy, so the client is released while the screen still exists.
        billingClient.endConnection();
        super.onDestroy();
    }
}
