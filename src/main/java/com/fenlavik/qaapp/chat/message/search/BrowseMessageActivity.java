/*
 * Shows a scrollable window of chat history centred on one message, for either a private
 * conversation (type 1) or an article group (type 4), taken from the launching intent. On the
 * first onResume, refresh runs OSS authorization and then, whether it succeeds or fails, asks
 * ChatProvider for the page around the target message. That response sets two paging cursors: one
 * for newer messages below and one for older messages above. As the list scrolls, the adapter
 * calls forwardLoadMore and backwardLoadMore; each request sends only the cursor for its own
 * direction, and its result is appended or prepended. Image taps, likes, quotes and audio events
 * go from the adapter's listeners to helpers that all work on the adapter's shared message list.
 */
package com.fenlavik.qaapp.chat.message.search;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.answer_expert.info.AnswerExpertInfoActivity;
import com.fenlavik.qaapp.chat.message.action.PopRefWindow;
import com.fenlavik.qaapp.chat.message.base.AudioInfo;
import com.fenlavik.qaapp.chat.message.base.ImageInfo;
import com.fenlavik.qaapp.chat.message.base.Message;
import com.fenlavik.qaapp.chat.message.list.MessageAdapter;
import com.fenlavik.qaapp.chat.message.list.MessageRecyclerView;
import com.fenlavik.qaapp.commerce.base.Order;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.image.select.PreviewAlbumActivity;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.oss.download.impl.MessageImageDownloader;
import com.fenlavik.qaapp.utils.AudioPlayer;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseMessageActivity extends IActivity
        implements MessageAdapter.IForwardLoadMessageHandler,
        MessageAdapter.IBackwardMessageLoadHandler,
        MessageAdapter.IOnMessageSizeChangedListener {

    /**
     * Shared ChatProvider instance fetched in the constructor; every network request on this
     * screen goes through it.
     */
    private ChatProvider mChatProvider;

    // data
    private int mConversationType = -1;
    private long mGroupID = -1;
    private long mMessageID = -1;
    /**
     * Anchor score sent only with the first request; onCreate sets it to the target message ID
     * rendered as a string.
     */
    private String mMessageScore = "" + -1;
    /**
     * Cursor for loading newer messages below. After each response a negative ID means nothing
     * more below, and the adapter is told so through setDownExhausted.
     */
    private long mPrevIDDown = 0;
    private String mPrevScoreDown = "" + 0;
    /**
     * Cursor for loading older messages above; backwardLoadMore sends no request while it is
     * negative.
     */
    private long mPrevIDUp = -1;
    private String mPrevScoreUp = "" + -1;
    /**
     * Index of the target message within the first page, as returned by the server, used to scroll
     * it into view.
     */
    private int mPosition = 0;
    /**
     * Stays true until the first onResume, so the initial load runs once and not on every return
     * to this screen.
     */
    private boolean mDataInit = true;

    // component
    private CustomTitleBar mCustomTitleBar;
    private CollideLoadingView mLoadLv;
    private MessageRecyclerView mMessageRecycler;
    private MessageAdapter mMessageAdapter;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;
    private PopRefWindow mPopRefWindow;

    public BrowseMessageActivity() {
        mChatProvider = ChatProvider.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_message);
        // When the base class flag is set, the method returns here without reading extras or
        // building views, so every field keeps its default.
        if (mFinishUponRecycled) {
            return;
        }

        mConversationType = getIntent().getIntExtra("conversation_type", -1);
        mGroupID = getIntent().getLongExtra("group_id", -1);
        mMessageID = getIntent().getLongExtra("message_id", -1);
        // All four cursors start at the target message ID, so the first request is anchored there
        // in both directions; for example, message_id 9001 gives IDs 9001 and scores "9001".
        mMessageScore = "" + mMessageID;
        mPrevIDDown = mMessageID;
        mPrevScoreDown = "" + mMessageID;
        mPrevIDUp = mMessageID;
        mPrevScoreUp = "" + mMessageID;

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("消息记录");

        mMessageAdapter = new MessageAdapter(this, 1);
        // Tap, resend, user long-click and the three order callbacks are left empty here, so those
        // gestures do nothing on this screen.
        mMessageAdapter.setOnMessageClickListener(new MessageAdapter.IOnMessageClickListener() {
            @Override
            public void onTapClick(Message message, int position) {

            }

            @Override
            public void onImageClick(Message message, int position, int imageSrcType) {
                viewImages(message, imageSrcType);
            }

            @Override
            public void onRefClick(Message message, int position) {
                // Shows the quoted message in the popup created at the end of initView.
                mPopRefWindow.show(message);
            }

            @Override
            public void onLikeClick(Message message, int position) {
                changeMessageLikeStatus(message, position);
            }

            @Override
            public void onResendClick(Message message, int position) {

            }

            @Override
            public void onUserClick(Message message, int position) {
                // Opens the sender's profile screen, passing the sender's ID as user_id.
                Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
                intent.putExtra("user_id", message.getUserID());
                startActivity(intent);
            }

            @Override
            public void onUserLongClick(Message message, int position) {

            }

            @Override
            public void onLongClick(Message message, int position, LinearLayout clickView) {
                // Only type-1 messages with non-empty text are copied; any other type, or empty
                // text, makes the long press do nothing.
                if (message.getMsgType() != 1 ||
                        TextUtils.isEmpty(message.getText())) {
                    return;
                }
                ClipboardManager clipboardManager =
                        (ClipboardManager) BrowseMessageActivity.this.getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, message.getText());
                clipboardManager.setPrimaryClip(clipData);
                ToastUtil.toastShortMessage("已复制到剪贴板");
            }

            @Override
            public void onOrderPayClick(Message message, int position, Order order) {

            }

            @Override
            public void onOrderRefundClick(Message message, int position, Order order) {

            }

            @Override
            public void onOrderFavourClick(Message message, int position, Order order) {

            }
        });
        // New-message notifications from the adapter are ignored on this screen.
        mMessageAdapter.setNewReceivedHandler(new MessageAdapter.INewReceivedHandler() {
            @Override
            public void handleNewMessage(int currentPosition, int totalPosition) {

            }
        });
        mMessageAdapter.setStopPlayingAudioHandler(new MessageAdapter.IStopPlayingAudioHandler() {
            @Override
            public void stopPlayingAudio() {
                // Routes the adapter's stop request to this activity's stopPlayingAudio, which
                // walks the whole list.
                BrowseMessageActivity.this.stopPlayingAudio();
            }
        });
        // The activity itself handles paging in both directions and empty-state changes, so these
        // three registrations lead to forwardLoadMore, backwardLoadMore and onSizeChanged.
        mMessageAdapter.setForwardLoadMessageHandler(this);
        mMessageAdapter.setBackwardMessageLoadHandler(this);
        mMessageAdapter.setOnMessageSizeChangedListener(this);

        mMessageRecycler = findViewById(R.id.message_recycler);
        mMessageRecycler.setAdapter(mMessageAdapter);

        mEmptyLl = findViewById(R.id.empty_ll);
        mEmptyTv = findViewById(R.id.empty_tv);
        mEmptyTv.setText("暂无消息");

        mLoadLv = findViewById(R.id.load_lv);

        mPopRefWindow = new PopRefWindow(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded by mDataInit so that coming back from the image preview or a profile screen does
        // not reload and reset the list.
        if (mDataInit) {
            refresh();
            mDataInit = false;
        }
    }

    /**
     * Shows the loading indicator, then runs OSS authorization and loads the first page from both
     * callbacks, so a failed authorization still loads messages; the first-page callbacks hide the
     * indicator.
     */
    public void refresh() {
        startLoadMessageAnimation();
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                browseArticleGroupMessageUponEntering();
            }

            @Override
            public void onGetOssAuthorizationFail() {
                browseArticleGroupMessageUponEntering();
            }
        });
    }

    /**
     * Called by the adapter for newer messages below; like the other loaders, it waits for OSS
     * authorization and proceeds on either outcome.
     */
    @Override
    public void forwardLoadMore() {
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                browseArticleGroupMessageInScrollingDown();
            }

            @Override
            public void onGetOssAuthorizationFail() {
                browseArticleGroupMessageInScrollingDown();
            }
        });
    }

    @Override
    public void backwardLoadMore() {
        // A negative up cursor means the server reported no older messages, so the toast is shown
        // and the adapter's backward loading state is never started.
        if (mPrevIDUp < 0) {
            ToastUtil.toastShortMessage("已经拉取全部消息");
            return;
        }
        // Started before the request; the error callback stops it again.
        mMessageAdapter.startBackwardLoading();
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                browseArticleGroupMessageInScrollingUp();
            }

            @Override
            public void onGetOssAuthorizationFail() {
                browseArticleGroupMessageInScrollingUp();
            }
        });
    }

    /**
     * Loads the first page around the target message, sending the anchor and both cursors, and
     * replaces all of the adapter's data with the result.
     */
    private void browseArticleGroupMessageUponEntering() {
        IHttpCallBack iHttpCallBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject rspObj) throws Exception {
                // The response resets both cursors together; a negative ID marks that direction as
                // exhausted for the adapter.
                mPrevIDDown = rspObj.getLong("prev_id_down");
                mPrevScoreDown = rspObj.getString("prev_score_down");
                mPrevIDUp = rspObj.getLong("prev_id_up");
                mPrevScoreUp = rspObj.getString("prev_score_up");
                mMessageAdapter.setDownExhausted(mPrevIDDown < 0);
                mMessageAdapter.setUpExhausted(mPrevIDUp < 0);
                mPosition = rspObj.getInt("position");
                JSONArray contentArray = rspObj.getJSONArray("data");
                List<Message> messageList = new ArrayList<>();

                for (int i = 0; i < contentArray.length(); i++) {
                    JSONObject jsonObject = contentArray.getJSONObject(i);
                    Message message = new Message().deserialize(jsonObject);
                    messageList.add(message);
                }
                // Applying the page, scrolling to mPosition and hiding the loader all happen after
                // a 500 ms delay; an empty page also shows the empty view.
                BackgroundTasks.getInstance().postDelayed(()->{
                    mMessageAdapter.setDataSource(messageList, true);
                    mMessageRecycler.scrollToPositionWithOffset(mPosition);

                    // 若消息记录为空，则显示空页面
                    if (messageList.size() == 0) {
                        mEmptyLl.setVisibility(View.VISIBLE);
                    }
                    endLoadMessageAnimation();
                }, 500);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // On failure the list is cleared and the empty view is shown at once, while the
                // loader is hidden after the same 500 ms delay.
                mMessageAdapter.setDataSource(new ArrayList<>(), true);
                mEmptyLl.setVisibility(View.VISIBLE);
                BackgroundTasks.getInstance().postDelayed(()-> endLoadMessageAnimation(),500);
            }
        };
        // Only conversation types 1 and 4 issue a request; for any other type nothing is sent and
        // neither callback runs.
        if (mConversationType == 1) {
            mChatProvider.browseC2CPrivateChatMessage(this,
                    mGroupID, mMessageID, mMessageScore, mPrevIDDown, mPrevScoreDown, mPrevIDUp, mPrevScoreUp, iHttpCallBack);
        }
        if (mConversationType == 4) {
            mChatProvider.browseArticleGroupChatMessage(this,
                    1, mGroupID, mMessageID, mMessageScore, mPrevIDDown, mPrevScoreDown, mPrevIDUp, mPrevScoreUp, iHttpCallBack);
        }
    }

    /**
     * Loads messages below the current end. The anchor and the up cursor are sent as -1 and "-1",
     * so only the down cursor drives the request; results are appended in response order, and
     * errors are ignored.
     */
    private void browseArticleGroupMessageInScrollingDown() {
        IHttpCallBack iHttpCallBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject rspObj) throws Exception {
                mPrevIDDown = rspObj.getLong("prev_id_down");
                mPrevScoreDown = rspObj.getString("prev_score_down");
                mMessageAdapter.setDownExhausted(mPrevIDDown < 0);

                JSONArray contentArray = rspObj.getJSONArray("data");
                List<Message> messageList = new ArrayList<>();

                for (int i = 0; i < contentArray.length(); i++) {
                    JSONObject jsonObject = contentArray.getJSONObject(i);
                    Message message = new Message().deserialize(jsonObject);
                    messageList.add(message);
                }
                mMessageAdapter.appendData(messageList);
            }

            @Override
            public void onError(int errCode, String errMsg) {

            }
        };
        if (mConversationType == 1) {
            mChatProvider.browseC2CPrivateChatMessage(this, mGroupID, -1, "-1",
                    mPrevIDDown, mPrevScoreDown, -1, "-1", iHttpCallBack);
        }
        if (mConversationType == 4) {
            mChatProvider.browseArticleGroupChatMessage(this,
                    1, mGroupID, -1, "-1",
                    mPrevIDDown, mPrevScoreDown, -1, "-1", iHttpCallBack);
        }
    }

    /**
     * Loads messages above the current start. The anchor and the down cursor are sent as -1 and
     * "-1", so only the up cursor drives the request.
     */
    private void browseArticleGroupMessageInScrollingUp() {
        IHttpCallBack iHttpCallBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject rspObj) throws Exception {
                mPrevIDUp = rspObj.getLong("prev_id_up");
                mPrevScoreUp = rspObj.getString("prev_score_up");
                mMessageAdapter.setUpExhausted(mPrevIDUp < 0);

                JSONArray contentArray = rspObj.getJSONArray("data");
                List<Message> messageList = new ArrayList<>();

                for (int i = 0; i < contentArray.length(); i++) {
                    JSONObject jsonObject = contentArray.getJSONObject(i);
                    Message message = new Message().deserialize(jsonObject);
                    messageList.add(message);
                }
                // Older messages are inserted at index 0 in response order, and then the adapter
                // is notified with 1 and the number inserted. For example, 20 older messages ahead
                // of 50 give 70, and the former first message moves to index 20.
                mMessageAdapter.getDataSource().addAll(0, messageList);
                mMessageAdapter.notifyDataSourceChanged(1, messageList.size());
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // Only the failure path stops the backward loading state here.
                mMessageAdapter.stopBackwardLoading();
            }
        };
        if (mConversationType == 1) {
            mChatProvider.browseC2CPrivateChatMessage(this, mGroupID,
                    -1, "-1", -1, "-1", mPrevIDUp, mPrevScoreUp, iHttpCallBack);
        }
        if (mConversationType == 4) {
            mChatProvider.browseArticleGroupChatMessage(this,
                    1, mGroupID,
                    -1, "-1", -1, "-1", mPrevIDUp, mPrevScoreUp, iHttpCallBack);
        }
    }

    /**
     * Called by the adapter when its item count changes; any count above zero hides the empty
     * view, and zero shows it.
     */
    @Override
    public void onSizeChanged(int size) {
        if (size > 0) {
            mEmptyLl.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one flat gallery of every image in the loaded list, including images inside quoted
     * messages, and opens the previewer at the tapped image. Both lists stay parallel: for each
     * image, the path and the URL are added at the same index.
     */
    public void viewImages(Message message, int imageSrcType) {
        List<Message> messageList = mMessageAdapter.getDataSource();
        if (messageList == null) {
            return;
        }
        List<String> imagePathList = new ArrayList<>();
        List<String> imageUrlList = new ArrayList<>();
        int imageIndex = -1;
        for(Message item : messageList) {
            // Revoked messages are skipped entirely, including any image in the message they
            // quote.
            if (item.isRevoked()) {
                continue;
            }
            // Only the first image of a type-2 message counts. A stored local path is preferred;
            // otherwise the downloader's local path for the URL is used.
            if (item.getMsgType() == 2 && item.getImageList().size() > 0) {
                ImageInfo tempImageInfo = item.getImageList().get(0);
                String path = TextUtils.isEmpty(tempImageInfo.getPath()) ?
                        new MessageImageDownloader(this, tempImageInfo.getUrl()).getLocalPath() :
                        tempImageInfo.getPath();
                imagePathList.add(path);
                imageUrlList.add(tempImageInfo.getUrl());
                // imageSrcType 0 selects the tapped message's own image. The match compares object
                // references, not contents.
                if (message == item && imageSrcType == 0) {
                    imageIndex = imagePathList.size() - 1;
                }
            }
            if (item.getRefMsg() == null) {
                continue;
            }
            if (item.getRefMsg().getMsgType() == 2 && item.getRefMsg().getImageList().size() > 0) {
                ImageInfo tempImageInfo = item.getRefMsg().getImageList().get(0);
                String path = TextUtils.isEmpty(tempImageInfo.getPath()) ?
                        new MessageImageDownloader(this, tempImageInfo.getUrl()).getLocalPath() :
                        tempImageInfo.getPath();
                imagePathList.add(path);
                imageUrlList.add(tempImageInfo.getUrl());
                // imageSrcType 1 selects the quoted message's image. For example, with A holding
                // an image and B quoting an image, tapping B's quote gives paths [A, B-quote] and
                // index 1.
                if (message == item && imageSrcType == 1) {
                    imageIndex = imagePathList.size() - 1;
                }
            }
        }
        // If the tapped image was not found, for example because the tapped message is revoked, no
        // previewer is opened.
        if (imageIndex < 0) {
            return;
        }
        Intent intent = new Intent(IApplication.getInstance(), PreviewAlbumActivity.class);
        // The same path list is passed as both the full and the ticked list, and the maximum image
        // count equals its size.
        intent.putExtra("image_path_list", (ArrayList<String>) imagePathList);
        intent.putExtra("image_url_list", (ArrayList<String>) imageUrlList);
        intent.putExtra("ticked_image_path_list", (ArrayList<String>) imagePathList);
        intent.putExtra("album_preview_mode", 5);
        intent.putExtra("album_action", 58);
        intent.putExtra("max_image_number", imagePathList.size());
        intent.putExtra("current_image_index", imageIndex);
        startActivityForResult(intent, 6);
    }

    /**
     * Resets the first playing audio clip it finds, whether in a message or in its quoted message,
     * and stops the shared player. Runs on adapter request and on onPause.
     */
    public void stopPlayingAudio() {
        List<Message> messageList = mMessageAdapter.getDataSource();
        if (messageList == null) {
            return;
        }
        for (int i = 0; i < messageList.size(); i++) {
            Message message = messageList.get(i);
            // Only the first audio of a type-3 message is checked.
            if (message.getMsgType() == 3 &&
                    message.getAudioList().size() > 0) {
                AudioInfo audioInfo = message.getAudioList().get(0);

                if (audioInfo.isPlaying()) {
                    audioInfo.setPlaying(false);
                    audioInfo.setProgress(0);
                    // Notifies row i with 3. The break ends the loop, so at most one clip is reset
                    // per call.
                    mMessageAdapter.notifyDataSourceChanged(3, i);
                    AudioPlayer.getInstance().stopPlay();
                    break;
                }
            }
            // Reached when the message's own audio is not playing, so a playing quoted clip in the
            // same row is also found.
            Message refMessage = message.getRefMsg();
            if (refMessage != null &&
                    refMessage.getMsgType() == 3 &&
                    refMessage.getAudioList().size() > 0) {
                AudioInfo audioInfo = refMessage.getAudioList().get(0);
                if (audioInfo.isPlaying()) {
                    audioInfo.setPlaying(false);
                    audioInfo.setProgress(0);
                    mMessageAdapter.notifyDataSourceChanged(3, i);
                    AudioPlayer.getInstance().stopPlay();
                    break;
                }
            }
        }
    }

    /**
     * Sends a like or unlike request for the message and updates the count locally only after the
     * server confirms.
     */
    private void changeMessageLikeStatus(Message message, int position) {
        // Captured before the request, so the success handler toggles from the state the request
        // was chosen for; for example, liked with 5 likes becomes not liked with 4.
        boolean liked = message.isLiked();
        IHttpCallBack iHttpCallBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject rspObj) throws Exception {
                if (liked) {
                    message.setLikeCount(message.getLikeCount() - 1);
                    message.setLiked(false);
                } else {
                    message.setLikeCount(message.getLikeCount() + 1);
                    message.setLiked(true);
                }
                // Refreshes only the row at the position passed by the adapter when the request
                // was made.
                mMessageAdapter.notifyItemChanged(position);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                ToastUtil.toastShortMessage("操作失败：" + errMsg);
            }
        };
        // The endpoint depends on the message's own conversation type; for types other than 1 and
        // 4 no request is sent and the count does not change.
        if (liked) {
            if (message.getConversationType() == 1) {
                mChatProvider.cancelLikeC2CPrivateChatMessage(this,
                        message.getMessageID(), iHttpCallBack);
            }
            if (message.getConversationType() == 4) {
                mChatProvider.cancelLikeArticleGroupChatMessage(this,
                        message.getMessageID(), iHttpCallBack);
            }
        } else {
            if (message.getConversationType() == 1) {
                mChatProvider.likeC2CPrivateChatMessage(this,
                        message.getMessageID(), iHttpCallBack);
            }
            if (message.getConversationType() == 4) {
                mChatProvider.likeArticleGroupChatMessage(this,
                        message.getMessageID(), iHttpCallBack);
            }
        }
    }

    @Override
    protected void onPause() {
        // Stops any playing clip before the activity leaves the foreground, so audio does not
        // continue behind other screens.
        stopPlayingAudio();
        super.onPause();
    }

    private void startLoadMessageAnimation() {
        // The base class network-loading flag is set together with the animation and cleared again
        // in endLoadMessageAnimation.
        setNetworkLoading(true);
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
    }

    private void endLoadMessageAnimation() {
        setNetworkLoading(false);
        mLoadLv.stopAnimate();
        mLoadLv.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        super.finish();
        // Dismissing the quote popup is posted to the UI thread, and the field is then cleared.
        // The null check covers a popup that was never created and repeated finish calls.
        runOnUiThread(() -> {
            if (mPopRefWindow != null) {
                mPopRefWindow.dismiss();
                mPopRefWindow = null;
            }
        });
    }
}
