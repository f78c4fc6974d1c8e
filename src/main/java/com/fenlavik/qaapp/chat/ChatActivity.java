/*
 * Runs one chat screen, either a one-to-one chat (conversation type 1) or an article group chat
 * (type 4), chosen by ids from the launching Intent. On first window focus it requests storage
 * authorization, fetches the conversation and the first page of messages from ChatProvider, adopts
 * the server's ids and joins the socket group through SocketProvider. Older pages load on demand
 * using the prev_id and prev_score anchor returned by each page. Outgoing messages appear at once
 * under negative local ids. Image and audio messages are uploaded before ChatProvider sends them,
 * and the server id then replaces the local one. Pushed messages arrive through the SocketClient
 * callbacks, are filtered by group and type, checked for duplicates and appended to the adapter's
 * data source list, which sending, loading, revoking and order updates all edit in place.
 */
package com.fenlavik.qaapp.chat;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.brand_push.BrandPushNotificationManager;
import com.fenlavik.qaapp.chat.answer_expert.info.AnswerExpertInfoActivity;
import com.fenlavik.qaapp.chat.article_group.base.ArticleGroup;
import com.fenlavik.qaapp.chat.article_group.info.ArticleGroupInfoActivity;
import com.fenlavik.qaapp.chat.broadcast.CloseChatReceiver;
import com.fenlavik.qaapp.chat.conversation.ContactInfoActivity;
import com.fenlavik.qaapp.chat.conversation.ReportUserActivity;
import com.fenlavik.qaapp.chat.conversation.base.Conversation;
import com.fenlavik.qaapp.chat.conversation.view.InputMessageLayout;
import com.fenlavik.qaapp.chat.message.action.PopMessageActionWindow;
import com.fenlavik.qaapp.chat.message.action.PopRefWindow;
import com.fenlavik.qaapp.chat.message.audio.PopSoundRecordWindow;
import com.fenlavik.qaapp.chat.message.audio.SoundRecordLayout;
import com.fenlavik.qaapp.chat.message.base.AudioInfo;
import com.fenlavik.qaapp.chat.message.base.ImageInfo;
import com.fenlavik.qaapp.chat.message.base.Message;
import com.fenlavik.qaapp.chat.message.list.MessageAdapter;
import com.fenlavik.qaapp.chat.message.list.MessageRecyclerView;
import com.fenlavik.qaapp.chat.socket.ISocketCallback;
import com.fenlavik.qaapp.chat.socket.SocketClient;
import com.fenlavik.qaapp.chat.socket.SocketProvider;
import com.fenlavik.qaapp.commerce.CommerceProvider;
import com.fenlavik.qaapp.commerce.base.Order;
import com.fenlavik.qaapp.commerce.teaching_assistance.TeachingAssistanceListActivity;
import com.fenlavik.qaapp.commerce.teaching_material.TeachingMaterialListActivity;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IActivityManager;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.broadcast.PhoneLoginReceiver;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.data.AppValues;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.image.edit.EditActivity;
import com.fenlavik.qaapp.image.select.PreviewAlbumActivity;
import com.fenlavik.qaapp.image.select.SelectAlbumActivity;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.oss.download.ViewImageDownloader;
import com.fenlavik.qaapp.oss.download.impl.MessageImageDownloader;
import com.fenlavik.qaapp.oss.upload.OssAudioUploader;
import com.fenlavik.qaapp.oss.upload.OssImageUploader;
import com.fenlavik.qaapp.user.base.CurrentAccount;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.utils.AudioPlayer;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.DateTimeUtil;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.SoftKeyboardListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the socket content handler, the socket connect listener and the message action popup
 * listener at once; it registers itself with SocketClient in onCreate and removes itself in
 * onDestroy.
 */
public class ChatActivity extends IActivity implements SocketClient.ISocketContentHandler, SocketClient.IOnSocketConnectListener, PopMessageActionWindow.IOnMessageActionClickListener {
    private CustomTitleBar mCustomTitleBar;
    /**
     * Receives the ChatClosed broadcast; registered in onCreate and unregistered in onDestroy, so
     * it also fires while this screen is paused.
     */
    private CloseChatReceiver mCloseChatReceiver;
    /**
     * Receives the PhoneLogin broadcast, with the same registration lifetime as
     * mCloseChatReceiver.
     */
    private PhoneLoginReceiver mPhoneLoginReceiver;
    private MessageAdapter mMessageAdapter;
    private MessageRecyclerView mMessageRecycler;
    private InputMessageLayout mInputMessageLayout;
    /**
     * Loading animation shown while the chat is being entered, driven by startEnterChatAnimation
     * and endEnterChatAnimation.
     */
    private CollideLoadingView mLoadLv;
    private PopMessageActionWindow mPopMessageActionWindow;
    private PopRefWindow mPopRefWindow;
    private PopSoundRecordWindow mPopSoundRecordWindow;

    /**
     * Local database, read and written only by readArticleGroup to advance an article group's last
     * read message id.
     */
    private DatabaseHelper mDatabaseHelper;
    /**
     * Restores the title two seconds after a typing notice. It is replaced on each status push and
     * ended early when a message arrives.
     */
    private CountDownTimer mInputTimer;
    /**
     * Message whose sender the next send mentions. Every setter here clears mRefMsg when setting
     * it, and the reverse, and both are cleared when a send result comes back.
     */
    private Message mAtMsg;
    /**
     * Copy of the message that the next send quotes. Its id and user id are sent as the reference
     * fields, or -1 each when it is null.
     */
    private Message mRefMsg;
    /**
     * Mention-everyone flag. It lets an empty text pass the send check and is reset after each
     * send result.
     */
    private boolean mAtAll = false;
    /**
     * Conversation returned by the server on entry. It stays null until then, and most socket and
     * input handlers return early while it is null.
     */
    private Conversation mConversation = null;
    /**
     * Starts from the Intent and is overwritten by the server's value on entry and after each
     * successful send. It is -1 when the extra is missing or of an unhandled type.
     */
    private long mConversationID = -1;
    /**
     * Selects which calls are used: 1 uses the C2C private chat calls and 4 the article group
     * calls. With any other value, entering, sending and loading send nothing.
     */
    private int mConversationType = -1;
    private long mGroupID = -1;
    private String mGroupName = "";
    private String mNickname = "";
    /**
     * The other user in a type 1 chat, and the only sender whose typing status changes the title.
     */
    private long mOppositeUserID = -1;
    /**
     * Anchor for loading older pages, taken from each response. A negative value makes
     * loadMessages stop with a toast.
     */
    private long mPrevID = 0;
    /**
     * Second half of the paging anchor, passed back to the server exactly as received.
     */
    private String mPrevScore = "0";
    /**
     * Gates the scroll listener. It is off from the start of a backward load until addMessages has
     * inserted the page or the load fails.
     */
    private boolean mEnableHandleScroll = false;
    /**
     * Source of local message ids. Each locally built message, and each accepted event message
     * without an id, takes the current value and the counter then counts down: -1000, -1001 and so
     * on. These local ids never repeat within one screen.
     */
    private long mSelfMsgCounter = -1000;
    /**
     * Adapter size when the first unseen incoming message arrived while the list was not at its
     * end; -1 when no reminder is pending.
     */
    private int mNewMessagePosition = -1;
    /**
     * Count shown in the new-message reminder; always reset together with mNewMessagePosition.
     */
    private int mNewMessageUnread = 0;
    /**
     * True only between a successful socket join and the next pause, exit or disconnect. While it
     * is true, each accepted push marks the conversation read on the server.
     */
    private boolean mInGroupChat = false;
    /**
     * Set by onChatClosed on a match, so that finish leaves the socket group joined for the other
     * screen.
     */
    private boolean mFinishDueToSameChat = false;
    /**
     * Text carried over from an earlier screen after phone login, restored into the input once the
     * chat loads.
     */
    private String mDraftText = "";
    /**
     * When set from the Intent, the album, camera or recorder action that was interrupted by login
     * resumes 600 ms after the chat loads.
     */
    private boolean mDraftingAlbum = false;
    private boolean mDraftingPhoto = false;
    private boolean mDraftingAudio = false;
    /**
     * Record which action started phone login. onPhoneLogin either forwards one of them to a new
     * screen as a drafting flag or resumes that action here.
     */
    private boolean mLoginFromAlbum = false;
    private boolean mLoginFromPhoto = false;
    private boolean mLoginFromAudio = false;

    /**
     * Process-wide singletons, fetched once per activity instance.
     */
    private AppValues mAppValues = AppValues.getInstance();
    private ChatProvider mChatProvider = ChatProvider.getInstance();
    private CommerceProvider mCommerceProvider = CommerceProvider.getInstance();
    private SocketProvider mSocketProvider = SocketProvider.getInstance();
    private SocketClient mSocketClient = SocketClient.getInstance();
    private CurrentAccount mCurrentAccount = CurrentAccount.getInstance();

