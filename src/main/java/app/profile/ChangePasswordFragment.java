package app.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.textfield.TextInputLayout;

import ui.base.BaseFragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.misc.App;

/**
 * Screen for changing the password. The three input layouts are looked up in onCreateView but not
 * kept in fields.
 */
public class ChangePasswordFragment extends BaseFragment {

    private Button submitButton;

    public ChangePasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        TextInputLayout oldPassword = view.findViewById(R.id.change_password_input_layout_old_password);
        TextInputLayout newPassword = view.findViewById(R.id.change_password_input_layout_new_password);
        TextInputLayout confirmNewPassword = view.findViewById(R.id.change_password_input_layout_confirm_new_password);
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

        // The listener is attached in onStart, after onCreateView has assigned submitButton. If
        // the layout lacks that id, this line throws.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPassword();
            }
        });
    }

    private void submitPassword() {

    }

    @Override
    public String getScreenName() {
        return App.getAppContext().getString(R.string.change_password);
    }
}
