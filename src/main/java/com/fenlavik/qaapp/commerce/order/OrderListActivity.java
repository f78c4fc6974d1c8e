/*
 * Shows one paged list of orders (bought, sold, or the purchases of one teaching assistance or
 * material) and handles the pay, refund and good-rating actions on its rows. The first resume and
 * each pull-down release call refresh, which resets the paging cursor, starts one of two loading
 * animations, gets OSS authorization and then calls loadArticleGroup. loadArticleGroup sends the
 * list request that matches mListType and either replaces or appends the adapter data. The adapter
 * calls back here through three listener interfaces: to load more rows, to report its size so the
 * empty view can be toggled, and to report row clicks.
 */
package com.fenlavik.qaapp.commerce.order;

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
import com.fenlavik.qaapp.commerce.CommerceProvider;
import com.fenlavik.qaapp.commerce.base.Order;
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

public class OrderListActivity extends IActivity implements OrderAdapter.ILoadOrderHandler, OrderAdapter.IOnOrderSizeChangedListener, OrderAdapter.IOnOrderClickListener {


    // 加载动画类型常量

    private static final int LOADING_ANIM_STILL = 0;
    /**
     * The loading style a refresh uses: still fades in the fixed loading view and slides the list
     * down; mobile is the pull-to-refresh view that follows the drag.
     */
    private static final int LOADING_ANIM_MOBILE = 1;

    // 控件与动画相关变量

    private CustomTitleBar mCustomTitleBar;
    private RelativeLayout mDataRl;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;
    private CollideLoadingView mStillLoadingView;
    /**
     * Pixel gap the list is pushed down while loading: the still animation's translationY and the
     * drag recycler's stop margin.
     */
    private int mLoadingStopSpaceHeight;
    private CollideLoadingView mMobileLoadingView;
    /**
     * Offset that centres the mobile loading view in the stop gap. It is measured after layout in
     * initLoadingMeasures and stays 0 until then.
     */
    private int mLoadingDefaultTopMargin;
    private DragRecyclerView mDragRecycler;
    private OrderAdapter mOrderAdapter;
    private PopNumberAuthWindow mPopNumberAuthWindow;
    /**
     * Guards against starting the still animation twice. It is cleared only when the fade-out
     * finishes, so a start call during the 300 ms fade-out is ignored.
     */
    private boolean mStillAnimating;
    private boolean mMobileAnimating;

    // 数据相关常量与变量

    public static final int LIST_TYPE_BOUGHT = 1;
    public static final int LIST_TYPE_SOLD = 2;
    public static final int LIST_TYPE_ASSISTANCE = 3;
    public static final int LIST_TYPE_MATERIAL = 4;

    /**
     * Taken from the order_list_type extra. It picks the title, the empty text, the request sent
     * in loadArticleGroup and whose profile a user click opens.
     */
    private int mListType = LIST_TYPE_BOUGHT;
    /**
     * Only sent for the assistance and material list types; -1 when the extra is absent.
     */
    private long mAssistanceID = -1;
    private long mMaterialID = -1;

    /**
     * Paging cursor sent with each request. refresh resets it to 0 / "0", and each successful
     * response replaces it with prev_id / prev_score; a negative prev_id marks the list as
     * exhausted.
     */
    private long mPrevID = 0;
    private String mPrevScore = "0";

    /**
     * True until the first onResume, so the initial load runs once and not on every return to the
     * screen.
     */
    private boolean mDataInit = true;

    private CommerceProvider mCommerceProvider;

    // 生命周期

    public OrderListActivity(){

        // The commerce provider singleton is fetched once here and used for every list and order
        // request.
        mCommerceProvider = CommerceProvider.getInstance();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        // When the base class flag is set, setup stops before the intent is read or any view is
        // initialised.
        if(mFinishUponRecycled) return;

        // A missing type falls back to the bought list; missing IDs stay -1.
        mListType = getIntent().getIntExtra("order_list_type", LIST_TYPE_BOUGHT);
        mAssistanceID = getIntent().getLongExtra("assistance_id", -1);
        mMaterialID = getIntent().getLongExtra("material_id", -1);

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();

        // Any type other than the four constants leaves the title and empty text as set in the
        // layout.
        if(mListType == LIST_TYPE_BOUGHT){
            mCustomTitleBar.setTitle("我购买的");
        }

        if(mListType == LIST_TYPE_SOLD){
            mCustomTitleBar.setTitle("我卖出的");
        }

        if(mListType == LIST_TYPE_ASSISTANCE || mListType == LIST_TYPE_MATERIAL){
            mCustomTitleBar.setTitle("购买记录");
        }

        mDataRl = findViewById(R.id.data_rl);
        mEmptyLl = findViewById(R.id.empty_ll);
        mEmptyTv = findViewById(R.id.empty_tv);
        if(mListType == LIST_TYPE_BOUGHT){
            mEmptyTv.setText("暂无购买记录");
        }
        if(mListType == LIST_TYPE_SOLD){
            mEmptyTv.setText("暂无卖出记录");
        }
        if(mListType == LIST_TYPE_ASSISTANCE || mListType == LIST_TYPE_MATERIAL){
            mEmptyTv.setText("暂无购买记录");
        }

        mStillLoadingView =findViewById(R.id.still_loading_view);
        mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);

