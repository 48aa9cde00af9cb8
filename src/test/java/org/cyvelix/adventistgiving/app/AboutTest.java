/*
 * Opens the About tab and checks its six entries. Some rows start other activities, such as a mail
 * chooser or browser links, and another pushes a RawFileFragment that renders a text file into a
 * WebView. row lays a position out before it is read or clicked. getNextStartedActivity takes
 * launched intents off in order, so each click is checked against the intent it caused.
 */
package org.cyvelix.adventistgiving.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.cyvelix.adventistgiving.AppTestBase;
import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.junit.Test;

import app.ui.info.AboutFragment;
import app.ui.info.RawFileFragment;

public class AboutTest extends AppTestBase {

    private RecyclerView openAbout() {
        clickTab(R.id.tab_about);
        return activity.findViewById(R.id.about_recycler_view);
    }

    private Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theAppStartsWithThreeTabsAndTheAboutTabListsItsEntries() {
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        // The bottom navigation menu holds exactly three items.
        assertEquals(3, navigation.getMenu().size());

        RecyclerView list = openAbout();
        assertTrue(currentScreen() instanceof AboutFragment);
        assertEquals(6, list.getAdapter().getItemCount());
        // Each row's item view is itself the TextView, so it is cast directly.
        assertEquals("Privacy policy", ((TextView) row(list, 1)).getText().toString());
        assertEquals("Email support", ((TextView) row(list, 5)).getText().toString());
        TextView version = activity.findViewById(R.id.about_version_number);
        // The footer text must equal MiscUtils.getAppVersion.
        assertEquals(MiscUtils.getAppVersion(), version.getText().toString());
    }

    @Test
    public void aRawFileEntryOpensItsRenderedTextAndBackReturnsToTheList() {
        RecyclerView list = openAbout();
        // Row 2 is the Canada privacy policy. Its title appears in the action bar.
        row(list, 2).performClick();
        idle();

        RawFileFragment screen = (RawFileFragment) currentScreen();
        assertEquals("Privacy policy (Canada)", activity.getSupportActionBar().getTitle().toString());
        // The WebView shadow keeps the data last passed to loadDataWithBaseURL, so the rendered
        // heading can be read without a real browser engine.
        String html = shadowOf((android.webkit.WebView) screen.getView().findViewById(R.id.markdown_view))
                .getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Privacy policy (Canada)</h1>"));

        activity.onBackPressed();
        idle();
        assertTrue(currentScreen() instanceof AboutFragment);
    }

    @Test
    public void supportOpensAMailChooserAndTheLinksOpenTheBrowser() {
        RecyclerView list = openAbout();

        row(list, 5).performClick();
        // The support row wraps its mailto SENDTO intent in a chooser, so the inner intent is read
        // from EXTRA_INTENT.
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // Row 0 opens the video showcase URL, and row 4 below opens the FAQ, both as VIEW intents
        // with the URL from resources.
        row(list, 0).performClick();
        Intent videos = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, videos.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.url_vimeo_showcase)), videos.getData());

        row(list, 4).performClick();
        assertEquals(Uri.parse(activity.getString(R.string.url_faq)), nextStartedActivity().getData());
    }
}
