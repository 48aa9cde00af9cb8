/*
 * Drives gifts from the envelope through confirmation to payment and the thank-you screen. It
 * checks both what the app shows and what the test server recorded. Two paths lead to
 * confirmation: confirmWithSavedVisa signs in and picks the first saved method, while
 * confirmAsGuest goes through guest sign-up and enters a card or bank account. confirm only taps
 * the button, so each test then waits for the next screen or dialog itself. Payments and recurring
 * gifts are read back from the server's lists, newest last.
 */
package org.cyvelix.adventistgiving.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import app.paymentmethods.AddPaymentMethodFragment;
import app.paymentmethods.LoginFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.donate.DonationTestBase;
import org.cyvelix.adventistgiving.fragments.donate.DonationConfirmationFragment;
import org.cyvelix.adventistgiving.fragments.donate.ThankYouFragment;
import org.cyvelix.adventistgiving.fragments.donate.TitheEnvelopeFragment;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class ConfirmAndPayTest extends DonationTestBase {

    /**
     * The newest payment the server has recorded; this throws if no payment has been made yet.
     */
    private JsonObject lastPayment() {
        return server.payments().get(server.payments().size() - 1);
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /** Signed in, from the envelope through the saved methods to the confirmation of the first. */
    private void confirmWithSavedVisa(boolean recurring) {
        signIn("grace@example.com");
        waitForEnvelope();
        // "2500" is typed as cents, so the gift is $25.00.
        input("Tithe").setText("2500");
        // Recurring uses frequency index 3, which the confirmation screen shows as Monthly.
        if (recurring) {
            ((CheckBox) screen().findViewById(R.id.envelope_recurring_donation_check)).setChecked(true);
            ((Spinner) screen().findViewById(R.id.envelope_recurring_frequency)).setSelection(3);
            idle();
        }
        tapContinue();
        RecyclerView list = screen().findViewById(R.id.payment_method_list);
        // All four saved methods must load before the first row, the Visa, is tapped.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        row(list, 0).performClick();
        idle();
        assertTrue(currentScreen() instanceof DonationConfirmationFragment);
        // The confirmation screen fills in the account holder's name only after loading, so the
        // test waits for it before any assertion.
        waitFor(() -> text(R.id.confirmation_name).equals("Grace Hopper"));
    }

    private void confirm() {
        // Only taps the button. Callers wait for the outcome, since the payment first goes to the
        // server.
        screen().findViewById(R.id.confirm_donation_button).performClick();
    }

    /** As a guest, from the envelope to the confirmation of card or bank details. */
    private void confirmAsGuest(boolean card, String number) {
        continueFromEnvelope("2500", false);
        ViewPager pager = screen().findViewById(R.id.view_pager);
        // Page 2 of the pager holds the guest sign-up. instantiateItem is used to reach the
        // fragment on that page so its sign-up button can be clicked.
        pager.setCurrentItem(2);
        idle();
        ((androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView()
                .findViewById(R.id.register_sign_up).performClick();
        // The guest tax warning must be accepted before the card or bank form opens.
        waitFor(() -> latestDialog() != null && latestDialog().getContentView() != null && latestDialog().getContentView()
                .getText().toString().equals(activity.getString(R.string.guest_tax_warning_popup)));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(currentScreen() instanceof AddPaymentMethodFragment);
        if (card) {
            // The card section has to be opened first. The bank fields are filled without such a
            // tap.
            screen().findViewById(R.id.credit_card_information).performClick();
            ((EditText) screen().findViewById(R.id.credit_card_name)).setText("Guest Giver");
            ((EditText) screen().findViewById(R.id.credit_card_number)).setText(number);
            ((EditText) screen().findViewById(R.id.credit_card_exp_date)).setText("07/2031");
            ((EditText) screen().findViewById(R.id.credit_card_cvv)).setText("123");
        } else {
            ((EditText) screen().findViewById(R.id.e_check_account_name)).setText("Guest Giver");
            ((EditText) screen().findViewById(R.id.e_check_routing_number)).setText("021000021");
            ((EditText) screen().findViewById(R.id.e_check_account_number)).setText(number);
            ((Spinner) screen().findViewById(R.id.e_check_account_type)).setSelection(1);
            idle();
        }
        // The add menu item submits the details, and for a guest it goes straight to confirmation.
        currentScreen().onOptionsItemSelected(new RoboMenuItem(R.id.add_new_payment_add_button));
        idle();
        assertTrue(currentScreen() instanceof DonationConfirmationFragment);
    }

    @Test
    public void aOneTimeGiftWithASavedMethodIsConfirmedPaidAndStored() {
        confirmWithSavedVisa(false);
        assertEquals("Springfield Central Church", text(R.id.confirmation_church_name));
        assertEquals("12 Main St", text(R.id.confirmation_address));
        assertEquals("Springfield, IL 62701", text(R.id.confirmation_city_state_zip));
        assertTrue(text(R.id.confirmation_payment_method).startsWith("Visa"));
        ViewGroup envelope = screen().findViewById(R.id.confirmation_tithe_envelope);
        // There is one envelope row for the single tithe; child 1 of that row holds the category
        // name and amount.
        assertEquals(1, envelope.getChildCount());
        View tithe = ((ViewGroup) envelope.getChildAt(0)).getChildAt(1);
        assertEquals("Tithe", ((TextView) tithe.findViewById(R.id.category_name)).getText().toString());
        assertEquals("$25.00", ((TextView) tithe.findViewById(R.id.category_input)).getText().toString());
        assertEquals("$25.00", text(R.id.confirmation_total));

        confirm();
        waitFor(() -> currentScreen() instanceof ThankYouFragment);
        assertEquals(activity.getString(R.string.success_donation_result), text(R.id.donation_result));
        assertEquals("$25.00", text(R.id.amount_message));
        assertEquals("Visa", text(R.id.payment_name));
        JsonObject payment = lastPayment();
        // The stored payment carries the amount in dollars, the tithe line item's category id and
        // the saved church, 101, as its organization.
        assertEquals(25.0, payment.getAsJsonObject("attributes").get("amount").getAsDouble(), 0);
        assertEquals("2011", payment.getAsJsonArray("line-items").get(0).getAsJsonObject().get("category").getAsString());
        assertEquals("101", payment.get("organization").getAsString());
    }

    @Test
    public void aGuestPaysOnceWithACardAndWithABankAccount() {
        confirmAsGuest(true, "4111111111111111");
        // A one-time guest gift hides the recurring section and shows the US fee note.
        assertEquals(View.GONE, screen().findViewById(R.id.confirmation_recurring_layout).getVisibility());
        assertEquals(activity.getString(R.string.fee_information_us), text(R.id.encourage_echeck));
        confirm();
        waitFor(() -> currentScreen() instanceof ThankYouFragment);
        // Guests get no logout button. The card is shown masked down to its last four digits,
        // 1111.
        assertEquals(View.GONE, screen().findViewById(R.id.logout_button).getVisibility());
        assertEquals("1111", lastPayment().getAsJsonObject("payment-method").get("last-digits").getAsString());
        assertEquals(" **** **** **** 1111", text(R.id.payment_last_digits));
        assertEquals(activity.getString(R.string.credit_card), text(R.id.payment_name));

        // Donate again returns to the envelope, so the second guest run starts from the beginning.
        screen().findViewById(R.id.donate_again_button).performClick();
        idle();
        confirmAsGuest(false, "987654321");
        confirm();
        waitFor(() -> currentScreen() instanceof ThankYouFragment);
        JsonObject bank = lastPayment().getAsJsonObject("payment-method");
        // Account number 987654321 is stored as an ElectronicCheck ending in 4321. It is shown
        // with two masked groups, where the card showed three.
        assertEquals("ElectronicCheck", bank.get("kind").getAsString());
        assertEquals("4321", bank.get("last-digits").getAsString());
        assertEquals(" **** **** 4321", text(R.id.payment_last_digits));
        assertEquals(activity.getString(R.string.electronic_check), text(R.id.payment_name));
    }

    @Test
    public void aRecurringGiftKeepsTheEnvelopesScheduleAndShowsItsDates() {
        confirmWithSavedVisa(true);
        // The recurring choice made on the envelope carries over: checked, Monthly, starting
        // tomorrow.
        assertTrue(((CheckBox) screen().findViewById(R.id.confirmation_recurring_donation_check)).isChecked());
        Spinner frequency = screen().findViewById(R.id.confirmation_recurring_frequency);
        assertEquals("Monthly", frequency.getSelectedItem().toString());
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        assertEquals(tomorrow.toString(), text(R.id.confirmation_recurring_date));
        // Index 5 switches the period to quarterly, which is sent to the server as such, so the
        // next date is three months after the start.
        frequency.setSelection(5);
        idle();

        confirm();
        waitFor(() -> currentScreen() instanceof ThankYouFragment);
        JsonObject gift = server.recurringGifts().get(server.recurringGifts().size() - 1).getAsJsonObject("attributes");
        assertEquals("quarterly", gift.get("period").getAsString());
        assertEquals(tomorrow.toString(), gift.get("start-date").getAsString());
        // The thank-you screen shows dates with the full weekday and the short month name, in US
        // English.
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("EEEE, MMM dd, yyyy", Locale.US);
        assertEquals(tomorrow.format(shown), text(R.id.start_donation_content));
        assertEquals(tomorrow.plusMonths(3).format(shown), text(R.id.next_donation_content));
        assertEquals("$25.00", text(R.id.amount_message));
    }

    @Test
    public void aRefusedPaymentStaysAndAnEndedSessionGoesHome() {
        // This card number gets through the form's own checks, but the server refuses it. The app
        // stays on confirmation and shows the server's message.
        confirmAsGuest(true, "4111111111111112");
        confirm();
        waitFor(() -> latestDialog() != null && latestDialog().getContentView() != null
                && latestDialog().getContentView().getText().toString().contains("The card number is not valid"));
        assertTrue(currentScreen() instanceof DonationConfirmationFragment);

        // Three back presses leave the guest flow before the signed-in run starts.
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        confirmWithSavedVisa(false);
        // The count is taken before the session ends, so the last check proves the refused attempt
        // stored nothing.
        int paymentsBefore = server.payments().size();
        endSessionOnServer();
        confirm();
        waitFor(() -> latestDialog() != null && latestDialog().getContentView().getText().toString()
                .equals(activity.getString(R.string.error_unauthorized_to_login)));
        // Accepting the unauthorized dialog clears the token to an empty string and puts the login
        // screen on top of tab 1.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("", MiscUtils.getAccessToken(activity));
        assertTrue(TabFragmentManager.getInstance().getTopFragment(1) instanceof LoginFragment);
        assertEquals(paymentsBefore, server.payments().size());
    }

    @Test
    public void afterThanksDonateAgainOpensAFreshEnvelopeAndLogoutEndsTheSession() {
        confirmWithSavedVisa(false);
        confirm();
        waitFor(() -> currentScreen() instanceof ThankYouFragment);
        screen().findViewById(R.id.logout_button).performClick();
        idle();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Logout finishes asynchronously, and an empty token marks it as done.
        waitFor(() -> MiscUtils.getAccessToken(activity).equals(""));
        idle();
        assertTrue(currentScreen() instanceof TitheEnvelopeFragment);
        // After logout, tab 0 holds only the envelope and tab 1 shows login, while the account
        // itself stays on the server.
        assertEquals(1, TabFragmentManager.getInstance().getTabSize(0));
        assertTrue(TabFragmentManager.getInstance().getTopFragment(1) instanceof LoginFragment);
        assertTrue(server.user("grace@example.com") != null);

        signIn("grace@example.com");
        waitForEnvelope();
        // A second gift, of $10.00, made after signing in again.
        input("Tithe").setText("1000");
        tapContinue();
        RecyclerView list = screen().findViewById(R.id.payment_method_list);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        row(list, 0).performClick();
        idle();
        confirm();
        waitFor(() -> currentScreen() instanceof ThankYouFragment);
        screen().findViewById(R.id.donate_again_button).performClick();
        idle();
        assertTrue(currentScreen() instanceof TitheEnvelopeFragment);
        // Donate again also cuts tab 0 down to one fragment, and the reloaded envelope starts at
        // $0.00.
        assertEquals(1, TabFragmentManager.getInstance().getTabSize(0));
        waitForEnvelope();
        assertEquals("$0.00", total());
    }
}
