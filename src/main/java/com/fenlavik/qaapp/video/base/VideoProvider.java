/*
 * Wraps the server's video and video-album endpoints behind one shared instance. Each request
 * method builds a fresh AuthHttpRequest, attaches the default user, sets a path under /video/,
 * passes its arguments as alternating key and value pairs, and executes it with an IHttpCallBack.
 * List loaders come in pairs: a plain one sends a single prev_id and prev_score pair, and a
 * playing one also sends a video_id and two such pairs tagged down and up. The six actions that
 * change the signed-in user's own totals wrap the caller's callback. On success they adjust the
 * cached self User from UserProvider, write it through DatabaseHelper, and only then forward the
 * response; errors pass straight through.
 */
package com.fenlavik.qaapp.video.base;

import android.content.Intent;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.http.AuthHttpRequest;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.video.view_handle.VideoPlayInfo;

import org.json.JSONObject;

/**
 * Holds no per-request state, so any caller can share the single instance and issue calls in any
 * order; every method returns at once, and results arrive only through the callback.
 */
public class VideoProvider {

    /**
     * Created on first use by getInstance and never cleared afterwards.
     */
    private static VideoProvider videoProvider;

    /**
     * The outer null test skips the lock once the instance exists. The inner test runs under the
     * class lock, so a second thread that also saw null finds the instance already built instead
     * of creating another.
     */
    public static VideoProvider getInstance() {
        if (videoProvider == null) {
            synchronized (VideoProvider.class) {
                if (videoProvider == null) {
                    videoProvider = new VideoProvider();
                }
            }
        }
        return videoProvider;
    }

