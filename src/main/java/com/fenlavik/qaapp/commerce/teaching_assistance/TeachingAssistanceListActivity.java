/*
 * Lists the paid teaching-assistance services sold by the user named in the intent extras, and
 * lets the viewer open sales records, open the deposit screen, start a chat or place an order,
 * depending on the action type. Data flows from refresh through OSS authorization to
 * loadTeachingAssistance and then into the adapter, and every path ends the loading animation it
 * started. Two loading styles share the recycler: a still indicator with a slide-down, used on
 * first resume, and a pull-down indicator driven by DragRecyclerView's drag callbacks. The flags
 * mStillAnimating and mMobileAnimating stop a still load from starting while either animation is
 * running. The adapter reports item clicks and size changes back through the listener interfaces
 * this activity implements.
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
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.commerce.CommerceProvider;
import com.fenlavik.qaapp.commerce.base.TeachingAssistance;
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

public class TeachingAssistanceListActivity extends IActivity
        implements TeachingAssistanceAdapter.IOnTeachingAssistanceSizeChangedListener,
        TeachingAssistanceAdapter.IOnTeachingAssistanceClickListener
{

    /**
     * Selects which loading animation refresh plays and which one its callbacks must end; STILL is
     * for programmatic loads, MOBILE for pull-to-refresh.
     */
    private static final int LOADING_ANIM_STILL = 0;
    private static final int LOADING_ANIM_MOBILE = 1;

    private CustomTitleBar mCustomTitleBar;
    private RelativeLayout mDataRl;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;
    private CollideLoadingView mStillLoadingView;
    private CollideLoadingView mMobileLoadingView;
    private DragRecyclerView mDragRecycler;
    private TeachingAssistanceAdapter mAssistanceAdapter;

    /**
     * Seller whose services are listed and ordered from; stays -1 when the intent lacks the extra.
     */
    private long mUserID = -1;
    private String mNickname = "";
    /**
     * A negative value means no conversation exists yet, and onActionClick then refuses to order
     * in action type 2.
     */
    private long mConversationID = -1;
    /**
     * Action type 1 opens a chat with the seller and type 2 places an order; any other value makes
     * onActionClick do nothing.
     */
    private int mActionType = 1;
    /**
     * True only until the first onResume, so the empty view is centered and the first load runs
     * once rather than on every return to the screen.
     */
    private boolean mDataInit = true;
    private boolean mStillAnimating;
    private boolean mMobileAnimating;
    /**
     * Distance the recycler slides down during still loading; it is also the drag stop margin, so
     * both loading styles park the list at the same offset.
     */
    private int mLoadingStopSpaceHeight;
    /**
     * Half of the stop space plus the pull-down indicator's height, computed only after layout; it
     * hides the indicator above the list until a drag moves it.
     */
    private int mLoadingDefaultTopMargin;

    private PopCreateOrderWindow mPopCreateOrderWindow;

    private CommerceProvider mCommerceProvider = CommerceProvider.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teaching_assistance_list);
        // When the base class marks the activity as recycled, return before reading extras or
        // building views.
        if (mFinishUponRecycled)
        {
            return;
        }

        mUserID = getIntent().getLongExtra("user_id", -1);
        // A missing nickname is turned into an empty string so the chat intent never carries null.
        mNickname = getIntent().getStringExtra("nickname");
        if (mNickname == null)
        {
            mNickname = "";
        }
        mConversationID = getIntent().getLongExtra("conversation_id", -1);
        mActionType = getIntent().getIntExtra("action_type", 1);

        initView();
    }

    @Override
    protected void initView()
    {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("付费服务");

        mDataRl = findViewById(R.id.data_rl);
        mEmptyLl = findViewById(R.id.empty_ll);
        mEmptyTv = findViewById(R.id.empty_tv);
        mEmptyTv.setText("暂无付费服务");
        mStillLoadingView = findViewById(R.id.still_loading_view);
        mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(
                R.dimen.h_tag_list_loading_stop_space_height);
        mMobileLoadingView = findViewById(R.id.mobile_loading_view);
        // Posted because measured height is zero before the first layout pass.
        mMobileLoadingView.post(this::initLoadingMeasures);

        mDragRecycler = findViewById(R.id.drag_recycler);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        mDragRecycler.setLayoutManager(layoutManager);
        mAssistanceAdapter = new TeachingAssistanceAdapter(this, mActionType);
        mAssistanceAdapter.setOnTeachingAssistanceSizeChangedListener(this);
        mAssistanceAdapter.setOnTeachingAssistanceClickListener(this);
        mDragRecycler.setAdapter(mAssistanceAdapter);
        mDragRecycler.setDisabled(false);
        // The drag stops at the same offset the still animation uses.
        mDragRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener()
        {
            @Override
            public void onMarginTopChanged(int marginTop)
            {
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                // Moves the indicator with the drag. With a default margin of 90 and a list margin
                // of 120, the indicator's top margin becomes 30.
                lp.topMargin = marginTop - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(lp);
            }

            @Override
            public void onReleased()
            {
                // Releasing the drag starts a pull-to-refresh load.
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition()
            {
                // The mobile load finishes here, once the list has returned, rather than in the
                // network callbacks.
                endMobileLoading();
            }
        });

        mPopCreateOrderWindow = new PopCreateOrderWindow(this);
    }

    private void initLoadingMeasures()
    {
        // Example: a stop space of 120 px and an indicator height of 60 px give (120 + 60) / 2 =
        // 90, so the indicator starts at a top margin of -90.
        mLoadingDefaultTopMargin = (mLoadingStopSpaceHeight
                + mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        lp.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(lp);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mDataInit)
        {
            // Posted so both sizes are known. With a visible height of 1000 and an empty view of
            // 200, the top margin becomes 400, which centers the empty view.
            mDataRl.post(() ->
            {
                Rect rect = new Rect();
                mDataRl.getGlobalVisibleRect(rect);
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                lp.topMargin = (rect.height() - mEmptyLl.getHeight()) / 2;
                mEmptyLl.setLayoutParams(lp);
            });

            refresh(LOADING_ANIM_STILL);
            mDataInit = false;
        }

        if (mAssistanceAdapter != null)
        {
            // Runs on every resume so rows redraw after returning from a screen opened from this
            // list.
            mAssistanceAdapter.notifyDataSetChanged();
        }
    }

    public void refresh()
    {
        refresh(LOADING_ANIM_STILL);
    }

    public void refresh(int loadingAnim)
    {
        if (loadingAnim == LOADING_ANIM_STILL)
        {
            startStillLoading();
        }
        else
        {
            startMobileLoading();
        }

        // Listing only starts after OSS authorization succeeds. On failure the loading animation
        // is ended so the loading flags are cleared.
        OssProvider.getInstance().runOss(this, new OssStsCallBack()
        {
            @Override
            public void onGetOssAuthorizationSucc()
            {
                loadTeachingAssistance(loadingAnim);
            }

            @Override
            public void onGetOssAuthorizationFail()
            {
                if (loadingAnim == LOADING_ANIM_STILL)
                {
                    endStillLoading();
                }
                else
                {
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                }
            }
        });
    }

    /**
     * Fetches the seller's list with mUserID. Both outcomes fill the adapter, show the empty view
     * when there is nothing, and end whichever animation loadingAnim started.
     */
    private void loadTeachingAssistance(int loadingAnim)
    {
        IHttpCallBack callBack = new IHttpCallBack()
        {
            @Override
            public void onSuccess(JSONObject response) throws Exception
            {
                JSONArray array = response.getJSONArray("data");
                List<TeachingAssistance> list = new ArrayList<>();

                for (int i = 0; i < array.length(); ++i)
                {
                    // Each element of the "data" array becomes one TeachingAssistance, kept in
                    // server order.
                    list.add(new TeachingAssistance().deserialize(array.getJSONObject(i)));
                }

                mAssistanceAdapter.setDataSource(list);
                if (list.size() == 0)
                {
                    // An empty result shows the empty view here. onSizeChanged hides or shows it
                    // whenever the adapter reports a size.
                    mEmptyLl.setVisibility(View.VISIBLE);
                }

                if (loadingAnim == LOADING_ANIM_STILL)
                {
                    // Ending 300 ms later keeps the still indicator visible briefly, even when the
                    // response is quick.
                    BackgroundTasks.getInstance().postDelayed(() -> endStillLoading(),
                            300);
                }
                else
                {
                    // The mobile loading state is cleared later, by onBack2OriginalPosition.
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                }
            }

            @Override
            public void onError(int errorCode, String message)
            {
                // Clears the list so rows from an earlier load do not stay visible after a
                // failure.
                mAssistanceAdapter.setDataSource(new ArrayList<>());
                mEmptyLl.setVisibility(View.VISIBLE);

                if (loadingAnim == LOADING_ANIM_STILL)
                {
                    endStillLoading();
                }
                else
                {
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                }
            }
        };
        mCommerceProvider.loadSellingTeachingAssistanceList(this, mUserID, callBack);
    }

    @Override
    public void onSizeChanged(int size)
    {
        // Uses INVISIBLE rather than GONE, so the empty view keeps its computed top margin.
        if (size > 0)
        {
            mEmptyLl.setVisibility(View.INVISIBLE);
        }
        else
        {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSoldClick(TeachingAssistance assistance)
    {
        // A service with no sales has no order list to open, so the click is ignored.
        if (assistance.getSoldCount() == 0)
        {
            return;
        }

        Intent intent = new Intent(IApplication.getInstance(), OrderListActivity.class);
        // Opens the order list filtered by this service's ID, using list type 3.
        intent.putExtra("order_list_type", 3);
        intent.putExtra("assistance_id", assistance.getAssistanceID());
        startActivity(intent);
    }

    @Override
    public void onBalanceClick(TeachingAssistance assistance)
    {
        Intent intent = new Intent(IApplication.getInstance(), DepositActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActionClick(TeachingAssistance assistance)
    {
        // The first check blocks ordering when no conversation exists. The second blocks it when
        // the payment balance is below the price, and an equal balance passes. Only after both
        // checks does the confirmation step run.
        if (mActionType == 2)
        {
            if (mConversationID < 0)
            {
                ToastUtil.toastLongMessage("请先给对方发送一条消息创建会话");
                return;
            }

            if (getSelf().getInfo().paymentBalance < assistance.getPrice())
            {
                ToastUtil.toastLongMessage("下单失败，余额不足");
                return;
            }

            createOrder(assistance);
        }

        if (mActionType == 1)
        {
            if (!getSelf().getAccount().logged)
            {
                // A viewer who is not logged in is sent to startNumberAuth instead of the chat.
                startNumberAuth();
                return;
            }

            Intent intent = new Intent(IApplication.getInstance(), ChatActivity.class);
            // Opens a chat with the service's seller, passing -1 for the conversation and group
            // IDs and this screen's nickname extra.
            intent.putExtra("conversation_id", -1L);
            intent.putExtra("conversation_type", 1);
            intent.putExtra("group_id", -1L);
            intent.putExtra("group_name", "");
            intent.putExtra("nickname", mNickname);
            intent.putExtra("user_id", assistance.getUserID());
            startActivity(intent);
        }
    }

    /**
     * Asks for confirmation before creating an order for mUserID and this service. mNetworkLoading
     * blocks a second submission while a request is running, and it is set only after confirming,
     * so a cancelled dialog leaves the screen free.
     */
    private void createOrder(TeachingAssistance assistance)
    {
        if (mNetworkLoading)
        {
            return;
        }

        mPopActionDialog.show("确认下单吗？", "确认",
                getResources().getColor(R.color.neg_red), () ->
                {
                    mNetworkLoading = true;
                    mPopCreateOrderWindow.show();

                    mCommerceProvider.createOrder(TeachingAssistanceListActivity.this, mUserID,
                            1,
                            assistance.getAssistanceID(), -1L,
                            new IHttpCallBack()
                            {
                                @Override
                                public void onSuccess(JSONObject response) throws Exception
                                {
                                    mNetworkLoading = false;
                                    mPopCreateOrderWindow.dismiss();
                                    ToastUtil.toastShortMessage("下单成功");
                                    // A successful order closes this list.
                                    finish();
                                }

                                @Override
                                public void onError(int errorCode, String message)
                                {
                                    // On failure, the flag and the progress window are reset so
                                    // the user can try again.
                                    mNetworkLoading = false;
                                    mPopCreateOrderWindow.dismiss();
                                    ToastUtil.toastShortMessage("下单失败");
                                }
                            });
                });
    }

    /**
     * Fades the still indicator in while sliding the list down by the stop space, both over 200
     * ms, then starts the indicator's own animation. It returns early when either animation is
     * already running, so overlapping loads do not stack.
     */
    private void startStillLoading()
    {
        if (mMobileAnimating)
        {
            return;
        }

        if (mStillAnimating)
        {
            return;
        }

        setNetworkLoading(true);
        mStillAnimating = true;
        mDragRecycler.setDragEnabled(true);
        mDragRecycler.setDragEnabled(false);

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mStillLoadingView,
                "alpha", 0f, 1f);
        alphaAnim.setInterpolator(new DecelerateInterpolator());
        alphaAnim.setDuration(200);
        ObjectAnimator transAnim = ObjectAnimator.ofFloat(mDragRecycler,
                "translationY", 0f, mLoadingStopSpaceHeight);
        transAnim.setInterpolator(new DecelerateInterpolator());
        transAnim.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(alphaAnim).with(transAnim);
        animatorSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {

            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                mStillLoadingView.startAnimate();
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });
        animatorSet.start();
    }

    /**
     * Reverses the slide and fade over 300 ms. The flags are cleared only in onAnimationEnd, so
     * startStillLoading stays blocked until the list is back at 0.
     */
    private void endStillLoading()
    {
        if (!mStillAnimating)
        {
            return;
        }

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mStillLoadingView,
                "alpha", 1f, 0f);
        alphaAnim.setInterpolator(new DecelerateInterpolator());
        alphaAnim.setDuration(300);
        ObjectAnimator transAnim = ObjectAnimator.ofFloat(mDragRecycler,
                "translationY", mLoadingStopSpaceHeight, 0f);
        transAnim.setInterpolator(new DecelerateInterpolator());
        transAnim.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(alphaAnim).with(transAnim);
        animatorSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {

            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                setNetworkLoading(false);
                mStillAnimating = false;
                mStillLoadingView.stopAnimate();
                mStillLoadingView.reset();
                mDragRecycler.setDisabled(false);
                mDragRecycler.setDragEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });
        animatorSet.start();
    }

    /**
     * Unlike the still path, there is no slide here, because the drag itself has already moved the
     * list to the stop position. Dragging is turned off until endMobileLoading.
     */
    private void startMobileLoading()
    {
        setNetworkLoading(true);
        mMobileAnimating = true;
        mDragRecycler.setDisabled(true);
        mDragRecycler.setDragEnabled(false);
        mMobileLoadingView.startAnimate();
    }

    /**
     * Undoes every setting made by startMobileLoading and resets the indicator for the next pull.
     */
    private void endMobileLoading()
    {
        setNetworkLoading(false);
        mMobileAnimating = false;
        mDragRecycler.setDisabled(false);
        mDragRecycler.setDragEnabled(true);
        mMobileLoadingView.stopAnimate();
        mMobileLoadingView.reset();
    }
}
