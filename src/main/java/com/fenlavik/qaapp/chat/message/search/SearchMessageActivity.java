/*
 * Searches one conversation's messages by keyword and lists the hits with paging and
 * pull-to-refresh. Typing, the keyboard search action and the search button all go to
 * doKeywordSearch, which calls refresh. refresh resets the paging cursor (mPrevID, mPrevScore),
 * starts one of two loaders and gets storage authorization through OssProvider before
 * searchMessage asks ChatProvider for a page. Later pages come through loadMore, the handler given
 * to the adapter, and each reply's cursor is reused by the next request. Pulling the list down and
 * releasing refreshes with the moving loader; a normal search uses the still loader, and tapping a
 * hit opens BrowseMessageActivity at that message.
 */
package com.fenlavik.qaapp.chat.message.search;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.message.base.Message;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.list.CustomLinearLayoutManager;
import com.fenlavik.qaapp.common.view.list.DragRecyclerView;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.RxViews;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the adapter's load handler, size listener and click listener, so paging, the empty
 * view and navigation are all driven from the adapter's callbacks.
 */
public class SearchMessageActivity extends IActivity implements KeywordMessageAdapter.ILoadKeywordMessageHandler,
                                                                KeywordMessageAdapter.IOnKeywordMessageSizeChangedListener,
                                                                KeywordMessageAdapter.IOnKeywordMessageClickListener {

    private ImageView mBackIv;

    private AppCompatEditText mAetSearch;
    private AppCompatTextView mAtvSearch;

    private LinearLayout mEmptyLl;

    private RelativeLayout mDataRl;
    private TextView mEmptyTv;

    private DragRecyclerView mDragRecycler;
    private KeywordMessageAdapter mAdapter;

    /**
     * The still loader fades in while the whole list slides down; mStillAnimating stays true from
     * the start of that animation until the end of the fade-out.
     */
    private CollideLoadingView mStillLoadingView;
    private boolean mStillAnimating;
    private CollideLoadingView mMobileLoadingView;
    /**
     * Distance in pixels that the list moves down while a loader is showing; it is also the drag
     * stop margin given to mDragRecycler.
     */
    private int mLoadingStopSpaceHeight;
    /**
     * Computed in initLoadingMeasures after layout; it is 0 until then.
     */
    private int mLoadingDefaultTopMargin;
    private boolean mMobileAnimating;

    private long mGroupID = -1L;
    private int mConversationType = -1;
    private String mKeyword = "";
    /**
     * Paging cursor sent with each search and replaced by each reply; refresh resets it to 0 and
     * "0", and a negative prev_id marks the last page.
     */
    private long mPrevID = 0L;
    private String mPrevScore = "0";

    private ChatProvider mChatProvider = ChatProvider.getInstance();
    /**
     * True until the first onResume, so the empty view is centered only once.
     */
    private boolean mDataInit = true;

    private static final int LOADING_ANIM_STILL = 0;
    private static final int LOADING_ANIM_MOBILE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_message);
        // When the inherited mFinishUponRecycled flag is set, the method stops here, so the intent
        // extras and views stay uninitialized.
        if (mFinishUponRecycled) {
            return;
        }

        mGroupID = getIntent().getLongExtra("group_id", -1L);
        mConversationType = getIntent().getIntExtra("conversation_type", -1);

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mBackIv = findViewById(R.id.back_iv);
        mBackIv.setOnClickListener(view -> finish());

        mAetSearch = findViewById(R.id.aet_search);
        mAetSearch.requestFocus();

        // Text changes are passed on with 300 as the interval argument, and each one starts a
        // fresh search for the current text.
        RxViews.textChangeWatcher(mAetSearch, 300, editable -> {
            if (editable == null) {
                return;
            }
            doKeywordSearch(editable.toString());
        });

        // Handles the keyboard search action or an Enter key event and returns true to consume it.
        // Any other action returns false so default handling still runs.
        mAetSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (v.getText() != null) {
                    doKeywordSearch(v.getText().toString());
                }
                return true;
            }
            return false;
        });

        mAtvSearch = findViewById(R.id.atv_search);
        // The search button passes 1000 as the click interval and searches the field's current
        // text.
        RxViews.clicks(mAtvSearch, 1000, view -> {
            Editable content = mAetSearch.getText();
            if (content == null) {
                return;
            }
            doKeywordSearch(content.toString());
        });

        mDataRl = findViewById(R.id.data_rl);
        mEmptyLl = findViewById(R.id.empty_ll);
        mEmptyTv = findViewById(R.id.empty_tv);
        mEmptyTv.setText("未发现消息");

        // loading views
        mStillLoadingView = findViewById(R.id.still_loading_view);
        mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);
        mMobileLoadingView = findViewById(R.id.mobile_loading_view);
        // Posted so the loading view has been measured before its offset is computed.
        mMobileLoadingView.post(this::initLoadingMeasures);

        // list
        mDragRecycler = findViewById(R.id.drag_recycler);

        CustomLinearLayoutManager linearLayoutManager
                = new CustomLinearLayoutManager(this);
        mDragRecycler.setLayoutManager(linearLayoutManager);

        mAdapter = new KeywordMessageAdapter(this);
        mAdapter.setLoadKeywordMessageHandler(this);
        mAdapter.setOnKeywordMessageSizeChangedListener(this);
        mAdapter.setOnKeywordMessageClickListener(this);
        mDragRecycler.setAdapter(mAdapter);

        mDragRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }

                // Only an idle list is checked. When the last completely visible row is the
                // adapter's last item, the adapter is asked to start loading the next page.
                int first = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                int last = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                if (last == mAdapter.getItemCount() - 1
                        && last - first + 1 <= mAdapter.getItemCount()) {
                    mAdapter.startLoad();
                }
            }
        });

        mDragRecycler.setDisabled(false);
        mDragRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
        // In this class the moving loader is ended only from onBack2OriginalPosition, so other
        // paths end it by sending the list back with back2OriginalPositionFromStopPosition.
        mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {
            @Override
            public void onMarginTopChanged(int marginTop) {
                RelativeLayout.LayoutParams loadingLp
                        = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
                // Keeps the loader just above the dragged list. With a default margin of 90 and a
                // drag margin of 120, the top margin becomes 30.
                loadingLp.topMargin = marginTop - mLoadingDefaultTopMargin;
                mMobileLoadingView.setLayoutParams(loadingLp);
            }

            @Override
            public void onReleased() {
                refresh(LOADING_ANIM_MOBILE);
            }

            @Override
            public void onBack2OriginalPosition() {
                endMobileLoading();
            }
        });

    }

    private void initLoadingMeasures() {
        // Centers the loader in the stop space once it is hidden above it. With a stop space of
        // 120 and a measured height of 60, the default margin is 90 and the view starts at top
        // margin -90.
        mLoadingDefaultTopMargin =
                (mLoadingStopSpaceHeight + mMobileLoadingView.getMeasuredHeight()) / 2;
        RelativeLayout.LayoutParams loadingLp
                = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        loadingLp.topMargin = -mLoadingDefaultTopMargin;
        mMobileLoadingView.setLayoutParams(loadingLp);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mDataInit) {
            // Centers the empty view vertically in the data area after layout. With a visible
            // height of 1000 and an empty view 200 tall, the top margin is 400.
            mDataRl.post(() -> {
                Rect rect = new Rect();
                mDataRl.getGlobalVisibleRect(rect);

                RelativeLayout.LayoutParams layoutParams
                        = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
                layoutParams.topMargin = (rect.height() - mEmptyLl.getHeight()) / 2;
                mEmptyLl.setLayoutParams(layoutParams);
            });
            mDataInit = false;
        }
    }

    public void doKeywordSearch(String keyword) {
        // mKeyword is updated even when the trimmed text is empty. Replies still pending for the
        // old keyword then count as stale, while the list keeps its current items.
        mKeyword = keyword.trim();
        if (TextUtils.isEmpty(mKeyword) || mAdapter == null) {
            return;
        }
        mAdapter.setKeyword(mKeyword);
        refresh();
    }

    public void refresh() {
        refresh(LOADING_ANIM_STILL);
    }

    public void refresh(int loadingAnim) {
        // A refresh always restarts paging from the first page.
        mPrevID = 0;
        mPrevScore = "0";

        if (loadingAnim == LOADING_ANIM_STILL) {
            startStillLoading();
        } else {
            startMobileLoading();
        }

        // Searching needs storage authorization first. If authorization fails, the loader that was
        // just started is ended here.
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                searchMessage(loadingAnim, true);
            }

            @Override
            public void onGetOssAuthorizationFail() {
                // Authorization failed, so the loader that was just started is put away without
                // any request.
                if (loadingAnim == LOADING_ANIM_STILL) {
                    endStillLoading();
                } else {
                    mDragRecycler.back2OriginalPositionFromStopPosition();
                }
            }
        });
    }

    @Override
    public void loadMore() {
        // Fetches the next page with the current cursor. On authorization failure nothing happens.
        OssProvider.getInstance().runOss(this, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                searchMessage(LOADING_ANIM_STILL, false);
            }

            @Override
            public void onGetOssAuthorizationFail() {

            }
        });
    }

    private void searchMessage(int loadingAnim, boolean isRefresh) {
        // The keyword is captured so that replies can be matched against mKeyword, which may
        // change while a request is pending.
        final String keyword = mKeyword;
        IHttpCallBack httpCallBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                // A reply for a keyword that is no longer current only ends its loader.
                if (!keyword.equals(mKeyword)) {
                    // A stale load-more reply is dropped without changing anything.
                    if (isRefresh) {
                        if (loadingAnim == LOADING_ANIM_STILL) {
                            endStillLoading();
                        } else {
                            mDragRecycler.back2OriginalPositionFromStopPosition();
                        }
                    }
                    return;
                }
                // Stored before the items are read, so the next loadMore continues after this
                // page.
                mPrevID = jsonObject.getLong("prev_id");
                mPrevScore = jsonObject.getString("prev_score");
                // For example, prev_id -1 marks the adapter as exhausted, and further load
                // requests are expected to stop there.
                mAdapter.setExhausted(mPrevID < 0);

                JSONArray jsonArray = jsonObject.getJSONArray("data");
                List<Message> dataSource = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    dataSource.add(new Message().deserialize(jsonArray.getJSONObject(i)));
                }

                // A refresh replaces the list and ends its loader. A load-more appends to the
                // list.
                if (isRefresh) {
                    mAdapter.setDataSource(dataSource, true);
                    if (dataSource.size() == 0) {
                        mEmptyLl.setVisibility(View.VISIBLE);
                    }

                    if (loadingAnim == LOADING_ANIM_STILL) {
                        // The still loader stays for 300 ms more before fading out.
                        BackgroundTasks.getInstance().postDelayed(
                                () -> endStillLoading(), 300);

                    } else {
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }

                } else {
                    mAdapter.appendData(dataSource);
                }

                // The keyboard is hidden after every reply for the current keyword, on both
                // success and error.
                InputUtil.hideSoftInput(SearchMessageActivity.this, mAetSearch, null);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (isRefresh) {
                    // A failed refresh for the current keyword clears the list and shows the empty
                    // view. A failed load-more leaves the current items in place.
                    if (keyword.equals(mKeyword)) {
                        mAdapter.setDataSource(new ArrayList<>(), true);
                        mEmptyLl.setVisibility(View.VISIBLE);
                    }

                    if (loadingAnim == LOADING_ANIM_STILL) {
                        endStillLoading();
                    } else {
                        mDragRecycler.back2OriginalPositionFromStopPosition();
                    }
                }
                InputUtil.hideSoftInput(SearchMessageActivity.this, mAetSearch, null);
            }
        };

        // 1: private chat, 4: article group chat
        if (mConversationType == 1) {
            mChatProvider.searchC2CPrivateChatMessage(this, mKeyword, mGroupID, mPrevID, mPrevScore, httpCallBack);

        }
        if (mConversationType == 4) {
            mChatProvider.searchArticleGroupChatMessage(this, mKeyword, mGroupID, mPrevID, mPrevScore, httpCallBack);
        }
    }

    @Override
    public void onSizeChanged(int size) {
        // The empty view follows the adapter's item count. It becomes INVISIBLE rather than GONE,
        // so it keeps the place set in onResume.
        if (size > 0) {
            mEmptyLl.setVisibility(View.INVISIBLE);
        } else {
            mEmptyLl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRootClick(Message message, int position) {
        // Opens the browse screen at the tapped message, in the same conversation.
        Intent intent = new Intent(IApplication.getInstance(), BrowseMessageActivity.class);
        intent.putExtra("conversation_type", mConversationType);
        intent.putExtra("group_id", mGroupID);
        intent.putExtra("message_id", message.getMessageID());
        startActivity(intent);
    }

    private void startStillLoading() {
        // The still loader does not start while the moving loader runs, and it does not restart
        // while it is already showing.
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

        // Fades the loader in and slides the list down by the stop space over 200 ms. The collide
        // animation begins only after both have finished.
        ObjectAnimator loadingAnim = ObjectAnimator.ofFloat(mStillLoadingView, "alpha",
                0, 1F);
        loadingAnim.setInterpolator(new DecelerateInterpolator());
        loadingAnim.setDuration(200);

        ObjectAnimator listAnim = ObjectAnimator.ofFloat(mDragRecycler, "translationY",
                0, mLoadingStopSpaceHeight);
        listAnim.setInterpolator(new DecelerateInterpolator());
        listAnim.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(loadingAnim).with(listAnim);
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
        // Does nothing unless the still loader is showing. The flag is cleared only when the
        // fade-out ends, so startStillLoading calls made during the 300 ms reverse animation are
        // ignored.
        if (!mStillAnimating) {
            return;
        }

        ObjectAnimator loadingAnim = ObjectAnimator.ofFloat(mStillLoadingView, "alpha",
                1F, 0);
        loadingAnim.setInterpolator(new DecelerateInterpolator());
        loadingAnim.setDuration(300);

        ObjectAnimator listAnim = ObjectAnimator.ofFloat(mDragRecycler, "translationY",
                mLoadingStopSpaceHeight, 0);
        listAnim.setInterpolator(new DecelerateInterpolator());
        listAnim.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(loadingAnim).with(listAnim);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Network loading is cleared and dragging is restored only after the list is back
                // at its starting position.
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
        // Unlike startStillLoading this has no guard. It blocks the list from being dragged or
        // disabled further while the moving loader runs.
        setNetworkLoading(true);
        mMobileAnimating = true;
        mDragRecycler.setDisabled(true);
        mDragRecycler.setDragEnabled(false);
        mMobileLoadingView.startAnimate();
    }

    private void endMobileLoading() {
        // Undoes each step of startMobileLoading and resets the loading view so the next pull
        // starts from its first frame.
        setNetworkLoading(false);
        mMobileAnimating = false;
        mDragRecycler.setDisabled(false);
        mDragRecycler.setDragEnabled(true);
        mMobileLoadingView.stopAnimate();
        mMobileLoadingView.reset();
    }
}
