/*
 * Lets the user pick the church that donations go to, either from churches near the device or by
 * typing a name into the toolbar search. onStart builds the Google API client, the ChurchApi
 * service and a ChurchAdapter over two shared lists, then starts a nearby search. That search runs
 * requestLocation, then onConnected, which gets a location (last known, cached, or from live
 * updates after a settings check), then geocodeLocation, which turns it into city and state, then
 * requestChurchesFromCity, which fills nearbyChurches. Typing runs a separate listChurches query
 * per text change that fills searchResults and switches the adapter's mode. Each location path
 * ends in stopLocationSearch, and choosing an enrolled church stores its id and changes the
 * current tab.
 */
package org.cyvelix.adventistgiving.fragments.donate;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.common.adapters.ChurchAdapter;
import ui.base.BaseFragment;
import app.network.api.ChurchApi;
import app.network.api.ItemUpdateListener;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.activities.MainActivity;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.AGListCallback;
import org.cyvelix.adventistgiving.json.ChurchesDataList;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own callback for Google API connection events, location fixes and search text, and
 * for item taps, since onStart passes this fragment to ChurchAdapter as the ItemUpdateListener.
 */
public class ChurchSelectionFragment extends BaseFragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        SearchView.OnQueryTextListener, ItemUpdateListener<AGItem<Organization>> {

    /**
     * Set by geocodeLocation from the first address's locality; a null value stops the church
     * request from being sent.
     */
    private String city = "";
    /**
     * Holds the geocoder's admin area, replaced by its two-letter code when stateAbbreviations has
     * a matching key; null selects the city-only query in requestChurchesFromCity.
     */
    private String state = "";
    private RecyclerView recyclerViewChurches;
    private SearchView searchView;
    private ProgressBar progressBar;
    /**
     * Set once the permission prompt is refused; from then on requestLocation skips the prompt and
     * connects straight away, and onConnected stops the search because permission is still
     * missing.
     */
    private boolean permissionDenied = false;
    /**
     * Only the text-search request; it is cancelled by the next text change and by
     * releaseResources, and set to null when its callback finishes.
     */
    private Call<AGListCallback<Organization>> currentCall;

    /**
     * These same list objects are handed to ChurchAdapter in onStart, and this class only clears
     * and refills them in place before calling notifyDataSetChanged, never reassigning them.
     */
    private List<AGItem<Organization>> searchResults = new ArrayList<>();
    private ChurchAdapter churchAdapter;
    private List<AGItem<Organization>> nearbyChurches = new ArrayList<>();
    private TextView searchingStatus;

    private GoogleApiClient googleApiClient;
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to the location prompt.
     */
    private static final int REQUEST_FINE_LOCATION_PERMISSION_RESULT = 42;
    /**
     * Latest search text; a response whose query differs from it is dropped as stale.
     */
    private String lastQuery;
    /**
     * True while the search field is open; getScreenName returns an empty string during that time.
     */
    private boolean searchExpanded = false;
    /**
     * Main-looper handler made in onCreateView and set to null by releaseResources, so code that
     * posts to it checks for null first.
     */
    private Handler mainHandler;
    /**
     * Set just before the location-settings resolution screen opens; onResume reads it and clears
     * it to resume or end the search.
     */
    private boolean awaitingLocationSettings = false;
    private ImageView closeButton = null;
    /**
     * Snapshot of the stored church id taken in onStart; onItemSelected compares the new choice
     * against it.
     */
    private String savedChurchId;

    /**
     * Most recent fix from getLastLocation or onLocationChanged; onConnected reuses it when no
     * fresh last-known location is available, and only releaseResources clears it.
     */
    private Location lastLocation;
    /**
     * True once live location updates are requested, so removeLocationUpdates is called only when
     * updates were registered.
     */
    private boolean locationUpdatesActive;
    private LocationRequest locationRequest;
    /**
     * Handler and runnable for the search timeout; stopLocationSearch removes the runnable so a
     * finished search does not later show the no-churches message.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    /**
     * Non-null while the searching progress dialog is showing; showSearchingDialog checks it so
     * only one dialog exists at a time.
     */
    private Dialog searchingDialog;
    /**
     * Maps full state and province names, as the geocoder returns them, to the codes sent with the
     * church search; built in onCreateView.
     */
    private Map<String, String> stateAbbreviations;
    /**
     * Created in onStart and set to null in releaseResources; both request methods return without
     * a call while it is null.
     */
    private ChurchApi churchApi;

