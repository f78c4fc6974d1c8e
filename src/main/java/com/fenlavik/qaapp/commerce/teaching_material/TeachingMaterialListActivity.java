/*
 * Loads and shows one user's teaching materials for sale, behind two kinds of loading indicator. A
 * load always begins by asking OssProvider for authorization. It then fetches the list through
 * CommerceProvider and gives it to the adapter, or clears the list on failure. The "still"
 * indicator fades in while the list slides down, and the "mobile" indicator follows the
 * pull-to-refresh drag of DragRecyclerView. mStillAnimating and mMobileAnimating keep the two
 * apart, and mActionType decides whether the item action button creates an order or opens a chat
 * with the seller.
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
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.commerce.CommerceProvider;
import com.fenlavik.qaapp.commerce.base.TeachingMaterial;
import com.fenlavik.qaapp.commerce.order.OrderListActivity;
import com.fenlavik.qaapp.commerce.order.PopCreateOrderWindow;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.list.CustomLinearLayoutManager;
import com.fenlavik.qaapp.common.view.list.DragRecyclerView;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.user.finance.DepositActivity;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeachingMaterialListActivity extends IActivity
        implements TeachingMaterialAdapter.IOnTeachingMaterialSizeChangedListener,
        TeachingMaterialAdapter.IOnTeachingMaterialClickListener {

    /**
     * refresh treats any value other than LOADING_ANIM_STILL as the mobile, drag-driven indicator.
     */
    private static final int LOADING_ANIM_STILL = 0;
    private static final int LOADING_ANIM_MOBILE = 1;

    /**
     * Filled from intent extras in onCreate, with -1 as the default when an extra is absent.
     * mUserID is sent with both the list load and createOrder.
     */
    private long mUserID = -1;
    private long mConversationID = -1;
    /**
     * The adapter gets this value, and onActionClick acts only on 1 (open chat) or 2 (create
     * order).
     */
    private int mActionType = 1;

    private CustomTitleBar mCustomTitleBar;
    private RelativeLayout mDataRl;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;

    private CollideLoadingView mMobileLoadingView;
    private CollideLoadingView mStillLoadingView;
    /**
     * Set by initLoadingMeasures once the mobile view has been measured; it stays 0 until that
     * posted task runs.
     */
    private int mLoadingDefaultTopMargin;
    /**
     * Used both as the recycler's stop margin while refreshing and as the distance the still
     * loading slides the list down.
     */
    private int mLoadingStopSpaceHeight;

    /**
     * True until the first onResume, so the empty-view centering and the initial load happen once.
     */
    private boolean mDataInit = true;

    private CommerceProvider mCommerceProvider;

    private DragRecyclerView mDragRecycler;
    private TeachingMaterialAdapter mMaterialAdapter;
    /**
     * While either flag is true, startStillLoading returns without animating.
     */
    private boolean mMobileAnimating;
    private boolean mStillAnimating;

    private PopCreateOrderWindow mPopCreateOrderWindow;

    public TeachingMaterialListActivity() {
        mCommerceProvider = CommerceProvider.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_teaching_material_list);

        // When this flag is set, setup stops right after the layout is inflated, and neither the
        // extras nor initView are applied.
        if (mFinishUponRecycled) {
            return;
        }

        // The extras must be read before initView, because the adapter is built with mActionType
        // there.
        mUserID = getIntent().getLongExtra("user_id", -1);
        mConversationID = getIntent().getLongExtra("conversation_id", -1);
        mActionType = getIntent().getIntExtra("action_type", 1);

        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("在售资料");

        mDataRl = findViewById(R.id.data_rl);
        mEmptyLl = findViewById(R.id.empty_ll);
        mEmptyTv = findViewById(R.id.empty_tv);
        mEmptyTv.setText("暂无在售资料");

        mStillLoadingView = findViewById(R.id.still_loading_view);
        mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);

        mMobileLoadingView = findViewById(R.id.mobile_loading_view);
        // Posted so that getMeasuredHeight returns the laid-out height instead of 0.
        mMobileLoadingView.post(this::initLoadingMeasures);

        mDragRecycler = findViewById(R.id.drag_recycler);
        CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(this);
        mDragRecycler.setLayoutManager(linearLayoutManager);

        mMaterialAdapter = new TeachingMaterialAdapter(this, mActionType);
        mMaterialAdapter.setOnTeachingMaterialSizeChangedListener(this);
        mMaterialAdapter.setOnTeachingMaterialClickListener(this);
        mDragRecycler.setAdapter(mMaterialAdapter);
        mDragRecycler.setDisabled(false);
        mDragRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {
            @Override
            public void onMarginTopChanged(int topMargin) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                // The mobile view moves with the recycler's margin, offset by the resting margin.
                // With a default of 50 and a reported margin of 60, its top margin becomes 10;
                // with a reported margin of 0, it goes back to -50, its hidden rest position.
                layoutParams.topMargin = topMargin - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(layoutParams);
            }

            @Override
            public void onReleased() {
                // Letting go after a drag starts a refresh with the mobile indicator.
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {
                // Mobile loading ends only here, after the recycler has returned. Both load
                // callbacks get here through back2OriginalPositionFromStopPosition.
                endMobileLoading();
            }
        });

        mPopCreateOrderWindow = new PopCreateOrderWindow(this);
    }

    private void initLoadingMeasures() {
        // Puts the view's center midway in the stop space. For example, with a height of 40 and a
        // stop space of 60, the margin is (40+60)/2 = 50. At the stop margin of 60, the view spans
        // 10 to 50, which is centered in the 0 to 60 gap.
        mLoadingDefaultTopMargin = (int) (((float) mMobileLoadingView.getMeasuredHeight() + (float) mLoadingStopSpaceHeight) / 2);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        layoutParams.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(layoutParams);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes skip the load and only rebind the rows below.
        if (mDataInit) {
            mDataRl.post(() -> {
                // 计算 dataRl的居中位置，设置tag empty的Margin
                Rect dataRlRect = new Rect();
                mDataRl.getGlobalVisibleRect(dataRlRect);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                // For example, a data area 1000 px high and an empty view 200 px high give a top
                // margin of 400.
                layoutParams.topMargin = (int) (((float) dataRlRect.height() - mEmptyLl.getHeight()) / 2);
                mEmptyLl.setLayoutParams(layoutParams);
            });

            refresh(LOADING_ANIM_STILL);
            mDataInit = false;
        }

        if (mMaterialAdapter != null) {
            // Runs on every resume, so rows redraw with whatever state changed while the screen
            // was hidden.
            mMaterialAdapter.notifyDataSetChanged();
        }
    }

    public void refresh() {
        refresh(LOADING_ANIM_STILL);
    }

    public void refresh(int loadingAnim) {
        // The matching end path is chosen in each callback from the same loadingAnim value, so
        // start and end stay paired.
        if (loadingAnim == LOADING_ANIM_STILL) {
            startStillLoading();
        } else {
            startMobileLoading();
        }

        // The list request is sent only after OSS authorization succeeds. It is sent even if
        // startStillLoading returned early.
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadTeachingAssistance(loadingAnim);
            }

            // On authorization failure nothing is loaded; the list is cleared and loading ends as
            // on a load error.
            @Override
            public void onGetOssAuthorizationFail() {
                mMaterialAdapter.setDataSource(new ArrayList<>());
                mEmptyLl.setVisibility(View.VISIBLE);

                if (loadingAnim == LOADING_ANIM_STILL) {
                    endStillLoading();
                } else {
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                }
            }
        });
    }

    private void loadTeachingAssistance(int loadingAnim) {
        IHttpCallBack iHttpCallBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject result) throws Exception {
                // The response must carry a "data" array, and each element is turned into one
                // TeachingMaterial in server order.
                JSONArray list = result.getJSONArray("data");
                List<TeachingMaterial> materialList = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    materialList.add(new TeachingMaterial().deserialize(list.getJSONObject(i)));
                }
                mMaterialAdapter.setDataSource(materialList);
                if (materialList.size() == 0) {
                    mEmptyLl.setVisibility(View.VISIBLE);
                }

                if (loadingAnim == LOADING_ANIM_STILL) {
                    // Fade-out starts after a 300 ms delay, so the indicator stays visible briefly
                    // even when the response is fast.
                    BackgroundTasks.getInstance().postDelayed(() -> endStillLoading(), 300);
                } else {
                    // Mobile loading is not ended here directly; the recycler animates back, and
                    // onBack2OriginalPosition then calls endMobileLoading.
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                }
            }

            @Override
            public void onError(int code, String msg) {
                // A failed request is shown the same way as an empty result.
                mMaterialAdapter.setDataSource(new ArrayList<>());
                mEmptyLl.setVisibility(View.VISIBLE);

                if (loadingAnim == LOADING_ANIM_STILL) {
                    endStillLoading();
                } else {
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                }
            }
        };

        mCommerceProvider.loadSellingTeachingMaterialList(this, mUserID, iHttpCallBack);
    }

    @Override
    public void onSizeChanged(int size) {
        // INVISIBLE rather than GONE keeps the empty view's layout space and the margin computed
        // in onResume.
        if (size > 0) {
            mEmptyLl.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPreviewClick(TeachingMaterial material) {
        material.preview(this);
    }

    @Override
    public void onSoldClick(TeachingMaterial material) {
        // Nothing has been sold yet, so there is no order list to open and the click is ignored.
        if (material.getSoldCount() == 0) {
            return;
        }

        // Opens OrderListActivity for this material's orders.
        Intent intent = new Intent(IApplication.getInstance(), OrderListActivity.class);
        intent.putExtra("order_list_type", 4);
        intent.putExtra("material_id", material.getMaterialID());
        startActivity(intent);
    }

    @Override
    public void onBalanceClick(TeachingMaterial material) {
        // The material argument is not used; every balance click opens the same deposit screen.
        startActivity(new Intent(IApplication.getInstance(), DepositActivity.class));
    }

    @Override
    public void onActionClick(TeachingMaterial material) {
        // Ordering needs an existing conversation (an ID of 0 or more) and a balance at least
        // equal to the price. For example, a balance of 50 with a price of 80 shows a toast and
        // stops.
        if (mActionType == 2) {
            if (mConversationID < 0) {
                ToastUtil.toastLongMessage("请先给对方发送一条消息创建会话");
                return;
            } else if (getSelf().getInfo().paymentBalance < material.getPrice()) {
                ToastUtil.toastLongMessage("下单失败，余额不足");
                return;
            }

            createOrder(material);
        }

        // Not logged in means number authentication starts and no chat opens.
        if (mActionType == 1) {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }

            Intent intent = new Intent(IApplication.getInstance(), ChatActivity.class);
            // The -1 IDs and an empty group name, together with the seller's user ID and nickname,
            // open a one-to-one chat with no existing conversation.
            intent.putExtra("conversation_id", -1L);
            intent.putExtra("conversation_type", 1);
            intent.putExtra("group_id", -1L);
            intent.putExtra("group_name", "");
            intent.putExtra("nickname", material.getNickname());
            intent.putExtra("user_id", material.getUserID());
            startActivity(intent);
        }
    }

    private void createOrder(TeachingMaterial material) {
        // Returns while a request flagged by mNetworkLoading is in progress, so repeated taps
        // cannot submit a second order.
        if (mNetworkLoading) {
            return;
        }

        mPopActionDialog.show("确认下单吗？", "确认", getResources().getColor(R.color.neg_red), () -> {
            // The flag is set only after confirmation, and both callbacks clear it along with
            // dismissing the progress window.
            mNetworkLoading = true;
            mPopCreateOrderWindow.show();
            mCommerceProvider.createOrder(this, mUserID, 2, -1,
                    material.getMaterialID(),
                    new IHttpCallBack() {
                        @Override
                        public void onSuccess(JSONObject result) throws Exception {
                            mNetworkLoading = false;
                            mPopCreateOrderWindow.dismiss();
                            ToastUtil.toastShortMessage("下单成功");
                            // After a successful order this screen closes.
                            finish();
                        }

                        @Override
                        public void onError(int code, String msg) {
                            mNetworkLoading = false;
                            mPopCreateOrderWindow.dismiss();
                            ToastUtil.toastShortMessage("下单失败");
                        }
                    }
            );
        });
    }

    private void startStillLoading() {
        // A still loading is not started while the mobile indicator runs or while a still loading
        // is already running. In that case endStillLoading later returns at its own guard.
        if (mMobileAnimating) {
            return;
        }

        if (mStillAnimating) {
            return;
        }

        setNetworkLoading(true);
        mStillAnimating = true;

        mDragRecycler.setDragEnabled(true);
        mDragRecycler.setDragEnabled(false);

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0.0f, 1.0f);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.setDuration(200);

        // The list slides down by the stop space over the same 200 ms as the fade-in, which
        // uncovers the indicator.
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(mDragRecycler,
                "translationY", 0.0f, mLoadingStopSpaceHeight);
        translateAnimator.setInterpolator(new DecelerateInterpolator());
        translateAnimator.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator).with(translateAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The spinning animation starts only once the view is fully opaque and in place.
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
        // This guard covers the case where startStillLoading returned early, so a stray call does
        // not run a fade-out.
        if (!mStillAnimating) {
            return;
        }

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 1.0f, 0.0f);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.setDuration(300);

        // The reverse of the start animation runs over 300 ms and brings the list back to a
        // translation of 0.
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(mDragRecycler,
                "translationY", mLoadingStopSpaceHeight, 0.0f);
        translateAnimator.setInterpolator(new DecelerateInterpolator());
        translateAnimator.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator).with(translateAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // State is reset only when the fade-out ends. Until then mStillAnimating stays
                // true, so a new still loading cannot start in the middle of the fade-out.
                setNetworkLoading(false);
                mStillAnimating = false;
                mStillLoadingView.stopAnimate();
                mStillLoadingView.reset();
                // Drag is re-enabled only after the list is back in place.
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
        // There is no guard here, because this runs from the drag release, when the drag is
        // already in progress.
        setNetworkLoading(true);
        mMobileAnimating = true;

        // Dragging is blocked while the request runs, so the user cannot start a second
        // pull-to-refresh.
        mDragRecycler.setDisabled(true);
        mDragRecycler.setDragEnabled(false);

        mMobileLoadingView.startAnimate();
    }

    private void endMobileLoading() {
        // Undoes everything startMobileLoading set, and resets the indicator for the next pull.
        setNetworkLoading(false);
        mMobileAnimating = false;

        mDragRecycler.setDisabled(false);
        mDragRecycler.setDragEnabled(true);

        mMobileLoadingView.stopAnimate();
        mMobileLoadingView.reset();
    }
}
