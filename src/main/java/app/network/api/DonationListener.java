/*
 * Combines the recurring and one-time donation callbacks with account-level requests such as
 * profile, password and payment-method screens.
 */
package app.network.api;

public interface DonationListener extends RecurringDonationListener, NonRecurringDonationListener {
    void onViewRecurringDonations();
    void onViewDonationHistory();
    void onChangePassword();
    void onEditProfile();

    void onManagePaymentMethods();

    void onResendVerification();
}
