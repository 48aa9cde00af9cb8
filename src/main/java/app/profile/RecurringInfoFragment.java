/*
 * Shows one recurring donation. onStart needs the id from setRecurringId, resets the cached lists
 * and a RecurringPaymentInfoAdapter, and starts a fetch. applyRecurringResponse splits the fetched
 * included records into organizations, payment method, groups, categories and line items.
 * buildPaymentInfo then turns them into a group-to-category tree with line-item amounts, shown
 * through the groupInfos list the adapter shares. As the adapter's LifecycleListener, the fragment
 * sends the user to tab 0's envelope for donate again and builds a support email from stored
 * profile preferences, and onResume reloads when the recurring-details refresh flag is raised.
 */
package app.profile;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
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

import app.donation.payment.ui.RecurringPaymentInfoAdapter;
import app.network.api.LifecycleListener;
import app.network.api.RecurringPaymentApi;
import ui.base.BaseFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.activities.MainActivity;
import org.cyvelix.adventistgiving.fragments.donate.ChurchSelectionFragment;
import org.cyvelix.adventistgiving.fragments.donate.ThankYouFragment;
import org.cyvelix.adventistgiving.fragments.donate.TitheEnvelopeFragment;
import org.cyvelix.adventistgiving.json.AGCallback;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.Included;
import org.cyvelix.adventistgiving.json.LineItem;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.json.PaymentCategory;
import org.cyvelix.adventistgiving.json.PaymentGroup;
import org.cyvelix.adventistgiving.json.PaymentMethod;
import org.cyvelix.adventistgiving.json.RecurringDonation;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.cyvelix.adventistgiving.models.PaymentInfoCategory;
import org.cyvelix.adventistgiving.models.PaymentInfoGroup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecurringInfoFragment extends BaseFragment implements LifecycleListener {
    private RecurringPaymentInfoAdapter adapter;
    private RecyclerView recyclerView;

    private String organizationName;
    private String organizationId;
    private String recurringId;
    private String sessionToken;
    /**
     * These four lists are replaced by the included lists on each successful load. onStart only
     * seeds them empty.
     */
    private List<AGItem<LineItem>> lineItems;
    private List<AGItem<PaymentGroup>> paymentGroups;
    private List<AGItem<PaymentCategory>> paymentCategories;
    private List<AGItem<Organization>> organizations;
    /**
     * Organization id to name, filled by buildOrganizationNames.
     */
    private HashMap<String, String> organizationNames;
    private RecurringPaymentApi service;
    private PaymentMethod paymentMethod;
    private LinearLayoutManager layoutManager;
    private AGItem<RecurringDonation> donation;
    /**
     * The same list instance is handed to the adapter in onStart, so it is cleared and refilled in
     * place and never replaced.
     */
    private List<PaymentInfoGroup> groupInfos;
    /**
     * Categories by id. returnToDonate also hands this map to the root envelope.
     */
    private HashMap<String, PaymentInfoCategory> categoriesById;
    private HashMap<String, PaymentInfoGroup> groupsById;
    /**
     * Last included block. A response without one reuses this value.
     */
    private Included included;

    /**
     * Profile values read from preferences in onStart, each defaulting to an empty string. They
     * are used only in the support email.
     */
    private String country;
    private String accountName;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * True once the current load has finished, successfully or not. onResume reloads only after
     * that.
     */
    private boolean loaded = false;

    /**
     * Runs three passes in a fixed order: groups, then categories attached to their group through
     * groupsById, then line items that set amounts through categoriesById. Each pass looks up
     * entries the one before created. Example: group G with categories A and B, plus one line item
     * of 10.0 on B, gives G listing A with no amount and B with 10.0 and that line item's id.
     */
    private void buildPaymentInfo() {
        int i;
        for (i = 0; i < paymentGroups.size(); i++) {
            String groupId = paymentGroups.get(i).getID();
            String name = paymentGroups.get(i).getAttributes().getName();
            PaymentInfoGroup pig = new PaymentInfoGroup(groupId, name);
            groupsById.put(paymentGroups.get(i).getID(), pig);
            groupInfos.add(pig);
        }

        for (i = 0; i < paymentCategories.size(); i++) {
            String categoryId = paymentCategories.get(i).getID();
            String name = paymentCategories.get(i).getAttributes().getName();

            PaymentInfoCategory pic = new PaymentInfoCategory(categoryId, name);
            categoriesById.put(categoryId, pic);

            String paymentGroupId = paymentCategories.get(i).getRelationships().getPaymentGroup().getData().getID();
            PaymentInfoGroup pig = groupsById.get(paymentGroupId);
            pig.categories.add(pic);
        }

        for (i = 0; i < lineItems.size(); i++) {
            AGItem<LineItem> lineItem = lineItems.get(i);
            Double lineAmount = lineItem.getAttributes().getAmount();
            String categoryId = lineItems.get(i).getRelationships().getPaymentCategory().getData().getID();
            PaymentInfoCategory pic = categoriesById.get(categoryId);
            pic.setLineItemID(lineItem.getID());
            pic.mAmount = lineAmount;
        }
    }

    /**
     * A duplicate id keeps the name seen last.
     */
    private void buildOrganizationNames() {
        for (int i = 0; i < organizations.size(); i++) {
            organizationNames.put(organizations.get(i).getID(), organizations.get(i).getAttributes().getName());
        }
    }

    /**
     * The include list asks for line items with their category, group and organization, plus the
     * donation's organization and saved payment method, all in one response.
     */
    private void loadRecurringDonation() {
        showLoadingDialog();

        service.getRecurringPayment(ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(sessionToken), Integer.parseInt(recurringId), "line-items.payment-category.payment-group,line-items.payment-category.organization,organization,saved-payment-method").enqueue(new Callback<AGCallback<RecurringDonation>>() {
            @Override
            public void onResponse(Call<AGCallback<RecurringDonation>> call, Response<AGCallback<RecurringDonation>> response) {
                // The adapter is refreshed only on success. Errors leave the current rows in
                // place.
                if (response.isSuccessful()) {
                    applyRecurringResponse(response);

                    adapter.refresh();
                } else if (response.code() == 401) {
                    MiscUtils.handleUnauthorized(getContext());
                } else {
                    showResponseError(R.string.error_loading_recurring_data, response);
                }

                dismissProgressDialog();
                // Set in every outcome, so a failed load still lets onResume try again later.
                loaded = true;
            }

            @Override
            public void onFailure(Call<AGCallback<RecurringDonation>> call, Throwable t) {
                Log.d("AG", "Recurring fail -> ");
                dismissProgressDialog();
                showThrowableError(R.string.error_loading_recurring_data, t);
                loaded = true;
            }
        });
    }

    /**
     * Acts only when tab 0's root is a TitheEnvelopeFragment. That envelope gets this donation's
     * categories in edit mode and a pending resume, and the saved church becomes the donation's
     * organization. The tab switch happens in any case and needs a MainActivity host.
     */
    private void returnToDonate() {
        TabFragmentManager tabFragmentManager = TabFragmentManager.getInstance();
        Fragment root = tabFragmentManager.getRootFragment(0);
        if (root instanceof TitheEnvelopeFragment) {
            TitheEnvelopeFragment tef = (TitheEnvelopeFragment)root;
            tef.setEditMode(true);
            tef.setRecurringCategories(categoriesById);

            MiscUtils.setSavedChurchId(App.getAppContext(), organizationId);

            tef.setResumePending(true);
        }

        ((MainActivity) getActivity()).switchToTab(0);
    }

    public void setRecurringId(String recurringId) {
        this.recurringId = recurringId;
    }

    @Override
    public void onDonateAgain() {
        // Warns before discarding work on tab 0. Example: with a ThankYouFragment on top both
        // clauses are false, so the stack is unwound with no dialog. An envelope with a total, or
        // any other screen, asks first.
        final TabFragmentManager tabFragmentManager = TabFragmentManager.getInstance();
        Fragment current = tabFragmentManager.getTopFragment(0);
        // && binds before ||. So the second clause alone warns whenever the top is none of an
        // envelope, ChurchSelectionFragment and ThankYouFragment.
        boolean warnUser = current instanceof TitheEnvelopeFragment && !((TitheEnvelopeFragment) current).hasNoTotal()
                || !(current instanceof TitheEnvelopeFragment) && !(current instanceof ChurchSelectionFragment) && !(current instanceof ThankYouFragment);

        if (warnUser) {
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
            dialog.content(R.string.donate_again_warning);
            dialog.positiveText(R.string.yes);
            dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // Keeps popping until a TitheEnvelopeFragment is on top or one fragment
                    // remains, so the tab is never emptied.
                    while (true) {
                        Fragment top = tabFragmentManager.getTopFragment(0);
                        if (!(top instanceof TitheEnvelopeFragment) && tabFragmentManager.getTabSize(0) > 1) {
                            tabFragmentManager.popTab(0);
                        } else {
                            break;
                        }
                    }

                    returnToDonate();
                }
            });
            dialog.negativeText(R.string.no);
            dialog.show();
        } else {
            // Same unwinding as the dialog path, run at once when no warning is needed.
            while (true) {
                Fragment top = tabFragmentManager.getTopFragment(0);
                if (!(top instanceof TitheEnvelopeFragment) && tabFragmentManager.getTabSize(0) > 1) {
                    tabFragmentManager.popTab(0);
                } else {
                    break;
                }
            }

            returnToDonate();
        }
    }

    @Override
    public void onSupportRequested() {
        // country is filled in onStart, so this needs onStart to have run. An empty or unmatched
        // country uses the USA address.
        String emailAddress;
        if (country.equals(getString(R.string.canada))) {
            emailAddress = getString(R.string.help_canada_email);
        } else {
            emailAddress = getString(R.string.help_usa_email);
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(getString(R.string.mail_to), emailAddress, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_request));
        // The body starts with blank lines for the user's message, followed by a separator and
        // then the account, name, email, Android release and app version lines.
        String body = "\n\n\n" + getString(R.string.separation_line);
        body += "\n" + getString(R.string.user_account_name);
        body += " " + accountName;
        body += "\n" + getString(R.string.person_name_requesting);
        body += " " + firstName + " " + lastName;
        body += "\n" + getString(R.string.user_email_address);
        body += " " + email;
        body += "\n" + getString(R.string.device_requesting);
        body += " Android " + android.os.Build.VERSION.RELEASE;
        body += "\n" + MiscUtils.getAppVersion();
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            startActivity(Intent.createChooser(emailIntent,
                    getString(R.string.send_email)));
        } catch (ActivityNotFoundException ex) {
            showMessage(R.string.no_email_app);
        }
    }

    @Override
    public void onRefundRequested() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only looks up the recycler here. Its layout manager and adapter are set in onStart.
        View view = inflater.inflate(R.layout.fragment_recurring_info, container, false);
        recyclerView = view.findViewById(R.id.recurring_info_recycler);
        return view;
    }

    @Override
    public void onDetailsRequested() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only if a previous load has finished and the details flag was raised. On the
        // first resume after onStart, loaded is still false, so no second request starts.
        if (loaded && MiscUtils.isForceRefreshRecurringDetails(App.getAppContext())) {
            if (lineItems != null) {
                lineItems.clear();
            }

            if (organizations != null) {
                organizations.clear();
            }

            // The adapter is emptied and redrawn before the reload, so stale details are not shown
            // while it runs.
            adapter.setDonation((AGItem<RecurringDonation>) null);
            adapter.setPaymentMethod((PaymentMethod) null);
            adapter.setOrganizationName((String) null);

            adapter.refresh();

            showLoadingDialog();
            loadRecurringDonation();
        }

        // The flag is cleared on every resume, whether or not a reload happened.
        MiscUtils.setForceRefreshRecurringDetails(App.getAppContext(), false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Everything below runs on every start, so returning to this screen rebuilds the adapter
        // and fetches the donation again.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        sessionToken = MiscUtils.getAccessToken(App.getAppContext());
        service = MiscUtils.createService(RecurringPaymentApi.class);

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
        organizationNames = new HashMap<>();
        groupInfos = new ArrayList<>();

        // organizationName and paymentMethod are null on the first start and hold the previous
        // load's values on later starts. applyRecurringResponse pushes fresh values to the
        // adapter.
        adapter = new RecurringPaymentInfoAdapter(organizationName, paymentMethod, groupInfos, this);
        recyclerView.setAdapter(adapter);

        adapter.setEditable(false);

        // onResume waits for this load to finish before it reloads
        loaded = false;
        loadRecurringDonation();
    }

    @Override
    public String getScreenName() {
        return App.getAppContext().getString(R.string.recurring_donation_details);
    }

    /**
     * Requires a non-null body. Missing data or a missing included block keeps the values from the
     * previous load. Names are built before the donation's organization is looked up, and
     * buildPaymentInfo runs last, once groups and categories are in place.
     */
    private void applyRecurringResponse(Response<AGCallback<RecurringDonation>> response) {
        // groupInfos is cleared because buildPaymentInfo appends to it.
        lineItems.clear();
        groupInfos.clear();

        if (response.body().getData() != null) {
            donation = response.body().getData();
        }

        adapter.setDonation(donation);

        if (response.body().getIncluded() != null) {
            included = response.body().getIncluded();
        }

        lineItems = included.getLineItems();
        organizations = included.getOrganizations();
        // Only the first included payment method is shown. With none, the adapter keeps what it
        // already had.
        if (included.getPaymentMethods().size() > 0) {
            paymentMethod = included.getPaymentMethods().get(0).getAttributes();
            adapter.setPaymentMethod(paymentMethod);
        }

        paymentGroups = included.getPaymentGroups();
        paymentCategories = included.getPaymentCategories();

        buildOrganizationNames();

        // Kept for returnToDonate, which stores it as the saved church.
        organizationId = donation.getRelationships().getOrganization().getData().getID();
        organizationName = organizationNames.get(organizationId);

        adapter.setOrganizationName(organizationName);

        buildPaymentInfo();

        // Sets the adapter field directly. The refresh in loadRecurringDonation follows this call.
        adapter.expanded = true;
    }
}
