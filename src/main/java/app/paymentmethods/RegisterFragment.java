/*
 * Runs one form in three modes chosen before display: full account registration, guest checkout,
 * or editing an existing profile. onCreateView binds the views and the submit button. onStart
 * fills the country spinner, wires the spinner listeners, adapts hints and visibility to the mode
 * and, when editing, prefills every field from userData. onCountryChanged switches between a state
 * spinner (United States, Canada) and a free-text province field, recording the choice in
 * customProvince. submitForm validates by mode, builds a JSON body and sends it through UserApi as
 * an update, a guest creation or a registration, then hands the result to the profile or auth
 * listener.
 */
package app.paymentmethods;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.network.api.AuthListener;
import app.network.api.RetryListener;
import app.network.api.UserApi;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.json.UserAttributes;
import org.cyvelix.adventistgiving.json.UserData;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.HeaderSpinnerAdapter;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;

import retrofit2.Response;
import ui.base.BaseFragment;

public class RegisterFragment extends BaseFragment {

    private RetryListener profileListener;
    private AuthListener authListener;

    private Spinner stateSpinner;
    private Spinner countrySpinner;
    private EditText accountName;
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText confirmEmail;
    private EditText phone;
    private EditText street1;
    private EditText street2;
    private EditText city;
    private EditText province;
    private EditText zipCode;
    private EditText password;
    private EditText confirmPassword;
    private Button signUpButton;
    private ScrollView scrollView;
    private TextInputLayout accountNameLayout;
    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout confirmEmailLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout street1Layout;
    private TextInputLayout street2Layout;
    private TextInputLayout cityLayout;
    private TextInputLayout provinceLayout;
    private TextInputLayout zipLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout confirmPasswordLayout;
    private TextView stateError;
    private TextView countryError;
    private TextView passwordHeader;
    private TextView passwordRequirements;
    private TextView guestTaxWarning;
    private TextView accountNameInfo;

    /**
     * True while the free-text province field stands in for the state spinner. Only
     * onCountryChanged sets it, and submitForm and isFormComplete read it to decide which of the
     * two supplies the state.
     */
    private boolean customProvince = false;
    /**
     * The mode flags and userData are read in onStart and submitForm, so the setters must run
     * before the fragment starts for the layout to match the mode.
     */
    private boolean isGuest = false;
    private boolean isEditing = false;
    /**
     * Bearer token for the profile update; onStart falls back to the stored access token when this
     * is null or empty.
     */
    private String sessionId;
    private UserData userData;
    private boolean handleCountryChange = true;
    /**
     * Access token captured in onStart; onResume compares it with the current token to detect a
     * change of account while the screen was away.
     */
    private String lastAccountKey;


