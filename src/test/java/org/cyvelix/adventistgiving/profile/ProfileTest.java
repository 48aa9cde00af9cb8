/*
 * Robolectric tests that drive the profile tab through the real fragments against the base class's
 * fake server. Each test signs a seeded user in, opens the profile list, taps rows found by their
 * string resource and then waits for the screen or dialog that follows. The assertions check both
 * what the lists render and what the server stored, so a change to the UI text or to a request
 * body makes them fail. The helpers look views up on currentScreen() at every call, so after a tap
 * they act on whichever fragment is now on top.
 */
package org.cyvelix.adventistgiving.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;

import app.paymentmethods.LoginFragment;
import app.paymentmethods.RegisterFragment;
import app.profile.ChangePasswordFragment;
import app.profile.EditOneTimeFragment;
import app.profile.OneTimeDonationsFragment;
import app.profile.ProfileFragment;

import org.cyvelix.adventistgiving.AppTestBase;
import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.fragments.donate.TitheEnvelopeFragment;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppTestBase {

    /**
     * Returns the profile list only once the manage-payment-methods row exists. The tests treat
     * that row as the sign that the profile has loaded, so later taps find their rows.
     */
    private RecyclerView openProfile(String email) {
        signIn(email);
        clickTab(R.id.tab_profile);
        waitFor(() -> currentScreen() instanceof ProfileFragment);
        RecyclerView list = currentScreen().getView().findViewById(R.id.profile_recycler_view);
        waitFor(() -> rowWithText(list, activity.getString(R.string.manage_payment_methods)) != null);
        return list;
    }

    /**
     * Looks the id up on the top fragment, so call it after the tap that opened the screen, not
     * before.
     */
    private RecyclerView list(int id) {
        return currentScreen().getView().findViewById(id);
    }

    /**
     * Clicks the row that shows the string resource, then idles so that the resulting navigation
     * runs before the caller checks currentScreen().
     */
    private void tap(RecyclerView list, int text) {
        rowWithText(list, activity.getString(text)).performClick();
        idle();
    }

    /**
     * Sets the text of the EditText inside a TextInputLayout, the field type used by the register
     * and change-password forms.
     */
    private void type(int layoutId, String text) {
        ((TextInputLayout) currentScreen().getView().findViewById(layoutId)).getEditText().setText(text);
    }

    /**
     * Returns the layout's error as a String, or null when none is set, so assertEquals can
     * compare it with a resource string or with null.
     */
    private String error(int layoutId) {
        CharSequence error = ((TextInputLayout) currentScreen().getView().findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Counts the adapter positions whose row holds a view with this id. Other row kinds lack that
     * id, so a list that mixes headers, gifts and buttons can be counted one kind at a time.
     */
    private int rowsWith(RecyclerView list, int id) {
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (row(list, i).findViewById(id) != null) rows++;
        }
        return rows;
    }

    @Test
    public void theProfileShowsTheUserTheLatestGiftsAndTheButtonsAndRefreshes() throws Exception {
        RecyclerView profile = openProfile("grace@example.com");
        String shown = listText(profile);
        assertTrue(shown, shown.contains("Grace Hopper"));
        assertTrue(shown, shown.contains("grace@example.com"));
        // The seeded account is expected to produce exactly three one-time rows and three
        // recurring rows on the profile.
        assertEquals(3, rowsWith(profile, R.id.onetime_donation_organization));
        assertEquals(3, rowsWith(profile, R.id.recurring_organization));
        assertTrue(shown, shown.toLowerCase().contains(activity.getString(R.string.view_donation_history).toLowerCase()));
        assertTrue(shown, shown.toLowerCase().contains(activity.getString(R.string.change_password).toLowerCase()));

        // Changing the first name in the server's copy and then refreshing checks that a refresh
        // fetches the user again rather than reusing the name already shown.
        server.user("grace@example.com").getAsJsonObject("attributes").addProperty("first-name", "Rear Admiral");
        pullToRefresh();
        waitFor(() -> listText(profile).contains("Rear Admiral Hopper"));
    }

    @Override
    protected void beforeLaunch() {
        // Saves church id 101 for every test, so the donate-again paths land on an envelope that
        // has a church.
        MiscUtils.setSavedChurchId(null, "101");
    }

    @Test
    public void theHistoryPagesOnScrollingAndAGiftsDetailsOfferDonateAgainRefundAndSupport() {
        RecyclerView profile = openProfile("grace@example.com");
        tap(profile, R.string.view_donation_history);
        assertTrue(currentScreen() instanceof OneTimeDonationsFragment);
        RecyclerView history = list(R.id.one_time_recyclerview);
        // The first page holds ten gifts. The later wait for twelve means a second page of two
        // gifts has been appended.
        waitFor(() -> rowsWithText(history) == 10);
        // The list is measured and laid out at 1080x800 by hand so that scrollBy has a size to
        // scroll within. The 20000-pixel scroll reaches the end of the list, which should trigger
        // the request for the next page.
        history.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        history.layout(0, 0, 1080, 800);
        history.scrollBy(0, 20000);
        waitFor(() -> rowsWithText(history) == 12);

        // Row 0 is expected to be a captured $60.00 tithe at Springfield Central Church paid from
        // the account ending 6789.
        row(history, 0).findViewById(R.id.onetime_donation_button).performClick();
        idle();
        assertTrue(currentScreen() instanceof EditOneTimeFragment);
        RecyclerView details = list(R.id.onetime_info_recycler);
        waitFor(() -> listText(details).contains("Tithe"));
        String shown = listText(details);
        assertTrue(shown, shown.contains("Springfield Central Church"));
        assertTrue(shown, shown.contains("Captured"));
        assertTrue(shown, shown.contains("Account **** 6789"));
        assertTrue(shown, shown.contains("$60.00"));

        tap(details, R.string.request_refund);
        // The refund tap should start a chooser that wraps an intent whose subject is
        // refund_request. getNextStartedActivity consumes that intent, so the next check sees only
        // the support intent.
        Intent refund = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, refund.getAction());
        assertEquals(activity.getString(R.string.refund_request),
                ((Intent) refund.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
        tap(details, R.string.request_support);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // Donate again should switch to tab 0 and open the envelope. The wait lets the envelope
        // fill in its total, which must then equal the gift's $60.00.
        tap(details, R.string.donate_again);
        assertEquals(0, TabFragmentManager.getInstance().getCurrentTab());
        assertTrue(currentScreen() instanceof TitheEnvelopeFragment);
        waitFor(() -> currentScreen().getView().findViewById(R.id.envelope_church_name) != null
                && !((android.widget.TextView) currentScreen().getView().findViewById(R.id.total)).getText().toString().equals("$0.00"));
        assertEquals("$60.00", ((android.widget.TextView) currentScreen().getView().findViewById(R.id.total)).getText().toString());
    }

    @Test
    public void aRefusedPageEndsTheLoadingAndARestartShowsEachGiftOnce() {
        // Makes the server refuse the second-page request with a 500, so only the first ten gifts
        // arrive and an error dialog appears.
        server.failWith(500, "page%5Bnumber%5D=2");
        tap(openProfile("grace@example.com"), R.string.view_donation_history);
        RecyclerView history = list(R.id.one_time_recyclerview);
        waitFor(() -> rowsWithText(history) == 10 && latestDialog().isShowing()
                && latestDialog().getContentView().getText().toString().contains("The server is unavailable"));
        // The adapter's whole item count, not just the gift rows, must stay at ten, so no loading
        // row is left behind after the failure.
        assertEquals(10, history.getAdapter().getItemCount());
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        server.failWith(0);
        // Stopping and restarting the activity reloads the history. The waits expect no dialog
        // left open and exactly twelve gift rows, so a restart that appended the first page again
        // would produce duplicates and fail.
        controller.pause().stop();
        controller.start().resume();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
        waitFor(() -> rowsWithText(history) == 12);
    }

    /**
     * Reflection reads SwipeRefreshLayout's private mListener field and calls onRefresh directly,
     * skipping the swipe gesture. If the field is renamed, getDeclaredField throws
     * NoSuchFieldException.
     */
    private void pullToRefresh() throws ReflectiveOperationException {
        SwipeRefreshLayout refresh = currentScreen().getView().findViewById(R.id.swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /**
     * Counts only one-time gift rows, ignoring header, button or loading rows.
     */
    private int rowsWithText(RecyclerView list) {
        return rowsWith(list, R.id.onetime_donation_organization);
    }

    @Test
    public void editingTheProfileSavesItAndTheProfileShowsTheChange() {
        RecyclerView profile = openProfile("grace@example.com");
        // Edit profile opens the RegisterFragment form. Only street 1 is changed before
        // submitting.
        tap(profile, R.string.edit_profile);
        assertTrue(currentScreen() instanceof RegisterFragment);
        type(R.id.register_input_layout_street1, "1 Lake Shore Dr");
        currentScreen().getView().findViewById(R.id.register_sign_up).performClick();
        waitFor(() -> currentScreen() instanceof ProfileFragment);
        // The new street must reach the server's address attribute and then appear in the reloaded
        // profile list.
        assertEquals("1 Lake Shore Dr", server.user("grace@example.com").getAsJsonObject("attributes").get("address").getAsString());
        RecyclerView reloaded = list(R.id.profile_recycler_view);
        waitFor(() -> listText(reloaded).contains("1 Lake Shore Dr"));
    }

    @Test
    public void changingThePasswordChecksItsRulesAndTheCurrentPassword() {
        RecyclerView profile = openProfile("grace@example.com");
        tap(profile, R.string.change_password);
        assertTrue(currentScreen() instanceof ChangePasswordFragment);
        View submit = currentScreen().getView().findViewById(R.id.change_password_button);
        // Submitting with every field empty must put field_required on the old-password layout.
        submit.performClick();
        assertEquals(activity.getString(R.string.field_required), error(R.id.change_password_input_layout_old_password));
        type(R.id.change_password_input_layout_old_password, "Passw0rd!");
        type(R.id.change_password_input_layout_new_password, "N3w-Passw0rd");
        // The confirmation differs from the new password only by a trailing '?', which must
        // produce the mismatch error.
        type(R.id.change_password_input_layout_confirm_new_password, "N3w-Passw0rd?");
        submit.performClick();
        assertEquals(activity.getString(R.string.passwords_do_not_match), error(R.id.change_password_input_layout_confirm_new_password));

        // A wrong current password with a matching confirmation gets past the form's checks, and
        // the server's refusal must appear in a dialog.
        type(R.id.change_password_input_layout_old_password, "wrong");
        type(R.id.change_password_input_layout_confirm_new_password, "N3w-Passw0rd");
        submit.performClick();
        waitFor(() -> latestDialog() != null && latestDialog().getContentView().getText().toString().contains("The current password is not right"));

        type(R.id.change_password_input_layout_old_password, "Passw0rd!");
        submit.performClick();
        waitFor(() -> currentScreen() instanceof ProfileFragment);
        // After a successful change, the server's top-level password field must hold the new
        // password.
        assertEquals("N3w-Passw0rd", server.user("grace@example.com").get("password").getAsString());
    }

    @Test
    public void resendConfirmationSaysSentOrAlreadyVerified() {
        // Alan's seeded account starts unverified, so the first tap should report that the
        // confirmation email was sent.
        RecyclerView profile = openProfile("alan@example.com");
        tap(profile, R.string.resend_confirmation);
        waitFor(() -> latestDialog() != null && latestDialog().getContentView().getText().toString()
                .equals(activity.getString(R.string.email_confirmation_sent)));

        // Marking the server's copy as verified changes the reply to the same tap into the
        // already-verified message.
        server.user("alan@example.com").getAsJsonObject("attributes").addProperty("email-verified", true);
        tap(profile, R.string.resend_confirmation);
        waitFor(() -> latestDialog().getContentView().getText().toString()
                .equals(activity.getString(R.string.email_already_verified)));
    }

    @Test
    public void signingOutAndAnEndedSessionBothReturnToTheLogin() throws ReflectiveOperationException {
        openProfile("grace@example.com");
        // The sign-out menu item is invoked directly with a RoboMenuItem and then confirmed in its
        // dialog. Afterwards the stored access token must be the empty string.
        currentScreen().onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_sign_out));
        idle();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> currentScreen() instanceof LoginFragment);
        assertEquals("", MiscUtils.getAccessToken(activity));

        ((EditText) currentScreen().getView().findViewById(R.id.login_email)).setText("grace@example.com");
        ((EditText) currentScreen().getView().findViewById(R.id.login_password)).setText("Passw0rd!");
        currentScreen().getView().findViewById(R.id.login_button).performClick();
        waitFor(() -> currentScreen() instanceof ProfileFragment);
        // With the session ended on the server, a refresh should get an unauthorized reply and
        // show error_unauthorized_to_login. After OK, the app must return to login with the token
        // cleared.
        endSessionOnServer();
        pullToRefresh();
        waitFor(() -> latestDialog() != null && latestDialog().getContentView().getText().toString()
                .equals(activity.getString(R.string.error_unauthorized_to_login)));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(currentScreen() instanceof LoginFragment);
        assertEquals("", MiscUtils.getAccessToken(activity));
    }
}
