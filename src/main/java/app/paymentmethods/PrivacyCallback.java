/*
 * Handles the user's answer to the privacy policy dialog that UserDataCallback shows when the
 * account has not yet accepted the policy. Accepting records the acceptance on the server for this
 * user's id, using the callback's UserApi and token. Declining pops the current tab's top
 * fragment, but only when one can be popped.
 */
package app.paymentmethods;

import org.cyvelix.adventistgiving.json.UserData;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.PrivacyPolicyDialog;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;

class PrivacyCallback implements PrivacyPolicyDialog.PrivacyPolicyCallback {

    final UserDataCallback userDataCallback;
    final UserData userData;

    PrivacyCallback(UserDataCallback userDataCallback, UserData userData) {
        this.userDataCallback = userDataCallback;
        this.userData = userData;
    }

    @Override
    public void onAccept() {
        MiscUtils.updateAcceptedPrivacyPolicy(userDataCallback.userApi, userDataCallback.authToken, userData.getData().getID(), true);
    }

    @Override
    public void onDecline() {
        TabFragmentManager manager = TabFragmentManager.getInstance();

        if (manager.canPopCurrent()) {
            manager.popCurrentFragment();
        }
    }
}
