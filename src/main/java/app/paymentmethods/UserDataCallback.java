/*
 * Handles the current-user response requested by PaymentMethodListFragment.checkAccount and
 * decides whether saved payment methods may be loaded, working directly on the fragment's
 * package-private fields. A verified email sets emailVerified and hands the same token to
 * fetchPaymentMethods, which then dismisses the loading dialog. A 401 goes to handleUnauthorized.
 * Every other outcome empties the list, shows the cannot-save notice and stops the spinner.
 */
package app.paymentmethods;

import android.view.View;

import app.network.api.UserApi;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.json.UserData;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.PrivacyPolicyDialog;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UserDataCallback implements Callback<UserData> {
    
    final PaymentMethodListFragment fragment;
    final UserApi userApi;
    final String authToken;
    
    UserDataCallback(PaymentMethodListFragment fragment, UserApi userApi, String authToken) {
        this.fragment = fragment;
        this.userApi = userApi;
        this.authToken = authToken;
    }

    @Override
    public void onResponse(Call<UserData> call, Response<UserData> response) {

        if (response.isSuccessful()) {

            UserData userData = response.body();
            
            // The privacy dialog is shown independently of the email check below, so the list can
            // load while the dialog is open.
            if (userData != null) {
                // See if the user has accepted the privacy policy
                if (! userData.getAttributes().isAcceptedPrivacyPolicy()) {
                    // Canada is detected by the country text containing "Canada", and the result
                    // picks the dialog's Canadian variant.
                    boolean isCanadian = userData.getAttributes().getCountry().contains("Canada");
                    PrivacyPolicyDialog privacyDialog = new PrivacyPolicyDialog(fragment.getContext(), isCanadian, new PrivacyCallback(this, userData));

                    privacyDialog.show();
                }
            }

            // A missing body, missing data or unverified email all lead to the same empty list and
            // the cannot-save notice.
            if ((userData == null) || (userData.getData() == null) || (! userData.getAttributes().isEmailVerified())) {
                fragment.dismissProgressDialog();
                fragment.cannotSaveTextView.setVisibility(View.VISIBLE);
                fragment.paymentMethods.clear();
                fragment.adapter.notifyDataSetChanged();
                fragment.refreshLayout.setRefreshing(false);
            } else {
                fragment.emailVerified = true;
                fragment.fetchPaymentMethods(authToken);
            }

        } else if (response.code() == 401) {
            fragment.dismissProgressDialog();
            MiscUtils.handleUnauthorized(fragment.getContext());
        } else {
            fragment.dismissProgressDialog();

            fragment.cannotSaveTextView.setVisibility(View.VISIBLE);
            fragment.paymentMethods.clear();
            fragment.adapter.notifyDataSetChanged();
            fragment.refreshLayout.setRefreshing(false);
            fragment.showResponseError(R.string.unable_verify_email_verified, response);
        }

        // Runs after every response branch, and onFailure does the same, so the title is refreshed
        // once the check ends.
        TabFragmentManager.getInstance().updateTitle();
    }

    @Override
    public void onFailure(Call<UserData> call, Throwable t) {
        // Treated like a server error: the list is emptied and the notice shown, but without the
        // 401 handling.
        fragment.cannotSaveTextView.setVisibility(View.VISIBLE);
        fragment.paymentMethods.clear();
        fragment.adapter.notifyDataSetChanged();
        fragment.refreshLayout.setRefreshing(false);
        fragment.dismissProgressDialog();
        fragment.showThrowableError(R.string.unable_verify_email_verified, t);
        TabFragmentManager.getInstance().updateTitle();
    }
}
