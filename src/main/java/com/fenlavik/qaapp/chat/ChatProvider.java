/*
 * Wraps the app's chat, conversation, message, answer-expert and article-group server calls behind
 * one shared instance obtained from getInstance. Each method builds an AuthHttpRequest with the
 * default user attached, a path under /chat/, its arguments as named parameters, and a callback,
 * then executes it, so the caller's IHttpCallBack receives the server response. Seven methods
 * install their own callback instead. On success it changes a counter on the self User held by
 * UserProvider and writes that user to the local database through DatabaseHelper, and the two
 * tab-association calls also send a SelfTabsModified broadcast. Only then is the caller's callback
 * told. Apart from the static instance the class keeps no state; shared state lives in the
 * UserProvider self user and the local database.
 */
package com.fenlavik.qaapp.chat;

import android.content.Intent;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.http.AuthHttpRequest;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;

import org.json.JSONObject;

public class ChatProvider {

    /**
     * Starts null and is only assigned inside getInstance, so no instance exists until the first
     * caller asks for one.
     */
    private static ChatProvider chatProvider;

    /**
     * Creates the instance on first use and returns the same one afterwards; once it exists, the
     * unlocked outer check lets callers skip the class lock entirely.
     */
    public static ChatProvider getInstance() {
        if (chatProvider == null) {
            synchronized (ChatProvider.class) {
                // Checked again under the lock because two threads can both pass the outer check;
                // whichever enters the lock second finds the field already set and reuses that
                // instance instead of building another.
                if (chatProvider == null) {
                    chatProvider = new ChatProvider();
                }
            }
        }
        return chatProvider;
    }

