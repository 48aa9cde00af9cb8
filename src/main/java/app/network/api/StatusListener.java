package app.network.api;

/**
 * A request on a listed payment method: its position and id, and for a rename the new nickname.
 */
public interface StatusListener {
        void onDeleteRequested(int position, String id);
        void onRenameRequested(int position, String id, String nickname);
}
