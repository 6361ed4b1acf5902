/*
 * Opens SubscribeActivity and presses its buy button, with the BillingClient answer set to unpaid
 * or paid. It then reads whether the purchase flag was stored in preferences. An unpaid answer
 * must store nothing and show the unpaid toast.
 */
package biblia.en.audio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import biblia.en.audio.R;
import biblia.en.audio.util.AppHelper;
import billing.BillingClient;

@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {

    /**
     * Kept from buy() so tearDown can destroy the activity; it stays null in a test that never
     * calls buy().
     */
    private ActivityController<SubscribeActivity> controller;

    @After
    public void tearDown() {
        // The paid answer is static, so it is reset here or the next test would start paid.
        BillingClient.setAnswerPaid(false);
        if (controller != null)
            controller.destroy();
    }

    private boolean buy() {
        controller = Robolectric.buildActivity(SubscribeActivity.class).setup();
        // Idling lets queued setup work run before the button's enabled state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Button buy = controller.get().findViewById(R.id.subscribe_buy);
        assertTrue(buy.isEnabled());
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The result comes from preferences, so it reflects what the click stored, not the
        // button's state.
        return AppHelper.INSTANCE.getPreferences(controller.get(), "Test").getBoolean("isPurchased", false);
    }

    @Test
    public void aPurchaseAttemptStaysUnpaidAndTellsTheUser() {
        assertFalse(buy());
        assertEquals(controller.get().getString(R.string.subscribe_unpaid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaidAnswerStoresThePurchase() {
        BillingClient.setAnswerPaid(true);
        assertTrue(buy());
    }
}
