/*
 * Collects a new payment method (electronic check or credit card) for a donation flow, then either
 * saves it to the server or passes the raw details to a confirmation screen. onCreateView builds
 * the two input forms inside one switcher and trims them to what the organization accepts. The
 * save-method checkbox and the guest or login flags decide both the menu shown and which path a
 * valid form takes. The host must call the setters before the view is created, because
 * onCreateView and the layout builders read those fields while building the screen.
 */
package app.paymentmethods;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.network.api.CompletionListener;
import app.network.api.SavedPaymentMethodApi;
import ui.base.BaseFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.customclasses.GroupedInputFormatWatcher;
import org.cyvelix.adventistgiving.customclasses.GuestPaymentMethodData;
import org.cyvelix.adventistgiving.customclasses.MonthYearPickerDialog;
import org.cyvelix.adventistgiving.fragments.donate.DonationConfirmationFragment;
import org.cyvelix.adventistgiving.json.AGCallback;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.json.PaymentMethod;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.HeaderSpinnerAdapter;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.cyvelix.adventistgiving.models.PaymentInfoGroup;
import org.cyvelix.adventistgiving.models.RecurringDonationData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A fragment that also serves as the click listener for the two method buttons and the expiry-date
 * field, all dispatched through onClick by view id.
 */
public class AddPaymentMethodFragment extends BaseFragment implements View.OnClickListener {
    private Button creditCardButton;
    private Button eCheckButton;
    private EditText creditCardName;
    private EditText creditCardNumber;
    private EditText creditCardCvv;
    private EditText creditCardExpDate;
    private Spinner creditCardCountry;
    private EditText eCheckAccountName;
    private EditText eCheckRoutingNumber;
    private EditText eCheckAccountNumber;
    private EditText eCheckNickName;
    private Spinner eCheckCountry;
    private Spinner eCheckAccountType;
    private EditText creditCardNickName;
    private TextInputLayout creditCardNickNameLayout;
    /**
     * Holds the eCheck form at index 0 and the credit card form at index 1, in the order
     * onCreateView adds them; a child may later be removed.
     */
    private ViewSwitcher paymentInfoSwitcher;
    /**
     * Filled only by the month/year picker callback; until then it keeps the int default, and it
     * is handed back to the picker to preset it.
     */
    private int expirationMonth;
    private int expirationYear;
    /**
     * Read from stored preferences in onStart and used only as the bearer header of the save
     * calls, separate from the accessToken passed in by the host.
     */
    private String userToken;

    /**
     * Together with isLoggedIn, these flags are read in onCreateView and in both layout builders,
     * so they must be set before the view is created.
     */
    private boolean isGuestCheckout = false;
    private boolean isLoggedIn = false;
    private TextInputLayout eCheckAccountNameLayout;
    private TextInputLayout eCheckRoutingNumberLayout;
    private TextInputLayout eCheckAccountNumberLayout;
    private TextInputLayout eCheckNickNameLayout;
    private TextInputLayout creditCardNameLayout;
    private TextInputLayout creditCardNumberLayout;
    private TextInputLayout creditCardExpDateLayout;
    private TextInputLayout creditCardCvvLayout;
    private TextView creditCardCountryError;
    private TextView eCheckAccountTypeError;
    /**
     * When set, it supplies the accepted methods and the country of use, and the country spinner
     * is hidden; when null, the user must pick a country.
     */
    private AGItem<Organization> organization;
    private SavedPaymentMethodApi paymentApi;
    private List<PaymentInfoGroup> paymentGroups;
    private RecurringDonationData recurringData;
    private String donationSummary;
    /**
     * Read by onOptionsItemSelected to decide which form to validate, and reset by onClick when
     * the user switches forms.
     */
    private int paymentMethodType = 0; //0 is eCheck, 1 is CreditCard
    private CheckBox savePaymentCheckBox;
    /**
     * Never used here except to forward to the confirmation screen.
     */
    private String accessToken;
    /**
     * Optional; notified only after a successful server save, just before this fragment is popped.
     */
    private CompletionListener resultCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds both forms, filters them by the organization's accepted methods, then configures
        // the save checkbox according to the guest, login, tab and recurring state.
        View view = inflater.inflate(R.layout.fragment_add_new_payment_method, container, false);
        paymentApi = MiscUtils.createService(SavedPaymentMethodApi.class);
        creditCardButton = view.findViewById(R.id.credit_card_information);
        eCheckButton = view.findViewById(R.id.electronic_check_information);
        paymentInfoSwitcher = view.findViewById(R.id.payment_information_header);

