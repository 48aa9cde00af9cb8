/*
 * Callback taking no arguments, signalled when an operation reports it has finished.
 */
package app.network.api;

public interface CompletionListener {
    void onComplete();
}
