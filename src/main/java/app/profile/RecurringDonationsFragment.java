/*
 * Shows the user's recurring donations as an endlessly paged list and keeps it in step with the
 * remove and change callbacks of RecurringActions. onStart fixes the API service and access token
 * used for every page, resets the list, adapter and scroll listener, and loads page 1, and the
 * scroll listener loads the later pages. Responses append donations and add included
 * organizations, keyed by ID, to the inherited organizations map, which the adapter reads to
 * render rows. The loaded flag lets onResume reload from page 1 only after a request has finished.
 */
package app.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.donation.payment.ui.RecurringDonationAdapter;
import app.network.api.RecurringDonationListener;
import app.network.api.RecurringPaymentApi;
import app.network.api.ValidityChecker;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.customclasses.EndlessRecyclerViewScrollListener;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.AGListCallback;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.json.RecurringDonation;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecurringDonationsFragment extends RecurringActions implements ValidityChecker, RecurringDonationListener {

    /**
     * Shared with the adapter and only cleared, appended to or shrunk in place, so the adapter's
     * view of it stays current.
     */
    private List<AGItem<RecurringDonation>> donations;
    public RecyclerView recyclerView;
    /**
     * Read once per start and reused by every page request, including the ones the scroll listener
     * makes.
     */
    private String authToken;
    private RecurringDonationAdapter adapter;
    private EndlessRecyclerViewScrollListener scrollListener;
    private RecurringPaymentApi listService;
    private LinearLayoutManager layoutManager;
    private boolean loaded = false;

    public RecurringDonationsFragment() {
        // Required empty public constructor
        donations = new ArrayList<>();
    }

    /**
     * Looks up the position before removing, so the adapter drops just that one row. For example,
     * removing the third item calls notifyItemRemoved(2). An item that is not in the list changes
     * nothing.
     */
    @Override
    protected void onRecurringRemoved(AGItem<RecurringDonation> recurringDonationAGItem) {

        int index = donations.indexOf(recurringDonationAGItem);

        if(index >= 0){
            donations.remove(recurringDonationAGItem);
            adapter.notifyItemRemoved(index);
        }

    }

    /**
     * Redraws the whole list, since the changed item's position is not looked up.
     */
    @Override
    protected void onRecurringChanged(AGItem<RecurringDonation> recurringDonationAGItem) {
        adapter.notifyDataSetChanged();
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

        // Reloads only if an earlier request has finished and the refresh flag is set. The flag
        // is cleared on every resume, so each setting causes at most one reload.
        if(loaded && MiscUtils.isForceRefreshRecurringList(App.getAppContext())){
            donations.clear();
            adapter.notifyDataSetChanged();

            // After the list is emptied, a fresh listener takes over paging from the old one.
            recyclerView.removeOnScrollListener(scrollListener);
            setupScrollListener();
            recyclerView.addOnScrollListener(scrollListener);
            resetDonationFlags();
            loadDonations(1);
        }
        MiscUtils.setForceRefreshRecurringList(App.getAppContext(), false);
    }

    /**
     * Marks the list as loading until the requested page arrives.
     */
    private void resetDonationFlags() {
        loaded = false;
        showLoadingDialog();
    }

    /**
     * Binds a new listener to the current layoutManager, so onStart must set layoutManager first.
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
    public void onStart() {
        super.onStart();

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        listService = MiscUtils.createService(RecurringPaymentApi.class);
        authToken =  MiscUtils.getAccessToken(getContext());

        // organizations is the map made with RecurringActions, filled in place by the responses.
        // The list outlives a stop, and page 1 is loaded again below.
        donations.clear();
        adapter = new RecurringDonationAdapter(App.getAppContext(), donations, organizations, this, this);
        recyclerView.setAdapter(adapter);


        recyclerView.removeOnScrollListener(scrollListener);
        setupScrollListener();

        recyclerView.addOnScrollListener(scrollListener);


        resetDonationFlags();

        loadDonations(1);


    }

    @Override
    public String getScreenName() {
        return App.getAppContext().getString(R.string.recurring_donations);
    }

    private void loadDonations(int page){

        // Uses the service and token saved in onStart, and passes 10, the page number and the
        // related organization and saved-payment-method records to include. Only the organizations
        // are read below.
        listService.listRecurringPayments(ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(authToken), 10, page, "organization,saved-payment-method").enqueue(new Callback<AGListCallback<RecurringDonation>>() {
            @Override
            public void onResponse(Call<AGListCallback<RecurringDonation>> call, Response<AGListCallback<RecurringDonation>> response) {

                scrollListener.isShowingProgressBar = false;
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().getData() != null) {
                        // Donations are appended before the organizations are stored, but the
                        // adapter is notified only after both, so the new rows bind with their
                        // organizations in the map.
                        donations.addAll(response.body().getData());
                    }

                    // this will populate the organization map
                    if(response.body().getIncluded() != null) {
                        List<AGItem<Organization>> infos = response.body().getIncluded().getOrganizations();
                        // Creates the map if none exists yet. Later pages add entries by
                        // organization ID or overwrite them.
                        if(organizations == null){
                            organizations = new HashMap<>();
                        }

                        for(int i = 0; i < infos.size(); i++){
                            organizations.put(infos.get(i).getID(), infos.get(i));
                        }
                    }
                } else if(response.code() == 401) {
                    // user not authorized
                    MiscUtils.handleUnauthorized(getContext());
                } else {
                    showResponseError(R.string.error_loading_recurring_data, response);
                }
                // Notified after errors too, so the list redraws whatever the outcome.
                adapter.notifyDataSetChanged();


                dismissProgressDialog();
                // Set by every outcome, so onResume can reload even after a failed request.
                loaded = true;
            }

            @Override
            public void onFailure(Call<AGListCallback<RecurringDonation>> call, Throwable t) {
                Log.d("AG", "Recurring fail -> ");
                scrollListener.isShowingProgressBar = false;
                adapter.notifyDataSetChanged();

                dismissProgressDialog();
                showThrowableError(R.string.error_loading_recurring_data, t);
                loaded = true;
            }
        });


    }

    @Override
    public boolean isValid() {
        // Reports the scroll listener's loading flag. Every response and onFailure clear it.
        return scrollListener.isShowingProgressBar;
    }
}
