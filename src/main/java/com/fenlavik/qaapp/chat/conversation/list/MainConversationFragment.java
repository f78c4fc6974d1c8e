/*
 * Shows the user's conversation list. It loads the list page by page from the chat provider and
 * keeps it current from socket pushes. A refresh resets the paging cursor, plays one of two
 * loading animations, gets OSS authorization, and then requests the first page. Later pages are
 * appended when the list is scrolled to its last item. Socket updates are merged into a copy of
 * the adapter's list, re-sorted with pinned conversations first and newest message next, and
 * handed back on the UI thread. Long-pressing a row opens an action popup; its actions change the
 * conversation locally first and then tell the server.
 */
package com.fenlavik.qaapp.chat.conversation.list;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.article_group.action.ReportArticleGroupActivity;
import com.fenlavik.qaapp.chat.conversation.ReportUserActivity;
import com.fenlavik.qaapp.chat.conversation.base.Conversation;
import com.fenlavik.qaapp.chat.conversation.view.PopConversationActionWindow;
import com.fenlavik.qaapp.chat.message.base.Message;
import com.fenlavik.qaapp.chat.socket.SocketClient;
import com.fenlavik.qaapp.chat.sys.SystemMessageListActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.IFragment;
import com.fenlavik.qaapp.common.view.list.CustomLinearLayoutManager;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.user.status.ModifyStatusActivity;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the adapter's load, size and click listener, the popup's action and dismiss listener,
 * and a socket content handler. Registration with the socket client happens in the constructor and
 * is undone in onDestroy, so the fragment receives pushes for its whole lifetime, not just while
 * its view exists.
 */
