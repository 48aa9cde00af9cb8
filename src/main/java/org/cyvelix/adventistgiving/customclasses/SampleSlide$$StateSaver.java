/*
 * Copies the three int fields of a SampleSlide into a Bundle and back, each under a key that
 * matches the field name, so a recreated slide keeps its layout id, screenshot id and index. save
 * and restore must use the same three keys. The static HELPER is shared by every instance of this
 * saver.
 */
package org.cyvelix.adventistgiving.customclasses;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

public class SampleSlide$$StateSaver<T extends SampleSlide> extends Injector.Object<T> {

    private final static HashMap<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

    private final static InjectionHelper HELPER = new InjectionHelper("org.cyvelix.adventistgiving.customclasses.SampleSlide$$StateSaver", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        target.layoutResId = HELPER.getInt(state, "layoutResId");
        target.screenshotResId = HELPER.getInt(state, "screenshotResId");
        target.welcomeScreenIndex = HELPER.getInt(state, "welcomeScreenIndex");
    }

    @Override
    public void save(T target, Bundle state) {
        HELPER.putInt(state, "layoutResId", target.layoutResId);
        HELPER.putInt(state, "screenshotResId", target.screenshotResId);
        HELPER.putInt(state, "welcomeScreenIndex", target.welcomeScreenIndex);
    }
}
