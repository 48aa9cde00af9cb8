/*
 * Uses church 102 instead of the default one to show that which saved methods appear disabled
 * depends on the church. Under 101 the first Visa is listed as usable; here it is disabled. The
 * second test renames and then deletes a method from the profile tab and checks that the server's
 * stored list stays in step.
 */
package org.cyvelix.adventistgiving.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import java.util.List;

import app.paymentmethods.PaymentMethodListFragment;
import app.profile.PaymentMethodDetailsFragment;
import app.profile.ProfileFragment;

import org.cyvelix.adventistgiving.R;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class ManagePaymentMethodsTest extends org.cyvelix.adventistgiving.donate.DonationTestBase {

    @Override
    protected String church() {
        return "102";
    }

    @Test
    public void aCardTheChurchDoesNotTakeIsDisabled() {
        RecyclerView list = openMethods("grace@example.com");
        // The four methods load from the server after the list opens, so the test waits for the
        // count first.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Visa (disabled)", methods(list).get(0));
        assertEquals("Checking", methods(list).get(1));
    }

    @Test
    public void onTheProfileTabAMethodIsRenamedAndDeleted() {
        signIn("grace@example.com");
        clickTab(R.id.tab_profile);
        waitFor(() -> currentScreen() instanceof ProfileFragment);
        RecyclerView profile = currentScreen().getView().findViewById(R.id.profile_recycler_view);
        // The profile rows load asynchronously, so the test waits for the manage entry before
        // tapping it.
        waitFor(() -> rowWithText(profile, activity.getString(R.string.manage_payment_methods)) != null);
        rowWithText(profile, activity.getString(R.string.manage_payment_methods)).performClick();
        idle();
        assertTrue(currentScreen() instanceof PaymentMethodListFragment);
        RecyclerView list = currentScreen().getView().findViewById(R.id.payment_method_list);
        waitFor(() -> list.getAdapter().getItemCount() == 4);

        row(list, 0).performClick();
        idle();
        assertTrue(currentScreen() instanceof PaymentMethodDetailsFragment);
        currentScreen().onOptionsItemSelected(new RoboMenuItem(R.id.payment_method_details_edit));
        idle();
        // The rename dialog takes the new nickname in its input. The server's first stored method
        // must then carry that nickname.
        latestDialog().getInputEditText().setText("Travel Visa");
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> server.user("grace@example.com").getAsJsonArray("saved-payment-methods").get(0)
                .getAsJsonObject().getAsJsonObject("attributes").get("nickname").getAsString().equals("Travel Visa"));
        TextView nickname = currentScreen().getView().findViewById(R.id.pay_method_details_nickname);
        waitFor(() -> nickname.getText().toString().equals("Travel Visa"));

        currentScreen().onOptionsItemSelected(new RoboMenuItem(R.id.payment_method_details_delete));
        idle();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting returns to the list, which drops to three rows. Under church 102, Canadian Visa
        // is usable while Old Visa stays disabled.
        waitFor(() -> currentScreen() instanceof PaymentMethodListFragment && list.getAdapter().getItemCount() == 3);
        assertEquals(3, server.user("grace@example.com").getAsJsonArray("saved-payment-methods").size());
        assertEquals(List.of("Checking", "Old Visa (disabled)", "Canadian Visa"), methods(list));
    }
}