public class MainConversationFragment extends IFragment
        implements ConversationAdapter.IOnConversationSizeChangedListener,
        ConversationAdapter.ILoadConversationHandler,
        ConversationAdapter.IOnConversationClickListener,
        PopConversationActionWindow.IOnConversationActionClickListener,
        PopConversationActionWindow.IOnConversationActionDismissListener,
        SocketClient.ISocketContentHandler {

    /**
     * Notified after a page loads successfully, after every replacement of the adapter's data, and
     * after single-row updates or deletions, so a listener can recompute totals such as
     * getTotalUnreadCount.
     */
    public interface IOnConversationListReadyListener {
        void onConversationListReady();
    }

    /**
     * Selects the centred fade-in loader used by first loads, login refreshes and loadMore.
     */
    private static final int LOADING_ANIM_STILL = 0;
    /**
     * Selects the pull-down loader that follows the recycler's drag offset.
     */
    private static final int LOADING_ANIM_MOBILE = 1;

    private LinearLayout mStatusLl;
    private ImageView mStatusIv;
    private TextView mStatusTv;

    private RelativeLayout mDataRl;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;
    private CollideLoadingView mStillLoadingView;

    private CollideLoadingView mMobileLoadingView;
    private ConversationRecyclerView mConversationRecycler;
    private ConversationAdapter mConversationAdapter;
    private PopConversationActionWindow mPopConversationActionWindow;

    /**
     * Paging cursor sent with each list request. refresh resets it to 0 and "0", and every
     * successful response overwrites it with prev_id and prev_score. A negative prev_id marks the
     * list as exhausted.
     */
    private long mPrevID = 0;
    private String mPrevScore = "0";
    /**
     * Distance the list moves down while a loader is shown. It is also the recycler's stop margin
     * for the pull gesture.
     */
    private int mLoadingStopSpaceHeight;

    /**
     * Half of the stop space plus the pull loader's measured height. It is set only after layout,
     * in initLoadingMeasures.
     */
    private int mLoadingDefaultTopMargin;

    /**
     * True from the start of the still fade-in until the fade-out animation ends. It blocks a
     * second still loader from starting.
     */
    private boolean mStillAnimating;
    /**
     * Makes onResume load data only while it is true; refresh() clears it.
     */
    private boolean mDataInit = true;

    /**
     * True while the pull loader runs. startStillLoading refuses to start during that time.
     */
    private boolean mMobileAnimating;

    private IOnConversationListReadyListener mOnConversationListReadyListener;
    private ChatProvider mChatProvider = ChatProvider.getInstance();

    public MainConversationFragment() {
        // Registers in the constructor, before any view exists, so the socket handlers below check
        // the adapter for null.
        SocketClient.getInstance().addSocketContentHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_main_conversation;
    }

    @Override
    protected void initView() {
        super.initView();
        // Tapping the status bar opens the screen for changing the user's own status;
        // displayMyStatus redraws it on the next onResume.
        mStatusLl = (LinearLayout) mBaseView.findViewById(R.id.status_ll);
        mStatusLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IApplication.getInstance(), ModifyStatusActivity.class));
            }
        });
        mStatusIv = (ImageView) mBaseView.findViewById(R.id.status_iv);
        mStatusTv = (TextView)mBaseView.findViewById(R.id.status_tv);

        mDataRl = mBaseView.findViewById(R.id.data_rl);

        mEmptyLl = mBaseView.findViewById(R.id.empty_ll);
        mEmptyTv = mBaseView.findViewById(R.id.empty_tv);
        mEmptyTv.setText("暂无会话");

        mStillLoadingView = mBaseView.findViewById(R.id.still_loading_view);
        mLoadingStopSpaceHeight = getResources()
                .getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);

        mMobileLoadingView = mBaseView.findViewById(R.id.mobile_loading_view);
        // Posted so the loader's measured height is known when the hidden offset is computed.
        mMobileLoadingView.post(this::initLoadingMeasures);

        mConversationRecycler = mBaseView.findViewById(R.id.conversation_recycler);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(mActivity);
        mConversationRecycler.setLayoutManager(layoutManager);

        mConversationAdapter = new ConversationAdapter(mActivity);
        mDataInit = true;
        mConversationAdapter.setLoadConversationHandler(this);
        mConversationAdapter.setOnConversationSizeChangedListener(this);
        mConversationAdapter.setOnConversationClickListener(this);
        mConversationRecycler.setAdapter(mConversationAdapter);
        // Load-more trigger. When scrolling stops, the adapter's startLoad is called if the last
        // completely visible row is the adapter's final item. Note that lastPosition here holds
        // the first completely visible index and firstPosition holds the last one.
        mConversationRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE){

                    // 来到底部，加载下一页！
                    int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int firstPosition = layoutManager.findLastCompletelyVisibleItemPosition();

                    if (firstPosition == mConversationAdapter.getItemCount() - 1 && firstPosition - lastPosition + 1 <= mConversationAdapter.getItemCount()) {
                        mConversationAdapter.startLoad();
                    }
                }
            }
        });

        mConversationRecycler.setDisabled(false);
        mConversationRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        // Pull-to-refresh wiring. Drag offsets move the pull loader, releasing the drag starts a
        // mobile refresh, and returning to the original position clears the mobile loading state.
        mConversationRecycler.setOnStateChangedListener(new ConversationRecyclerView.IOnStateChangedListener() {
            @Override
            public void onMarginTopChanged(int marginTop) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                // Keeps the loader above the list by the default margin. For example, with a stop
                // space of 120 and a loader 60 high, the default margin is 90, so a margin of 120
                // puts the loader at 30.
                layoutParams.topMargin = marginTop - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(layoutParams);
            }

            @Override
            public void onReleased() {
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {
                endMobileLoading();
            }
        });

        // The popup is created with the view; onDestroyView dismisses it and drops it.
        mPopConversationActionWindow = new PopConversationActionWindow(mActivity);
        mPopConversationActionWindow.setOnConversationActionClickListener(this);
        mPopConversationActionWindow.setOnConversationActionDismissListener(this);
    }

    private void initLoadingMeasures() {
        // For example, a stop space of 120 and a loader height of 60 give (120 + 60) / 2 = 90.
        // Setting the top margin to -90 starts the loader hidden above the list.
        mLoadingDefaultTopMargin = (mLoadingStopSpaceHeight + mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        layoutParams.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(layoutParams);
    }

    /* 刷新控制 */
    @Override
    public void onResume() {
        super.onResume();

        displayMyStatus();

        if (mDataInit) {
            // Posted so the data area and the empty layout have sizes. The empty layout's top
            // margin is set to centre it vertically; an area 1000 high and an empty block 200 high
            // give a margin of 400.
            mDataRl.post(() -> {
                Rect rectangle = new Rect();
                mDataRl.getGlobalVisibleRect(rectangle);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                layoutParams.topMargin = (rectangle.height() - mEmptyLl.getHeight()) / 2;
                mEmptyLl.setLayoutParams(layoutParams);
            });

            refresh();
        }
    }

    /**
     * Picks the status icon from the user's current status code and shows the status description
     * beside it.
     */
    private void displayMyStatus() {
        int currentStatus = mActivity.getSelf().getInfo().currentStatus;
        // 1: busy, 2: resting, otherwise idle
        if (currentStatus == 1) {
            mStatusIv.setBackgroundResource(R.drawable.expert_busy);
        } else if (currentStatus == 2) {
            mStatusIv.setBackgroundResource(R.drawable.expert_rest);
        } else {
            mStatusIv.setBackgroundResource(R.drawable.expert_idle);
        }

        mStatusTv.setText(mActivity.getSelf().getInfo().currentStatusDesc);
    }

    /**
     * Called by the adapter through setLoadConversationHandler. It requests the next page with the
     * stored cursor. If authorization fails, nothing is loaded and the cursor stays as it was.
     */
    @Override
    public void loadMore() {
        OssProvider.getInstance().runOss(mActivity, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadConversation(false, LOADING_ANIM_STILL);
            }

            @Override
            public void onGetOssAuthorizationFail() {

            }
        });
    }

    public void refresh() {
        refresh(LOADING_ANIM_STILL);
        // Cleared after the first refresh, so onResume loads data only once per view; later reloads come
        // from a pull, a login or socket pushes.
        mDataInit = false;
    }

    /**
     * Resetting the cursor before the request makes the server return the first page. A
     * loadingAnim other than the two constants starts no animation here; loadConversation then
     * handles it in its final else branch.
     */
    public void refresh(int loadingAnim) {
        mPrevID = 0;
        mPrevScore = "0";

        if (loadingAnim == LOADING_ANIM_STILL) {
            startStillLoading();
        } else if (loadingAnim == LOADING_ANIM_MOBILE) {
            startMobileLoading();
        }

        // The loader has already started before authorization. If authorization fails, the
        // loader is ended there.
        OssProvider.getInstance().runOss(mActivity, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadConversation(true, loadingAnim);
            }

            @Override
            public void onGetOssAuthorizationFail() {
                if (loadingAnim == LOADING_ANIM_STILL) {
                    endStillLoading();
                } else if (loadingAnim == LOADING_ANIM_MOBILE) {
                    // The still loader is faded out directly. The pull loader is returned to its
                    // resting position, and its state is cleared in onBack2OriginalPosition.
                    mConversationRecycler.back2OriginalPositionFromStopPosition();
                }
            }
        });
    }

    /**
     * Requests one page. On success, the cursor is updated before the data is used, so the next
     * loadMore continues after this page. A refresh replaces the list; a load-more appends to it.
     */
    private void loadConversation(boolean isRefresh, int loadingAnim) {
        IHttpCallBack httpCallBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                mPrevID = response.getLong("prev_id");
                mPrevScore = response.getString("prev_score");
                // A negative prev_id means there are no further pages, and the adapter is told to
                // stop asking.
                mConversationAdapter.setExhausted(mPrevID < 0);

                JSONArray data = response.getJSONArray("data");

                List<Conversation> conversationList = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    conversationList.add(new Conversation().deserialize(data.getJSONObject(i)));
                }

                if (isRefresh) {
                    // Only a refresh is sorted here. Appended pages keep the server's order.
                    sortConversationList(conversationList);
                    mConversationAdapter.setDataSource(conversationList, true);

                    if (conversationList.size() == 0) {
                        // The empty view is only shown here; onSizeChanged is the path in this
                        // class that hides it.
                        mEmptyLl.setVisibility(View.VISIBLE);
                    }

                    if (loadingAnim == LOADING_ANIM_STILL) {
                        // The still loader stays visible a further 300 ms after the data is set
                        // before fading out.
                        BackgroundTasks.getInstance().postDelayed(() -> endStillLoading(), 300);
                    } else if (loadingAnim == LOADING_ANIM_MOBILE) {
                        mConversationRecycler.back2OriginalPositionFromStopPosition();
                    } else {
                        // Reached when refresh was given neither animation constant; the
                        // application's recover-from-background flag is cleared instead.
                        IApplication.getInstance().setNeedDoRecoverFromBackground(false);
                    }

                } else {
                    mConversationAdapter.appendData(conversationList);
                }

                if (mOnConversationListReadyListener != null) {
                    mOnConversationListReadyListener.onConversationListReady();
                }
            }

            @Override
            public void onError(int code, String msg) {
                // A failed refresh empties the list and ends whichever loader is running. A failed
                // load-more changes nothing, so the same cursor is requested again next time.
                if (isRefresh) {
                    mConversationAdapter.setDataSource(new ArrayList<>(), true);
                    mEmptyLl.setVisibility(View.VISIBLE);

                    if (loadingAnim == LOADING_ANIM_STILL) {
                        endStillLoading();
                    } else if (loadingAnim == LOADING_ANIM_MOBILE) {
                        mConversationRecycler.back2OriginalPositionFromStopPosition();
                    } else {
                        IApplication.getInstance().setNeedDoRecoverFromBackground(false);
                    }
                }
            }
        };

        mChatProvider.loadUserConversationList(mActivity, mPrevID, mPrevScore, httpCallBack);
    }

    /**
     * Orders pinned conversations before unpinned ones, and within each group by last message
     * time, newest first. For example, pinned A at 100, B at 300 and C at 200 sort as A, B, C.
     * Collections.sort is stable, so equal keys keep their current order.
     */
    private void sortConversationList(List<Conversation> conversationList) {
        Collections.sort(conversationList, (o1, o2) -> {
            if (o1.isPinned() && !o2.isPinned()) {
                return -1;
            }

            if (!o1.isPinned() && o2.isPinned()) {
                return 1;
            }

            return Long.compare(o2.getLastMsgTimeMls(), o1.getLastMsgTimeMls());
        });
    }

    /**
     * Counts pinned conversations in the adapter's data. It returns 0 when the adapter or its data
     * is null. onActionPin uses it to cap pinning at five.
     */
    public int getTotalPinnedCount() {
        int result = 0;
        if (mConversationAdapter != null) {
            List<Conversation> dataSource = mConversationAdapter.getDataSource();
            if (dataSource != null) {
                for (Conversation c : dataSource) {
                    if (c.isPinned()) {
                        result++;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sums unread counts only for conversations that permit reminders and are not blocked. For
     * example, unread counts 3 (allowed), 4 (blocked) and 2 (reminders off) give 3.
     */
    public int getTotalUnreadCount() {
        int result = 0;
        if (mConversationAdapter != null) {
            List<Conversation> dataSource = mConversationAdapter.getDataSource();
            if (dataSource != null) {
                for (Conversation c : dataSource) {
                    if (c.isRemindPermitted() && !c.isBlocked()) {
                        result += c.getUnreadCount();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Scrolls to the first conversation with unread messages. If none has any, or the list is
     * empty, it scrolls to position 0.
     */
    public void scrollToFirstUnreadPosition() {
        if (mConversationAdapter == null || mConversationAdapter.getDataSource() == null) {
            return;
        }

        int scrollPos = 0;
        for(int i = 0; i < mConversationAdapter.getDataSource().size(); i++) {
            Conversation c = mConversationAdapter.getDataSource().get(i);
            if (c.getUnreadCount() > 0) {
                scrollPos = i;
                break;
            }
        }

        mConversationRecycler.smoothScrollToPosition(scrollPos);
    }

    /* socket事件处理 */
    @Override
    public void handleConversation(Conversation conversation) {
        if (mConversationAdapter == null) {
            return;
        }

        // A deleted conversation is removed from the adapter by its conversation ID, and nothing
        // else is merged.
        if (conversation.isDeleted()) {
            mConversationAdapter.removeItem(conversation.getConversationID());
            return;
        }

        boolean dataSetChanged = false;
        // The list is a copy of references, so the setters below change the adapter's own
        // Conversation objects right away. The copy is only what gets re-sorted and handed back.
        List<Conversation> sourceList = new ArrayList<>(mConversationAdapter.getDataSource());

        boolean found = false;
        for (Conversation c : sourceList) {
            if (c.getConversationID() == conversation.getConversationID()) {
                found = true;
                if (conversation.isDeleted()) {
                    sourceList.remove(c);
                    dataSetChanged = true;
                    break;
                }

                Message lastMsg = conversation.getLastMsg();
                if (lastMsg != null) {
                    // 21: revoke notice for an earlier message
                    if (lastMsg.getMsgType() == 21) {
                        if (c.getLastMsg() != null) {
                            if (c.getLastMsg().getMessageID() == lastMsg.getMessageID()) {
                                c.getLastMsg().setNickname(lastMsg.getNickname());
                                c.getLastMsg().setRevoked(true);
                            }
                        }
                    } else {
                        c.setLastMsgID(lastMsg.getMessageID());
                        c.setLastMsgTime(lastMsg.getSendTime());
                        c.setLastMsgTimeMls(lastMsg.getSendTimeMls());
                        c.setLastMsg(lastMsg);
                    }
                    dataSetChanged = true;
                }

                if (!conversation.getNickname().equals(c.getNickname())) {
                    c.setNickname(conversation.getNickname());
                    dataSetChanged = true;
                }

                if (!conversation.getFaceUrl().equals(c.getFaceUrl())) {
                    c.setFaceUrl(conversation.getFaceUrl());
                    dataSetChanged = true;
                }

                if (conversation.getUnreadCount() != c.getUnreadCount()) {
                    c.setUnreadCount(conversation.getUnreadCount());
                    dataSetChanged = true;
                }

                // Flag differences are only detected here; all flags and the unread count are then
                // copied unconditionally.
                if (conversation.isWasReferred() != c.isWasReferred()
                        || conversation.isWasAt() != c.isWasAt()
                        || conversation.isAllAt() != c.isAllAt()
                        || conversation.isPinned() != c.isPinned()
                        || conversation.isBlocked() != c.isBlocked()
                        || conversation.isRemindPermitted() != c.isRemindPermitted()
                        || conversation.isNotifyPermitted() != c.isNotifyPermitted()) {
                    dataSetChanged = true;
                }

                c.setUnreadCount(conversation.getUnreadCount());
                c.setWasReferred(conversation.isWasReferred());
                c.setWasAt(conversation.isWasAt());
                c.setAllAt(conversation.isAllAt());
                c.setPinned(conversation.isPinned());
                c.setBlocked(conversation.isBlocked());
                c.setRemindPermitted(conversation.isRemindPermitted());
                c.setNotifyPermitted(conversation.isNotifyPermitted());
                break;
            }
        }

        if (!found) {
            // An unknown conversation is appended. setDatasource re-sorts, so it lands in its
            // pinned and time order.
            sourceList.add(conversation);
        }

        if (dataSetChanged || !found) {
            setDatasource(sourceList);
        }
    }

    @Override
    public void handleConversationList(List<Conversation> conversationList) {
        if (mConversationAdapter == null) {
            return;
        }

        boolean dataSetChanged = false;
        List<Conversation> sourceList = new ArrayList<>(mConversationAdapter.getDataSource());

        boolean found;
        for (Conversation it : conversationList) {
            found = false;
            // Walks backwards, so remove(i) does not shift the indexes still to be visited.
            for (int i = sourceList.size() - 1; i >= 0; i--) {
                Conversation c = sourceList.get(i);
                if (it.getConversationID() == c.getConversationID()) {
                    found = true;
                    if (it.isDeleted()) {
                        sourceList.remove(i);
                        dataSetChanged = true;
                        break;
                    }

                    Message lastMsg = it.getLastMsg();
                    if (lastMsg != null) {
                        // 21: revoke notice for an earlier message
                        if (lastMsg.getMsgType() == 21) {
                            if (c.getLastMsg() != null) {
                                if (c.getLastMsg().getMessageID() == lastMsg.getMessageID()) {
                                    c.getLastMsg().setNickname(lastMsg.getNickname());
                                    c.getLastMsg().setRevoked(true);
                                }
                            }
                        } else {
                            c.setLastMsgID(lastMsg.getMessageID());
                            c.setLastMsgTime(lastMsg.getSendTime());
                            c.setLastMsgTimeMls(lastMsg.getSendTimeMls());
                            c.setLastMsg(lastMsg);
                        }
                        dataSetChanged = true;
                    }

                    if (!it.getNickname().equals(c.getNickname())) {
                        c.setNickname(it.getNickname());
                        dataSetChanged = true;
                    }

                    if (!it.getFaceUrl().equals(c.getFaceUrl())) {
                        c.setFaceUrl(it.getFaceUrl());
                        dataSetChanged = true;
                    }

                    if (it.getUnreadCount() != c.getUnreadCount()) {
                        c.setUnreadCount(it.getUnreadCount());
                        dataSetChanged = true;
                    }

                    if (it.isWasReferred() != c.isWasReferred()
                            || it.isWasAt() != c.isWasAt()
                            || it.isAllAt() != c.isAllAt()
                            || it.isPinned() != c.isPinned()
                            || it.isBlocked() != c.isBlocked()
                            || it.isRemindPermitted() != c.isRemindPermitted()
                            || it.isNotifyPermitted() != c.isNotifyPermitted()) {
                        dataSetChanged = true;
                    }

                    c.setUnreadCount(it.getUnreadCount());
                    c.setWasReferred(it.isWasReferred());
                    c.setWasAt(it.isWasAt());
                    c.setAllAt(it.isAllAt());
                    c.setPinned(it.isPinned());
                    c.setBlocked(it.isBlocked());
                    c.setRemindPermitted(it.isRemindPermitted());
                    c.setNotifyPermitted(it.isNotifyPermitted());
                    break;
                }
            }

            if (!found) {
                // The new entry stays in sourceList, so a later entry with the same ID in this
                // batch is merged into it rather than added twice.
                sourceList.add(it);
                dataSetChanged = true;
            }
        }

        if (dataSetChanged) {
            setDatasource(sourceList);
        }
    }

    /**
     * Sorts on the calling thread, then swaps the adapter's data and notifies the ready listener
     * on the UI thread. That lets socket handlers call it whichever thread delivers their content.
     */
    private void setDatasource(List<Conversation> list) {
        if (mConversationAdapter == null) {
            return;
        }

        sortConversationList(list);
        List<Conversation> finalList = list;
        mActivity.runOnUiThread(() -> {
            mConversationAdapter.setDataSource(finalList, true);

            if (mOnConversationListReadyListener != null) {
                mOnConversationListReadyListener.onConversationListReady();
            }
        });
    }

    /**
     * Re-sorts a copy of the current data and reinstalls it, so a toggled pin or block flag takes
     * effect in order and appearance.
     */
    private void updateDataSource() {
        if (mConversationAdapter == null) {
            return;
        }

        List<Conversation> list = new ArrayList<>(mConversationAdapter.getDataSource());
        setDatasource(list);
    }

    /**
     * Redraws one row in place on the UI thread without re-sorting. It suits changes that do not
     * affect order.
     */
    private void updateConversation(int pos) {
        if (mConversationAdapter == null) {
            return;
        }

        mActivity.runOnUiThread(() -> {
            mConversationAdapter.notifyItemChanged(pos);
            if (mOnConversationListReadyListener != null) {
                mOnConversationListReadyListener.onConversationListReady();
            }
        });
    }

    /**
     * Removes the row at the popup's position on the UI thread; it does not look the conversation
     * up by ID.
     */
    private void deleteConversation(int pos) {
        if (mConversationAdapter == null) {
            return;
        }

        mActivity.runOnUiThread(() -> {
            mConversationAdapter.removeItem(pos);
            if (mOnConversationListReadyListener != null) {
                mOnConversationListReadyListener.onConversationListReady();
            }
        });
    }

    /**
     * Single messages, message lists and chat status pushes do not change this list; only
     * conversation pushes do.
     */
    @Override
    public void handleMessage(Message message) {

    }

    @Override
    public void handleMessageList(List<Message> messageList) {

    }

    @Override
    public void handleChatStatus(boolean isOnline, long conversationID, long anotherID, int chatStatus) {

    }

    /* Adapter事件处理 */
    @Override
    public void onSizeChanged(int size) {
        if (size > 0) {
            mEmptyLl.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRootClick(Conversation conversation, int position) {
        if (mPopConversationActionWindow.isShowing()) {
            mPopConversationActionWindow.dismiss();
            return;
        }

        enterConversation(conversation);
    }

    @Override
    public void onRootLongClick(Conversation conversation, int position, View view, float touchX, float touchY) {
        // The pressed background marks the row while the popup is open; onDismissed puts back the
        // normal background.
        mPopConversationActionWindow.show(conversation, position, view, (int) touchX, (int) touchY);
        view.setBackgroundResource(R.drawable.bg_conversation_pressed);
    }

    @Override
    public void onDismissed(Conversation conversation, int pos, View targetView) {
        if (conversation == null || targetView == null) {
            return;
        }

        if (conversation.isPinned()) {
            targetView.setBackgroundResource(R.drawable.bg_pinned_conversation_selector);
        } else {
            targetView.setBackgroundResource(R.drawable.bg_notification_selector);
        }
    }

    /* 弹窗事件处理 */
    @Override
    public void onActionPin(Conversation conversation, int pos) {
        mPopConversationActionWindow.dismiss();
        if (conversation == null) {
            return;
        }

        // The five-conversation cap applies only when pinning, never when unpinning.
        if (!conversation.isPinned()
                && getTotalPinnedCount() >= 5) {
            ToastUtil.toastLongMessage("最多置顶5个会话");
            return;
        }

        // The flag is flipped and the list re-sorted before the server call. No callback is
        // passed, so nothing here reacts to the request's result.
        conversation.setPinned(!conversation.isPinned());
        updateDataSource();

        if (conversation.isPinned()) {
            mChatProvider.pinConversation(mActivity, conversation.getConversationID()
                    , conversation.getConversationType(), null);
        } else {
            mChatProvider.unpinConversation(mActivity, conversation.getConversationID()
                    , conversation.getConversationType(), null);
        }
    }

    @Override
    public void onActionMarkAsUnread(Conversation conversation, int pos) {
        mPopConversationActionWindow.dismiss();
        if (conversation == null) {
            return;
        }

        // Marking as unread sets the local count to exactly 1, whatever it was before, and redraws
        // only that row.
        conversation.setUnreadCount(1);
        updateConversation(pos);
        mChatProvider.markConversationAsUnread(mActivity, conversation.getConversationID()
                , conversation.getConversationType(), null);
    }

    @Override
    public void onActionNotifyMsg(Conversation conversation, int pos) {
        mPopConversationActionWindow.dismiss();
        if (conversation == null) {
            return;
        }

        // Only the local flag and the server are updated here; the row is not redrawn. The toast
        // reports the request's result, and the flag stays toggled either way.
        conversation.setNotifyPermitted(!conversation.isNotifyPermitted());
        mChatProvider.modifyNotifyPermitted(mActivity, conversation.getConversationID()
                , conversation.isNotifyPermitted(), new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                ToastUtil.toastShortMessage("设置成功");
            }

            @Override
            public void onError(int code, String msg) {
                ToastUtil.toastShortMessage("设置失败");
            }
        });
    }

    @Override
    public void onActionRemindUnread(Conversation conversation, int pos) {
        mPopConversationActionWindow.dismiss();
        if (conversation == null) {
            return;
        }

        // Reminder permission decides whether this conversation's unread count enters
        // getTotalUnreadCount.
        conversation.setRemindPermitted(!conversation.isRemindPermitted());
        updateConversation(pos);
        mChatProvider.modifyRemindPermitted(mActivity, conversation.getConversationID()
                , conversation.getConversationType(), conversation.isRemindPermitted(), null);
    }

    @Override
    public void onActionBlock(Conversation conversation, int pos) {
        mPopConversationActionWindow.dismiss();
        if (conversation == null) {
            return;
        }

        // Blocked conversations are left out of getTotalUnreadCount, so the ready listener sees
        // the new total after the re-sort.
        conversation.setBlocked(!conversation.isBlocked());
        updateDataSource();

        if (conversation.isBlocked()) {
            mChatProvider.blockConversation(mActivity, conversation.getConversationID(), null);
        } else {
            mChatProvider.cancelBlockConversation(mActivity, conversation.getConversationID(), null);
        }
    }

    @Override
    public void onActionReport(Conversation conversation, int pos) {
        mPopConversationActionWindow.dismiss();
        if (conversation == null) {
            return;
        }

        // type 1: single chat, type 4: article group
        if (conversation.getConversationType() == 1) {
            Intent intent = new Intent(IApplication.getInstance(), ReportUserActivity.class);
            intent.putExtra("user_id", conversation.getUserID());
            intent.putExtra("conversation_id", conversation.getConversationID());
            intent.putExtra("conversation_type", conversation.getConversationType());
            intent.putExtra("group_id", conversation.getGroupID());
            // The message ID passed is -1.
            intent.putExtra("message_id", -1L);
            startActivity(intent);
        }

        // Reporting does nothing for conversation types other than 1 and 4.
        if (conversation.getConversationType() == 4) {
            Intent intent = new Intent(IApplication.getInstance(), ReportArticleGroupActivity.class);
            intent.putExtra("group_id", conversation.getGroupID());
            startActivity(intent);
        }
    }

    @Override
    public void onActionDelete(Conversation conversation, int pos) {
        mPopConversationActionWindow.dismiss();
        if (conversation == null) {
            return;
        }

        // The row is removed locally before the delete request is sent.
        deleteConversation(pos);
        mChatProvider.deleteConversation(mActivity, conversation.getConversationID(), null);
    }

    private void enterConversation(Conversation conversation) {
        // The two checks are independent. A conversation that is both system and of type 1 or 4
        // starts both activities.
        if (conversation.isSystem()) {
            Intent intent = new Intent(IApplication.getInstance(), SystemMessageListActivity.class);
            intent.putExtra("conversation", conversation);
            startActivity(intent);
        }

        if (conversation.getConversationType() == 1
                || conversation.getConversationType() == 4) {
            Intent intent = new Intent(IApplication.getInstance(), ChatActivity.class);
            intent.putExtra("conversation_id", conversation.getConversationID());
            intent.putExtra("conversation_type", conversation.getConversationType());
            intent.putExtra("group_id", conversation.getGroupID());
            intent.putExtra("group_name", conversation.getGroupName());
            intent.putExtra("user_id", conversation.getOppositeUserID());
            intent.putExtra("nickname", conversation.getNickname());
            startActivity(intent);
        }
    }

    /* 子方法 */
    private void startStillLoading() {
        // A still loader never starts while the pull loader runs, nor twice at once.
        if (mMobileAnimating) {
            return;
        }

        if (mStillAnimating) {
            return;
        }

        mActivity.setNetworkLoading(true);

        mStillAnimating = true;
        mConversationRecycler.setDragEnabled(true);
        mConversationRecycler.setDragEnabled(false);

        // Fades the loader in and moves the list down by the stop space over 200 ms. The loader's
        // own animation begins only when both finish.
        ObjectAnimator loadingViewAnimator = ObjectAnimator.ofFloat(mStillLoadingView, "alpha"
                , 0.0f, 1.0f);
        loadingViewAnimator.setInterpolator(new DecelerateInterpolator());
        loadingViewAnimator.setDuration(200);

        ObjectAnimator contentAnimator = ObjectAnimator.ofFloat(mConversationRecycler
                , "translationY", 0, mLoadingStopSpaceHeight);
        contentAnimator.setInterpolator(new DecelerateInterpolator());
        contentAnimator.setDuration(200);

        AnimatorSet set = new AnimatorSet();
        set.play(loadingViewAnimator).with(contentAnimator);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mStillLoadingView.startAnimate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();
    }

    private void endStillLoading() {
        // Returns if no still loader is running. mStillAnimating is cleared only after the 300 ms
        // fade-out ends, so a new still loader requested during the fade-out is ignored.
        if (!mStillAnimating) {
            return;
        }

        ObjectAnimator loadingViewAnimator = ObjectAnimator.ofFloat(mStillLoadingView, "alpha"
                , 1.0f, 0.0f);
        loadingViewAnimator.setInterpolator(new DecelerateInterpolator());
        loadingViewAnimator.setDuration(300);

        ObjectAnimator contentAnimator = ObjectAnimator.ofFloat(mConversationRecycler
                , "translationY", mLoadingStopSpaceHeight, 0);
        contentAnimator.setInterpolator(new DecelerateInterpolator());
        contentAnimator.setDuration(300);

        AnimatorSet set = new AnimatorSet();
        set.play(loadingViewAnimator).with(contentAnimator);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Network loading, dragging and the recycler are restored only once the list is
                // back at its original position.
                mActivity.setNetworkLoading(false);

                mStillAnimating = false;
                mStillLoadingView.stopAnimate();
                mStillLoadingView.reset();
                mConversationRecycler.setDisabled(false);
                mConversationRecycler.setDragEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();
    }

    private void startMobileLoading() {
        // Has no guard, unlike startStillLoading. The recycler is disabled and dragging turned off
        // until endMobileLoading.
        mActivity.setNetworkLoading(true);

        mMobileAnimating = true;
        mConversationRecycler.setDisabled(true);
        mConversationRecycler.setDragEnabled(false);

        mMobileLoadingView.startAnimate();
    }

    /**
     * Reached through the recycler's onBack2OriginalPosition callback. It clears every flag that
     * startMobileLoading set and resets the pull loader.
     */
    private void endMobileLoading() {
        mActivity.setNetworkLoading(false);

        mMobileAnimating = false;
        mConversationRecycler.setDisabled(false);
        mConversationRecycler.setDragEnabled(true);

        mMobileLoadingView.stopAnimate();
        mMobileLoadingView.reset();
    }

    /**
     * Applies the user's own profile change to the visible rows. Type 1 renames the user's own
     * last message in single chats. The group face of type 4 conversations whose user ID is the
     * user's own is refreshed for any type.
     */
    public void onSelfInfoModified(int type) {
        if (mConversationAdapter == null) {
            return;
        }

        List<Conversation> conversationList = mConversationAdapter.getDataSource();
        if (conversationList == null) {
            return;
        }

        for (int i = 0; i < conversationList.size(); i++) {
            Conversation c = conversationList.get(i);
            if (c.getConversationType() == 1) {
                Message m = c.getLastMsg();
                if (m != null && m.isSelf()) {
                    if (type == 1) {
                        m.setNickname(mActivity.getSelf().getInfo().nickname);
                        mConversationAdapter.updateItem(i);
                    }
                }
            }

            if (c.getConversationType() == 4
                    && c.getUserID() == mActivity.getSelf().getUserID()) {
                c.setGroupFaceUrl(mActivity.getSelf().getInfo().faceUrl);
                mConversationAdapter.updateItem(i);
            }
        }
    }

    /**
     * A login forces a full still refresh, which also clears mDataInit.
     */
    public void onPhoneLogin(boolean login) {
        if (login) {
            refresh();
        }
    }

    /* 周期方法 */
    @Override
    public void onDestroy() {
        // Undoes the registration made in the constructor, so no socket push reaches a destroyed
        // fragment.
        SocketClient.getInstance().removeSocketContentHandler(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The popup belongs to the view. It is closed and dropped here, and initView creates a new
        // one.
        if(null != mPopConversationActionWindow){
            mPopConversationActionWindow.dismiss();
            mPopConversationActionWindow = null;
        }

    }

    /* setter */
    public void setOnConversationListReadyListener(IOnConversationListReadyListener l) {
        // Only one listener is kept; passing null stops notifications.
        mOnConversationListReadyListener = l;
    }

}
