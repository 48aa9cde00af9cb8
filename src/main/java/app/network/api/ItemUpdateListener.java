package app.network.api;

/**
 * Reports a tapped item together with its int position.
 */
public interface ItemUpdateListener<T> {
        void onItemSelected(int position, T item);
    }
