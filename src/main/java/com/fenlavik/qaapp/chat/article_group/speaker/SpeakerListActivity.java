/*
 * Shows the users who followed up in one article group, whose id comes from the "group_id" intent
 * extra. A refresh resets the paging cursor and clears the list. It then starts one of two loading
 * animations and requests OSS authorization. After that, loadSpeaker fetches pages from
 * ChatProvider one after another, appending to mSpeakerList. displaySpeakerList then sorts the
 * list, hands it to the adapter and ends the animation. The still animation runs on first resume,
 * and the mobile animation runs on a pull-to-refresh through DragRecyclerView. The mStillAnimating
 * and mMobileAnimating flags stop the still animation from starting while the mobile one runs.
 */
package com.fenlavik.qaapp.chat.article_group.speaker;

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

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatProvider;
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
import com.fenlavik.qaapp.utils.BackgroundTasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the adapter's load-more handler, its size listener and its row click listener, so the
 * adapter drives loadMore, onSizeChanged and onRootClick.
 */
public class SpeakerListActivity extends IActivity implements
        SpeakerAdapter.ILoadSpeakerHandler,
        SpeakerAdapter.IOnSpeakerSizeChangedListener,
        SpeakerAdapter.IOnSpeakerClickListener {
    // 组ID
    private long mGroupID = -1L;
    // 标题栏
    private CustomTitleBar mCustomTitleBar;
    // 如果列表不为空展示数据层
    private RelativeLayout mDataRl;
    // 列表为空展示的层
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;
    // 原地加载动画view
    private CollideLoadingView mStillLoadingView;
    // 移动加载动画view
    private CollideLoadingView mMobileLoadingView;
    // 拖拽刷新列表view
    private DragRecyclerView mDragRecycler;
    // 加载动画停留的空间高度
    private int mLoadingStopSpaceHeight;
    // 加载动画默认顶部边距
    private int mLoadingDefaultTopMargin;
    // 跟帖者列表适配器
    private SpeakerAdapter mSpeakerAdapter;
    // 跟帖者列表
    private List<Speaker> mSpeakerList = new ArrayList<>();
    // 服务提供者单例
    private ChatProvider mChatProvider = ChatProvider.getInstance();
    // 前一次请求的id
    private long mPrevID = 0L;
    // 前一次请求的score
    private String mPrevScore = "0";
    // 当前内容是否需要初始化
    private boolean mDataInit = true;
    // 原地加载
    private static final int LOADING_ANIM_STILL = 0;
    // 移动加载
    private static final int LOADING_ANIM_MOBILE = 1;
    // 原地加载动画是否执行中
    private boolean mStillAnimating;
    // 移动加载动画是否执行中
    private boolean mMobileAnimating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speaker_list);
        // When the flag inherited from IActivity is set, the activity skips reading the extra and
        // building views.
        if (mFinishUponRecycled) {
            return;
        }
        // Falls back to -1 when the extra is missing, and that id is still sent with every
        // request.
        mGroupID = getIntent().getLongExtra("group_id", -1);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("跟帖者");

        mDataRl = findViewById(R.id.data_rl);

        mEmptyLl = findViewById(R.id.empty_ll);
        mEmptyTv = findViewById(R.id.empty_tv);
        mEmptyTv.setText("暂无跟帖者");

        mStillLoadingView = findViewById(R.id.still_loading_view);
        mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);
        mMobileLoadingView = findViewById(R.id.mobile_loading_view);
        // Posted so that the measured height of the mobile loading view is known when the margins
        // are computed.
        mMobileLoadingView.post(this::initLoadingMeasures);

        mDragRecycler = findViewById(R.id.drag_recycler);
        final CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
        mDragRecycler.setLayoutManager(layoutManager);
        mSpeakerAdapter = new SpeakerAdapter(this);
        mSpeakerAdapter.setLoadSpeakerHandler(this);
        mSpeakerAdapter.setOnSpeakerSizeChangedListener(this);
        mSpeakerAdapter.setOnSpeakerClickListener(this);
        mDragRecycler.setAdapter(mSpeakerAdapter);
        mDragRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only checks when scrolling comes to rest, so a fling fires at most one load
                // request.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    /*
                     * 当不滚动是就获取最后一个完成显示的位置和总数量，
                     * 注意不是调用 findLastVisibleItemPositions()来获取最后一个显示的位置
                     * 这个方法必须完全显示出来才算
                     * */
                    int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int itemCount = mSpeakerAdapter.getItemCount();

                    /*
                     * 判断是否滚动到底部
                     */
                    if (lastCompletelyVisibleItemPosition == itemCount - 1
                            &&
                            lastCompletelyVisibleItemPosition - firstCompletelyVisibleItemPosition + 1 <= mSpeakerAdapter.getItemCount()) {
                        // Fires when the last item is fully visible, which asks the adapter to
                        // load more.
                        mSpeakerAdapter.startLoad();
                    }
                }
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

        });
        mDragRecycler.setDisabled(false);
        mDragRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {
            @Override
            public void onMarginTopChanged(int topMargin) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                // Offsets the drag margin by the default margin. With a stop space of 120 and a
                // view height of 40, the default is 80, so at margin 0 the view sits at -80
                // (hidden above). At margin 120 it sits at 40, centered in the stop space.
                params.topMargin = topMargin - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(params);
            }

            @Override
            public void onReleased() {
                // 刷新列表
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {
                endMobileLoading();
            }
        });
    }

    // 初始化加载布局相关测量值
    private void initLoadingMeasures() {
        // Half of the stop space plus the view height, which centers the view in the stop space
        // once the drag reaches it (see onMarginTopChanged).
        mLoadingDefaultTopMargin = (mLoadingStopSpaceHeight + mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        params.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ensures the first load happens only on the first resume, not on every return to the
        // screen.
        if (mDataInit) {
            mDataRl.post(() -> {
                Rect rect = new Rect();
                mDataRl.getGlobalVisibleRect(rect);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                // Centers the empty layer vertically in the data area. For example, a visible
                // height of 1000 and an empty layer of 200 give a top margin of 400.
                params.topMargin = (rect.height() - mEmptyLl.getHeight()) / 2;
                mEmptyLl.setLayoutParams(params);
            });
            refresh(LOADING_ANIM_STILL);
            mDataInit = false;
        }
    }

    /**
     * 刷新列表
     */
    public void refresh() {
        refresh(LOADING_ANIM_STILL);
    }

    public void refresh(final int loadingAnim) {
        // 重置拉取信息
        mPrevID = 0L;
        mPrevScore = "0";
        // 清空列表
        mSpeakerList.clear();
        // 开启菊花加载动画
        if (loadingAnim == LOADING_ANIM_STILL) {
            startStillLoading();
        } else {
            startMobileLoading();
        }
        // 获取oss权限
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadSpeaker(loadingAnim);
            }

            @Override
            public void onGetOssAuthorizationFail() {
                // Without authorization nothing is fetched, so the cleared list is shown and the
                // started animation is still ended.
                displaySpeakerList(loadingAnim);
            }
        });
    }

    @Override
    public void loadMore() {
        // 获取oss权限
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                // Continues from the saved cursor without starting an animation. The delayed
                // endStillLoading then returns at once unless a still animation is running.
                loadSpeaker(LOADING_ANIM_STILL);
            }

            @Override
            public void onGetOssAuthorizationFail() {
            }
        });
    }

    /**
     * 加载文章组跟帖者列表
     */
    private void loadSpeaker(final int loadingAnim) {
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                // 更新前一次信息
                mPrevID = jsonObject.getLong("prev_id");
                mPrevScore = jsonObject.getString("prev_score");
                // 控制是否需要加载更多
                mSpeakerAdapter.setExhausted(mPrevID < 0);
                // 把json数组转为实体对象
                JSONArray speakerArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < speakerArray.length(); i++) {
                    Speaker speaker = new Speaker().deserialize(speakerArray.getJSONObject(i));
                    mSpeakerList.add(speaker);
                }
                // Requests the next page right away while prev_id is positive, so one call gathers
                // every page before anything is displayed. For example, prev_ids of 5 and then -1
                // make two requests followed by one display.
                if (mPrevID > 0L) {
                    loadSpeaker(loadingAnim);
                } else {
                    displaySpeakerList(loadingAnim);
                }
            }

            @Override
            public void onError(int code, String Msg) {
                // On error, whatever pages were gathered so far are still shown, and the loading
                // animation is ended.
                displaySpeakerList(loadingAnim);
            }
        };
        mChatProvider.loadArticleGroupSpeakerList(this, mGroupID, mPrevID, mPrevScore, callBack);
    }

    private void displaySpeakerList(int loadingAnim) {
        // 排序
        Collections.sort(mSpeakerList);
        mSpeakerAdapter.setDataSource(mSpeakerList, true);
        // 如果跟帖者列表为空则显示空数据图层
        if (mSpeakerList.size() == 0) {
            // The layer is only shown here. onSizeChanged hides it again when the adapter reports
            // rows.
            mEmptyLl.setVisibility(View.VISIBLE);
        }
        // 结束加载动画
        if (loadingAnim == LOADING_ANIM_STILL) {
            // Waits 300 ms before fading out, so the spinner stays visible briefly even on a fast
            // response.
            BackgroundTasks.getInstance().postDelayed(this::endStillLoading, 300);
        } else if (loadingAnim == LOADING_ANIM_MOBILE) {
            // The mobile animation is not ended here. endMobileLoading runs from the
            // onBack2OriginalPosition callback.
            mDragRecycler.back2OriginalPositionFromStopPosition();
        }
    }

    @Override
    public void onSizeChanged(int size) {
        if (size > 0) {
            // Uses INVISIBLE rather than GONE, so the layer keeps its space and the top margin set
            // in onResume.
            mEmptyLl.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRootClick(Speaker speaker, int position) {
        // Opens the expert info page for the tapped speaker, passing the user id as "user_id".
        Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
        intent.putExtra("user_id", speaker.getUserID());
        startActivity(intent);
    }

    /**
     * 开始原地不动加载动画
     */
    private void startStillLoading() {
        // 如果正在移动动画就不要进行这个动画
        if (mMobileAnimating) {
            return;
        }
        // 不重复进行动画
        if (mStillAnimating) {
            return;
        }
        // 屏蔽网络请求操作
        setNetworkLoading(true);
        // 标记正在动画
        mStillAnimating = true;
        // 激活mDragRecycler的拖拽功能
        mDragRecycler.setDragEnabled(true);
        // 禁用mDragRecycler的拖拽功能，不允许拖拽，避免加载动画与拖拽功能同时存在
        mDragRecycler.setDragEnabled(false);

        ObjectAnimator alpha = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0, 1);
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.setDuration(200);

        // Slides the list down by the stop space in step with the fade-in, which uncovers the
        // still spinner above it.
        ObjectAnimator marginTopAnim = ObjectAnimator.ofFloat(mDragRecycler, "translationY", 0, mLoadingStopSpaceHeight);
        marginTopAnim.setInterpolator(new DecelerateInterpolator());
        marginTopAnim.setDuration(200);

        AnimatorSet set = new AnimatorSet();
        set.play(alpha).with(marginTopAnim);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The spinner starts only after the fade-in and slide finish.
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

    /**
     * 停止原地不动的加载动画
     */
    private void endStillLoading() {
        // 只有正在动画时才执行此方法
        if (!mStillAnimating) {
            return;
        }
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 1, 0);
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.setDuration(300);

        // Reverses the start animation over 300 ms, sliding the list back to 0 while the spinner
        // fades out.
        ObjectAnimator marginTopAnim = ObjectAnimator.ofFloat(mDragRecycler, "translationY", mLoadingStopSpaceHeight, 0);
        marginTopAnim.setInterpolator(new DecelerateInterpolator());
        marginTopAnim.setDuration(300);

        AnimatorSet set = new AnimatorSet();
        set.play(alpha).with(marginTopAnim);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // State is reset only after the fade-out. Until then mStillAnimating stays true,
                // so a new still animation cannot start.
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

    /**
     * 开启拖动式加载动画
     */
    private void startMobileLoading() {
        setNetworkLoading(true);
        mMobileAnimating = true;
        // Has no guard like startStillLoading and disables drag until endMobileLoading runs.
        mDragRecycler.setDisabled(true);
        mDragRecycler.setDragEnabled(false);
        mMobileLoadingView.startAnimate();
    }

    /**
     * 停止拖动式加载动画
     */
    private void endMobileLoading() {
        // Undoes every step of startMobileLoading and resets the view, so the next pull starts
        // from its initial state.
        setNetworkLoading(false);
        mMobileAnimating = false;
        mDragRecycler.setDisabled(false);
        mDragRecycler.setDragEnabled(true);
        mMobileLoadingView.stopAnimate();
        mMobileLoadingView.reset();
    }
}