        mMobileLoadingView = findViewById(R.id.mobile_loading_view);
        // Posted so the loading view has been measured before its default offset is computed.
        mMobileLoadingView.post(this::initLoadingMeasures);

        mDragRecycler = findViewById(R.id.drag_recycler);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        mDragRecycler.setLayoutManager(layoutManager);
        mOrderAdapter = new OrderAdapter(this, mListType);
        mOrderAdapter.setLoadOrderHandler(this);
        mOrderAdapter.setOnOrderSizeChangedListener(this);
        mOrderAdapter.setOnOrderClickListener(this);
        mDragRecycler.setAdapter(mOrderAdapter);
        mDragRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    // When scrolling stops with the final adapter item fully visible, the adapter
                    // is asked to load the next page; it calls back loadMore, the
                    // ILoadOrderHandler set above.
                    int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    if(lastCompletelyVisibleItemPosition == mOrderAdapter.getItemCount() - 1){
                        if(lastCompletelyVisibleItemPosition - firstCompletelyVisibleItemPosition + 1 <= mOrderAdapter.getItemCount()){
                            mOrderAdapter.startLoad();
                        }
                    }
                }
            }

        });
        mDragRecycler.setDisabled(false);
        // The pull stops at the same gap the still animation uses, so both loading styles leave
        // the list at one height.
        mDragRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {

            @Override
            public void onMarginTopChanged(int marginTop) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                // Keeps the loading view centred in the opened gap. With a stop space of 120 px
                // and a view 60 px high the default margin is 90, so at marginTop 120 the view
                // sits at 30 px, with 30 px above and below it.
                params.topMargin = marginTop - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(params);
            }

            @Override
            public void onReleased() {
                // Releasing the pull starts a refresh with the mobile animation; that animation
                // ends when the list springs back and onBack2OriginalPosition fires.
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {
                endMobileLoading();
            }

        });

        mPopNumberAuthWindow = new PopNumberAuthWindow(this);

    }

    private void initLoadingMeasures(){

        // Half of the gap plus the view height. For example, (120 + 60) / 2 = 90, so a top margin
        // of -90 keeps the view above the list until it is dragged.
        mLoadingDefaultTopMargin = (mLoadingStopSpaceHeight + mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        params.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(params);

    }

    @Override
    public void onResume() {
        super.onResume();

        if(mDataInit){
            // Posted so the data area has its laid-out size. The empty view is then centred
            // vertically; for example, an 800 px area and a 200 px empty view give a top margin of
            // 300.
            mDataRl.post(() -> {
                Rect dataRect = new Rect();
                mDataRl.getGlobalVisibleRect(dataRect);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                params.topMargin = (dataRect.height() - mEmptyLl.getHeight()) / 2;
                mEmptyLl.setLayoutParams(params);
            });
            refresh(LOADING_ANIM_STILL);
            mDataInit = false;
        }

    }

    // 刷新与加载更多相关方法

    public void refresh(){

        refresh(LOADING_ANIM_STILL);

    }

    public void refresh(int loadingAnim){

        // Resetting the cursor makes the next request return the first page.
        mPrevID = 0;
        mPrevScore = "0";

        if(loadingAnim == LOADING_ANIM_STILL){
            startStillLoading();
        }else{
            startMobileLoading();
        }

        // Each load waits for OSS authorization, and the list request is sent only once it
        // succeeds.
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {

            @Override
            public void onGetOssAuthorizationSucc() {
                loadArticleGroup(loadingAnim, true);
            }

            @Override
            public void onGetOssAuthorizationFail() {
                // Without authorization no request is sent, and only the animation that was
                // started is undone; the mobile one ends through the list's return callback.
                if(loadingAnim == LOADING_ANIM_STILL){
                    endStillLoading();
                }else{
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                }
            }

        });

    }

    @Override
    public void loadMore() {

        // When authorization fails nothing happens, and the cursor is kept, so a later scroll
        // retries the same page.
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {

            @Override
            public void onGetOssAuthorizationSucc() {
                // The animation argument is ignored here because isRefresh is false.
                loadArticleGroup(LOADING_ANIM_STILL, false);
            }

            @Override
            public void onGetOssAuthorizationFail() {

            }

        });


    }

    private void loadArticleGroup(int loadingAnim, boolean isRefresh){

        IHttpCallBack callBack = new IHttpCallBack() {

            @Override
            public void onSuccess(JSONObject response) throws Exception {

                // The cursor is replaced before the rows are parsed, and the next loadMore
                // continues from it.
                mPrevID = response.getLong("prev_id");
                mPrevScore = response.getString("prev_score");
                // A negative prev_id tells the adapter no further pages exist, so the scroll
                // listener stops triggering loads.
                mOrderAdapter.setExhausted(mPrevID < 0);

                JSONArray dataJsonArr = response.getJSONArray("data");
                List<Order> orders = new ArrayList<>();
                for(int i=0; i<dataJsonArr.length(); ++i){
                    JSONObject orderJson = dataJsonArr.getJSONObject(i);
                    Order order = new Order().deserialize(orderJson);
                    orders.add(order);
                }

                // A refresh replaces the whole list, while load-more appends. The empty view is
                // only shown here; hiding it is left to onSizeChanged when the adapter reports
                // rows.
                if(isRefresh){
                    mOrderAdapter.setDataSource(orders, true);
                    if(orders.size() == 0){
                        mEmptyLl.setVisibility(View.VISIBLE);
                    }
                    if(loadingAnim == LOADING_ANIM_STILL){
                        // The still animation ends 300 ms after the data is set. The mobile style
                        // instead springs the list back, which leads to endMobileLoading.
                        BackgroundTasks.getInstance().postDelayed(() -> endStillLoading(), 300);
                    }else{
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                }else{
                    mOrderAdapter.appendData(orders);
                }

            }

            @Override
            public void onError(int errCode, String errMsg) {

                if(isRefresh){

                    // A failed refresh clears the list and shows the empty view. A failed
                    // load-more changes nothing, so the cursor still points to the same page.
                    mOrderAdapter.setDataSource(new ArrayList<>(), true);
                    mEmptyLl.setVisibility(View.VISIBLE);
                    if(loadingAnim == LOADING_ANIM_STILL){
                        endStillLoading();
                    }else{
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }

                }

            }

        };

        // Exactly one request is sent, chosen by list type; the two record lists also pass the
        // item ID from the intent.
        if(mListType == LIST_TYPE_BOUGHT){
            mCommerceProvider.loadBoughtOrderList(this, mPrevID, mPrevScore, callBack);
        }
        if(mListType == LIST_TYPE_SOLD){
            mCommerceProvider.loadSoldOrderList(this, mPrevID, mPrevScore, callBack);
        }
        if(mListType == LIST_TYPE_ASSISTANCE){
            mCommerceProvider.loadTeachingAssistanceOrderList(this, mAssistanceID, mPrevID, mPrevScore, callBack);
        }
        if(mListType == LIST_TYPE_MATERIAL){
            mCommerceProvider.loadTeachingMaterialOrderList(this, mMaterialID, mPrevID, mPrevScore, callBack);
        }

    }

    @Override
    public void onSizeChanged(int size) {
        // Called by the adapter whenever its item count changes, so the empty view tracks appends
        // and updates too.
        if(size > 0){
            mEmptyLl.setVisibility(View.INVISIBLE);
        }else{
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUserClick(Order order, int position) {
        Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
        // In the bought list the other party is the seller; in the sold and purchase-record lists
        // it is the buyer.
        if(mListType == LIST_TYPE_BOUGHT){
            intent.putExtra("user_id", order.getSellerID());
        }
        else{
            intent.putExtra("user_id", order.getBuyerID());
        }
        startActivity(intent);
    }

    @Override
    public void onPayClick(Order order, int position) {

        // The base class flag blocks a second order action while one is still in flight.
        if(mNetworkLoading) return;

        // Only the buyer of the order may pay it.
        if(order.getBuyerID() != getSelf().getUserID()) return;

        // Payment is offered only for status 0 orders that are neither paid nor refunded.
        if(order.isPaid() || order.isRefunded() || order.getStatus() != 0) return;

        mPopActionDialog.show("确认付款吗？", "确认", getResources().getColor(R.color.neg_red), () -> {

            mNetworkLoading = true;
            mPopNumberAuthWindow.show();

            mCommerceProvider.payOrder(this, order.getOrderID(), new IHttpCallBack() {

                @Override
                public void onSuccess(JSONObject response) throws Exception {
                    mNetworkLoading = false;
                    mPopNumberAuthWindow.dismiss();
                    ToastUtil.toastLongMessage("已支付");
                    // On success the order is updated locally to status 1 and paid, and only that
                    // row is redrawn, with no reload.
                    order.setStatus(1);
                    order.setPaid(true);
                    mOrderAdapter.updateItem(position);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    mNetworkLoading = false;
                    mPopNumberAuthWindow.dismiss();
                    ToastUtil.toastLongMessage("付款失败，" + errMsg);
                }

            });

        });

    }

    @Override
    public void onRefundClick(Order order, int position) {

        if(mNetworkLoading) return;

        // Only the seller may refund, and only under the same unpaid, unrefunded, status 0
        // conditions as payment.
        if(order.getSellerID() != getSelf().getUserID()) return;

        if(order.isPaid() || order.isRefunded() || order.getStatus() != 0) return;

        mPopActionDialog.show("确认退款吗？", "确认", getResources().getColor(R.color.neg_red), () -> {

            mNetworkLoading = true;
            mPopNumberAuthWindow.show();

            mCommerceProvider.refundOrder(this, order.getOrderID(), new IHttpCallBack() {

                @Override
                public void onSuccess(JSONObject response) throws Exception {
                    mNetworkLoading = false;
                    mPopNumberAuthWindow.dismiss();
                    ToastUtil.toastLongMessage("已退款");
                    // A refunded order gets status 2 locally and its row is redrawn.
                    order.setStatus(2);
                    order.setRefunded(true);
                    mOrderAdapter.updateItem(position);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    mNetworkLoading = false;
                    mPopNumberAuthWindow.dismiss();
                    ToastUtil.toastLongMessage("退款失败，" + errMsg);
                }

            });

        });

    }

    @Override
    public void onFavourClick(Order order, int position) {

        if(mNetworkLoading) return;

        // Only the buyer may rate, and only once per order.
        if(order.getBuyerID() != getSelf().getUserID()) return;

        if(order.isFavoured()) return;

        mPopActionDialog.show("确认给好评吗？", "确认", getResources().getColor(R.color.neg_red), () -> {

            mNetworkLoading = true;
            mPopNumberAuthWindow.show();

            mCommerceProvider.favourOrder(this, order.getOrderID(), new IHttpCallBack() {

                @Override
                public void onSuccess(JSONObject response) throws Exception {
                    mNetworkLoading = false;
                    mPopNumberAuthWindow.dismiss();
                    ToastUtil.toastLongMessage("已好评");
                    order.setFavoured(true);
                    mOrderAdapter.updateItem(position);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    mNetworkLoading = false;
                    mPopNumberAuthWindow.dismiss();
                    ToastUtil.toastLongMessage("好评失败，" + errMsg);
                }

            });

        });

    }

    // 动画相关方法

    private void startStillLoading(){

        // When either loading animation is already running, nothing is started.
        if(mMobileAnimating) return;
        if(mStillAnimating) return;

        setNetworkLoading(true);
        mStillAnimating = true;

        mDragRecycler.setDragEnabled(true);
        mDragRecycler.setDragEnabled(false);

        // Over 200 ms the loading view fades in while the list slides down by the stop gap. The
        // collide animation starts only once both have finished.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0.0f, 1.0f);
        animator1.setInterpolator(new DecelerateInterpolator());
        animator1.setDuration(200);

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(mDragRecycler, "translationY", 0.0f, mLoadingStopSpaceHeight);
        animator2.setInterpolator(new DecelerateInterpolator());
        animator2.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator1).with(animator2);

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

    private void endStillLoading(){

        // Only undoes a still animation that was started; the fade-out and slide-back run for 300
        // ms.
        if(!mStillAnimating) return;

        ObjectAnimator animator1 = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 1.0f, 0.0f);
        animator1.setInterpolator(new DecelerateInterpolator());
        animator1.setDuration(300);

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(mDragRecycler, "translationY", mLoadingStopSpaceHeight, 0.0f);
        animator2.setInterpolator(new DecelerateInterpolator());
        animator2.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator1).with(animator2);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // State is restored only after the list is back at 0, so dragging stays blocked
                // during the fade-out.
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

    private void startMobileLoading(){

        setNetworkLoading(true);
        mMobileAnimating = true;

        // The list is locked while the pulled refresh loads, so it cannot be dragged again until
        // endMobileLoading.
        mDragRecycler.setDisabled(true);
        mDragRecycler.setDragEnabled(false);

        mMobileLoadingView.startAnimate();

    }

    private void endMobileLoading(){

        // Called from onBack2OriginalPosition, after the list has returned from the stop position.
        setNetworkLoading(false);
        mMobileAnimating = false;

        mDragRecycler.setDisabled(false);
        mDragRecycler.setDragEnabled(true);

        mMobileLoadingView.stopAnimate();
        mMobileLoadingView.reset();

    }

}
