/*
 * Single boolean check; implementers decide what counts as valid.
 */
package app.network.api;

public interface ValidityChecker {
    boolean isValid();
}
