/*
 * Shows one saved payment method (nickname, masked number, type, card expiry and country) and lets
 * the user rename or delete it from the options menu. setPaymentMethod must be called before the
 * view is created, and setAuthToken before either menu action, since both requests send the token
 * as a bearer header. Rename opens an input dialog and sends a JSON:API update; on success it
 * updates the nickname view and the optional listener. Delete asks for confirmation, shows a
 * progress dialog, calls the API, and on success tells the listener and pops the current fragment.
 */
package app.profile;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import ui.base.BaseFragment;
import app.network.api.MessageListener;
import app.network.api.SavedPaymentMethodApi;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.json.AGCallback;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.PaymentMethod;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentMethodDetailsFragment extends BaseFragment{

    private AGItem<PaymentMethod> paymentMethodItem;
    private TextView nicknameView;
    private TextView typeView;
    private TextView accountNumberView;
    private TextView expirationTitleView;
    private TextView expirationView;
    private TextView countryView;
    private String authToken;
    private MessageListener listener;

    private void showEditNicknameDialog() {
        MaterialDialog.Builder alert = new MaterialDialog.Builder(getContext());
        alert.title(R.string.edit_payment_method_nickname);
        alert.cancelable(true);
        alert.positiveText(R.string.save_changes);
        alert.negativeText(R.string.cancel);
        alert.inputType(1);
        // Requires at least one character; the -1 leaves the maximum length open, and the red
        // colour marks input that is too short.
        alert.inputRange(1, -1, R.color.errorRed);
        // Prefills the field with the current nickname and uses an empty hint; the text is sent
        // only when the user presses save.
        alert.input(paymentMethodItem.getAttributes().getNickname(), "", new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {

                updateNickname(input.toString());
            }
        });
        alert.show();
    }

    /**
     * The progress dialog is opened by confirmDelete before this call, and each callback closes
     * it.
     */
    private void deletePaymentMethod() {

        SavedPaymentMethodApi service = MiscUtils.createService(SavedPaymentMethodApi.class);

        service.deletePaymentMethod(paymentMethodItem.getID(),
                ApiConfig.getJsonApiContentType(),
                ApiConfig.getClientId(),
                MiscUtils.getLanguageCode(),
                MiscUtils.toBearerHeader(authToken)
        ).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                if (response.isSuccessful()) {
                    if (listener != null) {
                        listener.onPaymentMethodRemoved(paymentMethodItem.getID());
                    }
                    // Pops the current fragment only after the server confirms the delete; on an
                    // error the user stays on this screen.
                    TabFragmentManager.getInstance().popCurrentFragment();
                } else {
                    showResponseError(R.string.error_unable_to_delete_payment_method, response);
                }

                dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                dismissProgressDialog();
                showThrowableError(R.string.error_unable_to_delete_payment_method, t);
            }
        });
    }

    private void confirmDelete() {
        MaterialDialog.Builder alert = new MaterialDialog.Builder(getContext());
        alert.title(R.string.warning);
        alert.content(R.string.are_you_sure_delete_payment_method);

        alert.positiveText(R.string.yes);
        alert.negativeText(R.string.no);
        alert.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {

                createProgressDialogRes(R.string.removing);
                deletePaymentMethod();
            }
        });
        alert.show();
    }

    @Override
    public int getMenuResId() {
        return R.menu.menu_payment_method_details;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_payment_method_details, container, false);

        nicknameView = rootView.findViewById(R.id.pay_method_details_nickname);
        typeView = rootView.findViewById(R.id.pay_method_details_type);
        accountNumberView = rootView.findViewById(R.id.pay_method_details_account_number);
        expirationTitleView = rootView.findViewById(R.id.pay_method_details_exp_title);
        expirationView = rootView.findViewById(R.id.pay_method_details_expiration);
        countryView = rootView.findViewById(R.id.pay_method_details_country);

        // Without a payment method, the views keep the text from the layout.
        if (paymentMethodItem != null) {

            PaymentMethod method = paymentMethodItem.getAttributes();

            nicknameView.setText(method.getNickname());

            String lastDigits = method.getLastDigits();
            boolean isCreditCard = method.isCreditCard();

            String accountNumber = MiscUtils.formatMaskedNumber(isCreditCard, null,  lastDigits);
            accountNumberView.setText(accountNumber);

            // Anything that is not an e-check is labelled a credit card, and only e-checks hide
            // the expiry row.
            if (method.isECheck()) {
                typeView.setText(App.getAppContext().getString(R.string.electronic_check));

                expirationTitleView.setVisibility(View.GONE);
                expirationView.setVisibility(View.GONE);
            } else {
                typeView.setText(App.getAppContext().getString(R.string.credit_card));

                // Shown as two-digit month and year; for example, March 2027 becomes 03/27.
                String expirationDate = MiscUtils.reformatDate(method.getExpirationDate(), "MM/yy");
                expirationView.setText(expirationDate);
            }

            // Any method that is not Canadian is shown as USA.
            if (method.isCanadian()) {
                countryView.setText(App.getAppContext().getString(R.string.canada));
            } else {
                countryView.setText(App.getAppContext().getString(R.string.usa));
            }
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items other than edit and delete go only to the superclass, whose result is returned for
        // every item.
        switch(item.getItemId()) {

            case R.id.payment_method_details_edit:
                showEditNicknameDialog();
                break;
            case R.id.payment_method_details_delete:
                confirmDelete();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getScreenName() {
        return App.getAppContext().getString(R.string.payment_method_details);
    }

    public void setAuthToken(String token) {
        this.authToken = token;
    }

    public void setPaymentMethod(AGItem<PaymentMethod> paymentMethodItem ) {
        this.paymentMethodItem = paymentMethodItem;
    }

    /**
     * Opens its own progress dialog, then sends
     * {"data":{"type":"saved-payment-methods","id":…,"attributes":{"nickname":…}}}. Only the
     * nickname attribute is included, so only that field is changed.
     */
    private void updateNickname(final String nickname) {

        createProgressDialogRes(R.string.updating);

        JsonObject requestObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("type", "saved-payment-methods");
        dataObject.addProperty("id", paymentMethodItem.getID());

        JsonObject attributeObject = new JsonObject();
        attributeObject.addProperty("nickname", nickname);
        dataObject.add("attributes", attributeObject);
        requestObject.add("data", dataObject);

        SavedPaymentMethodApi service = MiscUtils.createService(SavedPaymentMethodApi.class);

        service.updatePaymentMethod(paymentMethodItem.getID(),
                requestObject,
                 ApiConfig.getJsonApiContentTypeUtf8(),
                ApiConfig.getJsonApiContentType(),
                ApiConfig.getClientId(),
                MiscUtils.getLanguageCode(),
                MiscUtils.toBearerHeader(authToken)

                ).enqueue(new Callback<AGCallback<PaymentMethod>>() {
            @Override
            public void onResponse(Call<AGCallback<PaymentMethod>> call, Response<AGCallback<PaymentMethod>> response) {

                if (response.isSuccessful()) {

                    if (listener != null) {
                        listener.onNicknameChanged(paymentMethodItem.getID(), nickname);
                    }

                    // Uses the nickname the user entered, not a value read back from the response
                    // body.
                    nicknameView.setText(nickname);

                } else {
                    showResponseError(R.string.error_unable_to_edit_payment_method, response);
                }

                dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<AGCallback<PaymentMethod>> call, Throwable t) {
                dismissProgressDialog();
                showThrowableError(R.string.error_unable_to_edit_payment_method, t);
            }
        });
    }

    /**
     * Optional: both success paths check for null before calling it.
     */
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }
}
