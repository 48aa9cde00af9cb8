/*
 * Shows a read-only summary of a donation and sends it to the payment API when the user confirms.
 * The caller fills the fragment through its setters before the view is built. onCreateView then
 * binds the views, decides whether to offer recurring options and which fee note to show, draws
 * one section per envelope group and requests the user's profile. The confirm button picks one of
 * three submissions (recurring, one-time payment method or saved method); each builds a JSON:API
 * body from the categories that have an amount. A successful response puts a thank-you screen on
 * tab 0, and fields marked @State survive recreation through the companion saver.
 */
package org.cyvelix.adventistgiving.fragments.donate;

import androidx.core.content.ContextCompat;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evernote.android.state.State;
import com.evernote.android.state.bundlers.BundlerListParcelable;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.network.api.DateSelectionListener;
import app.network.api.NonRecurringPaymentApi;
import app.network.api.RecurringPaymentApi;
import app.network.api.UserApi;
import ui.base.BaseFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.customclasses.GuestPaymentMethodData;
import org.cyvelix.adventistgiving.json.AGCallback;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.NonRecurringDonation;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.json.RecurringDonation;
import org.cyvelix.adventistgiving.json.UserAttributes;
import org.cyvelix.adventistgiving.json.UserData;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.DatePickerFragment;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.cyvelix.adventistgiving.models.PaymentInfoCategory;
import org.cyvelix.adventistgiving.models.PaymentInfoGroup;
import org.cyvelix.adventistgiving.models.RecurringDonationData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles clicks for the confirm button, the recurring date field and the recurring label. All
 * three are registered in onCreateView, and onClick branches on the view id.
 */
public class DonationConfirmationFragment extends BaseFragment implements View.OnClickListener {
  public AGItem<Organization> organization;

  private LinearLayout recurringLayout, recurringContentLayout;
  private LinearLayout titheEnvelopeLayout;

  private Spinner frequencySpinner;
  /**
   * Position in the frequency spinner. It starts at the second entry and is replaced by the
   * recurring data's frequency when that data is supplied.
   */
  @State
  public int selectedRecurringFrequencyIndex = 1;
  /**
   * Lower-case period code sent as the recurring period. submitDonation sets it from the spinner
   * label.
   */
  @State
  public String selectedRecurringFrequency;
  /**
   * Start date text taken from the date input on submit. onCreateView seeds it from the recurring
   * data when that data is present.
   */
  @State
  public String selectedRecurringDate;

  private EditText recurringDateInput;

  /**
   * The last date picked, kept so the picker can reopen on it. onCreateView sets the year to -1 to
   * mean nothing picked yet, and the month holds the zero-based value the picker reports.
   */
  @State
  public int mUpdatedRecurringYear;
  @State
  public int mUpdatedRecurringMonth;
  @State
  public int mUpdatedRecurringDay;

  private CheckBox recurringCheckBox;

  private TextView nameView, addressView, address2View, cityStateZipView, countryView, paymentMethodView, recurringDonationTextView;
  private TextView churchNameView;
  private TextView echeckNoteView;

  /**
   * Display text of the total. It is shown in the total field and passed to the thank-you screen,
   * but the amounts actually charged come from the categories.
   */
  @State
  public String mTotal;

  /**
   * Whether to submit as recurring. It is read from the checkbox on confirm and forced to false
   * whenever recurring is not offered.
   */
  @State
  public boolean mIsRecurring = false;
  @State
  public boolean mIsGuest = false;
  /**
   * A registered but unverified user gets no recurring option here and is sent down the
   * one-time-method path on submit.
   */
  @State
  public boolean mIsRegisteredButUnverified = false;
  @State
  public boolean mHasSavedPaymentMethod = false;
  /**
   * These three are filled from a successful recurring-payment response. They reach the thank-you
   * screen only for a successful recurring donation.
   */
  @State
  public double mDonationAmount = 0.;

  @State
  public String mStartChargeDate = "";
  @State
  public String mNextChargeDate = "";

  /**
   * An empty value means unset, and onCreateView then loads the stored token. The token is sent as
   * a bearer header on every request.
   */
  @State
  public String mAccessToken = "";

  /**
   * Envelope groups with their categories. This list is the source for both the on-screen rows and
   * the line items sent.
   */
  @State(BundlerListParcelable.class)
  public List<PaymentInfoGroup> mEnvelopesConfirmationData = new ArrayList<>();

  /**
   * Rebuilt on every submit from the categories whose money input is non-empty.
   */
  @State(BundlerListParcelable.class)
  public List<PaymentInfoCategory> donatingCategories = new ArrayList<>();

  /**
   * Set when a one-time payment method was entered. Its presence sends a non-recurring donation
   * down the one-time-method path, even for a signed-in user.
   */
  @State
  public GuestPaymentMethodData mGuestPaymentMethodData;

  /**
   * Optional preset for the recurring options. When it is null, the screen starts with recurring
   * off.
   */
  @State
  public RecurringDonationData mRecurringDonationData;

