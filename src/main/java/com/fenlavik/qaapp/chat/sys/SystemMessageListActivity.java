/*
 * Shows the pages of one system conversation and routes taps on them. onCreate reads the
 * conversation and builds the views; the first onResume marks it read and calls refresh, which
 * resets the paging cursor, starts a loading animation and waits for OSS authorization before
 * loadMessageList asks the endpoint for this conversation type. Each response stores the server's
 * prev_id and prev_score as the cursor for the next page, and the adapter calls loadMore when
 * scrolling stops at the end. Pulling the list down through SystemMessageRecyclerView triggers
 * refresh with the moving indicator; the still and moving animations exclude each other through
 * mStillAnimating and mMobileAnimating.
 */
package com.fenlavik.qaapp.chat.sys;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.answer_expert.info.AnswerExpertInfoActivity;
import com.fenlavik.qaapp.chat.article_group.info.BrowseArticleGroupActivity;
import com.fenlavik.qaapp.chat.conversation.SystemConversationActivity;
import com.fenlavik.qaapp.chat.conversation.base.Conversation;
import com.fenlavik.qaapp.commerce.order.OrderListActivity;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.list.CustomLinearLayoutManager;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.video.display_list.album.VideoAlbumDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged list of one system conversation (通知, 互动, 交易 or 流水), chosen by the type of the
 * conversation passed in the extra "conversation". Entering marks the conversation read; the title
 * bar action opens its settings. Highlighted ranges in a message open what they point at.
 */
