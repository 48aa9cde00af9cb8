package app.network.api;

/**
 * All four callbacks must be implemented. None takes arguments or returns a value.
 */
public interface LifecycleListener {
    void onStart2();
    void onStop();
    void onResume2();
    void onPause();
}
