package app.network.api;

/**
 * Success delivers both tokens, and failure delivers only a reason string.
 */
public interface AuthListener {
    void onAuthenticated(String token, String refreshToken);
    void onFailed(String reason);
}