    /**
     * Ids are parsed before initView because the title, the action icon and the order button all
     * depend on the conversation type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // A recycled instance returns before any receiver or socket listener is registered.
        // onDestroy checks the same flag and skips unregistering.
        if (mFinishUponRecycled) return;

        // Opens the local database with a fixed file name and schema version.
        mDatabaseHelper = new DatabaseHelper(this, "huida_250219.db", null, 37);

        registerCloseChatReceiver();
        registerPhoneLoginReceiver();

        // Per-user prefixes for uploaded image and audio object keys.
        mImageOssKeyPrefix = "image/message/Message_" + getSelf().getUserID() + "_";
        mAudioOssKeyPrefix = "audio/message/Message_" + getSelf().getUserID() + "_";

        // Each id extra is accepted as a Long, Integer or String; any other type, or a missing
        // extra, gives -1. A non-numeric string makes Long.valueOf throw NumberFormatException.
        if (getIntent().getExtras().get("conversation_id") instanceof Long) {
            mConversationID = (long) getIntent().getExtras().get("conversation_id");
        } else if (getIntent().getExtras().get("conversation_id") instanceof Integer) {
            mConversationID = (long) (int) getIntent().getExtras().get("conversation_id");
        } else if (getIntent().getExtras().get("conversation_id") instanceof String) {
            mConversationID = Long.valueOf((String) getIntent().getExtras().get("conversation_id"));
        } else {
            mConversationID = -1;
        }
        // The conversation type is accepted only as an Integer or a String; a Long extra falls
        // through to -1.
        if (getIntent().getExtras().get("conversation_type") instanceof Integer) {
            mConversationType = (int) getIntent().getExtras().get("conversation_type");
        } else if (getIntent().getExtras().get("conversation_type") instanceof String) {
            mConversationType = Integer.valueOf((String) getIntent().getExtras().get("conversation_type"));
        } else {
            mConversationType = -1;
        }
        if (getIntent().getExtras().get("group_id") instanceof Long) {
            mGroupID = (long) getIntent().getExtras().get("group_id");
        } else if (getIntent().getExtras().get("group_id") instanceof Integer) {
            mGroupID = (long) (int) getIntent().getExtras().get("group_id");
        } else if (getIntent().getExtras().get("group_id") instanceof String) {
            mGroupID = Long.valueOf((String) getIntent().getExtras().get("group_id"));
        } else {
            mGroupID = -1;
        }
        if (getIntent().getExtras().get("user_id") instanceof Long) {
            mOppositeUserID = (long) getIntent().getExtras().get("user_id");
        } else if (getIntent().getExtras().get("user_id") instanceof Integer) {
            mOppositeUserID = (long) (int) getIntent().getExtras().get("user_id");
        } else if (getIntent().getExtras().get("user_id") instanceof String) {
            mOppositeUserID = Long.valueOf((String) getIntent().getExtras().get("user_id"));
        } else {
            mOppositeUserID = -1;
        }
        // getStringExtra returns null for a missing key, which replaces the empty-string defaults.
        // The later checks use TextUtils.isEmpty, which treats null as empty.
        mGroupName = getIntent().getStringExtra("group_name");
        mNickname = getIntent().getStringExtra("nickname");
        mDraftText = getIntent().getStringExtra("draft_text");
        mDraftingAlbum = getIntent().getBooleanExtra("drafting_album", false);
        mDraftingPhoto = getIntent().getBooleanExtra("drafting_photo", false);
        mDraftingAudio = getIntent().getBooleanExtra("drafting_audio", false);

        // Registered before the views exist. The message handlers return early until mConversation
        // is loaded, but handleChatStatus does not wait for it.
        mSocketClient.addSocketContentHandler(this);
        mSocketClient.addOnSocketConnectListener(this);

        initView();
        initNormalLayout();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        // The title and action icon come from the Intent's type. After entry, only a type 1
        // nickname from the server replaces the title.
        if (mConversationType == 1) {
            mCustomTitleBar.setTitle(mNickname);
            mCustomTitleBar.setActionIv(R.drawable.group_more);
        } else if (mConversationType == 4) {
            mCustomTitleBar.setTitle("回复帖子");
            mCustomTitleBar.setActionIv(R.drawable.group_more);
        }
        mCustomTitleBar.enableBack();
        // Opens the contact page for type 1 or the group page for type 4. The button stays
        // disabled until a conversation id above zero is known; the entry and send callbacks
        // enable it.
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            if (mConversationType == 1) {
                if (mOppositeUserID < 0) return;
                Intent intent = new Intent(IApplication.getInstance(), ContactInfoActivity.class);
                intent.putExtra("user_id", mOppositeUserID);
                startActivity(intent);
            }
            if (mConversationType == 4) {
                if (mGroupID <= 0) return;
                Intent intent = new Intent(IApplication.getInstance(), ArticleGroupInfoActivity.class);
                intent.putExtra("group_id", mGroupID);
                intent.putExtra("enable_browse", true);
                startActivity(intent);
            }
        });
        mCustomTitleBar.disableConfirm();

        mMessageAdapter = new MessageAdapter(this, 0);
        mMessageAdapter.setOnMessageClickListener(new MessageAdapter.IOnMessageClickListener() {
            @Override
            public void onUserClick(Message message, int position) {
                Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
                intent.putExtra("user_id", message.getUserID());
                startActivity(intent);
            }

            @Override
            public void onUserLongClick(Message message, int position) {
                // Long-pressing an avatar switches the input to an @-mention of that sender, drops
                // any pending quote and opens the keyboard.
                mRefMsg = null;
                mAtMsg = message;
                mInputMessageLayout.setRefer(null, mAtMsg);
                mInputMessageLayout.showSoftKeyboard();
            }

            @Override
            public void onImageClick(Message message, int position, int part) {
                viewImages(message, part);
            }

            @Override
            public void onRefClick(Message refMessage, int position) {
                mPopRefWindow.show(refMessage);
            }

            @Override
            public void onLikeClick(Message message, int position) {
                changeMessageLikeStatus(message, position);
            }

            @Override
            public void onLongClick(Message message, int position, LinearLayout messageLayout) {
                // Revoke is offered only for the user's own messages sent less than 300000 ms
                // (five minutes) ago, and quoting only once the conversation is loaded. The popup
                // is anchored to the message's on-screen bounds, and nothing shows if the layout
                // is null.
                Rect rect = new Rect();
                if (messageLayout != null) {
                    messageLayout.getGlobalVisibleRect(rect);
                    message.setReferEnabled(mConversation != null);
                    message.setRevokeEnabled(message.isSelf() && System.currentTimeMillis() - message.getSendTimeMls() < 300000L);
                    mPopMessageActionWindow.show(message, position, rect);
                }
            }

            @Override
            public void onTapClick(Message message, int position) {
                mInputMessageLayout.hideSoftKeyboard();
            }

            @Override
            public void onResendClick(Message message, int position) {
                // Resending marks the item as sending and calls sendMessage, which sends the media
                // back to the uploader if the earlier upload failed.
                message.setSending(true);
                mMessageAdapter.notifyDataSourceChanged(3, position - 1);
                sendMessage(message);
            }

            @Override
            public void onOrderPayClick(Message message, int position, Order order) {
                // Paying needs no other network action running, the current user as buyer, and an
                // order that is unpaid, unrefunded and at status 0.
                if (mNetworkLoading) return;
                if (order.getBuyerID() != getSelf().getUserID()) return;
                if (order.isPaid() || order.isRefunded() || order.getStatus() != 0) return;
                mPopActionDialog.show("确认付款吗？", "确认", getResources().getColor(R.color.neg_red), () -> {
                    mNetworkLoading = true;
                    mCommerceProvider.payOrder(ChatActivity.this, order.getOrderID(), new IHttpCallBack() {
                        @Override
                        public void onSuccess(JSONObject data) throws Exception {
                            mNetworkLoading = false;
                            // After success this message's order is updated locally.
                            // handleOrderMessage then copies that Order object into every listed
                            // order message with the same order id.
                            if (message.getOrder() != null) {
                                message.getOrder().setPaid(true);
                                message.getOrder().setStatus(1);
                            }
                            handleOrderMessage(message);
                        }

                        @Override
                        public void onError(int code, String msg) {
                            mNetworkLoading = false;
                            ToastUtil.toastLongMessage("付款失败，" + msg);
                        }
                    });
                });
            }

            @Override
            public void onOrderRefundClick(Message message, int position, Order order) {
                // Refunding uses the same guards as paying, except that the current user must be
                // the seller. Success sets refunded and status 2.
                if (mNetworkLoading) return;
                if (order.getSellerID() != getSelf().getUserID()) return;
                if (order.isPaid() || order.isRefunded() || order.getStatus() != 0) return;
                mPopActionDialog.show("确认退款吗？", "确认", getResources().getColor(R.color.neg_red), () -> {
                    mNetworkLoading = true;
                    mCommerceProvider.refundOrder(ChatActivity.this, order.getOrderID(), new IHttpCallBack() {
                        @Override
                        public void onSuccess(JSONObject data) throws Exception {
                            mNetworkLoading = false;
                            if (message.getOrder() != null) {
                                message.getOrder().setRefunded(true);
                                message.getOrder().setStatus(2);
                            }
                            handleOrderMessage(message);
                        }

                        @Override
                        public void onError(int code, String msg) {
                            mNetworkLoading = false;
                            ToastUtil.toastLongMessage("退款失败，" + msg);
                        }
                    });
                });
            }

            @Override
            public void onOrderFavourClick(Message message, int position, Order order) {
                // A positive rating needs only the buyer and an order not yet rated; payment
                // status is not checked.
                if (mNetworkLoading) return;
                if (order.getBuyerID() != getSelf().getUserID()) return;
                if (order.isFavoured()) return;
                mPopActionDialog.show("确认给好评吗？", "确认", getResources().getColor(R.color.neg_red), () -> {
                    mNetworkLoading = true;
                    mCommerceProvider.favourOrder(ChatActivity.this, order.getOrderID(), new IHttpCallBack() {
                        @Override
                        public void onSuccess(JSONObject data) throws Exception {
                            mNetworkLoading = false;
                            if (message.getOrder() != null) {
                                message.getOrder().setFavoured(true);
                            }
                            handleOrderMessage(message);
                        }

                        @Override
                        public void onError(int code, String msg) {
                            mNetworkLoading = false;
                            ToastUtil.toastLongMessage("好评失败，" + msg);
                        }
                    });
                });
            }
        });
        mMessageAdapter.setNewReceivedHandler((unreadNumber, newReceivedCount) -> {
        });
        mMessageAdapter.setStopPlayingAudioHandler(() -> stopPlayingAudio());
        // When the adapter asks for older messages, the previous page is loaded without scrolling
        // to the end.
        mMessageAdapter.setBackwardMessageLoadHandler(() -> loadMessages(false));
        mMessageRecycler = findViewById(R.id.message_recycler);
        mMessageRecycler.setAdapter(mMessageAdapter);
        // Once the last visible item reaches the recorded marker, the reminder is cleared. For
        // example, with the marker at 11, scrolling until item 11 is visible hides it.
        mMessageRecycler.setOnScrollListener((scrollState, lastVisibleItemPosition) -> {
            if (!mEnableHandleScroll) return;
            if (lastVisibleItemPosition >= mNewMessagePosition) {
                mNewMessagePosition = -1;
                mNewMessageUnread = 0;
                mInputMessageLayout.hideRemind();
            }
        });
        // The list and the input stay invisible until the chat info arrives and the 600 ms delay
        // in onWindowFocusChanged has passed.
        mMessageRecycler.setVisibility(View.INVISIBLE);
        mPopSoundRecordWindow = new PopSoundRecordWindow(this);
        mPopSoundRecordWindow.setOnRecordStatusChangeListener(new SoundRecordLayout.IOnRecordStatusChangeListener() {
            @Override
            public void onRecordReady(String soundPath, int duration, boolean sent) {
                // Only a recording finished with sent true closes the window and is sent; other
                // results are ignored here.
                if (sent) {
                    mPopSoundRecordWindow.dismiss();
                    String path = soundPath;
                    int mDuration = duration;
                    sendAudioMessage(path, mDuration);
                }
            }

            @Override
            public void onRecordStatusChanged(int recordStatus) {
            }
        });
        mInputMessageLayout = findViewById(R.id.input_message_layout);
        mInputMessageLayout.setVisibility(View.INVISIBLE);
        // The order creation entries in the input panel are offered only in one-to-one chats.
        if (mConversationType == 1) {
            mInputMessageLayout.enableCreateOrder();
        } else {
            mInputMessageLayout.disableCreateOrder();
        }
        mInputMessageLayout.setOnInputMessageLayoutClickListener(new InputMessageLayout.IOnInputMessageLayoutClickListener() {
            @Override
            public void onAudioClick() {
                // Users who are not logged in go to phone login first. mLoginFromAudio makes the
                // recorder open once login is done.
                if (!getSelf().getAccount().logged) {
                    mLoginFromAudio = true;
                    startNumberAuth();
                } else {
                    // When the check returns false, recording can start later from
                    // onRequestPermissionsResult once every permission requested with code 80 is
                    // granted.
                    if (checkSoundPermission()) {
                        startRecordAudio();
                    }
                }
            }

            @Override
            public void onRemindClick() {
                smoothScrollToEnd();
                mNewMessagePosition = -1;
                mNewMessageUnread = 0;
                mInputMessageLayout.hideRemind();
            }

            @Override
            public void onClearReferClick() {
                mInputMessageLayout.setRefer(null, null);
                mRefMsg = null;
                mAtMsg = null;
            }

            @Override
            public void onSendMessageExec(String message) {
                // An empty text is accepted only when it carries an @-mention or mention-all.
                if (TextUtils.isEmpty(message) && mAtMsg == null && !mAtAll) {
                    ToastUtil.toastShortMessage("内容不能为空");
                    return;
                }
                if (!getSelf().getAccount().logged) {
                    // Login starts only after the keyboard has finished hiding. The typed text
                    // stays in the input and onPhoneLogin hands it over.
                    mInputMessageLayout.hideSoftKeyboard(new SoftKeyboardListener() {
                        @Override
                        public void onShow() {
                        }

                        @Override
                        public void onHide() {
                            startNumberAuth();
                        }
                    });
                    return;
                }
                sendTextMessage(message);
            }

            @Override
            public void onInputChanged() {
                // Every text change reports typing over the socket without any throttling.
                // handleChatStatus in this class shows such reports for two seconds each.
                reportInputting();
            }

            @Override
            public void onFuncPanelOpened() {
                smoothScrollToEnd();
            }

            @Override
            public void onAlbumClick() {
                if (!getSelf().getAccount().logged) {
                    mLoginFromAlbum = true;
                    startNumberAuth();
                } else {
                    checkAlbumPermission();
                }
            }

            @Override
            public void onPhotoClick() {
                if (!getSelf().getAccount().logged) {
                    mLoginFromPhoto = true;
                    startNumberAuth();
                } else {
                    checkCapturePermission();
                }
            }

            @Override
            public void onCreateTeachingAssistanceOrderClick() {
                // The order list pages receive this chat's user and conversation ids.
                Intent intent = new Intent(IApplication.getInstance(), TeachingAssistanceListActivity.class);
                intent.putExtra("user_id", mOppositeUserID);
                intent.putExtra("nickname", mNickname);
                intent.putExtra("conversation_id", mConversationID);
                intent.putExtra("action_type", 2);
                startActivity(intent);
            }

            @Override
            public void onCreateTeachingMaterialOrderClick() {
                Intent intent = new Intent(IApplication.getInstance(), TeachingMaterialListActivity.class);
                intent.putExtra("user_id", mOppositeUserID);
                intent.putExtra("conversation_id", mConversationID);
                intent.putExtra("action_type", 2);
                startActivity(intent);
            }
        });
        mPopMessageActionWindow = new PopMessageActionWindow(this);
        mPopMessageActionWindow.setOnMessageActionClickListener(this);
        mPopRefWindow = new PopRefWindow(this);
        mLoadLv = findViewById(R.id.load_lv);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // mEnter, from the base activity, lets this block run only once. It is cleared at the end
        // whatever the conversation type, so later focus changes do nothing here.
        if (hasFocus && mEnter) {
            final IHttpCallBack callBack = new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject data) throws Exception {
                    // The server's conversation replaces the Intent values field by field, but
                    // only with positive ids and non-empty names; a missing field keeps the
                    // Intent's value.
                    mConversation = new Conversation().deserialize(data.getJSONObject("conversation"));

                    // 频道相关的所有信息，以服务器返回的Conversation为准
                    if (mConversation.getConversationID() > 0) {
                        mConversationID = mConversation.getConversationID();
                    }
                    if (mConversation.getConversationType() > 0) {
                        mConversationType = mConversation.getConversationType();
                    }
                    if (mConversation.getGroupID() > 0) {
                        mGroupID = mConversation.getGroupID();
                    }
                    if (!TextUtils.isEmpty(mConversation.getGroupName())) {
                        mGroupName = mConversation.getGroupName();
                    }
                    if (mConversation.getOppositeUserID() > 0) {
                        mOppositeUserID = mConversation.getOppositeUserID();
                    }
                    if (!TextUtils.isEmpty(mConversation.getNickname())) {
                        mNickname = mConversation.getNickname();
                    }

                    // 进入频道
                    enterGroupChat();

                    // 对方用户信息
                    if (data.has("opposite_user")) {
                        // Statuses 1 and 2 each get their own icon; every other status shows the
                        // third icon.
                        JSONObject oppositeUserObject = data.getJSONObject("opposite_user");
                        User.Info oppositeUserInfo = new User.Info().deserialize(oppositeUserObject);
                        if (oppositeUserInfo.currentStatus == 1) {
                            mCustomTitleBar.setTitleIcon(R.drawable.expert_busy);
                        } else if (oppositeUserInfo.currentStatus == 2) {
                            mCustomTitleBar.setTitleIcon(R.drawable.expert_rest);
                        } else {
                            mCustomTitleBar.setTitleIcon(R.drawable.expert_idle);
                        }
                    }

                    // Title actions are enabled only once the conversation exists on the server
                    // with an id above zero. For a new chat this happens after the first
                    // successful send.
                    if (mConversation.getConversationID() > 0) {
                        mCustomTitleBar.enableConfirm();
                        mCustomTitleBar.enableAction();
                    }
                    if (mConversationType == 1 && !TextUtils.isEmpty(mNickname)) {
                        mCustomTitleBar.setTitle(mNickname);
                    }

                    // 锚定消息
                    mPrevID = data.getLong("prev_id");
                    // This anchor pair is where the first backward load continues.
                    mPrevScore = data.getString("prev_score");

                    // 增加草稿
                    mInputMessageLayout.requestInputFocus();
                    // The draft is restored and the keyboard opened only when non-empty draft text
                    // came in the Intent.
                    if (!TextUtils.isEmpty(mDraftText)) {
                        mInputMessageLayout.setCurrentText(mDraftText);
                        mInputMessageLayout.showSoftKeyboard();
                    }

                    // 显示消息列表
                    mInputMessageLayout.setVisibility(View.INVISIBLE);
                    // The first page goes through the same addMessages path as older pages: it is
                    // prepended to the empty list and scrolled to the end after 400 ms.
                    JSONArray messageList = data.getJSONArray("message_list");
                    addMessages(messageList, true);

                    // After 600 ms the input and the list become visible and at most one
                    // carried-over action resumes, in the order album, camera, audio. Exceptions
                    // here are printed, not thrown.
                    BackgroundTasks.getInstance().postDelayed(() -> {
                        try {
                            mInputMessageLayout.setVisibility(View.VISIBLE);
                            if (mDraftingAlbum) {
                                checkAlbumPermission();
                            } else if (mDraftingPhoto) {
                                checkCapturePermission();
                            } else if (mDraftingAudio) {
                                if (checkSoundPermission()) {
                                    startRecordAudio();
                                }
                            }

                            endEnterChatAnimation();
                            mMessageRecycler.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 600);

                    // 通知同一会话的其它聊天页关闭
                    Intent intent = new Intent("ChatClosed");
                    // setPackage keeps the broadcast inside this app. This screen receives it too,
                    // and onChatClosed returns early because this screen is then the current
                    // activity.
                    intent.setPackage(getPackageName());
                    intent.putExtra("conversation_id", mConversationID);
                    intent.putExtra("conversation_type", mConversationType);
                    intent.putExtra("group_id", mGroupID);
                    sendBroadcast(intent);
                    // The chat's notification is cleared once the chat has loaded, and again on
                    // every resume.
                    clearCurrentGroupNotification();
                }

                @Override
                public void onError(int code, String msg) {
                    // On failure only the loading animation stops; the list and the input remain
                    // invisible.
                    endEnterChatAnimation();
                }
            };

            // Only types 1 and 4 load anything. Storage authorization is requested first, and the
            // chat info is fetched whether that succeeds or fails.
            if (mConversationType == 1 || mConversationType == 4) {
                startEnterChatAnimation();

                // 1. 初始化Oss连接
                OssProvider.getInstance().runOss(this, new OssStsCallBack() {
                    @Override
                    public void onGetOssAuthorizationSucc() {
                        getChatInfo(callBack);
                    }

                    @Override
                    public void onGetOssAuthorizationFail() {
                        getChatInfo(callBack);
                    }
                });
            }
            mEnter = false;
        }
    }

    /**
     * Picks the entry request by type and starts the loading animation, which the caller has
     * already started.
     */
    private void getChatInfo(IHttpCallBack callBack) {
        if (mConversationType == 1) {
            startEnterChatAnimation();
            mChatProvider.enterC2CPrivateChat(this, mConversationID, mGroupID, mOppositeUserID, callBack);
        }
        if (mConversationType == 4) {
            startEnterChatAnimation();
            mChatProvider.enterArticleGroupChat(this, mConversationID, mGroupID, callBack);
        }
    }

