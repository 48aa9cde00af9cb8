package app.network.api;

/**
 * onStatusDetail carries the same code and message plus a detail string.
 */
public interface StatusListener {
        void onStatus(int code, String message);
        void onStatusDetail(int code, String message, String detail);
}