    /**
     * Builds the client only when none exists, so repeated calls from onStart, requestLocation and
     * onConnected share one instance until releaseResources drops it.
     */
    synchronized private void buildGoogleApiClient() {
        if (googleApiClient == null) {
            GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(getContext());
            apiClientBuilder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            apiClientBuilder.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);
            apiClientBuilder.addApi(LocationServices.API);

            googleApiClient = apiClientBuilder.build();
        }
    }

    /**
     * Keys must equal the geocoder's admin-area text exactly, including case; a name with no entry
     * is left as it is, so "Texas" becomes "TX" while an unlisted region keeps its full name.
     */
    private void initStateAbbreviations() {
        stateAbbreviations = new HashMap<>();
        stateAbbreviations.put("Alabama", "AL");
        stateAbbreviations.put("Alaska", "AK");
        stateAbbreviations.put("Alberta", "AB");
        stateAbbreviations.put("American Samoa", "AS");
        stateAbbreviations.put("Arizona", "AZ");
        stateAbbreviations.put("Arkansas", "AR");
        stateAbbreviations.put("Armed Forces (AE)", "AE");
        stateAbbreviations.put("Armed Forces Americas", "AA");
        stateAbbreviations.put("Armed Forces Pacific", "AP");
        stateAbbreviations.put("British Columbia", "BC");
        stateAbbreviations.put("California", "CA");
        stateAbbreviations.put("Colorado", "CO");
        stateAbbreviations.put("Connecticut", "CT");
        stateAbbreviations.put("Delaware", "DE");
        stateAbbreviations.put("District Of Columbia", "DC");
        stateAbbreviations.put("Florida", "FL");
        stateAbbreviations.put("Georgia", "GA");
        stateAbbreviations.put("Guam", "GU");
        stateAbbreviations.put("Hawaii", "HI");
        stateAbbreviations.put("Idaho", "ID");
        stateAbbreviations.put("Illinois", "IL");
        stateAbbreviations.put("Indiana", "IN");
        stateAbbreviations.put("Iowa", "IA");
        stateAbbreviations.put("Kansas", "KS");
        stateAbbreviations.put("Kentucky", "KY");
        stateAbbreviations.put("Louisiana", "LA");
        stateAbbreviations.put("Maine", "ME");
        stateAbbreviations.put("Manitoba", "MB");
        stateAbbreviations.put("Maryland", "MD");
        stateAbbreviations.put("Massachusetts", "MA");
        stateAbbreviations.put("Michigan", "MI");
        stateAbbreviations.put("Minnesota", "MN");
        stateAbbreviations.put("Mississippi", "MS");
        stateAbbreviations.put("Missouri", "MO");
        stateAbbreviations.put("Montana", "MT");
        stateAbbreviations.put("Nebraska", "NE");
        stateAbbreviations.put("Nevada", "NV");
        stateAbbreviations.put("New Brunswick", "NB");
        stateAbbreviations.put("New Hampshire", "NH");
        stateAbbreviations.put("New Jersey", "NJ");
        stateAbbreviations.put("New Mexico", "NM");
        stateAbbreviations.put("New York", "NY");
        stateAbbreviations.put("Newfoundland", "NF");
        stateAbbreviations.put("North Carolina", "NC");
        stateAbbreviations.put("North Dakota", "ND");
        stateAbbreviations.put("Northwest Territories", "NT");
        stateAbbreviations.put("Nova Scotia", "NS");
        stateAbbreviations.put("Nunavut", "NU");
        stateAbbreviations.put("Ohio", "OH");
        stateAbbreviations.put("Oklahoma", "OK");
        stateAbbreviations.put("Ontario", "ON");
        stateAbbreviations.put("Oregon", "OR");
        stateAbbreviations.put("Pennsylvania", "PA");
        stateAbbreviations.put("Prince Edward Island", "PE");
        stateAbbreviations.put("Puerto Rico", "PR");
        stateAbbreviations.put("Quebec", "QC");
        stateAbbreviations.put("Rhode Island", "RI");
        stateAbbreviations.put("Saskatchewan", "SK");
        stateAbbreviations.put("South Carolina", "SC");
        stateAbbreviations.put("South Dakota", "SD");
        stateAbbreviations.put("Tennessee", "TN");
        stateAbbreviations.put("Texas", "TX");
        stateAbbreviations.put("Utah", "UT");
        stateAbbreviations.put("Vermont", "VT");
        stateAbbreviations.put("Virgin Islands", "VI");
        stateAbbreviations.put("Virginia", "VA");
        stateAbbreviations.put("Washington", "WA");
        stateAbbreviations.put("West Virginia", "WV");
        stateAbbreviations.put("Wisconsin", "WI");
        stateAbbreviations.put("Wyoming", "WY");
        stateAbbreviations.put("Yukon Territory", "YT");
    }

    /**
     * The timeout is armed only when permission is already granted and no dialog is showing, so
     * pressing refresh while a search is running does not stack a second timer; requestLocation
     * runs in every case.
     */
    private void searchNearbyChurches() {

        if (hasLocationPermission() && searchingDialog == null) {
            showSearchingDialog();
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // After 30 seconds with no result this shows the message and ends the search;
                    // stopLocationSearch would show the same message only if nearbyChurches is
                    // empty.
                    showStatus(App.getInstance().getString(R.string.no_nearby_churches_found));
                    stopLocationSearch();
                }
            };

            // Give up on the location search after 30 seconds
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(timeoutRunnable, 30000);
        }

        requestLocation();
    }

    /**
     * Shows a spinner dialog that the back key can cancel but a touch outside it cannot.
     */
    private void showSearchingDialog() {
        if (searchingDialog == null) {
            MaterialDialog.Builder und = new MaterialDialog.Builder(getContext());
            und.content(getString(R.string.searching_for_churches));
            und.progress(true, 0);
            und.canceledOnTouchOutside(false);
            und.cancelable(true);
            searchingDialog = und.show();
        }
    }

    /**
     * Only fine location is checked, matching the single permission requested in requestLocation.
     */
    private boolean hasLocationPermission() {
        return isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Detaches the search view's click and close listeners and drops the close icon's drawable as
     * part of releaseResources.
     */
    private void clearSearchView() {
        if (searchView != null) {
            searchView.setOnSearchClickListener(null);
            searchView.setOnCloseListener(null);
        }
        searchView = null;
        if (closeButton != null) {
            closeButton.setImageDrawable(null);
        }

        searchView = null;
    }

    /**
     * Full teardown, run by onItemSelected just before it leaves this screen: cancels the text
     * search, removes location updates before disconnecting the client, removes the timeout,
     * empties both lists and refreshes the adapter, and drops pending main-handler posts. Because
     * churchApi and mainHandler become null, later callbacks skip new requests and progress-bar
     * updates.
     */
    private void releaseResources() {
        if (currentCall != null){
            currentCall.cancel();
        }
        currentCall = null;
        clearSearchView();
        if (locationUpdatesActive && googleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        nearbyChurches.clear();
        churchApi = null;

        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        this.googleApiClient = null;
        lastLocation = null;
        locationRequest = null;
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        timeoutHandler = null;
        timeoutRunnable = null;

        if (nearbyChurches != null) {
            nearbyChurches.clear();
        }
        if (searchResults != null) {
            searchResults.clear();
        }
        if (churchAdapter != null) {
            churchAdapter.notifyDataSetChanged();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        mainHandler = null;
        // Set to null without dismissing; onItemSelected, the only caller, has already dismissed
        // it through stopLocationSearch.
        searchingDialog = null;
        System.gc();
    }

    /**
     * Shared end point for success, errors, the timeout, permission refusal and onStop. Every step
     * is guarded, so a second call (for example a timeout followed by a late response) is
     * harmless. Failures are logged to Crashlytics instead of thrown, and an empty nearby list
     * shows the no-churches message.
     */
    synchronized private void stopLocationSearch() {
        try {
            if (locationUpdatesActive && googleApiClient != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            // Cleared so the next onConnected registers updates again instead of assuming they are
            // still running.
            locationUpdatesActive = false;
            if (googleApiClient != null && googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
            if (searchingDialog != null) {
                searchingDialog.dismiss();
                searchingDialog = null;
            }
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
                timeoutHandler = null;
            }
            // With no request left, the next onConnected builds a fresh LocationRequest and
            // repeats the settings check.
            locationRequest = null;

            if (nearbyChurches.size() == 0) {
                showStatus(App.getInstance().getString(R.string.no_nearby_churches_found));
            }
        } catch (Exception ex) {
            MiscUtils.logCrashlytics("Couldn't end gps searching?!");
            MiscUtils.recordException(ex);
        }
    }

    /**
     * Without permission the first time, it only shows the system prompt, and
     * onRequestPermissionsResult calls this method again. Once permission is granted or was
     * refused, it connects the client, and the outcome arrives in onConnected or
     * onConnectionFailed.
     */
    private void requestLocation() {
        if (!hasLocationPermission() && !permissionDenied) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_FINE_LOCATION_PERMISSION_RESULT);
        } else {
            buildGoogleApiClient();
            googleApiClient.connect();
        }
    }

    private void hideSearchingStatus() {
        searchingStatus.setVisibility(View.GONE);
    }

    /**
     * Uses the city-only endpoint when state is null; otherwise it searches by city and state, in
     * both cases asking for up to 100 active churches. For example, if the geocoder yields
     * "Denver" and "Colorado", the request becomes searchChurches(..., 100, "Denver", "CO",
     * "active").
     */
    private void requestChurchesFromCity() {
        if (churchApi == null) {
            return;
        }
        Call<ChurchesDataList> call;
        if (state == null) {
            call = churchApi.listChurchesByCity(ApiConfig.getJsonApiContentTypeUtf8(), ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), 100, city, "active");
        } else {
            call = churchApi.searchChurches(ApiConfig.getJsonApiContentTypeUtf8(), ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), 100, city, state, "active");
        }
        call.enqueue(new Callback<ChurchesDataList>() {
            @Override
            public void onResponse(Call<ChurchesDataList> call, Response<ChurchesDataList> response) {
                if (response.isSuccessful()) {
                    // Cleared first so a repeated search replaces the nearby list instead of
                    // adding to it.
                    nearbyChurches.clear();

                    // A missing body and an empty result list are treated the same way and show
                    // the no-churches message.
                    if (response.body() == null || response.body().getChurchData().size() == 0) {
                        showStatus(App.getInstance().getString(R.string.no_nearby_churches_found));
                    } else {
                        List<AGItem<Organization>> churches = response.body().getChurchData();
                        hideSearchingStatus();
                        nearbyChurches.addAll(churches);
                    }

                    Log.d("NAD-AG", "Church size is " + nearbyChurches.size());

                    if (nearbyChurches.size() > 0) {
                        hideSearchingStatus();
                    }

                    // Runs in both branches so the list redraws even when it was only emptied.
                    churchAdapter.notifyDataSetChanged();
                } else {
                    // A 403 gets a dedicated forbidden message.
                    // Every other error response goes through showResponseError.
                    if (response.raw().code() == 403) {
                        String message = "\n\n" + App.getInstance().getString(R.string.access_to_resource_forbidden) + "\n";
                        showAlertWithDetail(R.string.error_loading_churches, message);

                    } else {
                        showResponseError(R.string.error_loading_churches, response);
                    }
                }

                // Every response, good or bad, ends the location search here, which closes the
                // dialog and removes the timeout.
                stopLocationSearch();
            }

            @Override
            public void onFailure(Call<ChurchesDataList> call, Throwable t) {
                // The search is stopped first, so the dialog closes even when no error is
                // reported. Reporting is skipped when call.isCanceled() is true.
                stopLocationSearch();
                if (!call.isCanceled()) {
                    MiscUtils.logCrashlytics("Church info callback failed");
                    MiscUtils.recordException(t);

                    if (isAdded()) {
                        // An SSL protocol failure is detected by text in the exception message and
                        // gets a TLS-specific explanation instead of the generic throwable error.
                        if (t.getMessage() != null && t.getMessage().contains("javax.net.ssl.SSLProtocolException")) {
                            MiscUtils.logStackTrace(t);
                            String message = "\n\n" + App.getInstance().getString(R.string.required_support_for_tls12_to_use_app) + "\n\n"
                                    + String.format(App.getInstance().getString(R.string.upgrade_to_android_x), "5.0") + "\n";
                            showAlertWithDetail(R.string.error_loading_churches, message);
                        } else {
                            showThrowableError(R.string.error_loading_churches, t);
                        }

                    }
                    showStatus(App.getInstance().getString(R.string.no_nearby_churches_found));

                    Log.d("NAD-AG", "ChurchesFragment.requestChurchesFromCity().onFailure() Error with call: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Inflates the church-selection menu and wires its search view: query events go to this
     * fragment, the text and close icon are coloured for the toolbar, and opening or closing the
     * field updates the subtitle, which reads getScreenName.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Activity act = getActivity();
        act.getMenuInflater().inflate(R.menu.menu_church_selection, menu);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(this);

        View editText = searchView.findViewById(R.id.search_src_text);
        if (editText == null) {
            editText = searchView.findViewById(R.id.search_src_text);
        }
        // The instanceof checks skip styling when a view is missing or of another type, instead of
        // failing on a cast.
        if (editText != null && editText instanceof TextView) {
            TextView view = (TextView) editText;
            view.setHintTextColor(ContextCompat.getColor(getContext(), R.color.offWhite));
            view.setTextColor(Color.WHITE);
        }
        View closeButtonView = searchView.findViewById(R.id.search_close_btn);
        if (closeButtonView == null) {
            closeButtonView = searchView.findViewById(R.id.search_close_btn);
        }
        if (closeButtonView != null && closeButtonView instanceof ImageView) {
            closeButton = (ImageView) closeButtonView;
            closeButton.setImageResource(R.drawable.ic_clear_white_24dp);
        }
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchExpanded = true;
                TabFragmentManager.getInstance().updateSubtitle();
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchExpanded = false;
                TabFragmentManager.getInstance().updateSubtitle();
                return false;
            }
        });
        // Removes the default width cap so the open search field can take the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only looks up views and creates the handler and abbreviation map; the adapter and list setup
     * happen in onStart, which needs these views to exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_churches, container, false);

        searchingStatus = rootView.findViewById(R.id.searching_status);
        recyclerViewChurches = rootView.findViewById(R.id.recycler_view_churches);
        progressBar = rootView.findViewById(R.id.progress_bar);
        mainHandler = new Handler(Looper.getMainLooper());
        initStateAbbreviations();
        return rootView;
    }

    /**
     * Refresh hides any old status line and reruns the nearby search; the item is still passed on
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            hideSearchingStatus();
            searchNearbyChurches();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the actual permission state instead of grantResults. When it is granted and location
     * is on, the search restarts and now connects. When location is off, the user is only offered
     * the system location settings and no search starts. When it is refused, the refusal is
     * remembered and the search ends.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_FINE_LOCATION_PERMISSION_RESULT) {
            if (hasLocationPermission()) {

                if (MiscUtils.isLocationEnabled(getContext())) {
                    showSearchingDialog();
                    requestLocation();
                } else {
                    MaterialDialog.Builder und = new MaterialDialog.Builder(getContext());
                    und.content(R.string.location_services_off);
                    und.positiveText(R.string.yes);
                    und.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Opens the system screen where location services can be switched on.
                            android.content.Intent viewIntent = new android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            getContext().startActivity(viewIntent);
                        }
                    });
                    und.negativeText(R.string.no);
                    und.show();
                }
            } else {
                permissionDenied = true;
                stopLocationSearch();
            }
        }
    }

    /**
     * Finishes a settings resolution started in onConnected: if location is now on, onConnected
     * runs again with a null bundle, which it does not use; otherwise the search ends.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (awaitingLocationSettings) {
            awaitingLocationSettings = false;
            if (MiscUtils.isLocationEnabled(getContext())) {
                onConnected(null);
            } else {
                stopLocationSearch();
            }
        }
    }

    /**
     * Each start rebuilds the API service and adapter over the same two lists, sets up the
     * RecyclerView in nearby mode and starts a new nearby search.
     */
    @Override
    public void onStart() {
        super.onStart();
        // onStop removed any updates, so the flag is reset before a new search can register them.
        locationUpdatesActive = false;
        buildGoogleApiClient();
        churchApi = MiscUtils.createService(ChurchApi.class);

        // Read before any new selection is saved, so onItemSelected can tell whether the choice
        // has changed.
        savedChurchId = MiscUtils.getSavedChurchId(App.getInstance());

        churchAdapter = new ChurchAdapter(searchResults, nearbyChurches, getContext(), this);
        recyclerViewChurches.setAdapter(churchAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getContext(),
                LinearLayoutManager.VERTICAL
        );
        // the view outlives a stop, and keeps the divider of the first start
        if (recyclerViewChurches.getItemDecorationCount() == 0) {
            recyclerViewChurches.addItemDecoration(dividerItemDecoration);
        }
        recyclerViewChurches.setLayoutManager(new LinearLayoutManager(getContext()));
        churchAdapter.setShowingNearbyChurches(true);
        progressBar.setVisibility(View.GONE);

        searchNearbyChurches();
    }

    /**
     * Leaving the screen ends GPS use, the dialog and the timeout; an open text-search request is
     * not cancelled here.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopLocationSearch();
    }

    @Override
    public String getScreenName() {
        if (searchExpanded) {
            return "";
        }
        return App.getInstance().getString(R.string.select_church);
    }

    /**
     * A detached fragment has no context and counts as not granted.
     */
    private boolean isPermissionGranted(String permission) {
        Context context = getContext();
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void showStatus(String status) {
        searchingStatus.setVisibility(View.VISIBLE);
        searchingStatus.setText(status);
    }


    @Override
    public void onConnected(Bundle bundle) {
        // When googleApiClient.isConnected() is false, connect() is called and the method returns, so the location
        // lookup only runs on a later onConnected call.
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
            return;
        }
        // Lookup order: a fresh last-known location, then the cached lastLocation, then a live
        // update request. Updates that are already registered are not registered twice; a request
        // left from a search whose updates never started, or were removed at onStop, is set up
        // again.
        if (hasLocationPermission()) {
            try {
                buildGoogleApiClient();
                Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

                if (location != null) {
                    lastLocation = location;
                    geocodeLocation(location);
                } else {
                    if (lastLocation != null) {
                        geocodeLocation(lastLocation);
                    } else {
                        if (locationRequest == null || !locationUpdatesActive) {
                            locationRequest = LocationRequest.create();
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            // Asks for a fix about every 10 seconds and accepts them as often as
                            // every second; the first fix usually ends the search through
                            // geocodeLocation and the church request.
                            locationRequest.setInterval(10000L);
                            locationRequest.setFastestInterval(1000L);

                            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                            builder.addLocationRequest(locationRequest);
                            // setAlwaysShow(false) leaves the settings dialog with its usual never
                            // option.
                            builder.setAlwaysShow(false);

                            // Captured because inside the anonymous callback this refers to the
                            // callback, while requestLocationUpdates needs the fragment as its
                            // LocationListener.
                            final ChurchSelectionFragment fragment = this;

                            LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                                    builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
                                @Override
                                public void onResult(final LocationSettingsResult result) {
                                    final Status status = result.getStatus();

                                    switch (status.getStatusCode()) {
                                        case CommonStatusCodes.SUCCESS:
                                            try {
                                                // Set before the request so that stopLocationSearch
                                                // removes the updates even if a fix arrives right
                                                // away.
                                                locationUpdatesActive = true;
                                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, fragment);
                                            } catch (SecurityException e) {
                                                stopLocationSearch();
                                            }
                                            break;
                                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                            try {
                                                awaitingLocationSettings = true;
                                                // The result of this screen is picked up in onResume
                                                // through awaitingLocationSettings, not through the
                                                // request code.
                                                status.startResolutionForResult(getActivity(), 33);
                                            } catch (IntentSender.SendIntentException e) {
                                                stopLocationSearch();
                                                awaitingLocationSettings = false;
                                            }
                                            break;
                                        // Any other status, such as settings that cannot be
                                        // changed, ends the search.
                                        default:
                                            stopLocationSearch();
                                            break;
                                    }
                                }
                            });
                        }
                    }

                }
            } catch (SecurityException ex) {
                stopLocationSearch();
            }
        } else {
            stopLocationSearch();
        }
    }

    /**
     * Runs on every keystroke. It cancels the previous request and then either returns to the
     * nearby list for blank text or starts a new name search for up to 100 active churches. For
     * example, typing "Gr" then "Gra" cancels the "Gr" call, whose onFailure only logs the cancel;
     * if the "Gr" response still arrives, lastQuery "Gra" does not match, so it is ignored.
     */
    @Override
    public boolean onQueryTextChange(final String query) {
        hideSearchingStatus();
        lastQuery = query;
        if (currentCall != null && !currentCall.isCanceled()) {
            currentCall.cancel();
            currentCall = null;
            System.gc();
        }
        // trim makes whitespace-only text count as empty, which brings back the nearby list.
        if (query.trim().equals("") && churchAdapter  != null && searchResults != null) {
            hideSearchingStatus();
            churchAdapter.setShowingNearbyChurches(true);
            churchAdapter.notifyDataSetChanged();
            searchResults.clear();
            progressBar.setVisibility(View.GONE);
            if (nearbyChurches.size() == 0) {
                showStatus(App.getInstance().getString(R.string.no_nearby_churches_found));
            } else {
                hideSearchingStatus();
            }
        } else {

            if (churchApi == null) {
                // After releaseResources no request can be sent; the event is still reported as
                // handled.
                return true;
            }
            currentCall = churchApi.listChurches(ApiConfig.getJsonApiContentTypeUtf8(), ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), 100, query, "active");
            progressBar.setVisibility(View.VISIBLE);

            currentCall.enqueue(new Callback<AGListCallback<Organization>>() {
                @Override
                public void onResponse(Call<AGListCallback<Organization>> call, Response<AGListCallback<Organization>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            // Ignore results of a query that has since been replaced
                            if (lastQuery.equals(query)) {
                                searchResults.clear();
                                if (response.body().getData() != null) {
                                    List<AGItem<Organization>> churches = response.body().getData();
                                    searchResults.addAll(churches);
                                }
                                churchAdapter.setShowingNearbyChurches(false);
                                hideSearchingStatus();
                                churchAdapter.notifyDataSetChanged();
                            }
                            // The progress bar is hidden through mainHandler, which is null after
                            // releaseResources, so it is skipped once the screen has been
                            // released.
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else {
                            // A failed status and a successful response with no body both land
                            // here.
                            showResponseError(R.string.error_loading_churches, response);
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    currentCall = null;
                }
                @Override
                public void onFailure(Call<AGListCallback<Organization>> call, Throwable t) {
                            // Reporting runs only when call.isCanceled() is false; the other branch logs
                            // the call as canceled.
                            if (!call.isCanceled()) {
                                MiscUtils.logCrashlytics("Church search callback failed");
                                MiscUtils.recordException(t);
                                if (isAdded()) {
                                    if (t.getMessage() != null && t.getMessage().contains("javax.net.ssl.SSLProtocolException")) {
                                        MiscUtils.logStackTrace(t);
                                        String message = "\n\n" + App.getInstance().getString(R.string.required_support_for_tls12_to_use_app) + "\n\n"
                                                + String.format(App.getInstance().getString(R.string.upgrade_to_android_x), "5.0") + "\n";
                                        showAlertWithDetail(R.string.error_loading_churches, message);
                                    } else {
                                        showThrowableError(R.string.error_loading_churches, t);
                                    }

                                }

                                Log.d("NAD-AG", "ChurchesFragment.onQueryTextChange().onFailure() Error with call: " + t.getMessage());
                                if (mainHandler != null && progressBar != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                }

                            } else {
                                Log.d("NAD-AG", "Church call was canceled");
                            }

                        currentCall = null;
                }

            });
        }
        return true;
    }

    /**
     * The search already runs as text changes, so submit does nothing more than report the event
     * as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        return true;
    }

    /**
     * Returns menu_empty; the search and refresh items come from menu_church_selection, inflated
     * in onCreateOptionsMenu.
     */
    @Override
    public int getMenuResId() {
        return R.menu.menu_empty;
    }

    /**
     * Called by the adapter when a row is tapped. An enrolled church is saved and the app moves to
     * the tithe envelope. A church that is not enrolled gets a dialog that can open its sign-up
     * page in the browser.
     */
    @Override
    public void onItemSelected(int itemPosition, final AGItem<Organization> church) {
        if (church.getAttributes().isEnrolled()) {
            final String id = church.getID();
            // The chosen id is persisted through setSavedChurchId and read back as savedChurchId in
            // the next onStart.
            MiscUtils.setSavedChurchId(getContext(), id);
            // Records the tithe-envelope label as the donate tab's status for later screens.
            MiscUtils.setDonateFragmentStatus(getContext(), App.getInstance().getString(R.string.to_tithe_envelope));
            // Dismisses the dialog and timeout before the teardown and navigation below.
            stopLocationSearch();

            TabFragmentManager manager = TabFragmentManager.getInstance();

            // savedChurchId was read in onStart, before setSavedChurchId above stored the new id,
            // so this compares against the previously chosen church. A new tab root is built when
            // there was no earlier choice, the choice changed, or the current tab holds fewer than
            // 2 fragments; otherwise the fragment pops back to the existing screen.
            if (savedChurchId.equals("") || !savedChurchId.equals(id) || manager.getCurrentTabSize() < 2) {
                TitheEnvelopeFragment fragment = new TitheEnvelopeFragment();

                if (getActivity() != null) {
                    ((MainActivity) getActivity()).onChurchSelected();
                }
                // Released before the tab is reset, so no location or network callback touches
                // this fragment once it is replaced.
                releaseResources();
                manager.resetTab(0, fragment);
            } else {
                releaseResources();
                manager.popCurrentFragment();
            }
        } else {
            // Not enrolled
            final String id = church.getID();
            MaterialDialog.Builder und = new MaterialDialog.Builder(getContext());
            und.title(R.string.not_enrolled);
            und.content(R.string.not_enrolled_message);
            und.positiveText(R.string.yes);
            und.negativeText(R.string.no);
            und.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // Builds the sign-up link from the web base URL and the church id, so id "123"
                    // gives the base followed by "#/org/123/request-signup".
                    String url = ApiConfig.getWebBaseUrl() + "#/org/" + id + "/request-signup";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
            und.show();
        }
    }

    /**
     * Without a geocoder the search ends with the no-churches message. Otherwise it asks for one
     * address and turns its locality and admin area into city and state, and the church request is
     * sent only when a locality was found.
     */
    private void geocodeLocation(Location location) {
        if (!Geocoder.isPresent()) {
            showStatus(App.getInstance().getString(R.string.no_nearby_churches_found));
            stopLocationSearch();
            return;
        }
        try {
            if (location != null) {
                Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                // getFromLocation is a blocking lookup on the calling thread and may return an
                // empty list, which ends the search below.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses.size() > 0) {
                    city = addresses.get(0).getLocality();
                    state = addresses.get(0).getAdminArea();

                    // Shortens names found in the map, such as "Texas" to "TX"; other names are
                    // sent unchanged.
                    if (stateAbbreviations.containsKey(state)) {
                        state = stateAbbreviations.get(state);
                    }
                    // Records both the code that was sent and the raw admin area, with "unknown"
                    // for null, so crash reports show the region used.
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCustomKey("state", state != null ? state : "unknown");
                    crashlytics.setCustomKey("statesub", addresses.get(0).getAdminArea() != null ? addresses.get(0).getAdminArea() : "unknown");
                    if (city != null) {
                        showSearchingDialog();
                        requestChurchesFromCity();
                    }
                } else {
                    stopLocationSearch();
                }

            } else {
                stopLocationSearch();
            }
        } catch (Exception ex) {
            // Any failure, including an I/O error from the geocoder, ends the search instead of
            // leaving the dialog open.
            stopLocationSearch();
        }
    }

    /**
     * A dropped connection ends the search; the refresh item starts a new one.
     */
    @Override
    public void onConnectionSuspended(int i) {
        stopLocationSearch();
    }

    @Override
    public void onConnectionFailed(ConnectionResult cr) {
        // A resolution is attempted only when cr.hasResolution() is true. The search stops either way, and
        // request code 55 has no handler in this fragment.
        if (cr.hasResolution()) {
            try {
                cr.startResolutionForResult(getActivity(), 55);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
        stopLocationSearch();
    }

    /**
     * Each fix is cached, shows the dialog if it is hidden, and is geocoded; updates keep arriving
     * until stopLocationSearch removes them, which the church request's callback triggers.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        showSearchingDialog();
        geocodeLocation(location);
    }
}
