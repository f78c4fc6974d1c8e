/*
 * Shows a paged list of article groups fetched from the server, either by scope, mode and column
 * or by search keyword, and marks groups already recorded in the local database as read or as
 * having new messages. A refresh resets the paging cursor (mPrevID, mPrevScore), starts one of two
 * loading indicators, waits for OSS authorization, then requests the first batch. Scrolling to the
 * end asks the adapter to start loading; loadMore then requests the next batch using the cursor
 * from the last response. The still indicator slides the list down and fades in a loading view,
 * while the mobile indicator follows a pull-down drag of DragRecyclerView. The mStillAnimating and
 * mMobileAnimating flags stop the still indicator from starting while either one runs.
 */
package com.fenlavik.qaapp.chat.article_group.list;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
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

public class MainArticleListFragment extends IFragment
        implements ArticleGroupAdapter.ILoadArticleGroupHandler, ArticleGroupAdapter.IOnArticleGroupClickListener,
        ArticleGroupAdapter.IOnArticleGroupSizeChangedListener {

    /**
     * Scope values choose which column request loadArticleList sends; mode values go to both the
     * server request and the adapter.
     */
    public static final int ARTICLE_SCOPE_ALL = 1;
    public static final int ARTICLE_SCOPE_INTERESTED = 2;
    public static final int ARTICLE_MODE_MOST_RECENT_MSG = 1;
    public static final int ARTICLE_MODE_MOST_RECENT_CREATED = 2;
    public static final int ARTICLE_MODE_MOST_POPULAR = 3;
    /**
     * Selects which indicator refresh(int) starts and later ends: the overlay shown above the
     * list, or the view that tracks the pull-down drag.
     */
    private static final int LOADING_ANIM_STILL = 0;
    private static final int LOADING_ANIM_MOBILE = 1;

    private ChatProvider mChatProvider;
    private DatabaseHelper mDatabaseHelper;

    private RelativeLayout mDataRl;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;
    private DragRecyclerView mDragRecycler;
    private ArticleGroupAdapter mAdapter;

    private CollideLoadingView mStillLoadingView;
    private CollideLoadingView mMobileLoadingView;
    /**
     * mLoadingStopSpaceHeight is how far the list is pushed down while loading, used both by the
     * still animation and as the drag stop margin; mLoadingDefaultTopMargin is computed once the
     * mobile view is measured and keeps that view above the list at rest.
     */
    private int mLoadingStopSpaceHeight;
    private int mLoadingDefaultTopMargin;
    private boolean mStillAnimating;
    private boolean mMobileAnimating;

    private int mScope = ARTICLE_SCOPE_ALL;
    private int mMode = ARTICLE_MODE_MOST_RECENT_MSG;
    private int mColumnID = -1;
    private String mKeyword = null;
    /**
     * Paging cursor sent with each request: 0 and "0" ask for the first batch, each response
     * overwrites both, and a negative prev_id marks the list exhausted.
     */
    private long mPrevID = 0;
    private String mPrevScore = "0";

    /**
     * Stays true until refresh() first runs, so onResume reads the arguments and loads only once;
     * later resumes keep the current list.
     */
    private boolean mDataInit = true;

    /**
     * The arguments are read in onResume, not here, so these values take effect on the first
     * resume.
     */
    public static MainArticleListFragment newInstance(int articleScope, int mode, int columnID) {
        MainArticleListFragment fragment = new MainArticleListFragment();
        Bundle args = new Bundle();
        args.putInt("article_scope", articleScope);
        args.putInt("article_mode", mode);
        args.putInt("column_id", columnID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * column_id is not set here, so onResume falls back to -1 and loadArticleList sends only the
     * search request.
     */
    public static MainArticleListFragment newInstance(String keyword) {
        MainArticleListFragment fragment = new MainArticleListFragment();
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        fragment.setArguments(args);
        return fragment;
    }

    public MainArticleListFragment() {
        mChatProvider = ChatProvider.getInstance();
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_main_article_list;
    }

    @Override
    protected void initView() {
        super.initView();

        // Used only in loadArticleList, to find groups stored locally and flag the matching
        // results as read or as having new messages.
        mDatabaseHelper = new DatabaseHelper(mActivity, "huida_250219.db", null, 37);

        mDataRl = mBaseView.findViewById(R.id.data_rl);
        mEmptyLl = mBaseView.findViewById(R.id.empty_ll);
        mEmptyTv = mBaseView.findViewById(R.id.empty_tv);

        mStillLoadingView = mBaseView.findViewById(R.id.still_loading_view);
        mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);
        mMobileLoadingView = mBaseView.findViewById(R.id.mobile_loading_view);
        // Posted so that the mobile loading view has a measured height before its hidden top
        // margin is computed.
        mMobileLoadingView.post(this::initLoadingMeasures);

        mDragRecycler = mBaseView.findViewById(R.id.drag_recycler);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(mActivity);
        mDragRecycler.setLayoutManager(layoutManager);
        mAdapter = new ArticleGroupAdapter(requireContext(), mMode);
        mAdapter.setLoadArticleGroupHandler(this);
        mAdapter.setOnArticleGroupClickListener(this);
        mAdapter.setOnArticleGroupSizeChangedListener(this);
        mDragRecycler.setAdapter(mAdapter);
        mDragRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling settles and the last item is fully visible, the adapter is asked
                // to start loading. For example, with 10 items, lastVisibleItem must be 9.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                    if (lastVisibleItem == mAdapter.getItemCount() - 1) {
                        if (lastVisibleItem - firstVisibleItem + 1 <= mAdapter.getItemCount()) {
                            mAdapter.startLoad();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mDragRecycler.setDisabled(false);
        mDragRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {
            @Override
            public void onMarginTopChanged(int marginTop) {
                // Moves the mobile loading view along with the drag. At marginTop 0 it sits at
                // -mLoadingDefaultTopMargin, its hidden rest position, and it moves down one pixel
                // for each pixel the list is pulled.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                lp.topMargin = marginTop - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(lp);
            }

            @Override
            public void onReleased() {
                // Releasing the drag starts a refresh with the mobile indicator instead of the
                // still one.
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {
                endMobileLoading();
            }
        });
    }

    /**
     * Both setters reload from the first batch. mAdapter must already exist, so call them only
     * after initView.
     */
    public void setMode(int mode) {
        mMode = mode;
        mAdapter.setMode(mode);
        refresh();
    }

    public void setColumnID(int columnID) {
        mColumnID = columnID;
        refresh();
    }

    /**
     * Clearing mDataInit here means a later onResume no longer reloads from the arguments, even
     * when setMode or setColumnID triggered this refresh first.
     */
    public void refresh() {
        refresh(LOADING_ANIM_STILL);
        mDataInit = false;
    }

    /**
     * Clears the cursor so the response replaces the list instead of appending to it. The request
     * is sent only after OSS authorization succeeds. On failure nothing is loaded and the started
     * indicator is ended.
     */
    public void refresh(int loadingAnim) {
        mPrevID = 0;
        mPrevScore = "0";

        // The indicator starts before authorization is requested, so progress shows during that
        // wait as well.
        if (loadingAnim == LOADING_ANIM_STILL) {
            startStillLoading();
        } else {
            startMobileLoading();
        }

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
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                }
            }
        });
    }

    /**
     * firstBatch decides whether the response replaces the adapter data and ends the indicator, or
     * is appended with no indicator change; loadingAnim matters only for a first batch.
     */
    private void loadArticleList(boolean firstBatch, int loadingAnim) {
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                // The cursor is stored before the items are parsed, so the next loadMore continues
                // after this batch; for example, prev_id -1 calls setExhausted(true).
                mPrevID = response.getLong("prev_id");
                mPrevScore = response.getString("prev_score");
                mAdapter.setExhausted(mPrevID < 0);
                JSONArray data = response.getJSONArray("data");
                List<ArticleGroup> articleGroups = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    ArticleGroup articleGroup = new ArticleGroup().deserialize(item);
                    articleGroup.setFirstBatch(firstBatch);
                    // A group found locally counts as read. It also has new messages when the
                    // server's last message id is larger: local 40 against server 45 sets
                    // hasNewMsg, while 45 against 45 does not.
                    if (mDatabaseHelper != null) {
                        ArticleGroup grp = mDatabaseHelper.getArticleGroup(articleGroup.getGroupID());
                        if (grp != null) {
                            articleGroup.setRead(true);
                            if (grp.getLastMsgID() < articleGroup.getLastMsgID()) {
                                articleGroup.setHasNewMsg(true);
                            }
                        }
                    }
                    articleGroups.add(articleGroup);
                }
                if (firstBatch) {
                    mAdapter.setDataSource(articleGroups, true);
                    // An empty first batch shows the empty state; onSizeChanged hides it again
                    // once a size above zero is reported.
                    if (articleGroups.size() == 0) {
                        mEmptyLl.setVisibility(View.VISIBLE);
                    }
                    if (loadingAnim == LOADING_ANIM_STILL) {
                        // The still indicator ends after a 300 ms delay. The mobile one ends by
                        // returning the list from its stop position.
                        BackgroundTasks.getInstance().postDelayed(() -> endStillLoading(), 300);
                    } else {
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                } else {
                    mAdapter.appendData(articleGroups);
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                // Only a failed first batch clears the list and shows the empty state; a failed
                // later batch leaves the current items and cursor unchanged.
                if (firstBatch) {
                    mAdapter.setDataSource(new ArrayList<ArticleGroup>(), true);
                    mEmptyLl.setVisibility(View.VISIBLE);
                    if (loadingAnim == LOADING_ANIM_STILL) {
                        endStillLoading();
                    } else {
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                }
            }
        };
        // A positive column id with scope all or interested picks the matching list request, and a
        // non-empty keyword sends a search. When both conditions hold, both requests report to
        // this same callback.
        if (mColumnID > 0) {
            if (mScope == ARTICLE_SCOPE_ALL) {
                // The host activity must be an IActivity, or this cast throws.
                mChatProvider.loadAllScopedArticleGroupList((IActivity) requireContext(), mMode, mColumnID, mPrevID, mPrevScore, callBack);
            }
            if (mScope == ARTICLE_SCOPE_INTERESTED) {
                mChatProvider.loadInterestedArticleGroupList((IActivity) requireContext(), mMode, mColumnID, mPrevID, mPrevScore, callBack);
            }
        }
        if (!TextUtils.isEmpty(mKeyword)) {
            mChatProvider.searchArticleGroup((IActivity) requireContext(), mKeyword, mPrevID, mPrevScore, callBack);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDataInit) {
            // Posted so it runs after layout, which centres the empty view vertically in the
            // visible height of the data area. For example, 800 px visible and a 200 px empty view
            // gives a 300 px top margin.
            mDataRl.post(() -> {
                Rect rect = new Rect();
                mDataRl.getGlobalVisibleRect(rect);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                layoutParams.topMargin = (rect.height() - mEmptyLl.getHeight()) / 2;
                mEmptyLl.setLayoutParams(layoutParams);
            });

            // Without arguments nothing loads and mDataInit stays true, so every resume repeats
            // the centring.
            if (getArguments() == null) return;

            mScope = getArguments().getInt("article_scope", ARTICLE_SCOPE_ALL);
            mMode = getArguments().getInt("article_mode", ARTICLE_MODE_MOST_RECENT_MSG);
            mColumnID = getArguments().getInt("column_id", -1);
            // The default is an empty string, not null, so the length check below cannot throw
            // when no keyword was given.
            mKeyword = getArguments().getString("keyword", "");
            // Column id -100 with no keyword loads nothing; mDataInit stays true, so the next
            // resume checks again.
            if (mColumnID == -100 && mKeyword.length() == 0) return;

            if (mScope == ARTICLE_SCOPE_INTERESTED) {
                mEmptyTv.setText("未发现帖子，请先编辑关注标签");
            } else {
                mEmptyTv.setText("暂无帖子");
            }

            refresh();
        }
    }

    @Override
    public void loadMore() {
        // Later batches pass the still flag, but loadArticleList ignores loadingAnim when
        // firstBatch is false, so no indicator runs while appending.
        loadArticleList(false, LOADING_ANIM_STILL);
    }

    @Override
    public void onArticleGroupClick(ArticleGroup articleGroup, int position) {
        articleGroup.setRead(true);
        articleGroup.setHasNewMsg(false);

        Intent intent = new Intent(IApplication.getInstance(), BrowseArticleGroupActivity.class);
        intent.putExtra("group_id", articleGroup.getGroupID());
        startActivity(intent);

        BackgroundTasks.getInstance().postDelayed(() -> mAdapter.notifyItemChanged(position), 2000);
    }

    @Override
    public void onSizeChanged(int size) {
        // INVISIBLE keeps the empty view in the layout, so the top margin set in onResume is kept
        // for the next time it shows.
        if (size > 0) {
            mEmptyLl.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    // SECTION: Loadings
    private void initLoadingMeasures() {
        // The rest margin is half of the stop space plus the view height. For example, a 120 px
        // stop space and a 60 px view give 90, so the view rests at -90 px, above the list.
        mLoadingDefaultTopMargin = (mLoadingStopSpaceHeight + mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        lp.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(lp);
    }

    private void startStillLoading() {
        // Skipped while either indicator runs, so a refresh during a pull, or a second refresh,
        // does not restart this animation; the request is still sent.
        if (mMobileAnimating) return;
        if (mStillAnimating) return;

        mActivity.setNetworkLoading(true);

        mStillAnimating = true;
        mDragRecycler.setDragEnabled(true);
        mDragRecycler.setDragEnabled(false);
        // Fades in the loading view and pushes the list down by the stop space together over 200
        // ms; the looping animation starts only after both finish.
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0, 1);
        oa1.setInterpolator(new DecelerateInterpolator());
        oa1.setDuration(200);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(mDragRecycler, "translationY", 0, mLoadingStopSpaceHeight);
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
        // Does nothing when the still indicator is not running, for example when a first batch
        // arrives for a refresh started while the mobile indicator was running.
        if (!mStillAnimating) return;

        ObjectAnimator oa1 = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 1, 0);
        oa1.setInterpolator(new DecelerateInterpolator());
        oa1.setDuration(300);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(mDragRecycler, "translationY", mLoadingStopSpaceHeight, 0);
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
                // State resets only when the reverse animation ends, so a startStillLoading call
                // during the 300 ms fade-out is still ignored.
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
        as.start();
    }

    private void startMobileLoading() {
        // Sets mMobileAnimating so startStillLoading is skipped until endMobileLoading clears it;
        // the list stays disabled with drag turned off while loading.
        mActivity.setNetworkLoading(true);

        mMobileAnimating = true;
        mDragRecycler.setDisabled(true);
        mDragRecycler.setDragEnabled(false);
        mMobileLoadingView.startAnimate();
    }

    private void endMobileLoading() {
        mActivity.setNetworkLoading(false);

        mMobileAnimating = false;
        mDragRecycler.setDisabled(false);
        mDragRecycler.setDragEnabled(true);
        mMobileLoadingView.stopAnimate();
        mMobileLoadingView.reset();
    }

    // modifyMode: 1 = nickname changed, 2 = face changed
    public void onSelfInfoModified(int modifyMode) {
        // Updates the current user's own entries in place after a profile change and redraws only
        // those rows.
        if (mAdapter == null) return;
        List<ArticleGroup> articleGroups = mAdapter.getDataSource();
        if (articleGroups == null) return;
        for (int i = 0; i < articleGroups.size(); i++) {
            ArticleGroup group = articleGroups.get(i);
            // Only groups whose user id matches the signed-in user are touched; a modifyMode other
            // than 1 or 2 changes no fields but still redraws those rows.
            if (group.getUserID() == mActivity.getSelf().getUserID()) {
                if (modifyMode == 1) {
                    group.setNickname(mActivity.getSelf().getInfo().nickname);
                }
                if (modifyMode == 2) {
                    group.setFaceUrl(mActivity.getSelf().getInfo().faceUrl);
                }
                mAdapter.notifyItemChanged(i);
            }
        }
    }
}
