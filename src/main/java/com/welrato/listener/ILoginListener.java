/*
 * Callback that receives the outcome of a login as a UcsReason.
 */
package com.welrato.listener;

import com.welrato.data.UcsReason;

public interface ILoginListener {
    void onLogin(UcsReason reason);
}
