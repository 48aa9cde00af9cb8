/*
 * Shows the result page after a donation attempt: success or failure text, recurring schedule
 * details, the amounts per payment group as read-only rows, and the payment method used, with
 * buttons to donate again or log out. The caller fills in the result through the setters before
 * the view is created. onCreateView builds the amount rows and the payment-method line. onStart
 * picks the success or failure layout and sets the refresh flags. Guest payment data, when set,
 * takes priority over the card number, nickname and card flag setters.
 */
package org.cyvelix.adventistgiving.fragments.donate;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import androidx.core.content.ContextCompat;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.joanzapata.iconify.widget.IconTextView;

import java.util.List;

import ui.base.BaseFragment;
import app.network.api.UserApi;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.activities.MainActivity;
import org.cyvelix.adventistgiving.customclasses.GuestPaymentMethodData;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.Organization;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.cyvelix.adventistgiving.models.PaymentInfoCategory;
import org.cyvelix.adventistgiving.models.PaymentInfoGroup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ThankYouFragment extends BaseFragment {
    private RelativeLayout startDonationLayout;
    private RelativeLayout nextDonationLayout;
    private TextView notProcessedUntilVerifiedText;
    private TextView donationResultText;
    private TextView thankYouMessageText;
    private TextView startDonationMessageText;
    private TextView startDonationContentText;
    private TextView nextDonationMessageText;
    private TextView nextDonationContentText;
    private TextView amountMessageText;
    private TextView donationAmountText;
    private Button donateAgainButton;
    private Button logoutButton;
    /**
     * Selects the success or failure layout in onStart, and in onResume hides the home/up button
     * after a success.
     */
    private boolean succeeded;
    private String amountText;
    private List<PaymentInfoGroup> paymentGroups;
    private LinearLayout titheEnvelopeLayout;
    private UserApi accountService;
    private boolean isRecurring;
    private boolean needsVerification = false;
    private String startDate = "";
    private String nextDate = "";
    /**
     * Used only for recurring donations, where it is shown with a leading dollar sign.
     */
    private double amount = 0.0;
    private ActionBar actionBar;
    private boolean hideLogout = false;
    private String nickName;
    private String cardNumber;
    private boolean isCreditCard;
    private GuestPaymentMethodData guestPaymentMethodData;

    /**
     * The row is inflated with a null parent, so its root layout params from XML are dropped and
     * addView gives it defaults; the disabled input makes the amount display-only.
     */
    void addCategoryRow(String categoryName, String categoryValue, LinearLayout parentLayout) {
        View categoryView = getActivity().getLayoutInflater().inflate(R.layout.tithe_envelope_category, null);
        EditText input = categoryView.findViewById(R.id.category_input);
        input.setText(categoryValue);
        input.setEnabled(false);
        TextView name = categoryView.findViewById(R.id.category_name);
        name.setText(categoryName);
        parentLayout.addView(categoryView);
    }

    /**
     * Each group becomes a vertical block in titheEnvelopeLayout: a bold white title on the group
     * background, then one row per category showing its entered amount.
     */
    private void addPaymentGroup(String groupName, List<PaymentInfoCategory> categories) {
        LinearLayout groupLayout = new LinearLayout(getContext());
        groupLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams groupLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titheEnvelopeLayout.addView(groupLayout, groupLayoutParams);

        RelativeLayout titleLayout = new RelativeLayout(getContext());
        titleLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.payment_group_name));
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        groupLayout.addView(titleLayout, titleLayoutParams);
        // The margins, in raw pixels, go on the params object already passed to addView, so they
        // still apply when the title is laid out.
        titleLayoutParams.setMargins(0, 4, 0, 4);

        TextView paymentGroupName = new TextView(getContext());
        paymentGroupName.setText(groupName);
        paymentGroupName.setTextSize(18);
        paymentGroupName.setTextColor(Color.parseColor("#FFFFFF"));
        paymentGroupName.setTypeface(paymentGroupName.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams groupNameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayout.addView(paymentGroupName, groupNameParams);

        for (int i = 0; i < categories.size(); i++) {
            addCategoryRow(categories.get(i).getName(), categories.get(i).getMoneyInput(), groupLayout);
        }
    }

    private void addPaymentGroups() {
        // Null means no groups were set, and groups with no categories are skipped, so no title
        // appears without rows.
        if (paymentGroups == null) return;

        for(int i = 0; i < paymentGroups.size(); i++) {
            String categoryName = paymentGroups.get(i).getName();
            List<PaymentInfoCategory> categories = paymentGroups.get(i).categories;
            if(categories.size() == 0) continue;

            addPaymentGroup(categoryName, categories);
        }
    }

    private void confirmLogout() {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
        dialog.title(R.string.logout);
        dialog.content(R.string.are_you_sure_logout);
        dialog.positiveText(R.string.logout);
        dialog.negativeText(R.string.cancel);
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction which) {
                materialDialog.dismiss();
                logout();
            }
        });

        dialog.show();
    }

    private void logout() {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
        dialog.content(getString(R.string.logging_out));
        dialog.progress(true, 0);
        final MaterialDialog progressDialog = dialog.show();

        // Sends the stored token as a bearer header. Success and failure both end in finishLogout,
        // so the local session is cleared even when the server call fails.
        accountService.logout(ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(), MiscUtils.getLanguageCode(), MiscUtils.toBearerHeader(MiscUtils.getAccessToken(getContext()))).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                finishLogout(progressDialog);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                finishLogout(progressDialog);
            }
        });
    }

    private void openDonateAgain() {
        // Starts tab 0 again from a new TitheEnvelopeFragment instead of pushing a screen on top
        // of this page.
        TabFragmentManager.getInstance().resetTab(0, new TitheEnvelopeFragment());
    }

    private void showFailure() {
        // A failed donation offers no donate-again button; logout is still offered unless
        // hideLogout is set.
        donateAgainButton.setVisibility(View.GONE);
        if(!hideLogout) logoutButton.setVisibility(View.VISIBLE);
        donationResultText.setText(R.string.fail_attempt);
        thankYouMessageText.setText(R.string.fail_donation_message);
    }

    private void showSuccess() {
        donateAgainButton.setVisibility(View.VISIBLE);
        if(!hideLogout) logoutButton.setVisibility(View.VISIBLE);
        // Recurring: shows the start and next dates and the per-donation amount from
        // setDonationDetails, hides the thank-you line and sets the amount texts to 14sp; for
        // example, an amount of 25.0 shows as "$" followed by formatAmount(25.0). One-time: shows
        // amountText.
        if(isRecurring) {
            donationResultText.setText(R.string.recurring_donation_created);
            thankYouMessageText.setVisibility(View.GONE);
            startDonationMessageText.setText(R.string.recurring_donation_start);
            startDonationContentText.setText(MiscUtils.formatLongDate(startDate));
            startDonationLayout.setVisibility(View.VISIBLE);
            nextDonationMessageText.setText(R.string.recurring_donation_next);
            nextDonationContentText.setText(MiscUtils.formatLongDate(nextDate));
            nextDonationLayout.setVisibility(View.VISIBLE);
            donationAmountText.setTextSize(14);
            donationAmountText.setText(R.string.recurring_donation_amount);
            String amountString = "$" + MiscUtils.formatAmount(amount);
            amountMessageText.setText(amountString);
            amountMessageText.setTextSize(14);
        } else {
            amountMessageText.setText(amountText);
            donationResultText.setText(R.string.success_donation_result);
        }
        // The verification notice needs needsVerification, which setVerified sets, and is never
        // shown while logout is hidden.
        if(needsVerification && !hideLogout) notProcessedUntilVerifiedText.setVisibility(View.VISIBLE);
    }

    public void setCreditCard(boolean creditCard) { isCreditCard = creditCard; }

    public void setCardNumber(String text) { cardNumber = text; }

    public void setGuestPaymentMethodData(GuestPaymentMethodData data) { guestPaymentMethodData = data; }

    private static String lastFour(String number) {
        // Keeps the last four characters and returns shorter strings whole: "4111111111111111"
        // gives "1111", and "12" stays "12".
        return number.length() > 4 ? number.substring(number.length() - 4) : number;
    }

    public void setNickName(String text) { nickName = text; }

    public void setHideLogout(boolean hide) { hideLogout = hide; }

    public void setRecurring(boolean recurring) { isRecurring = recurring; }

    public void setSucceeded(boolean value) { succeeded = value; }

    public void setVerified(boolean verified) { needsVerification = verified; }

    public void setDonationResult(String result) { amountText = result; }

    /**
     * Also writes amountText, as setDonationResult does, so whichever of the two is called last
     * decides the one-time amount shown.
     */
    public void setPaymentGroups(List<PaymentInfoGroup> paymentGroups, String donationTotal) {
        this.paymentGroups = paymentGroups;
        amountText = donationTotal;
    }

    public void setDonationDetails(String startDate, String nextDate, double amount) {
        this.startDate = startDate;
        this.nextDate = nextDate;
        this.amount = amount;
    }

    public void setOrganization(AGItem<Organization> value) {

    }

    /**
     * Runs after either logout outcome, closing the progress dialog before the token is cleared
     * and the app returns home.
     */
    private void finishLogout(MaterialDialog dialog) {
        dialog.dismiss();
        MiscUtils.setAccessToken(getContext(), ""); //Clear the stored access token
        MiscUtils.navigateHome(false, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v1 = inflater.inflate(R.layout.fragment_thank_you, container, false);
        startDonationLayout = v1.findViewById(R.id.start_donation_layout);
        nextDonationLayout = v1.findViewById(R.id.next_donation_layout);
        donationResultText = v1.findViewById(R.id.donation_result);
        thankYouMessageText = v1.findViewById(R.id.thank_you_message);
        startDonationMessageText = v1.findViewById(R.id.start_donation_message);
        startDonationContentText = v1.findViewById(R.id.start_donation_content);
        nextDonationMessageText = v1.findViewById(R.id.next_donation_message);
        nextDonationContentText = v1.findViewById(R.id.next_donation_content);
        amountMessageText = v1.findViewById(R.id.amount_message);
        donationAmountText = v1.findViewById(R.id.donation_amount);
        donateAgainButton = v1.findViewById(R.id.donate_again_button);
        notProcessedUntilVerifiedText = v1.findViewById(R.id.not_processed_until_verified);
        titheEnvelopeLayout = v1.findViewById(R.id.thank_you_tithe_envelope);
        logoutButton = v1.findViewById(R.id.logout_button);
        // The service exists only once the view is created, and logout depends on it.
        accountService = MiscUtils.createService(UserApi.class);

        // paymentGroups must be set before the view is created; a later setPaymentGroups call adds
        // no rows.
        addPaymentGroups(); //Several input EditText boxes are created programmatically...

        IconTextView paymentIcon = v1.findViewById(R.id.payment_icon);
        TextView paymentName = v1.findViewById(R.id.payment_name);
        TextView paymentLastDigits = v1.findViewById(R.id.payment_last_digits);

        if(guestPaymentMethodData != null) {
            // Type "card" gets the card icon and the masked card number. Any other non-null type is
            // shown as a bank account. Only the last four digits are shown.
            if(guestPaymentMethodData.getGuestPaymentType() != null && guestPaymentMethodData.getGuestPaymentType().equals("card")) {
                paymentIcon.setText("{fa-credit-card}");
                paymentLastDigits.setText(MiscUtils.formatMaskedNumber(true, null, lastFour(guestPaymentMethodData.getGuestCardNumber())));
            } else if(guestPaymentMethodData.getGuestPaymentType() != null) {
                paymentIcon.setText("{fa-university}");
                paymentLastDigits.setText(MiscUtils.formatMaskedNumber(false, null, lastFour(guestPaymentMethodData.getGuestAccountNumber())));
            } else {
                paymentIcon.setVisibility(View.GONE);
                paymentLastDigits.setText("-");
            }

            // With a blank or null nickname, the name falls back to a label by type, and a null
            // type counts as an electronic check because "card".equals(null) is false.
            if(guestPaymentMethodData.getGuestNickName() == null || guestPaymentMethodData.getGuestNickName().trim().equals(""))
                if("card".equals(guestPaymentMethodData.getGuestPaymentType()))
                    paymentName.setText(R.string.credit_card);
                else
                    paymentName.setText(R.string.electronic_check);
            else
                paymentName.setText(guestPaymentMethodData.getGuestNickName());
        } else {
            // Signed-in path: the icon follows setCreditCard, and the number is shown exactly as
            // passed to setCardNumber, with null shown as a dash.
            if (isCreditCard)
                paymentIcon.setText("{fa-credit-card}");
            else
                paymentIcon.setText("{fa-university}");

            if (cardNumber != null)
                paymentLastDigits.setText(cardNumber);
            else
                paymentLastDigits.setText("-");

            if (nickName == null || nickName.trim().equals(""))
                if (isCreditCard)
                    paymentName.setText(R.string.credit_card);
                else
                    paymentName.setText(R.string.electronic_check);
            else
                paymentName.setText(nickName);
        }

        return v1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // actionBar is set in onStart, which runs before onResume; it is still null if the
        // activity has no support action bar.
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(!succeeded);
            actionBar.setDisplayHomeAsUpEnabled(!succeeded);
            actionBar.setDisplayShowHomeEnabled(!succeeded);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast means this fragment has to be hosted in MainActivity.
        actionBar = ((MainActivity)getActivity()).getSupportActionBar();

        donateAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDonateAgain();
            }
        });

        // After a success, the profile is always flagged for refresh, plus the recurring list or
        // the donations list depending on isRecurring.
        if(succeeded) {
            showSuccess();
            MiscUtils.setForceRefreshProfile(App.getAppContext(), true);
            if(isRecurring) {
                MiscUtils.setForceRefreshRecurringList(App.getAppContext(), true);
            }
            else {
                MiscUtils.setForceRefreshDonationsList(App.getAppContext(), true);
            }
        }
        else {
            showFailure();
        }

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmLogout();
            }
        });
    }

    @Override
    public String getScreenName() {
        return App.getAppContext().getString(R.string.thank_you);
    }

}
