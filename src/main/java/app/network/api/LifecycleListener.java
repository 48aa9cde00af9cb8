/*
 * Four no-argument callbacks, each signalling one action the user picked.
 */
package app.network.api;

public interface LifecycleListener {
    void onDonateAgain();
    void onRefundRequested();
    void onSupportRequested();
    void onDetailsRequested();
}