    /**
     * Sends an empty parameter list, so the endpoint gets only what addDefaultUser attaches.
     */
    public void loadVideoTypeList(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_video_type_list")
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * videoType, prevId and prevScore are forwarded unchanged as video_type, prev_id and
     * prev_score. The server alone decides what page they select; the client does no checking or
     * defaulting here.
     */
    public void loadRecommendedVideoList(IActivity activity, int videoType,
                                         long prevId, String prevScore,
                                         IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_recommended_video_list")
                .params("video_type", videoType,
                        "prev_id", prevId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Playing variant of the recommended list. Besides video_type and the current video_id, it
     * sends two independent cursor pairs, prev_id_down with prev_score_down and prev_id_up with
     * prev_score_up. This lets one request carry positions on both sides of the video being
     * played.
     */
    public void loadPlayingRecommendedVideoList(IActivity activity, int videoType,
                                                long videoId, long prevIdDown, String prevScoreDown,
                                                long prevIdUp, String prevScoreUp,
                                                IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_playing_recommended_video_list")
                .params("video_type", videoType, "video_id", videoId,
                        "prev_id_down", prevIdDown, "prev_score_down", prevScoreDown,
                        "prev_id_up", prevIdUp, "prev_score_up", prevScoreUp)
                .callback(callBack)
                .execute();
    }

    /**
     * Same shape as the recommended loader but without a type filter: only prev_id and prev_score
     * are sent.
     */
    public void loadInterestedVideoList(IActivity activity,
                                        long prevId, String prevScore,
                                        IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_interested_video_list")
                .params("prev_id", prevId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Playing counterpart of loadInterestedVideoList. It adds video_id and the down and up cursor
     * pairs, with no other filter.
     */
    public void loadPlayingInterestedVideoList(IActivity activity,
                                               long videoId, long prevIdDown, String prevScoreDown,
                                               long prevIdUp, String prevScoreUp,
                                               IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_playing_interested_video_list")
                .params("video_id", videoId,
                        "prev_id_down", prevIdDown, "prev_score_down", prevScoreDown,
                        "prev_id_up", prevIdUp, "prev_score_up", prevScoreUp)
                .callback(callBack)
                .execute();
    }

    /**
     * Note the key rename: the videoAlbumId argument travels as album_id, the same key used by
     * every other album call in this class.
     */
    public void loadIncludedVideoList(IActivity activity, long videoAlbumId,
                                      long prevId, String prevScore,
                                      IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_included_video_list")
                .params("album_id", videoAlbumId,
                        "prev_id", prevId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Combines the album filter (album_id) with the current video_id and both cursor pairs.
     */
    public void loadPlayingIncludedVideoList(IActivity activity, long videoAlbumId,
                                             long videoId, long prevIdDown, String prevScoreDown,
                                             long prevIdUp, String prevScoreUp,
                                             IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_playing_included_video_list")
                .params("album_id", videoAlbumId, "video_id", videoId,
                        "prev_id_down", prevIdDown, "prev_score_down", prevScoreDown,
                        "prev_id_up", prevIdUp, "prev_score_up", prevScoreUp)
                .callback(callBack)
                .execute();
    }

    /**
     * Filters by publisherId, sent as publisher_id, alongside the usual single cursor pair.
     */
    public void loadPublishedVideoList(IActivity activity, long publisherId,
                                       long prevId, String prevScore,
                                       IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_published_video_list")
                .params("publisher_id", publisherId,
                        "prev_id", prevId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Playing variant for one publisher: publisher_id, video_id and the down and up cursor pairs,
     * in that order in the parameter list.
     */
    public void loadPlayingPublishedVideoList(IActivity activity, long publisherId,
                                              long videoId, long prevIdDown, String prevScoreDown,
                                              long prevIdUp, String prevScoreUp,
                                              IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_playing_published_video_list")
                .params("publisher_id", publisherId, "video_id", videoId,
                        "prev_id_down", prevIdDown, "prev_score_down", prevScoreDown,
                        "prev_id_up", prevIdUp, "prev_score_up", prevScoreUp)
                .callback(callBack)
                .execute();
    }

    /**
     * Sends no user id of its own. Whose collection is listed comes only from the user that
     * addDefaultUser attaches.
     */
    public void loadCollectedVideoList(IActivity activity,
                                       long prevId, String prevScore,
                                       IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_collected_video_list")
                .params("prev_id", prevId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Playing counterpart of loadCollectedVideoList, again relying on the attached default user to
     * pick whose collection is meant.
     */
    public void loadPlayingCollectedVideoList(IActivity activity,
                                              long videoId, long prevIdDown, String prevScoreDown,
                                              long prevIdUp, String prevScoreUp,
                                              IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_playing_collected_video_list")
                .params("video_id", videoId,
                        "prev_id_down", prevIdDown, "prev_score_down", prevScoreDown,
                        "prev_id_up", prevIdUp, "prev_score_up", prevScoreUp)
                .callback(callBack)
                .execute();
    }

    /**
     * Like the collected list, this is scoped only by the attached default user plus one cursor
     * pair.
     */
    public void loadSubscribedVideoList(IActivity activity,
                                        long prevId, String prevScore,
                                        IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_subscribed_video_list")
                .params("prev_id", prevId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Playing counterpart of loadSubscribedVideoList, with video_id and both cursor pairs.
     */
    public void loadPlayingSubscribedVideoList(IActivity activity,
                                               long videoId, long prevIdDown, String prevScoreDown,
                                               long prevIdUp, String prevScoreUp,
                                               IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_playing_subscribed_video_list")
                .params("video_id", videoId,
                        "prev_id_down", prevIdDown, "prev_score_down", prevScoreDown,
                        "prev_id_up", prevIdUp, "prev_score_up", prevScoreUp)
                .callback(callBack)
                .execute();
    }

    /**
     * The keyword is sent as given, with no trimming or empty check. Whatever the server does with
     * an empty or null keyword applies unchanged.
     */
    public void searchVideo(IActivity activity, String keyword,
                            long prevId, String prevScore,
                            IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/search_video")
                .params("keyword", keyword,
                        "prev_id", prevId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Playing search sends the keyword together with video_id and both cursor pairs. Callers
     * should reuse the same keyword as the list being played, since nothing here stores it.
     */
    public void searchPlayingVideo(IActivity activity, String keyword,
                                   long videoId, long prevIdDown, String prevScoreDown,
                                   long prevIdUp, String prevScoreUp,
                                   IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/search_playing_video")
                .params("keyword", keyword, "video_id", videoId,
                        "prev_id_down", prevIdDown, "prev_score_down", prevScoreDown,
                        "prev_id_up", prevIdUp, "prev_score_up", prevScoreUp)
                .callback(callBack)
                .execute();
    }

    /**
     * Loads a list under the pending path with one cursor pair and no further filter.
     */
    public void loadPendingVideoList(IActivity activity,
                                     long prevId, String prevScore,
                                     IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_pending_video_list")
                .params("prev_id", prevId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Playing counterpart of loadPendingVideoList, with video_id and both cursor pairs.
     */
    public void loadPlayingPendingVideoList(IActivity activity,
                                            long videoId, long prevIdDown, String prevScoreDown,
                                            long prevIdUp, String prevScoreUp,
                                            IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_playing_pending_video_list")
                .params("video_id", videoId,
                        "prev_id_down", prevIdDown, "prev_score_down", prevScoreDown,
                        "prev_id_up", prevIdUp, "prev_score_up", prevScoreUp)
                .callback(callBack)
                .execute();
    }

    /**
     * Unlike the subscribed-album loader, this takes an explicit ownerId, sent as owner_id, so it
     * can list albums for any owner, not just the default user.
     */
    public void loadCreatedVideoAlbumList(IActivity activity, long ownerId,
                                          long prevId, String prevScore,
                                          IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_created_video_album_list")
                .params("owner_id", ownerId, "prev_id", prevId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Album list scoped only by the attached default user and one cursor pair.
     */
    public void loadSubscribedVideoAlbumList(IActivity activity,
                                             long prevId, String prevScore,
                                             IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_subscribed_video_album_list")
                .params("prev_id", prevId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Album search mirrors searchVideo: the raw keyword plus one cursor pair, on a separate path.
     */
    public void searchVideoAlbum(IActivity activity, String keyword,
                                 long prevId, String prevScore,
                                 IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/search_video_album")
                .params("keyword", keyword,
                        "prev_id", prevId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Pending album list with a single cursor pair, mirroring loadPendingVideoList.
     */
    public void loadPendingVideoAlbumList(IActivity activity,
                                          long prevId, String prevScore,
                                          IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_pending_video_album_list")
                .params("prev_id", prevId, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Fetches one album by id, sent as album_id, with no cursor since it returns a single record.
     */
    public void loadVideoAlbumDetail(IActivity activity, long videoAlbumId,
                                              IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/load_video_album_detail")
                .params("album_id", videoAlbumId)
                .callback(callBack)
                .execute();
    }

    /**
     * Reports one viewing of a video. Eight fields come from the VideoPlayInfo snapshot and
     * totalDurationMls comes from the caller. For example, a 60000 ms video watched from 15000 to
     * 45000 would send total_duration_mls 60000 with play_start_mls 15000 and play_end_mls 45000.
     */
    public void viewVideo(IActivity activity, VideoPlayInfo info,
                          long totalDurationMls, IHttpCallBack callBack) {
        // Only this request calls inMainThread(false). Every other request in the class keeps
        // AuthHttpRequest's default for where its callback runs, so a callback passed here must
        // not assume it can touch views directly.
        new AuthHttpRequest(activity)
                .inMainThread(false)
                .addDefaultUser()
                .url("/video/view_video")
                .params("video_id", info.videoID,
                        "album_id", info.albumID,
                        "album_paid", info.albumPaid,
                        "publisher_id", info.publisherID,
                        "total_duration_mls", totalDurationMls,
                        "play_start_mls", info.playStartMls,
                        "play_end_mls", info.playEndMls,
                        "video_start", info.videoStart,
                        "video_end", info.videoEnd,
                        "page_info", info.pageInfo)
                .callback(callBack)
                .execute();
    }

    /**
     * Sends only video_id and album_id and hands the caller's callback over directly. Unlike
     * collecting, liking changes no cached counters on the self user.
     */
    public void likeVideo(IActivity activity, long videoId, long albumId, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/like_video")
                .params("video_id", videoId,
                        "album_id", albumId)
                .callback(callBack)
                .execute();
    }

    /**
     * Reverses likeVideo on the server. Like it, it leaves the local user record untouched.
     */
    public void cancelLikeVideo(IActivity activity, long videoId, long albumId, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/cancel_like_video")
                .params("video_id", videoId,
                        "album_id", albumId)
                .callback(callBack)
                .execute();
    }

    /**
     * Collecting is one of the wrapped actions: the server reply is intercepted so the self user's
     * collected-video count can be kept in step locally.
     */
    public void collectVideo(IActivity activity, long videoId, long albumId, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/collect_video")
                .params("video_id", videoId,
                        "album_id", albumId)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) throws Exception {
                        // Reads the cached self user at the moment the reply arrives, not when the
                        // request was made.
                        User selfUser = UserProvider.getInstance().getSelfUser();
                        selfUser.getInfo().videoCollectCount++;
                        // Persists the edited user right away, so the stored copy matches the
                        // in-memory one. If putUser throws, the exception leaves onSuccess before
                        // the caller's callback runs.
                        new DatabaseHelper(activity, "huida_250219.db",
                                null, 37).putUser(selfUser);
                        // The caller's callback is optional for the wrapped actions: a null
                        // callback still gets the counter update and the database write.
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Errors skip the counter update entirely, so the local count moves only
                        // when the server reports success.
                        if (callBack != null) {
                            callBack.onError(code, message);
                        }
                    }
                })
                .execute();
    }

    /**
     * Mirror of collectVideo: on success the collected count drops by one, is saved, and the
     * response is then forwarded.
     */
    public void cancelCollectVideo(IActivity activity, long videoId, long albumId, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/cancel_collect_video")
                .params("video_id", videoId,
                        "album_id", albumId)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) throws Exception {
                        User selfUser = UserProvider.getInstance().getSelfUser();
                        // No lower bound is applied: a count of 0 becomes -1 if this succeeds
                        // while the cached value is already zero.
                        selfUser.getInfo().videoCollectCount--;
                        new DatabaseHelper(activity, "huida_250219.db",
                                null, 37).putUser(selfUser);
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (callBack != null) {
                            callBack.onError(code, message);
                        }
                    }
                })
                .execute();
    }

    /**
     * Deletes one of the user's videos with a reason string. The success path shrinks the cached
     * published-video count.
     */
    public void deleteVideo(IActivity activity, long videoId, String reason, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/delete_video")
                .params("video_id", videoId,
                        "reason", reason)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) throws Exception {
                        User selfUser = UserProvider.getInstance().getSelfUser();
                        // Decrements videoCount, the user's published-video total, by exactly one
                        // per successful delete, whatever the reply contains.
                        selfUser.getInfo().videoCount--;
                        new DatabaseHelper(activity, "huida_250219.db",
                                null, 37).putUser(selfUser);
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (callBack != null) {
                            callBack.onError(code, message);
                        }
                    }
                })
                .execute();
    }

    /**
     * Subscribing may cost money: the reply reports a price, which is taken off the cached
     * balance. A broadcast then tells other parts of the app about the change.
     */
    public void subscribeVideoAlbum(IActivity activity, long albumID, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/subscribe_video_album")
                .params("album_id", albumID)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) throws Exception {
                        // JSONObject.getInt throws if price is missing or not numeric. In that
                        // case none of the later steps run: no count change, no save, no broadcast
                        // and no caller callback.
                        int price = response.getInt("price");
                        User selfUser = UserProvider.getInstance().getSelfUser();
                        selfUser.getInfo().albumSubscribeCount++;
                        // For example, a balance of 500 and a price of 120 leave 380, while
                        // albumSubscribeCount goes from 3 to 4. A price of 0 changes only the
                        // count.
                        selfUser.getInfo().paymentBalance -= price;
                        new DatabaseHelper(activity, "huida_250219.db",
                                null, 37).putUser(selfUser);
                        // Subscribe and cancel use the same action string, so one receiver handles
                        // both. It must read album_id and the subscribed flag (true here, false on
                        // cancel) to tell them apart.
                        Intent intent = new Intent("VideoAlbumSubscribed");
                        intent.putExtra("album_id", albumID);
                        intent.putExtra("subscribed", true);
                        activity.sendBroadcast(intent);
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (callBack != null) {
                            callBack.onError(code, message);
                        }
                    }
                })
                .execute();
    }

    /**
     * Cancels an album subscription. On success it lowers the subscribed-album count, saves the
     * user and broadcasts subscribed=false.
     */
    public void cancelSubscribeVideoAlbum(IActivity activity, long albumID, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/cancel_subscribe_video_album")
                .params("album_id", albumID)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) throws Exception {
                        User selfUser = UserProvider.getInstance().getSelfUser();
                        // Only the count moves here. paymentBalance is left as it is, and the
                        // reply is not read for any amount.
                        selfUser.getInfo().albumSubscribeCount--;
                        new DatabaseHelper(activity, "huida_250219.db",
                                null, 37).putUser(selfUser);
                        // The broadcast follows the database write, so a receiver that reloads the
                        // stored user sees the lowered count.
                        Intent intent = new Intent("VideoAlbumSubscribed");
                        intent.putExtra("album_id", albumID);
                        intent.putExtra("subscribed", false);
                        activity.sendBroadcast(intent);
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (callBack != null) {
                            callBack.onError(code, message);
                        }
                    }
                })
                .execute();
    }

    /**
     * Deletes one of the user's albums with a reason string. On success it decrements the cached
     * album total and saves the user before forwarding.
     */
    public void deleteVideoAlbum(IActivity activity, long albumId, String reason, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/delete_video_album")
                .params("album_id", albumId,
                        "reason", reason)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) throws Exception {
                        User selfUser = UserProvider.getInstance().getSelfUser();
                        // Decrements albumCount by one per success, with no floor at zero, just
                        // like the video counters above.
                        selfUser.getInfo().albumCount--;
                        new DatabaseHelper(activity, "huida_250219.db",
                                null, 37).putUser(selfUser);
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (callBack != null) {
                            callBack.onError(code, message);
                        }
                    }
                })
                .execute();
    }

    /**
     * Parameterless fetch of the publishing rules; the callback gets the server reply unchanged.
     */
    public void getVideoPublishRules(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/get_video_publish_rules")
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * Parameterless fetch of the earning rules, built exactly like getVideoPublishRules.
     */
    public void getVideoEarningRules(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/get_video_earning_rules")
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * Parameterless fetch of the membership terms, built like the two rule fetches above.
     */
    public void getVideoMembershipTerms(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/get_video_membership_terms")
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * The boolean pass goes out under the key approved, and message goes out as reason. Nothing
     * here changes local state, so any cached counts stay as they were.
     */
    public void reviewVideo(IActivity activity, long videoId, boolean pass, String message,
                            IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/review_video")
                .params("video_id", videoId,
                        "approved", pass,
                        "reason", message)
                .callback(callBack)
                .execute();
    }

    /**
     * Album counterpart of reviewVideo: album_id, approved and reason, with the caller's callback
     * passed through unwrapped.
     */
    public void reviewVideoAlbum(IActivity activity, long albumId, boolean pass, String message,
                                 IHttpCallBack callBack) {
        new AuthHttpRequest(activity).addDefaultUser()
                .url("/video/review_video_album")
                .params("album_id", albumId,
                        "approved", pass,
                        "reason", message)
                .callback(callBack)
                .execute();
    }
}
