/*
 * Handles email and password sign-in, password reset requests and a route into registration. The
 * login button and the register flow both end in attemptLogin. It validates input, shows a
 * blocking progress dialog and posts a password grant to the token endpoint. On success it takes
 * exactly one outcome: store the token and reset tab 1 to a fresh ProfileFragment, pass the token
 * to a PaymentProgressListener, or store it and push a PaymentMethodListFragment carrying the
 * donation fields. Login and reset share one progressDialog field, so each path dismisses it
 * before and after its request. Views are bound in onCreateView and click listeners in onStart, so
 * both must have run before login or setEmail is called.
 */
package app.paymentmethods;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.util.List;

import okhttp3.ResponseBody;

import app.network.api.AuthListener;
import app.network.api.PaymentProgressListener;
import app.network.api.UserApi;

import ui.base.BaseFragment;
import app.profile.ProfileFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.models.PaymentInfoGroup;
import org.cyvelix.adventistgiving.models.RecurringDonationData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends BaseFragment {

    private TextView emailField;

    private TextView passwordField;

    private Button loginButton;

    private Button forgotPasswordButton;

    private TextInputLayout emailLayout;

    private TextInputLayout passwordLayout;

    private TextView errorMessageView;

    /**
     * Holds the dialog currently on screen, or null once dismissProgress has run, so a second
     * dismiss call does nothing.
     */
    private MaterialDialog progressDialog;

    /**
     * Defaults to true, and this branch is checked first in attemptLogin, so loginCallback only
     * fires after setSaveToken(false) has been called.
     */
    private boolean saveToken = true;

    private boolean continueToPayment = false;

    /**
     * Receives the token fields instead of them being written to preferences, when saveToken is
     * false.
     */
    private PaymentProgressListener loginCallback;

    /**
     * These four values are only read in proceedToDonation, which passes them unchanged to the
     * payment screen.
     */
    private AGItem<Organization> organization;

    private List<PaymentInfoGroup> paymentGroups;

    private RecurringDonationData donationData;

    private String donationTotal;

    private void onLoginButtonClicked() {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        attemptLogin(email, password);
    }

    /**
     * Clears both the password view bound in onCreateView and the layout's own edit text, so no
     * typed password stays on screen after a login or a hand-off.
     */
    private void clearPasswordInput() {
        if (passwordField != null) {
            passwordField.setText("");
        }
        // getEditText can return null when the layout holds no edit text, hence the guard.
        if (passwordLayout.getEditText() != null) {
            passwordLayout.getEditText().setText("");
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Any old dialog is dismissed and all error markers are cleared first, so a retry starts from
     * a clean form.
     */
    private void requestPasswordReset() {
        dismissProgress();
        emailLayout.setError(null);
        passwordLayout.setError(null);
        errorMessageView.setVisibility(View.GONE);
        // Needs a non-empty email before any request is made; when the field is blank, only the
        // field error is set and nothing is sent.
        if (emailField.getText().toString().equals("")) {
            emailLayout.setError(getString(R.string.field_required));
        } else {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.content(R.string.requesting_password_reset);
            builder.progress(true, 0);
            // The dialog cannot be cancelled, so it stays until one of the callbacks below
            // dismisses it.
            builder.cancelable(false);
            progressDialog = builder.show();
            JsonObject body = new JsonObject();
            body.addProperty("email", emailField.getText().toString());
            MiscUtils.createService(UserApi.class).requestPasswordReset(
                    ApiConfig.getJsonApiContentType(),
                    ApiConfig.getJsonApiContentTypeUtf8(),
                    ApiConfig.getClientId(),
                    MiscUtils.getLanguageCode(),
                    ApiConfig.getClientSecret(),
                    body
            ).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    dismissProgress();
                    if (response.isSuccessful()) {
                        MiscUtils.showDialog(getString(R.string.password_reset_successful), getString(R.string.password_reset_check_email), getContext());
                    } else {
                        showResponseError(R.string.error_password_reset, response);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    dismissProgress();
                    showThrowableError(R.string.error_password_reset, t);
                }
            });
        }
    }

    /**
     * Pushes the registration screen onto whichever tab is current; after a successful sign-up,
     * any button on the confirmation dialog logs in with the new credentials.
     */
    private void showRegistrationDialog() {
        TabFragmentManager manager = TabFragmentManager.getInstance();
        RegisterFragment fragment = new RegisterFragment();
        fragment.setAuthListener(new AuthListener() {
            @Override
            public void onRegistered(final String email, final String password) { //registration successful
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
                builder.title(R.string.app_name);
                builder.content(R.string.registration_successful);
                builder.positiveText(R.string.ok);
                builder.onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        attemptLogin(email, password);
                    }
                });
                builder.show();
            }

            @Override
            public void onGuestContinued(String accessToken) {
            }
        });
        manager.pushFragment(manager.getCurrentTab(), fragment);
    }

    private void navigateToStart() {
        // Replaces tab 1's whole stack with a new ProfileFragment, so this login screen is dropped
        // from it.
        TabFragmentManager.getInstance().resetTab(1, new ProfileFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        emailField = view.findViewById(R.id.login_email);
        emailLayout = view.findViewById(R.id.login_input_layout_email);
        passwordLayout = view.findViewById(R.id.login_input_layout_password);
        passwordField = view.findViewById(R.id.login_password);
        errorMessageView = view.findViewById(R.id.login_error_message);
        loginButton = view.findViewById(R.id.login_button);
        forgotPasswordButton = view.findViewById(R.id.forgot_password_button);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_register) {
            showRegistrationDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pre-fills the email saved by the last successful login that stored its token, and leaves
        // any typed text alone when nothing is saved.
        String email = MiscUtils.getPreferences(getContext()).getString(ApiConfig.getLastUsedLoginEmailKey(), "");
        if (!email.equals("")) {
            emailField.setText(email);
        }

        TabFragmentManager manager = TabFragmentManager.getInstance();
        int currentTab = manager.getCurrentTab();
        if (!MiscUtils.isTokenExpired(getContext())) {
            if (currentTab == 1) { // reload the profile tab when it is showing
                // Posting defers the tab reset until onResume has returned, so the fragment stack
                // is not swapped in the middle of this lifecycle callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        navigateToStart();
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are set again on every start; each set replaces the earlier one, so a click is
        // never handled twice.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginButtonClicked();
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPasswordReset();
            }
        });
    }

    @Override
    public String getScreenName() {
        return App.getAppContext().getString(R.string.login);
    }

    @Override
    public int getMenuResId() {
        return R.menu.menu_login;
    }

    /**
     * The two nested checks put an inline "required" error on a field only when the empty value
     * also matches the field's text. If login is given an empty email while the field holds text,
     * the request is still cancelled but no field is marked. Both fields are checked before
     * returning, so both errors can show at once.
     */
    private void attemptLogin(final String email, final String password) {
        emailLayout.setError(null);
        passwordLayout.setError(null);
        errorMessageView.setVisibility(View.GONE);
        boolean cancel = false;
        if (email.equals("")) {
            if (email.equals(emailField.getText().toString())) {
                emailLayout.setError(getString(R.string.field_required));
            }
            cancel = true;
        }
        if (password.equals("")) {
            if (password.equals(passwordField.getText().toString())) {
                passwordLayout.setError(getString(R.string.field_required));
            }
            cancel = true;
        }
        if (!cancel) {
            // Dismisses any earlier dialog before showing this one, so it is not left open with
            // nothing to close it.
            dismissProgress();
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.content(R.string.logging_in);
            builder.progress(true, 0);
            builder.cancelable(false);
            progressDialog = builder.show();

            JsonObject body = new JsonObject();
            body.addProperty("grant_type", "password");
            body.addProperty("client_id", ApiConfig.getClientId());
            body.addProperty("username", email);
            body.addProperty("password", password);
            // Kept so the callback below can compare it with the tab's current fragment; inside
            // the anonymous Callback, this refers to the callback.
            final Fragment fragment = this;

            MiscUtils.createService(UserApi.class).requestToken(ApiConfig.getJsonApiContentTypeUtf8(), ApiConfig.getJsonApiContentType(), body)
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // A 2xx response whose body is null only dismisses the dialog and
                            // shows no message.
                            if (response.isSuccessful()) {
                                dismissProgress();
                                JsonObject jr = response.body();
                                if (jr != null) {
                                    // A body holding an "error" key counts as a failed login even
                                    // though the HTTP status was successful.
                                    if (!jr.has("error")) {
                                        Log.d("AGiving", "Login successful");
                                        clearPasswordInput();
                                        final String accessToken = jr.get("access_token").getAsString();
                                        final String tokenType = jr.get("token_type").getAsString();
                                        final long createdAt = jr.get("created_at").getAsLong();
                                        final long expiresIn = jr.get("expires_in").getAsLong();

                                        // The branches are exclusive and checked in this order.
                                        // When saveToken is false, no callback is set and
                                        // continueToPayment is false, the token is read but not
                                        // stored or passed on.
                                        if (saveToken) {
                                            MiscUtils.setAccessToken(getContext(), accessToken);
                                            SharedPreferences.Editor editor = MiscUtils.getPreferences(getContext()).edit();
                                            editor.putString(ApiConfig.getLastUsedLoginEmailKey(), email);
                                            // The creation time and lifetime are stored as
                                            // returned, under fixed keys, next to the token type.
                                            editor.putLong("TokenCreatedAt", createdAt);
                                            editor.putLong("TokenExpiresIn", expiresIn);
                                            editor.putString("TokenType", tokenType);
                                            editor.apply();
                                            navigateToStart();
                                        } else if (loginCallback != null) {
                                            Log.d("AGiving", "Sending login process finished message");
                                            loginCallback.onLoggedIn(accessToken, tokenType, email, createdAt, expiresIn);
                                        } else if (continueToPayment) {
                                            MiscUtils.setAccessToken(getContext(), accessToken);
                                            SharedPreferences.Editor editor = MiscUtils.getPreferences(getContext()).edit();
                                            editor.putString(ApiConfig.getLastUsedLoginEmailKey(), email);
                                            editor.putLong("TokenCreatedAt", createdAt);
                                            editor.putLong("TokenExpiresIn", expiresIn);
                                            editor.putString("TokenType", tokenType);
                                            editor.apply();
                                            proceedToDonation(accessToken);
                                        }
                                    } else {
                                        // The error shows inline only while this screen is
                                        // visible; otherwise tab 1 is reset and the error appears
                                        // as a dialog in its place.
                                        if (TabFragmentManager.getInstance().getCurrentFragment() == fragment) {
                                            errorMessageView.setText(getString(R.string.invalid_email_or_password));
                                            errorMessageView.setVisibility(View.VISIBLE);
                                        } else {
                                            clearPasswordInput();
                                            navigateToStart();
                                            MiscUtils.showError(getString(R.string.invalid_email_or_password), getContext());
                                        }
                                    }
                                }
                            } else {
                                dismissProgress();
                                // A 401 gets a fixed invalid-login message; any other non-2xx
                                // status is reported through showResponseError with the generic
                                // login error.
                                if (response.code() == 401) {
                                    showMessage(R.string.invalid_login);
                                } else {
                                    showResponseError(R.string.error_login, response);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            dismissProgress();
                            showThrowableError(R.string.error_login, t);
                        }
                    });
        }
    }

    /**
     * Builds the payment list from the stored donation fields and the fresh token, then pushes it
     * onto tab 0, whatever tab is current.
     */
    private void proceedToDonation(final String accessToken) {
        PaymentMethodListFragment paymentFragment = new PaymentMethodListFragment();
        paymentFragment.setOrganization(organization);
        paymentFragment.setPaymentInfo(paymentGroups, donationTotal);
        paymentFragment.setRecurringData(donationData);
        paymentFragment.setAuthToken(accessToken);

        TabFragmentManager.getInstance().pushFragment(0, paymentFragment);
        clearPasswordInput();
    }

    /**
     * Entry point for other screens; it runs the same validation and request as the button, so the
     * views must already be bound.
     */
    public void login(String email, String password) {
        attemptLogin(email, password);
    }

    /**
     * Replaces the email and always clears the password, so credentials from an earlier user are
     * not kept.
     */
    public void setEmail(String email) {
        emailField.setText(email);
        passwordField.setText("");
    }

    public void setSaveToken(boolean saveToken) {
        this.saveToken = saveToken;
    }

    public void setLoginCallback(PaymentProgressListener loginCallback) {
        this.loginCallback = loginCallback;
    }

}
