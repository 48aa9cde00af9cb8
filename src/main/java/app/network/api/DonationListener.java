package app.network.api;

/**
 * Implementers must also supply every recurring and non-recurring donation callback.
 */
public interface DonationListener extends RecurringDonationListener, NonRecurringDonationListener {
    void onCancel();
    void onRefresh();
    void onLoad();
    void onSave();

    void onClear();

    void onDismiss2();
}
