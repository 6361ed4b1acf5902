/*
 * Builds the intro pages from the permissions still missing and the device flags that the splash
 * passes as extras, then shows them in a pager. On the last page it opens the home screen with the
 * same extras plus a referrer. Pages 0, 1 and 6 always show; page 2 shows only without phone-state
 * permission. Pages 3 to 5 show only when their extras say the permission is not yet given.
 */
package biblia.en.audio.demandaqmcxe;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import app.settings.PermissionSliderFragment;
import base.BaseActivity;
import biblia.en.audio.LlegueMensaj;
import biblia.en.audio.R;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The permission intro that the splash opens: PermissionSliderFragment pages, then the home
 * screen with the extras the splash passed.
 */
public class ResplVolunta extends BaseActivity {

    // page indexes of PermissionSliderFragment: welcome, why, phone state, overlay, autostart,
    // background start, last page
    private final ArrayList<Integer> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        // A launch without extras gets an empty bundle, so every flag reads false: the overlay
        // page then shows and both device pages stay out.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

        pages.add(0);
        pages.add(1);
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE))
            pages.add(2);
        if (!extras.getBoolean("Perm_Overlay"))
            pages.add(3);
        if (extras.getBoolean("Is_Chinese") && !extras.getBoolean("Perm_Chinese"))
            pages.add(4);
        if (extras.getBoolean("Is_Xiaomi") && !extras.getBoolean("Perm_Xiaomi"))
            pages.add(5);
        pages.add(6);

        final ViewPager pager = findViewById(R.id.intro_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                // Each fragment gets the page index it stands for, not its pager position, plus
                // the page total. With phone state granted and overlay allowed on another device,
                // pages are 0, 1, 6, and position 2 shows page 6.
                return PermissionSliderFragment.newInstance(pages.get(position), pages.size());
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });

        Button next = findViewById(R.id.intro_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next moves one page on; on the last page it goes home instead.
                if (pager.getCurrentItem() < pages.size() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    Intent home = new Intent(ResplVolunta.this, LlegueMensaj.class);
                    // putExtras(Intent) copies the splash's extras, so the home screen sees the
                    // same flags, and Ref then names where it came from.
                    home.putExtras(getIntent());
                    home.putExtra("Ref", "IntroActivity");
                    startActivity(home);
                    // Finished so back from the home screen does not return to the intro.
                    finish();
                }
            }
        });
    }
}
