/*
 * Callback that reports only whether a data request succeeded.
 */
package com.lorneno.database;

public interface DataCallback {
    void onDataReceived(boolean success);
}
