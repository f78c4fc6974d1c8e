/*
 * Shows a paged list of users, of the kind chosen by the "follow_list_type" intent extra, and
 * fetches each page from UserProvider only after OssProvider reports authorization success. A
 * refresh resets the paging cursor (mPrevID, mPrevScore) and replaces the rows. Scrolling to the
 * end makes the adapter call back loadMore, which appends the next page using the cursor from the
 * last response. Two loading indicators exist: a still one for the first load and a
 * pull-to-refresh one that follows DragRecyclerView's drag offset. Two flags stop them from
 * running over each other, and adapter size callbacks toggle the empty placeholder.
 */
package com.fenlavik.qaapp.user.home.info;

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
import com.fenlavik.qaapp.chat.answer_expert.info.AnswerExpertInfoActivity;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.list.CustomLinearLayoutManager;
import com.fenlavik.qaapp.common.view.list.DragRecyclerView;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.BackgroundTasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the adapter's page loader, row click listener and size listener, so the adapter
 * drives paging and the empty view through callbacks into this class.
 */
public class FollowUserListActivity extends IActivity implements
        FollowUserAdapter.ILoadFollowUserHandler,
        FollowUserAdapter.IOnFollowUserClickListener,
        FollowUserAdapter.IOnFollowUserSizeChangedListener {

    /**
     * The intent extra is compared against these two values. Any other value leaves the title and
     * empty text unset, and loadFollowUser then sends no request at all.
     */
    public static final int LIST_TYPE_FOLLOWING = 1; /* 我的关注 */
    public static final int LIST_TYPE_FOLLOWED = 2; /* 我的粉丝 */

    /**
     * Chooses which indicator refresh drives and how it closes. STILL fades out through
     * endStillLoading. MOBILE makes the recycler spring back, which then ends the indicator
     * through onBack2OriginalPosition.
     */
    private static final int LOADING_ANIM_STILL = 0;
    private static final int LOADING_ANIM_MOBILE = 1;

    private int mListType = LIST_TYPE_FOLLOWING;

    private CustomTitleBar mCustomTitleBar;
    private RelativeLayout mDataRl;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;
    private CollideLoadingView mStillLoadingView;
    /**
     * Pixel offset the recycler rests at while loading. It is the drag stop margin and also the
     * translationY target of the still animation.
     */
    private int mLoadingStopSpaceHeight;
    private CollideLoadingView mMobileLoadingView;
    /**
     * Set in initLoadingMeasures after layout. It is used both to park the pull indicator above
     * the top and to offset it while dragging.
     */
    private int mLoadingDefaultTopMargin;
    private DragRecyclerView mDragRecycler;

    private FollowUserAdapter mAdapter;

    private UserProvider mUserProvider = UserProvider.getInstance();

    /**
     * Paging cursor sent with every request. The values 0 and "0" request the first page, and each
     * successful response overwrites both.
     */
    private long mPrevID = 0;
    private String mPrevScore = "0";

    /**
     * Makes onResume run the initial load only once, not every time the activity comes back to the
     * foreground.
     */
    private boolean mDataInit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_user_list);
        // If the base class has set mFinishUponRecycled, this returns before the intent is read or
        // any view is bound.
        if(mFinishUponRecycled)
            return;
        mListType = getIntent().getIntExtra("follow_list_type", LIST_TYPE_FOLLOWING);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        if(mListType == LIST_TYPE_FOLLOWING)
            mCustomTitleBar.setTitle("\u6211\u7684\u5173\u6ce8");
        if(mListType == LIST_TYPE_FOLLOWED)
            mCustomTitleBar.setTitle("\u6211\u7684\u7c89\u4e1d");

        mDataRl = findViewById(R.id.data_rl);
        mEmptyLl = findViewById(R.id.empty_ll);
        mEmptyTv = findViewById(R.id.empty_tv);
        if (mListType == LIST_TYPE_FOLLOWING)
            mEmptyTv.setText("\u6682\u65e0\u5173\u6ce8\u7684\u7528\u6237");
        if (mListType == LIST_TYPE_FOLLOWED)
            mEmptyTv.setText("\u6682\u65e0\u7c89\u4e1d");

        mStillLoadingView = findViewById(R.id.still_loading_view);
        mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);
        mMobileLoadingView = findViewById(R.id.mobile_loading_view);
        // Posted so the indicator has been measured. Before layout its measured height would still
        // be 0.
        mMobileLoadingView.post(this::initLoadingMeasures);

        mDragRecycler = findViewById(R.id.drag_recycler);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        mDragRecycler.setLayoutManager(layoutManager);

        mAdapter = new FollowUserAdapter(this);
        mAdapter.setLoadFollowUserHandler(this);
        mAdapter.setOnFollowUserClickListener(this);
        mAdapter.setOnFollowSizeChangedListener(this);
        mDragRecycler.setAdapter(mAdapter);
        // Requests the next page only once scrolling stops with the adapter's last item fully
        // visible. With an empty adapter, both positions are -1 and the item count is 0. The
        // equality holds (-1 == -1), but 1 <= 0 fails, so nothing loads.
        mDragRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    if (lastVisibleItemPosition == mAdapter.getItemCount() - 1
                            && lastVisibleItemPosition - firstVisibleItemPosition + 1 <= mAdapter.getItemCount())
                        mAdapter.startLoad();
                }
            }
        });
        mDragRecycler.setDisabled(false);
        mDragRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {
            @Override
            public void onMarginTopChanged(int currentMarginTop) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                params.topMargin = currentMarginTop - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(params);
            }

            @Override
            public void onReleased() {
                FollowUserListActivity.this.refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {
                FollowUserListActivity.this.endMobileLoading();
            }
        });
    }

    private void initLoadingMeasures() {
        // Example: a stop space of 100 and an indicator height of 40 give (100 + 40) / 2 = 70. The
        // margin of -70 then keeps the indicator above the visible area.
        this.mLoadingDefaultTopMargin = (this.mLoadingStopSpaceHeight + this.mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.mMobileLoadingView.getLayoutParams();
        params.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mDataInit) {
            // Centers the empty placeholder vertically in the data area after layout. A visible
            // height of 800 and a placeholder of 200 give a top margin of 300.
            mDataRl.post(() -> {
                Rect rect = new Rect();
                FollowUserListActivity.this.mDataRl.getGlobalVisibleRect(rect);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) FollowUserListActivity.this.mEmptyLl.getLayoutParams();
                params.topMargin = (rect.height() - FollowUserListActivity.this.mEmptyLl.getHeight()) / 2;
                FollowUserListActivity.this.mEmptyLl.setLayoutParams(params);
            });
            refresh(LOADING_ANIM_STILL);
            mDataInit = false;
        }
    }

    public void refresh() {
        this.refresh(LOADING_ANIM_STILL);
    }

    /**
     * Resets the cursor before anything else, so the request asks for the first page. When
     * authorization fails, the chosen indicator is closed without loading anything.
     */
    public void refresh(final int loadingAnim) {
        mPrevID = 0;
        mPrevScore = "0";
        if (loadingAnim == LOADING_ANIM_STILL)
            startStillLoading();
        else
            startMobileLoading();
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                FollowUserListActivity.this.loadFollowUser(true, loadingAnim);
            }

            @Override
            public void onGetOssAuthorizationFail() {
                if(loadingAnim == LOADING_ANIM_STILL)
                    FollowUserListActivity.this.endStillLoading();
                else
                    mDragRecycler.back2OriginalPositionFromStopPosition();
            }
        });
    }

    @Override
    public void loadMore() {
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                FollowUserListActivity.this.loadFollowUser(false, LOADING_ANIM_STILL);
            }

            @Override
            public void onGetOssAuthorizationFail() {
            }
        });
    }

    /**
     * Builds the response handler, then sends the request to the provider method that matches
     * mListType with the current cursor.
     */
    private void loadFollowUser(final boolean isRefresh, final int loadingAnim) {
        IHttpCallBack iHttpCallBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data) throws Exception {
                // The cursor is stored first so the next loadMore continues after this page. A
                // negative prev_id tells the adapter that there are no further pages.
                mPrevID = data.getLong("prev_id");
                mPrevScore = data.getString("prev_score");
                mAdapter.setExhausted(mPrevID < 0);
                List<FollowUser> followUserList = new ArrayList<>();
                JSONArray jsonArray = data.getJSONArray("data");
                for(int i = 0; i < jsonArray.length(); ++ i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    FollowUser followUser = new FollowUser().deserialize(jsonObject);
                    followUserList.add(followUser);
                }
                if(isRefresh) {
                    // An empty first page clears the rows and shows the placeholder.
                    mAdapter.setDataSource(followUserList,true);
                    if(followUserList.size() == 0)
                        mEmptyLl.setVisibility(View.VISIBLE);
                    // The still indicator is closed 300 ms after the data is set, via
                    // BackgroundTasks.
                    if(loadingAnim == LOADING_ANIM_STILL)
                        BackgroundTasks.getInstance().postDelayed(() -> FollowUserListActivity.this.endStillLoading(), 300);
                    else
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                }
                else {
                    // Later pages are only appended. Whether the placeholder shows is then left to
                    // onSizeChanged.
                    mAdapter.appendData(followUserList);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                // Errors on a later page are ignored, so rows already loaded stay. A failed
                // refresh clears the rows, shows the placeholder and closes the active indicator.
                if(isRefresh) {
                    mAdapter.setDataSource(new ArrayList<>(), true);
                    mEmptyLl.setVisibility(View.VISIBLE);
                    if(loadingAnim == LOADING_ANIM_STILL)
                        endStillLoading();
                    else
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                }
            }
        };

        if(mListType == LIST_TYPE_FOLLOWING)
            mUserProvider.loadFollowingUserList(this, mPrevID, mPrevScore, iHttpCallBack);
        if(mListType == LIST_TYPE_FOLLOWED)
            mUserProvider.loadFollowerList(this, mPrevID, mPrevScore, iHttpCallBack);
    }

    @Override
    public void onSizeChanged(int size) {
        // INVISIBLE hides the placeholder but keeps its layout space, so the centering margin set
        // in onResume stays valid.
        if(size > 0)
            mEmptyLl.setVisibility(View.INVISIBLE);
        else
            mEmptyLl.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFollowUserClick(FollowUser followUser, int position) {
        // Opens the tapped user's profile, passing only the user id.
        Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
        intent.putExtra("user_id", followUser.getUserID());
        startActivity(intent);
    }

    /**
     * Set while the matching indicator is in use. startStillLoading checks both flags, so a
     * refresh started during a load does not replay the animation.
     */
    private boolean mStillAnimating;
    private boolean mMobileAnimating;

    /**
     * Returns if either indicator is already running. Otherwise it leaves dragging disabled, fades
     * the indicator in and slides the recycler down by the stop space over 200 ms. The indicator's
     * own animation starts only once that finishes.
     */
    private void startStillLoading() {
        if(mMobileAnimating)
            return;
        if(mStillAnimating)
            return;
        setNetworkLoading(true);
        mStillAnimating = true;
        mDragRecycler.setDragEnabled(true);
        mDragRecycler.setDragEnabled(false);
        ObjectAnimator loadingViewAnim = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0.0F, 1.0F);
        loadingViewAnim.setInterpolator(new DecelerateInterpolator());
        loadingViewAnim.setDuration(200);
        ObjectAnimator scrollerAnim = ObjectAnimator.ofFloat(mDragRecycler, "translationY", 0.0F, mLoadingStopSpaceHeight);
        scrollerAnim.setInterpolator(new DecelerateInterpolator());
        scrollerAnim.setDuration(200);
        AnimatorSet set = new AnimatorSet();
        set.play(loadingViewAnim).with(scrollerAnim);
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
        // Does nothing if no still load is running. The reverse animation takes 300 ms, and the
        // flag is cleared only when it ends, so startStillLoading stays blocked until the list is
        // back in place.
        if(!mStillAnimating)
            return;
        ObjectAnimator loadingViewAnim = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 1.0F, 0.0F);
        loadingViewAnim.setInterpolator(new DecelerateInterpolator());
        loadingViewAnim.setDuration(300);
        ObjectAnimator scrollerAnim = ObjectAnimator.ofFloat(mDragRecycler, "translationY", mLoadingStopSpaceHeight, 0.0F);
        scrollerAnim.setInterpolator(new DecelerateInterpolator());
        scrollerAnim.setDuration(300);
        AnimatorSet set = new AnimatorSet();
        set.play(loadingViewAnim).with(scrollerAnim);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                FollowUserListActivity.this.setNetworkLoading(false);
                FollowUserListActivity.this.mStillAnimating = false;
                FollowUserListActivity.this.mStillLoadingView.stopAnimate();
                FollowUserListActivity.this.mStillLoadingView.reset();
                FollowUserListActivity.this.mDragRecycler.setDisabled(false);
                FollowUserListActivity.this.mDragRecycler.setDragEnabled(true);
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

    /**
     * Unlike startStillLoading, this does not check the flags. It locks the recycler so that a
     * second drag cannot start while the refresh is pending.
     */
    private void startMobileLoading() {
        setNetworkLoading(true);
        mMobileAnimating = true;
        mDragRecycler.setDisabled(true);
        mDragRecycler.setDragEnabled(false);
        mMobileLoadingView.startAnimate();
    }

    /**
     * Runs when the recycler returns to its original position. It undoes every step of
     * startMobileLoading and resets the indicator for the next pull.
     */
    private void endMobileLoading() {
        setNetworkLoading(false);
        mMobileAnimating = false;
        mDragRecycler.setDisabled(false);
        mDragRecycler.setDragEnabled(true);
        mMobileLoadingView.stopAnimate();
        mMobileLoadingView.reset();
    }

}
