/*
 * Shared setup and view helpers for tests that start on the donate tab with a church already
 * saved. beforeLaunch stores church() before the app starts, so a subclass picks another church by
 * overriding church(). Every helper reads from screen(), the current fragment's view. Most of them
 * search the envelope_parent container, so on a fresh envelope waitForEnvelope must run before
 * them. continueFromEnvelope and openMethods chain these steps to reach the screens after the
 * envelope.
 */
package org.cyvelix.adventistgiving.donate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.paymentmethods.PaymentMethodListFragment;

import org.cyvelix.adventistgiving.AppTestBase;
import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.fragments.donate.TitheEnvelopeFragment;
import org.cyvelix.adventistgiving.misc.MiscUtils;

/** The donate tab with a saved church: the envelope and the way on from it. */
public abstract class DonationTestBase extends AppTestBase {

    @Override
    protected void beforeLaunch() {
        MiscUtils.setSavedChurchId(null, church());
        // Points the video configuration at the same base URL as the API, so the test server also
        // serves the featured video's config.
        System.setProperty("video.config.base.url", System.getProperty("api.base.url"));
    }

    /** The church saved before the start. */
    protected String church() {
        return "101";
    }

    protected View screen() {
        return currentScreen().getView();
    }

    protected void waitForEnvelope() {
        // The fragment can be current before its rows arrive, so the envelope counts as ready only
        // when its container has at least one child.
        waitFor(() -> currentScreen() instanceof TitheEnvelopeFragment && ((ViewGroup) screen().findViewById(R.id.envelope_parent)).getChildCount() > 0);
    }

    /** Texts of the views with the given id under the envelope, visible ones only if asked. */
    protected List<String> texts(int id, boolean visibleOnly) {
        List<String> texts = new ArrayList<>();
        collect(screen().findViewById(R.id.envelope_parent), id, visibleOnly, texts);
        return texts;
    }

    /**
     * Walks the tree depth first and adds texts in tree order. With visibleOnly, a hidden view's
     * whole subtree is skipped, so a visible view inside a gone parent is left out. A view whose
     * id matches must be a TextView, or the cast throws.
     */
    protected static void collect(View view, int id, boolean visibleOnly, List<String> texts) {
        if (visibleOnly && view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, visibleOnly, texts);
        }
    }

    /** The row of the named category. */
    protected View category(String name) {
        ViewGroup parent = screen().findViewById(R.id.envelope_parent);
        // Only direct children of the container are checked and the first match wins. Visibility
        // is ignored, so a hidden row is still found. Rows without a category_name, such as
        // headers, are passed over.
        for (int i = 0; i < parent.getChildCount(); i++) {
            TextView label = parent.getChildAt(i).findViewById(R.id.category_name);
            if (label != null && label.getText().toString().equals(name)) return parent.getChildAt(i);
        }
        throw new AssertionError("no category " + name);
    }

    protected EditText input(String name) {
        return category(name).findViewById(R.id.category_input);
    }

    protected String total() {
        return ((TextView) screen().findViewById(R.id.total)).getText().toString();
    }

    protected void tapContinue() {
        screen().findViewById(R.id.envelope_continue_button).performClick();
        idle();
    }

    /** Enters a tithe (its digits as typed) and continues from the envelope. */
    protected void continueFromEnvelope(String digits, boolean recurring) {
        waitForEnvelope();
        // Digits are read as cents, so "2500" becomes $25.00.
        input("Tithe").setText(digits);
        if (recurring) ((CheckBox) screen().findViewById(R.id.envelope_recurring_donation_check)).setChecked(true);
        tapContinue();
    }

    /** Signs in and goes from the envelope to the saved payment methods. */
    protected RecyclerView openMethods(String email) {
        signIn(email);
        continueFromEnvelope("2500", false);
        // Fails, naming the screen reached instead, when continuing did not land on the method
        // list.
        if (!(currentScreen() instanceof PaymentMethodListFragment)) throw new AssertionError(currentScreen());
        return screen().findViewById(R.id.payment_method_list);
    }


    /** The nicknames of the listed methods, with "(disabled)" after the ones shown disabled. */
    protected List<String> methods(RecyclerView list) {
        row(list, 0);
        List<String> methods = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView nameView = row(list, i).findViewById(R.id.payment_name);
            // A row counts as disabled only when its name has an italic typeface, and a null
            // typeface counts as enabled. So an italic "Old Visa" becomes "Old Visa (disabled)",
            // while a plain "Visa" stays as it is.
            boolean disabled = nameView.getTypeface() != null && nameView.getTypeface().getStyle() == android.graphics.Typeface.ITALIC;
            methods.add(nameView.getText() + (disabled ? " (disabled)" : ""));
        }
        return methods;
    }

}
