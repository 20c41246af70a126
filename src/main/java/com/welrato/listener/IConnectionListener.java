/*
 * Callback reporting a connection attempt's failure, with its reason, or success.
 */
package com.welrato.listener;

import com.welrato.data.UcsReason;

public interface IConnectionListener {
    void onConnectionFailed(UcsReason reason);

    void onConnectionSuccessful();
}
