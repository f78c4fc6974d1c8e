/*
 * Holds one highlight span read from JSON: a start and end position, a type string and a params
 * object. deserialize fills the fields in place and returns the same instance, so it can be
 * chained right after construction.
 */
package com.fenlavik.qaapp.chat.message.base;

import org.json.JSONObject;

public class EventHighlight {

    public static final String HIGHLIGHT_JOIN_QUIT_ANSWER_GROUP = "JoinQuitAnswerGroup";//更新答题小组成员列表
    public static final String HIGHLIGHT_COMMAND_JOIN_ANSWER_GROUP = "CommandJoinAnswerGroup";//高亮=>加入团队
    public static final String HIGHLIGHT_COMMAND_RENEW_EXPERT_SUBSCRIPTION = "CommandRenewExpertSubscription";//高亮=>团队订阅订单

    public static final String HIGHLIGHT_COMMAND_RENEW_STUDENT_SUBSCRIPTION = "CommandRenewStudentSubscription";//高亮=>个人订阅订单

    public static final String HIGHLIGHT_HINT_SUBSCRIBE_EXPIRATION = "HintSubscribeExpiration";//高亮=>订阅订单过期

    public static final String HIGHLIGHT_MUTE_ANSWER_GROUP_STUDENT = "MuteAnswerGroupStudent";//高亮=>团队禁言某人


    /**
     * Both stay -1 when the JSON lacks start or end, because deserialize passes the current value
     * as the fallback.
     */
    public int start = -1;
    public int end = -1;
    public String type = "";
    public JSONObject params = new JSONObject();

    public EventHighlight deserialize(JSONObject data) throws Exception {
        start = data.optInt("start", start);
        end = data.optInt("end", end);
        type = data.optString("type", type);
        // params is replaced only when the key exists; otherwise the empty object from the field
        // initialiser stays.
        if (data.has("params")) {
            params = data.optJSONObject("params");
        }
        return this;
    }

    @Override
    public String toString() {
        return "EventHighlight{" +
                "start=" + start +
                ", end=" + end +
                ", type='" + type + '\'' +
                ", params=" + params +
                '}';
    }
}
