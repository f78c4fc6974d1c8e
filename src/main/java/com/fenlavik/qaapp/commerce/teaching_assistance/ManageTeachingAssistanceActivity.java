/*
 * Shows the user's list of paid teaching-assistance services and lets them publish, take down,
 * re-list or reprice each one. Every list load first asks OssProvider for authorization, then
 * fetches the list through CommerceProvider and hands it to TeachingAssistanceItemAdapter. The
 * load uses one of three loading styles: a fading indicator that pushes the list down, a pull-down
 * indicator driven by DragRecyclerView, or a pop window shown by the caller. Each style is closed
 * by the same success or failure path that loaded the data. Results from EditPriceActivity either
 * patch a single row in place or trigger a full reload.
 */
package com.fenlavik.qaapp.commerce.teaching_assistance;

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

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.commerce.CommerceProvider;
import com.fenlavik.qaapp.commerce.base.TeachingAssistance;
import com.fenlavik.qaapp.commerce.teaching_material.EditPriceActivity;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.list.CustomLinearLayoutManager;
import com.fenlavik.qaapp.common.view.list.DragRecyclerView;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.common.view.pop.PopNumberAuthWindow;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageTeachingAssistanceActivity extends IActivity implements TeachingAssistanceItemAdapter.IOnTeachingAssistanceItemSizeChangedListener, TeachingAssistanceItemAdapter.IOnTeachingAssistanceItemActionClickListener {

    /**
     * Selects the indicator that refresh starts and that the load or authorization callbacks later
     * close, so the start and end calls always match.
     */
    private static final int LOADING_ANIM_STILL = 0;
    private static final int LOADING_ANIM_MOBILE = 1;
    private static final int LOADING_ANIM_NONE = 2;

    private CustomTitleBar mCustomTitleBar;

    private RelativeLayout mDataRl;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;
    private CollideLoadingView mStillLoadingView;
    private DragRecyclerView mDragRecycler;

    private CollideLoadingView mMobileLoadingView;
    /**
     * The list stops this far down while loading; both the still animation and the pull-down stop
     * position use it.
     */
    private int mLoadingStopSpaceHeight;
    private int mLoadingDefaultTopMargin;

    private TeachingAssistanceItemAdapter mAssistanceAdapter;
    /**
     * These two flags keep the still and pull-down indicators from starting twice or overlapping.
     */
    private boolean mStillAnimating;
    private boolean mMobileAnimating;
    private PopNumberAuthWindow mPopNumberAuthWindow;
    /**
     * Set only after a publish result comes back; finish turns it into RESULT_OK for the caller.
     */
    private boolean mNewAssistancePublished = false;
    /**
     * True until the first onResume, so the list loads once on entry and not on every return to
     * this screen.
     */
    private boolean mDataInit = true;
    private CommerceProvider mCommerceProvider = CommerceProvider.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_teaching_assistance);
        // When the base class flags the activity as recycled, view setup is skipped entirely.
        if (mFinishUponRecycled) {
            return;
        }
        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("我的付费服务");
        mDataRl = findViewById(R.id.data_rl);
        mEmptyLl = findViewById(R.id.empty_ll);
        mEmptyTv = findViewById(R.id.empty_tv);
        mEmptyTv.setText("暂无付费服务信息");
        mStillLoadingView = findViewById(R.id.still_loading_view);
        mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);
        mMobileLoadingView = findViewById(R.id.mobile_loading_view);
        // Posted so the loading view has been measured before its hidden offset is computed from
        // its height.
        mMobileLoadingView.post(this::initLoadingMeasures);
        mDragRecycler = findViewById(R.id.drag_recycler);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        mDragRecycler.setLayoutManager(layoutManager);
        mAssistanceAdapter = new TeachingAssistanceItemAdapter(this);
        mAssistanceAdapter.setOnTeachingAssistanceItemSizeChangedListener(this);
        mAssistanceAdapter.setOnTeachingAssistanceItemActionClickListener(this);
        mDragRecycler.setAdapter(mAssistanceAdapter);

        mDragRecycler.setDisabled(false);
        mDragRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {
            @Override
            public void onMarginTopChanged(int distance) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                // The indicator follows the list's drag offset, shifted up by the default margin.
                // For example, with a default margin of 100 and a distance of 120, the top margin
                // becomes 20.
                layoutParams.topMargin = distance - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(layoutParams);
            }

            @Override
            public void onReleased() {
                // Releasing the pull starts a reload in pull-down mode. startMobileLoading locks
                // the list until it returns.
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {
                // The pull-down indicator is stopped here, once the list is back in place, not
                // directly in the load callbacks.
                endMobileLoading();
            }
        });

        mPopNumberAuthWindow = new PopNumberAuthWindow(this);
    }

    private void initLoadingMeasures() {
        // Places the indicator's centre at half the stop space above the list top. For example,
        // with a stop space of 120 and a view height of 80, the margin is 100, so the view starts
        // at -100 and is fully hidden.
        mLoadingDefaultTopMargin = (mLoadingStopSpaceHeight + mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        layoutParams.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(layoutParams);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDataInit) {
            // Runs after layout so the data area's visible height is known. The empty hint is then
            // centred vertically: a height of 1000 and a hint of 200 give a top margin of 400.
            mDataRl.post(() -> {
                Rect globalVisibleRect = new Rect();
                mDataRl.getGlobalVisibleRect(globalVisibleRect);
                RelativeLayout.LayoutParams emptyLayoutParams = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                emptyLayoutParams.topMargin = (globalVisibleRect.height() - mEmptyLl.getHeight()) / 2;
                mEmptyLl.setLayoutParams(emptyLayoutParams);
            });
            refresh(LOADING_ANIM_STILL);
            mDataInit = false;
        }
    }

    /**
     * The no-argument form always uses the still indicator.
     */
    public void refresh() {
        refresh(LOADING_ANIM_STILL);
    }

    /**
     * Starts the matching animation before the request, then gets OSS authorization before
     * loading. For NONE no animation starts here. If authorization fails, the matching animation
     * or window is ended.
     */
    public void refresh(int loadingAnim) {
        if (loadingAnim == LOADING_ANIM_STILL) {
            startStillLoading();
        } else if (loadingAnim == LOADING_ANIM_MOBILE) {
            startMobileLoading();
        }
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                // The list is fetched only after authorization succeeds. A failure skips the
                // request and only closes the indicator.
                loadTeachingAssistanceItem(loadingAnim);
            }

            @Override
            public void onGetOssAuthorizationFail() {
                if (loadingAnim == LOADING_ANIM_STILL) {
                    endStillLoading();
                } else if (loadingAnim == LOADING_ANIM_MOBILE) {
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                } else {
                    // In NONE mode the caller showed the pop window beforehand, so closing it is
                    // the only cleanup needed.
                    mPopNumberAuthWindow.dismiss();
                }
            }
        });
    }

    private void loadTeachingAssistanceItem(int loadingAnim) {
        IHttpCallBack httpResponse = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject result) throws Exception {
                // Each element of the "data" array becomes one TeachingAssistance. An empty array
                // gives an empty list and shows the empty hint.
                JSONArray data = result.getJSONArray("data");
                List<TeachingAssistance> assistanceList = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    assistanceList.add(new TeachingAssistance().deserialize(data.getJSONObject(i)));
                }
                mAssistanceAdapter.setDataSource(assistanceList);
                if (assistanceList.size() == 0) {
                    mEmptyLl.setVisibility(View.VISIBLE);
                }
                if (loadingAnim == LOADING_ANIM_STILL) {
                    // The still indicator starts hiding 300 ms after the new list is set, not
                    // immediately.
                    BackgroundTasks.getInstance().postDelayed(() -> endStillLoading(), 300);
                } else if (loadingAnim == LOADING_ANIM_MOBILE) {
                    // Only asks the list to slide back. endMobileLoading then runs from
                    // onBack2OriginalPosition.
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                } else {
                    mPopNumberAuthWindow.dismiss();
                }
            }

            @Override
            public void onError(int errno, String strerror) {
                // On error the old rows are cleared and the empty hint is shown, whatever was
                // displayed before.
                mAssistanceAdapter.setDataSource(new ArrayList<TeachingAssistance>());
                mEmptyLl.setVisibility(View.VISIBLE);
                if (loadingAnim == LOADING_ANIM_STILL) {
                    endStillLoading();
                } else if (loadingAnim == LOADING_ANIM_MOBILE) {
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                } else {
                    mPopNumberAuthWindow.dismiss();
                }
            }
        };

        // Calls the provider directly. The OSS step happens only in refresh, so the item actions
        // below reload without it.
        mCommerceProvider.loadTeachingAssistanceItemList(this, httpResponse);
    }

    @Override
    public void onSizeChanged(int count) {
        if (count > 0) {
            mEmptyLl.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPublishClick(TeachingAssistance assistance) {
        Intent intent = new Intent(IApplication.getInstance(), EditPriceActivity.class);
        // Mode 1 with request code 66 marks a new publish. onActivityResult reloads the whole list
        // for this code.
        intent.putExtra("price_mode", 1);
        intent.putExtra("min_price", assistance.getMinPrice());
        intent.putExtra("item_id", assistance.getItemID());
        intent.putExtra("item_name", assistance.getItemName());
        startActivityForResult(intent, 66);
    }

    @Override
    public void onMakeUnavailableClick(TeachingAssistance assistance) {
        // Taps are ignored while another request is in flight. The flag is set only after the user
        // confirms the dialog.
        if (mNetworkLoading) {
            return;
        }
        mPopActionDialog.show("确认要下架服务吗？", "确认", getResources().getColor(R.color.theme_2), () -> {
            mNetworkLoading = true;
            mPopNumberAuthWindow.show();
            // Passing false takes the service down. Success reloads in NONE mode, and that reload
            // dismisses the pop window once the list is set.
            mCommerceProvider.modifyTeachingAssistanceAvailable(ManageTeachingAssistanceActivity.this, assistance.getAssistanceID(), false, new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject result) throws Exception {
                    mNetworkLoading = false;
                    ToastUtil.toastShortMessage("已下架");
                    loadTeachingAssistanceItem(LOADING_ANIM_NONE);
                }

                @Override
                public void onError(int errno, String strerror) {
                    mNetworkLoading = false;
                    // On error nothing is reloaded, so the pop window is dismissed here directly.
                    mPopNumberAuthWindow.dismiss();
                    ToastUtil.toastShortMessage("下架失败");
                }
            });
        });
    }

    @Override
    public void onMakeAvailableClick(TeachingAssistance assistance) {
        // Same guard and flow as taking a service down, but passing true re-lists it.
        if (mNetworkLoading) {
            return;
        }
        mPopActionDialog.show("确认要重新上架服务吗？", "确认", getResources().getColor(R.color.theme_2), () -> {
            mNetworkLoading = true;
            mPopNumberAuthWindow.show();
            mCommerceProvider.modifyTeachingAssistanceAvailable(ManageTeachingAssistanceActivity.this, assistance.getAssistanceID(), true, new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject result) throws Exception {
                    mNetworkLoading = false;
                    ToastUtil.toastShortMessage("已上架");
                    // Reloads without a separate indicator; the pop window shown above stays up
                    // until the reload finishes.
                    loadTeachingAssistanceItem(LOADING_ANIM_NONE);
                }

                @Override
                public void onError(int errno, String strerror) {
                    mNetworkLoading = false;
                    mPopNumberAuthWindow.dismiss();
                    ToastUtil.toastShortMessage("上架失败");
                }
            });
        });
    }

    @Override
    public void onModifyPriceClick(TeachingAssistance assistance) {
        Intent intent = new Intent(IApplication.getInstance(), EditPriceActivity.class);
        // Mode 2 with request code 65 edits an existing price. The assistance ID is sent so the
        // returned result can be matched to its row.
        intent.putExtra("price_mode", 2);
        intent.putExtra("min_price", assistance.getMinPrice());
        intent.putExtra("price", assistance.getPrice());
        intent.putExtra("item_id", assistance.getItemID());
        intent.putExtra("item_name", assistance.getItemName());
        intent.putExtra("assistance_id", assistance.getAssistanceID());
        startActivityForResult(intent, 65);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 65 && data != null) {
                // Missing extras fall back to -1. The loop updates only the first row whose ID
                // matches and redraws just that row. If no row matches, nothing changes.
                long assistanceID = data.getLongExtra("assistance_id", -1);
                int price = data.getIntExtra("price", -1);
                List<TeachingAssistance> dataSource = mAssistanceAdapter.getDataSource();
                for (int i = 0; i < dataSource.size(); i++) {
                    TeachingAssistance assistance = dataSource.get(i);
                    if (assistance.getAssistanceID() == assistanceID) {
                        assistance.setPrice(price);
                        mAssistanceAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
            // A new publish can add a row, so the whole list is reloaded under the pop window
            // rather than patched.
            if (requestCode == 66) {
                mNewAssistancePublished = true;
                mPopNumberAuthWindow.show();
                refresh(LOADING_ANIM_NONE);
            }
        }
    }

    private void startStillLoading() {
        // A pull-down load already shows its own indicator, so the still indicator is not started
        // on top of it. Repeated calls while it is running are also ignored.
        if (mMobileAnimating) {
            return;
        }
        if (mStillAnimating) {
            return;
        }
        setNetworkLoading(true);
        mStillAnimating = true;
        mDragRecycler.setDragEnabled(true);
        // Dragging ends up disabled for as long as the still indicator runs. endStillLoading turns
        // it back on.
        mDragRecycler.setDragEnabled(false);

        ObjectAnimator showLoading = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0f, 1f);
        showLoading.setInterpolator(new DecelerateInterpolator());
        showLoading.setDuration(200);

        // Over 200 ms the indicator fades in while the list slides down by the stop space. The
        // indicator's own animation begins only after both finish.
        ObjectAnimator contentMoveDown = ObjectAnimator.ofFloat(mDragRecycler, "translationY", 0, mLoadingStopSpaceHeight);
        contentMoveDown.setInterpolator(new DecelerateInterpolator());
        contentMoveDown.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(showLoading).with(contentMoveDown);
        animatorSet.addListener(new Animator.AnimatorListener() {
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
        animatorSet.start();
    }

    private void endStillLoading() {
        // Does nothing unless a still load is running. This keeps the failure and success paths
        // from reversing an animation that never started.
        if (!mStillAnimating) {
            return;
        }

        ObjectAnimator hideLoading = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 1f, 0f);
        hideLoading.setInterpolator(new DecelerateInterpolator());
        hideLoading.setDuration(300);

        // Reverses the start animation over 300 ms: the indicator fades out and the list slides
        // back up to zero.
        ObjectAnimator contentMoveUp = ObjectAnimator.ofFloat(mDragRecycler, "translationY", mLoadingStopSpaceHeight, 0);
        contentMoveUp.setInterpolator(new DecelerateInterpolator());
        contentMoveUp.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(hideLoading).with(contentMoveUp);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Flags and dragging are restored only once the reverse animation finishes, so a
                // new still load cannot start mid-animation.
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
        animatorSet.start();
    }

    private void startMobileLoading() {
        // Locks the list while the pull-down request runs. endMobileLoading unlocks it.
        setNetworkLoading(true);
        mMobileAnimating = true;
        mDragRecycler.setDisabled(true);
        mDragRecycler.setDragEnabled(false);
        mMobileLoadingView.startAnimate();
    }

    private void endMobileLoading() {
        // Clears every state that startMobileLoading set and resets the indicator for the next
        // pull.
        setNetworkLoading(false);
        mMobileAnimating = false;
        mDragRecycler.setDisabled(false);
        mDragRecycler.setDragEnabled(true);
        mMobileLoadingView.stopAnimate();
        mMobileLoadingView.reset();
    }

    @Override
    public void finish() {
        // The caller gets RESULT_OK only if something was published during this visit; otherwise
        // the default result is left unchanged.
        if (mNewAssistancePublished) {
            setResult(RESULT_OK);
        }
        super.finish();
    }
}
