/*
 * Shared base for fragments that show recurring donations. It answers the list's callbacks by
 * confirming with a dialog where needed, calling RecurringPaymentApi with the stored bearer token,
 * and reporting the outcome. onStart must run before any action, because initServices fills token
 * and service, which every request reads. The edit flow spans several calls:
 * onRecurringEditRequested records currentDonation, then either loadForEdit opens an envelope
 * editor or a payment-method picker later reports back through onPaymentMethodLoaded. After a
 * pause, resume or delete succeeds, resetDonationFlags raises preference flags that tell other
 * screens to reload.
 */
package app.profile;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import android.view.View;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import app.network.api.PaymentMethodListener;
import app.network.api.RecurringDonationListener;
import app.network.api.RecurringPaymentApi;
import app.network.api.RetryListener;
import app.paymentmethods.PaymentMethodListFragment;
import ui.base.BaseFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.fragments.donate.TitheEnvelopeFragment;
import org.cyvelix.adventistgiving.json.AGCallback;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.Included;
import org.cyvelix.adventistgiving.json.LineItem;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.json.PaymentCategory;
import org.cyvelix.adventistgiving.json.PaymentMethod;
import org.cyvelix.adventistgiving.json.RecurringDonation;
import org.cyvelix.adventistgiving.json.RelationshipItem;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.cyvelix.adventistgiving.models.PaymentInfoCategory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base for screens that list recurring donations. It runs delete, pause, resume, edit and
 * payment-method change against the API, and leaves list updates to subclasses through
 * onRecurringRemoved and onRecurringChanged.
 */
public abstract class RecurringActions extends BaseFragment implements RecurringDonationListener, PaymentMethodListener, RetryListener {
    /**
     * Created in initServices and null until onStart has run, so no action method may be called
     * before then.
     */
    protected RecurringPaymentApi service;
    /**
     * Access token read in initServices and sent as a bearer header on each request.
     */
    protected String token;
    /**
     * Donation chosen in the edit dialog. onPaymentMethodLoaded reads it and patches it, so it
     * must be set before the picker reports back.
     */
    protected AGItem<RecurringDonation> currentDonation;
    /**
     * Written only by onRetry and not read in this class. Subclasses can read it because it is
     * protected.
     */
    protected boolean needsRefresh = false;
    /**
     * Organizations keyed by id. Only the payment-method branch of onRecurringEditRequested looks
     * into it, to hand the donation's organization to the picker. A missing key just means no
     * organization is passed.
     */
    protected HashMap<String, AGItem<Organization>> organizations = new HashMap<>();
    /**
     * Last included block from loadForEdit. A later response without one reuses this cached value.
     */
    private Included included;

    /**
     * Services are rebuilt on every start, so the access token is read again each time the
     * fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();

        initServices();
    }

    /**
     * A subclass may override this. Whatever it does, both fields must be set afterwards, because
     * every action method dereferences service and passes token.
     */
    protected void initServices() {
        token = MiscUtils.getAccessToken(getContext());
        service = MiscUtils.createService(RecurringPaymentApi.class);
    }

