/*
 * No-argument callback raised when the user asks to retry an action.
 */
package app.network.api;

public interface RetryListener {
        void onRetry();
    }
