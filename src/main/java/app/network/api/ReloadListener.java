/*
 * No-argument callback asking the receiver to load its data again.
 */
package app.network.api;

public interface ReloadListener {
        void onReload();
    }
