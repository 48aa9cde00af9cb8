/*
 * Tests the login form the profile tab shows when nobody is signed in. It covers forgot-password
 * requests answered by ApiServer, the register menu entry, and a login that replaces the form with
 * the profile. login switches to the tab and returns the form's view, which a test keeps using
 * after coming back from the register form.
 */
package org.cyvelix.adventistgiving.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import app.paymentmethods.LoginFragment;
import app.paymentmethods.RegisterFragment;
import app.profile.ProfileFragment;

import org.cyvelix.adventistgiving.AppTestBase;
import org.cyvelix.adventistgiving.R;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class ProfileTabLoginTest extends AppTestBase {

    private View login() {
        clickTab(R.id.tab_profile);
        assertTrue(currentScreen() instanceof LoginFragment);
        return currentScreen().getView();
    }

    private String dialogText() {
        return latestDialog().getContentView().getText().toString();
    }

    @Test
    public void forgotPasswordSendsTheResetRequestAndShowsItsResult() {
        View login = login();
        ((EditText) login.findViewById(R.id.login_email)).setText("nobody@example.com");
        login.findViewById(R.id.forgot_password_button).performClick();
        // An unknown address gets ApiServer's own error text in the dialog, so the check uses
        // contains rather than a string resource.
        waitFor(() -> latestDialog() != null && dialogText().contains("No account uses that email address"));

        ((EditText) login.findViewById(R.id.login_email)).setText("grace@example.com");
        login.findViewById(R.id.forgot_password_button).performClick();
        // The earlier dialog still exists, so the condition waits for the text to change rather
        // than for a dialog to appear.
        waitFor(() -> dialogText().equals(activity.getString(R.string.password_reset_check_email)));
    }

    @Test
    public void theRegisterMenuOpensTheFormAndALoginOpensTheProfile() {
        View login = login();
        // The menu item goes straight to the fragment as a RoboMenuItem, without a toolbar tap.
        currentScreen().onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_register));
        idle();
        assertTrue(currentScreen() instanceof RegisterFragment);
        // Back pops the register form, and the login view taken earlier is typed into again below.
        activity.onBackPressed();
        idle();

        ((EditText) login.findViewById(R.id.login_email)).setText("grace@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("Passw0rd!");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> currentScreen() instanceof ProfileFragment);
        // Index 1 is the profile tab, where the login took place.
        assertEquals(1, org.cyvelix.adventistgiving.misc.TabFragmentManager.getInstance().getCurrentTab());
    }
}