  // saved payment method data
  @State
  public String paymentMethodId, mLoggedInPaymentDigits;

  /**
   * Display name and kind of the chosen method. The kind must be non-null before the view is
   * built, because onCreateView lower-cases it to choose the fee note.
   */
  @State
  public String mPaymentMethodDisplayName, mPaymentMethodKind;
  /**
   * Tells the thank-you screen whether a saved method is a card. It is used only when the donor is
   * neither a guest nor unverified.
   */
  @State
  public boolean mLoggedInPayingWithCreditCard;

  private Button confirmButton;

  /**
   * Created in onCreateView by MiscUtils.createService, so these services exist only once the view
   * has been built.
   */
  private UserApi userApi;
  private RecurringPaymentApi recurringApi;
  private NonRecurringPaymentApi paymentApi;

  public DonationConfirmationFragment() {
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      // Shows the progress dialog first, and each submission's callbacks dismiss it. The checkbox
      // state is copied into mIsRecurring here because submitDonation branches on that field.
      case R.id.confirm_donation_button:
        createProgressDialog(getString(R.string.processing_donation));
        mIsRecurring = recurringCheckBox.isChecked();
        submitDonation();
        break;

      case R.id.confirmation_recurring_date:
        // Reopens on the last picked date when there is one. A year of -1 means nothing has been
        // picked since the view was built.
        DatePickerFragment picker = new DatePickerFragment();
        if (mUpdatedRecurringYear != -1) {
          picker.setInitialDate(mUpdatedRecurringYear,
              mUpdatedRecurringMonth,
              mUpdatedRecurringDay);
        }
        picker.setListener(new DateSelectionListener() {
          @Override
          public void onDateSelected(int year, int month, int day) {
            // store these values for next time
            mUpdatedRecurringYear = year;
            mUpdatedRecurringMonth = month;
            mUpdatedRecurringDay = day;

            String y = Integer.toString(year);

            String m, d;
            // The picker's month is zero-based, so one is added, and both parts are padded to two
            // digits. For example, month 2 and day 7 become 03 and 07, giving text in the same
            // yyyy-MM-dd form as the default set in setupRecurringOptions.
            m = String.format(Locale.getDefault(), "%02d", month + 1);
            d = String.format(Locale.getDefault(), "%02d", day);

            recurringDateInput.setText(y + "-" + m + "-" + d);
          }
        });
        picker.show(getFragmentManager(), "datePicker");
        break;

      // Tapping the label flips the checkbox, which fires its change listener and so shows or
      // hides the recurring details.
      case R.id.confirmation_recurring_donation_text:
        boolean isChecked = recurringCheckBox.isChecked();
        recurringCheckBox.setChecked(!isChecked);
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_confirm_donation, container, false);

    churchNameView = v.findViewById(R.id.confirmation_church_name);

    nameView = v.findViewById(R.id.confirmation_name);
    addressView = v.findViewById(R.id.confirmation_address);
    address2View = v.findViewById(R.id.confirmation_address_2);
    cityStateZipView = v.findViewById(R.id.confirmation_city_state_zip);
    countryView = v.findViewById(R.id.confirmation_country);
    paymentMethodView = v.findViewById(R.id.confirmation_payment_method);
    echeckNoteView = v.findViewById(R.id.encourage_echeck);

    recurringCheckBox = v.findViewById(R.id.confirmation_recurring_donation_check);
    recurringDonationTextView = v.findViewById(R.id.confirmation_recurring_donation_text);
    recurringLayout = v.findViewById(R.id.confirmation_recurring_layout);
    recurringContentLayout = v.findViewById(R.id.confirmation_recurring_content_layout);
    frequencySpinner = v.findViewById(R.id.confirmation_recurring_frequency);
    recurringDateInput = v.findViewById(R.id.confirmation_recurring_date);

    titheEnvelopeLayout = v.findViewById(R.id.confirmation_tithe_envelope);

    totalInput = v.findViewById(R.id.confirmation_total);
    confirmButton = v.findViewById(R.id.confirm_donation_button);
    confirmButton.setOnClickListener(this);

    // Marks no date as picked yet, so the first time the picker opens it uses its own default.
    mUpdatedRecurringYear = -1;

    // The profile request's callbacks dismiss this dialog.
    showLoadingDialog();

    // Preset recurring data overrides the saved frequency index, date and recurring flag; without
    // it, recurring starts off.
    if (mRecurringDonationData != null) {
      selectedRecurringFrequencyIndex = mRecurringDonationData.getFrequency();
      selectedRecurringDate = mRecurringDonationData.getDate();
      mIsRecurring = mRecurringDonationData.getIsRecurring();
    } else {
      mIsRecurring = false;
    }

    recurringApi      = MiscUtils.createService(RecurringPaymentApi.class);
    userApi           = MiscUtils.createService(UserApi.class);
    paymentApi        = MiscUtils.createService(NonRecurringPaymentApi.class);

