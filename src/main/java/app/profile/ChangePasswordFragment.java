/*
 * Collects the current password, a new one and its confirmation, checks them on the device and
 * sends them to the user update endpoint. onCreateView binds the three input layouts and the
 * button, onStart attaches the click handler, and a click runs submitPassword, which validates the
 * fields, builds a JSON:API body and queues the request. The Retrofit callback closes the progress
 * dialog. On success it shows a toast and pops this screen, a 401 goes to the shared unauthorized
 * handler, and any other failure shows an error.
 */
package app.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import app.network.api.UserApi;
import ui.base.BaseFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.json.UserData;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.App;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for changing the password: the current one, the new one and its confirmation.
 */
public class ChangePasswordFragment extends BaseFragment {

    /**
     * Bound in onCreateView; onStart and submitPassword rely on these being set before they run.
     */
    private Button submitButton;
    private TextInputLayout oldPassword;
    private TextInputLayout newPassword;
    private TextInputLayout confirmNewPassword;

    public ChangePasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        oldPassword = view.findViewById(R.id.change_password_input_layout_old_password);
        newPassword = view.findViewById(R.id.change_password_input_layout_new_password);
        confirmNewPassword = view.findViewById(R.id.change_password_input_layout_confirm_new_password);
        submitButton = view.findViewById(R.id.change_password_button);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Set on each start, and the new listener replaces the earlier one, so one click submits
        // once.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPassword();
            }
        });
    }

    /**
     * The three fields are required and the new password must match its confirmation; the
     * server then checks the current password before it changes it.
     */
    private void submitPassword() {
        boolean hasErrors = false;
        // Each field's error is cleared before it is checked, so errors from an earlier attempt go
        // away, and every empty field is marked, not just the first one.
        for (TextInputLayout field : new TextInputLayout[]{oldPassword, newPassword, confirmNewPassword}) {
            field.setError(null);
            if (field.getEditText().getText().toString().isEmpty()) {
                field.setError(getString(R.string.field_required));
                hasErrors = true;
            }
        }
        String password = newPassword.getEditText().getText().toString();
        // The match is checked only when all three fields are filled, so an empty confirmation
        // shows "required" rather than "do not match". The new password is not compared with the
        // current one here.
        if (!hasErrors && !password.equals(confirmNewPassword.getEditText().getText().toString())) {
            confirmNewPassword.setError(getString(R.string.passwords_do_not_match));
            hasErrors = true;
        }
        if (hasErrors) return;

        // Builds {"data":{"type":"users","attributes":{"current-password":…,"password":…}}}, the
        // body the update call receives.
        JsonObject attributes = new JsonObject();
        attributes.addProperty("current-password", oldPassword.getEditText().getText().toString());
        attributes.addProperty("password", password);
        JsonObject data = new JsonObject();
        data.addProperty("type", "users");
        data.add("attributes", attributes);
        JsonObject request = new JsonObject();
        request.add("data", data);

        // The dialog opens before the call is queued, and both callbacks close it before anything
        // else.
        createProgressDialogRes(R.string.updating);
        MiscUtils.createService(UserApi.class).updateUser(ApiConfig.getJsonApiContentType(), ApiConfig.getClientId(),
                MiscUtils.getLanguageCode(), ApiConfig.getJsonApiContentTypeUtf8(),
                MiscUtils.toBearerHeader(MiscUtils.getAccessToken(getContext())), request).enqueue(new Callback<UserData>() {
            @Override
            public void onResponse(Call<UserData> call, Response<UserData> response) {
                dismissProgressDialog();
                // Success leaves the screen through popCurrentFragment. A 401 is handled apart
                // from other errors, so the session handling runs instead of an error message.
                if (response.isSuccessful()) {
                    Toast.makeText(getContext(), getString(R.string.password_changed), Toast.LENGTH_LONG).show();
                    TabFragmentManager.getInstance().popCurrentFragment();
                } else if (response.code() == 401) {
                    MiscUtils.handleUnauthorized(getContext());
                } else {
                    showResponseError(R.string.unable_to_save, response);
                }
            }

            @Override
            public void onFailure(Call<UserData> call, Throwable t) {
                dismissProgressDialog();
                showThrowableError(R.string.unable_to_save, t);
            }
        });
    }

    @Override
    public String getScreenName() {
        return App.getAppContext().getString(R.string.change_password);
    }
}
