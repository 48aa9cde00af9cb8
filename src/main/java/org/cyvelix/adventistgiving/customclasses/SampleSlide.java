/*
 * Shows one welcome slide as a fragment. It inflates the layout named by a stored resource id, or
 * one picked by slide index when that id cannot be inflated, then loads a fixed background and an
 * optional screenshot into it with Glide. The three int fields are set through newInstance and
 * round-trip through StateSaver in onSaveInstanceState and onCreateView, so a recreated fragment
 * shows the same slide. onStop drops the images and onDestroy tears down the Glide requests.
 */
package org.cyvelix.adventistgiving.customclasses;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.evernote.android.state.State;
import com.evernote.android.state.StateSaver;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.misc.MiscUtils;

public class SampleSlide extends Fragment {

    @State
    public int layoutResId;

    @State
    public int screenshotResId;

    @State
    public int welcomeScreenIndex;

    private ImageView mBackgroundView;
    private ImageView mScreenshotView;

    /**
     * Pass -1 as screenshotResId for a slide without a screenshot; onCreateView skips loading only
     * for that value.
     */
    public static SampleSlide newInstance(int layoutResId, int screenshotResId, int welcomeScreenIndex) {
        SampleSlide sampleSlide = new SampleSlide();
        sampleSlide.setLayoutResID(layoutResId);
        sampleSlide.setScreenshotResID(screenshotResId);
        sampleSlide.setWelcomeScreenIndex(welcomeScreenIndex);
        return sampleSlide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(!(savedInstanceState == null)) {
            MiscUtils.logCrashlytics("Restored a saved instance state");
        }
        // Restoring before the fields are read below is what lets a recreated fragment, whose
        // fields start at zero, inflate the same layout as before.
        StateSaver.restoreInstanceState(this, savedInstanceState);

        FirebaseCrashlytics crashlytics =
                FirebaseCrashlytics.getInstance();
        // Attaches the slide's values to crash reports, so a failed inflation can be traced to its
        // slide.
        crashlytics.setCustomKey("layoutResID", layoutResId);
        crashlytics.setCustomKey("screenshotResId", screenshotResId);
        crashlytics.setCustomKey("welcomeScreenIndex", welcomeScreenIndex);

        View rootView = null;

        try {
            // An id that does not resolve throws Resources.NotFoundException; it is logged and
            // left null, so the index fallback below runs instead of crashing.
            rootView = inflater.inflate(layoutResId, container, false);
        } catch (Resources.NotFoundException e) {
            MiscUtils.logCrashlytics("Unable to find resource with screen index of " + Integer.toString(welcomeScreenIndex));
            MiscUtils.recordException(e);
        }

        // Fall back to the fixed welcome layouts when the stored layout could not be inflated
        if(rootView == null) {
            // Indexes 0 to 3 map to the four welcome layouts; any other index, such as 5, leaves
            // rootView null, and null is returned.
            if (welcomeScreenIndex == 0) {
                rootView = inflater.inflate(R.layout.welcome_1, container, false);
            } else if (welcomeScreenIndex == 1) {
                rootView = inflater.inflate(R.layout.welcome_2, container, false);
            } else if (welcomeScreenIndex == 2) {
                rootView = inflater.inflate(R.layout.welcome_3, container, false);
            } else if (welcomeScreenIndex == 3) {
                rootView = inflater.inflate(R.layout.welcome_4, container, false);
            }
        }

        if(rootView != null) {
            mBackgroundView = ((ImageView) rootView.findViewById(R.id.background_image));
            Glide.with(this).load(Integer.valueOf(R.drawable.hands)).into(mBackgroundView);

            mScreenshotView = ((ImageView) rootView.findViewById(R.id.screenshot));
            // Some layouts lack the screenshot view, and -1 marks no screenshot; either case
            // leaves it empty.
            if (mScreenshotView != null && screenshotResId != -1) {
                Glide.with(this).load(Integer.valueOf(screenshotResId)).into(mScreenshotView);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            // Any exception from the Glide teardown is swallowed so super.onDestroy still runs.
            Glide.with(SampleSlide.this).onDestroy();
        } catch(Exception ignored) {

        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        StateSaver.saveInstanceState(this, icicle);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the images while the slide is stopped; only the screenshot view is
        // null-checked, because it can be absent from a layout.
        mBackgroundView.setImageBitmap(null);
        if(mScreenshotView != null)
        mScreenshotView.setImageBitmap(null);
    }

    public void setLayoutResID(int resID) { layoutResId = resID; }

    public void setScreenshotResID(int resID) { screenshotResId = resID; }

    public void setWelcomeScreenIndex(int index) { welcomeScreenIndex = index; }
}
