package app.network.api;

/**
 * Reports a changed item together with its int position.
 */
public interface ItemUpdateListener<T> {
        void onItemChanged(int position, T item);
    }
