/*
 * Shows the signed-in user's profile screen: a list filled by three network loads (current user, a
 * page of one-time donations, a page of recurring donations) that all feed one adapter, plus
 * navigation to child screens and sign-out. reloadAll starts the loads on start, on
 * pull-to-refresh and from onResume when a refresh is asked for. Each callback stores its data or
 * records an error or a 401, then calls resetDonationFlags, which counts down the shared
 * pendingRequests. When that count reaches zero it stops the spinner and either shows the gathered
 * error text or hands the 401 to the unauthorized handler. The adapter calls back into this
 * fragment through DonationListener to open child screens.
 */
package app.profile;

import org.cyvelix.adventistgiving.misc.MiscUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.List;

import app.donation.payment.ui.ProfileAdapter;
import app.network.api.DonationListener;
import app.network.api.NonRecurringPaymentApi;
import app.network.api.UserApi;
import app.paymentmethods.PaymentMethodListFragment;
import app.paymentmethods.RegisterFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.AGListCallback;
import org.cyvelix.adventistgiving.json.NonRecurringDonation;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.json.RecurringDonation;
import org.cyvelix.adventistgiving.json.UserAttributes;
import org.cyvelix.adventistgiving.json.UserData;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.PrivacyPolicyDialog;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends RecurringActions implements DonationListener {
    private NonRecurringPaymentApi donationService;
    private UserApi userService;
    private ProfileAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set true at the start of every reloadAll, so only a cycle started while it is false shows
     * the loading dialog; onResume also requires it before honouring the force-refresh flag.
     */
    private boolean profileLoaded = false;
    /**
     * Set by whichever load gets a 401; when the cycle ends it takes precedence over any gathered
     * error text.
     */
    private boolean unauthorized = false;
    private UserData userData;
    /**
     * Newline-separated messages gathered during one cycle; emptied at the start of reloadAll and
     * again after it has been shown.
     */
    private String errorMessage = "";
    /**
     * Guards the decrement and end-of-cycle handling in resetDonationFlags.
     */
    private final Object lock = new Object();
    private int pendingRequests = 0;

    /**
     * Last recurring page received; onRecurringRemoved edits its data list in place before
     * notifying the adapter.
     */
    private AGListCallback<RecurringDonation> recurringDonations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.profile_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A new map is made for each view and handed to the adapter before any load runs; both
        // donation loads later put organizations into this same map instance.
        organizations = new HashMap<>();
        adapter = new ProfileAdapter(getContext(), this, organizations);
        // Stays without content until updateHasContent runs at the end of the first completed
        // cycle.
        adapter.setHasContent(false);
        recyclerView.setAdapter(adapter);

        userService = MiscUtils.createService(UserApi.class);
        donationService = MiscUtils.createService(NonRecurringPaymentApi.class);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        refreshLayout.setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorAccent,
                R.color.colorPrimaryDark);
        // A pull starts a full cycle; the spinner is turned off only when resetDonationFlags sees
        // the last callback of that cycle.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadAll();
            }
        });
        return view;
    }

    @Override
    public String getScreenName() { return App.getAppContext().getString(R.string.profile); }

    @Override
    public boolean isBackEnabled() { return true; }

    @Override
    public int getMenuResId() { return R.menu.menu_sign_out; }

    private void openDonationHistory() {
        TabFragmentManager.getInstance().pushFragment(1, new OneTimeDonationsFragment());
    }

    private void openRecurringDonations() {
        TabFragmentManager.getInstance().pushFragment(1, new RecurringDonationsFragment());
    }

    private void openChangePassword() {
        TabFragmentManager.getInstance().pushFragment(1, new ChangePasswordFragment());
    }

    /**
     * Passes the user data from the last successful user load, which is null until such a load has
     * succeeded, and registers this fragment as the profile listener of the edit screen.
     */
    private void openEditProfile() {
        TabFragmentManager fm = TabFragmentManager.getInstance();
        RegisterFragment registerFragment = new RegisterFragment();
        registerFragment.setEditing(true);
        registerFragment.setUserData(userData);
        registerFragment.setProfileListener(this);
        fm.pushFragment(1, registerFragment);
    }

    /**
     * Only the positive button has a handler, and it leads to performSignOut; cancelling just
     * closes the dialog.
     */
    private void showSignOutDialog() {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
        dialog.title(R.string.logout);
        dialog.content(R.string.are_you_sure_logout);
        dialog.positiveText(R.string.logout);
        dialog.negativeText(R.string.cancel);
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
                performSignOut();
            }
        });
        dialog.show();
    }

    private void openPaymentMethods() {
        TabFragmentManager fm = TabFragmentManager.getInstance();
        fm.pushFragment(1, new PaymentMethodListFragment());
    }

    private void loadForEdit(AGItem<RecurringDonation> agItem) {
        TabFragmentManager fm = TabFragmentManager.getInstance();

        RecurringInfoFragment recurringInfoFragment = new RecurringInfoFragment();
        recurringInfoFragment.setRecurringId(agItem.getID());
        fm.pushFragment(1, recurringInfoFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads when a child screen asked for it, or when the profile refresh flag is set after a
        // load. Clearing profileLoaded makes reloadAll show the loading dialog again.
        if (needsRefresh || (MiscUtils.isForceRefreshProfile(App.getAppContext()) && profileLoaded)) {
            profileLoaded = false;
            needsRefresh = false;
            MiscUtils.setForceRefreshProfile(App.getAppContext(), false);
            reloadAll();
        }
    }

    @Override
    public void onStart() {
        // Runs on every start, so coming back from the background also refreshes. reloadAll clears
        // the force-refresh flag, so the onResume that follows does not start a second cycle for
        // that flag alone.
        super.onStart();
        reloadAll();
    }

    /**
     * Called exactly once by every callback of the three loads, on success or failure, so the
     * counter raised in reloadAll reaches zero only after the last one returns.
     */
    private void resetDonationFlags() {
        synchronized (lock) {
        pendingRequests--;
        // Zero means every callback of every overlapping cycle has returned, because reloadAll
        // adds to the count rather than resetting it.
        if (pendingRequests <= 0) {
            refreshLayout.setRefreshing(false);
            dismissProgressDialog();
            if (!unauthorized) {
                if (!errorMessage.equals("")) {
                    //Only show error message if fragment is still in foreground
                    if (isAdded()) {
                        showMessageText(errorMessage);
                    }
                    errorMessage = "";
                }
                // Runs only when no 401 was seen; on a 401 the gathered error text is neither
                // shown nor cleared here.
                adapter.updateHasContent();
            } else {
                MiscUtils.handleUnauthorized(getContext());
            }
        }
        }
    }

    /**
     * Appends up to two parts to errorMessage, the caller's text and the text derived from the
     * throwable. Each part is added only if it is not already a substring, with a newline between
     * parts. Example: starting from empty, ("Could not load", t) with a derived "timeout" gives
     * "Could not load\ntimeout", and repeating the call adds nothing. An empty first argument is
     * never added, since every string contains "".
     */
    private void appendError(String newError, Throwable error) {
        if ((newError != null) && (!errorMessage.contains(newError))) {
            if (errorMessage.equals("")) {
                errorMessage += newError;
            } else {
                errorMessage += "\n" + newError;
            }
        }
        String msg = MiscUtils.getErrorMessage(error);
        if (msg != null && !msg.equals("") && !errorMessage.contains(msg)) {
            if (errorMessage.equals("")) {
                errorMessage += msg;
            } else {
                errorMessage += "\n" + msg;
            }
        }
    }

    /**
     * Same merging rule as the Throwable overload, with the second part taken from the response's
     * error details. When a caller passes those same details as the first argument, the second
     * part is already contained, so the text appears once.
     */
    private void appendError(String newError, Response response) {
        if ((newError != null) && (!errorMessage.contains(newError))) {
            if (errorMessage.equals("")) {
                errorMessage += newError;
            } else {
                errorMessage += "\n" + newError;
            }
        }
        String msg = MiscUtils.getErrorDetails(response);
        if (msg != null && !msg.equals("") && !errorMessage.contains(msg)) {
            if (errorMessage.equals("")) {
                errorMessage += msg;
            } else {
                errorMessage += "\n" + msg;
            }
        }
    }

    private void loadOneTimeDonations() {
        // The include argument names related resources that come back in the response's included
        // section, from which organizations are collected.
        Call<AGListCallback<NonRecurringDonation>> call = donationService.listPayments(
                ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(),
                MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(token), 3, 1,
                "recurring-payment,organization");
        call.enqueue(new Callback<AGListCallback<NonRecurringDonation>>() {
            @Override
            public void onResponse(Call<AGListCallback<NonRecurringDonation>> call, Response<AGListCallback<NonRecurringDonation>> response) {
                if (response.isSuccessful()) {
                    AGListCallback<NonRecurringDonation> data = response.body();
                    if (data.getIncluded() != null) {
                        List<AGItem<Organization>> orgList = data.getIncluded().getOrganizations();
                        for (int i = 0; i < orgList.size(); i++) {
                            // Keyed by ID, so an organization already stored by the other donation
                            // load is simply overwritten.
                            organizations.put(orgList.get(i).getID(), orgList.get(i));
                        }
                    }
                    adapter.setDonations(data.getData());
                } else if (response.code() == 401) {
                    unauthorized = true;
                } else {
                    appendError(MiscUtils.getErrorDetails(response), response);
                }
                resetDonationFlags();
            }

            @Override
            public void onFailure(Call<AGListCallback<NonRecurringDonation>> call, Throwable t) {
                    // getString needs an attached fragment, so the message is skipped once
                    // detached; resetDonationFlags is still called so the count falls.
                    if (isAdded()) {
                        appendError(getString(R.string.error_loading_onetime_data), t);
                    }
                resetDonationFlags();
            }
        });
    }

    private void loadUserData() {
        // The load that supplies userData, which the edit screen, the privacy-policy acceptance
        // call and resend verification depend on.
        Call<UserData> call = userService.getCurrentUser(ApiConfig.getJsonApiContentTypeUtf8(), ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(token));
        call.enqueue(new Callback<UserData>() {
            @Override
            public void onResponse(Call<UserData> call, Response<UserData> response) {
                if (response.isSuccessful()) {
                    userData = response.body();
                    if (userData != null && userData.getData() != null) {
                        adapter.setUserData(userData);
                        final UserAttributes attributes = userData.getAttributes();
                        // Users who have not accepted the policy get the dialog on every
                        // successful user load. The dialog is told whether the country text
                        // contains "Canada". Accepting records acceptance on the server for this
                        // user ID, and declining signs out.
                        if (!attributes.isAcceptedPrivacyPolicy()) {
                            PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(getContext(), attributes.getCountry().contains("Canada"), new PrivacyPolicyDialog.PrivacyPolicyCallback() {
                                @Override public void onAccept() {
                                    MiscUtils.updateAcceptedPrivacyPolicy(userService, token, userData.getData().getID(), true);
                                }
                                @Override public void onDecline() { performSignOut(); }
                            });
                            dialog.show();
                        }
                        // Each attribute is written with its own edit and apply, so every value is
                        // saved independently of the others.
                        SharedPreferences prefs = MiscUtils.getPreferences(getContext());
                        prefs.edit().putString("country", attributes.getCountry()).apply();
                        prefs.edit().putString("accountName", attributes.getAccountName()).apply();
                        prefs.edit().putString("firstName", attributes.getFirstName()).apply();
                        prefs.edit().putString("lastName", attributes.getLastName()).apply();
                        prefs.edit().putString("email", attributes.getEmail()).apply();
                    } else if (isAdded()) {
                        appendError(getString(R.string.error_loading_user_data), response);
                    }
                } else if (response.code() == 401) {
                    unauthorized = true;
                } else {
                    // The empty first argument is never added, so only the server's error details
                    // reach the message.
                    appendError("", response);
                }
                resetDonationFlags();
            }
            @Override
            public void onFailure(Call<UserData> call, Throwable t) {
                    if (isAdded()) {
                        appendError(getString(R.string.error_loading_user_data), t);
                    }
                resetDonationFlags();
            }
        });
    }

    private void loadRecurringDonations() {
        // Uses the service field of the parent class, not donationService, and asks for
        // organizations and saved payment methods to be included.
        Call<AGListCallback<RecurringDonation>> call = service.listRecurringPayments(
                ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(),
                MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(token), 6, 1,
                "organization,saved-payment-method");
        call.enqueue(new Callback<AGListCallback<RecurringDonation>>() {
            @Override
            public void onResponse(Call<AGListCallback<RecurringDonation>> call, Response<AGListCallback<RecurringDonation>> response) {
                if (!response.isSuccessful()) {
                    if (response.code() == 401) {
                        unauthorized = true;
                    } else {
                        appendError(MiscUtils.getErrorDetails(response), response);
                    }
                } else {
                    // Kept in the field so that onRecurringRemoved later works on this same page.
                    recurringDonations = response.body();
                    if (recurringDonations.getIncluded() != null) {
                        List<AGItem<Organization>> orgList = recurringDonations.getIncluded().getOrganizations();
                        for (int i = 0; i < orgList.size(); i++) {
                            organizations.put(orgList.get(i).getID(), orgList.get(i));
                        }
                    }

                    adapter.setRecurringCallback(recurringDonations);
                }
                resetDonationFlags();
            }

            @Override
            public void onFailure(Call<AGListCallback<RecurringDonation>> call, Throwable t) {
                    if (isAdded()) {
                        appendError(getString(R.string.error_loading_recurring_data), t);
                    }
                resetDonationFlags();
            }
        });
    }

    @Override
    protected void onRecurringRemoved(AGItem<RecurringDonation> agItem) {
        // indexOf compares with equals, so the item must match one in the current page. When it is
        // absent (-1), nothing is removed and the adapter is not notified.
        int pos = recurringDonations.getData().indexOf(agItem);
        if (pos >= 0) {
            recurringDonations.getData().remove(pos);
            adapter.notifyRecurringChanged(pos);
        }
    }

    @Override
    protected void onRecurringChanged(AGItem<RecurringDonation> agItem) {
        adapter.notifySectionChanged(52);
    }

    @Override
    public void onNonRecurringDonationSelected(final AGItem<NonRecurringDonation> donation) {
        TabFragmentManager fm = TabFragmentManager.getInstance();
        EditOneTimeFragment fragment = new EditOneTimeFragment();
        // The edit screen receives only the donation ID and the amount already formatted for
        // display.
        fragment.setPaymentInfo(donation.getID(), MiscUtils.formatAmount(donation.getAttributes().getAmount()));
        fm.pushFragment(1, fragment);
    }

    @Override
    public void onEditProfile() {
        openEditProfile();
    }

    @Override
    public void onViewDonationHistory() {
        openDonationHistory();
    }

    @Override
    public void onResendVerification() {
        //Resend email confirmation if necessary
        Call<Void> call = userService.resendConfirmation(
                ApiConfig.getJsonApiContentTypeUtf8(), ApiConfig.getJsonApiContentType(),
                ApiConfig.getClientId(), MiscUtils.getLanguageCode(), ApiConfig.getClientSecret(),
                Integer.parseInt(userData.getData().getID()));
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // Only 200 (sent) and 202 (already verified) show a dialog; any other success
                    // code shows nothing.
                    if (response.code() == 200) {
                        MiscUtils.showDialog(getString(R.string.email_confirmation), getString(R.string.email_confirmation_sent), getContext());
                    } else if (response.code() == 202) {
                        MiscUtils.showDialog(getString(R.string.email_confirmation), getString(R.string.email_already_verified), getContext());
                    }
                } else if (response.code() == 401) {
                    MiscUtils.handleUnauthorized(getContext());
                } else {
                    MiscUtils.showDialog(getString(R.string.email_confirmation), getString(R.string.email_confirmation_failure), getContext());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                MiscUtils.showDialog(getString(R.string.email_confirmation), getString(R.string.email_confirmation_failure), getContext());
            }
        });
    }

    @Override
    public void onViewRecurringDonations() {
        openRecurringDonations();
    }

    @Override
    public void onManagePaymentMethods() {
        openPaymentMethods();
    }

    @Override
    public void onChangePassword() {
        openChangePassword();
    }

    /**
     * Called from both the response and the failure callback, so the local token is cleared and
     * the app goes home whatever the server replies.
     */
    private void finishSignOut(MaterialDialog dialog) {
        dialog.dismiss();
        MiscUtils.setAccessToken(getContext(), "");
        MiscUtils.navigateHome(false);
    }

    private void performSignOut() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.content(getString(R.string.logging_out));
        // An indeterminate progress dialog stays up until the logout call returns either way.
        builder.progress(true, 0);
        final MaterialDialog dialog = builder.show();

        Call<Void> call = userService.logout(ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(token));
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                finishSignOut(dialog);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                finishSignOut(dialog);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only sign-out is handled here, and it only opens the confirmation dialog; every item
        // still reaches the parent handler.
        if (item.getItemId() == R.id.menu_action_sign_out) {
            showSignOutDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts one load cycle. The 3 added to the count must equal the number of load calls below;
     * adding or removing a load without changing it would either finish the cycle early or never
     * finish it. It is added, so a cycle started while another is in flight finishes once the
     * callbacks of both have returned.
     */
    private void reloadAll() {
        errorMessage = "";
        pendingRequests += 3;

        // Only the first cycle, or one started after onResume cleared profileLoaded, shows the
        // blocking dialog; later pulls show just the refresh spinner.
        if (!profileLoaded) {
            showLoadingDialog();
        }
        profileLoaded = true;
        // The three calls run concurrently and may finish in any order; none depends on another's
        // result.
        loadUserData();
        loadOneTimeDonations();
        loadRecurringDonations();
        // Cleared here so that an onResume following this cycle does not reload again for the same
        // flag.
        MiscUtils.setForceRefreshProfile(App.getAppContext(), false);
    }
}