        // The eCheck form must be added first so it sits at index 0 and the credit card form at
        // index 1; the removeViewAt and setDisplayedChild calls below depend on that order.
        addECheckLayout(paymentInfoSwitcher, container);
        addCreditCardLayout(paymentInfoSwitcher, container);

        //default always starts as eCheck
        paymentMethodType = 0;

        if(organization != null) {
            Organization org = organization.getAttributes();
            boolean hasCreditCard = false;
            boolean hasECheck = false;
            // Matching is case-insensitive, so "CreditCard" and "creditcard" both count; eCheck
            // variants are ignored for Canadian organizations, so such an organization can end up
            // with credit card only.
            for(int i = 0; i < org.getAcceptedPaymentMethods().size(); i++) {
                String methodType = org.getAcceptedPaymentMethods().get(i);
                if(methodType.toLowerCase().equals("creditcard")) {
                    hasCreditCard = true;
                } else if(!org.isCanadian() && //canadian orgs do not have echecks
                        (methodType.toLowerCase().equals("echeck") ||
                                methodType.toLowerCase().equals("electroniccheck") ||
                                methodType.toLowerCase().equals("bankaccount"))) {
                    hasECheck = true;
                }
            }

            // Starts with the US fee text, and only the credit-card-only branch below replaces it
            // with the Canadian text.
            TextView feeTv = view.findViewById(R.id.encourage_echeck_textview);
            feeTv.setText(R.string.fee_information_us);

            // If the organization accepts no card, the card form at index 1 is removed and eCheck
            // is forced; this branch also wins when neither method matched. With one form left,
            // both toggle buttons are hidden.
            if(!hasCreditCard) {
                paymentInfoSwitcher.removeViewAt(1);
                creditCardButton.setVisibility(View.GONE);
                eCheckButton.setVisibility(View.GONE);
                paymentMethodType = 0;
            } else if(!hasECheck) {
                paymentInfoSwitcher.removeViewAt(0);
                creditCardButton.setVisibility(View.GONE);
                eCheckButton.setVisibility(View.GONE);
                paymentMethodType = 1;
                //show the Canadian fee information instead
                feeTv.setText(R.string.fee_information_canada);
            }

            // With a known organization the country comes from the organization itself, so the
            // spinner is never shown.
            creditCardCountry.setVisibility(View.GONE);
        }

