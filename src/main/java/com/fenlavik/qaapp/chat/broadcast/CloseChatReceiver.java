package com.fenlavik.qaapp.chat.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlavik.qaapp.chat.ChatActivity;

/**
 * Receives "ChatClosed", sent by a chat screen once it has entered a conversation, and passes the
 * conversation it names to the chat screen that registered this receiver, so an older screen of
 * the same conversation can close.
 */
public class CloseChatReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored.
        if (null == intent)
            return;

        // Missing extras give -1, which ChatActivity.onChatClosed never matches as an id.
        long conversationID = intent.getLongExtra("conversation_id", -1);
        int conversationType = intent.getIntExtra("conversation_type", -1);
        long groupID = intent.getLongExtra("group_id", -1);

        // Only a ChatActivity can act on it; registered from any other context, the broadcast is
        // dropped.
        if (context instanceof ChatActivity) {
            ((ChatActivity) context).onChatClosed(conversationID, conversationType, groupID);
        }
    }
}