    /**
     * Each check ORs into hasErrors instead of returning early, so every failing field is marked
     * in a single pass and the request is sent only when none failed.
     */
    private void submitForm() {
        // Closes any dialog still showing before a new progress dialog may be created further
        // down.
        dismissProgressDialog();
        // Removes the markers from the previous attempt so that only this pass's errors show.
        clearErrors();

        String emailText = email.getText().toString().trim();
        String confirmationEmail = confirmEmail.getText().toString().trim();
        String passwordText = password.getText().toString();

        boolean hasErrors = false;

        // Guests skip every name, address and password check; for them only the email is checked,
        // and only if one was typed.
        if(!isGuest) {
            hasErrors |= validateRequired(firstNameLayout);
            hasErrors |= validateRequired(lastNameLayout);

            if(!isEditing) {
                hasErrors |= validateRequired(passwordLayout);
                hasErrors |= validateRequired(confirmPasswordLayout);
            }

            // The country is checked first. The province text is required only when a free-text
            // country has enabled that field; otherwise a state spinner selection is required.
            if(countrySpinner.getSelectedItem() == null || countrySpinner.getSelectedItem().toString().equals("")){
                hasErrors = true;
                countryError.setVisibility(View.VISIBLE);
            } else if(customProvince && province.isEnabled()){
                if(province.isEnabled()){
                    hasErrors |= validateRequired(provinceLayout);
                }
            } else if(stateSpinner.getSelectedItem() == null || stateSpinner.getSelectedItem().toString().equals("")){
                hasErrors = true;
                stateError.setVisibility(View.VISIBLE);
            }

            hasErrors |= validateRequired(street1Layout);
            hasErrors |= validateRequired(cityLayout);
            hasErrors |= validateRequired(zipLayout);

            // Wipes the required-field errors just set on the password pair. An empty password
            // still fails the length check below, which marks it again, so it is not let through.
            passwordLayout.setError(null);
            confirmPasswordLayout.setError(null);

            if(!isEditing) {
                // check password
                if (!passwordText.equals(confirmPassword.getText().toString())) {
                    // Both fields are marked, but the length and strength checks below may
                    // overwrite the message on passwordLayout, so only the last failing rule's
                    // text shows there.
                    passwordLayout.setError(getString(R.string.passwords_do_not_match));
                    confirmPasswordLayout.setError(getString(R.string.passwords_do_not_match));
                    hasErrors = true;
                }

                // Eight characters is the minimum; a seven-character password fails here whatever
                // mix of characters it has.
                if (passwordText.length() < 8) {
                    passwordLayout.setError(getString(R.string.password_length_requirement));
                    hasErrors = true;
                }

                // Counts character classes. A difference from the lowercased text means an
                // uppercase letter, a difference from the uppercased text means a lowercase
                // letter, and any character outside ASCII letters, digits and space counts as a
                // symbol. "Passw0rd" scores upper, lower and digit for 3 and passes; "password1"
                // scores lower and digit for 2 and fails.
                int numberOfTypes = 0;
                if(!passwordText.equals(passwordText.toLowerCase())){ numberOfTypes++; }

                if(!passwordText.equals(passwordText.toUpperCase())){ numberOfTypes++; }

                // Accented and other non-ASCII letters fall outside this class, so they count as
                // symbols.
                if(!passwordText.matches("[A-Za-z0-9 ]*")){ numberOfTypes++; }

                if(passwordText.matches(".*\\d+.*")){ numberOfTypes++; }

                if(numberOfTypes < 3){
                    passwordLayout.setError(getString(R.string.password_security_requirement));
                    hasErrors = true;
                }
            }
        }

        boolean checkEmail = false;
        // A guest's email is checked as soon as either email box holds text; for registration and
        // editing it is always checked.
        if(isGuest && (!emailText.trim().equals("") || !confirmationEmail.trim().equals(""))){
            checkEmail = true;
        } else if(!isGuest){
            checkEmail = true;
        }
        if(checkEmail) {
            hasErrors |= validateRequired(emailLayout);
            if(!isEditing) {
                hasErrors |= validateRequired(confirmEmailLayout);
            }

            if(!isEditing && !emailText.equals(confirmationEmail)) {
                emailLayout.setError(getString(R.string.email_confirm_error));
                confirmEmailLayout.setError(getString(R.string.email_confirm_error));
                hasErrors = true;
            } else if(!isValidEmail(emailText)) {
                emailLayout.setError(getString(R.string.email_invalid_input));
                confirmEmailLayout.setError(getString(R.string.email_invalid_input));
                hasErrors = true;
            }
        }

        if(!hasErrors) {
            // Guests always see the loading text; otherwise the text reflects whether the user is
            // saving edits or registering.
            int resId = isEditing ? R.string.saving : R.string.registering;
            createProgressDialogRes(isGuest ? R.string.loading : resId);

            // save this email for next time they will log in (don't save this for guests since it's truly a guest account)
            if(!isGuest) {
                // While editing, the value stored is the newly entered email.
                SharedPreferences prefs = MiscUtils.getPreferences(getContext());
                prefs.edit().putString(ApiConfig.getLastUsedLoginEmailKey(), emailText).apply();
            }

            // Builds {"data":{"type":"users","attributes":{...}}}; when editing, "id" is added to
            // data next to attributes.
            JsonObject jsonObject = new JsonObject();
            JsonObject data = new JsonObject();
            data.addProperty("type", "users");
            JsonObject attributes = new JsonObject();

            // The account name is sent only for a new full registration; in edit mode the field is
            // disabled and in guest mode it is hidden.
            if(!isEditing && !isGuest) {
                attributes.addProperty("account-name", accountName.getText().toString().trim());
            }
            attributes.addProperty("first-name", firstName.getText().toString().trim());
            attributes.addProperty("last-name", lastName.getText().toString().trim());
            // While editing, the address is sent under "new-email" and no confirmation is
            // included.
            attributes.addProperty(isEditing ? "new-email" : "email", emailText);

            if(!isEditing) {
                attributes.addProperty("email-confirmation", confirmationEmail);
            }

            if(!isEditing && !isGuest) {
                attributes.addProperty("password", passwordText);
            }
            attributes.addProperty("address", street1.getText().toString().trim());
            attributes.addProperty("address2", street2.getText().toString().trim());
            attributes.addProperty("phone", phone.getText().toString().trim());

            // The spinner label "United States" is sent as "USA"; onStart maps it back when
            // prefilling.
            String country = countrySpinner.getSelectedItem() != null ? countrySpinner.getSelectedItem().toString().trim() : "";
            if(country.equals("United States")){
                country = "USA";
            }
            attributes.addProperty("country", country);
            attributes.addProperty("city", city.getText().toString().trim());
            // Uses customProvince alone, so a disabled province field still supplies an empty
            // state here.
            if(customProvince){
                attributes.addProperty("state", province.getText().toString().trim());
            } else {
                String state = stateSpinner.getSelectedItem() != null ? stateSpinner.getSelectedItem().toString().trim() : "";
                // Keeps the text before the first "- ", so an entry "X - Y" sends "X". A label
                // with no "- ", including an empty one, is sent whole.
                String[] stateParts = state.split("- ");
                attributes.addProperty("state", stateParts[0].trim());
            }
            attributes.addProperty("postal-code", zipCode.getText().toString().trim());

            data.add("attributes", attributes);

            if(isEditing){
                // The id from the loaded profile identifies which user the server updates.
                data.addProperty("id", userData.getData().getID());
            }
            jsonObject.add("data", data);

            if(isEditing) {
                // The update authenticates with sessionId as a bearer token, while guest creation
                // and registration send the client secret instead.
                UserApi userApi = MiscUtils.createService(UserApi.class);
                retrofit2.Call<UserData> call = userApi.updateUser(
                        ApiConfig.getJsonApiContentType(),
                        ApiConfig.getClientId(),
                        MiscUtils.getLanguageCode(),
                        ApiConfig.getJsonApiContentTypeUtf8(),
                        MiscUtils.toBearerHeader(sessionId),
                        jsonObject
                );
                call.enqueue(new retrofit2.Callback<UserData>() {
                    @Override
                    public void onResponse(retrofit2.Call<UserData> call, Response<UserData> response) {
                        dismissProgressDialog();
                        if (response.isSuccessful()) {
                            // After a saved edit, the profile listener is told to reload,
                            // the profile refresh flag is set and this screen is closed.
                            Toast.makeText(getContext(), getString(R.string.success_saved), Toast.LENGTH_LONG).show();
                            if (profileListener != null) {
                                profileListener.onRetry();
                            }
                            MiscUtils.setForceRefreshProfile(App.getAppContext(), true);
                            TabFragmentManager.getInstance().popCurrentFragment();
                        } else {
                            dismissProgressDialog();
                            showResponseError(R.string.unable_to_save, response);
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<UserData> call, Throwable t) {
                        dismissProgressDialog();
                        showThrowableError(R.string.unable_to_save, t);

                    }
                });
            } else {

                // create account
                UserApi userApi = MiscUtils.createService(UserApi.class);
                retrofit2.Call<UserData> userCall;
                if(isGuest){
                    userCall = userApi.createGuestUser(
                            ApiConfig.getJsonApiContentType(),
                            ApiConfig.getJsonApiContentTypeUtf8(),
                            ApiConfig.getClientId(),
                            MiscUtils.getLanguageCode(),
                            ApiConfig.getClientSecret(),
                            jsonObject
                    );
                } else {
                    userCall = userApi.registerUser(
                            ApiConfig.getJsonApiContentType(),
                            ApiConfig.getJsonApiContentTypeUtf8(),
                            ApiConfig.getClientId(),
                            MiscUtils.getLanguageCode(),
                            ApiConfig.getClientSecret(),
                            jsonObject
                    );
                }

                userCall.enqueue(new retrofit2.Callback<UserData>() {
                    @Override
                    public void onResponse(retrofit2.Call<UserData> call, Response<UserData> response) {
                        dismissProgressDialog();
                        if (response.isSuccessful()) {
                            // If the listener is unset or the body is empty, the dialog is closed
                            // and nothing else happens.
                            if (authListener != null && response.body() != null) {
                                if (isGuest) {
                                    // The guest's token comes from the response meta;
                                    // continueAsGuest may show the tax warning before passing it
                                    // on.
                                    String accessToken = response.body().getMeta().getAccessToken();
                                    continueAsGuest(accessToken);
                                } else {
                                    // Registration hands the entered email and password to the
                                    // listener, since the response itself is not used here.
                                    authListener.onRegistered(emailText, passwordText);
                                }

                            }
                        } else {
                            dismissProgressDialog();
                            if (isGuest) {
                                showResponseError(R.string.error_logging_in_as_a_guest, response);
                            } else {
                                showResponseError(R.string.error_registration, response);
                            }
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<UserData> call, Throwable t) {
                        dismissProgressDialog();
                        if(isGuest) {
                            showThrowableError(R.string.error_logging_in_as_a_guest, t);
                        } else {
                            showThrowableError(R.string.error_registration, t);
                        }
                    }
                });
            }
        }

    }

    /**
     * True only when name, street, city, zip, country and state are all non-blank; email and phone
     * are ignored. It decides only whether a guest sees the tax warning before continuing.
     */
    private boolean isFormComplete() {
        boolean hasCountry = countrySpinner.getSelectedItem() != null && !countrySpinner.getSelectedItem().toString().equals("");
        boolean hasState;
        if(customProvince && province.isEnabled()){
            hasState = province.isEnabled() && !provinceLayout.getEditText().getText().toString().trim().equals("");
        } else {
            hasState = stateSpinner.getSelectedItem() != null && !stateSpinner.getSelectedItem().toString().equals("");
        }
        return !firstName.getText().toString().trim().equals("") &&
                !lastName.getText().toString().trim().equals("") &&
                !street1.getText().toString().trim().equals("") &&
                !city.getText().toString().trim().equals("") &&
                !zipCode.getText().toString().trim().equals("") &&
                hasCountry &&
                hasState;
    }

    /**
     * Resets the markers submitForm can set; the province field's error is not touched here.
     */
    private void clearErrors(){
        emailLayout.setError(null);
        confirmEmailLayout.setError(null);
        firstNameLayout.setError(null);
        lastNameLayout.setError(null);
        passwordLayout.setError(null);
        confirmPasswordLayout.setError(null);
        street1Layout.setError(null);
        cityLayout.setError(null);
        zipLayout.setError(null);
        countryError.setVisibility(View.GONE);
        stateError.setVisibility(View.GONE);
    }

    private void populateCountries() {
        setupSpinner(countrySpinner, R.array.countries, R.layout.spinner_country_not_selected);
    }

    /**
     * Only binds views and the click handler; spinner contents and all mode-dependent setup happen
     * in onStart, so they are rebuilt on each start.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View retView = inflater.inflate(R.layout.fragment_register, container, false);

        province = retView.findViewById(R.id.register_province_text_entry);
        provinceLayout = retView.findViewById(R.id.register_input_layout_province);
        stateSpinner = retView.findViewById(R.id.register_state_spinner);
        stateError = retView.findViewById(R.id.register_state_error);
        countryError = retView.findViewById(R.id.register_country_error);
        countrySpinner = retView.findViewById(R.id.register_country_spinner);
        guestTaxWarning = retView.findViewById(R.id.register_guest_tax_warning);

        accountNameLayout = retView.findViewById(R.id.register_input_layout_account_name);
        accountName = retView.findViewById(R.id.register_account_name);

        firstNameLayout = retView.findViewById(R.id.register_input_layout_first_name);
        firstName = retView.findViewById(R.id.register_first_name);

        lastNameLayout = retView.findViewById(R.id.register_input_layout_last_name);
        lastName = retView.findViewById(R.id.register_last_name);

        emailLayout = retView.findViewById(R.id.register_input_layout_email);
        email = retView.findViewById(R.id.register_email);

        confirmEmailLayout = retView.findViewById(R.id.register_input_layout_email_confirmation);
        confirmEmail = retView.findViewById(R.id.register_confirm_email);

        phoneLayout = retView.findViewById(R.id.register_input_layout_phone);
        phone = retView.findViewById(R.id.register_phone);

        street1Layout = retView.findViewById(R.id.register_input_layout_street1);
        street1 = retView.findViewById(R.id.register_street1);

        street2Layout = retView.findViewById(R.id.register_input_layout_street2);
        street2 = retView.findViewById(R.id.register_street2);

        cityLayout = retView.findViewById(R.id.register_input_layout_city);
        city = retView.findViewById(R.id.register_city);

        zipLayout = retView.findViewById(R.id.register_input_layout_zip);
        zipCode = retView.findViewById(R.id.register_zip_code);

        passwordLayout = retView.findViewById(R.id.register_input_layout_password);
        password = retView.findViewById(R.id.register_password);

        confirmPasswordLayout = retView.findViewById(R.id.register_input_layout_confirm_password);
        accountNameInfo = retView.findViewById(R.id.register_account_name_info_textview);

        scrollView = retView.findViewById(R.id.register_scroll_view);
        confirmPassword = retView.findViewById(R.id.register_confirm_password);

        signUpButton = retView.findViewById(R.id.register_sign_up);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });

        passwordHeader = retView.findViewById(R.id.register_password_header);
        passwordRequirements = retView.findViewById(R.id.register_password_requirements);

        return retView;
    }

    @Override
    public void onResume() {
        super.onResume();
        String accountKey = MiscUtils.getAccessToken(App.getAppContext());
        // Needs both tokens to be non-null and different, so a first visit or a logged-out state
        // never pops, and guests never leave this way.
        if(!isGuest && TabFragmentManager.getInstance().getCurrentTab() == 1 && lastAccountKey != null && accountKey != null && !lastAccountKey.equals(accountKey)
                && TabFragmentManager.getInstance().getCurrentFragment() == this){
            // the account changed while away; leave this screen, when it is the profile tab's own
            // screen and not the account step's page, on the next looper pass
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    TabFragmentManager.getInstance().popCurrentFragment();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Captured on every start, so onResume compares against the token current when the screen
        // last became visible.
        lastAccountKey = MiscUtils.getAccessToken(App.getAppContext());

        // Installs a fresh adapter on each start, which resets the country selection; the edit
        // branch below restores it.
        populateCountries();

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int pos,
                                       long id) {
                // The name that is shown when an item is selected
                if (v != null && v instanceof TextView) {
                    // The selected label, not the position, drives the change, so it works the
                    // same with or without the header adapter.
                    String country = ((TextView) v).getText().toString();
                    onCountryChanged(country);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}

        });

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int pos,
                                       long id) {
                // The name that is shown when an item is selected
                String label = (v instanceof TextView) ? ((TextView) v).getText().toString() : "";
                // Once a real state is chosen, the error is hidden and the horizontal padding
                // added by onCountryChanged is removed; the prompt label leaves both as they are.
                if(v != null && !label.equals(getString(R.string.select_a_state))) {
                    stateError.setVisibility(View.GONE);
                    stateSpinner.setPadding(0, stateSpinner.getPaddingTop(), 0, stateSpinner.getPaddingBottom());
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}

        });

        // Stays disabled until onCountryChanged picks a free-text country.
        province.setEnabled(false);

        confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Masks off the flag bits so only the action id is compared. Returning false lets
                // the editor still run its default handling after the scroll.
                switch(actionId&EditorInfo.IME_MASK_ACTION){
                    case EditorInfo.IME_ACTION_DONE:
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        break;
                }
                return false;
            }
        });

        // Guest mode hides the account name, password fields and password texts, marks the
        // remaining hints optional and relabels the button.
        if(isGuest){
            guestTaxWarning.setVisibility(View.VISIBLE);

            accountNameLayout.setHint(getString(R.string.account_name_optional));
            accountNameLayout.setVisibility(View.GONE);
            firstNameLayout.setHint(getString(R.string.first_name_optional));
            lastNameLayout.setHint(getString(R.string.last_name_optional));
            emailLayout.setHint(getString(R.string.email_address_optional));
            confirmEmailLayout.setHint(getString(R.string.email_confirm_optional));
            phoneLayout.setHint(getString(R.string.phone_optional));
            street1Layout.setHint(getString(R.string.street_1_optional));
            street2Layout.setHint(getString(R.string.street_2_optional));
            cityLayout.setHint(getString(R.string.city_optional));
            provinceLayout.setHint(getString(R.string.province_district_optional));
            zipLayout.setHint(getString(R.string.zip_code_optional));
            passwordLayout.setHint(getString(R.string.password_optional));
            passwordLayout.setVisibility(View.GONE);
            confirmPasswordLayout.setHint(getString(R.string.confirm_password_optional));
            confirmPasswordLayout.setVisibility(View.GONE);
            passwordHeader.setVisibility(View.GONE);
            passwordRequirements.setVisibility(View.GONE);
            signUpButton.setText(getString(R.string.continue_button));
            accountNameInfo.setVisibility(View.GONE);
        } else {
            guestTaxWarning.setVisibility(View.GONE);
        }

        // Edit mode needs userData set beforehand; without it the form stays empty while the
        // buttons still act in edit mode.
        if(isEditing && userData != null) {
            if(sessionId == null || sessionId.equals("")) {
                sessionId = MiscUtils.getAccessToken(getContext());
            }
            UserAttributes userAttributes = userData.getAttributes();
            signUpButton.setText(getString(R.string.save_changes));
            accountNameLayout.setHint(getString(R.string.account_name));
            passwordLayout.setVisibility(View.GONE);
            confirmPasswordLayout.setVisibility(View.GONE);
            confirmEmailLayout.setVisibility(View.GONE);
            accountName.setText(userAttributes.getAccountName());
            accountName.setEnabled(false);
            accountNameLayout.setEnabled(false);
            passwordHeader.setVisibility(View.GONE);
            passwordRequirements.setVisibility(View.GONE);
            firstNameLayout.getEditText().setText(userAttributes.getFirstName());
            lastNameLayout.getEditText().setText(userAttributes.getLastName());
            emailLayout.getEditText().setText(userAttributes.getEmail());
            phoneLayout.getEditText().setText(userAttributes.getPhoneNumber());
            street1Layout.getEditText().setText(userAttributes.getAddress());
            if(userAttributes.hasAddress2()) {
                street2Layout.getEditText().setText(userAttributes.getAddress2());
            }
            cityLayout.getEditText().setText(userAttributes.getCity());
            zipLayout.getEditText().setText(userAttributes.getPostalCode());
            // In edit mode setupSpinner installs the plain ArrayAdapter, so this cast and
            // getPosition work on the raw entries rather than a header wrapper.
            ArrayAdapter<String> countryAdapter = (ArrayAdapter<String>) countrySpinner.getAdapter();
            String country = userAttributes.getCountry();
            if(country.equals("USA")){
                country = "United States";
            }
            // getPosition gives -1 for a country missing from the list, and the spinner then keeps
            // its current selection.
            int countryPosition = countryAdapter.getPosition(country);
            if(countryPosition != -1) {
                countrySpinner.setSelection(countryPosition);
            }
            // Called directly so the state list for the country is built before a state is picked.
            // The listener's later callback for this country is the one that handleCountryChange
            // then swallows.
            onCountryChanged(country);
            ArrayAdapter<String> stateAdapter = (ArrayAdapter<String>) stateSpinner.getAdapter();
            String state = userAttributes.getState();
            if(country.equals("United States")){
                // findStateOption turns a saved code or name into the full list entry; when
                // nothing matches it returns "", which is not found, so no state is selected and
                // the flag stays true.
                int statePosition = stateAdapter.getPosition(findStateOption(R.array.us_states, state));
                if(statePosition != -1) {
                    handleCountryChange = false;
                    stateSpinner.setSelection(statePosition);
                }
            } else if(country.equals("Canada")){
                int statePosition = stateAdapter.getPosition(findStateOption(R.array.canada_provinces, state));
                if(statePosition != -1) {
                    handleCountryChange = false;
                    stateSpinner.setSelection(statePosition);
                }
            } else {
                // Any other country keeps its state as free text in the province field.
                provinceLayout.getEditText().setText(state);
            }
        }
    }

    @Override
    public String getScreenName() {
        if(isEditing) {
            return App.getAppContext().getString(R.string.edit_profile_tab);
        }
        return App.getAppContext().getString(R.string.register_account);
    }

    /**
     * Clears only the text; error markers, spinner selections and the mode flags are left
     * unchanged.
     */
    public void clearFields(){
        accountNameLayout.getEditText().setText("");
        firstNameLayout.getEditText().setText("");
        lastNameLayout.getEditText().setText("");
        emailLayout.getEditText().setText("");
        confirmEmailLayout.getEditText().setText("");
        phoneLayout.getEditText().setText("");
        street1Layout.getEditText().setText("");
        street2Layout.getEditText().setText("");
        cityLayout.getEditText().setText("");
        provinceLayout.getEditText().setText("");
        zipLayout.getEditText().setText("");
        passwordLayout.getEditText().setText("");
        confirmPasswordLayout.getEditText().setText("");
    }

    private void populateStates(int resId) {
        setupSpinner(stateSpinner, resId, R.layout.spinner_state_not_selected);
    }

    /**
     * authListener.onGuestContinued receives the guest token. It runs directly when the form is complete,
     * otherwise only after the user accepts the tax warning; choosing go back does not call it.
     */
    private void continueAsGuest(final String accessToken){
        if(isFormComplete()) {
            authListener.onGuestContinued(accessToken);
        } else {
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
            dialog.title(R.string.warning);
            dialog.content(R.string.guest_tax_warning_popup);
            dialog.positiveText(R.string.ok);
            dialog.negativeText(R.string.go_back);
            dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    authListener.onGuestContinued(accessToken);
                }
            });
            dialog.show();
        }
    }

    private void onCountryChanged(String country) {
        // handleCountryChange is set to false only by the edit flow in onStart, right after it
        // picks a saved state. The next country callback, fired when the spinner lays out the
        // restored country, is swallowed here so the state list is not rebuilt and the saved state
        // is kept. The flag then goes back to true, so later country picks run normally.
        if(!handleCountryChange){
            handleCountryChange = true;
            return;
        }
        // Starts true, so the free-text branch also strips the country spinner's padding; only the
        // prompt branch keeps it.
        boolean hasPadding = true;
        // The US and Canada branches add 4 dp, converted to pixels, of horizontal padding to the
        // state spinner; the state listener removes it once a state is picked.
        int padding = MiscUtils.dpToPx(4, getContext());
        countryError.setVisibility(View.GONE);
        if(country.equals("United States")) {
            stateSpinner.setVisibility(View.VISIBLE);
            provinceLayout.setVisibility(View.GONE);
            customProvince = false;
            populateStates(R.array.us_states);
            stateSpinner.setPadding(padding, stateSpinner.getPaddingTop(), padding, stateSpinner.getPaddingBottom());
            hasPadding = true;
            province.setEnabled(false);
        } else if(country.equals("Canada")) {
            stateSpinner.setVisibility(View.VISIBLE);
            provinceLayout.setVisibility(View.GONE);
            customProvince = false;
            populateStates(R.array.canada_provinces);
            stateSpinner.setPadding(padding, stateSpinner.getPaddingTop(), padding, stateSpinner.getPaddingBottom());
            hasPadding = true;
            province.setEnabled(false);
        } else if(country.equals(getString(R.string.select_a_country))){
            stateSpinner.setVisibility(View.GONE);
            provinceLayout.setVisibility(View.VISIBLE);
            customProvince = true;
            if(!isGuest) {
                provinceLayout.setHint(getString(R.string.please_select_country));
            } else {
                provinceLayout.setHint(getString(R.string.please_select_country_optional));
            }
            hasPadding = false;
            province.setEnabled(false);
        }
        else {
            stateSpinner.setVisibility(View.GONE);
            provinceLayout.setVisibility(View.VISIBLE);
            customProvince = true;
            if(!isGuest) {
                provinceLayout.setHint(getString(R.string.province_district));
            } else {
                provinceLayout.setHint(getString(R.string.province_district_optional));
            }
            province.setEnabled(true);
        }
        if(hasPadding) {
            countrySpinner.setPadding(0, countrySpinner.getPaddingTop(), 0, countrySpinner.getPaddingBottom());
        }
    }

    private boolean isValidEmail(String enteredEmail) {
        Pattern pattern = Pattern.compile("\\A([^@\\s]+)@((?:[-a-z0-9]+\\.)+[a-z]{2,})\\Z", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(enteredEmail);
        return matcher.matches();
    }

    /**
     * Splits each entry on " - " and returns the first entry whose first or second part equals the
     * saved state exactly (case-sensitive); returns "" when none matches.
     */
    private String findStateOption(int arrayId, String state) {
        String[] states = getResources().getStringArray(arrayId);
        for(String item : states){
            String[] parts = item.split(" - ");
            if(parts.length > 0 && parts[0].equals(state)){
                return item;
            } else if(parts.length > 0 && parts[1].equals(state)){
                return item;
            }
        }
        return "";
    }

    public void setGuest(boolean guest) {
        isGuest = guest;
    }

    public void setEditing(boolean editing){
        isEditing = editing;
    }

    public void setAuthListener(AuthListener authListener) {
        this.authListener = authListener;
    }

    public void setProfileListener(RetryListener profileListener) {
        this.profileListener = profileListener;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    /**
     * Outside edit mode the entries are wrapped in HeaderSpinnerAdapter to show the not-selected
     * layout. Edit mode installs the plain adapter that onStart casts and searches by position.
     */
    private void setupSpinner(Spinner spinner, int entries, int notSelectedLayout) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if(!isEditing) {
            // wrap the entries so the not-selected prompt layout is shown
            HeaderSpinnerAdapter headerSpinnerAdapter = new HeaderSpinnerAdapter(adapter, notSelectedLayout, getContext());
            spinner.setAdapter(headerSpinnerAdapter);
        } else {
            spinner.setAdapter(adapter);
        }

    }

    /**
     * Returns true when the field is missing, so callers can OR it into hasErrors. Whitespace-only
     * text counts as empty.
     */
    private boolean validateRequired(TextInputLayout layout){
        String entry = layout.getEditText().getText().toString().trim();
        if(entry.equals("")){
            layout.setError(getString(R.string.field_required));
            return true;
        }
        return false;
    }
}
