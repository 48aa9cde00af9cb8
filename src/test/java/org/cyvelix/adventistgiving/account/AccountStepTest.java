/*
 * Tests the donation flow's account step, reached through continueFromEnvelope, and its login,
 * register and guest pages. Each page is a fragment in a ViewPager on the current screen: page
 * selects it and gets back the fragment the adapter already holds. The form helpers type into
 * EditTexts, pick spinner entries and read TextInputLayout errors. waitFor covers replies from
 * ApiServer, and the checks end on the screen TabFragmentManager reports, the stored token and the
 * saved login email.
 */
package org.cyvelix.adventistgiving.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.textfield.TextInputLayout;

import app.paymentmethods.AddPaymentMethodFragment;
import app.paymentmethods.PaymentMethodListFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.donate.DonationTestBase;
import org.cyvelix.adventistgiving.fragments.donate.AccountSelectionFragment;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.cyvelix.adventistgiving.views.SlidingTabLayout;
import org.junit.Test;

public class AccountStepTest extends DonationTestBase {

    private ViewPager pager() {
        return screen().findViewById(R.id.view_pager);
    }

    /** The view of the account step's page: 0 login, 1 register, 2 guest. */
    private View page(int index) {
        // Selecting the page and idling first makes the pager create its fragment, so
        // instantiateItem hands back that fragment with its view.
        pager().setCurrentItem(index);
        idle();
        Fragment page = (Fragment) pager().getAdapter().instantiateItem(pager(), index);
        return page.getView();
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static String error(View page, int layoutId) {
        CharSequence error = ((TextInputLayout) page.findViewById(layoutId)).getError();
        // Null when the layout shows no error.
        return error == null ? null : error.toString();
    }

    private void fillRegistration(View page, String email, String password) {
        // Each pair is a field id and an index into the values below; for example
        // {R.id.register_city, 4} types "Springfield". The same six fields always get the same
        // values.
        for (int[] field : new int[][]{{R.id.register_account_name, 0}, {R.id.register_first_name, 1},
                {R.id.register_last_name, 2}, {R.id.register_street1, 3}, {R.id.register_city, 4}, {R.id.register_zip_code, 5}}) {
            type(page, field[0], new String[]{"kate", "Katherine", "Johnson", "3 Elm St", "Springfield", "62704"}[field[1]]);
        }
        // The email and password also go into their confirm fields, so a test that wants a
        // mismatch overwrites one field after this call.
        type(page, R.id.register_email, email);
        type(page, R.id.register_confirm_email, email);
        type(page, R.id.register_password, password);
        type(page, R.id.register_confirm_password, password);
        ((Spinner) page.findViewById(R.id.register_country_spinner)).setSelection(1);
        // Idles after each spinner choice, so work posted by the selection runs before the next
        // step.
        idle();
        ((Spinner) page.findViewById(R.id.register_state_spinner)).setSelection(14);
        idle();
    }

    private String submitRegistration(View page) {
        page.findViewById(R.id.register_sign_up).performClick();
        idle();
        // Returns only the password layout's error; callers read the email and state errors
        // themselves.
        return error(page, R.id.register_input_layout_password);
    }

    @Test
    public void theAccountStepOffersLoginRegisterAndGuestButNoGuestForARecurringGift() {
        // The boolean is false for a one-time gift here and true for the recurring gift below.
        continueFromEnvelope("2500", false);
        assertTrue(currentScreen() instanceof AccountSelectionFragment);
        SlidingTabLayout tabs = screen().findViewById(R.id.sliding_tabs);
        // Each child of SlidingTabLayout is one page's tab title.
        assertEquals(3, tabs.getChildCount());
        assertEquals("Guest", ((TextView) tabs.getChildAt(2)).getText().toString());

        // Back returns to the envelope so the same flow can be continued as a recurring gift.
        activity.onBackPressed();
        idle();
        continueFromEnvelope("2500", true);
        assertEquals(2, ((SlidingTabLayout) screen().findViewById(R.id.sliding_tabs)).getChildCount());
    }

    @Test
    public void loginChecksItsFieldsAndTheServerThenGoesOnToThePaymentMethods() {
        continueFromEnvelope("2500", false);
        View login = page(0);
        // The empty-field errors are set as the click runs, so they are read without idling.
        login.findViewById(R.id.login_button).performClick();
        assertEquals(activity.getString(R.string.field_required), error(login, R.id.login_input_layout_email));
        assertEquals(activity.getString(R.string.field_required), error(login, R.id.login_input_layout_password));

        type(login, R.id.login_email, "grace@example.com");
        type(login, R.id.login_password, "wrong");
        login.findViewById(R.id.login_button).performClick();
        // The wrong password gets its dialog only after the server replies. The condition also
        // guards against a dialog that has no content view.
        waitFor(() -> latestDialog() != null && latestDialog().getContentView() != null
                && latestDialog().getContentView().getText().toString().equals(activity.getString(R.string.invalid_login)));

        type(login, R.id.login_password, "Passw0rd!");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> currentScreen() instanceof PaymentMethodListFragment);
        // Success leaves a non-empty token, the email saved under ApiConfig's last-used key, and a
        // token that has not expired.
        assertNotEquals("", MiscUtils.getAccessToken(activity));
        assertEquals("grace@example.com", MiscUtils.getPreferences(activity).getString(ApiConfig.getLastUsedLoginEmailKey(), ""));
        assertTrue(!MiscUtils.isTokenExpired(activity));
    }

