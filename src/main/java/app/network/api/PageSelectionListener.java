/*
 * Reports which page the user selected, as a single int.
 */
package app.network.api;

public interface PageSelectionListener {
        void onPageSelected(int page);
    }
