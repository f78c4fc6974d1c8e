/*
 * Shows one article group's message thread as a read-only list that the server pages out in both
 * directions. Each page request to ChatProvider sends a down cursor and an up cursor, each an ID
 * plus a score string. Every response returns new cursors, which are kept in fields for the next
 * request, and a negative ID marks that direction as exhausted. The reading position is saved to a
 * local database through the cached ArticleGroup record whenever scrolling stops or the user jumps
 * to the top or bottom, so the next visit starts at that message. A bottom bar adds like, collect,
 * reply and share actions for the group, and adapter callbacks lead to image preview, user
 * profiles, text copying and message likes.
 */
package com.fenlavik.qaapp.chat.article_group.info;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.answer_expert.info.AnswerExpertInfoActivity;
import com.fenlavik.qaapp.chat.answer_expert.view.PopShareWindow;
import com.fenlavik.qaapp.chat.article_group.base.ArticleGroup;
import com.fenlavik.qaapp.chat.message.action.PopRefWindow;
import com.fenlavik.qaapp.chat.message.base.AudioInfo;
import com.fenlavik.qaapp.chat.message.base.ImageInfo;
import com.fenlavik.qaapp.chat.message.base.Message;
import com.fenlavik.qaapp.chat.message.list.MessageAdapter;
import com.fenlavik.qaapp.chat.message.list.MessageRecyclerView;
import com.fenlavik.qaapp.commerce.base.Order;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.common.view.pop.PopLoadingWindow;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.image.select.PreviewAlbumActivity;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.oss.download.impl.MessageImageDownloader;
import com.fenlavik.qaapp.utils.AudioPlayer;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.NumberCountUtil;
import com.fenlavik.qaapp.utils.RxViews;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.wxapi.WXApiProvider;
import com.fenlavik.qaapp.wxapi.WXShareInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for the adapter's paging and size callbacks, for the recycler's
 * scroll-stop event and for the share popup's choice; initView registers it for each of these.
 */
public class BrowseArticleGroupActivity extends IActivity implements MessageAdapter.IForwardLoadMessageHandler, MessageAdapter.IBackwardMessageLoadHandler, MessageAdapter.IOnMessageSizeChangedListener, MessageRecyclerView.IOnScrollStopListener, PopShareWindow.IOnShareMethodSelectedListener {

    /**
     * Shared singleton that issues every server request in this screen: paging, group likes and
     * collects, and message likes.
     */
    private ChatProvider mChatProvider = ChatProvider.getInstance();

    private ImageView mBackIv;
    private TextView mTitleTv;
    private TextView mChatTv;
    private ImageView mShareIv;
    private ImageView mMoreIv;
    private RelativeLayout mChatRl;
    private RelativeLayout mLikeRl;
    private ImageView mLikeIv;
    private TextView mLikeCountTv;
    private RelativeLayout mCollectRl;
    private ImageView mCollectIv;
    private TextView mCollectCountTv;
    private RelativeLayout mMsgRl;
    private TextView mMsgCountTv;

    private MessageRecyclerView mMessageRecycler;
    private MessageAdapter mMessageAdapter;

    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;

    private LinearLayout mBottomLl;
    private RelativeLayout mGoTopRl;
    private RelativeLayout mGoBottomRl;

    private PopRefWindow mPopRefWindow;
    private PopLoadingWindow mPopLoadingWindow;
    private PopShareWindow mPopShareWindow;

    private CollideLoadingView mLoadLv;

