/*
 * Gives fragments shared helpers for user-facing messages and one progress dialog, plus Up-button
 * handling. A single progress dialog lives in a field: the create and show methods reuse it while
 * it is set, and dismissProgressDialog or the delayed timer clears it so the next call builds a
 * fresh one. The error helpers build text from string resources, a throwable or a Retrofit
 * response, then pass it to MiscUtils. The home menu item pops the current tab fragment.
 */
package ui.base;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;

import retrofit2.Response;

public class BaseFragment extends Fragment {

    /**
     * Null means no dialog is tracked. While it is set, the create and show methods return it
     * unchanged, so a later call's title or message is not shown.
     */
    private MaterialDialog progressDialog;

    public int getMenuResId() {
        return -1;
    }

    public String getScreenName() { return ""; }
    public boolean isBackEnabled() { return true; }


    protected void showAlert(int titleRes, int messageRes) {
        MiscUtils.showDialog(
                getString(titleRes),
                getString(messageRes),
                getContext()
        );
    }

    protected void showMessage(int messageRes) {
        MiscUtils.showError(getString(messageRes), getContext());
    }

    protected void showAlertText(String title, String message) {
        MiscUtils.showDialog(title, message, getContext());
    }

    protected void showMessageText(String message) {
        MiscUtils.showError(message, getContext());
    }


    protected MaterialDialog createProgressDialogRes(int title) {
        return createProgressDialog(getString(title));
    }

    protected MaterialDialog createProgressDialog(String title) {
        // An already open dialog is returned as is and the new title is dropped.
        if(progressDialog == null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            // message text
            builder.content(title);
            // indeterminate progress
            builder.progress(true, 0);
            // not cancelable
            builder.cancelable(false);
            progressDialog = builder.show();
        }



        return progressDialog;
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            // Dismissing can throw once the activity is detached, so the failure is logged
            // instead.
            try{
                progressDialog.dismiss();
            }catch (Exception e){
                MiscUtils.logCrashlytics("Couldn't dismiss dialog due to detached activity");
            }

            // Cleared even if dismissal failed, so the next create call builds a new dialog rather
            // than reusing a broken one.
            progressDialog = null;
        }
    }

    public void showThrowableError(int prefix, Throwable throwable) {
        try{
            String message = MiscUtils.getErrorMessage(throwable);
            // A null or empty detail falls back to showing only the prefix resource.
            if (message != null && !message.equals("")) {
                showAlertWithDetail(prefix, message);
            } else {
                showMessage(prefix);
            }
        }catch (Exception e){
            // getString throws when the fragment is not attached, so the failure is logged and
            // recorded instead of crashing.
            MiscUtils.logCrashlytics("Handle retrofit error failed. Was the fragment attached?");
            MiscUtils.recordException(e);
        }



    }

    public void showResponseError(int messageRes, Response response) {
        String extractedMsg = MiscUtils.getErrorDetails(response);
        extractedMsg = MiscUtils.ensureSentence(extractedMsg);
        // For example, resource text "Save failed" and detail "Not found" give both parts passed
        // through ensureSentence and joined by a space and a newline.
        showMessageText(MiscUtils.ensureSentence(getString(messageRes)) + " \n" + MiscUtils.ensureSentence(extractedMsg));
    }

    protected void showAlertWithDetail(int prefix, String message) {
        showCombinedMessage(getString(prefix), message);
    }

    protected void showCombinedMessage(String prefix, String message) {
        // End the prefix with a period when a detail follows and it has no closing punctuation
        if (message != null && !message.equals("") && !prefix.endsWith(".")
                && !prefix.endsWith("?") && !prefix.endsWith("!")) {
            // For example, prefix "Payment failed" with message "Timeout" becomes "Payment failed.
            // Timeout".
            prefix = prefix + ".";
        }
        MiscUtils.showError(prefix + " " + message, getContext());
    }

    protected MaterialDialog showLoadingDialog() {
        return createProgressDialogRes(R.string.loading);
    }

    /**
     * Unlike createProgressDialog, this builder does not disable cancelling. The dialog closes
     * itself after delay milliseconds. If a dialog already exists, its text stays the same and a
     * new timer is still posted.
     */
    protected MaterialDialog showProgressDialog(String message, final int delay) {
        if(progressDialog == null){

            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            // message text
            builder.content(message);
            // indeterminate progress
            builder.progress(true, 0);
            progressDialog = builder.show();
        }

        final Handler handler = new Handler();
        // The runnable acts on the dialog it was posted for; the field may be cleared or hold a
        // newer dialog by the time it runs.
        final MaterialDialog dialog = progressDialog;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    if (progressDialog == dialog) {
                        progressDialog = null;
                    }
                }
            }
        };
        // When the dialog is closed early, the pending timer is removed so it does not run later.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                handler.removeCallbacks(runnable);
            }
        });
        handler.postDelayed(runnable, delay);

        return progressDialog;
    }

    protected MaterialDialog showProgressDialogRes(int stringRes, int delay){
        return showProgressDialog(getString(stringRes), delay);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){

            // Pops the current tab fragment when the home item is pressed. The superclass is still
            // called, so the return value is always the default result.
            TabFragmentManager.getInstance().popCurrentIfPossible();
            System.gc();
        }


        return super.onOptionsItemSelected(item); 

    }
}
