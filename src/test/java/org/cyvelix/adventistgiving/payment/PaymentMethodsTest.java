/*
 * Covers the saved-method list and the add form, using the default church 101 and three test
 * accounts. openMethods brings each test to the list. type, error and save act on the add form,
 * and save submits through the add menu item. Checks made in the app show as field errors, while a
 * card the server refuses shows as a dialog. Results are checked both on screen and in the
 * server's stored list for the account.
 */
package org.cyvelix.adventistgiving.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import app.paymentmethods.AddPaymentMethodFragment;
import app.paymentmethods.PaymentMethodListFragment;
import app.profile.PaymentMethodDetailsFragment;
import app.ui.info.RawFileFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.donate.DonationTestBase;
import org.cyvelix.adventistgiving.fragments.donate.DonationConfirmationFragment;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class PaymentMethodsTest extends DonationTestBase {

    private void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
    }

    private String error(int layoutId) {
        CharSequence error = ((TextInputLayout) screen().findViewById(layoutId)).getError();
        // Returns null when the field shows no error, so a test can tell a cleared error apart
        // from one that is set.
        return error == null ? null : error.toString();
    }

    private void save() {
        currentScreen().onOptionsItemSelected(new RoboMenuItem(R.id.add_new_payment_add_button));
        idle();
    }

    @Test
    public void theSavedMethodsAreListedAndTheUnusableOnesOpenTheExplanation() {
        RecyclerView list = openMethods("grace@example.com");
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // Under church 101 the first two methods are usable and the last two are shown disabled.
        assertEquals(List.of("Visa", "Checking", "Old Visa (disabled)", "Canadian Visa (disabled)"), methods(list));

        // Tapping a disabled row opens a text explanation instead of moving on to confirmation.
        row(list, 2).performClick();
        idle();
        assertTrue(currentScreen() instanceof RawFileFragment);
        activity.onBackPressed();
        idle();

        row(list, 0).performClick();
        idle();
        assertTrue(currentScreen() instanceof DonationConfirmationFragment);
    }

    @Test
    public void theTappedRowStaysHighlightedAndAReusedRowShowsItsOwnState() {
        RecyclerView list = openMethods("grace@example.com");
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        row(list, 1).performClick();
        idle();
        assertTrue(currentScreen() instanceof DonationConfirmationFragment);
        activity.onBackPressed();
        idle();
        // After the return, the tapped row keeps its light-gray highlight and the other rows stay
        // white.
        assertEquals(Color.LTGRAY, ((ColorDrawable) row(list, 1).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) row(list, 0).getBackground()).getColor());

        // In a list one row high, with no views kept aside as in a longer list, scrolling down and
        // back up shows the enabled rows in the views that showed the disabled ones.
        int rowHeight = row(list, 0).getHeight();
        idle();
        list.setItemViewCacheSize(0);
        // The list is sized 1080 wide and exactly one row high, so only one row is bound at a
        // time.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rowHeight, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, rowHeight);
        // Three single-row steps down reach the last row and three steps up return to the first,
        // so the views are reused for other rows.
        for (int step : new int[]{1, 1, 1, -1, -1, -1}) {
            list.scrollBy(0, step * rowHeight);
        }
        // Each rebound row must show its own enabled or disabled state, not the state left on the
        // reused view.
        assertEquals(List.of("Visa", "Checking", "Old Visa (disabled)", "Canadian Visa (disabled)"), methods(list));
    }

    @Test
    public void aReloadTheServerRefusesLeavesNoRows() {
        RecyclerView list = openMethods("grace@example.com");
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // The rows are already on screen before the failure, so the final check proves they were
        // removed.
        row(list, 3);
        // Only the saved-methods request fails with 500.
        server.failWith(500, "/v1/user/saved-payment-methods");
        // Stopping and restarting the activity makes the screen fetch its methods again, and that
        // fetch now fails.
        controller.pause().stop();
        controller.start().resume();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing()
                && latestDialog().getContentView().getText().toString().contains("The server is unavailable"));
        idle();
        // After the error the list holds no row views at all.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void anUnverifiedUserCannotSaveAndThePrivacyPolicyIsAskedFor() {
        // This account cannot save methods, so the list stays empty and an explanation is shown
        // instead.
        openMethods("alan@example.com");
        waitFor(() -> screen().findViewById(R.id.cannot_save_payment_methods_textview).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) screen().findViewById(R.id.payment_method_list)).getAdapter().getItemCount());

        activity.onBackPressed();
        idle();
        openMethods("ada@example.com");
        // This account has not accepted the privacy policy, so opening the list asks for that
        // first.
        waitFor(() -> latestDialog() != null && latestDialog().getTitleView().getText().toString()
                .equals(activity.getString(R.string.privacy_policy_canada)));
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        // Declining keeps the method list from opening.
        assertFalse(currentScreen() instanceof PaymentMethodListFragment);

        openMethods("ada@example.com");
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().getTitleView().getText().toString()
                .equals(activity.getString(R.string.privacy_policy_canada)));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting records the acceptance on the server's copy of the account.
        waitFor(() -> server.user("ada@example.com").getAsJsonObject("attributes").get("accepted-privacy-policy").getAsBoolean());
    }

    @Test
    public void aCardAndABankAccountAreCheckedThenSavedAndListed() {
        RecyclerView list = openMethods("grace@example.com");
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        currentScreen().onOptionsItemSelected(new RoboMenuItem(R.id.add_payment_button));
        idle();
        assertTrue(currentScreen() instanceof AddPaymentMethodFragment);

        screen().findViewById(R.id.credit_card_information).performClick();
        save();
        // Saving an empty form flags the required fields without calling the server.
        assertEquals(activity.getString(R.string.field_required), error(R.id.credit_card_number_layout));
        assertEquals(activity.getString(R.string.field_required), error(R.id.credit_card_name_layout));
        type(R.id.credit_card_name, "Grace Hopper");
        type(R.id.credit_card_number, "4111111111111112");
        // The number is split into groups of four as it is typed.
        assertEquals("4111 1111 1111 1112", ((EditText) screen().findViewById(R.id.credit_card_number)).getText().toString());
        screen().findViewById(R.id.credit_card_exp_date).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expiry dialog holds two NumberPickers side by side. Their shared parent gives the
        // month at index 0 and the year at index 1.
        ViewGroup pickers = (ViewGroup) find(picker.getWindow().getDecorView(), NumberPicker.class).getParent();
        ((NumberPicker) pickers.getChildAt(0)).setValue(7);
        ((NumberPicker) pickers.getChildAt(1)).setValue(2031);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07/2031", ((EditText) screen().findViewById(R.id.credit_card_exp_date)).getText().toString());
        type(R.id.credit_card_cvv, "12");
        save();
        // A two-digit CVV is rejected by the form itself.
        assertEquals(activity.getString(R.string.cvv_invalid), error(R.id.credit_card_cvv_layout));
        type(R.id.credit_card_cvv, "123");
        save();
        // With a valid CVV the form goes to the server, which refuses this number, so a dialog
        // appears instead of a field error.
        waitFor(() -> latestDialog() != null && latestDialog().getContentView().getText().toString().contains("The card number is not valid"));
        type(R.id.credit_card_number, "4111111111111111");
        type(R.id.credit_card_nick_name, "New Visa");
        save();
        // Once the card is saved, the app returns to the list, which now has five rows.
        waitFor(() -> currentScreen() instanceof PaymentMethodListFragment && list.getAdapter().getItemCount() == 5);

        currentScreen().onOptionsItemSelected(new RoboMenuItem(R.id.add_payment_button));
        idle();
        // The second add form opens on the bank fields, so an empty save flags the routing number.
        save();
        assertEquals(activity.getString(R.string.field_required), error(R.id.e_check_routing_number_layout));
        type(R.id.e_check_account_name, "Grace Hopper");
        type(R.id.e_check_routing_number, "021000021");
        type(R.id.e_check_account_number, "12345678");
        type(R.id.e_check_nick_name, "Savings");
        ((Spinner) screen().findViewById(R.id.e_check_account_type)).setSelection(2);
        idle();
        save();
        // The list now has six rows, and both new nicknames appear in it.
        waitFor(() -> currentScreen() instanceof PaymentMethodListFragment && list.getAdapter().getItemCount() == 6);
        assertTrue(methods(list).containsAll(List.of("New Visa", "Savings")));
    }

    @Test
    public void detailsEnteredWithoutSavingGoOnToTheConfirmation() {
        openMethods("grace@example.com");
        currentScreen().onOptionsItemSelected(new RoboMenuItem(R.id.add_payment_button));
        idle();
        ((CheckBox) screen().findViewById(R.id.save_payment_method_checkbox)).setChecked(false);
        // Unchecking save on the line before switches the form's menu to its cannot-save variant.
        assertEquals(R.menu.menu_add_new_payment_cannot_save, ((AddPaymentMethodFragment) currentScreen()).getMenuResId());
        type(R.id.e_check_account_name, "Grace Hopper");
        type(R.id.e_check_routing_number, "021000021");
        type(R.id.e_check_account_number, "12345678");
        ((Spinner) screen().findViewById(R.id.e_check_account_type)).setSelection(1);
        idle();
        save();
        // The same menu item now goes straight to confirmation, and the server still stores only
        // the four original methods.
        assertTrue(currentScreen() instanceof DonationConfirmationFragment);
        assertEquals(4, server.user("grace@example.com").getAsJsonArray("saved-payment-methods").size());
    }
}
