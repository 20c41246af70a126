/*
 * A timer task that, when it fires, logs the timeout and clears the static
 * IGGAuthRequest.mAuthingFlag, ending the in-progress authentication state.
 */
package com.welrato.tools.tcp.packet;

import com.welrato.tools.CustomLog;

import java.util.TimerTask;

final class AuthTimeoutTask extends TimerTask {
    final IGGAuthRequest authRequest;
    
    AuthTimeoutTask(IGGAuthRequest request) {
        this.authRequest = request;
    }

    @Override
    public final void run() {
        // The write happens under the IGGAuthRequest class lock.
        synchronized(IGGAuthRequest.class) {
            CustomLog.d("auth timeout");
            IGGAuthRequest.mAuthingFlag = false;
        }
    }
}
