/*
 * Lets the user sign in, register or continue as a guest before choosing how to pay for a
 * donation. Pager items 0 and 1 are the login and register screens, and item 2 is a guest register
 * screen unless it is hidden; each reports back through the AuthListener callbacks here. Donation
 * details from the caller are held until a sign-in or guest choice, then handed to the next
 * screen, which is pushed onto tab 0 of the shared TabFragmentManager or swapped in at its top.
 * setGuestHidden only takes effect if it is called before the view is created.
 */
package org.cyvelix.adventistgiving.fragments.donate;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import ui.base.BaseFragment;
import app.paymentmethods.AddPaymentMethodFragment;
import app.paymentmethods.LoginFragment;
import app.paymentmethods.PaymentMethodListFragment;
import app.paymentmethods.RegisterFragment;
import app.network.api.AuthListener;
import app.network.api.PaymentProgressListener;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.AuthPagerAdapter;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.cyvelix.adventistgiving.models.PaymentInfoGroup;
import org.cyvelix.adventistgiving.models.RecurringDonationData;
import org.cyvelix.adventistgiving.views.SlidingTabLayout;

public class AccountSelectionFragment extends BaseFragment implements AuthListener, PaymentProgressListener {
    private ViewPager viewPager;
    private AuthPagerAdapter pagerAdapter;

    /**
     * Picks which payment screen showPaymentMethod opens; every auth callback sets it before
     * calling that method.
     */
    private boolean isGuest = false;
    private AGItem<Organization> organization;
    private RecurringDonationData recurringData;
    private List<PaymentInfoGroup> paymentGroups;
    private String donationTotal;
    /**
     * Read only in onCreateView, so later changes do not alter an existing pager.
     */
    private boolean hideGuestTab = false;

    /**
     * Stays false during the first onResume, so the skip-ahead check only runs when the user comes
     * back to this screen.
     */
    private boolean resumedBefore = false;

    @Override
    public void onGuestContinued(String accessToken) {
        isGuest = true;
        showPaymentMethod(accessToken, false);
    }

    public void setOrganization(AGItem<Organization> value) {
        organization = value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_login_register_guest, container, false);
        viewPager = view.findViewById(R.id.view_pager);
        SlidingTabLayout tabLayout = view.findViewById(R.id.sliding_tabs);
        pagerAdapter = new AuthPagerAdapter(getChildFragmentManager());
        // The adapter learns about the hidden tab before the pager binds to it; item 2 is only
        // cast and wired below when the tab is shown.
        pagerAdapter.setHideGuestTab(hideGuestTab);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        // The casts depend on the fixed item order: login at 0, register at 1, guest register at
        // 2.
        LoginFragment loginFrag = (LoginFragment) pagerAdapter.getItem(0);
        // The token is stored by onLoggedIn here instead.
        loginFrag.setSaveToken(false);
        loginFrag.setLoginCallback(this);
        RegisterFragment registerFrag = (RegisterFragment) pagerAdapter.getItem(1);
        registerFrag.setGuest(false);
        registerFrag.setAuthListener(this);
        if(!hideGuestTab) {
            RegisterFragment guestFrag = (RegisterFragment) pagerAdapter.getItem(2);
            guestFrag.setGuest(true);
            guestFrag.setAuthListener(this);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On returning to this screen with a signed-in session, continue straight to the payment
        // method screen
        if(resumedBefore && !MiscUtils.isNetworkAvailable(getContext()) && !MiscUtils.isTokenExpired(getContext())) {
            // Runs any queued child fragment transactions now, before the posted call below
            // changes tab 0.
            getChildFragmentManager().executePendingTransactions();

            // Posting defers the screen change until after onResume has returned, instead of
            // switching fragments inside the resume callback.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // This uses the stored token, which onLoggedIn writes. replace=true swaps
                    // the top of tab 0 instead of stacking another screen.
                    showPaymentMethod(MiscUtils.getAccessToken(getContext()), true);
                }
            });
        }
        resumedBefore = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public String getScreenName() {
        return App.getAppContext().getString(R.string.choose_account);
    }

    public void setPaymentGroups(List<PaymentInfoGroup> paymentGroups, String donationTotal) {
        this.paymentGroups = paymentGroups;
        this.donationTotal = donationTotal;
    }

    public void setRecurringData(RecurringDonationData data) {
        recurringData = data;
    }

    public void setGuestHidden(boolean hide) {
        hideGuestTab = hide;
    }

    /**
     * Guests get AddPaymentMethodFragment, which is always pushed whatever replace says. Signed-in
     * users get PaymentMethodListFragment, pushed when replace is false or swapped for the top of
     * tab 0 when it is true. Both receive the organization, payment groups, total and recurring
     * data held by this fragment.
     */
    private void showPaymentMethod(String accessToken, boolean replace) {
        Log.d("AGiving", "Moving to payment method screen");
        if (isGuest) {
            AddPaymentMethodFragment frag = new AddPaymentMethodFragment();
            frag.setOrganization(organization);
            frag.setPaymentGroups(paymentGroups, donationTotal);
            frag.setRecurringData(recurringData);
            frag.setAccessToken(accessToken);
            frag.setGuestCheckout(isGuest);
            TabFragmentManager.getInstance().pushFragment(0, frag);
        } else {
            PaymentMethodListFragment frag = new PaymentMethodListFragment();
            frag.setOrganization(organization);
            frag.setPaymentInfo(paymentGroups, donationTotal);
            frag.setRecurringData(recurringData);
            frag.setAuthToken(accessToken);
            if(!replace) {
                TabFragmentManager.getInstance().pushFragment(0, frag);
            } else {
                TabFragmentManager.getInstance().replaceTop(0, frag);
            }
        }
    }

    @Override
    public void onLoggedIn(String accessToken, String tokenType, String email, long tokenCreatedAt, long tokenExpiresIn) {
        isGuest = false;
        // Stores the token plus its creation time, lifetime, type and the login email, for
        // onResume to reuse later; apply writes the preferences in the background.
        MiscUtils.setAccessToken(getContext(), accessToken);
        SharedPreferences prefs = MiscUtils.getPreferences(getContext());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(ApiConfig.getLastUsedLoginEmailKey(), email);
        prefsEditor.putLong("TokenCreatedAt", tokenCreatedAt);
        prefsEditor.putLong("TokenExpiresIn", tokenExpiresIn);
        prefsEditor.putString("TokenType", tokenType);
        prefsEditor.apply();

        // With replace true the payment list takes the top of tab 0 instead of stacking above it.
        showPaymentMethod(accessToken, true);
    }

    @Override
    public void onRegistered(String email, String password) {
        isGuest = false;
        // After registering, clears the register form, switches to the login tab with the email
        // filled in, and then logs in with the same credentials.
        RegisterFragment registerFrag = (RegisterFragment) pagerAdapter.getItem(1);
        registerFrag.clearFields();
        viewPager.setCurrentItem(0);
        final LoginFragment loginFragment = (LoginFragment) pagerAdapter.getItem(0);
        loginFragment.setEmail(email);
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
        dialog.title(R.string.app_name);
        dialog.content(R.string.registration_successful);
        dialog.positiveText(R.string.ok);
        dialog.onAny(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction which) {
                // Any button on the dialog starts the login; its result comes back through the
                // callback set on the login screen in onCreateView.
                loginFragment.login(email, password);
            }
        });
        dialog.show();
    }
}