    /**
     * This method only asks for confirmation. The delete request runs in deleteRecurring when Yes
     * is tapped, and No closes the dialog with nothing sent.
     */
    @Override
    public void onRecurringCancelled(final AGItem<RecurringDonation> donation) {

        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
        dialog.title(R.string.warning);
        dialog.content(R.string.are_you_sure_delete_recurring);
        dialog.positiveText(R.string.yes);
        dialog.negativeText(R.string.no);
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                deleteRecurring(donation);
            }
        });

        dialog.show();
    }

    /**
     * Called back by the picker pushed from onRecurringEditRequested. currentDonation was set there
     * before the picker opened, and this method depends on it being set.
     */
    @Override
    public void onPaymentMethodLoaded(final AGItem<PaymentMethod> paymentMethod) {
        // The picker is popped before the request starts, so this screen is back on top whatever
        // the outcome.
        TabFragmentManager.getInstance().popCurrentFragment();

        showLoadingDialog();
        // Builds an update that swaps only the saved-payment-method relationship. For donation 42
        // and method 7 it sends
        // {"data":{"type":"recurring-payments","id":"42","relationships":{"saved-payment-method":{"data":{"type":"saved-payment-methods","id":"7"}}}}}.
        JsonObject wrap = new JsonObject();
        JsonObject data = new JsonObject();

        data.addProperty("type", "recurring-payments");
        data.addProperty("id", currentDonation.getID());

        JsonObject relationships = new JsonObject();

        JsonObject spm = new JsonObject();
        JsonObject spmData = new JsonObject();
        spmData.addProperty("type", "saved-payment-methods");
        spmData.addProperty("id", paymentMethod.getID());
        spm.add("data", spmData);

        relationships.add("saved-payment-method", spm);

        data.add("relationships", relationships);
        wrap.add("data", data);

        // The donation id must parse as an int. A non-numeric id throws NumberFormatException
        // here, before anything is enqueued.
        service.updateRecurringPayment(ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(token), ApiConfig.getJsonApiContentTypeUtf8(), Integer.parseInt(currentDonation.getID()), wrap).enqueue(new Callback<AGItem<RecurringDonation>>() {
            @Override
            public void onResponse(Call<AGItem<RecurringDonation>> call, Response<AGItem<RecurringDonation>> response) {
                dismissProgressDialog();

                if (response.isSuccessful()) {
                    // On success the local donation is patched with the chosen method instead of
                    // being fetched again. Subclasses are then told through onRecurringChanged.
                    currentDonation.getRelationships().setPaymentMethod(paymentMethod);

                    showAlert(R.string.success, R.string.success_recurring_changed_payment_method);

                    onRecurringChanged(currentDonation);
                } else {
                    // A 401 goes to MiscUtils.handleUnauthorized instead of an error message.
                    // Every other failed status shows the server response.
                    if (response.code() == 401) {
                        MiscUtils.handleUnauthorized(getContext());
                    } else {
                        showResponseError(R.string.error_changing_recurring_payment_method, response);
                    }
                }
            }

            @Override
            public void onFailure(Call<AGItem<RecurringDonation>> call, Throwable t) {
                dismissProgressDialog();
                showThrowableError(R.string.error_changing_recurring_payment_method, t);
            }
        });
    }

    /**
     * Only marks that a refresh is wanted. No request is made here.
     */
    @Override
    public void onRetry() {
        needsRefresh = true;
    }

    @Override
    public void onRecurringPaused(final AGItem<RecurringDonation> donation) {
        // The progress dialog opened here is dismissed at the top of both callbacks, before any
        // alert or error appears.
        createProgressDialogRes(R.string.disabling_recurring);

        // Disabling sends the donation's own enable/disable JSON. The local state is changed only
        // after the server accepts the request.
        service.disableRecurringPayment(ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(token), Integer.parseInt(donation.getID()), donation.getJsonObjectForEnableDisable()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    showAlert(R.string.success, R.string.success_disabled_recurring);
                    // The attribute is set to disabled before onRecurringChanged, so the subclass
                    // already sees the new state.
                    donation.getAttributes().setDisabled();
                    onRecurringChanged(donation);

                    // The refresh flags are raised last, after the subclass has been told of the
                    // change.
                    resetDonationFlags();
                } else {
                    if (response.code() == 401) {
                        MiscUtils.handleUnauthorized(getContext());
                    } else {
                        showResponseError(R.string.error_disabling_recurring_donation, response);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissProgressDialog();
                showThrowableError(R.string.error_disabling_recurring_donation, t);
            }
        });
    }

    /**
     * Called only after the server confirms a delete, and before the success alert is shown.
     */
    protected abstract void onRecurringRemoved(final AGItem<RecurringDonation> donation);

    /**
     * Called after a successful pause, resume or payment-method change, with the donation already
     * updated in place.
     */
    protected abstract void onRecurringChanged(final AGItem<RecurringDonation> donation);

    /**
     * Passes only the id. RecurringInfoFragment loads the full record itself, so nothing else
     * needs to be handed over.
     */
    @Override
    public void onRecurringInfoRequested(final AGItem<RecurringDonation> donation) {
        TabFragmentManager tabFragmentManager = TabFragmentManager.getInstance();
        RecurringInfoFragment fragment = new RecurringInfoFragment();
        fragment.setRecurringId(donation.getID());
        tabFragmentManager.pushFragment(1, fragment);
    }

    @Override
    public void onRecurringEditRequested(final AGItem<RecurringDonation> donation) {
        // Offers a single-choice list with the first option preselected. Option 0 opens the full
        // editor and option 1 opens the payment-method picker.
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
        dialog.title(R.string.edit_recurring_donation);
        dialog.items(R.array.edit_recurring_options);
        // Kept because inside the anonymous callback "this" refers to the callback, not the
        // fragment.
        final RecurringActions recurringActions = this;
        dialog.itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence text) {
                // Set for every choice, before branching, so that onPaymentMethodLoaded finds the
                // donation when the picker answers.
                currentDonation = donation;
                if (which == 0) {
                    loadForEdit(donation);
                } else if (which == 1) {
                    // Pick another saved payment method for this donation
                    TabFragmentManager tabFragmentManager = TabFragmentManager.getInstance();
                    PaymentMethodListFragment fragment = new PaymentMethodListFragment();
                    // The fragment registers itself as the listener, so the picker's choice
                    // arrives in onPaymentMethodLoaded.
                    fragment.setSelectionListener(recurringActions);
                    fragment.setSelectionDisabled(true);
                    // The organization is passed only when the donation links to one whose id is a
                    // key in the map. Otherwise the picker opens without it.
                    if (organizations != null) {
                        RelationshipItem organization = donation.getRelationships().getOrganization();
                        if (organization != null) {
                            String id = organization.getData().getID();
                            if (id != null && organizations.containsKey(id)) {
                                fragment.setOrganization(organizations.get(id));
                            }
                        }
                    }
                    tabFragmentManager.pushFragment(1, fragment);
                }
                return true;
            }
        });
        dialog.positiveText(R.string.ok);
        dialog.negativeText(R.string.cancel);
        dialog.show();
    }

    @Override
    public void onRecurringResumed(final AGItem<RecurringDonation> donation) {
        // Resuming needs a saved payment method with data. Without one a message is shown and no
        // request is sent.
        if (donation.getRelationships().getSavedPaymentMethod() == null || donation.getRelationships().getSavedPaymentMethod().getData() == null) {
            showMessage(R.string.error_no_payment_method);
            return;
        }

        createProgressDialogRes(R.string.enabling_recurring);

        service.enableRecurringPayment(ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(token), Integer.parseInt(donation.getID()), donation.getJsonObjectForEnableDisable()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    showAlert(R.string.success, R.string.success_enabled_recurring);
                    // The local state becomes enabled only after the server accepts. The subclass
                    // is then notified and the refresh flags are raised.
                    donation.getAttributes().setEnabled();
                    onRecurringChanged(donation);
                    resetDonationFlags();
                } else {
                    if (response.code() == 401) {
                        MiscUtils.handleUnauthorized(getContext());
                    } else {
                        showResponseError(R.string.error_enabling_recurring_donation, response);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissProgressDialog();
                showThrowableError(R.string.error_enabling_recurring_donation, t);
            }
        });
    }

    /**
     * Fetches the donation with its line items, categories, groups, organizations and saved
     * method. It turns the line items into a category map with amounts and opens
     * TitheEnvelopeFragment in recurring-edit mode, but only if the donation's organization is
     * among the included ones.
     */
    private void loadForEdit(final AGItem<RecurringDonation> donation) {
        // Captured so the envelope created inside the callback can use this fragment as its change
        // listener.
        final RecurringActions recurringActions = this;

        showLoadingDialog();

        service.getRecurringPayment(ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(token), Integer.parseInt(donation.getID()), "line-items.payment-category.payment-group,line-items.payment-category.organization,organization,saved-payment-method").enqueue(new Callback<AGCallback<RecurringDonation>>() {
            @Override
            public void onResponse(Call<AGCallback<RecurringDonation>> call, Response<AGCallback<RecurringDonation>> response) {
                // A successful status with an empty body falls to the else branch, which shows the
                // error for this response.
                if (response.isSuccessful() && response.body() != null) {
                    HashMap<String, PaymentInfoCategory> categories = new HashMap<>();

                    if (response.body().getIncluded() != null) {
                        included = response.body().getIncluded();
                    }

                    // This local organizations list comes from the response and hides the
                    // organizations field for the rest of the callback.
                    List<AGItem<PaymentCategory>> categoryList = included.getPaymentCategories();
                    List<AGItem<LineItem>> lineItems = included.getLineItems();
                    List<AGItem<Organization>> organizations = included.getOrganizations();
                    int i;

                    // Each included category becomes a PaymentInfoCategory keyed by its id, with
                    // no amount yet.
                    for (i = 0; i < categoryList.size(); i++) {
                        PaymentCategory category = categoryList.get(i).getAttributes();
                        String id = categoryList.get(i).getID();

                        PaymentInfoCategory pic = new PaymentInfoCategory(id, category.getName());

                        categories.put(id, pic);
                    }

                    // Line items then fill in their category's amount and line-item id. Example:
                    // categories 3 and 5 plus one line item of 25.0 pointing at 5 leave category 5
                    // with amount 25.0 and category 3 untouched. Each line item's category must be
                    // in the included list.
                    for (i = 0; i < lineItems.size(); i++) {
                        AGItem<LineItem> lineItem = lineItems.get(i);
                        Double lineAmount = lineItem.getAttributes().getAmount();
                        String categoryId = lineItems.get(i).getRelationships().getPaymentCategory().getData().getID();

                        PaymentInfoCategory pic = categories.get(categoryId);
                        pic.mAmount = lineAmount;
                        pic.setLineItemID(lineItem.getID());
                    }

                    TabFragmentManager tabFragmentManager = TabFragmentManager.getInstance();

                    // Start recurring edit process
                    TitheEnvelopeFragment envelope = new TitheEnvelopeFragment();
                    // The envelope is configured before the organization check. If that check
                    // fails, the envelope is dropped without being pushed.
                    envelope.setResumePending(false);
                    envelope.setRecurringCategories(categories);
                    envelope.setRecurringEdit(true);
                    envelope.setChangeListener(recurringActions);
                    envelope.setRecurringId(donation.getID());

                    RelationshipItem orgRelationship = donation.getRelationships().getOrganization();

                    // Find the org by ID if it's in our list. If not, we need
                    // To tell the user they can't edit this recurring donation.
                    AGItem<Organization> donationOrganization = null;

                    // Linear search for the organization the donation points to. A donation with
                    // no organization relationship or data never matches and ends in the error
                    // below.
                    for (i = 0; i < organizations.size(); i++) {
                        AGItem<Organization> org = organizations.get(i);
                        String id = org.getID();

                        if (orgRelationship != null && orgRelationship.getData() != null
                                && id.equals(orgRelationship.getData().getID())) {
                            donationOrganization = org;
                            break;
                        }
                    }

                    if (donationOrganization == null) {
                        // Unable to show edit page, can't find org needed
                        // For current donation.
                        dismissProgressDialog();
                        showMessage(R.string.error_no_organization_found);
                        return;
                    }

                    // Save the current organization as the saved church
                    MiscUtils.setSavedChurchId(getContext(), donationOrganization.getID());

                    // The dialog is dismissed only here, after all parsing, so it stays up until
                    // the editor is pushed.
                    dismissProgressDialog();
                    tabFragmentManager.pushFragment(1, envelope);
                } else {
                    // Unlike the other actions, this callback dismisses the dialog in each branch
                    // rather than at the top. The success path must first choose between the error
                    // message and the editor.
                    if (response.code() == 401) {
                        MiscUtils.handleUnauthorized(getContext());
                        dismissProgressDialog();
                    } else {
                        dismissProgressDialog();
                        showResponseError(R.string.error_unable_load_recurring_data_for_edit, response);
                    }
                }
            }

            @Override
            public void onFailure(Call<AGCallback<RecurringDonation>> call, Throwable t) {
                dismissProgressDialog();
                showThrowableError(R.string.error_unable_load_recurring_data_for_edit, t);
            }
        });
    }

    /**
     * Sends the delete with the same enable/disable body used for pause and resume. The dialog in
     * onRecurringCancelled has already confirmed it.
     */
    private void deleteRecurring(final AGItem<RecurringDonation> donation) {

        createProgressDialogRes(R.string.deleting_recurring);

        service.deleteRecurringPayment(ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(token), Integer.parseInt(donation.getID()), donation.getJsonObjectForEnableDisable()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    // Subclasses update their list before the success alert appears.
                    onRecurringRemoved(donation);

                    showAlert(R.string.success, R.string.success_deleted_recurring);

                    resetDonationFlags();
                } else if (response.code() == 401) {
                    MiscUtils.handleUnauthorized(getContext());
                } else {
                    showResponseError(R.string.error_deleting_recurring_donation, response);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                dismissProgressDialog();
                showThrowableError(R.string.error_deleting_recurring_donation, t);
            }
        });
    }

    /**
     * Flags are written through the application context, so they can be stored from a network
     * callback even when this fragment's own context is gone.
     */
    private void resetDonationFlags() {
        // ProfileFragment does not set the profile refresh flag.
        if (!(this instanceof ProfileFragment)) {
            MiscUtils.setForceRefreshProfile(App.getAppContext(), true);
        }

        // RecurringDonationsFragment does not set the recurring list refresh flag.
        if (!(this instanceof RecurringDonationsFragment)) {
            MiscUtils.setForceRefreshRecurringList(App.getAppContext(), true);
        }

        // Always raised. RecurringInfoFragment.onResume reloads when it finds this flag after an
        // earlier load has finished.
        MiscUtils.setForceRefreshRecurringDetails(App.getAppContext(), true);
    }
}
