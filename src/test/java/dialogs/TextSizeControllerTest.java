package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import biblia.en.audio.util.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class TextSizeControllerTest {

    @Test
    public void pickStoresFontSize() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // the settings screen passes an empty book name
        TextSizeController.instance.show(activity, 1, 1, 1, 1, "", 7);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog.getListView()).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, AppHelper.INSTANCE.getPreferences(activity, "VersesActivity").getInt("fontSize", 0));
        assertTrue(!dialog.isShowing());
    }
}
