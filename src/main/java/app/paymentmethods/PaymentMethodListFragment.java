/*
 * Shows the signed-in user's saved payment methods in a swipe-to-refresh list and decides what a
 * tap does: on tab 1 it opens a details screen, and on tab 0 it picks the method for a donation.
 * Loading runs in two async steps. checkAccount asks the server for the current user, and
 * UserDataCallback then either shows the cannot-save notice or sets emailVerified and calls
 * fetchPaymentMethods. That fills the shared paymentMethods list the adapter holds, then turns off
 * methods the organization does not accept or that have expired. Rename and delete requests from
 * the adapter go to the server first, and the local row is changed by id only once the server
 * succeeds.
 */
package app.paymentmethods;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import app.donation.payment.ui.PaymentMethodAdapter;
import app.network.api.CompletionListener;
import app.network.api.MessageListener;
import app.network.api.PageSelectionListener;
import app.network.api.PaymentMethodListener;
import app.network.api.SavedPaymentMethodApi;
import app.network.api.StatusListener;
import app.network.api.UserApi;
import app.profile.PaymentMethodDetailsFragment;
import app.ui.info.RawFileFragment;
import ui.base.BaseFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.fragments.donate.DonationConfirmationFragment;
import org.cyvelix.adventistgiving.json.AGCallback;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.AGListCallback;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.json.PaymentMethod;
import org.cyvelix.adventistgiving.json.UserData;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.cyvelix.adventistgiving.models.PaymentInfoGroup;
import org.cyvelix.adventistgiving.models.RecurringDonationData;
import org.cyvelix.adventistgiving.models.TitleAndFileID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Passes itself as a listener in three places: as the adapter's last constructor argument, as the
 * MessageListener given to the details fragment, and as the result callback of the add-method
 * screen.
 */
public class PaymentMethodListFragment extends BaseFragment implements CompletionListener, StatusListener, MessageListener {

    /**
     * Package-private so that UserDataCallback can show it whenever the account cannot be
     * verified; checkAccount hides it again at the start of every check.
     */
    TextView cannotSaveTextView;
    private String donationTotal;
    /**
     * Not read here; paymentInfoGroups and donationTotal are only passed on to the add-method and
     * donation confirmation screens.
     */
    private List<PaymentInfoGroup> paymentInfoGroups;
    private RecurringDonationData recurringData;

    /**
     * Package-private because UserDataCallback stops its spinner on the paths where no list fetch
     * follows.
     */
    SwipeRefreshLayout refreshLayout;
    private AGItem<Organization> organization;
    private RecyclerView recyclerView;
    /**
     * Created in onStart, so it is null until the first start; UserDataCallback notifies it
     * directly after clearing the list.
     */
    PaymentMethodAdapter adapter;
    private PaymentMethodListener selectionListener;

