/*
 * Drives the church picker MainActivity opens on, against ApiServer. Searches go through the
 * action bar's SearchView, and waitFor polls the list's item count until ApiServer's reply lands.
 * status reads the searching label only while it is visible. Picking an enrolled church saves it
 * and opens the envelope, while an unenrolled one offers its sign-up page in the browser. Nearby
 * churches come from the city a shadowed Geocoder names.
 */
package org.cyvelix.adventistgiving.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.cyvelix.adventistgiving.AppTestBase;
import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.fragments.donate.ChurchSelectionFragment;
import org.cyvelix.adventistgiving.fragments.donate.TitheEnvelopeFragment;
import org.cyvelix.adventistgiving.misc.ApiConfig;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public class ChurchSelectionTest extends AppTestBase {

    private RecyclerView list() {
        return currentScreen().getView().findViewById(R.id.recycler_view_churches);
    }

    private String status() {
        TextView status = currentScreen().getView().findViewById(R.id.searching_status);
        // Returns "" when the label is hidden, so an empty result means no status shown.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private String churchName(int position) {
        return ((TextView) row(list(), position).findViewById(R.id.church_name)).getText().toString();
    }

    /** Taps the action bar's search and types the query. */
    private void type(String query) {
        // The search action is clicked only while no SearchView is in the window, so later calls
        // reuse the open one.
        if (find(activity.getWindow().getDecorView(), SearchView.class) == null) {
            activity.findViewById(R.id.action_search).performClick();
            idle();
        }
        // submit=false only sets the text; the list below still updates, so the change of text
        // alone starts the search.
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery(query, false);
    }

    private void search(String query, int expectedRows) {
        type(query);
        waitFor(() -> list().getAdapter().getItemCount() == expectedRows);
    }

    @Test
    public void searchingListsTheMatchingChurchesAndABlankQueryGoesBackToNearby() {
        // "SPRING" in capitals still finds three churches, so the match ignores case.
        search("SPRING", 3);
        assertEquals("Springfield Central Church", churchName(0));
        assertEquals("Springfield Valley Church", churchName(2));

        // A blank query goes back to the nearby list, and with no location the status says none
        // were found.
        search("", 0);
        assertEquals(activity.getString(R.string.no_nearby_churches_found), status());
    }

    @Test
    public void pickingAnEnrolledChurchSavesItAndOpensTheEnvelope() {
        search("hillside", 1);
        row(list(), 0).performClick();
        idle();
        // "102" is the id of the hillside church in ApiServer's data, saved as the chosen church.
        assertEquals("102", MiscUtils.getSavedChurchId(activity));
        assertTrue(currentScreen() instanceof TitheEnvelopeFragment);
    }

    @Test
    public void pickingAChurchThatIsNotEnrolledOffersItsSignUpPage() {
        search("valley", 1);
        row(list(), 0).performClick();
        idle();
        // The dialog offers the church's sign-up page, and its positive button opens it.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(browser.getAction())) browser = shadowOf(activity).getNextStartedActivity();
        // The sign-up page is the web base URL with the church's id, 103, in its path.
        assertEquals(Uri.parse(ApiConfig.getWebBaseUrl() + "#/org/103/request-signup"), browser.getData());
        // Nothing is saved for a church that cannot take gifts yet.
        assertEquals("", MiscUtils.getSavedChurchId(activity));
    }

    /** The device's geocoder backend, answering for a point in Toronto, Ontario. */
    @Implements(Geocoder.class)
    public static class TorontoGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reporting a backend lets the app call the geocoder at all.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates are ignored; any location comes back as one address in Toronto,
            // Ontario.
            Address address = new Address(Locale.CANADA);
            address.setLocality("Toronto");
            address.setAdminArea("Ontario");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = TorontoGeocoder.class)
    public void nearbyChurchesComeFromTheGeocodedCityAndADeniedPermissionSaysNoneFound() {
        // MainActivity asked for location at launch, and the test answers that same request with a
        // denial.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(activity.getString(R.string.no_nearby_churches_found), status());

        // The permission is granted, then a location is handed straight to the fragment's
        // listener, with no location service involved.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location("fused");
        location.setLatitude(43.65);
        location.setLongitude(-79.38);
        ((ChurchSelectionFragment) currentScreen()).onLocationChanged(location);
        // The geocoded city yields two churches, and the status label is hidden again.
        waitFor(() -> list().getAdapter().getItemCount() == 2);
        assertEquals("Toronto East Church", churchName(0));
        assertEquals("Toronto West Church", churchName(1));
        assertEquals("", status());
    }

    @Test
    public void aServerErrorWhileSearchingShowsTheServersMessage() {
        // failWith(500) makes ApiServer answer with HTTP 500, and the dialog shows the message
        // from that error reply.
        server.failWith(500);
        type("spring");
        waitFor(() -> latestDialog() != null);
        String message = latestDialog().getContentView().getText().toString();
        assertTrue(message, message.contains("The server is unavailable"));
    }
}
