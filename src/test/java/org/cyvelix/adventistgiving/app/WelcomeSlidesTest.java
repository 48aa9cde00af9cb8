/*
 * Checks the welcome slides that MainActivity launches on first start. There are four SampleSlide
 * pages, each with its own layout, background image and text; they keep their layout when the
 * activity is recreated and are not launched again once finished. WelcomeActivity is built from
 * the intent MainActivity actually started. Slides are found by the tag the pager's adapter gives
 * each page.
 */
package org.cyvelix.adventistgiving.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.cyvelix.adventistgiving.AppTestBase;
import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.activities.MainActivity;
import org.cyvelix.adventistgiving.activities.WelcomeActivity;
import org.cyvelix.adventistgiving.customclasses.SampleSlide;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WelcomeSlidesTest extends AppTestBase {

    /**
     * Entry i of LAYOUTS and TEXTS describes slide i.
     */
    private static final int[] LAYOUTS = {R.layout.welcome_1, R.layout.welcome_2, R.layout.welcome_3, R.layout.welcome_4};
    private static final int[] TEXTS = {R.string.welcome_text_1, R.string.welcome_text_2, R.string.welcome_text_3, R.string.welcome_text_4};

    private SampleSlide slide(WelcomeActivity welcome, int index) {
        // "android:switcher:" plus the pager id and the position is the tag FragmentPagerAdapter
        // puts on the pages it adds, with the position as the default item id.
        return (SampleSlide) welcome.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.welcome_pager + ":" + index);
    }

    /** The welcome screen among what the activity started (the church list asks for location first). */
    private static Intent welcomeIntent(MainActivity main) {
        // Each read removes the intent, so the loop drains the queue, skipping other launches. It
        // returns null when no welcome intent was started, as on a later start.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(WelcomeActivity.class.getName())) return started;
        }
        return null;
    }

    @Test
    public void theSlidesShowOnTheFirstStartOnlyAndKeepTheirLayoutWhenRecreated() {
        Intent started = welcomeIntent(activity);
        assertNotNull(started);
        // Building from the captured intent gives WelcomeActivity whatever MainActivity put in it.
        ActivityController<WelcomeActivity> welcomeController = Robolectric.buildActivity(WelcomeActivity.class, started).setup();
        WelcomeActivity welcome = welcomeController.get();
        ViewPager pager = welcome.findViewById(R.id.welcome_pager);
        assertEquals(4, pager.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i);
            idle();
            SampleSlide slide = slide(welcome, i);
            assertEquals(LAYOUTS[i], slide.layoutResId);
            ImageView background = slide.getView().findViewById(R.id.background_image);
            // The background drawable arrives later, so waitFor idles until it is set.
            waitFor(() -> background.getDrawable() != null);
            // Only slides 1 and 2 have a screenshot view.
            assertEquals(i == 1 || i == 2, slide.getView().findViewById(R.id.screenshot) != null);
            assertEquals(welcome.getString(TEXTS[i]), ((TextView) slide.getView().findViewById(R.id.welcome_text)).getText().toString());
        }

        // Recreating destroys the activity and rebuilds it from saved state, so slide 3 must come
        // back with its layoutResId intact.
        welcomeController.recreate();
        idle();
        welcome = welcomeController.get();
        SampleSlide restored = slide(welcome, 3);
        assertEquals(R.layout.welcome_4, restored.layoutResId);
        assertEquals(welcome.getString(R.string.welcome_text_4), ((TextView) restored.getView().findViewById(R.id.welcome_text)).getText().toString());

        welcome.findViewById(R.id.welcome_get_started).performClick();
        assertTrue(welcome.isFinishing());

        // Replacing the first MainActivity with a new one on the same preferences shows the first
        // start was remembered. Storing it in controller lets stopApp close the new one.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(welcomeIntent(controller.get()));
    }
}
