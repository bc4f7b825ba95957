/*
 * Single-method callback that receives a status result as a string.
 */
package co.mirivik.app.talkey.service;

public interface StatusCallback {
    public void onStatus(String result);
}
