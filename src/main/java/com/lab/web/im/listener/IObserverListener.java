/*
 * Callback interface that passes a single integer command code to a listener.
 */
package com.lab.web.im.listener;

public interface IObserverListener {

    void notify(int cmd);

}
