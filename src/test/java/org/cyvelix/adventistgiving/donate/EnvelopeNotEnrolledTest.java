/*
 * Starts with a saved church that is not enrolled and checks that the envelope fails to load: the
 * not-enrolled dialog appears and the error container is shown.
 */
package org.cyvelix.adventistgiving.donate;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.cyvelix.adventistgiving.AppTestBase;
import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.misc.MiscUtils;
import org.junit.Test;

public class EnvelopeNotEnrolledTest extends AppTestBase {

    @Override
    protected void beforeLaunch() {
        MiscUtils.setSavedChurchId(null, "103");
    }

    @Test
    public void aChurchThatIsNotEnrolledShowsTheErrorStateAndOffersSignUp() {
        // The dialog appears only after loading has failed, so the test waits for it before
        // reading its text.
        waitFor(() -> latestDialog() != null);
        assertEquals(activity.getString(R.string.not_enrolled_message), latestDialog().getContentView().getText().toString());
        assertEquals(View.VISIBLE, currentScreen().getView().findViewById(R.id.envelope_did_not_load_container).getVisibility());
    }
}
