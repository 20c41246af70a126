/*
 * Callback that receives an SDK status report as a UcsReason.
 */
package com.welrato.listener;

import com.welrato.data.UcsReason;

public interface ISdkStatusListener {
    void onSdkStatus(UcsReason reason);
}
