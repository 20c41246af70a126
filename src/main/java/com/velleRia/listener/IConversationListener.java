/*
 * Callbacks for a created, deleted or updated conversation, plus an overload for a batch of
 * changed conversations.
 */
package com.velleRia.listener;

import com.velleRia.data.db.ConversationInfo;

import java.util.List;

public interface IConversationListener {
    void onCreateConversation(ConversationInfo conversationInfo);

    void onDeleteConversation(ConversationInfo conversationInfo);

    void onUpdateConversation(ConversationInfo conversationInfo);

    /**
     * Batch form, for when several conversations change at once.
     */
    void onUpdateConversation(List<ConversationInfo> list);
}