    // Keeps a token passed in through setAccessToken or restored from state. Only a null or empty
    // token is replaced with the stored one.
    if (mAccessToken == null || mAccessToken.equals("")) {
      mAccessToken = MiscUtils.getAccessToken(getContext());
    }

    churchNameView.setText(organization.getAttributes().getName());

    // For a one-time method, a non-blank nickname goes before the display name. For a saved
    // method, the display name is followed by its digits.
    if (mGuestPaymentMethodData != null) {
      if (mGuestPaymentMethodData.getGuestNickName().trim().equals("")) {
        paymentMethodView.setText(mPaymentMethodDisplayName);
      } else {
        paymentMethodView.setText(mGuestPaymentMethodData.getGuestNickName() + " " + mPaymentMethodDisplayName);
      }
    } else {
      paymentMethodView.setText(mPaymentMethodDisplayName + " " + mLoggedInPaymentDigits);
    }

    totalInput.setText(mTotal);

    TextView notRecurringWarning = v.findViewById(R.id.warning_not_recurring);
    // The warning shows only when recurring was requested by a registered but unverified user. The
    // next block then turns recurring off for that user.
    if (mIsRecurring && mIsRegisteredButUnverified)
      notRecurringWarning.setVisibility(View.VISIBLE);
    else
      notRecurringWarning.setVisibility(View.GONE);

    // Recurring is offered only to a signed-in, verified user with a saved method, because the
    // recurring request always references a saved payment method id.
    if (mIsGuest || mIsRegisteredButUnverified || !mHasSavedPaymentMethod) {
      recurringLayout.setVisibility(View.GONE);
      recurringContentLayout.setVisibility(View.GONE);
      mIsRecurring = false;
    } else {
      setupRecurringOptions();
    }

    // The title wording depends only on whether a saved method is in use.
    TextView payWithTitle = v.findViewById(R.id.pay_with_title_textview);
    if (mHasSavedPaymentMethod) {
      payWithTitle.setText(getString(R.string.pay_with_saved_payment_method));
    } else {
      payWithTitle.setText(getString(R.string.pay_with_payment_method));
    }

    // eCheck gets no fee note. Otherwise the US note shows if the organization is not Canadian and
    // lists echeck, electroniccheck or bankaccount among its accepted methods, compared in lower
    // case. For example, a non-Canadian organization accepting CreditCard and ElectronicCheck gets
    // the US note, while any Canadian organization gets the Canada note.
    if (mPaymentMethodKind.toLowerCase().equals("echeck")) {
      echeckNoteView.setVisibility(View.GONE);
    } else {
      Organization attrs = organization.getAttributes();
      boolean accepts_us_fees = false;
      for (int i=0; i<attrs.getAcceptedPaymentMethods().size(); i++) {
        String p_str = attrs.getAcceptedPaymentMethods().get(i);
        if (!p_str.toLowerCase().equals("creditcard") && !attrs.isCanadian()) {
          if (p_str.toLowerCase().equals("echeck")) {
            accepts_us_fees = true;
          } else if (p_str.toLowerCase().equals("electroniccheck")) {
            accepts_us_fees = true;
          } else if (p_str.toLowerCase().equals("bankaccount")) {
            accepts_us_fees = true;
          }
        }
      }

      if (accepts_us_fees == false) {
        echeckNoteView.setText(R.string.fee_information_canada);
      } else {
        echeckNoteView.setText(R.string.fee_information_us);
      }
    }

    // These two listeners share onClick with the confirm button.
    recurringDonationTextView.setOnClickListener(this);
    recurringDateInput.setOnClickListener(this);

    // The profile request runs asynchronously, while the envelope rows are built at once from
    // local data.
    loadUserProfile();
    addEnvelopeSections();

