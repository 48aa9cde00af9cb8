package app.network.api;

/**
 * A registration delivers the email and password just registered, and a guest sign-up the guest's
 * access token.
 */
public interface AuthListener {
    void onRegistered(String email, String password);
    void onGuestContinued(String accessToken);
}