    private DatabaseHelper mDatabaseHelper;
    /**
     * Server copy of the group, set only once from the first response that contains
     * "article_group". It stays null until then, and every group action returns early while it is
     * null.
     */
    private ArticleGroup mArticleGroup = null;
    /**
     * Local database record for this group, holding the saved locate message ID and the last
     * message ID. It is created on the first visit and written back after every position change.
     */
    private ArticleGroup mGroupCache = null;
    /**
     * Filled from the initial response; the share button refuses to open the share popup while it
     * is null.
     */
    private WXShareInfo mWXShareInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_article_group);

        // When the inherited mFinishUponRecycled flag is set, setup stops right after the layout
        // is inflated, leaving the cursors, database and views uninitialised.
        if(mFinishUponRecycled) {
            return;
        }

        // Falls back to -1 when the intent carries no group ID.
        mGroupID = getIntent().getLongExtra("group_id", -1);
        mDatabaseHelper = new DatabaseHelper(this, "huida_250219.db", null, 37);
        // Returns null the first time this group is opened on the device.
        mGroupCache = mDatabaseHelper.getArticleGroup(mGroupID);
        // Without a saved locate position, browsing starts from the default cursors
        if(mGroupCache == null || mGroupCache.getLocateMsgID() <= 0) {
            // Default cursors: no anchor message, a down cursor of 0/"0" and an up cursor of
            // -1/"-1". goTop sends this same pair to fetch the first page.
            mMessageID = -1;
            mMessageScore = "-1";
            mPrevIDDown = 0;
            mPrevScoreDown = "0";
            mPrevIDUp = -1;
            mPrevScoreUp = "-1";
            // On a first visit an empty record is stored, so later putArticleGroup calls always
            // have a row for this group.
            if(mGroupCache == null) {
                mGroupCache = new ArticleGroup();
                mGroupCache.setGroupID(mGroupID);
                mGroupCache.setLastMsgID(-1);
                mGroupCache.setLocateMsgID(-1);
                mDatabaseHelper.putArticleGroup(mGroupCache);
            }
        } else {
            // All three cursor pairs anchor on the saved message, and each score is that ID
            // written as a string. For example, locate ID 4521 gives 4521 and "4521" for every
            // pair.
            mMessageID = mGroupCache.getLocateMsgID();
            mMessageScore = "" + mGroupCache.getLocateMsgID();
            mPrevIDDown = mGroupCache.getLocateMsgID();
            mPrevScoreDown = "" + mGroupCache.getLocateMsgID();
            mPrevIDUp = mGroupCache.getLocateMsgID();
            mPrevScoreUp = "" + mGroupCache.getLocateMsgID();
        }

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mBackIv = (ImageView)findViewById(R.id.back_iv);
        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitleTv = (TextView)findViewById(R.id.title_tv);
        mTitleTv.setText("帖子详情");

        mChatTv = (TextView)findViewById(R.id.chat_tv);
        mChatTv.setText("回复帖子");

        mMessageAdapter = new MessageAdapter(this, 1);
        mMessageAdapter.setOnMessageClickListener(new MessageAdapter.IOnMessageClickListener() {
            @Override
            public void onImageClick(Message message, int position, int part) {
                viewImages(message, part);
            }

            @Override
            public void onResendClick(Message message, int position) {

            }

            @Override
            public void onUserClick(Message message, int position) {
                Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
                intent.putExtra("user_id", message.getUserID());
                startActivity(intent);
            }

            @Override
            public void onUserLongClick(Message message, int position) {

            }

            @Override
            public void onLongClick(Message message, int position, LinearLayout clickView) {
                if(message.getMsgType() == 1) {
                    if(!TextUtils.isEmpty(message.getText())) {
                        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText(null, message.getText());
                        clipboardManager.setPrimaryClip(clipData);
                        ToastUtil.toastShortMessage("已复制到剪贴板");
                    }
                }
            }

            @Override
            public void onRefClick(Message message, int position) {
                mPopRefWindow.show(message);
            }

            @Override
            public void onLikeClick(Message message, int position) {
                changeMessageLikeStatus(message, position);
            }

            @Override
            public void onTapClick(Message message, int position) {

            }

            @Override
            public void onOrderFavourClick(Message message, int position, Order order) {

            }

            @Override
            public void onOrderRefundClick(Message message, int position, Order order) {

            }

            @Override
            public void onOrderPayClick(Message message, int position, Order order) {

            }
        });
        mMessageAdapter.setNewReceivedHandler(new MessageAdapter.INewReceivedHandler() {
            @Override
            public void handleNewMessage(int start, int end) {

            }
        });
        mMessageAdapter.setStopPlayingAudioHandler(new MessageAdapter.IStopPlayingAudioHandler() {
            @Override
            public void stopPlayingAudio() {
                // Qualified with the activity so that it calls the activity's method rather than
                // recursing into this handler's own stopPlayingAudio.
                BrowseArticleGroupActivity.this.stopPlayingAudio();
            }
        });
        // The adapter then calls back forwardLoadMore, backwardLoadMore and onSizeChanged on this
        // activity.
        mMessageAdapter.setForwardLoadMessageHandler(BrowseArticleGroupActivity.this);
        mMessageAdapter.setBackwardMessageLoadHandler(BrowseArticleGroupActivity.this);
        mMessageAdapter.setOnMessageSizeChangedListener(BrowseArticleGroupActivity.this);
        mMessageRecycler = (MessageRecyclerView)findViewById(R.id.message_recycler);
        mMessageRecycler.setOnScrollStopListener(BrowseArticleGroupActivity.this);
        mMessageRecycler.setAdapter(mMessageAdapter);

        mEmptyLl = (LinearLayout)findViewById(R.id.empty_ll);
        mEmptyTv = (TextView)findViewById(R.id.empty_tv);
        mEmptyTv.setText("暂无消息");
        mLoadLv = (CollideLoadingView)findViewById(R.id.load_lv);

        mBottomLl = (LinearLayout)findViewById(R.id.bottom_ll);
        // The bar stays hidden until the initial response delivers the group, then
        // displayArticleGroupInfo runs and the bar appears 500 ms later.
        mBottomLl.setVisibility(View.INVISIBLE);
        mGoTopRl = (RelativeLayout)findViewById(R.id.go_top_rl);
        // goTop and goBottom also ignore taps on their own while a jump request is in flight,
        // using mNetworkLoading.
        RxViews.clicks(mGoTopRl, 1000, o -> BrowseArticleGroupActivity.this.goTop());
        mGoBottomRl = (RelativeLayout)findViewById(R.id.go_bottom_rl);
        RxViews.clicks(mGoBottomRl, 1000, o -> BrowseArticleGroupActivity.this.goBottom());

        mChatRl = (RelativeLayout)findViewById(R.id.chat_rl);
        // The reply row and the message-count row both open the same group chat.
        RxViews.clicks(mChatRl, 1000, o -> BrowseArticleGroupActivity.this.goChat());
        mLikeRl = (RelativeLayout)findViewById(R.id.like_rl);
        RxViews.clicks(mLikeRl, 1000, o -> BrowseArticleGroupActivity.this.likeOrCancelLikeArticleGroup());
        mCollectRl = (RelativeLayout)findViewById(R.id.collect_rl);
        RxViews.clicks(mCollectRl, 1000, o -> BrowseArticleGroupActivity.this.collectOrCancelCollectArticleGroup());
        mMsgRl = (RelativeLayout)findViewById(R.id.msg_rl);
        RxViews.clicks(mMsgRl, 1000, o -> BrowseArticleGroupActivity.this.goChat());
        mLikeIv = (ImageView)findViewById(R.id.like_iv);
        mLikeCountTv = (TextView)findViewById(R.id.like_count_tv);
        mCollectIv = (ImageView)findViewById(R.id.collect_iv);
        mCollectCountTv = (TextView)findViewById(R.id.collect_count_tv);
        mMsgCountTv = (TextView)findViewById(R.id.msg_count_tv);
        mShareIv = (ImageView)findViewById(R.id.share_iv);
        mShareIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share info arrives only with the initial page, so a tap before that shows a
                // toast instead of the popup.
                if(mWXShareInfo == null) {
                    ToastUtil.toastShortMessage("无法获取分享信息");
                    return;
                }
                // Null-checked because onDestroy clears this popup.
                if(mPopShareWindow != null) {
                    mPopShareWindow.show();
                }
            }
        });
        mMoreIv = (ImageView)findViewById(R.id.more_iv);
        mMoreIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the group has loaded, since the group ID is taken from the
                // server copy.
                if(mArticleGroup == null) {
                    return;
                }
                Intent intent = new Intent(IApplication.getInstance(), ArticleGroupInfoActivity.class);
                intent.putExtra("group_id", mArticleGroup.getGroupID());
                intent.putExtra("enable_browse", false);
                startActivity(intent);
            }
        });

        // The popups are created last; onDestroy dismisses the ref and share popups and nulls
        // them.
        mPopRefWindow = new PopRefWindow(this);
        mPopLoadingWindow = new PopLoadingWindow(this);
        mPopShareWindow = new PopShareWindow(this);
        mPopShareWindow.setOnShareMethodSelectedListener(this);
    }

    /**
     * Makes refresh run only on the first onResume, so coming back from chat, profile or image
     * preview keeps the current list and its cursors.
     */
    private boolean mDataInit = true;
    @Override
    public void onResume() {
        super.onResume();

        if(mDataInit) {
            refresh();
            mDataInit = false;
        }
    }

    /**
     * Opens the chat screen for this group with conversation_id and user_id set to -1 and an empty
     * nickname. It does nothing until the group has loaded.
     */
    private void goChat() {
        if(mArticleGroup == null) {
            return;
        }
        Intent intent = new Intent(IApplication.getInstance(), ChatActivity.class);
        intent.putExtra("conversation_id", -1);
        intent.putExtra("conversation_type", 4);
        intent.putExtra("group_id", mArticleGroup.getGroupID());
        intent.putExtra("group_name", mArticleGroup.getTitle());
        intent.putExtra("user_id", -1);
        intent.putExtra("nickname", "");
        BrowseArticleGroupActivity.this.startActivity(intent);
    }

    /**
     * Starts the loading animation and then runs the initial fetch from either authorization
     * callback, so a failed authorization still loads messages.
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
     * Called by the adapter to fetch the next page below. It has no exhausted check of its own and
     * sends whatever down cursor is stored.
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
        // A negative up cursor means the first message is already in the list, so no request is
        // made and the adapter's backward loading state is never started.
        if(mPrevIDUp < 0) {
            ToastUtil.toastShortMessage("已经拉取全部消息");
            return;
        }
        // Started before the request; the error callback explicitly calls stopBackwardLoading to
        // end it.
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
     * Taken from the intent; -1 when absent.
     */
    private long mGroupID = -1;
    /**
     * Anchor sent only with the initial request; -1 and "-1" mean no anchor.
     */
    private long mMessageID = -1;
    private String mMessageScore = "-1";
    /**
     * Where the next page below starts, replaced from each response; a negative ID means nothing
     * is left below.
     */
    private long mPrevIDDown = 0;
    private String mPrevScoreDown = "0";
    /**
     * Where the next page above starts; a negative ID means the list already reaches the thread's
     * first message.
     */
    private long mPrevIDUp = -1;
    private String mPrevScoreUp = "-1";
    /**
     * Index within the initial page of the message to scroll to, as reported by the server.
     */
    private int mPosition = 0;
    /**
     * ID of the thread's very first message, known only once a response has a negative up cursor.
     * A position at this message is saved as -1 rather than as its ID.
     */
    private long mTopMessageID = -1;
    /**
     * Initial load in request mode 0, sending the anchor and both cursor pairs built in onCreate.
     */
    private void browseArticleGroupMessageUponEntering() {
        IHttpCallBack subscriber = new IHttpCallBack() {
            @Override
            public void onSuccess(final JSONObject response) throws Exception {
                // The null check keeps the first copy of the group. The cache then records the
                // group's last message ID.
                if(response.has("article_group") && mArticleGroup == null) {
                    mArticleGroup = new ArticleGroup().deserialize(response.getJSONObject("article_group"));
                    mGroupCache.setLastMsgID(mArticleGroup.getLastMsgID());
                    mDatabaseHelper.putArticleGroup(mGroupCache);

                    // The group's counts are shown after the same 500 ms delay used for the list.
                    BackgroundTasks.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            displayArticleGroupInfo();
                            mBottomLl.setVisibility(View.VISIBLE);
                        }
                    }, 500);
                }
                // A download of the share image starts as soon as the share info is parsed.
                mWXShareInfo = new WXShareInfo().load(response.getJSONObject("wx_share_info"));
                if(mWXShareInfo != null) {
                    new MessageImageDownloader(BrowseArticleGroupActivity.this, mWXShareInfo.imageUrl).run();
                }
                mPrevIDDown = response.getLong("prev_id_down");
                mPrevScoreDown = response.getString("prev_score_down");
                mPrevIDUp = response.getLong("prev_id_up");
                mPrevScoreUp = response.getString("prev_score_up");
                // The adapter learns which directions are finished from the sign of each new
                // cursor ID.
                mMessageAdapter.setDownExhausted(mPrevIDDown < 0);
                mMessageAdapter.setUpExhausted(mPrevIDUp < 0);
                mPosition = response.getInt("position");
                JSONArray dataArray = response.getJSONArray("data");
                final List<Message> messageList = new ArrayList<Message>();
                for(int i = 0; i < dataArray.length(); i ++) {
                    Message message = new Message().deserialize(dataArray.getJSONObject(i));
                    // The anchor message is flagged only when a saved position exists, so a fresh
                    // open flags nothing. For example, position 7 with saved locate 4521 flags the
                    // eighth message on the page.
                    if((i == mPosition) && (mGroupCache.getLocateMsgID() > 0)) {
                        message.setLocateBrowse(true);
                    }
                    messageList.add(message);
                }
                // When this page already starts at the top of the thread, its first message ID is
                // remembered as mTopMessageID.
                if(mPrevIDUp < 0 && messageList.size() > 0) {
                    mTopMessageID = messageList.get(0).getMessageID();
                }
                // The list is replaced and scrolled to mPosition 500 ms later, together with
                // ending the animation; an empty page shows the empty view.
                BackgroundTasks.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMessageAdapter.setDataSource(messageList, true);
                        mMessageRecycler.scrollToPositionWithOffset(mPosition);
                        if(messageList.size() == 0) {
                            mEmptyLl.setVisibility(View.VISIBLE);
                        }
                        endLoadMessageAnimation();
                    }
                }, 500);
            }

            @Override
            public void onError(int code, String message) {
                // On failure the list is cleared and the empty view is shown, but the animation
                // still ends after the delay so the loading state is reset.
                mMessageAdapter.setDataSource(new ArrayList<Message>(), true);
                mEmptyLl.setVisibility(View.VISIBLE);
                BackgroundTasks.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endLoadMessageAnimation();
                    }
                }, 500);
            }
        };
        mChatProvider.browseArticleGroupChatMessage(BrowseArticleGroupActivity.this, 0,
                mGroupID, mMessageID, mMessageScore,
                mPrevIDDown, mPrevScoreDown, mPrevIDUp, mPrevScoreUp , subscriber);
    }

    /**
     * Downward page in mode 1: only the down cursor is sent, with the anchor and up cursor at -1.
     * Results are appended at the end.
     */
    private void browseArticleGroupMessageInScrollingDown() {
        IHttpCallBack subscriber = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                mPrevIDDown = response.getLong("prev_id_down");
                mPrevScoreDown = response.getString("prev_score_down");
                mMessageAdapter.setDownExhausted(mPrevIDDown < 0);
                JSONArray dataArray = response.getJSONArray("data");
                List<Message> messageList = new ArrayList<Message>();
                for(int i = 0; i < dataArray.length(); i ++) {
                    Message message = new Message().deserialize(dataArray.getJSONObject(i));
                    messageList.add(message);
                }
                mMessageAdapter.appendData(messageList);
            }

            // The cursor is left unchanged on error, so the next forward request asks for the same
            // page again.
            @Override
            public void onError(int code, String message) {

            }
        };
        mChatProvider.browseArticleGroupChatMessage(BrowseArticleGroupActivity.this, 1,
                mGroupID, -1, "-1",
                mPrevIDDown, mPrevScoreDown, -1, "-1", subscriber);
    }

    /**
     * Upward page in mode 1: only the up cursor is sent, with the anchor and down cursor at -1.
     */
    private void browseArticleGroupMessageInScrollingUp() {
        IHttpCallBack subscriber = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                mPrevIDUp = response.getLong("prev_id_up");
                mPrevScoreUp = response.getString("prev_score_up");
                mMessageAdapter.setUpExhausted(mPrevIDUp < 0);
                JSONArray dataArray = response.getJSONArray("data");
                List<Message> messageList = new ArrayList<Message>();
                for(int i = 0; i < dataArray.length(); i ++) {
                    Message message = new Message().deserialize(dataArray.getJSONObject(i));
                    messageList.add(message);
                }
                // A negative up cursor means this page starts at the thread's first message, so
                // its ID becomes mTopMessageID.
                if(mPrevIDUp < 0 && messageList.size() > 0) {
                    mTopMessageID = messageList.get(0).getMessageID();
                }
                // The new page is inserted ahead of the loaded messages in the order the server
                // returned it, and the adapter is told how many items were prepended.
                mMessageAdapter.getDataSource().addAll(0, messageList);
                mMessageAdapter.notifyDataSourceChanged(1, messageList.size());
            }

            @Override
            public void onError(int code, String message) {
                mMessageAdapter.stopBackwardLoading();
            }
        };
        mChatProvider.browseArticleGroupChatMessage(BrowseArticleGroupActivity.this, 1,
                mGroupID, -1, "-1",
                -1, "-1", mPrevIDUp, mPrevScoreUp, subscriber);
    }

    /**
     * Ignored while a jump request is in flight. When the up cursor is exhausted the top is
     * already loaded, so it scrolls locally and clears the saved position 300 ms later.
     */
    private void goTop() {
        if(mNetworkLoading) {
            return;
        }
        if(mPrevIDUp < 0) {
            mMessageRecycler.scrollToPosition(0);
            BackgroundTasks.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateMessageLocateOnGoTop();
                }
            }, 300);
            return;
        }
        // Set before the popup opens so that repeated taps return early; both callbacks clear it.
        mNetworkLoading = true;
        mPopLoadingWindow.displayLoadingText("回到顶部");
        mPopLoadingWindow.startLoading();
        mPopLoadingWindow.show();
        IHttpCallBack subscriber = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                mNetworkLoading = false;
                mPrevIDDown = response.getLong("prev_id_down");
                mPrevScoreDown = response.getString("prev_score_down");
                mPrevIDUp = response.getLong("prev_id_up");
                mPrevScoreUp = response.getString("prev_score_up");
                mMessageAdapter.setDownExhausted(mPrevIDDown < 0);
                mMessageAdapter.setUpExhausted(mPrevIDUp < 0);
                JSONArray dataArray = response.getJSONArray("data");
                List<Message> messageList = new ArrayList<Message>();
                for(int i = 0; i < dataArray.length(); i ++) {
                    Message message = new Message().deserialize(dataArray.getJSONObject(i));
                    messageList.add(message);
                }
                if(mPrevIDUp < 0 && messageList.size() > 0) {
                    mTopMessageID = messageList.get(0).getMessageID();
                }
                // Replaces the whole list, dropping the pages loaded in between. The new cursors
                // restart paging from this first page.
                mMessageAdapter.setDataSource(messageList, true);
                mMessageRecycler.scrollToPosition(0);
                mPopLoadingWindow.dismiss();
                mPopLoadingWindow.endLoading();
                // The saved position is cleared 300 ms after the scroll, through
                // updateMessageLocateOnGoTop.
                BackgroundTasks.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateMessageLocateOnGoTop();
                    }
                }, 300);
            }

            @Override
            public void onError(int code, String message) {
                mNetworkLoading = false;
                mPopLoadingWindow.endLoading();
                // On failure the list and cursors stay as they were, and the popup closes 500 ms
                // after its animation stops.
                BackgroundTasks.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPopLoadingWindow.dismiss();
                    }
                }, 500);
            }
        };
        // A down cursor of 0/"0" with no up cursor asks for the first page, the same pair as the
        // defaults set in onCreate.
        mChatProvider.browseArticleGroupChatMessage(BrowseArticleGroupActivity.this, 1,
                mGroupID, -1, "-1",
                0, "0", -1, "-1", subscriber);
    }

    /**
     * Mirror of goTop. An exhausted down cursor means the bottom is already loaded, so it only
     * scrolls to the end and records the position.
     */
    private void goBottom() {
        if(mNetworkLoading) {
            return;
        }
        if(mPrevIDDown < 0) {
            mMessageRecycler.scrollToEnd();
            BackgroundTasks.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateMessageLocateOnGoBottom();
                }
            }, 300);
            return;
        }
        mNetworkLoading = true;
        mPopLoadingWindow.displayLoadingText("回到底部");
        mPopLoadingWindow.startLoading();
        mPopLoadingWindow.show();
        IHttpCallBack subscriber = new IHttpCallBack() {
            @Override
            public void onSuccess(final JSONObject response) throws Exception {
                mNetworkLoading = false;
                mPrevIDDown = response.getLong("prev_id_down");
                mPrevScoreDown = response.getString("prev_score_down");
                mPrevIDUp = response.getLong("prev_id_up");
                mPrevScoreUp = response.getString("prev_score_up");
                mMessageAdapter.setDownExhausted(mPrevIDDown < 0);
                mMessageAdapter.setUpExhausted(mPrevIDUp < 0);
                JSONArray dataArray = response.getJSONArray("data");
                List<Message> messageList = new ArrayList<Message>();
                for(int i = 0; i < dataArray.length(); i ++) {
                    Message message = new Message().deserialize(dataArray.getJSONObject(i));
                    messageList.add(message);
                }
                if(mPrevIDUp < 0 && messageList.size() > 0) {
                    mTopMessageID = messageList.get(0).getMessageID();
                }
                // Replaces the whole list with the last page; if that page also reaches the first
                // message, mTopMessageID is set just above.
                mMessageAdapter.setDataSource(messageList, true);
                mMessageRecycler.scrollToEnd();
                mPopLoadingWindow.dismiss();
                mPopLoadingWindow.endLoading();
                BackgroundTasks.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateMessageLocateOnGoBottom();
                    }
                }, 300);
            }

            @Override
            public void onError(int code, String message) {
                mNetworkLoading = false;
                mPopLoadingWindow.endLoading();
                BackgroundTasks.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPopLoadingWindow.dismiss();
                    }
                }, 500);
            }
        };
        // An up cursor of 0/"0" with no down cursor asks for the last page of the thread.
        mChatProvider.browseArticleGroupChatMessage(BrowseArticleGroupActivity.this, 1,
                mGroupID, -1, "-1",
                -1, "-1", 0, "0", subscriber);
    }

    /**
     * Storing -1 makes the next onCreate see no saved position (locate <= 0) and start from the
     * default top cursors.
     */
    private void updateMessageLocateOnGoTop() {
        mGroupCache.setLocateMsgID(-1);
        mDatabaseHelper.putArticleGroup(mGroupCache);
    }

    /**
     * Saves the message nearest the first fully visible row. If that row is the thread's first
     * message, or no message is found, -1 is saved so the next visit starts at the top. Example: a
     * nearest message 9001 that is not the top saves 9001, and the next onCreate anchors every
     * cursor at 9001.
     */
    private void updateMessageLocateOnGoBottom() {
        int firstCompletelyVisibleItemPosition = mMessageRecycler.findFirstCompletelyVisibleItemPosition();
        Message messageClosed = mMessageAdapter.getMostClosedItem(firstCompletelyVisibleItemPosition);
        if(messageClosed != null) {
            if(messageClosed.getMessageID() != mTopMessageID) {
                mGroupCache.setLocateMsgID(messageClosed.getMessageID());
            } else {
                mGroupCache.setLocateMsgID(-1);
            }
        } else {
            mGroupCache.setLocateMsgID(-1);
        }
        mDatabaseHelper.putArticleGroup(mGroupCache);
    }

    @Override
    public void onSizeChanged(int size) {
        if(size > 0) {
            mEmptyLl.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the same rule as updateMessageLocateOnGoBottom 200 ms after scrolling stops. When no
     * message is found, the previous locate value is kept and written again unchanged.
     */
    @Override
    public void onScrollStop(final int firstCompletelyVisibleItemPosition, int lastCompletelyVisibleItemPosition) {
        BackgroundTasks.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                Message messageClosed = mMessageAdapter.getMostClosedItem(firstCompletelyVisibleItemPosition);
                if(messageClosed != null) {
                    if(messageClosed.getMessageID() == mTopMessageID) {
                        mGroupCache.setLocateMsgID(-1);
                    } else {
                        mGroupCache.setLocateMsgID(messageClosed.getMessageID());
                    }
                }
                mDatabaseHelper.putArticleGroup(mGroupCache);
            }
        }, 200);
    }

    /**
     * Builds one gallery from every non-revoked message: its own first image, then its referenced
     * message's first image, in list order. part 0 selects the tapped message's own image and part
     * 1 its referenced image. The index counts only images added, so tapping part 1 on a text
     * message quoting an image, between two image messages, opens index 1 of 3.
     */
    public void viewImages(Message message, int part) {
        List<Message> messageList = mMessageAdapter.getDataSource();
        if (messageList == null) {
            return;
        }
        int index = -1;
        int i = 0;
        ArrayList<String> imagePathList = new ArrayList<String>();
        ArrayList<String> imageURLList = new ArrayList<String>();
        for (Message m : messageList) {
            if (m.isRevoked()) {
                continue;
            }
            if (m.getMsgType() == 2 && m.getImageList().size() > 0) {
                ImageInfo image = m.getImageList().get(0);
                // A stored path is preferred; otherwise the downloader's local path for the URL is
                // used.
                imagePathList.add(TextUtils.isEmpty(image.getPath()) ? (new MessageImageDownloader(this,image.getUrl())).getLocalPath() : image.getPath());
                imageURLList.add(image.getUrl());
                if (message == m && part == 0) {
                    index = i;
                }
                i++;
            }
            if (m.getRefMsg() != null && m.getRefMsg().getMsgType() == 2 && m.getRefMsg().getImageList().size() > 0) {
                ImageInfo image = m.getRefMsg().getImageList().get(0);
                imagePathList.add(TextUtils.isEmpty(image.getPath()) ? (new MessageImageDownloader(this,image.getUrl())).getLocalPath() : image.getPath());
                imageURLList.add(image.getUrl());
                if (message == m && part == 1) {
                    index = i;
                }
                i++;
            }
        }
        // Opens nothing when the tapped image was skipped, for example because its message is
        // revoked.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(IApplication.getInstance(), PreviewAlbumActivity.class);
        intent.putExtra("image_path_list", imagePathList);
        intent.putExtra("image_url_list", imageURLList);
        // The same path list is passed as the ticked list, and the maximum count equals the
        // gallery size.
        intent.putExtra("ticked_image_path_list", imagePathList);
        intent.putExtra("album_preview_mode", 5);
        intent.putExtra("album_action", 58);
        intent.putExtra("max_image_number", imagePathList.size());
        intent.putExtra("current_image_index", index);
        startActivityForResult(intent, 6);
    }

    /**
     * Finds the first playing audio, either a type-3 message's own audio or that of its referenced
     * message. It resets that audio's state, refreshes its row and stops the shared player. It
     * returns after the first hit, and the player is not touched when nothing is playing.
     */
    public void stopPlayingAudio() {
        List<Message> messageList = mMessageAdapter.getDataSource();
        if (messageList == null) {
            return;
        }
        for(int index = 0; index < messageList.size(); index ++) {
            Message message = messageList.get(index);
            if(message.getMsgType() == 3 && message.getAudioList().size() > 0) {
                AudioInfo audio = message.getAudioList().get(0);
                if(audio.isPlaying()) {
                    audio.setPlaying(false);
                    audio.setProgress(0);
                    mMessageAdapter.notifyDataSourceChanged(3, index);
                    AudioPlayer.getInstance().stopPlay();
                    return;
                }
            }
            Message refMessage = message.getRefMsg();
            if (refMessage != null && refMessage.getMsgType() == 3 && refMessage.getAudioList().size() > 0) {
                AudioInfo audio = refMessage.getAudioList().get(0);
                if(audio.isPlaying()) {
                    audio.setPlaying(false);
                    audio.setProgress(0);
                    mMessageAdapter.notifyDataSourceChanged(3, index);
                    AudioPlayer.getInstance().stopPlay();
                    return;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause so that audio stops whenever the screen loses focus.
        stopPlayingAudio();
        super.onPause();
    }

    /**
     * Sets the loading state together with the animation; endLoadMessageAnimation clears both.
     */
    private void startLoadMessageAnimation() {
        setNetworkLoading(true);
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
    }

    private void endLoadMessageAnimation() {
        setNetworkLoading(false);
        mLoadLv.stopAnimate();
        mLoadLv.setVisibility(View.GONE);
    }

    /**
     * Counts are formatted by NumberCountUtil, and each icon follows the liked or collected flag
     * of the server copy.
     */
    private void displayArticleGroupInfo() {
        if(mArticleGroup == null) {
            return;
        }
        String likeCountDisplay = NumberCountUtil.formatCount(mArticleGroup.getLikeCount());
        mLikeCountTv.setText(likeCountDisplay);
        if(mArticleGroup.isLiked()) {
            mLikeIv.setBackgroundResource(R.drawable.ar_liked);
        } else {
            mLikeIv.setBackgroundResource(R.drawable.ar_like);
        }
        String collectCountDisplay = NumberCountUtil.formatCount(mArticleGroup.getCollectCount());
        mCollectCountTv.setText(collectCountDisplay);
        if(mArticleGroup.isCollected()) {
            mCollectIv.setBackgroundResource(R.drawable.ar_collected);
        } else {
            mCollectIv.setBackgroundResource(R.drawable.ar_collect);
        }
        String msgCountDisplay = NumberCountUtil.formatCount(mArticleGroup.getMsgCount());
        mMsgCountTv.setText(msgCountDisplay);
    }

    /**
     * Picks the request from the current liked state. On success the local count moves by one and
     * the state flips without re-fetching the group; on error nothing changes.
     */
    private void likeOrCancelLikeArticleGroup() {
        if(mArticleGroup == null) {
            return;
        }
        if(mArticleGroup.isLiked()) {
            mChatProvider.cancelLikeArticleGroup(this, mArticleGroup.getGroupID(), new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject response) throws Exception {
                    mArticleGroup.setLikeCount(mArticleGroup.getLikeCount() - 1);
                    mArticleGroup.setLiked(false);
                    displayArticleGroupInfo();
                    ToastUtil.toastLongMessage("已取消点赞");
                }

                @Override
                public void onError(int code, String message) {
                    ToastUtil.toastShortMessage("操作失败");
                }
            });
        } else {
            mChatProvider.likeArticleGroup(this, mArticleGroup.getGroupID(), new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject response) throws Exception {
                    mArticleGroup.setLikeCount(mArticleGroup.getLikeCount() + 1);
                    mArticleGroup.setLiked(true);
                    displayArticleGroupInfo();
                    ToastUtil.toastLongMessage("已点赞");
                }

                @Override
                public void onError(int code, String message) {
                    ToastUtil.toastShortMessage("操作失败");
                }
            });
        }
    }

    /**
     * Same pattern as liking: the collect count moves by one only after the server confirms, and
     * an error leaves the state as it was.
     */
    private void collectOrCancelCollectArticleGroup() {
        if(mArticleGroup == null) {
            return;
        }
        if(mArticleGroup.isCollected()) {
            mChatProvider.cancelCollectArticleGroup(this, mArticleGroup.getGroupID(), new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject response) throws Exception {
                    mArticleGroup.setCollectCount(mArticleGroup.getCollectCount() - 1);
                    mArticleGroup.setCollected(false);
                    displayArticleGroupInfo();
                    ToastUtil.toastLongMessage("已取消收藏");
                }

                @Override
                public void onError(int code, String message) {
                    ToastUtil.toastShortMessage("操作失败");
                }
            });
        } else {
            mChatProvider.collectArticleGroup(this, mArticleGroup.getGroupID(), new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject response) throws Exception {
                    mArticleGroup.setCollectCount(mArticleGroup.getCollectCount() + 1);
                    mArticleGroup.setCollected(true);
                    displayArticleGroupInfo();
                    ToastUtil.toastLongMessage("已收藏");
                }

                @Override
                public void onError(int code, String message) {
                    ToastUtil.toastShortMessage("操作失败");
                }
            });
        }
    }

    /**
     * The liked state is captured at tap time, so onSuccess flips it relative to that value. Only
     * conversation types 1 and 4 send a request; messages of any other type get no request and no
     * callback. Only the tapped row is refreshed.
     */
    private void changeMessageLikeStatus(final Message message, final int position) {
        final boolean liked = message.isLiked();
        IHttpCallBack subscriber = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                if(liked) {
                    message.setLikeCount(message.getLikeCount() - 1);
                    message.setLiked(false);
                } else {
                    message.setLikeCount(message.getLikeCount() + 1);
                    message.setLiked(true);
                }
                mMessageAdapter.notifyItemChanged(position);
            }

            @Override
            public void onError(int code, String message) {
                ToastUtil.toastShortMessage("操作失败：" + message);
            }
        };
        if (liked) {
            if(message.getConversationType() == 1) {
                mChatProvider.cancelLikeC2CPrivateChatMessage(BrowseArticleGroupActivity.this, message.getMessageID(), subscriber);
            }
            if(message.getConversationType() == 4) {
                mChatProvider.cancelLikeArticleGroupChatMessage(this, message.getMessageID(), subscriber);
            }
        } else {
            if(message.getConversationType() == 1) {
                mChatProvider.likeC2CPrivateChatMessage(BrowseArticleGroupActivity.this, message.getMessageID(), subscriber);
            }
            if(message.getConversationType() == 4) {
                mChatProvider.likeArticleGroupChatMessage(this, message.getMessageID(), subscriber);
            }
        }
    }

    @Override
    public void onFriendsSelected() {
        // Passes the share info fetched with the initial page; the share button already blocks the
        // popup while it is null.
        WXApiProvider.getInstance().share(this, mWXShareInfo, 1);
    }

    @Override
    public void onTimelineSelected() {
        WXApiProvider.getInstance().share(this, mWXShareInfo, 2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses and nulls the popups; the share button's null check depends on this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mPopRefWindow != null) {
                    mPopRefWindow.dismiss();
                    mPopRefWindow = null;
                }
                if(mPopShareWindow != null) {
                    mPopShareWindow.dismiss();
                    mPopShareWindow = null;
                }
            }
        });
    }
}
