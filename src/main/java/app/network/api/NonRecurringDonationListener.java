package app.network.api;

import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.NonRecurringDonation;

/**
 * Reports the one-time donation that was tapped, wrapped in AGItem.
 */
public interface NonRecurringDonationListener {
    void onNonRecurringDonationSelected(AGItem<NonRecurringDonation> item);
}