        savePaymentCheckBox = view.findViewById(R.id.save_payment_method_checkbox);
        // Any change of the checkbox asks the tab manager to refresh the title area, since
        // getMenuResId reads this same checkbox to choose between the save and cannot-save menus.
        savePaymentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                TabFragmentManager.getInstance().updateTitle();
            }
        });

        // Hidden saving (guest, logged out or tab 1) makes isShown false for the checkbox, which
        // the validators treat as "save"; recurring donations lock the box checked so the method
        // is always saved.
        TextView recurringRequiredTextView = view.findViewById(R.id.recurring_requires_saved_method);

        //do not allow saved payments for guest checkouts, when not logged in, or on tab 1
        if(isGuestCheckout || !isLoggedIn || TabFragmentManager.getInstance().getCurrentTab() == 1) {
            LinearLayout saveMethodLayout = view.findViewById(R.id.save_payment_method_layout);
            saveMethodLayout.setVisibility(View.GONE);
            recurringRequiredTextView.setVisibility(View.GONE);
        } else if(recurringData != null && recurringData.getIsRecurring()) {
            // Checked and disabled, the box cannot be cleared, so a recurring donation always
            // takes the server save path in the validators.
            savePaymentCheckBox.setChecked(true);
            savePaymentCheckBox.setEnabled(false);
            recurringRequiredTextView.setVisibility(View.VISIBLE);
        } else {
            // Tapping the label text toggles the checkbox as well, which in turn fires the title
            // refresh listener.
            TextView saveCheckBoxText = view.findViewById(R.id.save_payment_method_text);
            saveCheckBoxText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isChecked = savePaymentCheckBox.isChecked();
                    savePaymentCheckBox.setChecked(!isChecked);
                }
            });

            recurringRequiredTextView.setVisibility(View.GONE);
        }

        onViewsBound();
        return view;
    }

    private void setAccountTypePlaceholder(int accountTypePlaceholder) {
        setSpinnerAdapter(eCheckAccountType, accountTypePlaceholder, R.layout.spinner_account_type_not_selected);
    }

    private void setCountryPlaceholder(int countryPlaceholder) {
        setSpinnerAdapter(creditCardCountry, countryPlaceholder, R.layout.spinner_country_not_selected);
    }

    /**
     * Wraps a plain array adapter from the given string array resource in a HeaderSpinnerAdapter,
     * which receives the layout id for the not-selected state.
     */
    private void setSpinnerAdapter(Spinner spinnerToAdapt, int placeholder, int layoutWithoutSelection) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), placeholder, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        HeaderSpinnerAdapter headerSpinnerAdapter =
                new HeaderSpinnerAdapter(adapter, layoutWithoutSelection, getContext());
        spinnerToAdapt.setAdapter(headerSpinnerAdapter);
    }

    /**
     * Inflates the card form, binds its fields, prefills the expiry and attaches it as the second
     * switcher child.
     */
    private void addCreditCardLayout(ViewAnimator payInfoSwitcher, ViewGroup container) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View creditCardSwitcherView = inflater.inflate(R.layout.credit_card_info, container, false);

        creditCardNameLayout = creditCardSwitcherView.findViewById(R.id.credit_card_name_layout);
        creditCardName = creditCardSwitcherView.findViewById(R.id.credit_card_name);
        creditCardNumberLayout = creditCardSwitcherView.findViewById(R.id.credit_card_number_layout);
        creditCardNumber = creditCardSwitcherView.findViewById(R.id.credit_card_number);

        // The watcher formats the typed number; submitCreditCard later strips all whitespace, so
        // any grouping spaces never reach the server.
        GroupedInputFormatWatcher formatWatcher = new GroupedInputFormatWatcher(creditCardNumber);
        creditCardNumber.addTextChangedListener(formatWatcher);

        creditCardExpDateLayout = creditCardSwitcherView.findViewById(R.id.credit_card_exp_date_layout);
        creditCardExpDate = creditCardSwitcherView.findViewById(R.id.credit_card_exp_date);
        // Prefills the current month as "MM/yyyy"; submitCreditCard and buildGuestCreditCardData
        // rely on this shape, reading the month from characters 0 to 2 and the year from index 3
        // on.
        SimpleDateFormat format = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
        creditCardExpDate.setText(format.format(new Date()));
        // Clicks on the expiry field are handled by onClick, which opens the month/year picker.
        creditCardExpDate.setOnClickListener(this);
        creditCardCvvLayout = creditCardSwitcherView.findViewById(R.id.credit_card_cvv_layout);
        creditCardCvv = creditCardSwitcherView.findViewById(R.id.credit_card_cvv);
        creditCardNickNameLayout = creditCardSwitcherView.findViewById(R.id.credit_card_nick_name_layout);
        creditCardNickName = creditCardSwitcherView.findViewById(R.id.credit_card_nick_name);
        creditCardCountryError = creditCardSwitcherView.findViewById(R.id.credit_card_country_error);
        creditCardCountry = creditCardSwitcherView.findViewById(R.id.credit_card_country);
        setCountryPlaceholder(R.array.credit_card_country);

        if(isGuestCheckout || !isLoggedIn) { //do not display nick name for guests
            creditCardNickNameLayout.setVisibility(View.GONE);
        }

        // Added after the eCheck form, so this becomes child index 1.
        payInfoSwitcher.addView(creditCardSwitcherView);
    }

    /**
     * Inflates the eCheck form, binds its fields and attaches it as the first switcher child.
     */
    private void addECheckLayout(ViewAnimator payInfoSwitcher, ViewGroup container) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View eCheckSwitcherView = inflater.inflate(R.layout.electronic_check_info, container, false);

        eCheckAccountNameLayout = eCheckSwitcherView.findViewById(R.id.e_check_account_name_layout);
        eCheckAccountName = eCheckSwitcherView.findViewById(R.id.e_check_account_name);
        eCheckRoutingNumberLayout = eCheckSwitcherView.findViewById(R.id.e_check_routing_number_layout);
        eCheckRoutingNumber = eCheckSwitcherView.findViewById(R.id.e_check_routing_number);
        eCheckAccountNumberLayout = eCheckSwitcherView.findViewById(R.id.e_check_account_number_layout);
        eCheckAccountNumber = eCheckSwitcherView.findViewById(R.id.e_check_account_number);
        eCheckNickNameLayout = eCheckSwitcherView.findViewById(R.id.e_check_nick_name_layout);
        eCheckNickName = eCheckSwitcherView.findViewById(R.id.e_check_nick_name);

        // The country spinner stays hidden with its first entry selected, so the eCheck country
        // always comes from that first array entry.
        eCheckCountry = eCheckSwitcherView.findViewById(R.id.e_check_country);
        ArrayAdapter<CharSequence> eCheckCountryAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.e_check_country, android.R.layout.simple_spinner_item);
        eCheckCountry.setVisibility(View.GONE);
        eCheckCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eCheckCountry.setAdapter(eCheckCountryAdapter);
        eCheckCountry.setSelection(0);

        eCheckAccountTypeError = eCheckSwitcherView.findViewById(R.id.e_check_account_type_error);
        eCheckAccountType = eCheckSwitcherView.findViewById(R.id.e_check_account_type);
        setAccountTypePlaceholder(R.array.checking_account_type);

        if(isGuestCheckout || !isLoggedIn) { //do not display nick name for guests
            eCheckNickNameLayout.setVisibility(View.GONE);
        }

        // Added first, so this becomes child index 0 and is the child the switcher shows
        // initially.
        payInfoSwitcher.addView(eCheckSwitcherView);
    }

    /**
     * Tab 1 always gets the add menu. Elsewhere, guests, logged-out users, or a visible but
     * unchecked save box get the cannot-save menu; otherwise the add menu.
     */
    @Override
    public int getMenuResId() {
        if(TabFragmentManager.getInstance().getCurrentTab() == 1) {
            return R.menu.menu_add_new_payment_add;
        }

        //show the cannot-save menu for guests, when not logged in, or when saving is unchecked
        if(isGuestCheckout || !isLoggedIn ||
                (savePaymentCheckBox.isShown() && !savePaymentCheckBox.isChecked())) {
            // Note that a hidden checkbox (isShown false) never triggers this menu on its own.
            return R.menu.menu_add_new_payment_cannot_save;
        }

        return R.menu.menu_add_new_payment_add;
    }

    @Override
    public String getScreenName() {
        return App.getAppContext().getString(R.string.add_payment_method);
    }

    /**
     * Only the add button triggers validation; the menu item falls through to the base handling in
     * every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.add_new_payment_add_button) {
            if (paymentMethodType == 1) { //credit card
                validateCreditCardForm();
            } else { //echeck
                validateECheckForm();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When a valid token exists during guest checkout, the user has signed in elsewhere, so the
     * flow is reset to the root of tab 0 with a notice.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!MiscUtils.isTokenExpired(getContext())) {
            //backup if guest checkout has now been registered
            if(isGuestCheckout) {
                Toast.makeText(getContext(), getString(R.string.backing_up_due_to_login),
                        Toast.LENGTH_LONG).show();
                TabFragmentManager.getInstance().popToRoot(0);
            }
        }
    }

    /**
     * Runs on every start, so the bearer token is re-read and the picker year is reset to -1 each
     * time the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        userToken = MiscUtils.getAccessToken(getContext());
        expirationYear = -1;

        creditCardButton.setOnClickListener(this);
        eCheckButton.setOnClickListener(this);
    }

    private void showCountryError() {
        creditCardCountryError.setVisibility(View.VISIBLE);
    }

    private void showAccountTypeError() {
        eCheckAccountTypeError.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the inline errors on both forms, whichever is shown, so switching forms or
     * revalidating starts fresh.
     */
    private void clearErrors() {
        eCheckAccountNameLayout.setError(null);
        eCheckRoutingNumberLayout.setError(null);
        eCheckAccountNumberLayout.setError(null);
        eCheckNickNameLayout.setError(null);

        creditCardNameLayout.setError(null);
        creditCardNumberLayout.setError(null);
        creditCardExpDateLayout.setError(null);
        creditCardCvvLayout.setError(null);
        creditCardNickNameLayout.setError(null);

        creditCardCountryError.setVisibility(View.GONE);
        eCheckAccountTypeError.setVisibility(View.GONE);
    }

    /**
     * Returns true when the field is empty after trimming, so results can be OR-ed into a hasError
     * flag; for example, "   " counts as empty and gets the required-field error.
     */
    private boolean validateRequiredField(TextInputLayout layout) {
        String textString = layout.getEditText().getText() != null ?
                layout.getEditText().getText().toString().trim() : "";
        if (textString.equals("")) {
            layout.setError(getString(R.string.field_required));
            return true;
        }
        return false;
    }

    /**
     * Checks all required eCheck fields so every error shows at once, then saves to the server or
     * opens the confirmation screen.
     */
    private void validateECheckForm() {
        clearErrors();

        boolean hasError = false;
        hasError |= validateRequiredField(eCheckAccountNumberLayout);
        hasError |= validateRequiredField(eCheckAccountNameLayout);
        hasError |= validateRequiredField(eCheckRoutingNumberLayout);

        // An unselected account type yields a null or empty item, shown as a separate error text
        // since a spinner has no input layout.
        if(eCheckAccountType.getSelectedItem() == null || eCheckAccountType.getSelectedItem().toString().equals("")) {
            showAccountTypeError();
            hasError = true;
        }

        if (!hasError) {
            // Saves only for a logged-in non-guest whose save box is hidden or checked; everyone
            // else goes straight to confirmation with the raw details.
            if(!isGuestCheckout && isLoggedIn &&
                    (!savePaymentCheckBox.isShown() || savePaymentCheckBox.isChecked())) {
                submitECheck();
            } else { //guest checkouts get confirmation automatically - normal checkouts get confirmation if opted
                openConfirmation(false);
            }
        }
    }

    /**
     * Returns true and shows a message when the selected card country disagrees with the
     * organization's country, for example a Canadian organization with "United States" selected.
     */
    private boolean validateCountryMatch() {
        //nothing to compare without a selected country
        Object selectedCountry = creditCardCountry.getSelectedItem();
        if(selectedCountry == null) {
            return false;
        }

        //only compare when the organization is known and saving is unchecked
        if(organization == null || !savePaymentCheckBox.isShown() || savePaymentCheckBox.isChecked()) {
            return false;
        }

        boolean canadianOrg = organization.getAttributes().isCanadian();
        // The match is on the exact display string "United States"; any other selection counts as
        // non-US.
        boolean usaSelected = creditCardCountry.getSelectedItem().toString().equals("United States");

        if(canadianOrg && usaSelected) {
            showMessage(R.string.error_usa_payment_canadian_church);
            return true;
        } else if(!canadianOrg && !usaSelected) {
            showMessage(R.string.error_canadian_payment_usa_church);
            return true;
        }

        return false;
    }

    /**
     * Validates the card form, collecting all errors before deciding, then saves to the server or
     * opens confirmation under the same rule as the eCheck form.
     */
    private void validateCreditCardForm() {
        clearErrors();

        boolean hasError = false;
        // A CVV shorter than 3 characters is invalid; if it is empty, the required check below
        // replaces this message with the required-field one.
        if(creditCardCvv.getText().length() < 3) {
            creditCardCvvLayout.setError(getString(R.string.cvv_invalid));
            hasError = true;
        }

        hasError |= validateRequiredField(creditCardNameLayout);
        hasError |= validateRequiredField(creditCardCvvLayout);
        hasError |= validateRequiredField(creditCardExpDateLayout);
        hasError |= validateRequiredField(creditCardNumberLayout);

        // The country must be chosen only when no organization is set, because otherwise the
        // country comes from the organization.
        if(organization == null && creditCardCountry.getSelectedItem() == null) {
            showCountryError();
            hasError = true;
        }

        if(organization == null) {
            hasError |= validateCountryMatch();
        }

        if(!hasError) {
            //guest checkouts get confirmation automatically - normal checkouts get confirmation if opted
            if(!isGuestCheckout && isLoggedIn &&
                    (!savePaymentCheckBox.isShown() || savePaymentCheckBox.isChecked())) {
                // Taken only by a logged-in non-guest whose save box is hidden or checked;
                // otherwise the details go to confirmation unsaved.
                submitCreditCard();
            } else {
                openConfirmation(true);
            }
        }
    }

    /**
     * Posts the eCheck as a JSON:API saved-payment-methods resource with the user's bearer token,
     * then pops back on success.
     */
    private void submitECheck() {
        createProgressDialogRes(R.string.saving);
        // Falls back to "USA" when the hidden spinner has no item; toCountryCode maps "United
        // States" to the same code.
        String selectedCountry = "USA";
        if(eCheckCountry.getSelectedItem() != null) {
            selectedCountry = eCheckCountry.getSelectedItem().toString();
        }

        //build object to submit
        JsonObject addParameter = new JsonObject();
        // The body has the shape data then type plus attributes, as JSON:API expects; field values
        // are trimmed except the account type, which is taken as the spinner text.
        JsonObject dataElem = new JsonObject();
        dataElem.addProperty("type", "saved-payment-methods");
        JsonObject attribsElem = new JsonObject();
        attribsElem.addProperty("kind", "ElectronicCheck");
        attribsElem.addProperty("name-on-card", eCheckAccountName.getText().toString().trim());
        attribsElem.addProperty("account-type", eCheckAccountType.getSelectedItem().toString());
        attribsElem.addProperty("routing-number", eCheckRoutingNumber.getText().toString().trim());
        attribsElem.addProperty("account-number", eCheckAccountNumber.getText().toString().trim());
        attribsElem.addProperty("country-of-use", toCountryCode(selectedCountry));
        attribsElem.addProperty("nickname", eCheckNickName.getText().toString().trim());
        dataElem.add("attributes", attribsElem);
        addParameter.add("data", dataElem);

        // The eCheck path uses savePaymentMethod, while the card path uses addPaymentMethod, with
        // identical headers.
        Call<AGCallback<PaymentMethod>> addMethodCallback = paymentApi.savePaymentMethod(addParameter,
                ApiConfig.getJsonApiContentTypeUtf8(),
                ApiConfig.getJsonApiContentType(),
                ApiConfig.getClientId(),
                MiscUtils.getLanguageCode(),
                ApiConfig.getClientSecret(),
                MiscUtils.toBearerHeader(userToken));
        addMethodCallback.enqueue(new Callback<AGCallback<PaymentMethod>>() {
            @Override
            public void onResponse(Call<AGCallback<PaymentMethod>> call, Response<AGCallback<PaymentMethod>> response) {

                // Success needs a 2xx response with a body and data; a 401 goes to the shared
                // unauthorized handling, and anything else shows the server error.
                if(!response.isSuccessful() || response.body() == null || response.body().getData() == null) {
                    if(response.code() == 401) {
                        MiscUtils.handleUnauthorized(getContext());
                    } else {
                        showResponseError(R.string.error_adding_new_payment_method, response);
                    }
                } else {
                    onPaymentMethodSaved();
                }

                // The dialog is dismissed after the response is handled, for success and error
                // alike.
                dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<AGCallback<PaymentMethod>> call, Throwable t) {
                dismissProgressDialog();
                showThrowableError(R.string.error_adding_new_payment_method, t);
            }
        });
    }

    /**
     * Posts the card as a JSON:API saved-payment-methods resource; the country comes from the
     * organization when set, else from the spinner.
     */
    private void submitCreditCard() {
        createProgressDialogRes(R.string.saving);

        //build object to submit
        JsonObject addParameter = new JsonObject();
        JsonObject dataElem = new JsonObject();
        dataElem.addProperty("type", "saved-payment-methods");
        JsonObject attribsElem = new JsonObject();
        attribsElem.addProperty("kind", "CreditCard");
        attribsElem.addProperty("name-on-card", creditCardName.getText().toString().trim());
        // All whitespace is removed, so "4111 1111 1111 1111" is sent as "4111111111111111".
        String cardNumber = creditCardNumber.getText().toString().replaceAll("\\s", "");
        attribsElem.addProperty("card-number", cardNumber);
        attribsElem.addProperty("security-code", creditCardCvv.getText().toString());
        String expDateString = creditCardExpDate.getText().toString();
        // Assumes the "MM/yyyy" text set at build time or by the picker, e.g. "07" and the
        // four-digit year.
        attribsElem.addProperty("expiration-month", expDateString.substring(0, 2));
        attribsElem.addProperty("expiration-year", creditCardExpDate.getText().toString().trim().substring(3));

        // Country resolution order: the organization's country if set ("Canada" or the "USA"
        // default), else the spinner selection, else "USA".
        String countryString = "USA";
        if(organization != null) {
            if(organization.getAttributes().isCanadian()) {
                countryString = "Canada";
            }
        } else if(creditCardCountry.getSelectedItem() != null) {
            countryString = creditCardCountry.getSelectedItem().toString();
        }

        attribsElem.addProperty("country-of-use", toCountryCode(countryString));
        attribsElem.addProperty("nickname", creditCardNickName.getText().toString().trim());
        dataElem.add("attributes", attribsElem);
        addParameter.add("data", dataElem);

        Call<AGCallback<PaymentMethod>> addMethodCallback = paymentApi.addPaymentMethod(addParameter,
                ApiConfig.getJsonApiContentTypeUtf8(),
                ApiConfig.getJsonApiContentType(),
                ApiConfig.getClientId(),
                MiscUtils.getLanguageCode(),
                ApiConfig.getClientSecret(),
                MiscUtils.toBearerHeader(userToken));
        addMethodCallback.enqueue(new Callback<AGCallback<PaymentMethod>>() {
            @Override
            public void onResponse(Call<AGCallback<PaymentMethod>> call, Response<AGCallback<PaymentMethod>> response) {
                // Here the dialog is dismissed before handling, the reverse order of the eCheck
                // callback.
                dismissProgressDialog();
                if(!response.isSuccessful() || response.body() == null || response.body().getData() == null) {
                    if (response.code() == 401) {
                        MiscUtils.handleUnauthorized(getContext());
                    } else {
                        showResponseError(R.string.error_adding_new_payment_method, response);
                    }
                } else {
                    onPaymentMethodSaved();
                }
            }

            @Override
            public void onFailure(Call<AGCallback<PaymentMethod>> call, Throwable t) {
                dismissProgressDialog();
                showThrowableError(R.string.error_adding_new_payment_method, t);
            }
        });
    }

    /**
     * Notifies the host before popping, so the callback still runs while this fragment is on the
     * stack.
     */
    private void onPaymentMethodSaved() {
        if(resultCallback != null) {
            resultCallback.onComplete();
        }
        TabFragmentManager.getInstance().popCurrentFragment();
    }

    /**
     * Hands the unsaved method to the confirmation screen on tab 0, together with the donation
     * data passed into this fragment.
     */
    private void openConfirmation(boolean isCreditCard) {
        DonationConfirmationFragment fragment = new DonationConfirmationFragment();
        fragment.setOrganization(organization);
        fragment.setEnvelopesAndTotal(paymentGroups, donationSummary);
        fragment.setRecurringDonationData(recurringData);
        fragment.setAccessToken(accessToken);
        fragment.setGuest(isGuestCheckout);
        // A user who is not logged in is flagged as registered but unverified, even on a guest
        // checkout.
        fragment.setRegisteredButUnverified(!isLoggedIn);
        fragment.setPaymentMethodDisplayName(getLastFourDigits(isCreditCard));
        fragment.setPaymentMethodKind(isCreditCard ? "creditcard" : "echeck");
        fragment.setHasSavedPaymentMethod(false);
        fragment.setGuestPaymentMethodData(isCreditCard ? buildGuestCreditCardData() : buildGuestECheckData());
        TabFragmentManager.getInstance().pushFragment(0, fragment);
    }

    /**
     * Copies the card fields as typed, unlike submitCreditCard, which trims the name and strips
     * spaces from the number.
     */
    private GuestPaymentMethodData buildGuestCreditCardData() {
        GuestPaymentMethodData guestData = new GuestPaymentMethodData();
        guestData.setGuestPaymentType("card");
        guestData.setGuestNameOnCard(creditCardName.getText().toString());
        guestData.setGuestCardNumber(creditCardNumber.getText().toString());
        guestData.setGuestSecurityCode(creditCardCvv.getText().toString());
        String expDateString = creditCardExpDate.getText().toString();
        guestData.setGuestExpirationMonth(expDateString.substring(0, 2));
        guestData.setGuestExpirationYear(expDateString.substring(3));


        // With an organization set, the country comes from the organization, not the spinner.
        boolean hasOrganization = organization != null;
        // With an organization the country code is set directly; without one the spinner must hold
        // an item, which validateCreditCardForm requires in that case.
        if(hasOrganization) {
            if(organization.getAttributes().isCanadian()) {
                guestData.setGuestCountryOfUse("Canada");
            } else {
                guestData.setGuestCountryOfUse("USA");
            }
        } else {
            guestData.setGuestCountryOfUse(toCountryCode(creditCardCountry.getSelectedItem().toString()));
        }


        guestData.setGuestNickName(creditCardNickName.getText().toString());
        return guestData;
    }

    /**
     * Copies the eCheck fields as typed; the account type must be selected, which
     * validateECheckForm requires before this is reached.
     */
    private GuestPaymentMethodData buildGuestECheckData() {
        GuestPaymentMethodData guestData = new GuestPaymentMethodData();
        guestData.setGuestPaymentType("eCheck");
        guestData.setGuestNameOnCard(eCheckAccountName.getText().toString());
        guestData.setGuestAccountNumber(eCheckAccountNumber.getText().toString());
        guestData.setGuestRoutingNumber(eCheckRoutingNumber.getText().toString());
        guestData.setGuestAccountType(eCheckAccountType.getSelectedItem().toString());

        // Same "USA" fallback as submitECheck for the hidden country spinner.
        String selectedCountry = "USA";
        if(eCheckCountry.getSelectedItem() != null) {
            selectedCountry = eCheckCountry.getSelectedItem().toString();
        }

        guestData.setGuestCountryOfUse(toCountryCode(selectedCountry));

        guestData.setGuestNickName(eCheckNickName.getText().toString());
        return guestData;
    }

    /**
     * Takes the last four characters of the raw field text, or the whole text if shorter, and
     * formats it with the shared masking helper for display.
     */
    private String getLastFourDigits(boolean isCreditCard) {
        String number;
        if(isCreditCard) {
            number = creditCardNumber.getText().toString();
        } else {
            number = eCheckAccountNumber.getText().toString();
        }

        String lastFour;
        // For example "123456789" gives "6789" and "12" stays "12".
        if(number.length() >= 4) {
            lastFour = number.substring(number.length() - 4);
        } else {
            lastFour = number;
        }

        return MiscUtils.formatMaskedNumber(isCreditCard, null, lastFour);
    }

    /**
     * Only "United States" is rewritten, to "USA"; "Canada" and "USA" pass through unchanged.
     */
    private String toCountryCode(String countryName) {
        if(countryName.equals("United States")) {
            return "USA";
        }

        return countryName;
    }

    /**
     * Handles the two form toggle buttons and the expiry field, all registered with this fragment
     * as the listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.electronic_check_information:
                // The guard means toggling does nothing once onCreateView has removed one form;
                // the buttons are hidden then as well.
                if (paymentInfoSwitcher.getChildCount() > 1) {
                    paymentInfoSwitcher.setDisplayedChild(0);
                    paymentMethodType = 0;
                    clearErrors();
                    onViewsBound();
                }
                break;
            case R.id.credit_card_information:
                if (paymentInfoSwitcher.getChildCount() > 1) {
                    paymentInfoSwitcher.setDisplayedChild(1);
                    paymentMethodType = 1;
                    clearErrors();
                    onViewsBound();
                }
                break;
            case R.id.credit_card_exp_date:
                MonthYearPickerDialog monthPicker = new MonthYearPickerDialog();
                // Presets the picker with the last chosen year and month, which are -1 and the int
                // default until the user picks.
                monthPicker.setUpdatedMonthYear(expirationYear, expirationMonth);
                monthPicker.setListener(new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        expirationYear = year;
                        expirationMonth = month;
                        // Writes the picked value back as zero-padded "MM/year", e.g. month 7
                        // becomes "07/" followed by the year, keeping the shape the substring
                        // reads depend on.
                        String monthText = String.format(Locale.getDefault(), "%02d", month) + "/" + year;
                        creditCardExpDate.setText(monthText);
                    }
                });
                monthPicker.show(getActivity().getFragmentManager(), "MonthYearPickerDialog");
                break;
        }
    }

    /**
     * Must be called before the view is created for the layout, nickname and checkbox decisions to
     * use it.
     */
    public void setLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
    }

    private void onViewsBound() {

    }

    /**
     * Must be set before the view is created; onCreateView reads it to filter the forms.
     */
    public void setOrganization(AGItem<Organization> organization) {
        this.organization = organization;
    }

    /**
     * Only stored and forwarded to the confirmation screen.
     */
    public void setPaymentGroups(List<PaymentInfoGroup> paymentGroups, String donationSummary) {
        this.paymentGroups = paymentGroups;
        this.donationSummary = donationSummary;
    }

    public void setRecurringData(RecurringDonationData recurringData) {
        this.recurringData = recurringData;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Called only after a successful server save, never on the confirmation path.
     */
    public void setResultCallback(CompletionListener resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Must be set before the view is created; it also makes onResume back out once a valid token
     * appears.
     */
    public void setGuestCheckout(boolean isCheckingOut) {
        isGuestCheckout = isCheckingOut;
    }
}
