/*
 * An IOException whose message is the localized no-internet string, read from the app context each
 * time getMessage is called.
 */
package org.cyvelix.adventistgiving.exceptions;

import java.io.IOException;

import org.cyvelix.adventistgiving.R;
import org.cyvelix.adventistgiving.misc.App;

public class NoConnectivityException extends IOException {

    @Override
    public String getMessage() {
        return App.getAppContext().getString(R.string.error_no_internet);
    }
}
