/*
 * The failing response code is kept only in the message text.
 */
package co.mirivik.app.talkey.billing;

/**
 * Thrown when the store answers a query with an error.
 */
public class IabException extends Exception {
    IabException(int response) {
        super("billing response " + response);
    }
}