    /**
     * The adapter holds this same list instance, so the code here only clears and refills it in
     * place; UserDataCallback also clears it when the account cannot be verified.
     */
    List<AGItem<PaymentMethod>> paymentMethods = new ArrayList<>();
    private PageSelectionListener itemClickListener;
    /**
     * Starts empty; onStart replaces a null or empty value with the stored access token, so a
     * token set through setAuthToken before start takes precedence.
     */
    private String authToken = "";
    /**
     * Reset to false by every checkAccount and set to true only by UserDataCallback once the email
     * is verified; it controls the tab 1 menu and is passed to the add screen as the logged-in
     * flag.
     */
    boolean emailVerified = false;
    /**
     * When true, taps on tab 1 skip the details screen and take the selection path instead.
     */
    private boolean selectionDisabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_payment_method_list, container, false);
        refreshLayout = view.findViewById(R.id.payment_method_layout);
        recyclerView = view.findViewById(R.id.payment_method_list);
        cannotSaveTextView = view.findViewById(R.id.cannot_save_payment_methods_textview);
        cannotSaveTextView.setVisibility(View.GONE);

        // Captured because inside the anonymous PageSelectionListener below, this would refer to
        // that listener and not to the fragment.
        final MessageListener listener = this;

        itemClickListener = new PageSelectionListener() {
            @Override
            public void onPageSelected(int position) {

                // Ignores positions outside the current list, for example a tap that arrives after
                // a response has just cleared the list.
                if (position >= paymentMethods.size() || position < 0) {
                    return;
                }

                final TabFragmentManager tabFragmentManager = TabFragmentManager.getInstance();

                PaymentMethod paymentMethod = paymentMethods.get(position).getAttributes();
                // Only tab 1 with selection allowed opens details; tab 0, or tab 1 with
                // selectionDisabled, treats the tap as choosing a method.
                if (tabFragmentManager.getCurrentTab() == 1 && ! selectionDisabled) {
                    PaymentMethodDetailsFragment fragment = new PaymentMethodDetailsFragment();
                    fragment.setPaymentMethod(paymentMethods.get(position));
                    fragment.setAuthToken(authToken);
                    fragment.setListener(listener);
                    tabFragmentManager.pushFragment(1, fragment);
                } else {

                    // Reads the enabled flag that fetchPaymentMethods may have cleared; a disabled
                    // method instead opens an explanatory page on whichever tab is current.
                    if (paymentMethod.isEnabled()) {
                        // A set selectionListener takes precedence over everything else; without
                        // one, only tab 0 goes to the confirmation screen, and on any other tab
                        // the tap does nothing.
                        if (selectionListener != null) {
                            selectionListener.onPaymentMethodLoaded(paymentMethods.get(position));
                        } else if (tabFragmentManager.getCurrentTab() == 0) {

                            String methodId = getMethodId(position);
                            String nickname = getMethodNickname(position);
                            String kind = paymentMethod.getKind();
                            boolean isCreditCard = paymentMethod.isCreditCard();
                            String maskedNumber = MiscUtils.formatMaskedNumber(paymentMethod.isCreditCard(), null,
                                    paymentMethod.getLastDigits());
                            showDonationConfirmation(methodId, kind, nickname, isCreditCard, maskedNumber);
                        }
                    } else {
                        RawFileFragment rawFragment = new RawFileFragment();
                        rawFragment.item = new TitleAndFileID(getString(R.string.disabled_payment_methods),
                                R.raw.payment_method_disabled);
                        tabFragmentManager.pushFragment(tabFragmentManager.getCurrentTab(), rawFragment);
                    }
                }
            }
        };

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the add-payment button is handled here; super is still called for every item, and
        // its result is what gets returned.
        switch (item.getItemId()) {
            case R.id.add_payment_button:
                openAddPaymentMethod();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Restarts the whole chain from the account check rather than just refetching, so
     * emailVerified and the cannot-save notice are worked out again.
     */
    private void refresh() {
        checkAccount(authToken);
    }

    /**
     * Opens the add screen on the current tab with this fragment as its result callback, so that a
     * completed add can report back to reload the list.
     */
    private void openAddPaymentMethod() {
        TabFragmentManager tabManager = TabFragmentManager.getInstance();
        AddPaymentMethodFragment fragment = new AddPaymentMethodFragment();
        fragment.setResultCallback(this);
        fragment.setOrganization(organization);
        fragment.setPaymentGroups(paymentInfoGroups, donationTotal);
        fragment.setAccessToken(authToken);
        fragment.setGuestCheckout(false);
        fragment.setRecurringData(recurringData);
        fragment.setLoggedIn(emailVerified);

        tabManager.pushFragment(tabManager.getCurrentTab(), fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only a missing or empty token is replaced, so an explicitly set token survives restarts.
        if ((authToken == null) || (authToken.equals(""))) {
            authToken = MiscUtils.getAccessToken(getContext());
        }

        // The dialog is dismissed by whichever callback ends the load chain: the user check on its
        // failure paths, or the list fetch.
        showLoadingDialog();

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // A new adapter is built on every start, but it wraps the same paymentMethods list, so
        // rows already loaded are shown until the reload finishes.
        this.adapter = new PaymentMethodAdapter(getContext(), paymentMethods, itemClickListener, this);
        recyclerView.setAdapter(this.adapter);

        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryDark);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                LinearLayoutManager.VERTICAL);
        // the view outlives a stop, and keeps the divider of the first start
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(dividerItemDecoration);
        }

        // Always reloads on start, so returning from the details or add screens shows fresh server
        // data.
        checkAccount(authToken);
    }

    private String getMethodId(int position) {
        return paymentMethods.get(position).getID();
    }

    private String getMethodNickname(int position) {
        return paymentMethods.get(position).getAttributes().getNickname();
    }

    /**
     * Package-private so that UserDataCallback can call it once the email is verified; the token
     * comes in as a parameter, which is the same token the account check used.
     */
    final void fetchPaymentMethods(final String token) {

        SavedPaymentMethodApi savedPaymentMethodApi = MiscUtils.createService(SavedPaymentMethodApi.class);
        final Call<AGListCallback<PaymentMethod>> call = savedPaymentMethodApi.listPaymentMethods(
                ApiConfig.getJsonApiContentTypeUtf8(), ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(),
                MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(token)
        );

        call.enqueue(new Callback<AGListCallback<PaymentMethod>>() {

            @Override
            public void onResponse(Call<AGListCallback<PaymentMethod>> c, Response<AGListCallback<PaymentMethod>> response) {
                // Cleared on every response, before the success check, and the adapter is told.
                clearPaymentMethods();
                adapter.notifyDataSetChanged();

                if (response.isSuccessful() && response.body() != null) {
                    List<AGItem<PaymentMethod>> items = response.body().getData();
                    // Items are added before filtering, which works because the filters change the
                    // same PaymentMethod objects the list holds.
                    paymentMethods.addAll(items);

                    // Make sure we have an organization object to see which payment methods are accepted
                    if (organization != null) {
                        Organization org = organization.getAttributes();

                        // Check on the accepted payment methods
                        boolean acceptsCreditCard = false;
                        boolean acceptsECheck = false;
                        boolean canadian = org.isCanadian();

                        // Accepted kinds are matched case-insensitively. "CreditCard" enables
                        // cards; for a non-Canadian organization, "eCheck", "ElectronicCheck" or
                        // "BankAccount" enables eChecks, while a Canadian organization never
                        // accepts eChecks.
                        for (int ndx = 0; ndx < org.getAcceptedPaymentMethods().size(); ndx++) {
                            String item = org.getAcceptedPaymentMethods().get(ndx);

                            if (item.toLowerCase().equals("creditcard")) {
                                acceptsCreditCard = true;
                            } else if (! canadian) {
                                if (item.toLowerCase().equals("echeck") || item.toLowerCase().equals("electroniccheck") ||
                                        item.toLowerCase().equals("bankaccount")) {
                                    acceptsECheck = true;
                                }
                            }
                        }

                        // Rules are checked in order and each one can only disable a method, never
                        // re-enable it. For example, a non-Canadian organization listing only
                        // "CreditCard" and a non-Canadian eCheck: the countries match, it is not a
                        // card, and acceptsECheck is false, so the eCheck is disabled.
                        for (int ndx = 0; ndx < items.size(); ndx++) {
                            PaymentMethod pay = items.get(ndx).getAttributes();

                            if ((canadian && (! pay.isCanadian())) || ((pay.isCanadian()) && (! canadian))) {
                                pay.setEnabled(false);
                            } else if (pay.isCreditCard() && ! acceptsCreditCard) {
                                pay.setEnabled(false);
                            } else if (pay.isECheck() && ! acceptsECheck) {
                                pay.setEnabled(false);
                            } else if (pay.isECheck() && pay.isCanadian()) {
                                // All Canadian eChecks are disabled
                                pay.setEnabled(false);
                            }
                        }

                    }

                    // Expiry is checked for every fetched method, whether or not an organization
                    // is set.
                    for (int ndx = 0; ndx < items.size(); ndx++) {
                        PaymentMethod pay = items.get(ndx).getAttributes();

                        if (pay.isExpiredByDate()) {
                            pay.setEnabled(false);
                        }
                    }

                    // Second notification, after the list was refilled and filtered, so the
                    // adapter draws the final enabled states.
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                } else if (response.code() == 401) {
                    MiscUtils.handleUnauthorized(getContext());
                } else {
                    refreshLayout.setRefreshing(false);
                    showResponseError(R.string.error_loading_payment_methods, response);
                }

                // Reached after all three response branches, so the loading or removing dialog
                // closes whatever the status was.
                dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<AGListCallback<PaymentMethod>> c, Throwable t) {

                dismissProgressDialog();
                refreshLayout.setRefreshing(false);

                showThrowableError(R.string.error_loading_payment_methods, t);
            }
        });
    }

    private void clearPaymentMethods() {
        paymentMethods.clear();
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setOrganization(AGItem<Organization> organization) {
        this.organization = organization;
    }

    @Override
    public int getMenuResId() {

        TabFragmentManager manager = TabFragmentManager.getInstance();

        // On tab 1 the add menu appears only for a verified email; on every other tab it is always
        // shown.
        if (manager.getCurrentTab() == 1) {
            if (emailVerified) {
                return R.menu.menu_payment_method;
            } else {
                return R.menu.menu_empty;
            }
        } else {
            return R.menu.menu_payment_method;
        }
    }

    @Override
    public String getScreenName() {

        TabFragmentManager manager = TabFragmentManager.getInstance();

        // Tab 0 is the donation flow, so it is titled as a choice; every other tab shows the plain
        // list title.
        if (manager.getCurrentTab() == 0) {
            return App.getAppContext().getString(R.string.choose_payment_method);
        } else {
            return App.getAppContext().getString(R.string.payment_methods);
        }
    }

    /**
     * The parameter shadows the field; refresh, onStart and onComplete all pass the field itself.
     */
    private void checkAccount(String authToken) {

        // Clears the previous verdict before the async call, so a stale true value cannot keep the
        // add menu or details access while the check is running.
        emailVerified = false;
        cannotSaveTextView.setVisibility(View.GONE);

        UserApi userApi = MiscUtils.createService(UserApi.class);
        final Call<UserData> userDataCall = userApi.getCurrentUser(ApiConfig.getJsonApiContentTypeUtf8(),
                ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(authToken));

        // UserDataCallback receives the api and token as well, so it can record privacy policy
        // acceptance with them.
        userDataCall.enqueue(new UserDataCallback(this, userApi, authToken));
    }

    private void showDeleteConfirmation(final int position, final String id) {

        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
        dialog.title(R.string.warning);
        dialog.content(R.string.are_you_sure_delete_payment_method);
        dialog.positiveText(R.string.yes);
        dialog.negativeText(R.string.no);
        // Only the positive button starts the delete; the negative button just closes the dialog
        // and leaves the list unchanged.
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                createProgressDialogRes(R.string.removing);
                deletePaymentMethod(position, id);
            }});

        dialog.show();
    }

    /**
     * Removes the row of that id, and only after the server confirms.
     */
    private void deletePaymentMethod(final int position, final String id) {

        createProgressDialogRes(R.string.removing);

        SavedPaymentMethodApi paymentMethodApi = MiscUtils.createService(SavedPaymentMethodApi.class);
        // The method is identified only by the id in the request; the call returns no body, so
        // success is judged from the status alone.
        final Call<Void> call = paymentMethodApi.deletePaymentMethod(id,
                ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(),
                MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(authToken));

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> c, Response<Void> response) {

                if (response.isSuccessful()) {
                    // Removal is by id, since the list may have changed meanwhile, and the
                    // adapter is told of just that row.
                    onPaymentMethodRemoved(id);
                } else {
                    showResponseError(R.string.error_unable_to_delete_payment_method, response);
                }

                // Dismissed on both success and error responses, and in onFailure below, so the
                // removing dialog never stays open after the call ends.
                dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<Void> c, Throwable t) {

                dismissProgressDialog();

                showThrowableError(R.string.error_unable_to_delete_payment_method, t);
            }
        });
    }

    @Override
    public void onNicknameChanged(String id, String value) {

        int found = -1;
        for (int ndx = 0; ndx < paymentMethods.size(); ndx++) {
            AGItem<PaymentMethod> item = paymentMethods.get(ndx);

            if (item.getID().equals(id)) {
                item.getAttributes().setNickname(value);
                found = ndx;
                break;
            }
        }

        if (found != -1) {
            adapter.notifyItemChanged(found);
        }
    }

    /**
     * Must be set before a tap to have any effect, because the click listener reads it at tap
     * time.
     */
    public void setSelectionDisabled(boolean selectionDisabled) {
        this.selectionDisabled = selectionDisabled;
    }

    public void setPaymentInfo(List<PaymentInfoGroup> paymentInfoGroups, String donationTotal) {
        this.paymentInfoGroups = paymentInfoGroups;
        this.donationTotal = donationTotal;
    }

    public void setRecurringData(RecurringDonationData recurringData) {
        this.recurringData = recurringData;
    }

    /**
     * With a listener set, a tap on an enabled method is handed to it and does not open the
     * confirmation screen.
     */
    public void setSelectionListener(PaymentMethodListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Always pushes onto tab 0, the only tab from which the click listener calls this; the flags
     * mark the payment as a saved method of a logged-in user and not a guest.
     */
    private void showDonationConfirmation(String paymentMethodId, String paymentMethodKind,
                                          String paymentMethodDisplayName, boolean isCreditCard, String digits) {
        DonationConfirmationFragment fragment = new DonationConfirmationFragment();
        fragment.setOrganization(organization);
        fragment.setEnvelopesAndTotal(paymentInfoGroups, donationTotal);
        fragment.setAccessToken(authToken);
        fragment.setPaymentMethodId(paymentMethodId);
        fragment.setGuest(false);
        fragment.setRecurringDonationData(recurringData);
        fragment.setPaymentMethodDisplayName(paymentMethodDisplayName);
        fragment.setPaymentMethodKind(paymentMethodKind);
        fragment.setHasSavedPaymentMethod(true);
        fragment.setLoggedInPayingWithCreditCard(isCreditCard);
        fragment.setLoggedInPaymentDigits(digits);

        TabFragmentManager.getInstance().pushFragment(0, fragment);
    }

    @Override
    public void onComplete() {

        showLoadingDialog();
        checkAccount(authToken);
    }

    /**
     * Asks before deleting the method at this position.
     */
    @Override
    public void onDeleteRequested(final int position, final String id) {
        showDeleteConfirmation(position, id);
    }

    @Override
    public void onRenameRequested(final int position, final String id, final String nickname) {
        // Updating nickname

        createProgressDialogRes(R.string.updating);

        // Builds a JSON:API update body of the form
        // {"data":{"type":"saved-payment-methods","id":id,"attributes":{"nickname":nickname}}},
        // which sends only the nickname.
        JsonObject json = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("type", "saved-payment-methods");
        data.addProperty("id", id);

        JsonObject attributes = new JsonObject();
        attributes.addProperty("nickname", nickname);
        data.add("attributes", attributes);

        json.add("data", data);

        SavedPaymentMethodApi methodApi = MiscUtils.createService(SavedPaymentMethodApi.class);
        final Call<AGCallback<PaymentMethod>> call = methodApi.updatePaymentMethod(id, json,
                ApiConfig.getJsonApiContentTypeUtf8(), ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(),
                MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(authToken));

        call.enqueue(new Callback<AGCallback<PaymentMethod>>() {
            @Override
            public void onResponse(Call<AGCallback<PaymentMethod>> c, Response<AGCallback<PaymentMethod>> response) {

                // The local nickname changes only after the server accepts it, so a failure leaves
                // the old name showing.
                // The method is found by id, since the list may have changed meanwhile.
                if (response.isSuccessful()) {
                    onNicknameChanged(id, nickname);
                } else {
                    showResponseError(R.string.error_unable_to_edit_payment_method, response);
                }

                dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<AGCallback<PaymentMethod>> c, Throwable t) {
                // On failure nothing local changes, so the list keeps the old nickname.
                dismissProgressDialog();

                showThrowableError(R.string.error_unable_to_edit_payment_method, t);
            }
        });
    }

    @Override
    public void onPaymentMethodRemoved(final String id) {
        int found = -1;
        for (int ndx = 0; ndx < paymentMethods.size(); ndx++) {
            AGItem<PaymentMethod> item = paymentMethods.get(ndx);

            if (item.getID().equals(id)) {
                paymentMethods.remove(ndx);
                found = ndx;
                break;
            }
        }

        if (found != -1) {
            adapter.notifyItemRemoved(found);
        }
    }
}
