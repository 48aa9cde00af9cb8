package app.network.api;

import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.NonRecurringDonation;

/**
 * Only updates are reported for one-time donations, wrapped in AGItem.
 */
public interface NonRecurringDonationListener {
    void onNonRecurringDonationUpdated(AGItem<NonRecurringDonation> item);
}
