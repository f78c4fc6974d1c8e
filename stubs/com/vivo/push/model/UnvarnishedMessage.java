// Stand-in for the vivo push SDK (com.vivo.push.model), not the SDK itself.
package com.vivo.push.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A pass-through (not shown) message: its id, payload content and key/values.
 */
public class UnvarnishedMessage {

    private long msgId;
    private String content;
    private Map<String, String> params = new HashMap<>();

    public UnvarnishedMessage() {
    }

    public UnvarnishedMessage(long msgId, String content) {
        this.msgId = msgId;
        this.content = content;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
