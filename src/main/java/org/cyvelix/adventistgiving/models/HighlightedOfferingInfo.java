/*
 * Holds one highlighted offering (name, URL, description, payment category id and amount) along
 * with the EditText shown for it. It keeps that input in two-way sync with every category input
 * whose id matches, and fetches a thumbnail in the background. setEditText must be called before
 * LinkEditTexts, because linking adds a watcher to getEditText(). Each sync step copies text only
 * when the target differs, which stops the watchers from triggering each other endlessly.
 * loadThumbnail downloads on a new thread and posts view changes back through the view.
 */
package org.cyvelix.adventistgiving.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HighlightedOfferingInfo {
    public Drawable mThumbnail;

    /**
     * Guards LinkEditTexts so the watchers are added at most once per object; a second call
     * returns without rescanning the groups.
     */
    private boolean hasLinkedEditTexts = false;
    private EditText editText;
    private String mName;
    private String mUrl;
    private String mDescription;
    private String mPaymentCategoryId = "0";
    public double mAmount = 0.0;
    /**
     * Category inputs whose id equalled mPaymentCategoryId; the highlight's watcher copies its
     * text into each of these.
     */
    private List<EditText>linkedEditTexts = new ArrayList<>();

    public HighlightedOfferingInfo(String name, String url, String description, String paymentCategoryId) {
        mName = name;
        mUrl = url;
        mDescription = description;
        mPaymentCategoryId = paymentCategoryId;
    }

    // this method will link the inputs to both their money input boxes and their video edit texts.
    public void LinkEditTexts(final List<PaymentInfoGroup> paymentInfoGroups)
    {
        if (hasLinkedEditTexts)
            return;

        // Set before the scan, so even when no category matches the method will not run again.
        hasLinkedEditTexts = true;

        // link paymentInfoCategories
        for(int i = 0; i < paymentInfoGroups.size();i++)
        {
            for(int v = 0; v < paymentInfoGroups.get(i).categories.size();v++) {
                // Ids are compared as exact strings, so a category id of "12" matches only "12",
                // not "012".
                if (paymentInfoGroups.get(i).categories.get(v).getId().equals(mPaymentCategoryId)) {
                    linkedEditTexts.add(paymentInfoGroups.get(i).categories.get(v).getEditText());

                    // add the onTextChangeListener for the money inputs
                    paymentInfoGroups.get(i).categories.get(v).getEditText().addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence text, int start, int before, int count) {

                        }

                        // Runs after any edit to a matching category input, including edits pushed
                        // in by the highlight's own watcher.
                        @Override
                        public void afterTextChanged(Editable editable) {

                            // change the edit text of the highlighted video if the money inputs are changed
                            if(!getEditText().getText().toString().equals(editable.toString()))
                                getEditText().setText(editable);
                        }
                    });
                }
            }
        }

        // if the edit text of the highlight is changed change the money inputs
        getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // setText on a linked input fires that input's watcher, which finds the highlight
                // text already equal and stops. For example, typing "5" in the highlight sets "5"
                // in each linked input, and the change goes no further.
                for(int i = 0; i < linkedEditTexts.size(); i++)
                    if(!linkedEditTexts.get(i).getText().toString().equals(editable.toString()))
                        linkedEditTexts.get(i).setText(editable);
            }
        });
    }

    public double getAmount() {
        return mAmount;
    }

    public String getDescription() {
        return mDescription;
    }

    public EditText getEditText() {
        return editText;
    }

    public String getName() {
        return mName;
    }

    public String getPaymentCategoryId() {
        return mPaymentCategoryId;
    }

    public String getUrl() {
        return mUrl;
    }

    // in order to download thumbnails from vimeo
    public void loadThumbnail(final Context context, final View VideoView, final ProgressBar thumbnailLoading)
    {
        // in background
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The work runs on a separate thread because Android refuses network access on the
                // main thread; only IOException is caught here.
                try {
                    // The address is fixed, so every offering loads the same image regardless of
                    // mUrl.
                    URL url = new URL("https://i.vimeocdn.com/filter/overlay?src0=https%3A%2F%2Fi.vimeocdn.com%2Fvideo%2F452001751_200x150.jpg&src1=http%3A%2F%2Ff.vimeocdn.com%2Fp%2Fimages%2Fcrawler_play.png");
                    // the stream is closed once the drawable is read
                    try (InputStream in = (InputStream) url.getContent()) {
                        mThumbnail = Drawable.createFromStream(in, "");
                    }

                    // Views may only be changed on the UI thread, so the result is posted to the
                    // view instead of applied from this worker thread.
                    VideoView.post(new Runnable() {
                        @Override
                        public void run() {
                            // set the background once its downloaded
                            thumbnailLoading.setVisibility(View.GONE);
                            VideoView.setBackground(mThumbnail);
                            VideoView.setVisibility(View.VISIBLE);
                        }
                    });

                } catch (IOException e) {
                    // without a thumbnail the spinner still ends and the view shows, on its own background
                    VideoView.post(new Runnable() {
                        @Override
                        public void run() {
                            thumbnailLoading.setVisibility(View.GONE);
                            VideoView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * mAmount is also public, so direct writes change it too; nothing here ties the amount to the
     * EditText text.
     */
    public void setAmount(double amount) {
        this.mAmount = amount;
    }

    /**
     * Must be set before LinkEditTexts, which attaches a watcher to this input and copies text
     * into it.
     */
    public void setEditText(EditText editText) {
        this.editText = editText;
    }
}
