/*
 * Shows the user's one-time donations as an endlessly paged list and opens the edit screen when
 * one is chosen. onStart resets the list, adapter and scroll listener and asks for page 1, and the
 * scroll listener asks for further pages through loadDonations as the user scrolls. Each response
 * appends donations to the shared list and records organization names by ID in a map the adapter
 * also holds, so rows can show names. The loaded flag guards onResume, which reloads from page 1
 * only after a request has finished and the app-wide refresh flag is set.
 */
package app.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.donation.payment.ui.OneTimeDonationAdapter;
import ui.base.BaseFragment;
import app.network.api.NonRecurringDonationListener;
import app.network.api.NonRecurringPaymentApi;
import app.network.api.ValidityChecker;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.customclasses.EndlessRecyclerViewScrollListener;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.AGListCallback;
import org.cyvelix.adventistgiving.json.NonRecurringDonation;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OneTimeDonationsFragment extends BaseFragment implements ValidityChecker, NonRecurringDonationListener {

    /**
     * This is the same list instance the adapter holds. It is only cleared and appended to in
     * place, never replaced, so the adapter always sees the current contents.
     */
    private ArrayList<AGItem<NonRecurringDonation>> donations;
    public RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private EndlessRecyclerViewScrollListener scrollListener;
    private LinearLayoutManager layoutManager;
    /**
     * False while a page-1 load is pending. Both callbacks set it to true, whatever the outcome.
     */
    private boolean loaded = false;
    /**
     * mapping between organization ID -> name
     */
    private HashMap<String, String> organizationNames;

    public OneTimeDonationsFragment() {
        // Required empty public constructor
        donations = new ArrayList<>();
        organizationNames = new HashMap<>();
    }

    /**
     * Marks the list as loading until the requested page arrives.
     */
    private void resetDonationFlags() {
        loaded = false;
        showLoadingDialog();
    }

    /**
     * Creates a fresh listener bound to the current layoutManager, so it must run after onStart
     * has set layoutManager.
     */
    private void setupScrollListener() {

        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadDonations(page);
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_one_time, container, false);
        recyclerView = view.findViewById(R.id.one_time_recyclerview);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A reload needs both a finished earlier request and the refresh flag. The flag is cleared
        // on every resume below, so setting it once causes at most one reload.
        if(loaded && MiscUtils.isForceRefreshDonationsList(App.getAppContext())){
            donations.clear();
            adapter.notifyDataSetChanged();

            // After the list is emptied, a new listener takes over paging in place of the old one.
            recyclerView.removeOnScrollListener(scrollListener);
            setupScrollListener();
            recyclerView.addOnScrollListener(scrollListener);
            resetDonationFlags();
            loadDonations(1);
        }
        MiscUtils.setForceRefreshDonationsList(App.getAppContext(), false);
    }

    @Override
    public void onStart() {
        super.onStart();

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The list outlives a stop, and page 1 is loaded again below.
        donations.clear();
        adapter = new OneTimeDonationAdapter(donations, organizationNames, this, this);
        recyclerView.setAdapter(adapter);

        // Drops the listener from a previous start before adding a new one, so only one listener
        // triggers page loads.
        recyclerView.removeOnScrollListener(scrollListener);
        setupScrollListener();
        recyclerView.addOnScrollListener(scrollListener);

        resetDonationFlags();

        loadDonations(1);


    }

    @Override
    public String getScreenName() {
        return App.getAppContext().getString(R.string.donation_history);
    }

    private void loadDonations(final int page){

        NonRecurringPaymentApi service = MiscUtils.createService(NonRecurringPaymentApi.class);
        // Passes 10, the page number and the list of related records to include. Only the
        // organizations are read from the included part below.
        service.listPayments(ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(MiscUtils.getAccessToken(getContext())), 10, page, "recurring-payment,organization").enqueue(new Callback<AGListCallback<NonRecurringDonation>>() {
            @Override
            public void onResponse(Call<AGListCallback<NonRecurringDonation>> call, Response<AGListCallback<NonRecurringDonation>> response) {

                scrollListener.isShowingProgressBar = false;
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().getIncluded() != null) {
                        List<AGItem<Organization>> orgs = response.body().getIncluded().getOrganizations();
                        for(int i = 0; i < orgs.size(); i++){
                            // Names are keyed by organization ID. Later pages add entries or
                            // overwrite them, and earlier names stay.
                            organizationNames.put(orgs.get(i).getID(), orgs.get(i).getAttributes().name);
                        }
                    }

                    // Appends rather than replaces, so each page extends what earlier pages
                    // loaded. A missing data array adds nothing.
                    if (response.body().getData() != null) {
                        donations.addAll(response.body().getData());
                    }
                } else if(response.code() == 401) {
                    // user not authorized
                    MiscUtils.handleUnauthorized(getContext());
                } else {
                    showResponseError(R.string.error_loading_onetime_data, response);
                }
                // Runs after errors too, so the adapter redraws even when nothing was added.
                adapter.notifyDataSetChanged();

                dismissProgressDialog();
                loaded = true;
            }

            @Override
            public void onFailure(Call<AGListCallback<NonRecurringDonation>> call, Throwable t) {
                scrollListener.isShowingProgressBar = false;
                adapter.notifyDataSetChanged();

                dismissProgressDialog();
                showThrowableError(R.string.error_loading_onetime_data, t);
                loaded = true;
            }
        });


    }

    @Override
    public boolean isValid() {
        // Reports the scroll listener's loading flag. Every response and onFailure clear it.
        return scrollListener.isShowingProgressBar;
    }

    @Override
    public void onNonRecurringDonationSelected(AGItem<NonRecurringDonation> item) {
        TabFragmentManager tabs = TabFragmentManager.getInstance();

        EditOneTimeFragment frag = new EditOneTimeFragment();
        // The amount is sent with Double.toString, so an amount of 25 arrives as "25.0".
        frag.setPaymentInfo(item.getID(), Double.toString(item.getAttributes().getAmount()));

        tabs.pushFragment(1, frag);
    }
}
