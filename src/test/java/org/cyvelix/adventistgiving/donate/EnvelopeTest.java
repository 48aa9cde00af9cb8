/*
 * End-to-end checks of the tithe envelope against the test server, using the church from
 * DonationTestBase. The tests cover what the envelope lists, how amounts are typed and totaled,
 * and how the add-more picker shows and hides categories. They also cover how reset and reload
 * fetch it again, how continue checks the total and routes by sign-in state, and how the featured
 * video is loaded. Each test begins with waitForEnvelope, then drives the views directly and idles
 * after clicks that open dialogs or change screens.
 */
package org.cyvelix.adventistgiving.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.paymentmethods.PaymentMethodListFragment;

import org.cyvelix.adventistgiving.AppTestBase;
import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.fragments.donate.AccountSelectionFragment;
import org.cyvelix.adventistgiving.fragments.donate.ChurchSelectionFragment;
import org.cyvelix.adventistgiving.fragments.donate.TitheEnvelopeFragment;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EnvelopeTest extends DonationTestBase {

    @Test
    public void theEnvelopeShowsTheChurchItsGroupsAndTheFeaturedCategories() {
        waitForEnvelope();
        assertEquals("Springfield Central Church", ((TextView) screen().findViewById(R.id.envelope_church_name)).getText().toString());
        assertEquals(List.of("Tithe", "Local Church", "Conference", "World", "Special Projects"), texts(R.id.header_text, false));
        // Each group header ends with its recommendation line. They are joined with "|" so that a
        // failing assertion prints them all.
        String envelope = String.join("|", collectRecommendations());
        assertTrue(envelope, envelope.contains(activity.getString(R.string.personal_giving_plan_recommends, "10%")));
        assertTrue(envelope, envelope.contains(activity.getString(R.string.personal_giving_plan_recommends, "As you are able")));
        // Building Fund is left out of the visible names because its row stays hidden until it is
        // picked; the next line shows the row still exists.
        assertEquals(List.of("Tithe", "Church Budget", "Camp Meeting", "World Budget"), texts(R.id.category_name, true));
        assertEquals(View.GONE, category("Building Fund").getVisibility());
        assertEquals(4, texts(R.id.add_more_button, true).size());
    }

    /**
     * Takes the last child of every row that has a header_text, which is where that header shows
     * its giving-plan recommendation.
     */
    private List<String> collectRecommendations() {
        List<String> texts = new ArrayList<>();
        ViewGroup parent = screen().findViewById(R.id.envelope_parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).findViewById(R.id.header_text) != null) {
                ViewGroup header = (ViewGroup) parent.getChildAt(i);
                texts.add(((TextView) header.getChildAt(header.getChildCount() - 1)).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void amountsKeepTheMoneyFormAddMorePicksCategoriesAndResetReloads() {
        waitForEnvelope();
        // Digits are taken as cents and shown as money: 123456 gives $1,234.56 and 5 gives $0.05,
        // for a total of $1,234.61.
        input("Tithe").setText("123456");
        assertEquals("$1,234.56", input("Tithe").getText().toString());
        input("Church Budget").setText("5");
        assertEquals("$0.05", input("Church Budget").getText().toString());
        assertEquals("$1,234.61", total());

        ViewGroup parent = screen().findViewById(R.id.envelope_parent);
        int churchBudgetIndex = parent.indexOfChild(category("Church Budget"));
        // This group's add-more button is found two rows after the Church Budget row.
        View addMore = parent.getChildAt(churchBudgetIndex + 2).findViewById(R.id.add_more_button);
        addMore.performClick();
        idle();
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = picker.getCustomView().findViewById(R.id.category_list);
        // Before any search, the picker lists two categories for this group.
        assertEquals(2, rows.getAdapter().getItemCount());
        ((EditText) picker.getCustomView().findViewById(R.id.payment_category_search_box)).setText("build");
        // The filter does not apply at once, so the test waits for the count to drop to one row.
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        CheckBox building = row(rows, 0).findViewById(R.id.category_picker_check);
        assertEquals("Building Fund", building.getText().toString());
        building.performClick();
        ((EditText) picker.getCustomView().findViewById(R.id.payment_category_search_box)).setText("");
        // Clearing the search brings both rows back. The first row's checkbox is then clicked,
        // which turns Church Budget off, as the checks below show.
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        ((CheckBox) row(rows, 0).findViewById(R.id.category_picker_check)).performClick();
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, category("Building Fund").getVisibility());
        assertEquals(View.GONE, category("Church Budget").getVisibility());
        // Hiding a category clears its amount, so the total falls back to the tithe alone,
        // $1,234.56.
        assertEquals("", input("Church Budget").getText().toString());
        assertEquals("$1,234.56", total());

        // Reset asks for confirmation, then loads the envelope again, which brings back the
        // default categories and a zero total.
        screen().findViewById(R.id.envelope_reset_button).performClick();
        idle();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitForEnvelope();
        assertEquals("$0.00", total());
        assertEquals(View.VISIBLE, category("Church Budget").getVisibility());
    }

    @Test
    public void continueChecksTheTotalAndGoesOnToTheAccountStepOrThePaymentMethods() {
        waitForEnvelope();
        TextInputLayout totalLayout = screen().findViewById(R.id.total_layout);
        // "24" is $0.24, below the allowed total, and "2000001" is $20,000.01, above the maximum.
        // Each one sets a different error on the total field.
        input("Tithe").setText("24");
        tapContinue();
        assertEquals(activity.getString(R.string.total_error), totalLayout.getError().toString());
        input("Tithe").setText("2000001");
        tapContinue();
        assertEquals(activity.getString(R.string.total_max_exceeded_error), totalLayout.getError().toString());

        CheckBox recurring = screen().findViewById(R.id.envelope_recurring_donation_check);
        recurring.performClick();
        assertEquals(View.VISIBLE, screen().findViewById(R.id.envelope_recurring_content_layout).getVisibility());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        EditText date = screen().findViewById(R.id.envelope_recurring_date);
        // The start date defaults to tomorrow, in yyyy-MM-dd form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime()), date.getText().toString());
        date.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months start at 0, so 0 is January and the field then shows 2027-01-07.
        picker.updateDate(2027, 0, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2027-01-07", date.getText().toString());
        // Recurring is unchecked again, so the continue below is a one-time gift.
        recurring.performClick();

        input("Tithe").setText("2500");
        tapContinue();
        assertNull(totalLayout.getError());
        // With no saved token, continue leads to the account step.
        assertTrue(currentScreen() instanceof AccountSelectionFragment);

        activity.onBackPressed();
        idle();
        MiscUtils.setAccessToken(activity, "a-token");
        // The token is stamped with the current time in seconds and a 3600-second lifetime, so it
        // counts as live. The same continue then goes straight to the payment methods.
        MiscUtils.getPreferences(activity).edit().putLong("TokenCreatedAt", System.currentTimeMillis() / 1000)
                .putLong("TokenExpiresIn", 3600).apply();
        tapContinue();
        assertTrue(currentScreen() instanceof PaymentMethodListFragment);
    }

    @Test
    public void aServerErrorShowsTheErrorStateAndLeavingWithAnAmountAsksFirst() {
        waitForEnvelope();
        // From here on every request fails with 500, so the reload started by confirming reset
        // ends in the error state.
        server.failWith(500);
        screen().findViewById(R.id.envelope_reset_button).performClick();
        idle();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> screen().findViewById(R.id.envelope_did_not_load_container).getVisibility() == View.VISIBLE);
        assertTrue(latestDialog().getContentView().getText().toString().contains("The server is unavailable"));

        // After failWith(0), requests succeed again and the reload button restores the envelope.
        server.failWith(0);
        screen().findViewById(R.id.envelope_reload_button).performClick();
        waitForEnvelope();
        assertEquals(View.VISIBLE, screen().findViewById(R.id.envelope_layout).getVisibility());

        // Once an amount has been entered, leaving for the church list first asks for confirmation
        // with the change-churches warning.
        input("Tithe").setText("100");
        currentScreen().onOptionsItemSelected(shadowMenuItem(R.id.menu_action_back_to_churches));
        idle();
        assertEquals(activity.getString(R.string.warning_if_change_churches), latestDialog().getContentView().getText().toString());
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(currentScreen() instanceof ChurchSelectionFragment);
    }

    /**
     * A bare menu item that carries only the id, which is all these tests pass to
     * onOptionsItemSelected.
     */
    private static android.view.MenuItem shadowMenuItem(int id) {
        return new org.robolectric.fakes.RoboMenuItem(id);
    }

    @Test
    public void theCurrentFeaturedVideoShowsWithItsMediaSourceFromTheServedConfig() throws Exception {
        waitForEnvelope();
        // mediaSource is private, so it is read by reflection. It is set only after the video
        // config arrives, hence the wait.
        Field source = TitheEnvelopeFragment.class.getDeclaredField("mediaSource");
        source.setAccessible(true);
        waitFor(() -> {
            try {
                return source.get(currentScreen()) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(View.VISIBLE, screen().findViewById(R.id.playVideo).getVisibility());
        assertEquals("Why we give", ((TextView) screen().findViewById(R.id.videoTitle)).getText().toString());
        assertEquals("A short film on faithful giving.", ((TextView) screen().findViewById(R.id.videoDescription)).getText().toString());
        ProgressiveMediaSource media = (ProgressiveMediaSource) source.get(currentScreen());
        // Only the end of the URI is compared, because its beginning is the test server's base
        // URL.
        assertTrue(media.getMediaItem().playbackProperties.uri.toString().endsWith("/media/76979871-720p.mp4"));
    }
}
