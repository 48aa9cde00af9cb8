/*
 * Reads the chosen raw text resource whole, then shows it in a MaterialDialog that back or outside
 * taps can't dismiss. The user can end it only through Accept or Decline, which call the
 * callback's onAccept or onDecline.
 */
package org.cyvelix.adventistgiving.misc;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.InputStream;
import java.util.Scanner;

import org.cyvelix.adventistgiving.R;

/**
 * Shows the privacy policy, the Canadian one for Canadian users, and asks to accept or decline.
 */
public class PrivacyPolicyDialog {

    public interface PrivacyPolicyCallback {
        void onAccept();

        void onDecline();
    }

    private final Context context;
    private final boolean isCanadian;
    private final PrivacyPolicyCallback callback;

    /**
     * callback must not be null, since both buttons call it without a check.
     */
    public PrivacyPolicyDialog(Context context, boolean isCanadian, PrivacyPolicyCallback callback) {
        this.context = context;
        this.isCanadian = isCanadian;
        this.callback = callback;
    }

    public void show() {
        int policy = isCanadian ? R.raw.privacy_policy_canada : R.raw.privacy_policy;
        InputStream in = context.getResources().openRawResource(policy);
        // The \\A delimiter matches only at the start of input, so next returns the entire file as
        // one token; an empty file makes next throw NoSuchElementException.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        new MaterialDialog.Builder(context)
                .title(isCanadian ? R.string.privacy_policy_canada : R.string.privacy_policy)
                .content(text)
                .positiveText(R.string.accept)
                .negativeText(R.string.decline)
                .cancelable(false)
                .onPositive((dialog, which) -> callback.onAccept())
                .onNegative((dialog, which) -> callback.onDecline())
                .show();
    }
}
