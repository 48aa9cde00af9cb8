/*
 * Robolectric tests for the seeded user's recurring gifts. They open the list from the profile,
 * tap each row's buttons, and check both the rendered rows and the gifts the fake server stores.
 * gift(n) counts back from the end of the server's list, and the tests pair gift(0) with row 0 of
 * the list. pick chooses an option in the latest single-choice dialog and confirms it. The details
 * test works out the expected year-to-date total, grand total and last charge date from today's
 * date, so those values change with the clock.
 */
package org.cyvelix.adventistgiving.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.paymentmethods.PaymentMethodListFragment;
import app.profile.ProfileFragment;
import app.profile.RecurringDonationsFragment;
import app.profile.RecurringInfoFragment;

import org.cyvelix.adventistgiving.AppTestBase;
import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.fragments.donate.TitheEnvelopeFragment;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RecurringGiftsTest extends AppTestBase {

    @Override
    protected void beforeLaunch() {
        // Saves church id 101 for each test, so the donate and edit paths open an envelope that
        // has a church.
        MiscUtils.setSavedChurchId(null, "101");
    }

    /** Signed in, from the profile to the list of recurring gifts. */
    private RecyclerView openList() {
        // Returns the list only once its adapter has three items, the seeded gift count, because
        // callers use rows 0 to 2 directly.
        signIn("grace@example.com");
        clickTab(R.id.tab_profile);
        waitFor(() -> currentScreen() instanceof ProfileFragment);
        RecyclerView profile = currentScreen().getView().findViewById(R.id.profile_recycler_view);
        waitFor(() -> rowWithText(profile, activity.getString(R.string.view_all_recurring_donations)) != null);
        rowWithText(profile, activity.getString(R.string.view_all_recurring_donations)).performClick();
        idle();
        assertTrue(currentScreen() instanceof RecurringDonationsFragment);
        RecyclerView list = currentScreen().getView().findViewById(R.id.one_time_recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        return list;
    }

    private JsonObject gift(int newest) {
        // Counts back from the end of the server's list: with three gifts, gift(0) is index 2 and
        // gift(2) is index 0.
        return server.recurringGifts().get(server.recurringGifts().size() - 1 - newest);
    }

    private Map<String, Double> lineItems(JsonObject gift) {
        // Maps each line item's category to its amount. If a category repeats, only its last
        // amount is kept.
        Map<String, Double> items = new HashMap<>();
        for (JsonElement item : gift.getAsJsonArray("line-items")) {
            items.put(item.getAsJsonObject().get("category").getAsString(), item.getAsJsonObject().get("amount").getAsDouble());
        }
        return items;
    }

    private void pick(int option) {
        // In these tests option 0 leads to editing the amounts and option 1 leads to the payment
        // method list.
        MaterialDialog options = latestDialog();
        options.setSelectedIndex(option);
        options.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private String dialogText() {
        return latestDialog().getContentView().getText().toString();
    }

    /** Waits for the app's own result of a tap: the dialog that shows the text. */
    private void waitForDialog(int text) {
        // While the latest dialog has no content view, the wait keeps polling instead of failing
        // on a null.
        waitFor(() -> latestDialog().getContentView() != null && dialogText().equals(activity.getString(text)));
    }

    @Test
    public void theListAndADetailsScreenShowTheGifts() {
        RecyclerView list = openList();
        assertEquals("Springfield Central Church", ((TextView) row(list, 0).findViewById(R.id.recurring_organization)).getText().toString());
        row(list, 0).findViewById(R.id.recurring_info_button).performClick();
        idle();
        assertTrue(currentScreen() instanceof RecurringInfoFragment);
        RecyclerView details = currentScreen().getView().findViewById(R.id.recurring_info_recycler);
        waitFor(() -> listText(details).contains("Church Budget"));
        String shown = listText(details);
        // Row 0's details must show the church, the $120.00 total split into a $100.00 tithe and
        // $20.00, and the Visa card.
        for (String expected : new String[]{"Springfield Central Church", "$120.00", "Thursday, Jan 15, 2026", "Visa", "Tithe", "$100.00", "$20.00"}) {
            assertTrue(shown, shown.contains(expected));
        }
        LocalDate today = LocalDate.now();
        LocalDate lastCharge = null;
        double yearToDate = 0;
        double grandTotal = 0;
        // The expected figures assume one $120 charge each month, from the first charge up to and
        // including today. For example, if today is in the third month of that year and on or
        // after the 15th, the loop counts three charges: grand total 360, year-to-date 360, and
        // last charge on the 15th of that month.
        for (LocalDate charge = LocalDate.of(2026, 1, 15); !charge.isAfter(today); charge = charge.plusMonths(1)) {
            grandTotal += 120;
            if (charge.getYear() == today.getYear()) yearToDate += 120;
            lastCharge = charge;
        }
        // Each label and its value must sit on separate lines with a newline after the value.
        // formatAmount is used so the expected figures match the app's own number format.
        assertTrue(shown, shown.contains(activity.getString(R.string.year_to_date) + "\n$" + MiscUtils.formatAmount(yearToDate) + "\n"));
        assertTrue(shown, shown.contains(activity.getString(R.string.grand_total) + "\n$" + MiscUtils.formatAmount(grandTotal) + "\n"));
        assertTrue(shown, shown.contains(activity.getString(R.string.last_charge_date) + "\n"
                + lastCharge.format(DateTimeFormatter.ofPattern("EEEE, MMM dd, yyyy", Locale.US)) + "\n"));

        rowWithText(details, activity.getString(R.string.request_support)).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        rowWithText(details, activity.getString(R.string.donate_again)).performClick();
        idle();
        // Donate again may first show a confirmation dialog. It is accepted only if it is showing,
        // so the test passes whether or not it appears.
        if (ShadowDialog.getLatestDialog().isShowing()) latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(0, TabFragmentManager.getInstance().getCurrentTab());
        waitFor(() -> currentScreen() instanceof TitheEnvelopeFragment
                && ((TextView) currentScreen().getView().findViewById(R.id.total)).getText().toString().equals("$120.00"));
    }

    @Test
    public void theListAndTheDetailsShowEachGiftAndGroupOnceAfterARestartOrAReload() {
        RecyclerView list = openList();
        // A stop and restart must not duplicate the gifts: exactly three rows with an organization
        // view must remain, even if other row kinds are present.
        controller.pause().stop();
        controller.start().resume();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing)
                && list.getAdapter().getItemCount() >= 3);
        int gifts = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (row(list, i).findViewById(R.id.recurring_organization) != null) gifts++;
        }
        assertEquals(3, gifts);

        row(list, 0).findViewById(R.id.recurring_info_button).performClick();
        RecyclerView details = currentScreen().getView().findViewById(R.id.recurring_info_recycler);
        waitFor(() -> listText(details).contains("Church Budget"));
        // A change to a gift on another screen asks the details to reload when they resume.
        MiscUtils.setForceRefreshRecurringDetails(activity, true);
        // A pause and resume with the flag set reloads the details. Splitting on "Church Budget"
        // with limit -1 gives two parts only when the text appears exactly once, so a second,
        // stacked copy would fail.
        controller.pause().resume();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing)
                && listText(details).contains("Church Budget"));
        assertEquals(2, listText(details).split("Church Budget", -1).length);
    }

    @Test
    public void theToggleDisablesAndEnablesAndAGiftWithoutAMethodGetsTheMessage() {
        RecyclerView list = openList();
        Button toggle = row(list, 0).findViewById(R.id.recurring_enable_disable_button);
        toggle.performClick();
        // Disabling row 0 must set gift(0) to inactive on the server. The row then shows its
        // church in italics and hides the next payment.
        waitFor(() -> gift(0).getAsJsonObject("attributes").get("status").getAsString().equals("inactive"));
        waitForDialog(R.string.success_disabled_recurring);
        idle();
        TextView church = row(list, 0).findViewById(R.id.recurring_organization);
        assertEquals(Typeface.ITALIC, church.getTypeface().getStyle());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.recurring_next_payment).getVisibility());

        ((Button) row(list, 0).findViewById(R.id.recurring_enable_disable_button)).performClick();
        // Enabling the same row again must restore the active status and show the enabled message.
        waitFor(() -> gift(0).getAsJsonObject("attributes").get("status").getAsString().equals("active"));
        waitForDialog(R.string.success_enabled_recurring);

        // Row 2 has no payment method in the seed, so its toggle must show error_no_payment_method
        // at once and leave the gift inactive on the server.
        row(list, 2).findViewById(R.id.recurring_enable_disable_button).performClick();
        idle();
        assertEquals(activity.getString(R.string.error_no_payment_method), dialogText());
        assertEquals("inactive", gift(2).getAsJsonObject("attributes").get("status").getAsString());

        // Giving row 2 a method through edit, option 1 and the first of the four methods must let
        // its toggle succeed afterwards.
        row(list, 2).findViewById(R.id.recurring_edit_button).performClick();
        idle();
        pick(1);
        RecyclerView methods = currentScreen().getView().findViewById(R.id.payment_method_list);
        waitFor(() -> methods.getAdapter().getItemCount() == 4);
        row(methods, 0).performClick();
        waitFor(() -> latestDialog().getContentView() != null
                && dialogText().equals(activity.getString(R.string.success_recurring_changed_payment_method)));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // The list is looked up again on the current screen rather than reusing the reference
        // obtained before the navigation.
        RecyclerView shown = currentScreen().getView().findViewById(R.id.one_time_recyclerview);
        row(shown, 2).findViewById(R.id.recurring_enable_disable_button).performClick();
        waitFor(() -> gift(2).getAsJsonObject("attributes").get("status").getAsString().equals("active"));
    }

    @Test
    public void theProfilesRecurringRowsOpenTheDetailsAndToggleToo() {
        signIn("grace@example.com");
        clickTab(R.id.tab_profile);
        waitFor(() -> currentScreen() instanceof ProfileFragment);
        RecyclerView profile = currentScreen().getView().findViewById(R.id.profile_recycler_view);
        waitFor(() -> rowWithText(profile, activity.getString(R.string.view_all_recurring_donations)) != null);
        // The profile's own recurring row must open the details and, after going back, toggle
        // gift(0) the same way the list does.
        recurringRow(profile).findViewById(R.id.recurring_info_button).performClick();
        idle();
        assertTrue(currentScreen() instanceof RecurringInfoFragment);
        activity.onBackPressed();
        idle();
        recurringRow(profile).findViewById(R.id.recurring_enable_disable_button).performClick();
        waitFor(() -> gift(0).getAsJsonObject("attributes").get("status").getAsString().equals("inactive"));
    }

    /** The profile's first recurring gift row. */
    private View recurringRow(RecyclerView profile) {
        // Requires the profile to contain a recurring row. The loop has no bound of its own and
        // returns the first row, counting from position 0, that has an info button.
        for (int i = 0; ; i++) {
            if (row(profile, i).findViewById(R.id.recurring_info_button) != null) return row(profile, i);
        }
    }

    @Test
    public void deleteAsksThenRemovesTheGift() {
        RecyclerView list = openList();
        // Deleting row 1 and confirming must leave two gifts on the server and two rows in the
        // list. The last check expects the remaining gift(0) not to be weekly.
        row(list, 1).findViewById(R.id.recurring_delete_button).performClick();
        idle();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> server.recurringGifts().size() == 2 && list.getAdapter().getItemCount() == 2);
        assertEquals("weekly".equals(gift(0).getAsJsonObject("attributes").get("period").getAsString()), false);
    }

    @Test
    public void changingThePaymentMethodPicksFromTheChurchsMethods() {
        RecyclerView list = openList();
        row(list, 0).findViewById(R.id.recurring_edit_button).performClick();
        idle();
        pick(1);
        // Four methods are expected. The one in row 3 must be rendered in italics.
        assertTrue(currentScreen() instanceof PaymentMethodListFragment);
        RecyclerView methods = currentScreen().getView().findViewById(R.id.payment_method_list);
        waitFor(() -> methods.getAdapter().getItemCount() == 4);
        TextView canadian = row(methods, 3).findViewById(R.id.payment_name);
        assertEquals(Typeface.ITALIC, canadian.getTypeface().getStyle());
        // Picking row 1 must store method 502 on gift(0), show the success message and return to
        // the recurring list.
        row(methods, 1).performClick();
        waitFor(() -> gift(0).getAsJsonObject("payment-method").get("id").getAsString().equals("502"));
        waitFor(() -> dialogText().equals(activity.getString(R.string.success_recurring_changed_payment_method)));
        assertTrue(currentScreen() instanceof RecurringDonationsFragment);
    }

    @Test
    public void editingTheAmountsUpdatesAddsAndReplacesTheLineItems() {
        RecyclerView list = openList();
        row(list, 0).findViewById(R.id.recurring_edit_button).performClick();
        idle();
        pick(0);
        waitFor(() -> currentScreen() instanceof TitheEnvelopeFragment
                && ((TextView) currentScreen().getView().findViewById(R.id.total)).getText().toString().equals("$120.00"));
        View envelope = currentScreen().getView();
        Button save = envelope.findViewById(R.id.envelope_continue_button);
        assertEquals(activity.getString(R.string.save_changes), save.getText().toString());
        // Saving without any change must show error_nothing_changed.
        save.performClick();
        idle();
        assertEquals(activity.getString(R.string.error_nothing_changed), dialogText());

        EditText tithe = categoryInput(envelope, "Tithe");
        EditText budget = categoryInput(envelope, "Church Budget");
        // Emptying both amounts and saving must set total_error on the total layout.
        tithe.setText("");
        budget.setText("");
        save.performClick();
        idle();
        assertEquals(activity.getString(R.string.total_error),
                ((com.google.android.material.textfield.TextInputLayout) envelope.findViewById(R.id.total_layout)).getError().toString());

        // The field takes cents: 15000 is saved as 150.0, and the 500 entered later is saved as
        // 5.0.
        tithe.setText("15000");
        ViewGroup parent = envelope.findViewById(R.id.envelope_parent);
        // The add-more button sits two children after the container that holds the Church Budget
        // input. The category picker it opens is read as a MaterialDialog with a custom category
        // list.
        parent.getChildAt(parent.indexOfChild((View) budget.getParent()) + 2).findViewById(R.id.add_more_button).performClick();
        idle();
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = picker.getCustomView().findViewById(R.id.category_list);
        ((CheckBox) rowWithText(rows, "Building Fund")).performClick();
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        categoryInput(envelope, "Building Fund").setText("500");
        save.performClick();
        waitFor(() -> latestDialog().getContentView() != null && dialogText().equals(activity.getString(R.string.success_recurring_updated)));
        // Church Budget was left empty and is dropped, and Building Fund is added. That leaves two
        // items, 150.0 and 5.0, and the gift's amount is their sum, 155.0.
        Map<String, Double> items = lineItems(gift(0));
        assertEquals(2, items.size());
        assertEquals(150.0, items.get("2011"), 0);
        assertEquals(5.0, items.get("1013"), 0);
        assertEquals(155.0, gift(0).getAsJsonObject("attributes").get("amount").getAsDouble(), 0);
    }

    /**
     * Returns the amount input of the envelope row whose category label equals name exactly. Rows
     * without a label are skipped, and if nothing matches an AssertionError names the category.
     */
    private static EditText categoryInput(View envelope, String name) {
        ViewGroup parent = envelope.findViewById(R.id.envelope_parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            TextView label = parent.getChildAt(i).findViewById(R.id.category_name);
            if (label != null && label.getText().toString().equals(name)) return parent.getChildAt(i).findViewById(R.id.category_input);
        }
        throw new AssertionError("no category " + name);
    }
}