public class SystemMessageListActivity extends IActivity implements SystemMessageAdapter.ILoadSystemMessageHandler,
        SystemMessageAdapter.IOnSystemMessageDataSizeChangedListener, SystemMessageAdapter.IOnSystemMessageClickListener {

    /**
     * Which loading indicator refresh runs: the still one fades in above the list on entry, and
     * the moving one follows the pull gesture.
     */
    private static final int LOADING_ANIM_STILL = 0;
    private static final int LOADING_ANIM_MOBILE = 1;

    private ChatProvider mChatProvider = ChatProvider.getInstance();
    private Conversation mConversation;

    private CustomTitleBar mCustomTitleBar;
    private RelativeLayout mDataRl;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;
    private CollideLoadingView mStillLoadingView;
    private CollideLoadingView mMobileLoadingView;
    private SystemMessageRecyclerView mMessageRecycler;
    private SystemMessageAdapter mAdapter;

    /**
     * Pixel gap the list is shifted down by during still loading, also given to the recycler as
     * its stop margin for a pull.
     */
    private int mLoadingStopSpaceHeight;
    /**
     * Half of the stop space plus the indicator height, set by initLoadingMeasures after layout.
     */
    private int mLoadingDefaultTopMargin;
    private boolean mStillAnimating;
    private boolean mMobileAnimating;

    /**
     * Paging cursor: 0 and "0" ask for the first page; afterwards they hold the values from the
     * last response.
     */
    private long mPrevID = 0;
    private String mPrevScore = "0";
    /**
     * Makes the read mark and the first load happen on the first onResume only, not each time the
     * screen returns.
     */
    private boolean mDataInit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_message_list);
        // When mFinishUponRecycled is set, nothing else is set up; onResume checks the same flag
        // before touching any view.
        if (mFinishUponRecycled) {
            return;
        }
        // The conversation extra is required, since the title, the endpoint and the read mark all
        // depend on it; without it the screen closes.
        mConversation = (Conversation) getIntent().getSerializableExtra("conversation");
        if (mConversation == null) {
            finish();
            return;
        }
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle(getDefaultTitle());
        mCustomTitleBar.enableAction();
        mCustomTitleBar.setActionIv(R.drawable.group_more);
        // The action icon opens the settings screen for the same conversation.
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            Intent intent = new Intent(IApplication.getInstance(), SystemConversationActivity.class);
            intent.putExtra("conversation", mConversation);
            startActivity(intent);
        });

        mDataRl = findViewById(R.id.data_rl);
        mEmptyLl = findViewById(R.id.empty_ll);
        mEmptyTv = findViewById(R.id.empty_tv);
        mEmptyTv.setText("暂无消息");

        mStillLoadingView = findViewById(R.id.still_loading_view);
        mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);
        mMobileLoadingView = findViewById(R.id.mobile_loading_view);
        // Posted so the indicator's measured height is known when the margins are computed.
        mMobileLoadingView.post(this::initLoadingMeasures);

        mMessageRecycler = findViewById(R.id.system_message_recycler);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        mMessageRecycler.setLayoutManager(layoutManager);
        mAdapter = new SystemMessageAdapter(this);
        mAdapter.setLoadSystemMessageHandler(this);
        mAdapter.setOnSystemMessageDataSizeChangedListener(this);
        mAdapter.setOnSystemMessageClickListener(this);
        mMessageRecycler.setAdapter(mAdapter);
        mMessageRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only when scrolling has settled and the last position, the footer, is fully
                // visible does the adapter try to load the next page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                    if (lastVisibleItem == mAdapter.getItemCount() - 1
                            && lastVisibleItem - firstVisibleItem + 1 <= mAdapter.getItemCount()) {
                        mAdapter.startLoad();
                    }
                }
            }
        });
        mMessageRecycler.setDisabled(false);
        mMessageRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        // These callbacks let the recycler drive the moving indicator: it follows the pull, a
        // release refreshes, and the return to rest ends it.
        mMessageRecycler.setOnStateChangedListener(new SystemMessageRecyclerView.IOnStateChangedListener() {
            @Override
            public void onMarginTopChanged(int marginTop) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                // Keeps the indicator centred in the gap opened by the pull; with the numbers at
                // initLoadingMeasures, a margin of 120 puts its top at 40.
                lp.topMargin = marginTop - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(lp);
            }

            @Override
            public void onReleased() {
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {
                // endMobileLoading runs from here, not from the load callbacks, which only call
                // back2OriginalPositionFromStopPosition.
                endMobileLoading();
            }
        });
    }

    /**
     * The server's name for the conversation, or the kind's usual name when it sends none.
     */
    private String getDefaultTitle() {
        // A null or empty group name falls back to the usual name for the conversation type,
        // matched as in loadMessageList.
        if (mConversation.getGroupName() != null && mConversation.getGroupName().length() > 0) {
            return mConversation.getGroupName();
        }
        switch (mConversation.getConversationType()) {
            case Conversation.TYPE_INTERACTION:
                return "互动消息";
            case Conversation.TYPE_TRANSACTION:
                return "交易消息";
            case Conversation.TYPE_BALANCE:
                return "余额变动";
            default:
                return "系统通知";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFinishUponRecycled || mConversation == null) {
            return;
        }
        if (mDataInit) {
            mDataInit = false;
            // Posted so the data area has its size; the empty view is then centred in it, e.g. a
            // 1000 px area and a 200 px view give a top margin of 400.
            mDataRl.post(() -> {
                Rect rect = new Rect();
                mDataRl.getGlobalVisibleRect(rect);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                layoutParams.topMargin = (rect.height() - mEmptyLl.getHeight()) / 2;
                mEmptyLl.setLayoutParams(layoutParams);
            });
            // Opening the list counts as reading it; the conversation tab drops its badge on the
            // next refresh.
            mChatProvider.readConversation(this, mConversation.getConversationID(), null);
            refresh(LOADING_ANIM_STILL);
        }
    }

    private void refresh(int loadingAnim) {
        // Clearing the cursor makes the next request return the first page again.
        mPrevID = 0;
        mPrevScore = "0";
        if (loadingAnim == LOADING_ANIM_STILL) {
            startStillLoading();
        } else {
            startMobileLoading();
        }
        // Images and faces come from OSS, so the list loads after authorization.
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadMessageList(true, loadingAnim);
            }

            @Override
            public void onGetOssAuthorizationFail() {
                // Without OSS authorization the list is cleared and the empty view shown, and
                // whichever indicator is running is ended.
                mAdapter.setDataSource(new ArrayList<>(), true);
                mEmptyLl.setVisibility(View.VISIBLE);
                if (loadingAnim == LOADING_ANIM_STILL) {
                    endStillLoading();
                } else {
                    mMessageRecycler.back2OriginalPositionFromStopPosition();
                }
            }
        });
    }

    @Override
    public void loadMore() {
        // Later pages append to the list; the loading type only matters for the first batch, so
        // the value passed here has no effect.
        loadMessageList(false, LOADING_ANIM_STILL);
    }

    private void loadMessageList(boolean firstBatch, int loadingAnim) {
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                // The cursor is saved before the items are parsed; a prev_id below 0, such as -1,
                // tells the adapter no more pages exist.
                mPrevID = response.getLong("prev_id");
                mPrevScore = response.getString("prev_score");
                mAdapter.setExhausted(mPrevID < 0);
                JSONArray data = response.getJSONArray("data");
                List<SystemMessage> messages = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    messages.add(new SystemMessage().deserialize(data.getJSONObject(i)));
                }
                // The first batch replaces the list and ends the indicator; later pages are only
                // appended.
                if (firstBatch) {
                    mAdapter.setDataSource(messages, true);
                    if (messages.size() == 0) {
                        mEmptyLl.setVisibility(View.VISIBLE);
                    }
                    if (loadingAnim == LOADING_ANIM_STILL) {
                        // The still indicator is kept for 300 ms more before its own 300 ms
                        // fade-out.
                        BackgroundTasks.getInstance().postDelayed(() -> endStillLoading(), 300);
                    } else {
                        mMessageRecycler.back2OriginalPositionFromStopPosition();
                    }
                } else {
                    mAdapter.appendData(messages);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // Only a failed first batch clears the list and ends the indicator; a failed later
                // page leaves the shown messages as they are.
                if (firstBatch) {
                    mAdapter.setDataSource(new ArrayList<>(), true);
                    mEmptyLl.setVisibility(View.VISIBLE);
                    if (loadingAnim == LOADING_ANIM_STILL) {
                        endStillLoading();
                    } else {
                        mMessageRecycler.back2OriginalPositionFromStopPosition();
                    }
                }
            }
        };
        // The endpoint follows the conversation type; any unknown type reads the notification
        // list.
        switch (mConversation.getConversationType()) {
            case Conversation.TYPE_INTERACTION:
                mChatProvider.loadInteractionMessageList(this, mPrevID, mPrevScore, callBack);
                break;
            case Conversation.TYPE_TRANSACTION:
                mChatProvider.loadTransactionMessageList(this, mPrevID, mPrevScore, callBack);
                break;
            case Conversation.TYPE_BALANCE:
                mChatProvider.loadBalanceMessageList(this, mPrevID, mPrevScore, callBack);
                break;
            default:
                mChatProvider.loadNotificationMessageList(this, mPrevID, mPrevScore, callBack);
                break;
        }
    }

    @Override
    public void onSizeChanged(int size) {
        // Called by the adapter with its new size; the empty view is shown whenever no message
        // remains.
        if (size > 0) {
            mEmptyLl.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUserClick(SystemMessage systemMessage, int position) {
        // No user to open when the id is unset (-1) or otherwise not positive.
        if (systemMessage.getUserID() <= 0) return;
        Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
        intent.putExtra("user_id", systemMessage.getUserID());
        startActivity(intent);
    }

    @Override
    public void onRefClick(SystemMessage systemMessage, int position, SystemMessageRef ref) {
        // Unknown ref types leave the intent null, so the tap does nothing. The order refs carry
        // no id and only open the bought or sold order list.
        Intent intent = null;
        switch (ref.getRefType()) {
            case SystemMessageRef.REF_TYPE_USER:
                intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
                intent.putExtra("user_id", ref.getRefID());
                break;
            case SystemMessageRef.REF_TYPE_ARTICLE_GROUP:
                intent = new Intent(IApplication.getInstance(), BrowseArticleGroupActivity.class);
                intent.putExtra("group_id", ref.getRefID());
                break;
            case SystemMessageRef.REF_TYPE_VIDEO_ALBUM:
                intent = new Intent(IApplication.getInstance(), VideoAlbumDetailActivity.class);
                intent.putExtra("album_id", ref.getRefID());
                break;
            case SystemMessageRef.REF_TYPE_BOUGHT_ORDER:
                intent = new Intent(IApplication.getInstance(), OrderListActivity.class);
                intent.putExtra("order_list_type", OrderListActivity.LIST_TYPE_BOUGHT);
                break;
            case SystemMessageRef.REF_TYPE_SOLD_ORDER:
                intent = new Intent(IApplication.getInstance(), OrderListActivity.class);
                intent.putExtra("order_list_type", OrderListActivity.LIST_TYPE_SOLD);
                break;
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    // SECTION: Loadings
    private void initLoadingMeasures() {
        // Example: a 120 px stop space and a 40 px indicator give 80, so the indicator starts 80
        // px above its parent, out of view.
        mLoadingDefaultTopMargin = (mLoadingStopSpaceHeight + mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        lp.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(lp);
    }

    private void startStillLoading() {
        // No still indicator during a pull refresh or while one is already showing;
        // endStillLoading then returns at once because mStillAnimating stayed false.
        if (mMobileAnimating) return;
        if (mStillAnimating) return;

        setNetworkLoading(true);
        mStillAnimating = true;
        // Pulling is blocked while the still indicator shows, so a second refresh cannot start.
        mMessageRecycler.setDragEnabled(false);
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0, 1);
        oa1.setInterpolator(new DecelerateInterpolator());
        oa1.setDuration(200);
        // The list slides down by the same gap used as the pull stop margin, making room for the
        // indicator.
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(mMessageRecycler, "translationY", 0, mLoadingStopSpaceHeight);
        oa2.setInterpolator(new DecelerateInterpolator());
        oa2.setDuration(200);
        AnimatorSet as = new AnimatorSet();
        as.play(oa1).with(oa2);
        as.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The indicator's own animation starts only once it has faded in.
                mStillLoadingView.startAnimate();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        as.start();
    }

    private void endStillLoading() {
        // Does nothing unless startStillLoading actually ran.
        if (!mStillAnimating) return;

        ObjectAnimator oa1 = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 1, 0);
        oa1.setInterpolator(new DecelerateInterpolator());
        oa1.setDuration(300);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(mMessageRecycler, "translationY", mLoadingStopSpaceHeight, 0);
        oa2.setInterpolator(new DecelerateInterpolator());
        oa2.setDuration(300);
        AnimatorSet as = new AnimatorSet();
        as.play(oa1).with(oa2);
        as.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The state is restored only after the fade-out ends, so pulling becomes possible
                // once the list is back in place.
                setNetworkLoading(false);
                mStillAnimating = false;
                mStillLoadingView.stopAnimate();
                mStillLoadingView.reset();
                mMessageRecycler.setDisabled(false);
                mMessageRecycler.setDragEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        as.start();
    }

    private void startMobileLoading() {
        // The moving indicator is already in view from the pull, so it starts animating at once
        // with no fade-in.
        setNetworkLoading(true);
        mMobileAnimating = true;
        mMessageRecycler.setDisabled(true);
        mMessageRecycler.setDragEnabled(false);
        mMobileLoadingView.startAnimate();
    }

    private void endMobileLoading() {
        // Undoes every step of startMobileLoading and resets the indicator for the next pull.
        setNetworkLoading(false);
        mMobileAnimating = false;
        mMessageRecycler.setDisabled(false);
        mMessageRecycler.setDragEnabled(true);
        mMobileLoadingView.stopAnimate();
        mMobileLoadingView.reset();
    }
}
