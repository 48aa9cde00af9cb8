package app.network.api;

/**
 * onMessage passes only a key, and onValueChanged adds a display string.
 */
public interface MessageListener {
        void onMessage(String key);
        void onValueChanged(String key, String displayValue);
    }