    /**
     * 加载选项卡类型列表
     */
    public void loadOptionTabList(IActivity activity, IHttpCallBack callBack) {
        // Sends no parameters of its own beyond what addDefaultUser attaches; callBack is handed
        // to the request as given and receives the response untouched.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_option_tab_list")
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * 加载兴趣标签列表
     */
    public void loadInterestTabList(IActivity activity, IHttpCallBack callBack) {
        // Built exactly like the option tab loader, differing only in the path, so the response
        // shape is decided by the server rather than by anything here.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_interest_tab_list")
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * 加载专业领域列表
     */
    public void loadExpertiseTabList(IActivity activity, IHttpCallBack callBack) {
        // Same parameterless request shape as the other tab-list loaders; only the endpoint path
        // distinguishes it.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_expertise_tab_list")
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * 加载分类列表
     */
    public void loadCategorizedTabList(IActivity activity, IHttpCallBack callBack) {
        // Last of the four parameterless tab-list loaders; the caller's callback receives the raw
        // response.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_categorized_tab_list")
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * 加载最近活跃的回答专家列表
     */
    public void loadRecentActiveAnswerExpertList(IActivity activity, int tabId, long prevUserId, String prevUserScore, IHttpCallBack callBack) {
        // tab_id picks the tab, and paging relies on the prev_id/prev_score pair supplied by the
        // caller; the score travels as a String and is passed on unchanged, with no default
        // substituted here for a first page.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_recent_active_answer_expert_list")
                .params("tab_id", tabId, "prev_id", prevUserId, "prev_score", prevUserScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 加载推荐的回答专家列表
     */
    public void loadRecommendedAnswerExpertList(IActivity activity, int tabId, long prevUserId, String prevUserScore, IHttpCallBack callBack) {
        // Takes the same tab and paging parameters as the recent-active expert list; only the path
        // differs.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_recommended_answer_expert_list")
                .params("tab_id", tabId, "prev_id", prevUserId, "prev_score", prevUserScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 加载该用户正在关注的回答专家列表
     */
    public void loadFollowingAnswerExpertList(IActivity activity, int tabId, long prevUserId, String prevUserScore, IHttpCallBack callBack) {
        // Same tab_id, prev_id and prev_score parameters as the other expert-list loaders; the
        // following relation is resolved on the server from the default user, since no user id is
        // sent here.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_following_answer_expert_list")
                .params("tab_id", tabId, "prev_id", prevUserId, "prev_score", prevUserScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 搜索回答专家
     */
    public void searchAnswerExpert(IActivity activity, String keyword, long prevUserId, String prevUserScore, IHttpCallBack callBack) {
        // keyword takes the place of tab_id and is sent as given, with no trimming or empty check
        // here; paging uses the same prev_id/prev_score pair as the list loaders.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/search_answer_expert")
                .params("keyword", keyword, "prev_id", prevUserId, "prev_score", prevUserScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 加载该回答专家信息
     */
    public void loadAnswerExpertInfo(IActivity activity, long answerExpertId, long answerExpertUserId, IHttpCallBack callBack) {
        // Sends both the expert id and the expert's user id, as expert_id and expert_user_id;
        // nothing here checks that they belong together.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_answer_expert_info")
                .params("expert_id", answerExpertId, "expert_user_id", answerExpertUserId)
                .callback(callBack)
                .execute();
    }

    /**
     * 获取该回答专家订阅状态
     */
    public void getExpertSubscribeStatus(IActivity activity, long answerExpertId, IHttpCallBack callBack) {
        // Only expert_id is sent; the caller reads the status from the response in its own
        // callback.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/get_expert_subscribe_status")
                .params("expert_id", answerExpertId)
                .callback(callBack)
                .execute();
    }


    /**
     * 禁言发言者
     * @param mutedUserId 被禁言的用户id
     * @param groupId 禁言的群聊id
     * @param messageId 禁言的消息id
     */
    public void muteSpeaker(IActivity activity, long mutedUserId, long groupId,long messageId, IHttpCallBack callBack) {
        // The three ids map to muted_user_id, group_id and message_id, so the server receives the
        // group and the triggering message along with the user.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/mute_speaker")
                .params("muted_user_id", mutedUserId, "group_id", groupId, "message_id", messageId)
                .callback(callBack)
                .execute();
    }

    /**
     * 进入C2C私聊
     */
    public void enterC2CPrivateChat(IActivity activity, long conversationId, long groupId, long oppositeUserId, IHttpCallBack callBack) {
        // Sends conversation_id, group_id and opposite_user_id together; nothing here validates
        // any of them or updates local state.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/enter_c2c_private_chat")
                .params("conversation_id", conversationId, "group_id", groupId, "opposite_user_id", oppositeUserId)
                .callback(callBack)
                .execute();
    }

    /**
     * 加载C2C私聊消息表
     */
    public void loadC2CPrivateChatMessageList(IActivity activity, long groupId, long prevMessageId, String prevMessageScore, IHttpCallBack callBack) {
        // group_id scopes the list, and the prev_id/prev_score pair from the caller selects the
        // page.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_c2c_private_chat_message_list")
                .params("group_id", groupId, "prev_id", prevMessageId, "prev_score", prevMessageScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 搜索C2C私聊消息
     */
    public void searchC2CPrivateChatMessage(IActivity activity, String keyword, long groupId, long prevMessageId, String prevScore, IHttpCallBack callBack) {
        // Combines a keyword with the group scope and the usual prev_id/prev_score paging pair;
        // the keyword goes through unchanged.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/search_c2c_private_chat_message")
                .params("keyword", keyword, "group_id", groupId, "prev_id", prevMessageId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 浏览该C2C私聊消息
     */
    public void browseC2CPrivateChatMessage(IActivity activity, long groupId, long messageId, String messageScore,
                                            long prevMessageIdDown, String prevMessageScoreDown, long prevMessageIdUp, String prevMessageScoreUp,IHttpCallBack callBack) {
        // Sends the message_id/message_score pair together with two separate paging pairs, one
        // suffixed _down and one suffixed _up, in a single request; unlike the article-group
        // browse call, no mode or version parameter is sent.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/browse_c2c_private_chat_message")
                .params("group_id",groupId, "message_id", messageId, "message_score", messageScore,
                        "prev_id_down", prevMessageIdDown, "prev_score_down", prevMessageScoreDown,
                        "prev_id_up", prevMessageIdUp, "prev_score_up", prevMessageScoreUp)
                .callback(callBack)
                .execute();
    }

    /**
     * 发送C2C私聊消息
     */
    public void sendC2CPrivateChatMessage(IActivity activity, long oppositeUserId,
                                          long conversationId,
                                          long groupId,
                                          int selfUserRole,
                                          int msgType,
                                          String text,
                                          String images,
                                          String audios,
                                          long refMsgId,
                                          long refUserId,
                                          long atUserId,
                                          String zeroDeviceId,
                                          IHttpCallBack callBack) {
        // Sends twelve parameters. images and audios are single Strings already formatted by the
        // caller and go out as image_list and audio_list, and zeroDeviceId goes out as device_id.
        // The caller's callback is wrapped so the local contact count can change before it is
        // notified.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/send_c2c_private_chat_message")
                .params("opposite_user_id", oppositeUserId,
                        "conversation_id", conversationId,
                        "group_id", groupId,
                        "user_role", selfUserRole,
                        "msg_type", msgType,
                        "text", text,
                        "image_list", images,
                        "audio_list", audios,
                        "ref_msg_id",refMsgId,
                        "ref_user_id",refUserId,
                        "at_user_id",atUserId,
                        "device_id", zeroDeviceId)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // 如果新聊天被创建，更新自己的聊天对象数
                        boolean chatCreated = data.optBoolean("chat_created", false);
                        // chat_created is read with a default of false, so a response without that
                        // key leaves the count alone. When it is true, contactCount rises by one,
                        // for example from 4 to 5, and the whole self user is written back.
                        if (chatCreated) {
                            // The returned user is dereferenced directly, so this path expects
                            // UserProvider to already hold the self user.
                            User selfUser = UserProvider.getInstance().getSelfUser();
                            selfUser.getInfo().contactCount++;
                            // Builds a new helper for each write, using the same database name,
                            // null factory and version as the other six success handlers in this
                            // class.
                            new DatabaseHelper(activity, "huida_250219.db", null, 37).putUser(selfUser);
                        }

                        // Forwarded only after the local update. If getSelfUser, the increment or
                        // putUser throws, onSuccess exits before this line and callBack never sees
                        // the success.
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    // Like the other wrapped calls in this class, this handler passes errors on to
                    // callBack.
                    @Override
                    public void onError(int errorCode, String message) {
                        // On failure no local state is touched, so contactCount keeps its previous
                        // value.
                        if (callBack != null) {
                            callBack.onError(errorCode, message);
                        }
                    }
                })
                .execute();
    }


    public void revokeC22PrivateChatMessage(IActivity activity, long conversationId, long groupId, long messageId, IHttpCallBack callBack) {
        // Takes the same conversation, group and message ids as revokeArticleGroupChatMessage, and
        // like it leaves local counters alone.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/revoke_c2c_private_chat_message")
                .params("conversation_id", conversationId, "group_id", groupId, "message_id", messageId)
                .callback(callBack)
                .execute();
    }

    /**
     * 点赞C2C私聊消息
     */
    public void likeC2CPrivateChatMessage(IActivity activity, long messageId, IHttpCallBack callBack) {
        // Only message_id is sent; no local like count is kept or adjusted here, so the caller
        // must refresh its own view from the response.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/like_c2c_private_chat_message")
                .params("message_id", messageId)
                .callback(callBack)
                .execute();
    }

    /**
     * 取消点赞C2C私聊消息
     */
    public void cancelLikeC2CPrivateChatMessage(IActivity activity,long messageId, IHttpCallBack callBack) {
        // Mirror of the like call with the same single message_id parameter; nothing here guards
        // against cancelling a like that was never made.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/cancel_like_c2c_private_chat_message")
                .params("message_id", messageId)
                .callback(callBack)
                .execute();
    }

    /**
     * 加载文章团信息
     */
    public void loadArticleGroupInfo(IActivity activity, long articleGroupId, IHttpCallBack callBack) {
        // The articleGroupId argument is sent as group_id, the same key the other article-group
        // calls use.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_article_group_info")
                .params("group_id", articleGroupId)
                .callback(callBack)
                .execute();
    }

    /**
     * 进入文章团群聊聊天
     */
    public void enterArticleGroupChat(IActivity activity, long conversationId, long groupId, IHttpCallBack callBack) {
        // Sends the conversation and group ids together and changes no local state.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/enter_article_group_chat")
                .params("conversation_id", conversationId, "group_id", groupId)
                .callback(callBack)
                .execute();
    }

    /**
     * 加载文章团消息表
     */
    public void loadArticleGroupChatMessageList(IActivity activity, long groupId, long prevMessageId, String prevMessageScore, IHttpCallBack callBack) {
        // group_id scopes the list, and the caller's prev_id/prev_score pair selects the page,
        // matching the C2C message list loader.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_article_group_chat_message_list")
                .params("group_id", groupId, "prev_id", prevMessageId, "prev_score", prevMessageScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 浏览该文章团群聊消息
     */
    public void browseArticleGroupChatMessage(IActivity activity,
                                              int mode,
                                              long groupId,
                                              long messageId,
                                              String messageScore,
                                              long prevMessageIdDown,
                                              String prevMessageScoreDown,
                                              long prevMessageIdUp,
                                              String prevMessageScoreUp,
                                              IHttpCallBack callBack) {
        // Adds a fixed version value and a caller-supplied mode to the parameters that the C2C
        // browse call sends; the two paging directions are passed independently, so either pair
        // can be left at whatever the caller treats as empty.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/browse_article_group_chat_message")
                .params("version","V4",
                        "mode", mode,
                        "group_id", groupId,
                        "message_id", messageId,
                        "message_score", messageScore,
                        "prev_id_down", prevMessageIdDown,
                        "prev_score_down", prevMessageScoreDown,
                        "prev_id_up", prevMessageIdUp,
                        "prev_score_up", prevMessageScoreUp)
                .callback(callBack)
                .execute();
    }
    /**
     * 搜索文章团群聊消息
     */
    public void searchArticleGroupChatMessage(IActivity activity, String keyword, long groupId, long prevMessageId, String prevScore, IHttpCallBack callBack) {
        // Same keyword, group and paging parameters as the C2C message search; only the path
        // differs.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/search_article_group_chat_message")
                .params("keyword", keyword, "group_id", groupId, "prev_id", prevMessageId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 发送文章团群聊消息
     */
    public void sendArticleGroupChatMessage(IActivity activity,
                                            long conversationId,
                                            long groupId,
                                            int selfUserRole,
                                            int msgType,
                                            String text,
                                            String imageList,
                                            String audioList,
                                            long refMsgId,
                                            long refUserId,
                                            long atUserId,
                                            boolean atAll,
                                            String zeroDeviceId,
                                            IHttpCallBack callBack) {
        // Carries the same fields as the C2C send apart from opposite_user_id, and adds the at_all
        // boolean. Unlike that call it passes callBack straight through, so no local count changes
        // when a message is sent here.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/send_article_group_chat_message")
                .params("conversation_id", conversationId, "group_id", groupId, "user_role", selfUserRole, "msg_type", msgType,
                        "text", text,"image_list", imageList,"audio_list", audioList,
                        "ref_msg_id", refMsgId, "ref_user_id",refUserId,"at_user_id", atUserId,"at_all",atAll,
                        "device_id", zeroDeviceId)
                .callback(callBack)
                .execute();
    }

    public void revokeArticleGroupChatMessage(IActivity activity, long conversationId, long groupId, long messageId, IHttpCallBack callBack) {
        // Same parameters as revokeC22PrivateChatMessage, aimed at the group message endpoint; no
        // wrapped callback is installed.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/revoke_article_group_chat_message")
                .params("conversation_id", conversationId, "group_id", groupId, "message_id", messageId)
                .callback(callBack)
                .execute();
    }

    /**
     * 点赞文章团群聊聊天消息
     */
    public void likeArticleGroupChatMessage(IActivity activity, long messageId, IHttpCallBack callBack) {
        // Only message_id is sent; the group is not part of the request, so the server resolves it
        // from the message.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/like_article_group_chat_message")
                .params("message_id", messageId)
                .callback(callBack)
                .execute();
    }

    /**
     * 取消点赞文章团群聊聊天消息
     */
    public void cancelLikeArticleGroupChatMessage(IActivity activity, long messageId, IHttpCallBack callBack) {
        // Counterpart of the group like call, with the same single message_id parameter.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/cancel_like_article_group_chat_message")
                .params("message_id", messageId)
                .callback(callBack)
                .execute();
    }


    /**
     * 加载发言者列表数据
     */
    public void loadArticleGroupSpeakerList(IActivity activity, long articleGroupId, long prevUserId, String prevScore, IHttpCallBack callBack) {
        // articleGroupId becomes group_id, and paging uses the caller's prev_id/prev_score pair.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_speaker_list")
                .params("group_id", articleGroupId, "prev_id", prevUserId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 删除文章团
     */
    public void deleteArticleGroup(IActivity activity, long articleGroupId, IHttpCallBack callBack) {
        // Wraps the callback so a successful delete lowers the locally stored article count before
        // the caller is told.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/delete_article_group")
                .params("group_id", articleGroupId)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // The self user is taken from UserProvider without a null check, so this
                        // expects a logged-in self user to be loaded.
                        User selfUser = UserProvider.getInstance().getSelfUser();
                        // Decrements once per successful response; for example, 3 stored articles
                        // become 2. createArticleGroup makes the matching increment.
                        selfUser.getInfo().articleCount--;
                        // Persists the whole changed user, not just the counter, using the shared
                        // database name and version.
                        new DatabaseHelper(activity, "huida_250219.db", null, 37).putUser(selfUser);

                        // Reached only after the database write returns; an exception thrown
                        // before this line stops the caller from being notified of success.
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // Errors are forwarded untouched, and articleCount is left as it was.
                        if (callBack != null) {
                            callBack.onError(errorCode, message);
                        }
                    }
                })
                .execute();
    }

    /**
     * 举报文章团
     */
    public void reportArticleGroup(IActivity activity, long articleGroupId, String reason, IHttpCallBack callBack) {
        // reason is sent as free text alongside group_id, with no validation here.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/report_article_group")
                .params("group_id", articleGroupId, "reason", reason)
                .callback(callBack)
                .execute();
    }

    /**
     * 过滤文章团
     */
    public void filterArticleGroup(IActivity activity, long articleGroupId, String articleGroupName, IHttpCallBack callBack) {
        // Sends the group's name along with its id, as group_name; the cancel call below sends
        // only the id.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/filter_article_group")
                .params("group_id", articleGroupId, "group_name", articleGroupName)
                .callback(callBack)
                .execute();
    }

    /**
     * 取消过滤文章团
     */
    public void cancelFilterArticleGroup(IActivity activity, long articleGroupId, IHttpCallBack callBack) {
        // Only group_id is sent, so the server must match it to the earlier filter entry by id
        // alone.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/cancel_filter_article_group")
                .params("group_id", articleGroupId)
                .callback(callBack)
                .execute();
    }

    /**
     * 屏蔽封锁该文章团作者
     */
    public void blockAuthor(IActivity activity, long authorUserId, long conversationId, String conversationName, IHttpCallBack callBack) {
        // conversationId is sent under the key group_id and conversationName under group_name,
        // next to author_id.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/block_author")
                .params("author_id", authorUserId, "group_id", conversationId, "group_name", conversationName)
                .callback(callBack)
                .execute();
    }

    /**
     * 取消屏蔽封锁该文章团作者
     */
    public void cancelBlockAuthor(IActivity activity, long authorUserId, IHttpCallBack callBack) {
        // Only author_id is sent; the group context that blockAuthor passes is not needed here.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/cancel_block_author")
                .params("author_id", authorUserId)
                .callback(callBack)
                .execute();
    }

    /**
     * 加载用户群CO话列表
     */
    public void loadUserConversationList(IActivity activity, long prevConversationId, String prevConversationScore, IHttpCallBack callBack) {
        // Paging only, with the caller's prev_id/prev_score pair; the user is identified through
        // addDefaultUser.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_user_conversation_list")
                .params("prev_id", prevConversationId, "prev_score", prevConversationScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 置顶群CO话
     */
    public void pinConversation(IActivity activity, long conversationId, int conversationType, IHttpCallBack callBack) {
        // conversation_type goes with the id, and the unpin call below takes the same two values.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/pin_conversation")
                .params("conversation_id", conversationId, "conversation_type", conversationType)
                .callback(callBack)
                .execute();
    }

    /**
     * 取消置顶群CO话
     */
    public void unpinConversation(IActivity activity, long conversationId, int conversationType, IHttpCallBack callBack) {
        // Same parameters as pinConversation, sent to the unpin endpoint.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/unpin_conversation")
                .params("conversation_id", conversationId, "conversation_type", conversationType)
                .callback(callBack)
                .execute();
    }

    /**
     * 已读该CO话
     */
    public void readConversation(IActivity activity, long conversationId, IHttpCallBack callBack) {
        // Sends only conversation_id, without the conversation_type that markConversationAsUnread
        // includes.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/read_conversation")
                .params("conversation_id", conversationId)
                .callback(callBack)
                .execute();
    }

    /**
     * 标记该CO话为未读
     */
    public void markConversationAsUnread(IActivity activity, long conversationId, int conversationType, IHttpCallBack callBack) {
        // Includes conversation_type, unlike readConversation, and passes callBack straight
        // through.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/mark_conversation_as_unread")
                .params("conversation_id", conversationId, "conversation_type", conversationType)
                .callback(callBack)
                .execute();
    }


    /**
     * 屏蔽封锁CO话
     */
    public void blockConversation(IActivity activity, long conversationId, IHttpCallBack callBack) {
        // Only conversation_id is sent; local conversation lists are not touched here.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/block_conversation")
                .params("conversation_id", conversationId)
                .callback(callBack)
                .execute();
    }

    /**
     * 取消屏蔽封锁CO话
     */
    public void cancelBlockConversation(IActivity activity, long conversationId, IHttpCallBack callBack) {
        // Counterpart to blockConversation with the same single parameter.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/cancel_block_conversation")
                .params("conversation_id", conversationId)
                .callback(callBack)
                .execute();
    }

    /**
     * 修改CO话通知权限
     */
    public void modifyNotifyPermitted(IActivity activity, long conversationId, boolean notifyPermitted, IHttpCallBack callBack) {
        // The boolean goes out as permitted; this call sends no conversation_type, while
        // modifyRemindPermitted does.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/modify_notify_permitted")
                .params("conversation_id", conversationId, "permitted", notifyPermitted)
                .callback(callBack)
                .execute();
    }

    /**
     * 修改CO话提醒权限
     */
    public void modifyRemindPermitted(IActivity activity, long conversationId, int conversationType, boolean remindPermitted, IHttpCallBack callBack) {
        // Shares the permitted key with the notify call but adds conversation_type.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/modify_remind_permitted")
                .params("conversation_id", conversationId, "conversation_type",conversationType, "permitted", remindPermitted)
                .callback(callBack)
                .execute();
    }

    /**
     * 删除该CO话
     */
    public void deleteConversation(IActivity activity, long conversationId, IHttpCallBack callBack) {
        // Only conversation_id is sent, and no local counter such as contactCount is lowered on
        // success.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/delete_conversation")
                .params("conversation_id", conversationId)
                .callback(callBack)
                .execute();
    }

    /**
     * 举报该用户
     */
    public void reportUser(IActivity activity, long reportedUserId, long conversationId, int conversationType, long groupId, long messageId, String reason, IHttpCallBack callBack) {
        // Sends six values in one report: the reported user, conversation id and type, group,
        // message and the free-text reason.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/report_user")
                .params("reported_user_id", reportedUserId, "conversation_id", conversationId, "conversation_type", conversationType, "group_id", groupId, "message_id", messageId, "reason", reason)
                .callback(callBack)
                .execute();
    }

    /**
     * 加载通知消息列表
     */
    public void loadNotificationMessageList(IActivity activity, long prevMessageId, String prevMessageScore, IHttpCallBack callBack) {
        // Paging only, through the caller's prev_id/prev_score pair; the four message-list loaders
        // that follow differ only by path.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_notification_message_list")
                .params("prev_id", prevMessageId, "prev_score", prevMessageScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 加载互动消息列表
     */
    public void loadInteractionMessageList(IActivity activity, long prevMessageId, String prevMessageScore, IHttpCallBack callBack) {
        // Same prev_id/prev_score paging as the notification list.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_interaction_message_list")
                .params("prev_id", prevMessageId, "prev_score", prevMessageScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 加载交易消息列表
     */
    public void loadTransactionMessageList(IActivity activity, long prevMessageId, String prevMessageScore, IHttpCallBack callBack) {
        // Same paging parameters as the other message-list loaders.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_transaction_message_list")
                .params("prev_id", prevMessageId, "prev_score", prevMessageScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 加载余额变动消息列表
     */
    public void loadBalanceMessageList(IActivity activity, long prevMessageId, String prevMessageScore, IHttpCallBack callBack) {
        // Last of the four paged message-list loaders; the response goes straight to callBack.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_balance_message_list")
                .params("prev_id", prevMessageId, "prev_score", prevMessageScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 关联自己与通用选项卡
     */
    public void associateTabsWithUser(IActivity activity, int mode, String common, int count, IHttpCallBack callBack) {
        // Only mode and the tab id list held in common are sent; count never reaches the server
        // and is used only to update the local user after success.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/associate_tabs_with_user")
                .params("mode", mode, "tab_id_list", common)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {

                        // The self user is read at response time, not at call time, so any changes
                        // made to it while the request was pending are kept.
                        User selfUser = UserProvider.getInstance().getSelfUser();
                        // Assigns rather than adds. Passing count 3 stores 3 whatever the earlier
                        // value was, so the caller must pass a count that matches the list in
                        // common, since nothing here derives it from the list.
                        selfUser.getInfo().interestCount = count;
                        // The stored user is written before the broadcast below is sent.
                        new DatabaseHelper(activity, "huida_250219.db", null, 37).putUser(selfUser);

                        // Type 1 in the extra marks user interest tabs;
                        // associateTabsWithAnswerExpert sends the same action with type 2.
                        Intent intent = new Intent("SelfTabsModified");
                        intent.putExtra("modify_self_tabs_type", 1);
                        activity.sendBroadcast(intent);

                        // The caller is notified after both the database write and the broadcast.
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (callBack != null) {
                            callBack.onError(errorCode, message);
                        }
                    }
                })
                .execute();
    }

    /**
     * 关联自己与回答专家选项卡
     */
    public void associateTabsWithAnswerExpert(IActivity activity, String common, int count, IHttpCallBack callBack) {
        // Unlike the user-tab call this sends no mode, only tab_id_list; count again stays local.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/associate_tabs_with_answer_expert")
                .params("tab_id_list", common)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {

                        User selfUser = UserProvider.getInstance().getSelfUser();
                        // Overwrites expertiseCount with the caller's count, in the same way the
                        // user-tab call sets interestCount.
                        selfUser.getInfo().expertiseCount = count;
                        new DatabaseHelper(activity, "huida_250219.db", null, 37).putUser(selfUser);

                        Intent intent = new Intent("SelfTabsModified");
                        // Type 2 lets receivers of SelfTabsModified tell an expertise change apart
                        // from the type 1 interest change.
                        intent.putExtra("modify_self_tabs_type", 2);
                        activity.sendBroadcast(intent);


                        // Forwarded last, after the database write and the broadcast have both
                        // been issued.
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // On error neither the stored count nor the broadcast happens.
                        if (callBack != null) {
                            callBack.onError(errorCode, message);
                        }
                    }
                })
                .execute();
    }

    /**
     * 加载栏目列表
     */
    public void loadColumnList(IActivity activity, int mode, IHttpCallBack callBack) {
        // mode is the only parameter, passed through as an int.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_column_list")
                .params("mode", mode)
                .callback(callBack)
                .execute();
    }


    public void loadAllScopedArticleGroupList(IActivity activity, int mode, int columnId, long prevArticleGroupId, String prevArticleGroupScore, IHttpCallBack callBack) {
        // url is set before addDefaultUser here, while most methods in this class call them in the
        // other order; the parameters match loadInterestedArticleGroupList.
        new AuthHttpRequest(activity)
                .url("/chat/load_all_scoped_article_group_list")
                .addDefaultUser()
                .params("mode", mode, "column_id", columnId, "prev_id", prevArticleGroupId, "prev_score", prevArticleGroupScore)
                .callback(callBack)
                .execute();
    }


    /**
     * 加载感兴趣的文章团列表
     */
    public void loadInterestedArticleGroupList(IActivity activity, int mode, int columnId, long prevArticleGroupId, String prevArticleGroupScore, IHttpCallBack callBack) {
        // Same mode, column_id and paging parameters as the all-scoped list; only the path
        // differs.
        new AuthHttpRequest(activity)
                .url("/chat/load_interested_article_group_list")
                .addDefaultUser()
                .params("mode", mode, "column_id", columnId, "prev_id", prevArticleGroupId, "prev_score", prevArticleGroupScore)
                .callback(callBack)
                .execute();
    }


    /**
     * 加载该作者创建的文章团列表
     */
    public void loadCreatedArticleGroupList(IActivity activity, long authorId, long prevArticleGroupId, String prevArticleGroupScore, IHttpCallBack callBack) {
        // author_id selects whose groups are listed, and the caller's prev_id/prev_score pair
        // pages through them.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_created_article_group_list")
                .params("author_id", authorId, "prev_id", prevArticleGroupId, "prev_score", prevArticleGroupScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 加载收藏的文章团列表
     */
    public void loadCollectedArticleGroupList(IActivity activity, long prevArticleGroupId, String prevArticleGroupScore, IHttpCallBack callBack) {
        // Paging only; the collecting user is identified through addDefaultUser.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/load_collected_article_group_list")
                .params("prev_id", prevArticleGroupId, "prev_score", prevArticleGroupScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 搜索文章团
     */
    public void searchArticleGroup(IActivity activity, String keyword, long prevArticleGroupId, String prevArticleGroupScore, IHttpCallBack callBack) {
        // keyword is sent unchanged with the usual paging pair; url comes before addDefaultUser
        // here as well.
        new AuthHttpRequest(activity)
                .url("/chat/search_article_group")
                .addDefaultUser()
                .params("keyword", keyword, "prev_id", prevArticleGroupId, "prev_score", prevArticleGroupScore)
                .callback(callBack)
                .execute();
    }

    /**
     * 点赞文章团
     */
    public void likeArticleGroup(IActivity activity, long articleGroupId, IHttpCallBack callBack) {
        // Only group_id is sent, and no local like counter is kept.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/like_article_group")
                .params("group_id", articleGroupId)
                .callback(callBack)
                .execute();
    }

    /**
     * 取消点赞文章团
     */
    public void cancelLikeArticleGroup(IActivity activity, long articleGroupId, IHttpCallBack callBack) {
        // Same single parameter as likeArticleGroup.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/cancel_like_article_group")
                .params("group_id", articleGroupId)
                .callback(callBack)
                .execute();
    }

    /**
     * 收藏文章团
     */
    public void collectArticleGroup(IActivity activity, long articleGroupId, IHttpCallBack callBack) {
        // Wrapped so a successful collect raises the local collection count before the caller
        // hears of it.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/collect_article_group")
                .params("group_id", articleGroupId)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        User selfUser = UserProvider.getInstance().getSelfUser();
                        // Increases by one per success response; for example, 7 collected groups
                        // become 8. Collecting the same group twice raises it twice if the server
                        // reports success both times.
                        selfUser.getInfo().articleCollectCount++;
                        // Persists the whole self user with the same database name and version as
                        // the other handlers.
                        new DatabaseHelper(activity, "huida_250219.db", null, 37).putUser(selfUser);


                        // Skipped if anything above throws, since the exception leaves onSuccess
                        // first.
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (callBack != null) {
                            callBack.onError(errorCode, message);
                        }
                    }
                })
                .execute();
    }

    /**
     * 取消收藏文章团
     */
    public void cancelCollectArticleGroup(IActivity activity, long articleGroupId, IHttpCallBack callBack) {
        // Wrapped in the same way as collectArticleGroup so the local collection count can be
        // lowered on success.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/cancel_collect_article_group")
                .params("group_id", articleGroupId)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        User selfUser = UserProvider.getInstance().getSelfUser();
                        // Lowers the count by one per success; for example, 8 becomes 7, reversing
                        // the increment in collectArticleGroup.
                        selfUser.getInfo().articleCollectCount--;
                        // Writes the changed user back before the caller is notified.
                        new DatabaseHelper(activity, "huida_250219.db", null, 37).putUser(selfUser);

                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // Errors are passed on with the count unchanged.
                        if (callBack != null) {
                            callBack.onError(errorCode, message);
                        }
                    }
                })
                .execute();
    }

    /**
     * 创建文章团
     */
    public void createArticleGroup(IActivity activity, String articleGroupName, int columnId, String columnName, String tabIdList, IHttpCallBack callBack) {
        // The name goes out as title and tabIdList as tabs, next to the column id and name; the
        // callback is wrapped to raise the local article count.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/create_article_group")
                .params("title", articleGroupName, "column_id", columnId, "column_name", columnName, "tabs", tabIdList)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        User selfUser = UserProvider.getInstance().getSelfUser();
                        // Increases by one per successful create; for example, 2 becomes 3,
                        // matching the decrement in deleteArticleGroup.
                        selfUser.getInfo().articleCount++;
                        new DatabaseHelper(activity, "huida_250219.db", null, 37).putUser(selfUser);


                        // The caller sees the response only after the stored user has been
                        // updated.
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (callBack != null) {
                            callBack.onError(errorCode, message);
                        }
                    }
                })
                .execute();
    }


    /**
     * 发布文章材料
     */
    public void sourceArticleMaterial(IActivity activity, String articleGroupName, int columnId, String columnName, String tabIdList, String content, IHttpCallBack callBack) {
        // Sends the same title, column and tabs fields as createArticleGroup plus content, but
        // passes callBack straight through, so articleCount is not changed here.
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/chat/source_article_material")
                .params("title", articleGroupName, "column_id", columnId, "column_name", columnName, "tabs", tabIdList, "content", content)
                .callback(callBack)
                .execute();
    }




}
