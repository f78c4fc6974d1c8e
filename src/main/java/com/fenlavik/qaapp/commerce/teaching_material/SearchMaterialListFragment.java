/*
 * Shows paged search results of teaching materials for one keyword, with empty-state handling and
 * two loading indicators: a still one that slides the list down, and a mobile one that follows a
 * pull on the DragRecyclerView. A refresh resets the paging cursor, starts an indicator and gets
 * OSS authorization through OssProvider before loadSearchMaterial asks CommerceProvider for a
 * page; the reply replaces or extends the adapter's data. The cursor fields and the two animating
 * flags are the shared state: every request reads the cursor, and the flags keep the indicators
 * from overlapping. Adapter callbacks open the expert info screen, an order list or a preview.
 */
package com.fenlavik.qaapp.commerce.teaching_material;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.answer_expert.info.AnswerExpertInfoActivity;
import com.fenlavik.qaapp.commerce.CommerceProvider;
import com.fenlavik.qaapp.commerce.base.TeachingMaterial;
import com.fenlavik.qaapp.commerce.order.OrderListActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.IFragment;
import com.fenlavik.qaapp.common.view.list.CustomLinearLayoutManager;
import com.fenlavik.qaapp.common.view.list.DragRecyclerView;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.utils.BackgroundTasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchMaterialListFragment extends IFragment implements SearchMaterialAdapter.ILoadSearchMaterialHandler
        , SearchMaterialAdapter.IOnSearchMaterialSizeChangedListener
        , SearchMaterialAdapter.IOnSearchMaterialClickListener {

    /**
     * Selects which indicator refresh(int) shows and later dismisses.
     */
    private static final int LOADING_ANIM_STILL = 0;
    private static final int LOADING_ANIM_MOBILE = 1;
    /**
     * Stays null unless set by the keyword constructor or restored from the arguments in initView.
     */
    private String mKeyword = null;
    /**
     * Paging cursor sent with every request and overwritten by each successful reply; refresh
     * resets it to 0 and "0" so the first page is fetched, and a negative prev_id marks the
     * adapter exhausted.
     */
    private long mPrevID = 0L;
    private String mPrevScore = "0";

    private RelativeLayout mDataRl;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;

    private CollideLoadingView mStillLoadingView;
    /**
     * Set when the still indicator starts, cleared only when its exit animation ends, so it stays
     * true during the fade-out.
     */
    private boolean mStillAnimating;
    private CollideLoadingView mMobileLoadingView;
    private boolean mMobileAnimating;
    /**
     * Distance the mobile indicator is shifted above its place so it stays hidden until the list
     * is pulled; computed once after layout.
     */
    private int mLoadingDefaultTopMargin;
    private int mLoadingStopSpaceHeight;

    private DragRecyclerView mDragRecycler;
    private SearchMaterialAdapter mMaterialAdapter;
    /**
     * When true, onResume centres the empty view and runs the first refresh; refresh() clears it,
     * so later resumes keep the loaded list unless setDataInit re-arms it.
     */
    private boolean mDataInit;

    private CommerceProvider mCommerceProvider;

    /**
     * Leaves the keyword null, though initView still reads one from arguments if they were set.
     */
    public SearchMaterialListFragment() {
        mDataInit = true;
        mCommerceProvider = CommerceProvider.getInstance();
    }

    public SearchMaterialListFragment(String keyword) {
        mDataInit = true;
        mKeyword = keyword;
        mCommerceProvider = CommerceProvider.getInstance();
        // Kept in the arguments too, so a fragment the system recreates searches the same keyword.
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        setArguments(args);
    }

    public void setDataInit(boolean dataInit) {
        mDataInit = dataInit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_search_material_list;
    }

    @Override
    protected void initView() {
        super.initView();
        // Arguments take priority over the constructor field, so a recreated fragment keeps its
        // keyword.
        if (getArguments() != null) {
            mKeyword = getArguments().getString("keyword");
        }
        mDataRl = mBaseView.findViewById(R.id.data_rl);
        mEmptyLl = mBaseView.findViewById(R.id.empty_ll);
        mEmptyTv = mBaseView.findViewById(R.id.empty_tv);
        mEmptyTv.setText("暂无资料");
        mStillLoadingView = mBaseView.findViewById(R.id.still_loading_view);
        mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);
        mMobileLoadingView = mBaseView.findViewById(R.id.mobile_loading_view);
        // Posted so the indicator has been measured; before layout getMeasuredHeight would be 0
        // and the offset would come out wrong.
        mMobileLoadingView.post(this::initLoadingMeasures);

        mDragRecycler = mBaseView.findViewById(R.id.drag_recycler);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(mActivity);
        mDragRecycler.setLayoutManager(layoutManager);
        mMaterialAdapter = new SearchMaterialAdapter(mActivity);
        mMaterialAdapter.setLoadSearchMaterialHandler(this);
        mMaterialAdapter.setOnSearchMaterialSizeChangedListener(this);
        mMaterialAdapter.setOnSearchMaterialClickListener(this);
        mDragRecycler.setAdapter(mMaterialAdapter);
        // Pages on demand: when scrolling stops with the last adapter item fully visible, the
        // adapter is told to start loading. With 10 items, first 6 and last 9: 9 equals 10 - 1 and
        // 4 <= 10, so startLoad runs. With 0 items, last is -1, which equals -1, but 1 <= 0 fails,
        // so nothing loads.
        mDragRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition(); //停止滑动后，第一个完全显示的位置
                    int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition(); //停止滑动后，最后一个完全显示的位置
                    //最后一个完全显示时
                    //并且用户所见位置小于等于等于总体列表项，就属于填充了全部的UI空间
                    if (lastVisibleItem == mMaterialAdapter.getItemCount() - 1
                            && lastVisibleItem - firstVisibleItem + 1 <= mMaterialAdapter.getItemCount()) {
                        mMaterialAdapter.startLoad();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mDragRecycler.setDisabled(false);
        // The list stops this far down while a pulled refresh is loading, the same distance the
        // still indicator slides it.
        mDragRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {
            @Override
            public void onMarginTopChanged(int marginTop) {
                // Keeps the mobile indicator moving with the drag. With a stop space of 120 and an
                // indicator height of 80, the default margin is 100; a drag margin of 60 gives
                // -40, and a margin of 100 brings the indicator to 0.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                lp.topMargin = marginTop - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(lp);
            }

            @Override
            public void onReleased() {
                // Releasing the pull starts a refresh with the mobile indicator.
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {
                // This callback is the only place the mobile indicator is stopped and dragging is
                // turned back on.
                endMobileLoading();
            }
        });
    }

    private void initLoadingMeasures() {
        // Half the sum of the stop space and the indicator height, used as a negative top margin
        // to hide the indicator above the list.
        mLoadingDefaultTopMargin = (mLoadingStopSpaceHeight + mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        lp.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(lp);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDataInit) {
            // Posted so both views have sizes. It centres the empty block in the data area's
            // visible height: 1000 px visible and a 200 px block give a top margin of 400.
            mDataRl.post(() -> {
                Rect rect = new Rect();
                mDataRl.getGlobalVisibleRect(rect);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                lp.topMargin = (rect.height() - mEmptyLl.getHeight()) / 2;
                mEmptyLl.setLayoutParams(lp);
            });
            refresh();
        }
    }

    @Override
    public void loadMore() {
        // Uses the current cursor and appends results. If authorization fails nothing happens, and
        // no indicator has been started.
        OssProvider.getInstance().runOss(mActivity, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadSearchMaterial(false, LOADING_ANIM_STILL);
            }

            @Override
            public void onGetOssAuthorizationFail() {

            }
        });
    }

    public void refresh() {
        refresh(LOADING_ANIM_STILL);
        // Cleared after the refresh starts, so onResume does not refresh again.
        mDataInit = false;
    }

    public void refresh(int loadingAnim) {
        mPrevID = 0L;
        mPrevScore = "0";
        // The indicator starts before authorization, so it also covers that wait.
        if (loadingAnim == LOADING_ANIM_STILL) {
            startStillLoading();
        } else {
            startMobileLoading();
        }
        OssProvider.getInstance().runOss(mActivity, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadSearchMaterial(true, loadingAnim);
            }

            @Override
            public void onGetOssAuthorizationFail() {
                // On authorization failure the still indicator is dismissed directly, while the
                // mobile case sends the list back and relies on onBack2OriginalPosition to end
                // loading.
                if (loadingAnim == LOADING_ANIM_STILL) {
                    endStillLoading();
                } else {
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                }
            }
        });
    }

    private void loadSearchMaterial(boolean isRefresh, int loadingAnim) {
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject object) throws Exception {
                // The cursor is updated before the items are parsed, so the next loadMore
                // continues from this reply.
                mPrevID = object.getLong("prev_id");
                mPrevScore = object.getString("prev_score");
                mMaterialAdapter.setExhausted(mPrevID < 0);
                JSONArray dataArr = object.getJSONArray("data");
                List<TeachingMaterial> materials = new ArrayList<>();
                for (int i = 0; i < dataArr.length(); i++) {
                    materials.add(new TeachingMaterial().deserialize(dataArr.getJSONObject(i)));
                }
                if (isRefresh) {
                    mMaterialAdapter.setDataSource(materials, true);
                    // An empty first page shows the empty view; non-empty data hides it through
                    // onSizeChanged.
                    if (materials.size() == 0) {
                        mEmptyLl.setVisibility(View.VISIBLE);
                    }
                    if (loadingAnim == LOADING_ANIM_STILL) {
                        // The still indicator stays for another 300 ms before its exit animation
                        // runs.
                        BackgroundTasks.getInstance().postDelayed(() -> endStillLoading(), 300);
                    } else {
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                } else {
                    // Appended pages leave the indicators and the empty view alone.
                    mMaterialAdapter.appendData(materials);
                }
            }

            @Override
            public void onError(int code, String message) {
                // A failed refresh clears the list and shows the empty state. A failed page load
                // changes nothing and keeps the cursor, so the next attempt asks for the same
                // page.
                if (isRefresh) {
                    mMaterialAdapter.setDataSource(new ArrayList<>(), true);
                    mEmptyLl.setVisibility(View.VISIBLE);
                    if (loadingAnim == LOADING_ANIM_STILL) {
                        endStillLoading();
                    } else {
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                }
            }
        };
        mCommerceProvider.searchTeachingMaterial(mActivity, mKeyword, mPrevID, mPrevScore, callBack);
    }

    @Override
    public void onSizeChanged(int size) {
        // Uses INVISIBLE rather than GONE, so the empty block keeps its layout space and the
        // centring margin from onResume.
        if (size > 0) {
            mEmptyLl.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRootClick(TeachingMaterial material) {
        // Row clicks and user clicks both open the expert info screen for the material's user id.
        Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
        intent.putExtra("user_id", material.getUserID());
        startActivity(intent);
    }

    @Override
    public void onUserClick(TeachingMaterial material) {
        Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
        intent.putExtra("user_id", material.getUserID());
        startActivity(intent);
    }

    @Override
    public void onSoldClick(TeachingMaterial material) {
        // Materials with no sales open nothing; otherwise the order list opens filtered by this
        // material's id.
        if (material.getSoldCount() == 0) {
            return;
        }
        Intent intent = new Intent(IApplication.getInstance(), OrderListActivity.class);
        intent.putExtra("order_list_type", 4);
        intent.putExtra("material_id", material.getMaterialID());
        startActivity(intent);
    }

    @Override
    public void onPreviewClick(TeachingMaterial material) {
        material.preview(mActivity);
    }

    private void startStillLoading() {
        // Returns if either indicator is running, so a still refresh never stacks on a pulled one
        // and repeated calls do not restart the animation. The request in refresh is still sent
        // either way.
        if (mMobileAnimating) {
            return;
        }
        if (mStillAnimating) {
            return;
        }

        mActivity.setNetworkLoading(true);
        mStillAnimating = true;
        mDragRecycler.setDragEnabled(true);
        // Dragging ends up disabled while the list is shifted down, so the user cannot start a
        // pull during this load.
        mDragRecycler.setDragEnabled(false);
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0.0f, 1.0f);
        animator1.setInterpolator(new DecelerateInterpolator());
        animator1.setDuration(200);
        // Over 200 ms the indicator fades in while the list slides down by the stop space; the
        // indicator's own animation starts only when both finish.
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

    private void endStillLoading() {
        // Does nothing unless a still load is running, which makes repeated calls harmless.
        if (!mStillAnimating) {
            return;
        }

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
                // State is restored only after the 300 ms reverse animation, so a new still load
                // cannot begin mid-exit.
                mActivity.setNetworkLoading(false);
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
        // Has no running-state guard; DragRecyclerView is disabled and its drag turned off until
        // endMobileLoading, which blocks a second pull during the load.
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
}
