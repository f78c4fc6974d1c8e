/*
 * Shows the article groups created by one author, fetched page by page through ChatProvider and
 * flagged as read or as having new messages by checking the local database. A refresh resets the
 * paging cursor, starts one of two loading animations, waits for OSS authorization and then
 * requests the first page. Later pages are requested through loadMore, the adapter's load handler,
 * after scrolling stops with the last item fully visible. The still animation fades a loader in
 * and pushes the list down, while the mobile one follows DragRecyclerView's pull-to-refresh. The
 * flags mStillAnimating and mMobileAnimating record which loader is active.
 */
package com.fenlavik.qaapp.chat.article_group.list;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.article_group.base.ArticleGroup;
import com.fenlavik.qaapp.chat.article_group.info.BrowseArticleGroupActivity;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.IFragment;
import com.fenlavik.qaapp.common.view.list.CustomLinearLayoutManager;
import com.fenlavik.qaapp.common.view.list.DragRecyclerView;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.utils.BackgroundTasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户发布的帖子列表
 */
public class UserArticleListFragment extends IFragment implements ArticleGroupAdapter.ILoadArticleGroupHandler,
        ArticleGroupAdapter.IOnArticleGroupClickListener, ArticleGroupAdapter.IOnArticleGroupSizeChangedListener {

    /**
     * Selects the loading animation a refresh starts, and so which path the response or OSS
     * failure uses to end it.
     */
    private static final int LOADING_ANIM_STILL = 0;
    private static final int LOADING_ANIM_MOBILE = 1;

    /**
     * Stays -1 unless the constructor or the "author_id" argument sets it.
     */
    private long mAuthorID = -1;// 用户id
    /**
     * Paging cursor sent with each request and replaced by the server's prev_id and prev_score
     * after each success. A negative prev_id marks the list as exhausted, and refresh puts it back
     * to 0 and "0".
     */
    private long mPrevID = 0;
    private String mPrevScore = "0";

    private DatabaseHelper mDatabaseHelper;
    private ChatProvider mChatProvider;

    private RelativeLayout mDataRl;

    private TextView mEmptyTv;
    private LinearLayout mEmptyLl;

    private CollideLoadingView mStillLoadingView;// 静止加载框
    private CollideLoadingView mMobileLoadingView;// 滑动加载框
    private DragRecyclerView mDragRecycler;
    /**
     * True until the first onResume, so the initial refresh and the empty-view centering run once
     * per instance.
     */
    private boolean mDataInit = true;

    private ArticleGroupAdapter mAdapter;

    private boolean mStillAnimating;
    private boolean mMobileAnimating;

    /**
     * Distance the list is pushed down while loading, used by both the still translation and the
     * drag stop margin.
     */
    private int mLoadingStopSpaceHeight;
    private int mLoadingDefaultTopMargin;

    /**
     * Leaves mAuthorID at -1 unless arguments holding "author_id" are set before initView.
     */
    public UserArticleListFragment() {
        mChatProvider = ChatProvider.getInstance();

    }

    public UserArticleListFragment(long authorID) {
        mChatProvider = ChatProvider.getInstance();
        mAuthorID = authorID;
        // Kept in the arguments too, so a fragment the system recreates lists the same author.
        Bundle args = new Bundle();
        args.putLong("author_id", authorID);
        setArguments(args);
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_main_article_list;
    }

    @Override
    protected void initView() {
        super.initView();
        // The argument wins over the field, and the field is the fallback when the key is absent.
        if (getArguments() != null) {
            mAuthorID = getArguments().getLong("author_id", mAuthorID);
        }

        // Used only in loadArticleList to compare each group with its stored copy.
        mDatabaseHelper = new DatabaseHelper(mActivity, "huida_250219.db", null, 37);
        mDataRl = mBaseView.findViewById(R.id.data_rl);
        mEmptyLl = mBaseView.findViewById(R.id.empty_ll);
        mEmptyTv = mBaseView.findViewById(R.id.empty_tv);
        mEmptyTv.setText("暂无帖子");
        mStillLoadingView = mBaseView.findViewById(R.id.still_loading_view);
        // Must be read before the posted initLoadingMeasures runs, since its margin is derived
        // from this value.
        mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);

        mMobileLoadingView = mBaseView.findViewById(R.id.mobile_loading_view);
        // Posted so the loader has been laid out; before layout getMeasuredHeight would give 0.
        mMobileLoadingView.post(this::initLoadingMeasures);

        mDragRecycler = mBaseView.findViewById(R.id.drag_recycler);

        CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(mActivity);
        mDragRecycler.setLayoutManager(linearLayoutManager);

        mAdapter = new ArticleGroupAdapter(requireContext(), 2);
        mAdapter.setLoadArticleGroupHandler(this);
        mAdapter.setOnArticleGroupClickListener(this);
        mAdapter.setOnArticleGroupSizeChangedListener(this);
        mDragRecycler.setAdapter(mAdapter);

        mDragRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    // Requires the last completely visible item to be the adapter's last item.
                    // With no items, both positions are -1 and the count check fails (1 <= 0), so
                    // an empty list never loads more. With 10 items and rows 6 to 9 fully visible,
                    // 9 == 9 and 4 <= 10, so loading starts.
                    if (lastVisibleItemPosition == mAdapter.getItemCount() - 1 && lastVisibleItemPosition - firstVisibleItemPosition + 1 <= mAdapter.getItemCount()) {
                        mAdapter.startLoad();
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mDragRecycler.setDisabled(false);
        // Makes a drag stop at the same offset the still animation translates the list to, so both
        // loaders sit in the same gap.
        mDragRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {
            @Override
            public void onMarginTopChanged(int top) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                // Example: stop space 120 and loader height 40 give a default margin of 80. At
                // rest (top 0) the margin is -80, hidden above the list as set in
                // initLoadingMeasures. At the stop position (top 120) it is 40, centring the
                // loader in the 120 gap.
                layoutParams.topMargin = top - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(layoutParams);
            }

            @Override
            public void onReleased() {// 触发刷新操作
                // The response or the OSS failure sends the list back with
                // back2OriginalPositionFromStopPosition, and endMobileLoading runs from
                // onBack2OriginalPosition.
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {// 恢复到初始状态
                endMobileLoading();
            }
        });
    }

    public void refresh() {
        refresh(LOADING_ANIM_STILL);
    }

    public void refresh(int loadingAnim) {
        // Reset before the request so the first page is fetched rather than the one after the last
        // loaded batch.
        mPrevID = 0;
        mPrevScore = "0";

        if (loadingAnim == LOADING_ANIM_STILL) {
            startStillLoading();
        } else {
            startMobileLoading();
        }

        // Loading runs only after the OSS authorization succeeds; on failure nothing is loaded and
        // the started loading animation is ended here.
        OssProvider.getInstance().runOss(mActivity, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadArticleList(true, loadingAnim);
            }

            @Override
            public void onGetOssAuthorizationFail() {
                if (loadingAnim == LOADING_ANIM_STILL) {
                    endStillLoading();
                } else {
                    // The mobile loader is not ended directly; returning the list to its original
                    // position leads to endMobileLoading.
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                }
            }
        });
    }

    /**
     * 加载发布的帖子列表
     */
    private void loadArticleList(boolean isFirst, int loadingAnim) {
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data) throws Exception {
                mPrevID = data.getLong("prev_id");
                mPrevScore = data.getString("prev_score");
                // Tells the adapter no further pages exist once the server returns a negative
                // prev_id.
                mAdapter.setExhausted(mPrevID < 0);

                JSONArray jsonArray = data.getJSONArray("data");
                List<ArticleGroup> groupList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ArticleGroup group = new ArticleGroup().deserialize(jsonObject);
                    group.setFirstBatch(isFirst);
                    // A group already stored locally counts as read. It also counts as having new
                    // messages when the stored last message id is lower, e.g. stored 50 against 57
                    // from the server.
                    if (mDatabaseHelper != null) {
                        ArticleGroup dbGroup = mDatabaseHelper.getArticleGroup(group.getGroupID());
                        if (dbGroup != null) {
                            group.setRead(true);
                            if (dbGroup.getLastMsgID() < group.getLastMsgID()) {
                                group.setHasNewMsg(true);
                            }
                        }
                    }
                    groupList.add(group);
                }
                if (isFirst) {
                    mAdapter.setDataSource(groupList, true);
                    // The empty view is only shown here; onSizeChanged hides it again once the
                    // adapter holds items.
                    if (groupList.size() == 0) {
                        mEmptyLl.setVisibility(View.VISIBLE);
                    }

                    if (loadingAnim == LOADING_ANIM_STILL) {
                        // Keeps the still loader visible 300 ms longer before it fades out.
                        BackgroundTasks.getInstance().postDelayed(() -> endStillLoading(), 300L);
                    } else {
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                } else {
                    // Later pages are appended, and errors on them are ignored, so the list keeps
                    // what it already shows.
                    mAdapter.appendData(groupList);
                }
            }

            @Override
            public void onError(int err, String msg) {
                // A failed first page clears the list, shows the empty view and ends whichever
                // loader was started.
                if (isFirst) {
                    mAdapter.setDataSource(new ArrayList<>(), true);
                    mEmptyLl.setVisibility(View.VISIBLE);

                    if (loadingAnim == LOADING_ANIM_STILL) {
                        endStillLoading();
                    } else {
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                }
            }
        };
        // Sends the current cursor. The cast requires the hosting context to implement IActivity,
        // otherwise a ClassCastException is thrown.
        mChatProvider.loadCreatedArticleGroupList((IActivity) requireContext(), mAuthorID, mPrevID, mPrevScore, callBack);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDataInit) {
            // Posted so both views are measured. The empty view is centred vertically in the
            // visible data area, e.g. height 1000 and empty view 200 give a top margin of 400.
            mDataRl.post(() -> {
                Rect rectData = new Rect();
                mDataRl.getGlobalVisibleRect(rectData);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                layoutParams.topMargin = (rectData.height() - mEmptyLl.getHeight()) / 2;
                mEmptyLl.setLayoutParams(layoutParams);
            });
            refresh(LOADING_ANIM_STILL);
            mDataInit = false;
        }
    }

    @Override
    public void loadMore() {
        // isFirst is false, so the loading-animation argument is never read for these pages.
        loadArticleList(false, LOADING_ANIM_STILL);
    }

    @Override
    public void onArticleGroupClick(ArticleGroup group, int position) {
        // The model is updated before opening the group, and the row is redrawn 2000 ms later
        // through notifyItemChanged.
        group.setRead(true);
        group.setHasNewMsg(false);
        Intent intent = new Intent(IApplication.getInstance(), BrowseArticleGroupActivity.class);
        intent.putExtra("group_id", group.getGroupID());
        startActivity(intent);

        BackgroundTasks.getInstance().postDelayed(() -> mAdapter.notifyItemChanged(position), 2000L);
    }

    @Override
    public void onSizeChanged(int size) {
        if (size > 0) {
            // INVISIBLE keeps the empty view's space in the layout, unlike GONE.
            mEmptyLl.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    private void initLoadingMeasures() {
        // Half of the stop space plus the loader's height, used as the hidden offset and
        // subtracted from the drag top in onMarginTopChanged.
        mLoadingDefaultTopMargin = (mLoadingStopSpaceHeight + mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        layoutParams.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(layoutParams);
    }

    private void startStillLoading() {
        // Returns while either loader is active, so repeated refresh calls do not stack animations
        // or re-enter network loading.
        if (mMobileAnimating) {
            return;
        }

        if (mStillAnimating) {
            return;
        }
        mActivity.setNetworkLoading(true);

        mStillAnimating = true;
        // Ends with dragging disabled while the still loader is shown; endStillLoading enables it
        // again.
        mDragRecycler.setDragEnabled(true);
        mDragRecycler.setDragEnabled(false);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0f, 1f);
        alphaAnimator.setInterpolator(new DecelerateInterpolator());
        alphaAnimator.setDuration(200);

        // Pushes the list down by the stop space over 200 ms, together with the loader fading in.
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(mDragRecycler, "translationY", 0, mLoadingStopSpaceHeight);
        translationAnimator.setInterpolator(new DecelerateInterpolator());
        translationAnimator.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(alphaAnimator).with(translationAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The loader's own animation starts only after the fade-in and translation finish.
                mStillLoadingView.startAnimate();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
    }

    private void endStillLoading() {
        // Does nothing unless startStillLoading ran, so a late or repeated end call has no effect.
        if (!mStillAnimating) {
            return;
        }

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 1f, 0f);
        alphaAnimator.setInterpolator(new DecelerateInterpolator());
        alphaAnimator.setDuration(300);

        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(mDragRecycler, "translationY", mLoadingStopSpaceHeight, 0f);
        translationAnimator.setInterpolator(new DecelerateInterpolator());
        translationAnimator.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(alphaAnimator).with(translationAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // State is restored only when the 300 ms fade-out ends, so mStillAnimating stays
                // true meanwhile and startStillLoading returns early in that window.
                mActivity.setNetworkLoading(false);

                mStillAnimating = false;
                mStillLoadingView.stopAnimate();
                mStillLoadingView.reset();
                mDragRecycler.setDisabled(false);
                mDragRecycler.setDragEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
    }

    /**
     * Has no active-loader check. It disables the list and its dragging so no new pull starts
     * while the mobile loader runs.
     */
    private void startMobileLoading() {
        mActivity.setNetworkLoading(true);

        mMobileAnimating = true;
        mDragRecycler.setDisabled(true);
        mDragRecycler.setDragEnabled(false);

        mMobileLoadingView.startAnimate();
    }

    /**
     * Undoes every step of startMobileLoading and also clears the activity's network-loading
     * state.
     */
    private void endMobileLoading() {
        mActivity.setNetworkLoading(false);

        mMobileAnimating = false;
        mDragRecycler.setDisabled(false);
        mDragRecycler.setDragEnabled(true);

        mMobileLoadingView.stopAnimate();
        mMobileLoadingView.reset();
    }
}
