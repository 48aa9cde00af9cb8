/*
 * Boots the app for each Robolectric test. startApp forces Retrofit's Android platform, starts
 * ApiServer and puts its base URL in the api.base.url system property, then lets a subclass
 * prepare through beforeLaunch. It then creates MainActivity and drains the main looper, and
 * stopApp tears these down again. The app's callbacks are posted to the main looper while
 * ApiServer answers on its own thread, so tests move forward with idle or waitFor. The other
 * helpers sign in or end sessions directly over HTTP, search view trees for a class or a text, and
 * force RecyclerView rows to lay out so they can be read or clicked.
 */
package org.cyvelix.adventistgiving;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.cyvelix.adventistgiving.activities.MainActivity;
import org.cyvelix.adventistgiving.misc.TabFragmentManager;
import org.cyvelix.adventistgiving.stub.ApiServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the stand-in server, points the app at it and opens MainActivity as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ApiServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Must run before anything loads Retrofit's Platform class, because the platform chosen at
        // that load stays fixed for the JVM.
        useRetrofitsAndroidPlatform();
        server = new ApiServer();
        // Set before the activity is built, so code that runs during launch already sees this
        // server's address.
        System.setProperty("api.base.url", server.start());
        beforeLaunch();
        // setup() takes the activity through create, start and resume, as a launcher start would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Drains what startup posted, so each test begins from a settled screen.
        idle();
    }

    /**
     * Retrofit picks its platform once, by the VM's name: on a device it delivers callbacks on
     * the main looper. Robolectric runs on a desktop VM, so the name is the device's while
     * Retrofit's platform class is set up.
     */
    private static void useRetrofitsAndroidPlatform() throws ClassNotFoundException {
        String vmName = System.getProperty("java.vm.name");
        // Retrofit's check sees "Dalvik" and picks its Android platform. The finally block puts
        // the real name back even if loading fails, so everything else still sees the desktop VM.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // initialize=true runs Platform's static setup now, while the name is swapped.
            Class.forName("retrofit2.Platform", true, AppTestBase.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }

    /** Runs before MainActivity starts: stored preferences, granted permissions. */
    protected void beforeLaunch() {
    }

    @After
    public void stopApp() {
        // TabFragmentManager is a singleton reached through getInstance. destroy clears it so the
        // next test's activity starts with fresh tabs.
        controller.pause().stop().destroy();
        TabFragmentManager.getInstance().destroy();
        server.stop();
    }

    /** Signs in as the login screen does: a token from the server, stored with its times. */
    protected void signIn(String email) {
        try {
            // Uses the JDK's HTTP client, not the app's, so the token is fetched without touching
            // the UI. Every account uses the same password.
            java.net.http.HttpResponse<String> response = java.net.http.HttpClient.newHttpClient().send(
                    java.net.http.HttpRequest.newBuilder(java.net.URI.create(System.getProperty("api.base.url") + "oauth/token"))
                            .POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"grant_type\":\"password\",\"username\":\""
                                    + email + "\",\"password\":\"Passw0rd!\"}")).build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            // The reply must hold access_token, created_at and expires_in. A missing field makes
            // get return null and the test fails with NullPointerException.
            com.google.gson.JsonObject token = new com.google.gson.Gson().fromJson(response.body(), com.google.gson.JsonObject.class);
            org.cyvelix.adventistgiving.misc.MiscUtils.setAccessToken(null, token.get("access_token").getAsString());
            org.cyvelix.adventistgiving.misc.MiscUtils.getPreferences(null).edit()
                    .putLong("TokenCreatedAt", token.get("created_at").getAsLong())
                    .putLong("TokenExpiresIn", token.get("expires_in").getAsLong()).apply();
        } catch (IOException | InterruptedException e) {
            // Network failures become AssertionError, so the test fails at this call and callers
            // need not handle checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Ends the stored token on the server, as an expiry or a sign-out elsewhere would. */
    protected void endSessionOnServer() {
        try {
            // Sends the stored token as a bearer header on a DELETE. The response is discarded and
            // its status is not checked.
            java.net.http.HttpClient.newHttpClient().send(
                    java.net.http.HttpRequest.newBuilder(java.net.URI.create(System.getProperty("api.base.url") + "v1/user/logout"))
                            .header("Authorization", "Bearer " + org.cyvelix.adventistgiving.misc.MiscUtils.getAccessToken(null))
                            .DELETE().build(),
                    java.net.http.HttpResponse.BodyHandlers.discarding());
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected void idle() {
        // Runs the tasks queued on the main looper, including ones those tasks post. It does not
        // wait for work on other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while the server answers on its thread. */
    protected void waitFor(BooleanSupplier condition) {
        // Deadline of 10000 ms from now, checked after each drain.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Draining before each check lets callbacks that ApiServer's replies posted run on the
            // main looper.
            idle();
            if (condition.getAsBoolean()) return;
            // The failure message carries the latest dialog's text, which is often the app's
            // error. It is null when no dialog has a content view.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time; last dialog: "
                    + (latestDialog() == null || latestDialog().getContentView() == null ? null : latestDialog().getContentView().getText()));
            try {
                // Pauses 20 ms so the server thread can answer before the next drain.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void clickTab(int itemId) {
        // The menu item id is also the id of the bottom navigation view that gets clicked. Idling
        // afterwards lets the tab's fragment transaction finish.
        activity.findViewById(itemId).performClick();
        idle();
    }

    /** The first view of the given class under root, depth first. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts. Children are searched in index order, so a match deep in the
        // first child wins over a shallow one in the second.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog shown last, as a MaterialDialog. */
    protected static com.afollestad.materialdialogs.MaterialDialog latestDialog() {
        // Returns null when no dialog has been shown. A dialog of another type makes the cast
        // throw ClassCastException.
        return (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** The laid-out row view of the list that shows the text (a button's label, say), or null. */
    protected View rowWithText(RecyclerView list, String text) {
        // Walks every adapter position, not just the attached children; row lays each one out as
        // needed.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View found = withText(row(list, i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected static View withText(View root, String text) {
        // The match ignores case, so "SIGN UP" finds "Sign up". The first matching TextView in
        // depth-first order is returned.
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equalsIgnoreCase(text)) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every text shown in the list's rows, joined by newlines. */
    protected String listText(RecyclerView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) collectTexts(row(list, i), texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Views that are not VISIBLE, and everything under them, are skipped, so the result holds
        // only shown text.
        if (view.getVisibility() != View.VISIBLE) return;
        // Each text is followed by a newline, so a non-empty result ends with one.
        if (view instanceof android.widget.TextView) texts.append(((android.widget.TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }

    protected Fragment currentScreen() {
        // The screen is what TabFragmentManager reports for the current tab.
        return TabFragmentManager.getInstance().getCurrentFragment();
    }

    protected View row(RecyclerView list, int position) {
        // A list with no size binds no rows. Measuring it exactly 1080 by 20000 and laying it out
        // binds every row that fits. The loop makes at most two passes and stops as soon as the
        // position has a holder.
        for (int pass = 0; pass < 2 && list.findViewHolderForAdapterPosition(position) == null; pass++) {
            list.requestLayout();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
        }
        // Throws NullPointerException if the position still has no view holder after both passes.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
