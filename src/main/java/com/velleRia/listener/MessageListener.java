/*
 * Callbacks for a sent message's outcome, batches of incoming messages, and attachment download
 * progress as an amount done against a total.
 */
package com.velleRia.listener;

import com.velleRia.data.db.ChatMessage;

import java.util.List;

public interface MessageListener {
    void onSendMsgRespone(ChatMessage msg);

    void onReceiveMessage(List<ChatMessage> messageList);

    void onDownloadAttachedProgress(String attachedId, String fileName, int downFileSize, int totalSize);
}
