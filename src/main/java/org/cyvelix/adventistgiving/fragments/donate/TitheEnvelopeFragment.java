/*
 * Builds and runs the giving envelope for the saved church, in two modes: a new gift, or editing
 * an existing recurring donation. loadEnvelope fetches the church, and loadCategories then fetches
 * the featured video and the payment categories, building one section of amount inputs per payment
 * group. updateTotal sums the visible inputs into the dollars and cents fields, which gate
 * Continue and Save. A new gift goes to collectAmounts and submitDonation, which hands copies of
 * the groups to the next screen. A recurring edit goes through submitChanges, per-line-item
 * requests, onItemSaved and saveRecurringChanges, which share a counter and error state under one
 * lock.
 */
package org.cyvelix.adventistgiving.fragments.donate;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.network.api.ChurchApi;
import app.network.api.DateSelectionListener;
import app.network.api.FeaturedContentApi;
import app.network.api.RecurringLineItemApi;
import app.network.api.RecurringPaymentApi;
import app.network.api.ReloadListener;
import app.network.api.RetryListener;
import app.network.api.VideoConfigApi;
import ui.base.BaseFragment;
import app.paymentmethods.PaymentMethodListFragment;
import app.donation.payment.ui.CategoryPickerAdapter;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.json.AGCallback;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.AGListCallback;
import org.cyvelix.adventistgiving.json.FeaturedVideo;
import org.cyvelix.adventistgiving.json.Included;
import org.cyvelix.adventistgiving.json.LineItem;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.json.PaymentCategory;
import org.cyvelix.adventistgiving.json.PaymentGroup;
import org.cyvelix.adventistgiving.json.RecurringDonation;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.DatePickerFragment;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.cyvelix.adventistgiving.models.EnvelopeCategoryView;
import org.cyvelix.adventistgiving.models.EnvelopeDisplayableItem;
import org.cyvelix.adventistgiving.models.HighlightedOfferingInfo;
import org.cyvelix.adventistgiving.models.PaymentInfoCategory;
import org.cyvelix.adventistgiving.models.PaymentInfoGroup;
import org.cyvelix.adventistgiving.models.RecurringDonationData;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the static buttons and the date field share the switch in
 * onClick. Implements ReloadListener so an outside reload only recomputes the total shown.
 */
public class TitheEnvelopeFragment extends BaseFragment implements View.OnClickListener, ReloadListener {

    /**
     * Whole dollars and leftover cents of the visible inputs. Only updateTotal writes them, and it
     * keeps cents in the range 0 to 99, so read them right after a call to it.
     */
    private int dollars = 0;
    private int cents = 0;
    /**
     * Index of the chosen frequency spinner entry, not a number of days. It is saved to
     * preferences and passed to RecurringDonationData as is.
     */
    private int frequency = 1;
    /**
     * Count of line-item requests that have finished, whether they succeeded or failed.
     * submitChanges resets it, and onItemSaved compares it with the expected count.
     */
    private int paidCount = 0;
    /**
     * In edit modes, the number of payment categories found in recurringCategories during the last
     * load. It is compared with that map's size to warn when some old items could not be placed.
     */
    private int featuredCount = 0;
    /**
     * A value of -1 means no date has been picked yet, so the date picker opens on its own default
     * date.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    /**
     * Holds the recurring start date text read from the date field, not a free-text note.
     * collectAmounts fills it and submitDonation passes it on.
     */
    private String memo = "";
    /**
     * Church identifier used for a new gift. recurringUrl below is its twin in recurring edit
     * mode, and reset, reload and resume each pick one of the two by recurringEdit.
     */
    private String defaultUrl;
    private String recurringUrl;
    /**
     * Must be set to a numeric string before a save, because saveRecurringChanges parses it with
     * Integer.parseInt, and the empty default would throw.
     */
    private String recurringId = "";
    /**
     * First error text from a failed line-item request. Later failures don't overwrite it, and
     * onItemSaved shows it and then resets it to empty.
     */
    private String errorMessage = "";
    /**
     * Holds the featured video URL at first, then only its last path segment, which is the key
     * sent to VideoConfigApi.
     */
    private String videoId = "";

    /**
     * Built once the video config call resolves. The play button prepares the player with it on
     * the first play.
     */
    private MediaSource mediaSource;
    private LinearLayout envelopeParent, recurringLayout, recurringContentLayout;
    private Button resetButton, continueButton, playVideoButton, moreVideosButton;
    private TextInputLayout totalLayout;
    private TextInputEditText totalInput;
    private CheckBox recurringCheckBox;
    private EditText recurringDateInput;
    private Spinner frequencySpinner;
    private TextView recurringText, videoTitleView, videoDescriptionView, churchNameView;
    private SimpleExoPlayer player;
    private PlayerView playerView;
    private LinearLayout envelopeLayout, didNotLoadContainer, videoInfoLayout, videoFrame;
    private View dialogView;
    private ViewGroup parentViewGroup;
    private CategoryPickerAdapter addMoreAdapter;
    /**
     * Display items keyed by group display name. updateTotal walks this map, so a category counts
     * toward the total only after it is placed here.
     */
    private HashMap<String, List<EnvelopeDisplayableItem>> itemsByGroup;
    /**
     * Display items keyed by payment category id. collectAmounts and submitChanges skip any
     * category whose id is missing from this map.
     */
    private HashMap<String, EnvelopeDisplayableItem> itemsById;
    /**
     * Existing line items of the recurring donation, keyed by category id, with their amounts and
     * line-item ids. This stays null until setRecurringCategories is called, and both edit modes
     * read it.
     */
    private HashMap<String, PaymentInfoCategory> recurringCategories;
    /**
     * Keyed by category name, not id, so two categories with the same name share one featured
     * flag. In edit modes the flag means the category is already in the recurring donation.
     */
    private Map<String, Boolean> featuredByName;
    private List<AGItem<FeaturedVideo>> featuredVideos;
    private List<EnvelopeDisplayableItem> shownItems;
    private List<AGItem<PaymentCategory>> paymentCategories;
    private List<PaymentInfoCategory> selectedCategories;
    /**
     * groups holds the display groups and their inputs, and groupsForRequest holds the groups sent
     * on. loadCategories appends to both in the same order, so index j refers to the same group in
     * both lists.
     */
    private List<PaymentInfoGroup> groups, groupsForRequest;
    /**
     * Each entry's LinkEditTexts is called with the built groups after a load, but only when
     * hasHighlights is true.
     */
    private List<HighlightedOfferingInfo> highlights;
    private Included included;
    private RetryListener changeListener;
    private AGItem<Organization> organization;

    /**
     * Set once the player first reaches the ready state. After that the play button shows the
     * frame at once instead of preparing again.
     */
    private boolean playerReady = false;
    private boolean recurring = false;
    /**
     * editMode and recurringEdit both make loads prefill amounts and use recurringCategories. Only
     * recurringEdit turns Continue into Save changes and hides the recurring options.
     */
    private boolean editMode = false;
    private boolean recurringEdit = false;
    /**
     * resumePending asks onResume to reload in an edit mode, and saveOnResume makes onResume
     * replay a Continue tap. Every end of a load clears resumePending, so the reload happens once.
     */
    private boolean loaded, resumePending, saveOnResume;
    private boolean hasHighlights = false;
    private boolean unauthorized = false;

    /**
     * Guards paidCount, selectedCategories, errorMessage and unauthorized while line-item
     * callbacks report back.
     */
    private final Object lock = new Object();

    /**
     * Creates the empty collections that clearEnvelope and updateTotal expect.
     * recurringCategories, paymentCategories and the other lists are filled later by setters or
     * loads.
     */
    public TitheEnvelopeFragment() {

        this.selectedCategories = new ArrayList<>();
        this.groups = new ArrayList<>();
        this.groupsForRequest = new ArrayList<>();
        this.highlights = new ArrayList<>();
        this.organization = null;
        this.itemsById = new HashMap<>();
        this.itemsByGroup = new HashMap<>();
        this.featuredByName = new HashMap<>();
    }

    /**
     * Replaces the current screen in tab 0 with the church picker. The warning about losing
     * amounts is given by the caller, not here.
     */
    private void navigateToChurchSelection() {
        TabFragmentManager tabFragmentManager = TabFragmentManager.getInstance();
        tabFragmentManager.pushFragment(0, new ChurchSelectionFragment());
    }

