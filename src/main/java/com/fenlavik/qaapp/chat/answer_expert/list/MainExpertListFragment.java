/*
 * Shows a paged list of experts, loaded by scope within one expertise tab or by keyword, as its
 * arguments say. On the first resume, onResume reads the arguments and calls refresh(), which
 * resets the prev_id and prev_score cursor, starts one of two loading indicators, gets OSS
 * authorization and then loads the first batch. Later batches come through loadMore with the
 * cursor kept from the last response. The flags mStillAnimating and mMobileAnimating are shared by
 * both indicators, so a programmatic refresh is skipped visually while a pull refresh runs.
 */
package com.fenlavik.qaapp.chat.answer_expert.list;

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
import com.fenlavik.qaapp.chat.answer_expert.base.AnswerExpert;
import com.fenlavik.qaapp.chat.answer_expert.info.AnswerExpertInfoActivity;
import com.fenlavik.qaapp.common.IActivity;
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

/**
 * Paged list of experts, loaded either by scope (recently active, recommended, followed) within
 * one expertise tab, or by keyword search. Built like MainArticleListFragment: a "still" loading
 * indicator for programmatic refreshes and a "mobile" one that follows pull-to-refresh.
 */
public class MainExpertListFragment extends IFragment
        implements AnswerExpertAdapter.ILoadAnswerExpertHandler, AnswerExpertAdapter.IOnAnswerExpertClickListener,
        AnswerExpertAdapter.IOnAnswerExpertSizeChangedListener {

    /**
     * Stored under "expert_scope"; any value other than the recommended or following one falls to
     * the recently active request in loadExpertList's default branch.
     */
    public static final int EXPERT_SCOPE_RECENT_ACTIVE = 1;
    public static final int EXPERT_SCOPE_RECOMMENDED = 2;
    public static final int EXPERT_SCOPE_FOLLOWING = 3;
    /**
     * The tab id that stands for every field; the lists then are not filtered by expertise.
     */
    public static final int TAB_ID_ALL = 0;
    /**
     * Chooses what refresh(int) starts and what its callbacks undo: 0 fades in the still view and
     * shifts the list, 1 keeps the dragged mobile view spinning.
     */
    private static final int LOADING_ANIM_STILL = 0;
    private static final int LOADING_ANIM_MOBILE = 1;

    /**
     * Set in the no-argument constructor, which the keyword constructor also calls, so every
     * instance has it.
     */
    private ChatProvider mChatProvider;

    private RelativeLayout mDataRl;
    private LinearLayout mEmptyLl;
    private TextView mEmptyTv;
    private DragRecyclerView mDragRecycler;
    private AnswerExpertAdapter mAdapter;

    /**
     * Shown by a fade while the list is shifted down by mLoadingStopSpaceHeight; a pull refresh
     * uses mMobileLoadingView instead.
     */
    private CollideLoadingView mStillLoadingView;
    private CollideLoadingView mMobileLoadingView;
    /**
     * Pixel height the still animation shifts the list by, and the margin at which a drag stops
     * and holds.
     */
    private int mLoadingStopSpaceHeight;
    /**
     * Set after layout by initLoadingMeasures; until then it is 0, so onMarginTopChanged would
     * move the mobile view unshifted.
     */
    private int mLoadingDefaultTopMargin;
    /**
     * True from startStillLoading until the fade-out in endStillLoading finishes; both methods
     * return early on the wrong value.
     */
    private boolean mStillAnimating;
    /**
     * Set by startMobileLoading and cleared by endMobileLoading; while true, startStillLoading
     * does nothing.
     */
    private boolean mMobileAnimating;

    /**
     * Defaults hold until onResume reads the arguments.
     */
    private int mScope = EXPERT_SCOPE_RECENT_ACTIVE;
    private int mTabID = TAB_ID_ALL;
    /**
     * Stays null until onResume, which replaces it with the argument or "". A non-empty value
     * makes loadExpertList search and ignore scope and tab.
     */
    private String mKeyword = null;
    /**
     * The paging cursor sent with each request; reset by refresh() and replaced by each
     * response's prev_id and prev_score.
     */
    private long mPrevID = 0;
    /**
     * Sent as a string; "0" marks the first page, like mPrevID 0.
     */
    private String mPrevScore = "0";

    /**
     * True until refresh() runs once, so onResume() reads the arguments and loads a single time.
     */
    private boolean mDataInit = true;

    /**
     * Builds a scoped list; scope takes the EXPERT_SCOPE_* values.
     */
    public static MainExpertListFragment newInstance(int scope, int tabID) {
        // The arguments are read on the first resume; setTabID rewrites "tab_id" so a later change
        // survives until then.
        MainExpertListFragment fragment = new MainExpertListFragment();
        Bundle args = new Bundle();
        args.putInt("expert_scope", scope);
        args.putInt("tab_id", tabID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A public no-argument constructor lets the fragment manager re-create the fragment, which
     * then reads its saved arguments.
     */
    public MainExpertListFragment() {
        mChatProvider = ChatProvider.getInstance();
    }

    /**
     * Builds a keyword search list, as a page of the search results. An empty keyword issues no
     * request.
     */
    public MainExpertListFragment(String keyword) {
        // Only "keyword" is stored, so onResume leaves scope and tab at their defaults and
        // loadExpertList takes the search branch.
        this();
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        setArguments(args);
    }

    @Override
    protected int getFragmentLayoutId() {
        // Shares the article list layout, so the view ids below come from it.
        return R.layout.fragment_main_article_list;
    }

    @Override
    protected void initView() {
        super.initView();

        mDataRl = mBaseView.findViewById(R.id.data_rl);
        mEmptyLl = mBaseView.findViewById(R.id.empty_ll);
        mEmptyTv = mBaseView.findViewById(R.id.empty_tv);

        mStillLoadingView = mBaseView.findViewById(R.id.still_loading_view);
        mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);
        mMobileLoadingView = mBaseView.findViewById(R.id.mobile_loading_view);
        // Posted so the mobile view has been measured before initLoadingMeasures reads its height.
        mMobileLoadingView.post(this::initLoadingMeasures);

        mDragRecycler = mBaseView.findViewById(R.id.drag_recycler);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(mActivity);
        mDragRecycler.setLayoutManager(layoutManager);
        mAdapter = new AnswerExpertAdapter(requireContext());
        mAdapter.setLoadAnswerExpertHandler(this);
        mAdapter.setOnAnswerExpertClickListener(this);
        mAdapter.setOnAnswerExpertSizeChangedListener(this);
        mDragRecycler.setAdapter(mAdapter);
        mDragRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The next page is asked for once scrolling has settled with the last row fully
                // visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // For an empty adapter both positions are -1, so the next test passes but 1 <=
                    // 0 fails and no load starts. With rows 0 to 9 fully visible in 10 items, 9 ==
                    // 9 and 10 <= 10, so startLoad runs; this fragment is the adapter's load
                    // handler.
                    int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                    if (lastVisibleItem == mAdapter.getItemCount() - 1) {
                        if (lastVisibleItem - firstVisibleItem + 1 <= mAdapter.getItemCount()) {
                            mAdapter.startLoad();
                        }
                    }
                }
            }
        });
        mDragRecycler.setDisabled(false);
        // The drag stops at the same height the still animation shifts the list by, so both
        // indicators rest at one position.
        mDragRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {
            @Override
            public void onMarginTopChanged(int marginTop) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                // Offsets the drag margin by the hidden default. With stop space 120 and view
                // height 80 the default is 100, so marginTop 0 gives -100 (hidden) and marginTop
                // 120 gives 20.
                lp.topMargin = marginTop - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(lp);
            }

            @Override
            public void onReleased() {
                // Unlike refresh(), this does not clear mDataInit.
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {
                // Fires once the list is back in place, which the success, error and OSS failure
                // paths start through back2OriginalPositionFromStopPosition.
                endMobileLoading();
            }
        });
    }

    /**
     * Switches the expertise tab and reloads; the scope stays.
     */
    public void setTabID(int tabID) {
        mTabID = tabID;
        // A page not yet resumed reads the tab from its arguments on its first load.
        if (getArguments() != null) {
            getArguments().putInt("tab_id", tabID);
        }
        // Before initView, or before the first refresh, only the stored tab changes; the first
        // load in onResume then uses it.
        if (mAdapter == null || mDataInit) {
            return;
        }
        refresh();
    }

    public int getScope() {
        return mScope;
    }

    public void refresh() {
        refresh(LOADING_ANIM_STILL);
        // Clearing the flag here stops onResume from loading again and lets setTabID reload from
        // now on.
        mDataInit = false;
    }

    /**
     * Clears the cursor so the response replaces the list. The request is sent once OSS
     * authorization succeeds, since the rows download faces from OSS.
     */
    public void refresh(int loadingAnim) {
        // A zeroed cursor asks for the first page, and loadExpertList(true, ...) then replaces the
        // rows rather than appending.
        mPrevID = 0;
        mPrevScore = "0";

        if (loadingAnim == LOADING_ANIM_STILL) {
            startStillLoading();
        } else {
            startMobileLoading();
        }

        // No request is sent until authorization succeeds; on failure the current rows stay and
        // only the indicator is undone.
        OssProvider.getInstance().runOss(mActivity, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                loadExpertList(true, loadingAnim);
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

    private void loadExpertList(boolean firstBatch, int loadingAnim) {
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                // The cursor is updated before the rows are parsed, so the next loadMore continues
                // from this response.
                mPrevID = response.getLong("prev_id");
                mPrevScore = response.getString("prev_score");
                // A negative prev_id marks the last page.
                mAdapter.setExhausted(mPrevID < 0);
                JSONArray data = response.getJSONArray("data");
                List<AnswerExpert> experts = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    experts.add(new AnswerExpert().deserialize(data.getJSONObject(i)));
                }
                // The first batch replaces the rows and ends the indicator; later batches append
                // and touch no indicator.
                if (firstBatch) {
                    mAdapter.setDataSource(experts, true);
                    // The hint is shown on an empty result; onSizeChanged hides it again when the
                    // adapter reports rows.
                    if (experts.size() == 0) {
                        mEmptyLl.setVisibility(View.VISIBLE);
                    }
                    if (loadingAnim == LOADING_ANIM_STILL) {
                        // The still fade-out starts 300 ms after the rows are set.
                        BackgroundTasks.getInstance().postDelayed(() -> endStillLoading(), 300);
                    } else {
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                } else {
                    mAdapter.appendData(experts);
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                // A failed later page leaves the rows and cursor untouched, so the next loadMore
                // sends the same prev_id and prev_score.
                if (firstBatch) {
                    mAdapter.setDataSource(new ArrayList<AnswerExpert>(), true);
                    mEmptyLl.setVisibility(View.VISIBLE);
                    if (loadingAnim == LOADING_ANIM_STILL) {
                        endStillLoading();
                    } else {
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                }
            }
        };
        // A keyword takes precedence; scope and tab are not sent with a search.
        if (!TextUtils.isEmpty(mKeyword)) {
            mChatProvider.searchAnswerExpert((IActivity) requireContext(), mKeyword, mPrevID, mPrevScore, callBack);
            return;
        }
        switch (mScope) {
            case EXPERT_SCOPE_RECOMMENDED:
                mChatProvider.loadRecommendedAnswerExpertList((IActivity) requireContext(), mTabID, mPrevID, mPrevScore, callBack);
                break;
            case EXPERT_SCOPE_FOLLOWING:
                mChatProvider.loadFollowingAnswerExpertList((IActivity) requireContext(), mTabID, mPrevID, mPrevScore, callBack);
                break;
            default:
                mChatProvider.loadRecentActiveAnswerExpertList((IActivity) requireContext(), mTabID, mPrevID, mPrevScore, callBack);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on every resume, but only the first one before refresh() sets up and
        // loads.
        if (mDataInit) {
            // Posted so layout has finished; centres the empty hint inside the data area.
            mDataRl.post(() -> {
                Rect rect = new Rect();
                mDataRl.getGlobalVisibleRect(rect);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                // Centres the hint vertically: a data area 1000 px high with a 200 px hint gives a
                // top margin of 400.
                layoutParams.topMargin = (rect.height() - mEmptyLl.getHeight()) / 2;
                mEmptyLl.setLayoutParams(layoutParams);
            });

            // Without arguments nothing loads, and mDataInit stays true.
            if (getArguments() == null) return;

            mScope = getArguments().getInt("expert_scope", EXPERT_SCOPE_RECENT_ACTIVE);
            mTabID = getArguments().getInt("tab_id", TAB_ID_ALL);
            // The "" default means mKeyword is never null after this line.
            mKeyword = getArguments().getString("keyword", "");
            // A search page with an empty keyword has nothing to load.
            if (getArguments().containsKey("keyword") && mKeyword.length() == 0) return;

            // The following page gets its own empty text, except when a keyword is set.
            if (mScope == EXPERT_SCOPE_FOLLOWING && TextUtils.isEmpty(mKeyword)) {
                mEmptyTv.setText("还没有关注的答主");
            } else {
                mEmptyTv.setText("暂无答主");
            }

            refresh();
        }
    }

    @Override
    public void loadMore() {
        // With firstBatch false the indicator argument is not used; the request just continues
        // from the stored cursor.
        loadExpertList(false, LOADING_ANIM_STILL);
    }

    @Override
    public void onAnswerExpertClick(AnswerExpert expert, int position) {
        // The detail screen gets only the user id.
        Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
        intent.putExtra("user_id", expert.getUserID());
        startActivity(intent);
    }

    @Override
    public void onSizeChanged(int size) {
        // INVISIBLE keeps the hint's space in the layout, so its centred margin stays valid.
        if (size > 0) {
            mEmptyLl.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    // SECTION: Loadings
    private void initLoadingMeasures() {
        // Half of the stop space plus the view height, applied as a negative top margin, hides the
        // mobile indicator above the list until a drag pulls it down.
        mLoadingDefaultTopMargin = (mLoadingStopSpaceHeight + mMobileLoadingView.getMeasuredHeight()) / 2;
        // With stop space 120 and a measured height of 80, the default is (120 + 80) / 2 = 100, so
        // the top margin becomes -100.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        lp.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(lp);
    }

    private void startStillLoading() {
        // Skipped while a pull refresh runs or a still one is already showing, so the animation
        // and network flag are not started twice.
        if (mMobileAnimating) return;
        if (mStillAnimating) return;

        mActivity.setNetworkLoading(true);

        mStillAnimating = true;
        // Dragging is off until endStillLoading's fade-out ends, so a pull cannot start a second
        // refresh during a programmatic one.
        mDragRecycler.setDragEnabled(false);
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
                // The indicator's own animation starts only after the 200 ms fade-in and shift.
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
        // Nothing to undo if no still loading was started, for example when startStillLoading
        // returned early.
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
                // The flags are cleared only when the fade-out ends, so a startStillLoading during
                // the 300 ms fade is still skipped.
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
        mActivity.setNetworkLoading(true);

        mMobileAnimating = true;
        // Both the disable and the drag block last until endMobileLoading, which the return of the
        // list triggers.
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
        // Before initView there is no adapter and nothing to update.
        if (mAdapter == null) return;
        List<AnswerExpert> experts = mAdapter.getDataSource();
        for (int i = 0; i < experts.size(); i++) {
            AnswerExpert expert = experts.get(i);
            // Every row of the signed-in user is updated; a mode other than 1 or 2 changes no
            // field but still rebinds the row.
            if (expert.getUserID() == mActivity.getSelf().getUserID()) {
                if (modifyMode == 1) {
                    expert.setNickname(mActivity.getSelf().getInfo().nickname);
                }
                if (modifyMode == 2) {
                    expert.setFaceUrl(mActivity.getSelf().getInfo().faceUrl);
                }
                mAdapter.notifyItemChanged(i);
            }
        }
    }
}
