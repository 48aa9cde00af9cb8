package app.network.api;

import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.RecurringDonation;

/**
 * Each state change delivers the affected donation wrapped in AGItem, not as a bare
 * RecurringDonation.
 */
public interface RecurringDonationListener {
    void onRecurringAdded(AGItem<RecurringDonation> item);
    void onRecurringUpdated(AGItem<RecurringDonation> item);
    void onRecurringPaused(AGItem<RecurringDonation> item);
    void onRecurringResumed(AGItem<RecurringDonation> item);
    void onRecurringCancelled(AGItem<RecurringDonation> item);
}