    /**
     * PATCHes the recurring payment as a JSON:API body whose line-items relationship lists every
     * id in selectedCategories. The server's list therefore becomes exactly what the submit step
     * kept, updated or created. Categories left empty or hidden are not in selectedCategories, so
     * they drop out of the donation.
     */
    private void saveRecurringChanges() {
        JsonObject requestBody = new JsonObject();
        JsonObject innerData = new JsonObject();
        innerData.addProperty("id", recurringId);
        innerData.addProperty("type", "recurring-payments");
        innerData.add("attributes", new JsonObject());
        JsonObject relationships = new JsonObject();
        JsonObject aggregateLineItems = new JsonObject();
        JsonArray lineItemData = new JsonArray();
        // Only line-item ids are sent, with no amounts, because amount changes were already
        // written by the per-item requests in submitChanges.
        for (int i = 0; i < this.selectedCategories.size(); i++) {
            PaymentInfoCategory cat = selectedCategories.get(i);
            JsonObject lineItem = new JsonObject();
            lineItem.addProperty("id", cat.getLineItemID());
            lineItem.addProperty("type", "line-items");
            lineItemData.add(lineItem);
        }
        aggregateLineItems.add("data", lineItemData);
        relationships.add("line-items", aggregateLineItems);

        innerData.add("relationships", relationships);
        requestBody.add("data", innerData);

        // The id goes in the body as a string and as a parsed integer argument, so recurringId
        // must parse as an int.
        Call<AGItem<RecurringDonation>> ev = MiscUtils.createService(RecurringPaymentApi.class)
                .updateRecurringPayment(ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(MiscUtils.getAccessToken(getContext())), ApiConfig.getJsonApiContentTypeUtf8(), Integer.parseInt(recurringId), requestBody);
        ev.enqueue(new Callback<AGItem<RecurringDonation>>() {
            @Override
            public void onResponse(Call<AGItem<RecurringDonation>> call, Response<AGItem<RecurringDonation>> response) {
                dismissProgressDialog();
                // The cache refresh flags are set before the result is checked, so the profile and
                // recurring screens reload even after a failed save.
                MiscUtils.setForceRefreshProfile(App.getAppContext(), true);
                MiscUtils.setForceRefreshRecurringList(App.getAppContext(), true);
                MiscUtils.setForceRefreshRecurringDetails(App.getAppContext(), true);

                if (response.isSuccessful()) {
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
                    dialog.title(R.string.success);
                    dialog.content(R.string.success_recurring_updated);
                    dialog.positiveText(R.string.ok);
                    // Any button on the success dialog tells the listener to refresh, then leaves
                    // this screen.
                    dialog.onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if (changeListener != null) {
                                changeListener.onRetry();
                            }
                            TabFragmentManager tabFragmentManager = TabFragmentManager.getInstance();
                            tabFragmentManager.popCurrentFragment();
                        }
                    });
                    dialog.show();
                } else {
                    // A 401 goes to the shared session handling, and other error codes show the
                    // response details.
                    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        MiscUtils.handleUnauthorized(getContext());
                    } else {
                        showResponseError(R.string.error_editing_recurring, response);
                    }
                }
            }

            @Override
            public void onFailure(Call<AGItem<RecurringDonation>> call, Throwable t) {
                dismissProgressDialog();
                showThrowableError(R.string.error_editing_recurring, t);
            }
        });
    }

    /**
     * Loads the church by id and rebuilds the envelope from scratch. Old sections and itemsById
     * are dropped as soon as any response arrives. Only an enrolled church goes on to
     * loadCategories, which dismisses the progress dialog when it ends. Each failure path here
     * clears editMode and resumePending so onResume does not retry.
     */
    private void loadEnvelope(final String url) {
        didNotLoadContainer.setVisibility(View.GONE);

        Call<AGCallback<Organization>> ev = MiscUtils.createService(ChurchApi.class)
                .getChurch(ApiConfig.getJsonApiContentTypeUtf8(), ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), url);

        ev.enqueue(new Callback<AGCallback<Organization>>() {
            @Override
            public void onResponse(Call<AGCallback<Organization>> call, Response<AGCallback<Organization>> response) {
                // The old envelope is cleared when the response arrives, not when the request
                // starts, so the previous amounts stay visible and counted while it is in flight.
                clearEnvelope(false);
                itemsById.clear();
                organization = null;
                if (response.isSuccessful() && (response.body() != null)) {
                    AGItem<Organization> org = response.body().getData();
                    // A church that is not enrolled gets the error panel and a yes or no offer to
                    // open its sign-up page in the browser.
                    if (!org.getAttributes().isEnrolled()) {
                        dismissProgressDialog();
                        showLoadError();
                        editMode = false;
                        resumePending = false;
                        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
                        dialog.title(R.string.not_enrolled);
                        dialog.content(R.string.not_enrolled_message);
                        dialog.positiveText(R.string.yes);
                        dialog.negativeText(R.string.no);
                        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The church id is put into the web app's route as is, for example
                                // base, then "#/org/", the id and "/request-signup".
                                String signupUrl = ApiConfig.getWebBaseUrl() + "#/org/" + url + "/request-signup";
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(signupUrl));
                                startActivity(browserIntent);
                            }
                        });
                        dialog.show();

                        return;
                    }

                    // The recurring options are shown here, and loadCategories hides them again in
                    // recurring edit mode.
                    recurringLayout.setVisibility(View.VISIBLE);
                    continueButton.setEnabled(true);
                    organization = org;
                    churchNameView.setText(organization.getAttributes().getName());
                    loadCategories(url);
                } else {
                    editMode = false;
                    resumePending = false;
                    dismissProgressDialog();
                    showLoadError();

                    // A 403 reads from the raw response and shows a fixed forbidden message, while
                    // other codes show the server's error details.
                    if (response.raw().code() == 403) {
                        String msg = "\n\n" + App.getAppContext().getString(R.string.access_to_resource_forbidden) + "\n";
                        showAlertWithDetail(R.string.error_loading_envelope, msg);
                    } else {
                        showResponseError(R.string.error_loading_envelope, response);
                    }
                }
            }

            @Override
            public void onFailure(Call<AGCallback<Organization>> call, Throwable t) {
                // Clears the envelope on a network failure too, so no amounts from a previous
                // church remain.
                clearEnvelope(false);
                dismissProgressDialog();
                editMode = false;
                resumePending = false;
                showLoadError();
                showThrowableError(R.string.error_loading_envelope, t);
            }
        });
    }

    /**
     * When the fragment is detached, this only dismisses the dialog and shows the error panel. It
     * does not stop the caller, which goes on to use the activity.
     */
    private void ensureAttached() {
        if (!isAdded()) {
            dismissProgressDialog();
            showLoadError();
        }
    }

    /**
     * Copies each visible, positive amount into groupsForRequest at the same index as its display
     * group, keeping the text without commas as its value. A group with no amounts keeps an empty
     * list.
     */
    private void collectAmounts() {
        // Empties each request group's list before collecting, so a second Continue does not send
        // amounts twice.
        for (int j = 0; j < groupsForRequest.size(); j++)
            groupsForRequest.get(j).categories.clear();

        for (int j = 0; j < groups.size(); j++) {
            List<PaymentInfoCategory> groupedCategories = new ArrayList<>();
            List<PaymentInfoCategory> tempGroupedCategories = groups.get(j).categories;
            for (int k = 0; k < tempGroupedCategories.size(); k++) {
                PaymentInfoCategory category = tempGroupedCategories.get(k);
                String id = category.getId();
                if (itemsById.containsKey(id)) {
                    EnvelopeDisplayableItem item = itemsById.get(category.getId());
                    EditText categoryInput = category.getEditText();
                    if (categoryInput != null) {
                        boolean isShown = item.isShown;
                        if (isShown) {
                            String text = categoryInput.getText().toString();
                            // For "$1,200.50" the commas are removed to give "$1200.50", and the
                            // leading "$" is skipped to parse 1200.5. Since it is above zero, the
                            // category is kept with the value "$1200.50".
                            if (!text.equals("")) {
                                String value = text.replace(",", "");
                                double dollarsandcents = Double.parseDouble(value.substring(1));
                                if (dollarsandcents > 0) {
                                    PaymentInfoCategory temp = new PaymentInfoCategory(category.getId(), category.getName(), category.getEditText(), value);

                                    groupedCategories.add(temp);
                                }
                            }
                        }
                    }
                }
            }

            // The new list replaces the old one, so any PaymentInfoCategory objects from a
            // previous collect are no longer referenced by the group.
            groupsForRequest.get(j).categories = groupedCategories;
        }
        // The date field text goes into memo, which submitDonation passes on as the recurring
        // start.
        memo = recurringDateInput.getText().toString();
    }

    /**
     * Saves a recurring edit by sorting each visible, positive amount into one of three lists.
     * Amounts equal to the stored line item are kept as they are, changed ones are updated under
     * the old line-item id, and new categories are created. Then one request is sent per updated
     * or new item. onItemSaved counts the replies and, once all have succeeded, calls
     * saveRecurringChanges with the full list.
     */
    private void submitChanges() {

        selectedCategories.clear();
        errorMessage = "";
        paidCount = 0;
        totalLayout.setError(null);
        updateTotal();
        // The total must be at least $0.25 and at most 2,000,000 cents ($20,000.00). For example,
        // $0.20 or $20,000.01 only sets the field error and sends nothing.
        if (dollars == 0 && cents < 25) {
            totalLayout.setError(getString(R.string.total_error));
        } else if ((dollars * 100 + cents) > 2000000) {
            totalLayout.setError(getString(R.string.total_max_exceeded_error));
        } else {
            showLoadingDialog();

            final List<PaymentInfoCategory> updates;
            final List<PaymentInfoCategory> inserts;
            HashMap<String, PaymentInfoCategory> recurringCategoryMap;
            final int count;
            final int offset;
            EditText categoryInput;

            updates = new ArrayList<>();
            inserts = new ArrayList<>();
            // This reads the map set by setRecurringCategories, so an edit must be opened with
            // that map set or the lookup below fails.
            recurringCategoryMap = recurringCategories;


            for (int j = 0; j < groups.size(); j++) {

                List<PaymentInfoCategory> tempGroupedCategories = groups.get(j).categories;
                for (int k = 0; k < tempGroupedCategories.size(); k++) {


                    PaymentInfoCategory category = tempGroupedCategories.get(k);
                    String id = category.getId();
                    if (itemsById.containsKey(id)) {
                        EnvelopeDisplayableItem item = itemsById.get(category.getId());
                        categoryInput = category.getEditText();
                        if (categoryInput != null) {
                            boolean isShown = item.isShown;
                            if (isShown) {
                                String text = categoryInput.getText().toString();
                                if (!text.equals("")) {
                                    String value = text.replace(",", "");
                                    double dollarsandcents = Double.parseDouble(value.substring(1));
                                    if (dollarsandcents > 0) {
                                        // Example: the donation holds Tithe at 100 and Local
                                        // Church at 20, and the user enters Tithe 100, Local
                                        // Church 30 and a new World 5. Tithe is kept, Local Church
                                        // is updated with its old line-item id, and World is
                                        // created.
                                        if (recurringCategoryMap.containsKey(id)) {

                                            PaymentInfoCategory temp = recurringCategoryMap.get(id);
                                            if (temp.getAmount() == dollarsandcents) {
                                                // Unchanged line items are kept as they are.
                                                selectedCategories.add(temp);
                                            } else {
                                                // The display category gets the stored line-item id,
                                                // so the update request targets the existing item.
                                                category.setLineItemID(temp.getLineItemID());
                                                category.setAmount(dollarsandcents);
                                                updates.add(category);
                                            }

                                        } else {
                                            // New categories have no line-item id yet, and the
                                            // create callback sets it from the server response.
                                            category.setAmount(dollarsandcents);
                                            inserts.add(category);
                                        }

                                    }

                                }
                            }
                        }

                    }
                }
            }


            // count is the number of requests whose replies onItemSaved waits for. offset is how
            // many kept items are already in selectedCategories, so success means a final size of
            // count plus offset (3 in the example above).
            count = updates.size() + inserts.size();
            offset = selectedCategories.size();
            // With no requests to send, the outcome depends only on sizes. Keeping as many items
            // as before counts as nothing changed. Keeping none is refused as an empty donation.
            // Keeping fewer is saved at once.
            if (count == 0) {
                // When nothing needs sending and some old items were dropped, the relationship
                // list is saved straight away. The loops below then have nothing to send.
                if (selectedCategories.size() == recurringCategories.size()) {
                    dismissProgressDialog();
                    showMessage(R.string.error_nothing_changed);
                    return;
                } else if (selectedCategories.size() == 0) {
                    dismissProgressDialog();
                    showMessage(R.string.error_empty_recurring);
                    return;
                } else
                    saveRecurringChanges();
            }

            // One service instance serves both the update and create loops below.
            RecurringLineItemApi ep = MiscUtils.createService(RecurringLineItemApi.class);

            // Each update sends only the new amount, addressed by the stored line-item id.
            for (int j = 0; j < updates.size(); j++) {
                final PaymentInfoCategory temp = updates.get(j);
                JsonObject requestBody = new JsonObject();
                JsonObject innerData = new JsonObject();
                innerData.addProperty("id", temp.getLineItemID());
                innerData.addProperty("type", "recurring-line-items");
                JsonObject attributes = new JsonObject();
                attributes.addProperty("amount", temp.getAmount());
                innerData.add("attributes", attributes);
                requestBody.add("data", innerData);
                Call<AGCallback<LineItem>> call = ep.updateRecurringLineItem(ApiConfig.getJsonApiContentTypeUtf8(), ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(),
                        MiscUtils.toBearerHeader(MiscUtils.getAccessToken(getContext())), temp.getLineItemID(), requestBody);

                // Every outcome, whether success, HTTP error or network failure, ends in one
                // onItemSaved call, so paidCount reaches count once all replies have arrived.
                call.enqueue(new Callback<AGCallback<LineItem>>() {
                    @Override
                    public void onResponse(Call<AGCallback<LineItem>> call, Response<AGCallback<LineItem>> response) {

                        if (response.isSuccessful()) {
                            // The shared list and counter are changed only inside the lock, so
                            // replies finishing close together are counted once each.
                            synchronized (lock) {
                                selectedCategories.add(temp);
                                onItemSaved(count, offset);
                            }
                        } else {
                            synchronized (lock) {

                                // A 401 is only noted here, and onItemSaved turns it into the
                                // sign-in handling once all replies are in.
                                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    unauthorized = true;
                                } else if (errorMessage.equals("")) {
                                    errorMessage = MiscUtils.getErrorDetails(response);
                                }


                                onItemSaved(count, offset);
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<AGCallback<LineItem>> call, Throwable t) {
                        synchronized (lock) {
                            if (errorMessage.equals("")) {
                                errorMessage = MiscUtils.getErrorMessage(t);
                            }


                            onItemSaved(count, offset);
                        }
                    }
                });

            }
            // Each create links the amount to its payment category through a JSON:API
            // relationship.
            for (int j = 0; j < inserts.size(); j++) {
                final PaymentInfoCategory temp = inserts.get(j);

                JsonObject requestBody = new JsonObject();
                JsonObject innerData = new JsonObject();
                innerData.addProperty("type", "recurring-line-items");
                innerData.addProperty("type", "recurring-line-items");
                JsonObject attributes = new JsonObject();
                attributes.addProperty("amount", temp.getAmount());
                innerData.add("attributes", attributes);
                JsonObject relationships = new JsonObject();
                JsonObject paymentCategory = new JsonObject();
                JsonObject paymentCategoryId = new JsonObject();
                // The category id goes in the relationship, since the new line item has no id
                // until the server returns one.
                paymentCategoryId.addProperty("id", temp.getId());
                paymentCategoryId.addProperty("type", "payment-categories");
                paymentCategory.add("data", paymentCategoryId);
                relationships.add("payment-category", paymentCategory);
                innerData.add("relationships", relationships);
                requestBody.add("data", innerData);
                Call<AGCallback<LineItem>> call = ep.createRecurringLineItem(ApiConfig.getJsonApiContentTypeUtf8(), ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(),
                        MiscUtils.toBearerHeader(MiscUtils.getAccessToken(getContext())), requestBody);

                call.enqueue(new Callback<AGCallback<LineItem>>() {
                    @Override
                    public void onResponse(Call<AGCallback<LineItem>> call, Response<AGCallback<LineItem>> response) {

                        if (response.isSuccessful() && response.body() != null) {
                            synchronized (lock) {
                                // The created id is stored on the category, so
                                // saveRecurringChanges can list it in the relationship update.
                                String id = response.body().getData().getID();
                                temp.setLineItemID(id);
                                selectedCategories.add(temp);

                                onItemSaved(count, offset);
                            }
                        } else {
                            synchronized (lock) {

                                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    unauthorized = true;
                                } else if (errorMessage.equals("")) {
                                    errorMessage = MiscUtils.getErrorDetails(response);
                                }

                                onItemSaved(count, offset);
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<AGCallback<LineItem>> call, Throwable t) {
                        synchronized (lock) {
                            if (errorMessage.equals("")) {
                                errorMessage = MiscUtils.getErrorMessage(t);
                            }

                            onItemSaved(count, offset);
                        }
                    }
                });


            }
        }
    }

    /**
     * Binds the views, builds a new player for this view, and starts the church load before the
     * spinner and date field are set up. The loading dialog shown here is dismissed by whichever
     * load step finishes or fails.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_tithe_envelopes, container, false);
        // Later inflations use this container as the parent for layout params without attaching to
        // it.
        parentViewGroup = container;
        envelopeParent = rootView.findViewById(R.id.envelope_parent);
        recurringLayout = rootView.findViewById(R.id.envelope_recurring_layout);
        recurringContentLayout = rootView.findViewById(R.id.envelope_recurring_content_layout);
        churchNameView = rootView.findViewById(R.id.envelope_church_name);
        totalLayout = rootView.findViewById(R.id.total_layout);
        totalInput = rootView.findViewById(R.id.total);
        resetButton = rootView.findViewById(R.id.envelope_reset_button);
        continueButton = rootView.findViewById(R.id.envelope_continue_button);
        recurringText = rootView.findViewById(R.id.envelope_recurring_donation_text);
        recurringCheckBox = rootView.findViewById(R.id.envelope_recurring_donation_check);
        recurringDateInput = rootView.findViewById(R.id.envelope_recurring_date);
        envelopeLayout = rootView.findViewById(R.id.envelope_layout);
        didNotLoadContainer = rootView.findViewById(R.id.envelope_did_not_load_container);
        videoInfoLayout = rootView.findViewById(R.id.videoInfoLayout);
        playVideoButton = rootView.findViewById(R.id.playVideo);
        videoFrame = rootView.findViewById(R.id.videoFrame);
        videoTitleView = rootView.findViewById(R.id.videoTitle);
        videoDescriptionView = rootView.findViewById(R.id.videoDescription);
        playerView = rootView.findViewById(R.id.exoPlayerView);
        moreVideosButton = rootView.findViewById(R.id.btn_more_vids);
        // The player is created with the view, and onDestroyView releases it.
        player = new SimpleExoPlayer.Builder(getContext()).build();
        playerView.setPlayer(player);

        moreVideosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.url_vimeo_showcase)));
                startActivity(intent);
            }
        });

        // Resets the picked date, so a rebuilt view opens the picker on its default date again.
        this.selectedYear = -1;
        showLoadingDialog();

        // The saved church id goes into the field that matches the mode, so reset and reload later
        // read the same one.
        if (!recurringEdit) {
            defaultUrl = MiscUtils.getSavedChurchId(getContext());
            loadEnvelope(defaultUrl);
        } else {
            recurringUrl = MiscUtils.getSavedChurchId(getContext());
            loadEnvelope(recurringUrl);
        }

        // Both helpers need the root view and set fields that onClick and collectAmounts read
        // later.
        setupFrequencySpinner(rootView);
        setupRecurringDate(rootView);

        totalLayout.setError(null);

        updateTotal();

        // Ticking the box only shows or hides the frequency and date inputs. Continue reads the
        // box's state when it is tapped.
        recurringCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    recurringContentLayout.setVisibility(View.VISIBLE);
                } else
                    recurringContentLayout.setVisibility(View.GONE);
            }
        });
        recurringText.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.envelope_reload_button)).setOnClickListener(this);
        // The play button toggles the video frame. The first play prepares the player and waits
        // for it to be ready, and later plays show the frame at once.
        playVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rewinding and setting play happen before the visibility check. When the frame is
                // being hidden, stopVideo then sets play back to false.
                player.seekTo(0L);
                player.setPlayWhenReady(true);
                if (videoFrame.getVisibility() == View.VISIBLE) {
                    videoFrame.setVisibility(View.GONE);
                    stopVideo();
                } else {
                    // In landscape a ready player goes fullscreen, and in portrait the title and
                    // description are shown under the video.
                    if (playerReady) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setFullscreen(true);
                        } else {
                            videoInfoLayout.setVisibility(View.VISIBLE);
                        }
                        videoFrame.setVisibility(View.VISIBLE);
                    } else {
                        // Prepares with the media source from the config call. The listener
                        // removes itself on the first ready state, so it runs once per prepare.
                        player.prepare(mediaSource);
                        player.addListener(new Player.EventListener() {
                            @Override
                            public void onPlayerStateChanged(
                                    boolean playWhenReady, int playbackState) {
                                // 3 is the ExoPlayer ready state, as the note below says.
                                if (playbackState == 3)
                                {
                                    // Player is ready.
                                    playerReady = true;
                                    videoFrame.setVisibility(View.VISIBLE);
                                    player.removeListener(this);
                                    // getResources throws once the fragment is detached. The catch
                                    // then just shows the info layout and records the exception.
                                    try  {
                                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            setFullscreen(true);
                                        } else {
                                            videoInfoLayout.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception e) {
                                        videoInfoLayout.setVisibility(View.VISIBLE);
                                        MiscUtils.recordException(e);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        // 4 is the ExoPlayer ended state. On it the player leaves fullscreen and hides the frame,
        // so the next tap on play starts again from the beginning.
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(
                    boolean playWhenReady, int playbackState) {
                // Playback has ended.
                if (playbackState == 4)
                {
                    setFullscreen(false);
                    videoFrame.setVisibility(View.GONE);
                }
            }
        });

        return rootView;
    }

    /**
     * Handles the recurring label, reset, continue, reload and the date field. In recurring edit
     * mode, loadCategories gives the continue button its own listener, so its case here is not
     * reached through a tap.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.envelope_recurring_donation_text: {
                boolean status = recurringCheckBox.isChecked();
                recurringCheckBox.setChecked(!status);
            }
            break;
            case R.id.envelope_reset_button: {
                // The warning text depends on the mode, because a reset in recurring edit mode
                // reloads the stored amounts.
                int messageId = (recurringEdit) ? R.string.warning_if_reset_envelope_edit_recurring : R.string.warning_if_reset_envelope;
                MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
                dialog.title(R.string.warning);
                dialog.content(messageId);
                dialog.positiveText(R.string.yes);
                dialog.negativeText(R.string.no);
                dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showLoadingDialog();
                        clearEnvelope(false);
                        if (recurringEdit)
                            loadEnvelope(recurringUrl);
                        else
                            loadEnvelope(defaultUrl);
                    }
                });
                dialog.show();
            }
            break;
            case R.id.envelope_continue_button: {
                // The recurring flag and frequency are written to preferences before validation,
                // so they are stored even when the total is rejected.
                recurring = recurringCheckBox.isChecked();
                SharedPreferences prefs = MiscUtils.getPreferences(getContext());
                prefs.edit().putInt("recurringFrequency", frequency).apply();
                prefs.edit().putBoolean("isRecurring", recurring).apply();

                totalLayout.setError(null);
                updateTotal();
                // Cents are zero-padded: for dollars 1235 and cents 5 the total reads "$1,235.05",
                // with grouping from the default locale.
                String decimalString = Integer.toString(cents);
                if (cents < 10)
                    decimalString = "0" + decimalString;

                String total = "$" + NumberFormat.getNumberInstance(Locale.getDefault()).format(dollars) + "." + decimalString;
                // The same limits as submitChanges: at least 25 cents, at most 2,000,000 cents.
                if (dollars == 0 && cents < 25) {
                    totalLayout.setError(getString(R.string.total_error));
                } else if ((dollars * 100 + cents) > 2000000) {
                    totalLayout.setError(getString(R.string.total_max_exceeded_error));
                } else {
                    // The amounts must be collected first, because submitDonation sends copies of
                    // groupsForRequest.
                    collectAmounts();
                    submitDonation(total, recurring);
                }
            }
            break;
            case R.id.envelope_reload_button:
                showLoadingDialog();

                if (recurringEdit)
                    loadEnvelope(recurringUrl);
                else
                    loadEnvelope(defaultUrl);
                break;

            // The date field is wired to this listener in setupRecurringDate.
            case R.id.envelope_recurring_date: {

                DatePickerFragment datePickerFragment = new DatePickerFragment();
                if (selectedYear != -1)
                    datePickerFragment.setInitialDate(selectedYear, selectedMonth, selectedDay);
                datePickerFragment.setListener(new DateSelectionListener() {
                    public void onDateSelected(int year, int month, int day) {
                        selectedYear = year;
                        selectedMonth = month;
                        selectedDay = day;
                        String tempYear = Integer.toString(year);
                        // The picker gives a month counting from 0, so 1 is added. Month 0 is
                        // written as "01" and day 7 as "07", giving text of the form yyyy-MM-dd.
                        String tempMonth = String.format(
                                Locale.getDefault(), "%02d", (month + 1));
                        String tempDay = String.format(
                                Locale.getDefault(), "%02d", day);
                        recurringDateInput.setText(tempYear + "-" + tempMonth + "-" + tempDay);
                    }
                });
                datePickerFragment.show(getFragmentManager(), "datePicker");
            }
            break;
        }
    }

    /**
     * Entering landscape while the video frame is showing goes fullscreen, at once if the player
     * is ready or else on its first ready state. Any other change leaves fullscreen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && videoFrame.getVisibility() == View.VISIBLE) {
            if (playerReady) {
                setFullscreen(true);
            } else {
                // The one-shot listener sets playerReady itself, since this path can reach the
                // ready state before the play button's own listener does.
                player.addListener(new Player.EventListener() {
                    @Override
                    public void onPlayerStateChanged(
                            boolean playWhenReady, int playbackState) {
                        if (playbackState == 3)
                        {
                            // Player is ready.
                            playerReady = true;
                            player.removeListener(this);
                            setFullscreen(true);
                        }
                    }
                });
            }
        } else
            setFullscreen(false);


    }

    @Override
    public void onDestroyView() {
        // Each view builds its own player in onCreateView, so the player goes with its view.
        player.release();
        super.onDestroyView();
    }

    /**
     * Detaches listeners and watchers from every category view and clears all lists before the
     * fragment goes away.
     */
    @Override
    public void onDestroy() {

        clearEnvelope(true);

        super.onDestroy();

    }

    /**
     * The back-to-churches item is only in menu_envelope, so recurring edit mode, which uses the
     * empty menu, never reaches it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_action_back_to_churches:
                // Stops and hides the video before leaving, so it does not keep playing behind the
                // church picker.
                if (videoFrame.getVisibility() == View.VISIBLE) {
                    videoFrame.setVisibility(View.GONE);
                    videoInfoLayout.setVisibility(View.GONE);
                    player.setPlayWhenReady(false);
                }
                updateTotal();
                // Asks before leaving only when the recomputed total is above zero, since changing
                // church drops the amounts entered.
                if (dollars > 0 || cents > 0) {
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
                    dialog.title(R.string.warning);
                    dialog.content(R.string.warning_if_change_churches);
                    dialog.positiveText(R.string.yes);
                    dialog.negativeText(R.string.no);
                    dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            navigateToChurchSelection();
                        }
                    });
                    dialog.show();
                } else
                    navigateToChurchSelection();
                break;

            // Clears the envelope on the home action and then falls through to the base handling.
            case android.R.id.home: {
                clearEnvelope(true);
                break;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replays a pending Continue or reloads a pending edit. A replayed Continue goes through the
     * same validation as a tap.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the replay, so the save runs once even if the screen resumes
        // again.
        if (saveOnResume) {
            saveOnResume = false;
            onClick(continueButton);
        } else if (editMode || recurringEdit) {
            // Only a pending flag reloads. Each load outcome clears it, so later resumes don't
            // fetch again.
            if (resumePending) {
                showLoadingDialog();
                // As in onCreateView, the mode decides which field reset and reload read.
                if (recurringEdit) {
                    recurringUrl = MiscUtils.getSavedChurchId(getContext());
                    loadEnvelope(recurringUrl);
                } else {
                    defaultUrl = MiscUtils.getSavedChurchId(getContext());
                    loadEnvelope(defaultUrl);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {

        super.onStop();

    }

    /**
     * Hides the envelope and shows the reload panel, whose button calls loadEnvelope again.
     */
    private void showLoadError() {
        envelopeLayout.setVisibility(View.GONE);
        didNotLoadContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Recomputes the total from the inputs without reloading anything.
     */
    @Override
    public void onReload() {
        updateTotal();
    }

    /**
     * Recurring edit mode gets an empty menu, so the church can't be changed during an edit.
     */
    @Override
    public int getMenuResId() {
        return !recurringEdit ? R.menu.menu_envelope : R.menu.menu_empty;
    }

    @Override
    public String getScreenName() {
        return App.getAppContext().getString(R.string.tithe_envelope);
    }

    /**
     * Sums every visible, non-empty input across all groups and shows the result in totalInput. It
     * also rebuilds shownItems. Each input is read as "$", then dollars with optional commas, a
     * dot and cents. The cents are summed separately and carried into dollars at the end.
     */
    void updateTotal() {
        dollars = 0;
        cents = 0;
        shownItems = new ArrayList<>();

        // With no groups, as after clearEnvelope, the total is $0.00.
        Iterator<String> itr = itemsByGroup.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            List<EnvelopeDisplayableItem> groupItems = itemsByGroup.get(key);
            for (int i = 0; i < groupItems.size(); i++) {
                EnvelopeDisplayableItem item = groupItems.get(i);
                String text = item.categoryView.moneyInput.getText().toString();
                boolean isShown = item.isShown;
                if (isShown && text.length() > 0) {
                    shownItems.add(item);
                    // An input without a dot leaves values with one element, so reading the cents
                    // throws and is caught. The dollars already added still count.
                    String values[] = text.substring(1).split("\\.");
                    try {
                        dollars += Integer.parseInt(values[0].replace(",", ""));
                        cents += Integer.parseInt(values[1]);
                    } catch (Exception e) {

                    }
                }
            }
        }

        // For "$1,234.56" and "$0.75": dollars 1234, cents 131. The carry gives 1235 dollars and
        // 31 cents, shown as "$1,235.31".
        dollars += cents / 100;
        cents = cents % 100;

        resetButton.setEnabled(true);

        String decimalString = Integer.toString(cents);
        if (cents < 10)
            decimalString = "0" + decimalString;

        // The total goes back into the total input field, which is where validation errors are
        // also shown.
        String total = "$" + NumberFormat.getNumberInstance(Locale.getDefault()).format(dollars) + "." + decimalString;
        totalInput.setText(total);

    }

    /**
     * Recomputes before checking, so the answer reflects the inputs as they are now, not an old
     * total.
     */
    public boolean hasNoTotal() {
        updateTotal();
        return (dollars == 0 && cents == 0);
    }

    /**
     * Pauses rather than stops, so the prepared player and playerReady stay valid for the next
     * play.
     */
    public void stopVideo() {
        if (player != null) {
            player.setPlayWhenReady(false);
            setFullscreen(false);
        }
    }

    /**
     * Sends two independent requests. The featured video list only affects the video panel. The
     * category list builds the groups and sections and ends the load. The category callback relies
     * on organization, which loadEnvelope sets before calling this.
     */
    private void loadCategories(final String url) {
        // Canadian churches add a filter value to the category request, and others pass null for
        // it.
        boolean isCanadian = organization != null && organization.getAttributes().isCanadian();
        FeaturedContentApi ep = MiscUtils.createService(FeaturedContentApi.class);
        Call<AGListCallback<FeaturedVideo>> call = ep.listFeaturedVideos(ApiConfig.getJsonApiContentTypeUtf8(), ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode());
        // This request runs alongside the category request, and its result never blocks the
        // envelope.
        call.enqueue(new Callback<AGListCallback<FeaturedVideo>>() {
            @Override
            public void onResponse(Call<AGListCallback<FeaturedVideo>> call, Response<AGListCallback<FeaturedVideo>> response) {

                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        featuredVideos = response.body().getData();
                        if (featuredVideos.size() > 0) {
                            for (AGItem<FeaturedVideo> item : featuredVideos) {
                                // Takes the first item of type featured-videos whose window holds
                                // the current time. The break stops at that first match.
                                if (item.getType().equals("featured-videos")) {
                                    Date end = item.getAttributes().getEndDate();
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(end);
                                    // A day is added to the end date, so the end day itself still
                                    // counts. With an end at some midnight, the video shows until
                                    // the next midnight.
                                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                                    Date endPlus = calendar.getTime();
                                    if (new Date().after(item.getAttributes().getStartDate()) && new Date().before(endPlus)) {
                                        videoId = item.getAttributes().getUrl();
                                        videoTitleView.setText(item.getAttributes().getTitle());
                                        videoDescriptionView.setText(item.getAttributes().getDescription());
                                        break;
                                    }
                                }
                            }

                            // videoId was empty at the start and is filled only by a match, so an
                            // empty value means no video is current.
                            if (!videoId.isEmpty()) {

                                playVideoButton.setVisibility(View.VISIBLE);
                                // Keep only the last path segment of the video URL.
                                videoId = new StringBuilder(videoId).reverse().toString();
                                // Reverse, split on "/", then reverse again keeps the last path
                                // segment: ".../videos/12345" gives "12345". A URL ending in "/"
                                // gives an empty segment.
                                videoId = videoId.split("/")[0];
                                videoId = new StringBuilder(videoId).reverse().toString();
                                Log.d("NAD-AG-VID", "Vimeo Video ID: " + videoId);
                                final Uri[] uri = new Uri[1];
                                // The video config comes from a separate base URL, so it uses a
                                // separate Retrofit service.
                                VideoConfigApi videoConfigApi = MiscUtils.createRetrofitService(VideoConfigApi.class, ApiConfig.getVideoConfigBaseUrl());
                                Call<ResponseBody> configCall = videoConfigApi.getVideoConfig(ApiConfig.getJsonApiContentType(), videoId);
                                configCall.enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> videosCall, Response<ResponseBody> response) {
                                        try {
                                            // For an unsuccessful response the body is null, so
                                            // this throws and the catch hides the play button.
                                            JSONObject request = new JSONObject(response.body().string());
                                            request = request.getJSONObject("request");
                                            request = request.getJSONObject("files");
                                            JSONArray arr = request.getJSONArray("progressive");
                                            // Takes the third entry of the "progressive" list. A
                                            // missing key or a list shorter than three throws, and
                                            // the play button is hidden, as there is nothing to play.
                                            request = arr.getJSONObject(2);
                                            String videoUrl = request.getString("url");
                                            // Produces DataSource instances through which media data is loaded.
                                            uri[0] = Uri.parse(videoUrl);
                                            DefaultDataSourceFactory dataSourceFactory =
                                                    new DefaultDataSourceFactory(getContext(),
                                                            Util.getUserAgent(getContext(),
                                                                    getString(R.string.adventist_giving)));

                                            // The media source for the video URL.
                                            ProgressiveMediaSource.Factory videoSource =
                                                    new ProgressiveMediaSource.Factory(dataSourceFactory);
                                            // The source is only stored here. The player is
                                            // prepared on the first tap of play.
                                            mediaSource = videoSource.createMediaSource(uri[0]);
                                            Log.d("NAD-AG-VID", "Getting video url from unofficial api success: " + videoId);
                                        } catch (Exception e) {
                                            playVideoButton.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> videosCall, Throwable t) {
                                        // Without a media source there is nothing to play, so a
                                        // failed config request hides the button.
                                        playVideoButton.setVisibility(View.GONE);
                                        Log.d("NAD-AG-VID", "Getting video url from unofficial api failed: " + videoId);

                                    }
                                });
                            } else {
                                Log.d("NAD-AG", "No featured video within current date.");
                            }
                        } else
                            Log.d("NAD-AG", "No featured videos available.");
                    }

                }
            }

            // A failed video list is ignored, and the envelope still loads from the category
            // request.
            @Override
            public void onFailure(Call<AGListCallback<FeaturedVideo>> call, Throwable t) {
            }
        });

        // Asks for active categories of the church and its parents, and includes the payment
        // groups and organizations. The church id is joined with ",parents" into one filter value.
        ep.listPaymentCategories(ApiConfig.getJsonApiContentTypeUtf8(),
                ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(),
                url + ",parents", "active", isCanadian ? "true" : null,
                "payment-group,organization"
        ).enqueue(new Callback<AGListCallback<PaymentCategory>>() {
            @Override
            public void onResponse(Call<AGListCallback<PaymentCategory>> call, Response<AGListCallback<PaymentCategory>> response) {


                // An HTTP error ends the load here, with the error panel shown and the edit flags
                // cleared.
                if (!response.isSuccessful()) {
                    editMode = false;
                    resumePending = false;
                    dismissProgressDialog();
                    showLoadError();
                    showResponseError(R.string.error_loading_envelope, response);
                    return;
                }

                envelopeLayout.setVisibility(View.VISIBLE);

                // included and paymentCategories are only assigned when a body arrives. The sort
                // and the group lookup below read them.
                if (response.body() != null) {
                    included = response.body().getIncluded();
                    paymentCategories = response.body().getData();
                }
                // Orders categories by their sortOrder attribute, so sections list them in that
                // order, compared through MiscUtils.compareInts.
                Collections.sort(paymentCategories, new java.util.Comparator<AGItem<PaymentCategory>>() {
                    @Override
                    public int compare(
                            final AGItem<PaymentCategory> object1, final AGItem<PaymentCategory> object2) {
                        return MiscUtils.compareInts(object1.getAttributes().getSortOrder(), object2.getAttributes().getSortOrder());
                    }
                });

                // Groups keep the server's order. map records each group id's index, so a category
                // can find its group in one lookup.
                List<AGItem<PaymentGroup>> paymentGroups = included.getPaymentGroups();
                Map<String, Integer> map = new HashMap<>();
                for (int i = 0; i < paymentGroups.size(); i++) {
                    String displayName;
                    String recommendation;
                    String id = paymentGroups.get(i).getID();
                    String name = paymentGroups.get(i).getAttributes().getName();
                    String altName = paymentGroups.get(i).getAttributes().getName();
                    String desc = paymentGroups.get(i).getAttributes().getRecommendation();
                    // Known English group names get a localized label and a fixed recommendation,
                    // such as Tithe with "10%". Any other name keeps its own text and uses the
                    // server's recommendation.
                    switch (name) {

                        case "Conference":
                            displayName = App.getAppContext().getString(R.string.cat_conference);
                            recommendation = "1-2%";
                            break;
                        case "Tithe/Diezmo/D\u00eeme":
                            displayName = App.getAppContext().getString(R.string.cat_tithe);
                            recommendation = "10%";
                            break;
                        case "Tithe":
                            displayName = App.getAppContext().getString(R.string.cat_tithe);
                            recommendation = "10%";
                            break;

                        case "World":
                            displayName = App.getAppContext().getString(R.string.cat_world);
                            recommendation = "1-3%";
                            break;
                        case "Local Church":
                            displayName = App.getAppContext().getString(R.string.cat_local_church);
                            recommendation = "3-5%";
                            break;
                        default:
                            displayName = name;
                            recommendation = desc;
                    }
                    // Appending to both lists together keeps the display and request groups at the
                    // same index.
                    groups.add(new PaymentInfoGroup(id, displayName, recommendation));
                    groupsForRequest.add(new PaymentInfoGroup(id, altName));
                    map.put(id, i);
                }

                // Enrollment is checked again here against the organization that loadEnvelope
                // stored.
                if (organization != null) {
                    if (organization.getAttributes().isEnrolled()) {
                        int counter;
                        boolean copyError = false;

                        // The count starts again on each edit-mode load, so a reload does not add
                        // to the last count.
                        if (editMode || recurringEdit)
                            featuredCount = 0;
                        for (int i = 0; i < paymentCategories.size(); i++) {
                            AGItem<PaymentCategory> item = paymentCategories.get(i);
                            String id = item.getID();
                            String name = item.getAttributes().getName();
                            String description = item.getAttributes().getDescription();
                            PaymentInfoCategory category = new PaymentInfoCategory(id, name, description);
                            // For a new gift the server's featured flag decides which inputs start
                            // visible. In edit modes, being in the recurring donation decides it,
                            // and the stored category, with its amount, replaces the fresh one.
                            if (!editMode && !recurringEdit) {
                                featuredByName.put(name, item.getAttributes().isFeatured());
                            } else {
                                if (recurringCategories.get(id) != null) {
                                    featuredByName.put(name, true);
                                    category = recurringCategories.get(id);
                                    featuredCount++;
                                } else {
                                    featuredByName.put(name, false);
                                }
                            }

                            // The category's payment-group relationship id picks the group it is
                            // appended to.
                            counter = map.get(item.getRelationships().getPaymentGroup().getData().getID());

                            groups.get(counter).categories.add(category);
                        }

                        // The check only reports a detached fragment. The getActivity test below
                        // is what stops the views from being built.
                        ensureAttached();
                        // Each group's list is replaced by the one buildGroupCategories returns,
                        // whose entries carry the input views that submit reads.
                        if (getActivity() != null) {
                            for (int i = 0; i < groups.size(); i++) {
                                groups.get(i).categories = buildGroupCategories(groups.get(i));
                            }
                        } else {
                            dismissProgressDialog();
                            showLoadError();
                            if (isAdded())
                                showMessage(R.string.error_couldnt_add_all_to_envelope);
                        }

                        // The total is recomputed after the prefilled amounts are shown. For
                        // example, 3 stored items with only 2 found among active categories gives
                        // copyError and a warning.
                        if (editMode || recurringEdit) {
                            updateTotal();
                            copyError = (featuredCount != recurringCategories.size());
                        }
                        // In recurring edit mode the recurring options are hidden, and Continue
                        // becomes Save changes.
                        if (recurringEdit) {
                            recurringLayout.setVisibility(View.GONE);
                            recurringContentLayout.setVisibility(View.GONE);
                            continueButton.setText(R.string.save_changes);
                            // This listener replaces the fragment's own, so a tap runs
                            // submitChanges instead of the onClick continue case. The onResume
                            // replay still goes through onClick.
                            continueButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    submitChanges();
                                }
                            });
                        }
                        // A finished load clears both edit flags. editMode no longer affects later
                        // reloads, but recurringEdit stays set.
                        editMode = false;
                        resumePending = false;
                        dismissProgressDialog();
                        if (copyError)
                            showMessage(R.string.error_couldnt_add_all_to_envelope);
                        loaded = true;
                        // Highlights are linked only after the groups hold their input views,
                        // since LinkEditTexts takes the built groups.
                        if (hasHighlights) {
                            for (int i = 0; i < highlights.size(); i++) {
                                highlights.get(i).LinkEditTexts(groups);
                            }
                        }
                    } else {
                        // Same not-enrolled handling as in loadEnvelope, reached when the stored
                        // organization reports it is not enrolled.
                        editMode = false;
                        resumePending = false;
                        dismissProgressDialog();
                        showLoadError();
                        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
                        dialog.title(R.string.not_enrolled);
                        dialog.content(R.string.not_enrolled_message);
                        dialog.positiveText(R.string.yes);
                        dialog.negativeText(R.string.no);
                        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                String signupUrl = ApiConfig.getWebBaseUrl() + "#/org/" + url + "/request-signup";
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(signupUrl));
                                startActivity(browserIntent);
                            }
                        });
                        dialog.show();
                    }
                } else {
                    // Without an organization, for instance after a reset cleared it, the sections
                    // are not built.
                    dismissProgressDialog();
                    editMode = false;
                    resumePending = false;
                    showLoadError();
                    showMessage(R.string.error_no_organization_found);
                }
            }

            @Override
            public void onFailure(Call<AGListCallback<PaymentCategory>> call, Throwable t) {
                editMode = false;
                resumePending = false;
                dismissProgressDialog();
                showLoadError();
                showThrowableError(R.string.error_loading_envelope, t);
            }
        });
    }

    /**
     * Stores the id of the recurring payment being edited. saveRecurringChanges parses it as an
     * int, so it must be numeric before a save.
     */
    public void setRecurringId(String id) {
        recurringId = id;
    }

    /**
     * Detaches every category view's watcher and listener and drops its view references, clears
     * all lists and maps, and cleans the recurring and request categories. It then removes the
     * section views, so the recomputed total reads $0.00. The all parameter isn't read.
     */
    private void clearEnvelope(boolean all) {
        EnvelopeCategoryView temp;
        if (groups != null)
            groups.clear();
        if (itemsById != null) {
            // Entries go through the iterator's remove, so the map can be emptied while it is
            // being walked.
            for (Iterator<Map.Entry<String, EnvelopeDisplayableItem>> it = itemsById.entrySet().iterator();
                 it.hasNext(); ) {
                Map.Entry<String, EnvelopeDisplayableItem> entry = it.next();
                if (entry.getValue() instanceof EnvelopeDisplayableItem) {
                    temp = entry.getValue().categoryView;
                    temp.layout = null;
                    temp.removeMoneyTextWatcher();
                    temp.moneyInput = null;
                    temp.removeListener();
                }
                it.remove();
            }
            itemsById.clear();
        }
        if (itemsByGroup != null) {
            for (Iterator<Map.Entry<String, List<EnvelopeDisplayableItem>>> it = itemsByGroup.entrySet().iterator();
                 it.hasNext(); ) {
                Map.Entry<String, List<EnvelopeDisplayableItem>> entry = it.next();
                if (entry.getValue() instanceof List) {
                    for (EnvelopeDisplayableItem item : entry.getValue()) {
                        temp = item.categoryView;
                        temp.layout = null;
                        temp.removeMoneyTextWatcher();
                        temp = item.categoryView;
                        temp.moneyInput = null;
                        temp.removeListener();
                    }
                }
                it.remove();
            }
            itemsByGroup.clear();
        }
        // The recurring map itself is kept, and only its categories are cleaned, because later
        // edit loads look up ids in it.
        if (recurringCategories != null) {
            for (Map.Entry<String, PaymentInfoCategory> entry : recurringCategories.entrySet()) {
                if (entry.getValue() instanceof PaymentInfoCategory) {
                    entry.getValue().cleanUp();
                }
            }
        }
        if (paymentCategories != null) {
            paymentCategories.clear();
        }
        if (featuredVideos != null) {
            featuredVideos.clear();
        }
        // Request categories are cleaned before the request groups are dropped.
        if (groupsForRequest != null) {
            for (PaymentInfoGroup group : groupsForRequest) {
                for (PaymentInfoCategory category : group.categories)
                    category.cleanUp();
            }
            groupsForRequest.clear();
        }

        included = null;
        paymentCategories = null;
        featuredVideos = null;
        // Removes the headers, rows and add-more buttons that buildGroupCategories added.
        if (envelopeParent != null) {
            envelopeParent.removeAllViews();
        }
        churchNameView.setText("");

        // Recomputes with empty maps, so the total field shows $0.00.
        updateTotal();
    }

    /**
     * In landscape this hides the system bars and action bar, and lets the frame fill the screen.
     * The bottom bar is hidden only when the video is at most about 1% wider than the screen. Any
     * other call, including a true value in portrait, restores bars, layout and sensor
     * orientation.
     */
    public void setFullscreen(boolean fullscreen) {
        if (fullscreen && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            videoFrame.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            videoFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            BottomNavigationView navView = getActivity().findViewById(R.id.bottom_navigation);

            // Uses the pixel aspect ratio, so a 1920x1080 video with square pixels gives 1.778. It
            // needs a video format, which exists once the player has loaded the video.
            float videoAspectRatio =((float)player.getVideoFormat().width * player.getVideoFormat().pixelWidthHeightRatio) / player.getVideoFormat().height;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);

            float screenAspectRatio = (float) displayMetrics.widthPixels / displayMetrics.heightPixels;

            float ratioDifference = videoAspectRatio - screenAspectRatio;
            ratioDifference /= videoAspectRatio;
            // Video 1.778 on a 2340x1080 screen (2.167) gives (1.778 - 2.167) / 1.778 = -0.22, so
            // the bar is hidden. A 2.39 video on a 1.78 screen gives +0.26, so the bar stays.
            if (ratioDifference < .01f) {
                navView.setVisibility(View.GONE);
            }

        } else {
            // Orientation goes back to following the sensor.
            if (getActivity() != null)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            videoFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            BottomNavigationView navView = getActivity().findViewById(R.id.bottom_navigation);
            navView.setVisibility(View.VISIBLE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            envelopeLayout.setVisibility(View.VISIBLE);
            videoFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Set before the view is created, because onCreateView reads it to choose which church id
     * field to load.
     */
    public void setRecurringEdit(boolean recurringEdit) {
        this.recurringEdit = recurringEdit;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Called once per finished line-item request, always inside the lock. On the last reply a 401
     * goes to sign-in handling first. Otherwise, a full list, meaning every request succeeded, is
     * saved to the recurring payment, and anything else shows the first recorded error.
     */
    private void onItemSaved(int count, int offset) {
        paidCount++;
        MiscUtils.setForceRefreshProfile(App.getAppContext(), true);
        MiscUtils.setForceRefreshRecurringList(App.getAppContext(), true);
        MiscUtils.setForceRefreshRecurringDetails(App.getAppContext(), true);

        // Only the reply that brings paidCount to count acts, so the final step runs once per
        // submit.
        if (paidCount == count) {
            if (unauthorized) {
                unauthorized = false;
                dismissProgressDialog();
                MiscUtils.handleUnauthorized(getContext());
            } else if (selectedCategories.size() == (count + offset)) {
                saveRecurringChanges();
            } else {
                dismissProgressDialog();
                showAlertWithDetail(R.string.error_editing_recurring, errorMessage);
                errorMessage = "";
            }
        }
    }

    /**
     * When true, the next onResume runs the Continue path, validation included, once.
     */
    public void setSaveOnResume(boolean saveOnResume) {
        this.saveOnResume = saveOnResume;
    }

    /**
     * Spinner entries come from a resource array, and only the chosen position is stored.
     */
    void setupFrequencySpinner(View rootView) {
        frequencySpinner = rootView.findViewById(R.id.envelope_recurring_frequency);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.frequency_array, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        frequencySpinner.setAdapter(adapter);

        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                // Saves the position itself, which Continue writes to preferences and passes on.
                frequency = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Asks the next onResume to reload the envelope. It takes effect only when editMode or
     * recurringEdit is also set.
     */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    /**
     * The map is kept by reference, and clearEnvelope cleans its categories but keeps the map.
     */
    public void setRecurringCategories(HashMap<String, PaymentInfoCategory> recurringCategories) {
        this.recurringCategories = recurringCategories;
    }

    /**
     * Notified from the success dialog of a recurring save, before the screen is popped.
     */
    public void setChangeListener(RetryListener listener) {
        changeListener = listener;
    }

    /**
     * Adds one group's header, recommendation line and category rows to the envelope. It registers
     * each row in itemsByGroup and itemsById, and returns categories bound to the new inputs. Up
     * to 10 featured categories per group start visible, and the rest are added hidden behind the
     * add-more picker.
     */
    private List<PaymentInfoCategory> buildGroupCategories(PaymentInfoGroup group) {
        String name = group.getName();
        ensureAttached();
        LinearLayout headerLayout =
                (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.section_header, parentViewGroup, false);

        TextView headerTextView = headerLayout.findViewById(R.id.header_text);
        headerTextView.setText(name);

        envelopeParent.addView(headerLayout);

        TextView recommendation = new TextView(getContext());
        if (group.getRecommendation() != null && !group.getRecommendation().isEmpty())
            recommendation.setText(String.format(getString(R.string.personal_giving_plan_recommends), group.getRecommendation()));
        recommendation.setTextColor(Color.LTGRAY);
        headerLayout.addView(recommendation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));


        List<PaymentInfoCategory> categories = new ArrayList<>();

        List<EnvelopeDisplayableItem> itemsToShow = new ArrayList<>();
        // The map key is the group's display name, so two groups sharing a name would share one
        // entry.
        itemsByGroup.put(name, itemsToShow);

        List<PaymentInfoCategory> temp = group.categories;

        EnvelopeCategoryView view;
        EnvelopeDisplayableItem item;
        int counter = 0;
        String id, categoryName, description;
        double amount;
        boolean shown;
        for (int i = 0; i < temp.size(); i++) {
            id = temp.get(i).getId();
            categoryName = temp.get(i).getName();
            description = temp.get(i).getDescription();
            amount = temp.get(i).mAmount;

            // counter counts only visible rows in this group, so an 11th featured category starts
            // hidden. In edit modes a category named "Tithe" is always visible, whatever its flag.
            if ((featuredByName.get(categoryName) && counter < 10) || ((editMode || recurringEdit) && categoryName.equals("Tithe"))) {
                shown = true;
                counter++;
                view = addCategoryView(categoryName, description, amount, envelopeParent);
            } else {
                shown = false;
                view = addCategoryRow(categoryName, description, envelopeParent);
            }

            item = new EnvelopeDisplayableItem(categoryName, shown, view);
            itemsToShow.add(item);
            itemsById.put(id, item);
            // The returned category holds this row's input, which collectAmounts and submitChanges
            // read.
            categories.add(new PaymentInfoCategory(id, categoryName, view.moneyInput));
        }

        // The Tithe group, matched by its name, gets no add-more button. Every other group does.
        if (!name.equals("Tithe"))
            addAddMoreButton(envelopeParent, itemsToShow);

        return categories;
    }

    /**
     * Builds a visible row, prefilled with the stored amount in edit modes when it is not zero. A
     * long press on the name shows the description as formatted text with line breaks kept.
     */
    EnvelopeCategoryView addCategoryView(final String categoryName, final String description, double amount, LinearLayout parent) {
        ensureAttached();
        View view = getActivity().getLayoutInflater().inflate(R.layout.tithe_envelope_category, null);
        EditText input = view.findViewById(R.id.category_input);
        // An amount of zero leaves the input empty, so updateTotal skips it.
        if ((editMode || recurringEdit) && amount != 0)
            input.setText(getString(R.string.money_amount, MiscUtils.formatAmount(amount)));

        TextView name = view.findViewById(R.id.category_name);
        name.setText(categoryName);
        view.setVisibility(View.VISIBLE);
        parent.addView(view);
        // The long-press dialog is attached only for a description that isn't blank, and it is
        // shown only if the formatted text isn't blank either.
        if (description != null && !description.trim().equals("")) {
            name.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    CharSequence message = MiscUtils.toSpanned(description.replace("\n", "<br/>"));
                    if (!message.toString().trim().equals("")) {
                        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
                        dialog.title(categoryName);
                        dialog.content(message);
                        dialog.positiveText(R.string.ok);
                        dialog.show();
                    }
                    return true;
                }
            });
        }
        return new EnvelopeCategoryView(getContext(), view, input, name, this);

    }

    /**
     * Builds a hidden row for a category the user can add later through the picker. A long press
     * shows the description as plain alert text.
     */
    EnvelopeCategoryView addCategoryRow(final String categoryName, final String description, LinearLayout parent) {
        ensureAttached();
        View view = getActivity().getLayoutInflater().inflate(R.layout.tithe_envelope_category, parentViewGroup, false);
        EditText input = view.findViewById(R.id.category_input);
        TextView name = view.findViewById(R.id.category_name);
        name.setText(categoryName);
        parent.addView(view);
        view.setVisibility(View.GONE);

        if (description != null && !description.trim().equals("")) {
            name.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showAlertText(categoryName, description);
                    return true;
                }
            });
        }
        return new EnvelopeCategoryView(getContext(), view, input, name, this);
    }

    /**
     * The picker receives this group's items and a copy of them as the initial selection. On
     * confirm, each item's row is shown or hidden by its isShown flag as the picker left it, and
     * hidden rows lose their amounts.
     */
    private void addAddMoreButton(LinearLayout parent, final List<EnvelopeDisplayableItem> items) {
        ensureAttached();
        View view = getActivity().getLayoutInflater().inflate(R.layout.tithe_envelope_add_more_button, parentViewGroup, false);
        Button addMore = view.findViewById(R.id.add_more_button);
        parent.addView(view);
        addMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<EnvelopeDisplayableItem> selectedItems = new ArrayList<>();
                // A separate list, so the picker can change the selection without changing the
                // group's item list.
                selectedItems.addAll(items);
                addMoreAdapter = new CategoryPickerAdapter(getContext(), items, selectedItems);
                MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
                dialog.title(getString(R.string.add_more));
                dialog.customView(R.layout.add_more_payment_category, false);
                dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The adapter's selection is read after confirm.
                        List<EnvelopeDisplayableItem> selectedItems = addMoreAdapter.getSelectedItems();
                        EnvelopeDisplayableItem temp;
                        for (int i = 0; i < selectedItems.size(); i++) {
                            temp = selectedItems.get(i);
                            if (temp.isShown) {
                                temp.categoryView.layout.setVisibility(View.VISIBLE);
                            } else {
                                temp.categoryView.layout.setVisibility(View.GONE);
                                // Hiding a row also clears its amount, so a removed category no
                                // longer counts in the total.
                                clearCategoryInput(temp.categoryView);
                            }
                        }
                        updateTotal();
                    }
                });
                dialog.positiveText(R.string.confirm);
                dialog.negativeText(R.string.cancel);
                dialog.build();
                MaterialDialog myDialog = dialog.show();
                // The custom view is kept in a field, and the search box and list are looked up in
                // it right after the dialog shows.
                if (myDialog.getCustomView() != null)
                    dialogView = myDialog.getCustomView();
                EditText searchBox = dialogView.findViewById(R.id.payment_category_search_box);
                RecyclerView categoryList = dialogView.findViewById(R.id.category_list);
                categoryList.setItemAnimator(new DefaultItemAnimator());
                DividerItemDecoration divider = new DividerItemDecoration(getContext(),
                        DividerItemDecoration.VERTICAL);
                categoryList.addItemDecoration(divider);
                categoryList.setAdapter(addMoreAdapter);
                searchBox.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Each change in the search text filters the picker list.
                        addMoreAdapter.getFilter().filter(charSequence.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            }
        });
    }

    /**
     * The date field is filled with tomorrow in yyyy-MM-dd form, and taps on it open the picker
     * through onClick.
     */
    void setupRecurringDate(final View rootView) {
        recurringDateInput = rootView.findViewById(R.id.envelope_recurring_date);

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        // Tomorrow, so a new recurring donation starts at the earliest on the next day unless the
        // user picks another date.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        recurringDateInput.setText(dateFormat.format(calendar.getTime()));
        recurringDateInput.setOnClickListener(this);

    }

    /**
     * The watcher is removed before the text is cleared and then a new one is attached, so the
     * money watcher does not react to the reset.
     */
    private void clearCategoryInput(EnvelopeCategoryView category) {
        category.removeMoneyTextWatcher();
        category.moneyInput.setText("");
        category.setUpNewMoneyTextWatcher();
    }

    /**
     * Hands the envelope to the next screen in tab 0 with copies of the request groups, the
     * formatted total and the recurring settings.
     */
    private void submitDonation(String total, boolean recurring) {
        TabFragmentManager tabFragmentManager = TabFragmentManager.getInstance();
        // With an expired token the account choice screen comes first, and its guest option is
        // hidden for a recurring gift. Otherwise the payment method list opens directly.
        if (MiscUtils.isTokenExpired(getContext())) {
            AccountSelectionFragment fragment = new AccountSelectionFragment();
            fragment.setOrganization(organization);
            // The next screen gets copies of the groups made with MiscUtils.copyList, and a later
            // collectAmounts replaces each group's category list in groupsForRequest.
            fragment.setPaymentGroups(MiscUtils.copyList(groupsForRequest), total);
            fragment.setRecurringData(new RecurringDonationData(memo, frequency, recurring));
            fragment.setGuestHidden(recurring);
            tabFragmentManager.pushFragment(0, fragment);
        } else {

            PaymentMethodListFragment fragment = new PaymentMethodListFragment();
            fragment.setOrganization(organization);
            fragment.setPaymentInfo(MiscUtils.copyList(groupsForRequest), total);
            fragment.setRecurringData(new RecurringDonationData(memo, frequency, recurring));
            tabFragmentManager.pushFragment(0, fragment);

        }

    }
}