    @Test
    public void registrationChecksEachRuleThenRegistersAndLogsIn() {
        continueFromEnvelope("2500", false);
        View register = page(1);
        // A blank form shows the required error on text fields and makes the separate country
        // error view visible.
        register.findViewById(R.id.register_sign_up).performClick();
        idle();
        assertEquals(activity.getString(R.string.field_required), error(register, R.id.register_input_layout_first_name));
        assertEquals(View.VISIBLE, register.findViewById(R.id.register_country_error).getVisibility());

        // Each submission below breaks exactly one rule. "short1A" has 7 characters, so the length
        // rule fails. "abcdefgh1" fails the security rule only because it has no capital, since
        // "Abcdefgh1" gets past it.
        fillRegistration(register, "kate@example.com", "short1A");
        assertEquals(activity.getString(R.string.password_length_requirement), submitRegistration(register));
        fillRegistration(register, "kate@example.com", "abcdefgh1");
        assertEquals(activity.getString(R.string.password_security_requirement), submitRegistration(register));
        fillRegistration(register, "kate@example.com", "Abcdefgh1");
        // Only the confirm field changes, so the two passwords differ in their last character.
        type(register, R.id.register_confirm_password, "Abcdefgh2");
        assertEquals(activity.getString(R.string.passwords_do_not_match), submitRegistration(register));
        fillRegistration(register, "kate@example.com", "Abcdefgh1");
        type(register, R.id.register_confirm_email, "kate@example.org");
        submitRegistration(register);
        assertEquals(activity.getString(R.string.email_confirm_error), error(register, R.id.register_input_layout_email));
        fillRegistration(register, "kate.example.com", "Abcdefgh1");
        submitRegistration(register);
        assertEquals(activity.getString(R.string.email_invalid_input), error(register, R.id.register_input_layout_email));
        fillRegistration(register, "kate@example.com", "Abcdefgh1");
        ((Spinner) register.findViewById(R.id.register_state_spinner)).setSelection(0);
        idle();
        submitRegistration(register);
        assertEquals(View.VISIBLE, register.findViewById(R.id.register_state_error).getVisibility());

        // spaces around the password are kept, as the login that follows sends them
        fillRegistration(register, "kate@example.com", " Abcdefgh1 ");
        submitRegistration(register);
        waitFor(() -> latestDialog() != null && latestDialog().getContentView().getText().toString()
                .equals(activity.getString(R.string.registration_successful)));
        // Confirming the success dialog moves on to sign-in and then to the payment methods list.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> currentScreen() instanceof PaymentMethodListFragment);
        // server.user reads the account ApiServer stored, so this checks the exact password the
        // registration sent.
        assertEquals(" Abcdefgh1 ", server.user("kate@example.com").get("password").getAsString());
        assertEquals("kate@example.com", MiscUtils.getPreferences(activity).getString(ApiConfig.getLastUsedLoginEmailKey(), ""));
    }

    @Test
    public void returningOfflineGoesOnToTheMethodsOnlyWhenSignedInAndOnTheDonateTab() {
        continueFromEnvelope("2500", false);
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        // Clearing the active network makes the device look offline. Pause and resume then run the
        // checks made on returning to the app.
        shadowOf(network).setActiveNetworkInfo(null);
        controller.pause().resume();
        idle();
        // Nobody is signed in yet, so the account step stays on screen.
        assertTrue(currentScreen() instanceof AccountSelectionFragment);

        // signed in on the profile tab, which stays in front
        signIn("grace@example.com");
        clickTab(R.id.tab_profile);
        controller.pause().resume();
        idle();
        // Tab 0 is the donate tab. Its top fragment has moved on to the payment methods while
        // staying hidden behind the profile tab.
        Fragment methods = TabFragmentManager.getInstance().getTopFragment(0);
        assertTrue(methods instanceof PaymentMethodListFragment);
        assertTrue(methods.isHidden());
    }

    @Test
    public void aGuestGetsTheTaxWarningThenGoesOnToTheOneTimePaymentDetails() {
        continueFromEnvelope("2500", false);
        View guest = page(2);
        // The guest page reuses the register_sign_up id for its button.
        guest.findViewById(R.id.register_sign_up).performClick();
        waitFor(() -> latestDialog() != null && latestDialog().getContentView().getText().toString()
                .equals(activity.getString(R.string.guest_tax_warning_popup)));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(currentScreen() instanceof AddPaymentMethodFragment);
        // The form's menu resource is what tells the guest's one-time payment form apart from the
        // others.
        assertEquals(R.menu.menu_add_new_payment_cannot_save, ((AddPaymentMethodFragment) currentScreen()).getMenuResId());
    }
}
