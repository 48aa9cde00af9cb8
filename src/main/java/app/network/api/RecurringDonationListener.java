package app.network.api;

import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.RecurringDonation;

/**
 * Each request on a listed donation delivers it wrapped in AGItem, not as a bare
 * RecurringDonation.
 */
public interface RecurringDonationListener {
    void onRecurringInfoRequested(AGItem<RecurringDonation> item);
    void onRecurringEditRequested(AGItem<RecurringDonation> item);
    void onRecurringPaused(AGItem<RecurringDonation> item);
    void onRecurringResumed(AGItem<RecurringDonation> item);
    void onRecurringCancelled(AGItem<RecurringDonation> item);
}
