/*
 * Receives a chosen date as separate year, month and day integers.
 */
package app.network.api;

public interface DateSelectionListener {
    void onDateSelected(int year, int month, int day);
}
