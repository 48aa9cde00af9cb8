/*
 * Shows a ViewPager of SampleSlide pages built from SLIDES, plus a get-started button that records
 * a preference flag and closes the screen. MainActivity reads the same flag through isWelcomeShown
 * to decide whether to launch this screen at startup.
 */
package org.cyvelix.adventistgiving.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.customclasses.SampleSlide;
import org.cyvelix.adventistgiving.misc.MiscUtils;

/**
 * The welcome slides, shown on the app's first start; "get started" leaves them for the tabs and
 * they are not shown again.
 */
public class WelcomeActivity extends AppCompatActivity {

    /**
     * The same key is used by isWelcomeShown and by the get-started click, so both read and write
     * one flag.
     */
    static final String WELCOME_SHOWN_KEY = "WelcomeShown";
    /**
     * Each entry holds a layout and a second id, a drawable for slides 2 and 3 and -1 for the
     * others; both go to SampleSlide along with the position.
     */
    private static final int[][] SLIDES = {
            {R.layout.welcome_1, -1},
            {R.layout.welcome_2, R.drawable.welcome_screenshot_envelope},
            {R.layout.welcome_3, R.drawable.welcome_screenshot_payment},
            {R.layout.welcome_4, -1}};

    static boolean isWelcomeShown(AppCompatActivity activity) {
        // Defaults to false, so a first run with no stored key counts as not yet shown.
        return MiscUtils.getPreferences(activity).getBoolean(WELCOME_SHOWN_KEY, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ViewPager pager = findViewById(R.id.welcome_pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible slide reaches the resumed
        // state.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return SampleSlide.newInstance(SLIDES[position][0], SLIDES[position][1], position);
            }

            @Override
            public int getCount() {
                return SLIDES.length;
            }
        });
        findViewById(R.id.welcome_get_started).setOnClickListener(v -> {
            // The flag is queued with apply() before finish(), so returning to MainActivity does
            // not launch this screen again.
            MiscUtils.getPreferences(this).edit().putBoolean(WELCOME_SHOWN_KEY, true).apply();
            finish();
        });
    }
}
