// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), not the SDK itself.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One pushed message: its id, title, description, payload content and extra key/values.
 */
public class MiPushMessage implements Serializable {

    private String messageId;
    private int notifyId;
    private String title;
    private String description;
    private String content;
    private Map<String, String> extra = new HashMap<>();

    public MiPushMessage() {
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /** The id of the notification shown for it (a later message with the same id replaces it). */
    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = extra;
    }
}
