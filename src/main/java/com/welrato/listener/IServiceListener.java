/*
 * Callback told when a service starts and when it is destroyed.
 */
package com.welrato.listener;

public interface IServiceListener {
    void onServiceStart();

    void onServiceDestory();
}
