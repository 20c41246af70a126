/*
 * Callback handed a received TCP message as its response id and raw bytes.
 */
package com.welrato.listener;

public interface ITcpRecvListener {
    void onRecvMessage(int responseId, byte[] data);
}
