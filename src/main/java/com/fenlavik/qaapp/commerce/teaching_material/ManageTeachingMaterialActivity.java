/*
 * Shows the user's paid teaching materials in a draggable list and lets them publish new ones,
 * take items off sale, put them back on sale and edit prices. A refresh first asks OssProvider for
 * authorization and only then loads the list through CommerceProvider, filling the adapter and
 * showing the empty layout when nothing comes back. Each load carries one of three loading modes:
 * a fading overlay with the list pushed down, a pull-to-refresh indicator driven by
 * DragRecyclerView, or none, where PopNumberAuthWindow covers the wait. The success and error
 * callbacks end whichever mode started the load, and the inherited network-loading flag blocks a
 * second availability request while one is running.
 */
package com.fenlavik.qaapp.commerce.teaching_material;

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
import com.fenlavik.qaapp.commerce.base.TeachingMaterial;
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

public class ManageTeachingMaterialActivity extends IActivity implements
        TeachingMaterialItemAdapter.IOnTeachingMaterialItemSizeChangedListener,
        TeachingMaterialItemAdapter.IOnTeachingMaterialItemActionClickListener {
    /**
     * Loading modes passed through refresh and loadTeachingMaterialItem; each callback branches on
     * them to end the matching indicator, with LOADING_ANIM_NONE ending by dismissing the pop
     * window.
     */
    private static final int LOADING_ANIM_STILL = 0;
    private static final int LOADING_ANIM_MOBILE = 1;
    private static final int LOADING_ANIM_NONE = 2;

    private CommerceProvider mCommerceProvider = CommerceProvider.getInstance();
    /**
     * True until the first onResume, so the initial load and empty-layout centering happen once
     * rather than on every return to the screen.
     */
    private boolean mDataInit = true;

    private CustomTitleBar mCustomTitleBar;
    private RelativeLayout mDataRl;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;
    private TeachingMaterialItemAdapter mMaterialAdapter;
    private DragRecyclerView mDragRecycler;

    private CollideLoadingView mStillLoadingView;
    /**
     * Pixel height the list is pushed down by during still loading, also used as the drag stop
     * margin.
     */
    private int mLoadingStopSpaceHeight;
    private CollideLoadingView mMobileLoadingView;
    /**
     * Half of stop height plus loading view height, computed after layout; the mobile loading view
     * sits this far above its anchor.
     */
    private int mLoadingDefaultTopMargin;

    /**
     * Guard flags read by startStillLoading and endStillLoading so an overlay is not started twice
     * or ended when not running.
     */
    private boolean mStillAnimating;
    private boolean mMobileAnimating;

    private PopNumberAuthWindow mPopNumberAuthWindow;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_teaching_material);
        // Stops before any view setup when the base activity marks this instance for finishing.
        if (mFinishUponRecycled)
            return;
        initView();
    }

    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("我的付费资料");
        mCustomTitleBar.enableConfirm();
        mCustomTitleBar.setConfirmText("发布资料");
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            Intent intent = new Intent(IApplication.getInstance(), PublishTeachingMaterialActivity.class);
            // Request code 16 is matched in onActivityResult to reload the list after publishing.
            startActivityForResult(intent, 16);
        });
        mDataRl = findViewById(R.id.data_rl);
        mEmptyLl = findViewById(R.id.empty_ll);
        mEmptyTv = findViewById(R.id.empty_tv);
        mEmptyTv.setText("暂无付费资料");
        mStillLoadingView = findViewById(R.id.still_loading_view);
        mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);
        mMobileLoadingView = findViewById(R.id.mobile_loading_view);
        // Posted because getMeasuredHeight is only valid after the first layout pass.
        mMobileLoadingView.post(this::initLoadingMeasures);
        mDragRecycler = findViewById(R.id.drag_recycler);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        mDragRecycler.setLayoutManager(layoutManager);
        mMaterialAdapter = new TeachingMaterialItemAdapter(this);
        mMaterialAdapter.setOnTeachingMaterialItemSizeChangedListener(this);
        mMaterialAdapter.setOnTeachingMaterialItemActionClickListener(this);
        mDragRecycler.setAdapter(mMaterialAdapter);
        // Drag is enabled here; while mobile loading runs startMobileLoading disables it and
        // endMobileLoading turns it back on.
        mDragRecycler.setDisabled(false);
        mDragRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {
            // Keeps the indicator moving with the dragged list: with marginTop 120 and
            // mLoadingDefaultTopMargin 90 the view's top margin becomes 30, while at marginTop 0
            // it stays hidden at -90.
            public void onMarginTopChanged(int marginTop) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                params.topMargin = marginTop - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(params);
            }

            public void onReleased() {
                // Dropping the list starts a pull-to-refresh load in mobile mode.
                refresh(LOADING_ANIM_MOBILE);
            }

            public void onBack2OriginalPosition() {
                // The only place mobile loading is ended; the load callbacks call
                // back2OriginalPositionFromStopPosition instead of endMobileLoading directly.
                endMobileLoading();
            }
        });
        mPopNumberAuthWindow = new PopNumberAuthWindow(this);
    }

    private void initLoadingMeasures() {
        // Example: stop space 120 and measured height 60 give (120 + 60) / 2 = 90, so the view
        // starts with top margin -90.
        mLoadingDefaultTopMargin = (mLoadingStopSpaceHeight + mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        params.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(params);
    }

    public void onResume() {
        super.onResume();

        if (mDataInit) {
            // Posted so heights are measured; centers the empty layout vertically, e.g. visible
            // height 800 and empty height 200 give a top margin of 300.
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

    public void refresh() {
        refresh(LOADING_ANIM_STILL);
    }

    /**
     * Starts the indicator for the chosen mode, then loads only after OSS authorization succeeds;
     * LOADING_ANIM_NONE starts no indicator here.
     */
    public void refresh(int loadingAnim) {
        if (loadingAnim == LOADING_ANIM_STILL) {
            startStillLoading();
        } else if (loadingAnim == LOADING_ANIM_MOBILE) {
            startMobileLoading();
        }

        OssProvider ossProvider = OssProvider.getInstance();
        ossProvider.runOss(this, new OssStsCallBack() {
            public void onGetOssAuthorizationSucc() {
                loadTeachingMaterialItem(loadingAnim);
            }

            // On an authorization failure nothing is loaded and the loading state started above is
            // ended here.
            public void onGetOssAuthorizationFail() {
                if (loadingAnim == LOADING_ANIM_STILL)
                    endStillLoading();
                else if (loadingAnim == LOADING_ANIM_MOBILE)
                    mDragRecycler.back2OriginalPositionFromStopPosition();
            }
        });
    }

    /**
     * Reached from refresh once authorization succeeds and, in mode NONE, directly after
     * publishing or an availability change, where the pop window is already showing.
     */
    private void loadTeachingMaterialItem(int loadingAnim) {
        IHttpCallBack httpCallBack = new IHttpCallBack() {
            public void onSuccess(JSONObject responseJSON) throws Exception {
                JSONArray dataArr = responseJSON.getJSONArray("data");
                List<TeachingMaterial> teachingMaterialItemList = new ArrayList<>();
                // Each JSON object in the data array becomes one TeachingMaterial in server order;
                // an empty array gives an empty list.
                for (int i = 0; i < dataArr.length(); ++i)
                    teachingMaterialItemList.add(new TeachingMaterial().deserialize(dataArr.getJSONObject(i)));
                mMaterialAdapter.setDataSource(teachingMaterialItemList);

                // Only ever shows the empty layout here; hiding it for a non-empty list is left to
                // onSizeChanged from the adapter.
                if (teachingMaterialItemList.size() == 0)
                    mEmptyLl.setVisibility(View.VISIBLE);

                if (loadingAnim == LOADING_ANIM_STILL)
                    BackgroundTasks.getInstance().postDelayed(() -> endStillLoading(), 300);
                else if (loadingAnim == LOADING_ANIM_MOBILE)
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                else
                    mPopNumberAuthWindow.dismiss();
            }

            public void onError(int errCode, String msg) {
                // A failed load clears the list instead of keeping stale items, so the empty
                // layout is shown.
                mMaterialAdapter.setDataSource(new ArrayList<>());
                mEmptyLl.setVisibility(View.VISIBLE);

                if (loadingAnim == LOADING_ANIM_STILL)
                    endStillLoading();
                else if (loadingAnim == LOADING_ANIM_MOBILE)
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                else
                    mPopNumberAuthWindow.dismiss();
            }
        };
        mCommerceProvider.loadTeachingMaterialItemList(this, httpCallBack);
    }

    /**
     * Called by the adapter when its item count changes; INVISIBLE keeps the empty layout's space
     * in the layout.
     */
    public void onSizeChanged(int size) {
        if (size > 0)
            mEmptyLl.setVisibility(View.INVISIBLE);
        else
            mEmptyLl.setVisibility(View.VISIBLE);
    }

    public void onMakeUnavailableClick(TeachingMaterial teachingMaterialItem) {
        // Ignored while any request is in flight, including a refresh, so availability changes
        // cannot overlap.
        if (mNetworkLoading)
            return;
        mPopActionDialog.show("确认要下架资料吗？", "确认", getResources().getColor(R.color.theme_2),
                () -> {
                    // Flag is set only after the user confirms the dialog, so cancelling leaves it
                    // untouched.
                    mNetworkLoading = true;
                    mPopNumberAuthWindow.show();
                    mCommerceProvider.modifyTeachingMaterialAvailable(this,
                            teachingMaterialItem.getMaterialID(), false, new IHttpCallBack() {
                                public void onSuccess(JSONObject responseJSON) throws Exception {
                                    mNetworkLoading = false;
                                    ToastUtil.toastShortMessage("已下架");
                                    // On success the flag is cleared and the list reloads in NONE
                                    // mode, whose callbacks dismiss the pop window shown above.
                                    loadTeachingMaterialItem(LOADING_ANIM_NONE);
                                }

                                public void onError(int errCode, String msg) {
                                    mNetworkLoading = false;
                                    // On failure no reload runs, so the pop window must be
                                    // dismissed here.
                                    mPopNumberAuthWindow.dismiss();
                                    ToastUtil.toastShortMessage("下架失败");
                                }
                            });
                });
    }

    /**
     * Same flow as onMakeUnavailableClick but sends true to put the item back on sale.
     */
    public void onMakeAvailableClick(TeachingMaterial teachingMaterialItem) {
        if (mNetworkLoading)
            return;
        mPopActionDialog.show("确认要重新上架资料吗？", "确认", getResources().getColor(R.color.theme_2),
                () -> {
                    mNetworkLoading = true;
                    mPopNumberAuthWindow.show();
                    mCommerceProvider.modifyTeachingMaterialAvailable(this,
                            teachingMaterialItem.getMaterialID(), true, new IHttpCallBack() {
                                public void onSuccess(JSONObject responseJSON) throws Exception {
                                    mNetworkLoading = false;
                                    ToastUtil.toastShortMessage("已上架");
                                    loadTeachingMaterialItem(LOADING_ANIM_NONE);
                                }

                                public void onError(int errCode, String msg) {
                                    mNetworkLoading = false;
                                    mPopNumberAuthWindow.dismiss();
                                    ToastUtil.toastShortMessage("上架失败");
                                }
                            });
                });
    }

    /**
     * The item's current price, ID and name go to EditPriceActivity; request code 65 brings the
     * edited price back into onActivityResult.
     */
    public void onModifyPriceClick(TeachingMaterial teachingMaterialItem) {
        Intent intent = new Intent(IApplication.getInstance(), EditPriceActivity.class);
        intent.putExtra("price_mode", 3);
        intent.putExtra("price", teachingMaterialItem.getPrice());
        intent.putExtra("material_id", teachingMaterialItem.getMaterialID());
        intent.putExtra("material_name", teachingMaterialItem.getMaterialName());
        startActivityForResult(intent, 65);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 65 && null != data) {
                // Missing extras default to -1, which matches no loaded item, so the loop then
                // changes nothing.
                long dMaterialID = data.getLongExtra("material_id", -1);
                int newPrice = data.getIntExtra("price", -1);
                List<TeachingMaterial> teachingMaterialItemList = mMaterialAdapter.getDataSource();
                for (int i = 0; i < teachingMaterialItemList.size(); ++i) {
                    TeachingMaterial teachingMaterialItem = teachingMaterialItemList.get(i);
                    // Updates the first item with the returned ID in place and redraws just that
                    // row, without a reload.
                    if (teachingMaterialItem.getMaterialID() == dMaterialID) {
                        teachingMaterialItem.setPrice(newPrice);
                        mMaterialAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
            // After publishing, reloads in NONE mode with the pop window as the only indicator.
            if (requestCode == 16) {
                mPopNumberAuthWindow.show();
                loadTeachingMaterialItem(LOADING_ANIM_NONE);
            }
        }
    }

    private void startStillLoading() {
        // Skipped while pull-to-refresh loading runs, so the two indicators never show together.
        if (mMobileAnimating)
            return;

        if (mStillAnimating)
            return;
        // Marks network loading before animating; the flag is cleared only when the end animation
        // finishes.
        setNetworkLoading(true);
        mStillAnimating = true;
        mDragRecycler.setDragEnabled(true);
        mDragRecycler.setDragEnabled(false);

        // Fades the overlay in over 200 ms while sliding the list down by mLoadingStopSpaceHeight,
        // then starts the view's own animation.
        ObjectAnimator loadingViewVOA = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0.0f, 1.0f);
        loadingViewVOA.setInterpolator(new DecelerateInterpolator());
        loadingViewVOA.setDuration(200);
        ObjectAnimator recyclerVOA = ObjectAnimator.ofFloat(mDragRecycler, "translationY", 0.0f,
                mLoadingStopSpaceHeight);
        recyclerVOA.setInterpolator(new DecelerateInterpolator());
        recyclerVOA.setDuration(200);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(loadingViewVOA).with(recyclerVOA);
        animatorSet.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                // The loading view's animation starts only after the slide ends.
                mStillLoadingView.startAnimate();
            }
        });
        animatorSet.start();
    }

    private void endStillLoading() {
        // Returns when no still loading is running, e.g. when the load started in another mode.
        if (!mStillAnimating)
            return;

        // Reverses the start animation over 300 ms: overlay fades out and the list slides back to
        // zero.
        ObjectAnimator loadingViewVOA = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 1.0f, 0.0f);
        loadingViewVOA.setInterpolator(new DecelerateInterpolator());
        loadingViewVOA.setDuration(300);
        ObjectAnimator recyclerVOA = ObjectAnimator.ofFloat(mDragRecycler, "translationY",
                mLoadingStopSpaceHeight, 0.0f);
        recyclerVOA.setInterpolator(new DecelerateInterpolator());
        recyclerVOA.setDuration(300);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(loadingViewVOA).with(recyclerVOA);
        animatorSet.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                // All state is reset only after the animation ends, so a new still load cannot
                // begin mid-fade.
                setNetworkLoading(false);
                mStillAnimating = false;
                mStillLoadingView.stopAnimate();
                mStillLoadingView.reset();
                mDragRecycler.setDisabled(false);
                mDragRecycler.setDragEnabled(true);
            }
        });
        animatorSet.start();
    }

    private void startMobileLoading() {
        // Disables the recycler and its dragging so a second pull cannot start while this load
        // runs.
        setNetworkLoading(true);
        mMobileAnimating = true;
        mDragRecycler.setDisabled(true);
        mDragRecycler.setDragEnabled(false);
        mMobileLoadingView.startAnimate();
    }

    private void endMobileLoading() {
        // Undoes startMobileLoading and resets the indicator so the next pull starts from its
        // initial state.
        setNetworkLoading(false);
        mMobileAnimating = false;
        mDragRecycler.setDisabled(false);
        mDragRecycler.setDragEnabled(true);
        mMobileLoadingView.stopAnimate();
        mMobileLoadingView.reset();
    }
}
