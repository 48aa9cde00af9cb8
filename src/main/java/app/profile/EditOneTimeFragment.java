/*
 * Loads one non-recurring donation by id when the fragment starts and shows it in a read-only
 * list: church name, payment method, and payment groups with their categories and line-item
 * amounts. setPaymentInfo must run before onStart, because onStart parses the stored id. The
 * response's included records are indexed into shared maps in a fixed order: groups, then
 * categories attached to their group, then line-item ids and amounts written onto their category.
 * The fragment hands itself to the adapter as a LifecycleListener. Its callbacks open a support or
 * refund email filled with account and payment details, or send the user to tab 0's envelope
 * prefilled with this donation's categories.
 */
package app.profile;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.donation.payment.ui.PaymentInfoAdapter;
import ui.base.BaseFragment;
import app.network.api.LifecycleListener;
import app.network.api.NonRecurringPaymentApi;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.activities.MainActivity;
import org.cyvelix.adventistgiving.fragments.donate.ChurchSelectionFragment;
import org.cyvelix.adventistgiving.fragments.donate.ThankYouFragment;
import org.cyvelix.adventistgiving.fragments.donate.TitheEnvelopeFragment;
import org.cyvelix.adventistgiving.json.AGCallback;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.Included;
import org.cyvelix.adventistgiving.json.LineItem;
import org.cyvelix.adventistgiving.json.NonRecurringDonation;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.json.PaymentCategory;
import org.cyvelix.adventistgiving.json.PaymentGroup;
import org.cyvelix.adventistgiving.json.PaymentMethod;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.cyvelix.adventistgiving.models.PaymentInfoCategory;
import org.cyvelix.adventistgiving.models.PaymentInfoGroup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditOneTimeFragment extends BaseFragment implements LifecycleListener {

    private LinearLayoutManager layoutManager;
    private PaymentInfoAdapter adapter;
    private RecyclerView recyclerView;
    
    private String country;
    private String accountName;
    private String firstName;
    private String lastName;
    private String email; 
    private String userToken;
    private String paymentId;
    private String paymentAmount;
    private String organizationId;
    private String organizationName;
    /**
     * Kept from the last response whose body had included records; handleResponse reads every
     * related list from it.
     */
    private Included included;  
    private PaymentMethod paymentMethod;

    /**
     * The donation record from the last response with data; its organization relationship picks
     * organizationId.
     */
    private AGItem<NonRecurringDonation> donation;    

    private NonRecurringPaymentApi donationService;

    private List<AGItem<LineItem>> lineItems;
    private List<AGItem<Organization>> organizations;
    private List<AGItem<PaymentGroup>> paymentGroups;
    private List<AGItem<PaymentCategory>> paymentCategories;
    private List<PaymentInfoGroup> paymentInfoGroups;

    private HashMap<String, PaymentInfoGroup> groupsById; // used for category sorting
    private HashMap<String, PaymentInfoCategory> categoriesById; // used for line item sorting
    private HashMap<String, String> organizationNamesById; // used to assign title to donation


    /**
     * Must run after handleResponse has filled the four source lists, and into maps emptied by
     * onStart. Each stage looks up ids stored by the stage before, so the loop order cannot
     * change. Every category's group id must be among paymentGroups, and every line item's
     * category id among paymentCategories; otherwise the map lookup yields null.
     */
    private void buildPaymentInfo() {

        // groups
        for (int index = 0; index < paymentGroups.size(); index++) {
            String id = paymentGroups.get(index).getID();
            String name = paymentGroups.get(index).getAttributes().getName();

            PaymentInfoGroup paymentInfoGroup = new PaymentInfoGroup(id, name);

            // With duplicate ids, only the first group goes into the map, but every copy is
            // listed. Example: two groups with id "7" both appear, and only the first receives
            // categories.
            if (groupsById.get(id) == null) {
                groupsById.put(id, paymentInfoGroup);
            }

            paymentInfoGroups.add(paymentInfoGroup);
        }

        // categories
        for (int index = 0; index < paymentCategories.size(); index++) {
            String id = paymentCategories.get(index).getID();
            String name = paymentCategories.get(index).getAttributes().getName();

            PaymentInfoCategory paymentInfoCategory = new PaymentInfoCategory(id, name);
            // A repeated category id replaces the earlier entry in the map, though both copies are
            // still attached to their groups.
            categoriesById.put(id, paymentInfoCategory );

            groupsById.get(paymentCategories.get(index).getRelationships().getPaymentGroup().getData().getID()).categories.add(paymentInfoCategory);
        }

        // line items
        for (int index = 0; index<lineItems.size(); index++) {

            AGItem lineItem = lineItems.get(index);
            // lineItem is a raw AGItem, so its attributes must be cast to LineItem to read the
            // amount.
            Double amount = ((LineItem)lineItem.getAttributes()).getAmount();

            PaymentInfoCategory category = categoriesById.get(lineItems.get(index).getRelationships().getPaymentCategory().getData().getID());
            // If several line items point at one category, the last one processed sets that
            // category's line-item id and amount.
            category.setLineItemID(lineItem.getID());
            category.mAmount = amount;
        }
    }

    /**
     * Maps each included organization id to its name; a repeated id keeps the name seen last.
     */
    private void buildOrganizationNames() {
        for (int index = 0; index < organizations.size(); index++) {
            organizationNamesById.put(organizations.get(index).getID(), organizations.get(index).getAttributes().getName());
        }
    }

    /**
     * Expects tab 0's root to be the envelope. It gets this donation's categories with their
     * amounts and the donation's organization as the saved church before being marked to resume.
     * Any other root fragment is left untouched and only the tab switches. The host activity must
     * be MainActivity.
     */
    private void returnToDonate() {
        // Switch To Tab 0  - then refresh the TitheEnvelope
        TabFragmentManager tabFragmentManager = TabFragmentManager.getInstance();
        // Uses the root of tab 0, not its top, because onDonateAgain has already popped the tab
        // down toward the envelope.
        Fragment fragment = tabFragmentManager.getRootFragment(0);

        if (fragment instanceof TitheEnvelopeFragment) {
            TitheEnvelopeFragment envelopeFragment = (TitheEnvelopeFragment)fragment;
            envelopeFragment.setEditMode(true);
            envelopeFragment.setRecurringCategories(categoriesById);

            MiscUtils.setSavedChurchId(App.getAppContext(), organizationId);
            envelopeFragment.setResumePending(true);
        }

        ((MainActivity) getActivity()).switchToTab(0);
    }


    /**
     * The id must be a decimal integer string, because onStart passes it to Integer.parseInt. The
     * amount is used only in the support email body.
     */
    public void setPaymentInfo(String id, String amount) {
        this.paymentId = id;
        this.paymentAmount = amount;
    }

    /**
     * Confirms first when tab 0 shows an envelope with a total, or any screen other than an
     * envelope, church selection or thank-you. Otherwise it unwinds without asking.
     */
    @Override
    public void onDonateAgain() {
        boolean showMessage = false;

        TabFragmentManager tabFragmentManager = TabFragmentManager.getInstance();
        Fragment fragment = tabFragmentManager.getTopFragment(0);

        // An envelope on top asks first only when it already holds a total, since returning would
        // replace what the user entered.
        if (fragment instanceof TitheEnvelopeFragment && !((TitheEnvelopeFragment)fragment).hasNoTotal()) {
            showMessage = true;
        } else if (!(fragment instanceof TitheEnvelopeFragment) && !(fragment instanceof ChurchSelectionFragment)
                && !(fragment instanceof ThankYouFragment)) {
            showMessage = true;
        }

        if (showMessage)  {
            // Ask before returning to the donation envelope
            MaterialDialog.Builder alert = new MaterialDialog.Builder(getContext());
            alert.content(R.string.donate_again_warning);
            alert.positiveText(R.string.yes);
            final TabFragmentManager _tabFragmentManager = tabFragmentManager;
            alert.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog confirmDialog, DialogAction button) {

                    // Pops until the envelope is on top or only one fragment is left, so the
                    // bottom of the stack is never removed. Example: with [envelope, church
                    // selection, thank-you] on the stack, two pops leave the envelope.
                    while(!(_tabFragmentManager.getTopFragment(0) instanceof TitheEnvelopeFragment)
                            && _tabFragmentManager.getTabSize(0) > 1) {
                        // Pop the current back stack
                        _tabFragmentManager.popTab(0);
                    }
                    returnToDonate();
                }
            });
            // Choosing no only closes the dialog; the tab stack and the envelope stay as they
            // were.
            alert.negativeText(R.string.no);
            alert.show();

        } else { // no dialog to show
            while(!(tabFragmentManager.getTopFragment(0) instanceof TitheEnvelopeFragment) && tabFragmentManager.getTabSize(0)>1) {
                // Pop the current back stack
                tabFragmentManager.popTab(0);
            }
            returnToDonate();
        }
    }

    @Override
    public void onSupportRequested() {
        // Same email as a refund request, but with the support subject.
        sendEmail(false);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.onetime_donation_info, container, false);
        recyclerView = rootView.findViewById(R.id.onetime_info_recycler);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the layout manager, preferences, lists, maps and adapter are
        // rebuilt, and the donation is fetched again each time the fragment returns.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        userToken = MiscUtils.getAccessToken(App.getAppContext());

        donationService = MiscUtils.createService(NonRecurringPaymentApi.class);

        // Profile values default to an empty string when missing. An empty country selects the USA
        // help address in sendEmail.
        country = MiscUtils.getPreferences(App.getAppContext()).getString("country", "");
        accountName = MiscUtils.getPreferences(App.getAppContext()).getString("accountName", "");
        firstName = MiscUtils.getPreferences(App.getAppContext()).getString("firstName", "");
        lastName = MiscUtils.getPreferences(App.getAppContext()).getString("lastName", "");
        email = MiscUtils.getPreferences(App.getAppContext()).getString("email", "");

        lineItems = new ArrayList<>();
        organizations = new ArrayList<>();
        paymentGroups = new ArrayList<>();
        paymentCategories = new ArrayList<>();

        groupsById = new HashMap<>();
        categoriesById = new HashMap<>();
        organizationNamesById = new HashMap<>();
        paymentInfoGroups = new ArrayList<>();

        // On a first start, organizationName and paymentMethod are still null. handleResponse
        // passes the real values to the adapter through its setters once the response arrives.
        adapter = new PaymentInfoAdapter(organizationName, paymentMethod, paymentInfoGroups, this);
        recyclerView.setAdapter(adapter);
        adapter.setSelectable(false);
        // Both the response and failure callbacks dismiss this dialog.
        showLoadingDialog();

        // The include list asks the JSON:API server to embed the line items with their categories,
        // groups and organizations, plus the organization, saved payment method and recurring
        // payment, in the response's included section.
        donationService.getPayment(ApiConfig.getJsonApiContentType(),
                     ApiConfig.getClientId(),
                     MiscUtils.getLanguageCode(),
                     MiscUtils.toBearerHeader(userToken),
                     Integer.parseInt(paymentId),
                     "line-items.payment-category.payment-group,line-items.payment-category.organization,organization,saved-payment-method,recurring-payment"
        ).enqueue(new Callback<AGCallback<NonRecurringDonation>>() {
            @Override
            public void onResponse(Call<AGCallback<NonRecurringDonation>> call, Response<AGCallback<NonRecurringDonation>> response) {

                if (response.isSuccessful()) {
                    // The data is parsed into the adapter before refreshItems, so the redraw sees
                    // the loaded groups.
                    handleResponse(response);
                    adapter.refreshItems();
                } else  {
                    // A 401 goes to MiscUtils.handleUnauthorized; any other error status shows the
                    // loading error together with the response.
                    if (response.code() == 401) {
                        MiscUtils.handleUnauthorized(getContext());
                    } else {
                        showResponseError(R.string.error_loading_onetime_data, response);
                    }
                }

                dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<AGCallback<NonRecurringDonation>> call, Throwable t) {
                Log.d("AG", "Recurring fail -> " );
                dismissProgressDialog();
                showThrowableError(R.string.error_loading_onetime_data, t);
            }
        });
    }

    @Override
    public String getScreenName() {
        return App.getAppContext().getString(R.string.donation_details);
    }

    @Override
    public void onRefundRequested() {
        sendEmail(true);
    }

    @Override
    public void onDetailsRequested() {

    }

    /**
     * Replaces the lists with those from the response, then builds names before reading
     * organizationName, and builds payment info last. The adapter's loaded flag is set only after
     * everything is in place.
     */
    private void handleResponse(Response<AGCallback<NonRecurringDonation>> response ) {

        lineItems.clear();

        // A body without data leaves the donation from an earlier response in use; on a first load
        // there is none.
        if (response.body().getData() != null) {
            donation =  response.body().getData();
        }

        adapter.setDonation(donation);

        if (response.body().getIncluded() != null) {
            included = response.body().getIncluded();
        }

        lineItems = included.getLineItems();
        organizations = included.getOrganizations();

        // Only the first included payment method is shown; with none, the adapter keeps whatever
        // it was given before.
        if (included.getPaymentMethods().size() > 0) {
            paymentMethod = (PaymentMethod)included.getPaymentMethods().get(0).getAttributes();
            adapter.setPaymentMethod(paymentMethod);
        }

        paymentGroups = included.getPaymentGroups();
        paymentCategories = included.getPaymentCategories();

        buildOrganizationNames();
        organizationId = donation.getRelationships().getOrganization().getData().getID();
        organizationName = organizationNamesById.get(organizationId);
        adapter.setChurchName(organizationName);
        buildPaymentInfo();

        adapter.loaded = true;
    }

    /**
     * Opens an email chooser to the help address for the user's country. The refund flag chooses
     * only the subject; the body is the same for both kinds of request.
     */
    private void sendEmail(boolean showConfirmation) {

        String subject, help_email = "";

        // The stored country is compared with the localized Canada string; anything else,
        // including an empty value, goes to the USA address.
        if (country.equals(getString(R.string.canada))) {
            help_email = getString(R.string.help_canada_email);
        } else {
            help_email = getString(R.string.help_usa_email);
        }

        // ACTION_SENDTO with a mail URI built from the mail_to scheme string limits the chooser to
        // apps that handle that scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(getString(R.string.mail_to), help_email, null));

        if (showConfirmation) {
            subject = getString(R.string.refund_request);
        } else {
            subject = getString(R.string.support_request);
        }

        String body = "";

        // Three blank lines come before the separator, so the user writes above the account,
        // payment, device and app version details.
        body+= "\n\n\n" + getString(R.string.separation_line);
        body+= "\n"
                +getString(R.string.user_account_name)
                + " " + accountName;

        body+= "\n"
                +getString(R.string.person_name_requesting)
                + " " + firstName + " " + lastName;
        body+= "\n"
                +getString(R.string.user_email_address)
                + " " + email;
        body+= "\n"
                +getString(R.string.payment_id_requesting)
                + " " + paymentId  + "   "
                +getString(R.string.payment_amount_requesting)
                + " " + paymentAmount;
        body+= "\n"
                +getString(R.string.device_requesting)
                + " " + "Android " + Build.VERSION.RELEASE;

        body+= "\n" + MiscUtils.getAppVersion();

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        try {
          startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
        } catch(ActivityNotFoundException ex) {
            showMessage(R.string.no_email_app);
      }

    }
}
