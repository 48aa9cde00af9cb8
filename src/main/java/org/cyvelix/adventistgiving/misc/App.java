/*
 * Keeps the one Application object in a static field at onCreate, and registers the FontAwesome
 * module with Iconify before any activity starts.
 */
package org.cyvelix.adventistgiving.misc;

import android.app.Application;
import android.content.Context;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

/**
 * The Application: gives static access to itself and sets up the FontAwesome icons that the
 * {fa-...} texts use.
 */
public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Iconify.with(new FontAwesomeModule());
    }
}
