/*
 * Shows the settings screen with an up arrow and places SettingsFragment over the whole content
 * area; pressing up behaves like the back key.
 */
package biblia.en.audio.util;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.settings.SettingsFragment;
import base.BaseActivity;

/**
 * The settings screen that every menu opens; it hosts SettingsFragment.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
