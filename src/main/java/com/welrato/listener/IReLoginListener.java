/*
 * Callback that receives the outcome of a re-login as a UcsReason.
 */
package com.welrato.listener;

import com.welrato.data.UcsReason;

public interface IReLoginListener {
    void onReLogin(UcsReason reason);
}
