/*
 * Lists the current user's contacts with two loading indicators: a still one that fades in while
 * the list slides down, used for the first load, and a drag one that follows a pull-to-refresh.
 * refresh resets the paging cursor, starts one indicator, waits for OSS authorisation and then
 * loads the first page. loadMore, the adapter's load-handler callback, requests the next page with
 * the cursor the last reply returned. The still indicator ends through endStillLoading. The drag
 * indicator ends only when the list returns to its original position and onBack2OriginalPosition
 * fires. The animating flags stop a still indicator from starting while either indicator runs.
 */
package com.fenlavik.qaapp.user.home.contact;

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
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.BackgroundTasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the current user's contacts (/user/load_contact_user_list), with drag-to-refresh, paging
 * on scroll and an empty placeholder; a tap opens the contact's profile.
 */
public class ContactUserListActivity extends IActivity implements
        ContactUserAdapter.ILoadContactUserHandler,
        ContactUserAdapter.IOnContactUserClickListener,
        ContactUserAdapter.IOnContactUserSizeChangedListener {

    /**
     * Still mode is used for the first load from onResume; mobile mode is used when a pull is
     * released.
     */
    private static final int LOADING_ANIM_STILL = 0;
    private static final int LOADING_ANIM_MOBILE = 1;

    private CustomTitleBar mCustomTitleBar;
    private RelativeLayout mDataRl;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;
    private CollideLoadingView mStillLoadingView;
    /**
     * Pixel gap the list is held at: the drag stop margin and also how far the still animation
     * slides the list down.
     */
    private int mLoadingStopSpaceHeight;
    private CollideLoadingView mMobileLoadingView;
    /**
     * Stays 0 until the posted initLoadingMeasures has run.
     */
    private int mLoadingDefaultTopMargin;
    private DragRecyclerView mDragRecycler;

    private ContactUserAdapter mAdapter;

    private UserProvider mUserProvider = UserProvider.getInstance();

    /**
     * Paging cursor shared by refreshes and page loads; each reply replaces it and refresh resets
     * it.
     */
    private long mPrevID = 0;
    private String mPrevScore = "0";

    /**
     * True until the first onResume has started the initial load.
     */
    private boolean mDataInit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_user_list);
        if (mFinishUponRecycled) return;

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("我的联系人");

        mDataRl = findViewById(R.id.data_rl);
        mEmptyLl = findViewById(R.id.empty_ll);
        mEmptyTv = findViewById(R.id.empty_tv);
        mEmptyTv.setText("暂无联系人");

        mStillLoadingView = findViewById(R.id.still_loading_view);
        mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);
        mMobileLoadingView = findViewById(R.id.mobile_loading_view);
        // The indicator has no measured height before the first layout pass.
        mMobileLoadingView.post(this::initLoadingMeasures);

        mDragRecycler = findViewById(R.id.drag_recycler);
        // The scroll listener below reads positions from this same manager.
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        mDragRecycler.setLayoutManager(layoutManager);

        // The adapter calls back into this activity for loading, taps and size changes.
        mAdapter = new ContactUserAdapter(this);
        mAdapter.setLoadContactUserHandler(this);
        mAdapter.setOnContactUserClickListener(this);
        mAdapter.setOnContactUserSizeChangedListener(this);
        mDragRecycler.setAdapter(mAdapter);
        mDragRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    // Loads the next page once a scroll settles with the footer fully visible.
                    if (lastVisibleItemPosition == mAdapter.getItemCount() - 1
                            && lastVisibleItemPosition - firstVisibleItemPosition + 1 <= mAdapter.getItemCount()) {
                        mAdapter.startLoad();
                    }
                }
            }
        });
        mDragRecycler.setDisabled(false);
        // After a release the list is held at the stop gap while the refresh runs.
        mDragRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {
            @Override
            public void onMarginTopChanged(int currentMarginTop) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                // The indicator moves with the list. With a 120 px gap and a 40 px indicator the
                // default margin is 80, so at margin 0 it sits at -80, hidden above, and at 120 it
                // sits at 40, centred in the gap.
                params.topMargin = currentMarginTop - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(params);
            }

            @Override
            public void onReleased() {
                // Releasing a pull always refreshes with the drag indicator.
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {
                // This is the only call to endMobileLoading, so every mobile refresh must end by
                // sending the list back to its original position.
                endMobileLoading();
            }
        });
    }

    private void initLoadingMeasures() {
        // Centres the drag indicator in the stop gap once the list is pulled down to it.
        mLoadingDefaultTopMargin = (mLoadingStopSpaceHeight + mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        params.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only on the first resume, so coming back from a profile keeps the list.
        if (mDataInit) {
            // Runs after layout so both heights are known; it centres the placeholder in the
            // visible data area, e.g. a 1000 px area and a 200 px placeholder give a 400 px top
            // margin.
            mDataRl.post(() -> {
                Rect rect = new Rect();
                mDataRl.getGlobalVisibleRect(rect);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                params.topMargin = (rect.height() - mEmptyLl.getHeight()) / 2;
                mEmptyLl.setLayoutParams(params);
            });
            refresh(LOADING_ANIM_STILL);
            mDataInit = false;
        }
    }

    public void refresh(final int loadingAnim) {
        // A cursor of 0 / "0" asks for the first page.
        mPrevID = 0;
        mPrevScore = "0";
        // Any value other than LOADING_ANIM_STILL is treated as the mobile mode.
        if (loadingAnim == LOADING_ANIM_STILL) {
            startStillLoading();
        } else {
            startMobileLoading();
        }
        // Faces are downloaded from OSS, so the list is loaded once OSS access is authorised.
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadContactUser(true, loadingAnim);
            }

            @Override
            public void onGetOssAuthorizationFail() {
                if (loadingAnim == LOADING_ANIM_STILL) {
                    endStillLoading();
                } else {
                    // Returning the list fires onBack2OriginalPosition, which ends the drag
                    // indicator.
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                }
            }
        });
    }

    @Override
    public void loadMore() {
        // If authorisation fails, no page is requested.
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                // loadingAnim is ignored when isRefresh is false.
                loadContactUser(false, LOADING_ANIM_STILL);
            }

            @Override
            public void onGetOssAuthorizationFail() {
            }
        });
    }

    /**
     * isRefresh replaces the list instead of appending a page; loadingAnim tells which loader a
     * refresh ends.
     */
    private void loadContactUser(final boolean isRefresh, final int loadingAnim) {
        // The request carries the current cursor: 0 and "0" after a refresh, otherwise the values
        // from the previous reply.
        mUserProvider.loadContactUserList(this, mPrevID, mPrevScore, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data) throws Exception {
                // The returned cursor is sent back with the next page request; a negative prev_id
                // marks the last page.
                mPrevID = data.getLong("prev_id");
                mPrevScore = data.getString("prev_score");
                // The adapter is told when there are no more pages, e.g. prev_id -1.
                mAdapter.setExhausted(mPrevID < 0);
                List<User.Info> contactList = new ArrayList<>();
                JSONArray jsonArray = data.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    contactList.add(new User.Info().deserialize(jsonArray.getJSONObject(i)));
                }
                if (isRefresh) {
                    mAdapter.setDataSource(contactList, true);
                    if (loadingAnim == LOADING_ANIM_STILL) {
                        // The still indicator stays 300 ms after the list is set, then its 300 ms
                        // exit animation runs.
                        BackgroundTasks.getInstance().postDelayed(() -> endStillLoading(), 300);
                    } else {
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                } else {
                    // A page load appends the contacts and leaves every indicator alone.
                    mAdapter.appendData(contactList);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // A failed refresh clears the list; a failed page load is dropped.
                if (isRefresh) {
                    mAdapter.setDataSource(new ArrayList<>(), true);
                    if (loadingAnim == LOADING_ANIM_STILL) {
                        endStillLoading();
                    } else {
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                }
            }
        });
    }

    @Override
    public void onSizeChanged(int size) {
        // INVISIBLE keeps the placeholder's space, so its centring margin stays valid.
        if (size > 0) {
            mEmptyLl.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onContactUserClick(User.Info contact) {
        // The contact's userID is passed under "user_id".
        Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
        intent.putExtra("user_id", contact.userID);
        startActivity(intent);
    }

    /**
     * Still flag: set from startStillLoading until its exit animation ends. Mobile flag: set
     * between startMobileLoading and endMobileLoading.
     */
    private boolean mStillAnimating;
    private boolean mMobileAnimating;

    private void startStillLoading() {
        // A refresh skipped here still loads data. endStillLoading then returns early, because the
        // flag stayed false.
        if (mMobileAnimating || mStillAnimating) {
            return;
        }
        setNetworkLoading(true);
        mStillAnimating = true;
        // Dragging stays off until the exit animation ends, so a pull cannot start during a still
        // load.
        mDragRecycler.setDragEnabled(false);
        ObjectAnimator loadingViewAnim = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0.0F, 1.0F);
        loadingViewAnim.setInterpolator(new DecelerateInterpolator());
        loadingViewAnim.setDuration(200);
        // The list slides down by the stop gap in the same 200 ms as the fade-in.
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
                // The indicator's own animation starts only once the slide-in is done.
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
        if (!mStillAnimating) {
            return;
        }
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
                // State is reset only after the 300 ms exit, so a still refresh asked for during
                // it is skipped by the guard.
                setNetworkLoading(false);
                mStillAnimating = false;
                mStillLoadingView.stopAnimate();
                mStillLoadingView.reset();
                mDragRecycler.setDisabled(false);
                mDragRecycler.setDragEnabled(true);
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
        setNetworkLoading(true);
        // Unlike startStillLoading, there is no guard; the locked drag is what prevents overlap.
        mMobileAnimating = true;
        // Locked until endMobileLoading, so a second pull cannot start another request.
        mDragRecycler.setDisabled(true);
        mDragRecycler.setDragEnabled(false);
        mMobileLoadingView.startAnimate();
    }

    private void endMobileLoading() {
        // Undoes every step of startMobileLoading and resets the indicator for the next pull.
        setNetworkLoading(false);
        mMobileAnimating = false;
        mDragRecycler.setDisabled(false);
        mDragRecycler.setDragEnabled(true);
        mMobileLoadingView.stopAnimate();
        mMobileLoadingView.reset();
    }
}
