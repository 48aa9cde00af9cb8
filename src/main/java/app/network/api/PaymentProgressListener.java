package app.network.api;

public interface PaymentProgressListener {
    /**
     * Delivers the new token with its type, the email it was issued for, and its creation time and
     * lifetime in seconds.
     */
    void onLoggedIn(String accessToken, String tokenType, String email, long createdAt, long expiresIn);
}