    return v;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // This screen has no menu items of its own, so every selection goes to the base class.
    boolean success = true;
    switch (item.getItemId()) {
      default:
        success = super.onOptionsItemSelected(item);
        break;
    }
    return success;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // A guest who has since signed in, shown by a token that has not expired, is sent back to the
    // root of tab 0. The pop is posted to a handler, so it runs after onResume returns rather than
    // during it.
    if (MiscUtils.isTokenExpired(getContext()) == false && mIsGuest) {
      Toast.makeText(getContext(), getString(R.string.backing_up_due_to_login), Toast.LENGTH_LONG).show();
      // post a stack-pop back to the tab's root
      final Handler h = new Handler();
      h.post(new Runnable() {
        @Override
        public void run() {
          TabFragmentManager.getInstance().popToRoot(0);
        }
      });
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public String getScreenName() {
    return App.getAppContext().getString(R.string.donation_confirmation);
  }

  @Override
  public int getMenuResId() {
    return R.menu.menu_empty;
  }

  /**
   * The setters below must be called before the view is built, because onCreateView reads the
   * values they set.
   */
  public void setAccessToken(String accessTokenKey) {
    mAccessToken = accessTokenKey;
  }

  public void setOrganization(AGItem<Organization> org) {
    organization = org;
  }

  public void setPaymentMethodKind(String kind) {
    mPaymentMethodKind = kind;
  }

  public void setPaymentMethodDisplayName(String name) {
    mPaymentMethodDisplayName = name;
  }

  public void setPaymentMethodId(String paymentMethodId) {
    this.paymentMethodId = paymentMethodId;
  }

  public void setLoggedInPaymentDigits(String digits) {
    mLoggedInPaymentDigits = digits;
  }

  public void setGuest(boolean isGuest) {
    mIsGuest = isGuest;
  }

  public void setRegisteredButUnverified(boolean registeredButUnverified) {
    mIsRegisteredButUnverified = registeredButUnverified;
  }

  public void setLoggedInPayingWithCreditCard(boolean payingWithCreditCard) {
    mLoggedInPayingWithCreditCard = payingWithCreditCard;
  }

  /**
   * The total is stored exactly as given; nothing here checks it against the envelope amounts.
   */
  public void setEnvelopesAndTotal(List<PaymentInfoGroup> envelopes, String total) {
    mEnvelopesConfirmationData = envelopes;
    mTotal                     = total;
  }

  public void setRecurringDonationData(RecurringDonationData data) {
    mRecurringDonationData = data;
  }

  public void setGuestPaymentMethodData(GuestPaymentMethodData data) {
    mGuestPaymentMethodData = data;
  }

  public void setHasSavedPaymentMethod(boolean hasSavedPaymentMethod) {
    mHasSavedPaymentMethod = hasSavedPaymentMethod;
  }

  private TextInputEditText totalInput;

  /**
   * Chooses the request in this order: recurring first; then the one-time-method path for guests,
   * unverified users or any entered one-time method; otherwise the saved method by id.
   */
  private void submitDonation() {
    if (mIsRecurring) {
      selectedRecurringDate = recurringDateInput.getText().toString();
      // Maps the spinner label to the API's period code; for example, Twice a month becomes
      // semimonthly. A label not listed in the switch is sent unchanged.
      selectedRecurringFrequency = frequencySpinner.getSelectedItem().toString();

      switch (selectedRecurringFrequency) {
        case "Weekly":
          selectedRecurringFrequency = "weekly";
          break;
        case "Every two weeks":
          selectedRecurringFrequency = "biweekly";
          break;
        case "Monthly":
          selectedRecurringFrequency = "monthly";
          break;
        case "Every two months":
          selectedRecurringFrequency = "bimonthly";
          break;
        case "Twice a month":
          selectedRecurringFrequency = "semimonthly";
          break;
        case "Quarterly":
          selectedRecurringFrequency = "quarterly";
          break;
        case "Yearly":
          selectedRecurringFrequency = "yearly";
          break;
      }

      submitRecurringDonation();


    } else if (mIsGuest || mIsRegisteredButUnverified || mGuestPaymentMethodData != null) {
      submitGuestDonation();
    } else {
      submitSavedPaymentDonation();
    }
  }

  /**
   * Sends an authorize-and-capture payment carrying the full card or bank details of the one-time
   * method. mGuestPaymentMethodData must be non-null.
   */
  private void submitGuestDonation() {
    // The list is cleared first so that confirming again after a failure does not duplicate line
    // items. Only categories with non-empty input are kept; for example, inputs 10, empty and 5
    // give two line items.
    donatingCategories.clear();
    for (int i = 0; i < mEnvelopesConfirmationData.size(); i++) {
      List<PaymentInfoCategory> cats = mEnvelopesConfirmationData.get(i).categories;
      for (int j = 0; j < cats.size(); j++) {
        String amount = cats.get(j).getMoneyInput();
        if (!amount.equals("")) {
          donatingCategories.add(cats.get(j));
        }
      }
    }

    String guestPaymentType = mGuestPaymentMethodData.getGuestPaymentType();
    String guestNameOnCard = mGuestPaymentMethodData.getGuestNameOnCard();
    String guestCardNumber = mGuestPaymentMethodData.getGuestCardNumber();
    String guestSecurityCode = mGuestPaymentMethodData.getGuestSecurityCode();
    String guestExpirationMonth = mGuestPaymentMethodData.getGuestExpirationMonth();
    String guestExpirationYear = mGuestPaymentMethodData.getGuestExpirationYear();
    String guestCountryOfUse = mGuestPaymentMethodData.getGuestCountryOfUse();
    String guestNickName = mGuestPaymentMethodData.getGuestNickName();
    String guestAccountNumber = mGuestPaymentMethodData.getGuestAccountNumber();
    String guestRoutingNumber = mGuestPaymentMethodData.getGuestRoutingNumber();
    String guestAccountType = mGuestPaymentMethodData.getGuestAccountType();

    // United States is sent as USA, and every other country passes through as chosen.
    if (guestCountryOfUse.equals("United States")) {
      guestCountryOfUse = "USA";
    }

    JsonObject jsonApiObject = new JsonObject();

    JsonObject data = new JsonObject();
    data.addProperty("type", "payments");

    JsonObject relationships = new JsonObject();

    JsonObject lineItemsO = new JsonObject();

    JsonArray bulkCreateArray = new JsonArray();

    for (int i = 0; i < donatingCategories.size(); i++) {
      JsonObject lineItem = new JsonObject();
      lineItem.addProperty("payment-category-id", donatingCategories.get(i).getId());
      // The filter above tests the raw input text, but each line item sends the category's amount
      // value.
      lineItem.addProperty("amount", donatingCategories.get(i).getAmount());
      bulkCreateArray.add(lineItem);
    }

    lineItemsO.add("bulk-create", bulkCreateArray);

    JsonObject paymentMethodData = new JsonObject();
    JsonObject paymentMethodTypeData = new JsonObject();
    paymentMethodTypeData.addProperty("type", "one-time-payment-methods");

    JsonObject paymentMethodTypeAttributes = new JsonObject();
    // Name, card number and country are added for both payment kinds. Only the card branch adds
    // security code and expiry, and only the eCheck branch adds bank fields; any other type adds
    // no kind attribute.
    paymentMethodTypeAttributes.addProperty("name-on-card", guestNameOnCard);
    paymentMethodTypeAttributes.addProperty("card-number", guestCardNumber);
    paymentMethodTypeAttributes.addProperty("country-of-use", guestCountryOfUse);

    if (guestPaymentType.equals("card")) {
      paymentMethodTypeAttributes.addProperty("kind", "CreditCard");
      paymentMethodTypeAttributes.addProperty("nickname", guestNickName);
      paymentMethodTypeAttributes.addProperty("security-code", guestSecurityCode);
      paymentMethodTypeAttributes.addProperty("expiration-month", guestExpirationMonth);
      paymentMethodTypeAttributes.addProperty("expiration-year", guestExpirationYear);
    } else if (guestPaymentType.equals("eCheck")) {
      paymentMethodTypeAttributes.addProperty("kind", "ElectronicCheck");
      paymentMethodTypeAttributes.addProperty("account-type", guestAccountType);
      paymentMethodTypeAttributes.addProperty("routing-number", guestRoutingNumber);
      paymentMethodTypeAttributes.addProperty("account-number", guestAccountNumber);
    }

    paymentMethodTypeData.add("attributes", paymentMethodTypeAttributes);

    paymentMethodData.add("data", paymentMethodTypeData);

    JsonObject organizationRelation = new JsonObject();
    JsonObject organizationData = new JsonObject();
    organizationData.addProperty("id", organization.getID());
    organizationData.addProperty("type", "organizations");

    organizationRelation.add("data", organizationData);

    relationships.add("line-items", lineItemsO);
    relationships.add("payment-method", paymentMethodData);
    relationships.add("organization", organizationRelation);

    data.add("relationships", relationships);
    jsonApiObject.add("data", data);

    // This call also passes the client secret header, which the saved-method call does not.
    final Call<AGCallback<NonRecurringDonation>> paymentCall = paymentApi.createAuthAndCapturePayment(
        jsonApiObject,
        ApiConfig.getJsonApiContentTypeUtf8(),
        ApiConfig.getJsonApiContentType(),
        ApiConfig.getClientId(),
        MiscUtils.getLanguageCode(),
        ApiConfig.getClientSecret(),
        MiscUtils.toBearerHeader(mAccessToken));

    paymentCall.enqueue(
      new Callback<AGCallback<NonRecurringDonation>>() {
      @Override
      public void onResponse(Call<AGCallback<NonRecurringDonation>> c, Response<AGCallback<NonRecurringDonation>> response) {
        // A 401 goes to the shared unauthorized handler, and other errors show the response under
        // the generic failure message. The dialog is dismissed on every outcome.
        if (response.isSuccessful()) {
          showConfirmation(true, false);
        } else if (response.code() == 401) {
          MiscUtils.handleUnauthorized(getContext());
        } else {
          showResponseError(
              R.string.generic_fail_donation,
              response);
        }
        dismissProgressDialog();
      }

      @Override
      public void onFailure(Call<AGCallback<NonRecurringDonation>> c, Throwable t) {
        dismissProgressDialog();
        showThrowableError(R.string.generic_fail_donation, t);
      }
    });
  }

  /**
   * Sends a one-time payment that references a saved method by paymentMethodId instead of carrying
   * card details.
   */
  private void submitSavedPaymentDonation() {
    donatingCategories.clear();
    // The category filter is the same as on the one-time-method path, and the clear above again
    // prevents duplicates on a retry.
    for (int i = 0; i < mEnvelopesConfirmationData.size(); i++) {
      List<PaymentInfoCategory> cats = mEnvelopesConfirmationData.get(i).categories;
      for (int j = 0; j < cats.size(); j++) {
        String amount = cats.get(j).getMoneyInput();
        if (!amount.equals("")) {
          donatingCategories.add(cats.get(j));
        }
      }
    }

    JsonObject jsonApiObject = new JsonObject();

    // Start data
    JsonObject data = new JsonObject();
    // The id is the literal text undefined and the attributes are empty; the payment's content is
    // carried in the relationships.
    data.addProperty("id", "undefined");
    data.addProperty("type", "payments");
    data.add("attributes", new JsonObject());

    JsonObject relationships = new JsonObject();
    JsonObject lineItemsO = new JsonObject();

    JsonArray bulkCreateArray = new JsonArray();

    for (int i = 0; i < donatingCategories.size(); i++) {
      JsonObject lineItem = new JsonObject();
      lineItem.addProperty("payment-category-id", donatingCategories.get(i).getId());
      lineItem.addProperty("amount", donatingCategories.get(i).getAmount());
      bulkCreateArray.add(lineItem);
    }
    lineItemsO.add("bulk-create", bulkCreateArray);

    JsonObject paymentMethodData = new JsonObject();
    JsonObject paymentMethodTypeData = new JsonObject();
    paymentMethodTypeData.addProperty("id", paymentMethodId);
    paymentMethodTypeData.addProperty("type", "saved-payment-methods");
    paymentMethodData.add("data", paymentMethodTypeData);

    JsonObject organizationRelation = new JsonObject();
    JsonObject organizationData = new JsonObject();
    organizationData.addProperty("id", organization.getID());
    organizationData.addProperty("type", "organizations");

    organizationRelation.add("data", organizationData);

    relationships.add("line-items", lineItemsO);
    relationships.add("payment-method", paymentMethodData);
    relationships.add("organization", organizationRelation);

    data.add("relationships", relationships);

    jsonApiObject.add("data", data);

    final Call<AGCallback<NonRecurringDonation>> paymentCall = paymentApi.createAndCapturePayment(
        jsonApiObject,
        ApiConfig.getJsonApiContentTypeUtf8(),
        ApiConfig.getJsonApiContentType(),
        ApiConfig.getClientId(),
        MiscUtils.getLanguageCode(),
        MiscUtils.toBearerHeader(mAccessToken));

    paymentCall.enqueue(new Callback<AGCallback<NonRecurringDonation>>() {
      @Override
      public void onResponse(Call<AGCallback<NonRecurringDonation>> c, Response<AGCallback<NonRecurringDonation>> response) {
        if (response.isSuccessful()) {
          showConfirmation(true, false);
        } else if (response.code() == 401) {
          MiscUtils.handleUnauthorized(getContext());
        } else {
          showResponseError(
              R.string.generic_fail_donation,
              response);
        }
        dismissProgressDialog();
      }

      @Override
      public void onFailure(Call<AGCallback<NonRecurringDonation>> c, Throwable t) {
        dismissProgressDialog();
        showThrowableError(R.string.generic_fail_donation, t);
      }
    });
  }

  /**
   * Creates a recurring payment with the period and start date taken in submitDonation, linked to
   * the saved method by id.
   */
  private void submitRecurringDonation() {
    donatingCategories.clear();
    for (int i = 0; i < mEnvelopesConfirmationData.size(); i++) {
      List<PaymentInfoCategory> cats = mEnvelopesConfirmationData.get(i).categories;
      for (int j = 0; j < cats.size(); j++) {
        String amount = cats.get(j).getMoneyInput();
        if (!amount.equals("")) {
          donatingCategories.add(cats.get(j));
        }
      }
    }

    JsonObject jsonApiObject = new JsonObject();

    // Start data
    JsonObject data = new JsonObject();
    data.addProperty("type", "recurring-payments");
    JsonObject attributes = new JsonObject();
    attributes.addProperty("period", selectedRecurringFrequency);
    attributes.addProperty("start-date", selectedRecurringDate);
    data.add("attributes", attributes);

    JsonObject relationships = new JsonObject();
    JsonObject lineItemsO = new JsonObject();

    JsonArray bulkCreateArray = new JsonArray();

    for (int i = 0; i < donatingCategories.size(); i++) {
      JsonObject lineItem = new JsonObject();
      lineItem.addProperty("payment-category-id", donatingCategories.get(i).getId());
      lineItem.addProperty("amount", donatingCategories.get(i).getAmount());
      bulkCreateArray.add(lineItem);
    }
    lineItemsO.add("bulk-create", bulkCreateArray);

    JsonObject paymentMethodData = new JsonObject();
    JsonObject paymentMethodTypeData = new JsonObject();
    paymentMethodTypeData.addProperty("id", paymentMethodId);
    paymentMethodTypeData.addProperty("type", "saved-payment-methods");
    paymentMethodData.add("data", paymentMethodTypeData);

    JsonObject organizationRelation = new JsonObject();
    JsonObject organizationData = new JsonObject();
    organizationData.addProperty("id", organization.getID());
    organizationData.addProperty("type", "organizations");
    organizationRelation.add("data", organizationData);

    relationships.add("line-items", lineItemsO);
    // The relationship key here is saved-payment-method, not payment-method as in the two one-time
    // requests.
    relationships.add("saved-payment-method", paymentMethodData);
    relationships.add("organization", organizationRelation);
    data.add("relationships", relationships);
    jsonApiObject.add("data", data);

    final Call<AGCallback<RecurringDonation>> paymentCall = recurringApi.createRecurringPayment(
        jsonApiObject,
        ApiConfig.getJsonApiContentType(),
        ApiConfig.getClientId(),
        MiscUtils.getLanguageCode(),
        MiscUtils.toBearerHeader(mAccessToken),
        ApiConfig.getJsonApiContentTypeUtf8());

    paymentCall.enqueue(new Callback<AGCallback<RecurringDonation>>() {
      @Override
      public void onResponse(Call<AGCallback<RecurringDonation>> c, Response<AGCallback<RecurringDonation>> response) {
        // On success, the schedule's start date, next charge date and amount are copied from the
        // response so showConfirmation can pass them on. A successful response with no body falls
        // through to the error branch.
        if (response.isSuccessful() && response.body() != null) {
          RecurringDonation d = response.body().getData().getAttributes();
          mStartChargeDate = d.getStartDate();
          mNextChargeDate = d.getNextChargeDate();
          mDonationAmount = d.getAmount();
          showConfirmation(true, true);
        } else if (response.code() == 401) {
          MiscUtils.handleUnauthorized(getContext());
        } else {
          showResponseError(
              R.string.generic_fail_donation,
              response);
        }
        dismissProgressDialog();
      }

      @Override
      public void onFailure(Call<AGCallback<RecurringDonation>> c, Throwable t) {
        dismissProgressDialog();
        showThrowableError(R.string.generic_fail_donation, t);
      }
    });
  }

  private void setupRecurringOptions() {
    // setChecked runs before the listener is attached, so it does not fire the listener.
    // Visibility for the initial state is set explicitly at the end of this method.
    recurringCheckBox.setChecked(mIsRecurring);

    recurringCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView,
                                   boolean isChecked) {
        if (isChecked) {
          recurringContentLayout.setVisibility(View.VISIBLE);
        } else {
          recurringContentLayout.setVisibility(View.GONE);
        }
      }
    });

    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        getContext(), R.array.frequency_array,
        android.R.layout.simple_spinner_item);

    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    frequencySpinner.setAdapter(adapter);

    // Selects the preset or restored index. The spinner's entries come from the frequency array
    // resource.
    frequencySpinner.setSelection(selectedRecurringFrequencyIndex);

    frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view,
                                 int position, long id) {
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    String pattern = "yyyy-MM-dd";
    SimpleDateFormat simpleDateFormat =
        new SimpleDateFormat(pattern, Locale.getDefault());

    // When recurring is on, the preset or restored date is shown. Otherwise the details are hidden
    // and the field is prefilled with tomorrow's date in yyyy-MM-dd form.
    if (mIsRecurring) {
      recurringContentLayout.setVisibility(View.VISIBLE);
      recurringDateInput.setText(selectedRecurringDate);
    } else {
      recurringContentLayout.setVisibility(View.GONE);

      Calendar cal = Calendar.getInstance();
      // Adding one to the day of month rolls over months and years, so the last day of a month
      // becomes the first of the next.
      cal.add(Calendar.DAY_OF_MONTH, 1);
      recurringDateInput.setText(simpleDateFormat.format(cal.getTime()));
    }
  }

  private void addEnvelopeSections() {
    for (int i = 0; i < mEnvelopesConfirmationData.size(); i++) {
      String groupName = mEnvelopesConfirmationData.get(i).getName();
      List<PaymentInfoCategory> cats = mEnvelopesConfirmationData.get(i).categories;
      // A group with no categories gets no section.
      if (cats.size() != 0)
        addEnvelopeSection(groupName, cats);
    }
  }

  private void loadUserProfile() {
    // Fetches the current user's profile to fill the name and address views. Both success and
    // failure dismiss the loading dialog.
    Call<UserData> userInfo = userApi.getCurrentUser(
            ApiConfig.getJsonApiContentTypeUtf8(),
            ApiConfig.getJsonApiContentType(),
            ApiConfig.getClientId(),
            MiscUtils.getLanguageCode(),
            "Bearer " + mAccessToken);
    userInfo.enqueue(new Callback<UserData>() {
      @Override
      public void onResponse(Call<UserData> call, Response<UserData> response) {
        dismissProgressDialog();
        if (response.isSuccessful() && response.body() != null) {
          populateUserProfile(response.body().getData().getAttributes());
        } else if (response.code() == 401) {
          MiscUtils.handleUnauthorized(getContext());
        } else {
          showResponseError(R.string.error_loading_user_data, response);
        }
      }

      @Override
      public void onFailure(Call<UserData> call, Throwable t) {
        dismissProgressDialog();
        showThrowableError(R.string.error_loading_user_data, t);
      }
    });
  }

  private void populateUserProfile(UserAttributes attrs) {
    // Guests see a fixed label and no address, and the second address line is hidden when the user
    // has none.
    if (mIsGuest) {
      nameView.setText(getString(R.string.guest_donation));
    } else {
      nameView.setText(attrs.getFullName());

      addressView.setText(attrs.getAddress());
      if (attrs.hasAddress2()) {
        address2View.setText(attrs.getAddress2());
        address2View.setVisibility(View.VISIBLE);
      } else {
        address2View.setVisibility(View.GONE);
      }

      cityStateZipView.setText(attrs.getCityStateZip());

      countryView.setText(attrs.getCountry());
    }

    dismissProgressDialog();
  }

  /**
   * Appends a vertical block to the envelope container: a bold white group heading, then one row
   * per category.
   */
  private void addEnvelopeSection(String groupName, List<PaymentInfoCategory> categories) {
    LinearLayout ll = new LinearLayout(getContext());
    ll.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    titheEnvelopeLayout.addView(ll, params);

    RelativeLayout groupLayout = new RelativeLayout(getContext());
    groupLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.payment_group_name));
    RelativeLayout.LayoutParams gparams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    ll.addView(groupLayout, gparams);
    gparams.setMargins(0, 4, 0, 4);
    TextView groupNameTextView = new TextView(getContext());
    groupNameTextView.setText(groupName);
    groupNameTextView.setTextSize(18);
    groupNameTextView.setTextColor(Color.parseColor("#FFFFFF"));
    groupNameTextView.setTypeface(groupNameTextView.getTypeface(), Typeface.BOLD);
    LinearLayout.LayoutParams groupNameTextViewParams =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    groupLayout.addView(groupNameTextView, groupNameTextViewParams);

    for (int i = 0; i < categories.size(); i++) {
      addCategoryRow(categories.get(i).getName(), categories.get(i).getMoneyInput(), ll);
    }
  }

  /**
   * Inflates one row showing the category name and its amount as entered. The amount field is
   * disabled because this screen only confirms values.
   */
  void addCategoryRow(String categoryName, String initialValue, LinearLayout ll) {
    View categoryView = getActivity().getLayoutInflater().inflate(R.layout.tithe_envelope_category, null);

    EditText categoryInput = (EditText) categoryView
        .findViewById(R.id.category_input);
    categoryInput.setText(initialValue);
    categoryInput.setEnabled(false);

    TextView categoryTitleTextView = (TextView) categoryView
        .findViewById(R.id.category_name);
    categoryTitleTextView.setText(categoryName);

    ll.addView(categoryView);
  }

  /**
   * Builds the thank-you screen and replaces tab 0 with it. The guest branch requires
   * mGuestPaymentMethodData to be non-null; the thank-you screen masks its card or account number.
   */
  private void showConfirmation(boolean success, boolean isRecurring) {

    ThankYouFragment tyf = new ThankYouFragment();
    tyf.setSucceeded(success);
    tyf.setRecurring(isRecurring);
    tyf.setDonationResult(mTotal);
    tyf.setVerified(mIsRegisteredButUnverified);
    tyf.setHideLogout(mIsGuest);
    tyf.setOrganization(organization);
    tyf.setPaymentGroups(mEnvelopesConfirmationData, mTotal);

    if (success && isRecurring) {
      // pass along the recurring schedule details
      tyf.setDonationDetails(mStartChargeDate, mNextChargeDate, mDonationAmount);
    }

    // For guests and unverified donors, a card shows its card number and any other type shows the
    // account number. Other donors get the saved method's digits and display name.
    if (mIsGuest || mIsRegisteredButUnverified) {
      if (mGuestPaymentMethodData.getGuestPaymentType().equals("card")) {
        tyf.setCreditCard(true);
        tyf.setCardNumber(mGuestPaymentMethodData.getGuestCardNumber());
      } else {
        tyf.setCreditCard(false);
        tyf.setCardNumber(mGuestPaymentMethodData.getGuestAccountNumber());
      }
      tyf.setNickName(mGuestPaymentMethodData.getGuestNickName());
      tyf.setGuestPaymentMethodData(mGuestPaymentMethodData);
    } else {
      tyf.setCreditCard(mLoggedInPayingWithCreditCard);
      tyf.setCardNumber(mLoggedInPaymentDigits);
      tyf.setNickName(mPaymentMethodDisplayName);
    }

    TabFragmentManager tabManager = TabFragmentManager.getInstance();
    // Hands the thank-you screen to tab 0 through the shared tab manager rather than through this
    // fragment's own fragment manager.
    tabManager.resetTab(0, tyf);
  }
}