    /**
     * Exposes the current group id, which can change once the server's conversation or a send
     * reply arrives.
     */
    public long getGroupID() {
        return mGroupID;
    }

    /**
     * The notification id is the group id narrowed to int. Nothing is cleared when no group id is
     * known, and errors from the manager are only printed.
     */
    private void clearCurrentGroupNotification() {
        if (mGroupID > 0) {
            try {
                BrandPushNotificationManager.getInstance().clearNotification((int) mGroupID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores msgId as the group's last read message only when it is larger, so calls with older
     * ids never move it back. Groups missing from the database are skipped.
     */
    private void readArticleGroup(long msgId) {
        ArticleGroup articleGroup = mDatabaseHelper.getArticleGroup(mGroupID);
        if (articleGroup != null && articleGroup.getLastMsgID() < msgId) {
            articleGroup.setLastMsgID(msgId);
            mDatabaseHelper.putArticleGroup(articleGroup);
        }
    }

    /**
     * Keyboard changes are ignored until the conversation loads. After that, the input rises by
     * the keyboard height and the list scrolls to the end after 100 ms.
     */
    @Override
    protected void onSoftKeyboardOpened(int height) {
        super.onSoftKeyboardOpened(height);
        if (mConversation == null) return;
        mInputMessageLayout.moveUp(height);
        smoothScrollToEnd();
    }

    @Override
    protected void onSoftKeyboardClosed(int height) {
        super.onSoftKeyboardClosed(height);
        if (mConversation == null) return;
        mInputMessageLayout.moveDown();
    }

    /**
     * Pairs with endEnterChatAnimation; both also switch the base class's network-loading state
     * through setNetworkLoading.
     */
    private void startEnterChatAnimation() {
        setNetworkLoading(true);
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
    }

    private void endEnterChatAnimation() {
        setNetworkLoading(false);
        mLoadLv.stopAnimate();
        mLoadLv.setVisibility(View.GONE);
    }

    /**
     * Builds the message locally with the next negative id, appends it, schedules a scroll, then
     * sends it. sendMessage finds the item again with indexOf on the adapter list.
     */
    private void sendTextMessage(String text) {
        Message msg = new Message();
        determineMyMessageInfo(msg);
        msg.setMessageID(mSelfMsgCounter);
        msg.setUserID(getSelf().getUserID());
        // Requires mConversation; the input that leads here stays invisible until the conversation
        // has loaded.
        msg.setConversationID(mConversation.getConversationID());
        msg.setConversationType(mConversation.getConversationType());
        msg.setGroupID(mGroupID);
        msg.setMsgType(1);
        msg.setText(text);
        // The quote and mention fields fall back to -1 ids and an empty nickname when none is
        // pending.
        msg.setRefMsgID(mRefMsg != null ? mRefMsg.getMessageID() : -1);
        msg.setRefUserID(mRefMsg != null ? mRefMsg.getUserID() : -1);
        msg.setRefMsg(mRefMsg);
        msg.setAtUserID(mAtMsg != null ? mAtMsg.getUserID() : -1);
        msg.setAtUserNickname(mAtMsg != null ? mAtMsg.getNickname() : "");
        msg.setAtAll(mAtAll);
        msg.setSendTimeMls(System.currentTimeMillis());
        msg.setSendTime(DateTimeUtil.getMessageTimeStr(System.currentTimeMillis()));
        msg.setSending(true);
        msg.setRevokeEnabled(true);
        mMessageAdapter.getDataSource().add(msg);
        mMessageAdapter.notifyDataSourceChanged(2, 1);
        smoothScrollToEnd(400);
        // Decremented only after the id is assigned, so the next local message gets the next lower
        // value.
        mSelfMsgCounter--;
        sendMessage(msg);
    }

    private void sendImageMessage(String imagePath) {
        // inJustDecodeBounds reads only the image size, not the pixels. The width and height are
        // stored in the ImageInfo before the upload.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // Starts with the local path and an empty remote key; the key is filled in once the upload
        // succeeds.
        ImageInfo imageInfo = new ImageInfo(imagePath, "", options.outWidth, options.outHeight);
        Message msg = new Message();
        determineMyMessageInfo(msg);
        msg.setMessageID(mSelfMsgCounter);
        msg.setUserID(getSelf().getUserID());
        msg.setConversationID(mConversation.getConversationID());
        msg.setConversationType(mConversation.getConversationType());
        msg.setGroupID(mGroupID);
        msg.setMsgType(2);
        msg.getImageList().add(imageInfo);
        msg.setRefMsgID(mRefMsg != null ? mRefMsg.getMessageID() : -1);
        msg.setRefUserID(mRefMsg != null ? mRefMsg.getUserID() : -1);
        msg.setRefMsg(mRefMsg);
        msg.setAtUserID(mAtMsg != null ? mAtMsg.getUserID() : -1);
        msg.setAtUserNickname(mAtMsg != null ? mAtMsg.getNickname() : "");
        msg.setAtAll(mAtAll);
        msg.setSendTimeMls(System.currentTimeMillis());
        msg.setSendTime(DateTimeUtil.getMessageTimeStr(System.currentTimeMillis()));
        msg.setSending(true);
        msg.setRevokeEnabled(true);
        mMessageAdapter.getDataSource().add(msg);
        mMessageAdapter.notifyDataSourceChanged(2, 1);
        smoothScrollToEnd(400);
        mSelfMsgCounter--;
        // Images are uploaded before sending, and sendMessage is called from the upload's success
        // callback.
        uploadImage(msg);
    }

    private void uploadImage(Message msg) {
        // Only the first image is uploaded. A message without images, or without a local path, is
        // left as it is.
        if (msg == null || msg.getImageList().size() == 0) return;
        final ImageInfo imageInfo = msg.getImageList().get(0);
        if (TextUtils.isEmpty(imageInfo.getPath())) return;
        // The object key is generated from the current time and part index 0.
        final String objectKey = generateImageOssKey(System.currentTimeMillis(), 0);
        new OssImageUploader(this, imageInfo.getPath(), objectKey).setImageUploadListener(new OssImageUploader.IImageUploadListener() {
            @Override
            public void onImageUploadStart() {

            }

            @Override
            public void onImageUploadProgress(long currentSize, long totalSize) {

            }

            @Override
            public void onImageUploadSuccess(int width, int height) {
                // Replaces the ImageInfo with one that carries the uploaded object key and the
                // size decoded before the upload.
                ImageInfo info = new ImageInfo(imageInfo.getPath(), objectKey, imageInfo.getWidth(), imageInfo.getHeight());
                msg.getImageList().clear();
                msg.getImageList().add(info);
                msg.setImageUploaded(true);
                // sendMessage now passes its upload check, because the image is marked uploaded.
                sendMessage(msg);
            }

            @Override
            public void onImageUploadFail() {
                // On failure the item is marked failed and not uploaded, so a resend uploads
                // again. It is redrawn only if it is still in the list.
                msg.setSending(false);
                msg.setSendFail(true);
                msg.setImageUploaded(false);
                int position = mMessageAdapter.getDataSource().indexOf(msg);
                if (position < 0) return;
                mMessageAdapter.notifyDataSourceChanged(3, position);
            }
        }).run();
    }

    private void sendAudioMessage(String audioPath, int duration) {
        // Starts with an empty remote key, the local recording path and the recorded duration.
        AudioInfo audioInfo = new AudioInfo("", audioPath, duration);
        Message msg = new Message();
        determineMyMessageInfo(msg);
        msg.setMessageID(mSelfMsgCounter);
        msg.setUserID(getSelf().getUserID());
        msg.setConversationID(mConversation.getConversationID());
        msg.setConversationType(mConversation.getConversationType());
        msg.setGroupID(mGroupID);
        msg.setMsgType(3);
        msg.getAudioList().add(audioInfo);
        msg.setRefMsgID(mRefMsg != null ? mRefMsg.getMessageID() : -1);
        msg.setRefUserID(mRefMsg != null ? mRefMsg.getUserID() : -1);
        msg.setRefMsg(mRefMsg);
        msg.setAtUserID(mAtMsg != null ? mAtMsg.getUserID() : -1);
        msg.setAtUserNickname(mAtMsg != null ? mAtMsg.getNickname() : "");
        msg.setAtAll(mAtAll);
        msg.setSendTimeMls(System.currentTimeMillis());
        msg.setSendTime(DateTimeUtil.getMessageTimeStr(System.currentTimeMillis()));
        msg.setSending(true);
        msg.setRevokeEnabled(true);
        mMessageAdapter.getDataSource().add(msg);
        mMessageAdapter.notifyDataSourceChanged(2, 1);
        smoothScrollToEnd(400);
        mSelfMsgCounter--;
        uploadAudio(msg);
    }

    /**
     * Same flow as uploadImage for the message's first audio clip: upload, then sendMessage on
     * success, or mark the item failed.
     */
    private void uploadAudio(Message msg) {
        if (msg == null || msg.getAudioList().size() == 0) return;
        final AudioInfo audioInfo = msg.getAudioList().get(0);
        if (TextUtils.isEmpty(audioInfo.getPath())) return;
        final String objectKey = generateAudioOssKey(System.currentTimeMillis(), 0);
        new OssAudioUploader(this, audioInfo.getPath(), objectKey).setAudioUploadListener(new OssAudioUploader.IAudioUploadListener() {
            @Override
            public void onAudioUploadStart() {

            }

            @Override
            public void onAudioUploadProgress(long currentSize, long totalSize) {

            }

            @Override
            public void onAudioUploadSuccess() {
                // Rebuilt with the uploaded object key, keeping the local path and the duration.
                AudioInfo info = new AudioInfo(objectKey, audioInfo.getPath(), audioInfo.getDuration());
                msg.getAudioList().clear();
                msg.getAudioList().add(info);
                msg.setAudioUploaded(true);
                sendMessage(msg);
            }

            @Override
            public void onAudioUploadFail() {
                msg.setSending(false);
                msg.setSendFail(true);
                msg.setAudioUploaded(false);
                int position = mMessageAdapter.getDataSource().indexOf(msg);
                if (position < 0) return;
                mMessageAdapter.notifyDataSourceChanged(3, position);
            }
        }).run();
    }

    /**
     * Fills the sender fields of a local message. When the conversation does not exist yet
     * (negative id) and the role is 0, a type 1 chat gives the message role 1 and a type 4 chat
     * gives it role 9. sendMessage still sends the conversation's own role.
     */
    private void determineMyMessageInfo(Message msg) {
        int userRole = mConversation.getUserRole();
        if (mConversation.getConversationType() == 1) {
            if (mConversation.getConversationID() < 0 && mConversation.getUserRole() == 0) {
                userRole = 1;
            }
        }
        if (mConversation.getConversationType() == 4) {
            if (mConversation.getConversationID() < 0 && mConversation.getUserRole() == 0) {
                userRole = 9;
            }
        }
        msg.setUserRole(userRole);
        // Own messages use the fixed label 我 ("me") instead of the account nickname.
        msg.setNickname("我");
        msg.setFaceUrl(getSelf().getInfo().faceUrl);
        msg.setAnonymous(false);
    }

    /**
     * Works only on items still in the adapter list. The position found here is reused by both
     * callbacks, so it refers to the list as it was when the send started.
     */
    private void sendMessage(Message msg) {
        final int position = mMessageAdapter.getDataSource().indexOf(msg);
        if (position < 0) return;
        // Media that is not yet uploaded goes back to the uploader, whose success path calls
        // sendMessage again; resend retries a failed upload this way.
        if (msg.getMsgType() == 2 && !msg.isImageUploaded()) {
            uploadImage(msg);
            return;
        }
        if (msg.getMsgType() == 3 && !msg.isAudioUploaded()) {
            uploadAudio(msg);
            return;
        }
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data) throws Exception {
                // On success the input loses its text and any quote or mention.
                mInputMessageLayout.setRefer(null, null);
                mInputMessageLayout.setCurrentText("");

                // The server id replaces the local negative id, so later revokes, likes and
                // duplicate checks use the real id.
                long msgID = data.getLong("message_id");
                msg.setMessageID(msgID);
                msg.setSending(false);
                msg.setSendFail(false);
                mMessageAdapter.notifyDataSourceChanged(3, position);
                mRefMsg = null;
                mAtMsg = null;
                mAtAll = false;

                // The reply may create the conversation, so its ids and role are copied into both
                // the fields and mConversation.
                if (mConversationType == 1 || mConversationType == 4) {
                    mConversationID = data.getLong("conversation_id");
                    mConversation.setConversationID(mConversationID);
                    mGroupID = data.getLong("group_id");
                    mConversation.setGroupID(mGroupID);
                    int userRole = data.getInt("user_role");
                    mConversation.setUserRole(userRole);
                }
                if (mConversationType == 1) {
                    mOppositeUserID = data.getLong("opposite_user_id");
                    mConversation.setOppositeUserID(mOppositeUserID);
                }
                if (mConversation.getConversationID() > 0) {
                    mCustomTitleBar.enableConfirm();
                    mCustomTitleBar.enableAction();
                }

                // 进入群聊
                if (data.optBoolean("chat_created", false)) {
                    // The socket group can only be joined now, because enterGroupChat returns
                    // early while the conversation id is not positive or the role is 0.
                    enterGroupChat();
                }

                if (mConversationType == 4) {
                    // Records the sent message as the group's latest read message in the local
                    // database.
                    readArticleGroup(msg.getMessageID());
                }
            }

            @Override
            public void onError(int code, String errorMsg) {
                // The input shows the quote and mention again with its text emptied. The failed
                // item keeps its own reference ids, which a resend reuses.
                mInputMessageLayout.setRefer(mRefMsg, mAtMsg);
                mInputMessageLayout.setCurrentText("");
                msg.setSending(false);
                msg.setSendFail(true);
                mMessageAdapter.notifyDataSourceChanged(3, position);
                mRefMsg = null;
                mAtMsg = null;
                mAtAll = false;
            }
        };

        // Both calls send the conversation's current role and this device's id. handleMessage
        // compares that device id to skip this device's own text, image and audio messages.
        if (mConversationType == 1) {
            mChatProvider.sendC2CPrivateChatMessage(this, mOppositeUserID, mConversation.getConversationID(), mGroupID, mConversation.getUserRole(),
                    msg.getMsgType(), msg.getText(), msg.getImageListStr(), msg.getAudioListStr(), msg.getRefMsgID(), msg.getRefUserID(),
                    msg.getAtUserID(), mCurrentAccount.getDeviceID(), callBack);
        }
        if (mConversationType == 4) {
            mChatProvider.sendArticleGroupChatMessage(this, mConversation.getConversationID(), mGroupID, mConversation.getUserRole(),
                    msg.getMsgType(), msg.getText(), msg.getImageListStr(), msg.getAudioListStr(), msg.getRefMsgID(), msg.getRefUserID(),
                    msg.getAtUserID(), msg.isAtAll(), mCurrentAccount.getDeviceID(), callBack);
        }
    }

    /**
     * A negative anchor means there is nothing older to fetch. Otherwise the adapter shows its
     * loading state and the fetch starts after storage authorization, whether that succeeds or
     * fails.
     */
    private void loadMessages(boolean scrollToEnd) {
        if (mPrevID < 0) {
            ToastUtil.toastShortMessage("已经拉取全部消息");
            return;
        }
        mEnableHandleScroll = false;
        mMessageAdapter.startBackwardLoading();

        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadMoreMessages(scrollToEnd);
            }

            @Override
            public void onGetOssAuthorizationFail() {
                loadMoreMessages(scrollToEnd);
            }
        });
    }

    private void loadMoreMessages(boolean scrollToEnd) {
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data) throws Exception {
                // Each page returns the anchor for the next older page.
                mPrevID = data.getLong("prev_id");
                mPrevScore = data.getString("prev_score");

                JSONArray messages = data.getJSONArray("data");
                // The page is prepended by addMessages. scrollToEnd is false for loads the adapter
                // asks for, so no scroll to the end is scheduled.
                addMessages(messages, scrollToEnd);
            }

            @Override
            public void onError(int code, String msg) {
                // On failure the scroll gate reopens and the adapter leaves its loading state.
                mEnableHandleScroll = true;
                mMessageAdapter.stopBackwardLoading();
            }
        };
        if (mConversationType == 1) {
            mChatProvider.loadC2CPrivateChatMessageList(this, mGroupID, mPrevID, mPrevScore, callBack);
        }
        if (mConversationType == 4) {
            mChatProvider.loadArticleGroupChatMessageList(this, mGroupID, mPrevID, mPrevScore, callBack);
        }
    }

    /**
     * Deserializes the array, drops event messages that handleEventMessage rejects, reverses the
     * block, removes items already listed and prepends the rest. For example, [m9, m8, m7] with m8
     * already listed becomes [m7, m8, m9], and then [m7, m9] is inserted at index 0.
     */
    private void addMessages(JSONArray messages, boolean scrollToEnd) throws Exception {
        List<Message> dataSource = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject messageJson = messages.getJSONObject(i);
            Message msg = new Message().deserialize(messageJson);
            // Type 32 items are kept only when handleEventMessage accepts them; it also gives
            // accepted items without an id a local id.
            if (msg.getMsgType() == 32) {
                if (handleEventMessage(msg)) {
                    dataSource.add(msg);
                }
            } else {
                dataSource.add(msg);
            }

            // Only element 0 of the array marks the article group read, even when that item was
            // filtered out.
            if (i == 0) {
                if (mConversationType == 4) {
                    readArticleGroup(msg.getMessageID());
                }
            }
        }
        Collections.reverse(dataSource);
        // Walks backwards so that removing index i does not shift items not yet checked. Each item
        // is compared by message id with the whole adapter list.
        for (int i = dataSource.size() - 1; i >= 0; i--) {
            boolean exist = false;
            for (Message msg : mMessageAdapter.getDataSource()) {
                if (dataSource.get(i).getMessageID() == msg.getMessageID()) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                dataSource.remove(i);
            }
        }
        // The remaining block goes in at index 0, and the adapter is notified with mode 1 and the
        // inserted count.
        mMessageAdapter.getDataSource().addAll(0, dataSource);
        mMessageAdapter.notifyDataSourceChanged(1, dataSource.size());
        // Scroll handling resumes only after the insertion.
        mEnableHandleScroll = true;
        if (scrollToEnd) {
            scrollToEnd();
        }
    }

    /**
     * The like state is read before the request and flipped only on success, with the count moved
     * by one. Conversation types other than 1 and 4 send nothing.
     */
    private void changeMessageLikeStatus(Message message, int position) {
        boolean isCurrentLiked = message.isLiked();
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data) throws Exception {
                if (isCurrentLiked) {
                    message.setLikeCount(message.getLikeCount() - 1);
                    message.setLiked(false);
                } else {
                    message.setLikeCount(message.getLikeCount() + 1);
                    message.setLiked(true);
                }
                mMessageAdapter.notifyItemChanged(position);
            }

            @Override
            public void onError(int code, String msg) {
                ToastUtil.toastShortMessage("操作失败：" + msg);
            }
        };

        if (isCurrentLiked) {
            if (message.getConversationType() == 1) {
                mChatProvider.cancelLikeC2CPrivateChatMessage(this, message.getMessageID(), callBack);
            }
            if (message.getConversationType() == 4) {
                mChatProvider.cancelLikeArticleGroupChatMessage(this, message.getMessageID(), callBack);
            }
        } else {
            if (message.getConversationType() == 1) {
                mChatProvider.likeC2CPrivateChatMessage(this, message.getMessageID(), callBack);
            }
            if (message.getConversationType() == 4) {
                mChatProvider.likeArticleGroupChatMessage(this, message.getMessageID(), callBack);
            }
        }
    }

    /**
     * Opens the album picker limited to one image, for result with request code 2.
     */
    @Override
    public void startSelectAlbum() {
        Intent intent = new Intent(IApplication.getInstance(), SelectAlbumActivity.class);
        intent.putExtra("album_nav", 66);
        intent.putExtra("album_action", 59);
        intent.putExtra("max_image_number", 1);
        intent.putExtra("image_type", -1);
        intent.putExtra("ticked_image_path_list", (ArrayList<String>) mTickedImagePaths);
        startActivityForResult(intent, 2);
    }

    /**
     * The captured photo is opened in the editor for result with request code 4, the same code
     * that onActionImageEdit uses.
     */
    @Override
    protected void onPhotoCaptured(String path) {
        super.onPhotoCaptured(path);
        Intent intent = new Intent(IApplication.getInstance(), EditActivity.class);
        intent.putExtra("raw_image_path", path);
        intent.putExtra("image_type", -1);
        startActivityForResult(intent, 4);
    }

    @Override
    protected void onAlbumSelected(List<String> imagePathList) {
        super.onAlbumSelected(imagePathList);
        // Only the first selected image is sent; a null or empty list sends nothing.
        if (imagePathList == null || imagePathList.size() == 0) return;
        sendImageMessage(imagePathList.get(0));
    }

    @Override
    protected void onAlbumClipped(String imagePath) {
        super.onAlbumClipped(imagePath);
        if (imagePath == null) return;
        sendImageMessage(imagePath);
    }

    @Override
    protected void onPhotoEdited(String imagePath) {
        super.onPhotoEdited(imagePath);
        sendImageMessage(imagePath);
    }

    @Override
    protected void onPhotoClipped(String imagePath) {
        super.onPhotoClipped(imagePath);
        sendImageMessage(imagePath);
    }

    /**
     * The keyboard is hidden first, and the recording window appears 100 ms later.
     */
    private void startRecordAudio() {
        mInputMessageLayout.hideSoftKeyboard();
        BackgroundTasks.getInstance().postDelayed(() -> mPopSoundRecordWindow.show(), 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 80 is handled. Recording starts only if every result is granted; an
        // empty result array counts as denied, which Android reports when the request is
        // interrupted.
        if (requestCode == 80) {
            boolean privileged = true;
            if (grantResults.length > 0) {
                for (int result: grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        privileged = false;
                        break;
                    }
                }
            } else {
                privileged = false;
            }
            if (privileged) {
                startRecordAudio();
            } else {
                ToastUtil.toastShortMessage("部分权限未开，可能无法发送语音");
            }
        }
    }

    @Override
    public void handleConversation(Conversation conversation) {
        checkAndHandleDeletedConversation(conversation);
    }

    @Override
    public void handleConversationList(List<Conversation> conversationList) {
        for (Conversation conversation : conversationList) {
            checkAndHandleDeletedConversation(conversation);
        }
    }

    /**
     * Pushes for another group or type are ignored. So are all pushes before the conversation
     * exists on the server, or while the role is 0.
     */
    @Override
    public void handleMessage(Message message) {
        if (message.getGroupID() != mGroupID) return;
        if (message.getConversationType() != mConversationType) return;
        if (mConversation == null) return;
        if (mConversation.getConversationID() <= 0) return;
        if (mConversation.getUserRole() == 0) return;

        // 阅读消息
        if (mInGroupChat) {
            // While joined, each accepted push marks the whole conversation read on the server;
            // the null callback ignores the result.
            mChatProvider.readConversation(this, mConversation.getConversationID(), null);
        }
        // Article groups also record this message as the latest read one in the local database.
        if (mConversationType == 4) {
            readArticleGroup(message.getMessageID());
        }

        // 处理系统消息
        if (message.getMsgType() == 32 && !handleEventMessage(message)) {
            // Event messages that handleEventMessage rejects stop here; accepted ones continue and
            // are shown.
            return;
        }
        // An order message updates every listed card of the same order and is then also appended
        // as a new item.
        if (message.getMsgType() == 10) {
            handleOrderMessage(message);
        }
        // A revoke push only marks existing items and is never shown itself.
        if (message.getMsgType() == 21) {
            handleRevokeMessage(message);
            return;
        }

        // 表现普通消息
        if (message.isSelf()) {
            // The user's own event messages are never appended from a push.
            if (message.getMsgType() == 32) {
                return;
            }
            // Own text, image and audio messages from this device are already listed as local
            // items, so the pushed copy is dropped. Those sent from another device of the account
            // are shown.
            if (message.getMsgType() == 1 || message.getMsgType() == 2
                    || message.getMsgType() == 3) {
                if (message.getDeviceID().equals(mCurrentAccount.getDeviceID())) {
                    return;
                }
            }
        }
        // Duplicates are found by comparing with every listed item through Message.equalsTo.
        boolean exist = false;
        for (Message msg : mMessageAdapter.getDataSource()) {
            if (message.equalsTo(msg)) {
                exist = true;
                break;
            }
        }
        if (exist) return;

        // Appends on the UI thread, then plays the notification sound and vibrates for 100 ms.
        addMessage(message);
        alertMessage();

        // A new message ends the typing notice at once by running the timer's onFinish, which
        // restores the nickname title.
        BackgroundTasks.getInstance().runOnUiThread(() -> {
            if (mInputTimer != null) {
                mInputTimer.onFinish();
                mInputTimer = null;
            }
        });
    }

    /**
     * Batch form of handleMessage. The conversation checks come first, then the group and type
     * filters apply to each item.
     */
    @Override
    public void handleMessageList(List<Message> messageList) {
        if (mConversation == null) return;
        if (mConversation.getConversationID() <= 0) return;
        if (mConversation.getUserRole() == 0) return;

        // 阅读消息
        if (mInGroupChat) {
            mChatProvider.readConversation(this, mConversation.getConversationID(), null);
        }
        // The article group read mark uses the last element of the raw list, before any filtering.
        if (mConversationType == 4 && messageList.size() > 0) {
            readArticleGroup(messageList.get(messageList.size() - 1).getMessageID());
        }

        // 处理系统消息
        List<Message> appendedMsgList = new ArrayList<>();
        // Revokes are collected and applied only after the new items have been queued for
        // appending on the UI thread. A revoke for a message in the same batch still only finds
        // items already in the list.
        List<Message> revokeMsgList = new ArrayList<>();
        for (Message message : messageList) {
            if (message.getGroupID() != mGroupID) continue;
            if (message.getConversationType() != mConversationType) continue;
            if (message.getMsgType() == 32 && !handleEventMessage(message)) continue;
            if (message.getMsgType() == 10) {
                handleOrderMessage(message);
            }
            if (message.getMsgType() == 21) {
                revokeMsgList.add(message);
                continue;
            }

            // 表现普通消息
            if (message.isSelf()) {
                if (message.getMsgType() == 32) {
                    continue;
                }
                if (message.getMsgType() == 1 || message.getMsgType() == 2
                        || message.getMsgType() == 3) {
                    if (message.getDeviceID().equals(mCurrentAccount.getDeviceID())) {
                        continue;
                    }
                }
            }
            boolean exist = false;
            for (Message msg : mMessageAdapter.getDataSource()) {
                if (message.equalsTo(msg)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                appendedMsgList.add(message);
            }
        }

        // Unlike handleMessage, a batch plays no sound and does not end the typing notice.
        if (appendedMsgList.size() > 0) {
            addMessageList(appendedMsgList);
        }
        if (revokeMsgList.size() > 0) {
            for (Message message : revokeMsgList) {
                handleRevokeMessage(message);
            }
        }
    }

    /**
     * Rejects an event message that has a positive role and comes from a positive user id other
     * than the current user. Accepted messages with a negative id get the next local id, so
     * duplicate checks by id can tell them apart.
     */
    private boolean handleEventMessage(Message message) {
        if (message.getUserRole() > 0 && message.getUserID() > 0 && message.getUserID() != getSelf().getUserID()) {
            return false;
        }
        if (message.getMessageID() < 0) {
            message.setMessageID(mSelfMsgCounter);
            mSelfMsgCounter--;
        }
        return true;
    }

    /**
     * Marks every item with this message id as revoked, and also any item whose quoted copy has
     * this id, then redraws each changed position. The revoke message carries the target's id as
     * its own message id.
     */
    private void handleRevokeMessage(Message message) {
        for (int i = 0; i < mMessageAdapter.getDataSource().size(); i++) {
            Message msg = mMessageAdapter.getDataSource().get(i);
            boolean refresh = false;
            if (msg.getMessageID() == message.getMessageID()) {
                msg.setRevoked(true);
                refresh = true;
            }
            if (msg.getRefMsg() != null && msg.getRefMsg().getMessageID() == message.getMessageID()) {
                msg.getRefMsg().setRevoked(true);
                refresh = true;
            }
            if (refresh) {
                mMessageAdapter.notifyDataSourceChanged(3, i);
            }
        }
    }

    /**
     * Skips messages without an order or with a negative order id. Otherwise it puts the same
     * Order object into every listed type 10 message with a matching order id.
     */
    private void handleOrderMessage(Message message) {
        if (message.getOrder() == null) return;
        if (message.getOrderID() < 0) return;
        for (int i = 0; i < mMessageAdapter.getDataSource().size(); i++) {
            Message msg = mMessageAdapter.getDataSource().get(i);
            if (msg.getMsgType() == 10 && msg.getOrderID() == message.getOrderID()) {
                msg.setOrder(message.getOrder());
                mMessageAdapter.notifyDataSourceChanged(3, i);
            }
        }
    }

    private void checkAndHandleDeletedConversation(Conversation conversation) {
    }

    /**
     * Posted to the UI thread, where the adapter list is changed. If the list was at its end it
     * follows the new item; otherwise the reminder count grows.
     */
    private void addMessage(Message message) {
        runOnUiThread(() -> {
            if (mMessageAdapter == null) return;
            mMessageAdapter.getDataSource().add(message);
            mMessageAdapter.notifyDataSourceChanged(2, 1);
            if (mMessageRecycler.isCurrentScrolledToEnd()) {
                smoothScrollToEnd(400);
                mNewMessagePosition = -1;
                mNewMessageUnread = 0;
                mInputMessageLayout.hideRemind();
            } else {
                // Only the first unseen message sets the marker; later ones just raise the count.
                // For example, with 10 items the new one makes the size 11, so the marker becomes
                // 11.
                if (mNewMessagePosition < 0) {
                    mNewMessagePosition = mMessageAdapter.getDataSource().size();
                }
                mNewMessageUnread++;
                mInputMessageLayout.showRemind(mNewMessageUnread);
            }
        });
    }

    /**
     * Works like addMessage for a batch; the unread count grows by the batch size.
     */
    private void addMessageList(List<Message> messageList) {
        runOnUiThread(() -> {
            if (mMessageAdapter == null) return;
            mMessageAdapter.getDataSource().addAll(messageList);
            mMessageAdapter.notifyDataSourceChanged(2, messageList.size());
            if (mMessageRecycler.isCurrentScrolledToEnd()) {
                smoothScrollToEnd(400);
                mNewMessagePosition = -1;
                mNewMessageUnread = 0;
                mInputMessageLayout.hideRemind();
            } else {
                if (mNewMessagePosition < 0) {
                    mNewMessagePosition = mMessageAdapter.getDataSource().size();
                }
                // The unread count grows by the number of items appended, for example from 2 to 5
                // for a batch of three.
                mNewMessageUnread += messageList.size();
                mInputMessageLayout.showRemind(mNewMessageUnread);
            }
        });
    }

    /**
     * Plays the default notification sound and vibrates for 100 ms. Any exception, such as a null
     * ringtone, is swallowed.
     */
    private void alertMessage() {
        try {
            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(this, notificationUri);
            ringtone.play();
            Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(100);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows the typing notice only for the other user of this chat, in the same group and
     * conversation type.
     */
    @Override
    public void handleChatStatus(boolean inputting, long userID, long groupID, int conversationType) {
        if (userID != mOppositeUserID) return;
        if (groupID != mGroupID) return;
        if (conversationType != mConversationType) return;
        BackgroundTasks.getInstance().runOnUiThread(() -> {
            try {
                // Each report cancels the previous timer and starts a new two-second one with
                // ticks every second that do nothing. When it ends, the title returns to the
                // nickname.
                mCustomTitleBar.setTitle("对方正在输入...");
                if (mInputTimer != null) {
                    mInputTimer.cancel();
                    mInputTimer = null;
                }
                // 2秒后恢复标题
                mInputTimer = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        try {
                            BackgroundTasks.getInstance().runOnUiThread(() -> {
                                mCustomTitleBar.setTitle(mNickname);
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                mInputTimer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * After a reconnect the group is rejoined one second later. enterGroupChat sends nothing until
     * the conversation has loaded.
     */
    @Override
    public void onSocketConnected() {
        BackgroundTasks.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                enterGroupChat();
            }
        }, 1000);
    }

    /**
     * Stops read marking until the next successful join.
     */
    @Override
    public void onSocketDisconnected() {
        mInGroupChat = false;
    }

    /**
     * Copies the message text to the clipboard as plain text with a null label.
     */
    @Override
    public void onActionCopyClick(Message message, int position) {
        mPopMessageActionWindow.dismiss();
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, message.getText()));
        ToastUtil.toastShortMessage("已复制到剪贴板");
    }

    /**
     * Needs a loaded conversation. It switches to mention mode and clears any quote and
     * mention-all.
     */
    @Override
    public void onActionAtClick(Message message, int position) {
        mPopMessageActionWindow.dismiss();
        if (mConversation == null) return;
        mAtAll = false;
        mRefMsg = null;
        mAtMsg = message;
        mInputMessageLayout.setRefer(null, mAtMsg);
        mInputMessageLayout.showSoftKeyboard();
    }

    /**
     * Keeps a clone of the message as the quote. If cloning throws, no quote is set but the input
     * still opens.
     */
    @Override
    public void onActionRefClick(Message message, int position) {
        mPopMessageActionWindow.dismiss();
        if (mConversation == null) return;
        try {
            mRefMsg = message.clone();
        } catch (Exception e) {
            e.printStackTrace();
            mRefMsg = null;
        }
        mAtAll = false;
        mAtMsg = null;
        mInputMessageLayout.setRefer(mRefMsg, null);
        mInputMessageLayout.showSoftKeyboard();
    }

    /**
     * The loading flag blocks overlapping requests and is set only for types 1 and 4. On success
     * the item at position - 1 is redrawn, the same offset that resend uses.
     */
    @Override
    public void onActionRevokeClick(Message message, int position) {
        mPopMessageActionWindow.dismiss();
        if (mNetworkLoading) return;
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data) throws Exception {
                ToastUtil.toastShortMessage("撤回成功");
                message.setRevoked(true);
                mMessageAdapter.notifyDataSourceChanged(3, position - 1);
                mNetworkLoading = false;
            }

            @Override
            public void onError(int code, String msg) {
                mNetworkLoading = false;
            }
        };

        if (mConversationType == 1) {
            mNetworkLoading = true;
            mChatProvider.revokeC22PrivateChatMessage(this, mConversation.getConversationID(), mGroupID, message.getMessageID(), callBack);
        }
        if (mConversationType == 4) {
            mNetworkLoading = true;
            mChatProvider.revokeArticleGroupChatMessage(this, mConversation.getConversationID(), mGroupID, message.getMessageID(), callBack);
        }
    }

    /**
     * Opens the report page with the message's own user, conversation, group and message ids
     * rather than the screen's fields.
     */
    @Override
    public void onActionReportClick(Message message, int position) {
        mPopMessageActionWindow.dismiss();
        Intent intent = new Intent(IApplication.getInstance(), ReportUserActivity.class);
        intent.putExtra("user_id", message.getUserID());
        intent.putExtra("conversation_id", message.getConversationID());
        intent.putExtra("conversation_type", message.getConversationType());
        intent.putExtra("group_id", message.getGroupID());
        intent.putExtra("message_id", message.getMessageID());
        startActivity(intent);
    }

    /**
     * Only article groups (type 4) send a mute request after confirmation. The day count in both
     * texts comes from AppValues.
     */
    @Override
    public void onActionMuteClick(Message message, int position) {
        mPopMessageActionWindow.dismiss();
        if (mNetworkLoading) return;
        mPopActionDialog.show("确认要禁言此用户 " + mAppValues.getMuteDays() + " 天吗？此操作不可撤销", "禁言", getResources().getColor(R.color.neg_red), () -> {
            if (mConversationType == 4) {
                mNetworkLoading = true;
                mChatProvider.muteSpeaker(ChatActivity.this, message.getUserID(), mGroupID, message.getMessageID(), new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        ToastUtil.toastShortMessage("此用户已被禁言 " + mAppValues.getMuteDays() + " 天");
                        mNetworkLoading = false;
                    }

                    @Override
                    public void onError(int code, String msg) {
                        mNetworkLoading = false;
                    }
                });
            }
        });
    }

    /**
     * Downloads the message's first image and opens it in the editor. The popup closes only after
     * a successful download, and failures give no feedback.
     */
    @Override
    public void onActionImageEdit(Message message, int position) {
        List<ImageInfo> imageList = message.getImageList();
        if (imageList == null || imageList.isEmpty()) return;
        ImageInfo imageInfo = imageList.get(0);
        new ViewImageDownloader(this, imageInfo.getUrl()).setImageDownloadListener(new ViewImageDownloader.IImageDownloadListener() {
            @Override
            public void onImageDownloadStart() {

            }

            @Override
            public void onImageDownloadProgress(long currentBytes, long totalBytes) {

            }

            @Override
            public void onImageDownloadSuccess(String path) {
                mPopMessageActionWindow.dismiss();
                Intent intent = new Intent(IApplication.getInstance(), EditActivity.class);
                intent.putExtra("raw_image_path", path);
                intent.putExtra("image_type", -1);
                startActivityForResult(intent, 4);
            }

            @Override
            public void onImageDownloadFail(String url) {

            }
        }).run();
    }

    /**
     * Stops the first playing audio it finds, either a message's own clip or a quoted one. It
     * resets that clip's progress, redraws the item and returns, so at most one clip is stopped
     * per call.
     */
    public void stopPlayingAudio() {
        List<Message> dataSource = mMessageAdapter.getDataSource();
        if (dataSource == null) return;
        for (int i = 0; i < dataSource.size(); i++) {
            Message message = dataSource.get(i);
            if (message.getMsgType() == 3 && message.getAudioList().size() > 0) {
                AudioInfo audioInfo = message.getAudioList().get(0);
                if (audioInfo.isPlaying()) {
                    audioInfo.setPlaying(false);
                    audioInfo.setProgress(0);
                    mMessageAdapter.notifyDataSourceChanged(3, i);
                    AudioPlayer.getInstance().stopPlay();
                    return;
                }
            }
            if (message.getRefMsg() != null && message.getRefMsg().getMsgType() == 3 && message.getRefMsg().getAudioList().size() > 0) {
                AudioInfo audioInfo = message.getRefMsg().getAudioList().get(0);
                if (audioInfo.isPlaying()) {
                    audioInfo.setPlaying(false);
                    audioInfo.setProgress(0);
                    mMessageAdapter.notifyDataSourceChanged(3, i);
                    AudioPlayer.getInstance().stopPlay();
                    return;
                }
            }
        }
    }

    /**
     * Jumps to the end after a 400 ms delay; the smooth variant defaults to 100 ms.
     */
    private void scrollToEnd() {
        BackgroundTasks.getInstance().postDelayed(() -> mMessageRecycler.scrollToEnd(), 400);
    }

    private void smoothScrollToEnd() {
        smoothScrollToEnd(100);
    }

    /**
     * Scrolls smoothly to the end after the given delay in milliseconds.
     */
    private void smoothScrollToEnd(long delay) {
        BackgroundTasks.getInstance().postDelayed(() -> mMessageRecycler.smoothScrollToEnd(), delay);
    }

    /**
     * Joins the socket group only for a conversation that exists on the server with a non-zero
     * role. mInGroupChat becomes true only in the success callback, and errors are ignored.
     */
    private void enterGroupChat() {
        if (mConversation == null) return;
        if (mConversation.getConversationID() <= 0) return;
        if (mConversation.getUserRole() == 0) return;
        mSocketProvider.enterGroupChat(getSelf().getUserID(), mGroupID, mConversationType, new ISocketCallback() {
            @Override
            public void onSuccess() {
                mInGroupChat = true;
            }

            @Override
            public void onError(int code, String msg) {

            }
        });
    }

    /**
     * Clears the joined flag before the checks, so it is false even when no exit request is sent.
     */
    private void exitGroupChat() {
        mInGroupChat = false;
        if (mConversation == null) return;
        if (mConversation.getConversationID() <= 0) return;
        if (mConversation.getUserRole() == 0) return;
        mSocketProvider.exitGroupChat(getSelf().getUserID(), mGroupID, mConversationType, null);
    }

    /**
     * Called from onPause; onResume calls enterGroupChat again.
     */
    private void pauseGroupChat() {
        mInGroupChat = false;
        if (mConversation == null) return;
        if (mConversation.getConversationID() <= 0) return;
        if (mConversation.getUserRole() == 0) return;
        mSocketProvider.pauseGroupChat(getSelf().getUserID(), mGroupID, mConversationType, null);
    }

    /**
     * Sends on every call, even before the conversation loads; its callback is null.
     */
    private void reportInputting() {
        mSocketProvider.reportInputting(getSelf().getUserID(), mOppositeUserID, mGroupID, mConversationType, null);
    }

    /**
     * Builds one gallery from every image in the list, in list order. It includes the images of
     * quoted messages and skips revoked items. anchorPart 0 picks the tapped message's own image
     * and 1 its quoted image. For example, A (image), B (quoting an image) and C (image) give [A,
     * B's quote, C], and tapping B's quote opens index 1.
     */
    public void viewImages(Message anchorMessage, int anchorPart) {
        if (mConversation == null) return;
        List<Message> dataSource = mMessageAdapter.getDataSource();
        if (dataSource == null) return;
        List<String> imagePathList = new ArrayList<>();
        List<String> imageUrlList = new ArrayList<>();
        int currentImageIndex = -1;
        for (Message message : dataSource) {
            if (message.isRevoked()) continue;
            if (message.getMsgType() == 2 && message.getImageList().size() > 0) {
                ImageInfo imageInfo = message.getImageList().get(0);
                // Uses the local path when there is one, and otherwise the downloader's local path
                // for the URL.
                String imagePath = TextUtils.isEmpty(imageInfo.getPath()) ? new MessageImageDownloader(this, imageInfo.getUrl()).getLocalPath() : imageInfo.getPath();
                imagePathList.add(imagePath);
                imageUrlList.add(imageInfo.getUrl());
                if (anchorMessage == message && anchorPart == 0) {
                    currentImageIndex = imagePathList.size() - 1;
                }
            }
            if (message.getRefMsg() != null && message.getRefMsg().getMsgType() == 2 && message.getRefMsg().getImageList().size() > 0) {
                ImageInfo imageInfo = message.getRefMsg().getImageList().get(0);
                String imagePath = TextUtils.isEmpty(imageInfo.getPath()) ? new MessageImageDownloader(this, imageInfo.getUrl()).getLocalPath() : imageInfo.getPath();
                imagePathList.add(imagePath);
                imageUrlList.add(imageInfo.getUrl());
                if (anchorMessage == message && anchorPart == 1) {
                    currentImageIndex = imagePathList.size() - 1;
                }
            }
        }
        // Nothing opens when the tapped image was not collected.
        if (currentImageIndex < 0) return;
        Intent intent = new Intent(IApplication.getInstance(), PreviewAlbumActivity.class);
        intent.putExtra("image_path_list", (ArrayList<String>) imagePathList);
        intent.putExtra("image_url_list", (ArrayList<String>) imageUrlList);
        intent.putExtra("ticked_image_path_list", (ArrayList<String>) imagePathList);
        intent.putExtra("album_preview_mode", 5);
        intent.putExtra("album_action", 58);
        intent.putExtra("max_image_number", imagePathList.size());
        intent.putExtra("current_image_index", currentImageIndex);
        startActivityForResult(intent, 6);
    }

    /**
     * Any match on conversation id, or on type plus group id, marks this screen as a duplicate.
     * Then finish skips exitGroupChat, so the newer screen stays joined. The screen in front, which
     * sent the broadcast and receives it too, is no duplicate and stays.
     */
    public void onChatClosed(long conversationID, int conversationType, long groupID) {
        if (IActivityManager.getInstance().getCurrentActivity() == this) return;
        if (conversationID > 0 && conversationID == mConversationID) {
            mFinishDueToSameChat = true;
        }
        if (conversationID > 0 && mConversation != null) {
            if (conversationID == mConversation.getConversationID()) {
                mFinishDueToSameChat = true;
            }
        }
        if (conversationType == mConversationType && groupID > 0 && groupID == mGroupID) {
            mFinishDueToSameChat = true;
        }
        if (conversationType == mConversationType && groupID > 0 && mConversation != null) {
            if (groupID == mConversation.getGroupID()) {
                mFinishDueToSameChat = true;
            }
        }
        // After the early return this check always passes, so every call that gets here finishes
        // the screen. The matches above only decide whether it also leaves the socket group.
        if (IActivityManager.getInstance().getCurrentActivity() != this) {
            finish();
        }
    }

    /**
     * On success the chat is reopened as a new screen carrying the ids, the typed text as
     * draft_text and at most one drafting flag, and the new screen broadcasts ChatClosed once it
     * loads. On failure it waits 500 ms, then resumes the interrupted action, or reopens the
     * keyboard if text was typed, and clears all three flags.
     */
    public void onPhoneLogin(boolean success) {
        if (success) {
            Intent intent = new Intent(IApplication.getInstance(), ChatActivity.class);
            intent.putExtra("conversation_id", mConversationID);
            intent.putExtra("conversation_type", mConversationType);
            intent.putExtra("group_id", mGroupID);
            intent.putExtra("group_name", mGroupName);
            intent.putExtra("nickname", mNickname);
            intent.putExtra("user_id", mOppositeUserID);
            intent.putExtra("draft_text", mInputMessageLayout.getCurrentText());
            if (mLoginFromAlbum) {
                intent.putExtra("drafting_album", true);
            } else if (mLoginFromPhoto) {
                intent.putExtra("drafting_photo", true);
            } else if (mLoginFromAudio) {
                intent.putExtra("drafting_audio", true);
            }
            startActivity(intent);
        } else {
            BackgroundTasks.getInstance().postDelayed(() -> {
                if (mLoginFromAlbum) {
                    checkAlbumPermission();
                } else if (mLoginFromPhoto) {
                    checkCapturePermission();
                } else if (mLoginFromAudio) {
                    if (checkSoundPermission()) {
                        startRecordAudio();
                    }
                } else {
                    if (!TextUtils.isEmpty(mInputMessageLayout.getCurrentText())) {
                        mInputMessageLayout.showSoftKeyboard();
                    }
                }
                mLoginFromAlbum = false;
                mLoginFromPhoto = false;
                mLoginFromAudio = false;
            }, 500);
        }
    }

    /**
     * Rejoins the group on every resume. On the first resume the conversation is not loaded yet,
     * so nothing is sent.
     */
    @Override
    protected void onResume() {
        enterGroupChat();
        clearCurrentGroupNotification();
        super.onResume();
    }

    /**
     * Audio stops and the group is paused whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        stopPlayingAudio();
        pauseGroupChat();
        super.onPause();
    }

    /**
     * Leaves the socket group unless another screen for the same chat took over. The popups are
     * dismissed on the UI thread and set to null.
     */
    @Override
    public void finish() {
        if (!mFinishDueToSameChat) {
            exitGroupChat();
        }
        runOnUiThread(() -> {
            if (mPopMessageActionWindow != null) {
                mPopMessageActionWindow.dismiss();
                mPopMessageActionWindow = null;
            }
            if (mPopSoundRecordWindow != null) {
                mPopSoundRecordWindow.dismiss();
                mPopSoundRecordWindow = null;
            }
            if (mPopRefWindow != null) {
                mPopRefWindow.dismiss();
                mPopRefWindow = null;
            }
        });
        super.finish();
    }

    /**
     * On a recycled instance onCreate registered nothing, so only the base cleanup runs.
     */
    @Override
    protected void onDestroy() {
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }
        mSocketClient.removeSocketContentHandler(this);
        mSocketClient.removeOnSocketConnectListener(this);
        unregisterCloseChatReceiver();
        unregisterPhoneLoginReceiver();
        super.onDestroy();
    }

    /**
     * On Android 13 and above, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; older
     * versions register without the flag.
     */
    private void registerCloseChatReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ChatClosed");
        mCloseChatReceiver = new CloseChatReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mCloseChatReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCloseChatReceiver, intentFilter);
        }
    }

    /**
     * Called only from onDestroy, once for the registration made in onCreate.
     */
    private void unregisterCloseChatReceiver() {
        unregisterReceiver(mCloseChatReceiver);
    }

    private void registerPhoneLoginReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PhoneLogin");
        mPhoneLoginReceiver = new PhoneLoginReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPhoneLoginReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mPhoneLoginReceiver, intentFilter);
        }
    }

    private void unregisterPhoneLoginReceiver() {
        unregisterReceiver(mPhoneLoginReceiver);
    }
}
