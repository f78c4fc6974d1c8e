/*
 * Shows a paged list of article groups, either those created by a given user or those the user
 * collected, chosen by the "article_group_list_type" extra. A refresh runs on the first onResume
 * and when a pull-down is released. Each load first gets OSS authorization from OssProvider, then
 * asks ChatProvider for one page using the cursor pair mPrevID/mPrevScore. It marks each item as
 * read or as having new messages against the local database, then replaces or appends the
 * adapter's data. A still indicator (fade-in plus shifting the list down) and a mobile indicator
 * (follows the drag) are kept from overlapping by mStillAnimating, mMobileAnimating and the
 * recycler's drag switches.
 */
package com.fenlavik.qaapp.chat.article_group.list;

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
import com.fenlavik.qaapp.chat.article_group.base.ArticleGroup;
import com.fenlavik.qaapp.chat.article_group.info.BrowseArticleGroupActivity;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.list.CustomLinearLayoutManager;
import com.fenlavik.qaapp.common.view.list.DragRecyclerView;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.base.OssProvider;
import com.fenlavik.qaapp.oss.base.OssStsCallBack;
import com.fenlavik.qaapp.utils.BackgroundTasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserArticleGroupListActivity extends IActivity implements ArticleGroupAdapter.ILoadArticleGroupHandler,
    ArticleGroupAdapter.IOnArticleGroupSizeChangedListener,
    ArticleGroupAdapter.IOnArticleGroupClickListener
{
  public static final int LIST_TYPE_CREATED = 1;
  public static final int LIST_TYPE_COLLECTED = 2;

  private int mListType = LIST_TYPE_CREATED;
  /**
   * Only sent with the created-list request; stays -1 when the extra is absent.
   */
  private long mUserID = -1;

  private CustomTitleBar mCustomTitleBar;

  private RelativeLayout mDataRl;
  private DragRecyclerView mDragRecycler;
  private ArticleGroupAdapter mGroupAdapter;
  private LinearLayout mEmptyLl;
  private TextView mEmptyTv;
  /**
   * Pixel gap the list is shifted down by during still loading, and also the drag stop margin, so
   * both indicators hold the list at the same height.
   */
  private int mLoadingStopSpaceHeight;
  /**
   * Derived in initLoadingMeasures after layout; it is 0 until then.
   */
  private int mLoadingDefaultTopMargin;
  private CollideLoadingView mStillLoadingView;
  private CollideLoadingView mMobileLoadingView;
  private boolean mStillAnimating;
  private boolean mMobileAnimating;
  /**
   * refresh(int) treats any value other than LOADING_ANIM_STILL as mobile; the drag release passes
   * the literal 1.
   */
  private static final int LOADING_ANIM_STILL = 0;
  private static final int LOADING_ANIM_MOBILE = 1;

  /**
   * Paging cursor sent with each request and replaced from each successful response; 0 and "0"
   * request the first page, and a negative returned ID marks the list as exhausted.
   */
  private long mPrevID = 0;
  private String mPrevScore = "0";

  /**
   * Stays true only until the first onResume starts a load, so returning from another screen does
   * not reload the list.
   */
  private boolean mDataInit = true;

  private ChatProvider mChatProvider = ChatProvider.getInstance();
  private DatabaseHelper mDatabaseHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_article_group_list);
    // When the base class flag is set, setup stops after the content view, leaving the views, the
    // adapter and the database unset.
    if(mFinishUponRecycled) {
      return;
    }

    // Used only in loadArticleGroup to look up locally stored groups by ID.
    mDatabaseHelper = new DatabaseHelper(this, "huida_250219.db", null, 37);

    // The extras must be read before initView, which picks the title, the empty text and later the
    // request from mListType. A value other than 1 or 2 sets neither text and sends no request.
    mListType = getIntent().getIntExtra("article_group_list_type", LIST_TYPE_CREATED);
    mUserID = getIntent().getLongExtra("user_id", -1);
    initView();
  }

  @Override
  protected void initView() {
    super.initView();

    mCustomTitleBar = findViewById(R.id.custom_title_bar);
    mCustomTitleBar.enableBack();
    if(mListType == LIST_TYPE_CREATED) {
      mCustomTitleBar.setTitle("我发布的帖子");
    }
    if(mListType == LIST_TYPE_COLLECTED) {
      mCustomTitleBar.setTitle("我收藏的帖子");
    }

    mDataRl = findViewById(R.id.data_rl);
    mEmptyLl = findViewById(R.id.empty_ll);
    mEmptyTv = findViewById(R.id.empty_tv);
    if(mListType == LIST_TYPE_CREATED) {
      mEmptyTv.setText("暂无发布的帖子");
    }
    if(mListType == LIST_TYPE_COLLECTED) {
      mEmptyTv.setText("暂无收藏的帖子");
    }

    // loading bar
    mStillLoadingView = findViewById(R.id.still_loading_view);
    // stop space height
    mLoadingStopSpaceHeight = getResources().getDimensionPixelOffset(R.dimen.h_tag_list_loading_stop_space_height);

    mMobileLoadingView = findViewById(R.id.mobile_loading_view);
    // Posted so the view has been measured; initLoadingMeasures needs its measured height.
    mMobileLoadingView.post(this::initLoadingMeasures);

    // drag recycler
    mDragRecycler = findViewById(R.id.drag_recycler);
    CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this);
    mDragRecycler.setLayoutManager(layoutManager);
    mGroupAdapter = new ArticleGroupAdapter(this, 1);
    // The adapter reports back through this activity for loading, size changes and item clicks.
    mGroupAdapter.setLoadArticleGroupHandler(this);
    mGroupAdapter.setOnArticleGroupSizeChangedListener(this);
    mGroupAdapter.setOnArticleGroupClickListener(this);
    mDragRecycler.setAdapter(mGroupAdapter);
    // infinite scroll listener
    mDragRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
      }

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // when recycler view is idle
        switch(newState) {
          case RecyclerView.SCROLL_STATE_IDLE:
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
            // Loading is started only when scrolling comes to rest with the final item fully
            // visible. For example, with 20 items the last completely visible position must be 19.
            if(lastVisibleItem == mGroupAdapter.getItemCount() - 1 && (lastVisibleItem - firstVisibleItem + 1) <= mGroupAdapter.getItemCount()) {
              // data load
              mGroupAdapter.startLoad();
            }
            break;
          default:
            break;
        }
      }
    });
    // set drag recycler
    mDragRecycler.setDisabled(false);
    mDragRecycler.setStopMarginTop(mLoadingStopSpaceHeight);
    mDragRecycler.setOnStateChangedListener(new DragRecyclerView.IOnStateChangedListener() {
      @Override
      public void onMarginTopChanged(int marginTop) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
        // Moves the mobile indicator with the drag. With the numbers in initLoadingMeasures
        // (default margin 90), a drag margin of 120 gives 30, centering the 60-pixel indicator in
        // the 120-pixel gap.
        layoutParams.topMargin = marginTop - mLoadingDefaultTopMargin ;
        mMobileLoadingView.setLayoutParams(layoutParams);
      }
      @Override
      public void onReleased() {
        // refresh
        refresh(1);
      }
      @Override
      public void onBack2OriginalPosition() {
        // back to original
        endMobileLoading();
      }
    });
  }

  private void initLoadingMeasures() {
    // Half of the gap plus the indicator's height. For example, a stop space of 120 and a view
    // height of 60 give 90, so the view starts at -90, fully above the list.
    mLoadingDefaultTopMargin = (mLoadingStopSpaceHeight + mMobileLoadingView.getMeasuredHeight()) / 2;
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMobileLoadingView.getLayoutParams();
    layoutParams.topMargin = -mLoadingDefaultTopMargin;
    mMobileLoadingView.setLayoutParams(layoutParams);
  }

  @Override
  public void onResume() {
    super.onResume();

    // first time to come here
    if(mDataInit) {
      // Posted so mDataRl is laid out; the top margin centers the empty view vertically within the
      // visible data area.
      mDataRl.post(() -> {
        Rect rect = new Rect();
        mDataRl.getGlobalVisibleRect(rect);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEmptyLl.getLayoutParams();
        layoutParams.topMargin = (rect.height() - mEmptyLl.getHeight()) / 2;
        mEmptyLl.setLayoutParams(layoutParams);
      });
      // get data
      refresh(LOADING_ANIM_STILL);
      mDataInit = false;
    }
  }

  // refresh data
  public void refresh() {
    refresh(LOADING_ANIM_STILL);
  }
  /**
   * Resets the cursor so the request fetches the first page. It then starts the chosen indicator
   * and requests authorization; if authorization fails, the list is cleared and the empty view
   * shown.
   */
  public void refresh(int loadingAnim) {
    // reset start ID & score
    mPrevID = 0;
    mPrevScore = "0";
    // start loading
    if(loadingAnim == LOADING_ANIM_STILL) {
      startStillLoading();
    } else {
      startMobileLoading();
    }
    OssProvider.getInstance().runOss(this, new OssStsCallBack() {
      @Override
      public void onGetOssAuthorizationSucc() {
        loadArticleGroup(loadingAnim, true);
      }

      @Override
      public void onGetOssAuthorizationFail() {
        mGroupAdapter.setDataSource(new ArrayList<>(), true);
        mEmptyLl.setVisibility(View.VISIBLE);
        if(loadingAnim == LOADING_ANIM_STILL) {
          endStillLoading();
        } else {
          // Sends the list back; endMobileLoading then runs from onBack2OriginalPosition.
          mDragRecycler.back2OriginalPositionFromStopPosition();
        }
      }
    });
  }

  // load more data
  @Override
  public void loadMore() {
    // Continues from the current cursor. The animation argument has no effect because isRefresh is
    // false, and an authorization failure leaves the list and cursor unchanged.
    OssProvider.getInstance().runOss(this, new OssStsCallBack() {
      @Override
      public void onGetOssAuthorizationSucc() {
        loadArticleGroup(LOADING_ANIM_STILL, false);
      }

      @Override
      public void onGetOssAuthorizationFail() {

      }
    });
  }

  // load article group data
  private void loadArticleGroup(int loadingAnim, boolean isRefresh) {
    IHttpCallBack callBack = new IHttpCallBack() {
      @Override
      public void onSuccess(JSONObject data) throws Exception {
        // The cursor is stored before the items are parsed, so the next loadMore continues after
        // this page.
        mPrevID = data.getLong("prev_id");
        mPrevScore = data.getString("prev_score");
        mGroupAdapter.setExhausted(mPrevID < 0 ? true : false);
        // 若 ID < 0, 表示已经加载到最后
        JSONArray data0 = data.getJSONArray("data");
        List<ArticleGroup> articleGroupList = new ArrayList<>();
        for(int i = 0; i < data0.length(); i++) {
          ArticleGroup articleGroup =
              new ArticleGroup().deserialize(data0.getJSONObject(i));
          ArticleGroup dbArticleGroup = null;
          // A group found in the local database counts as read, and it is flagged as having new
          // messages when the server's last message ID is newer. For example, a local 40 against a
          // server 45 sets the flag.
          if((dbArticleGroup = mDatabaseHelper.getArticleGroup(articleGroup.getGroupID())) != null) {
            articleGroup.setRead(true);
            if(dbArticleGroup.getLastMsgID() < articleGroup.getLastMsgID()) {
              // set has new msg
              articleGroup.setHasNewMsg(true);
            }
          }
          articleGroupList.add(articleGroup);
        }
        if(isRefresh) {
          mGroupAdapter.setDataSource(articleGroupList, true);
          if(articleGroupList.size() == 0) {
            mEmptyLl.setVisibility(View.VISIBLE);
          }
          if(loadingAnim == LOADING_ANIM_STILL) {
            // The still indicator is removed 300 ms after the data arrives, not at once.
            BackgroundTasks.getInstance().postDelayed(() -> {
              endStillLoading();
            }, 300);
          } else {
            mDragRecycler.back2OriginalPositionFromStopPosition();
          }
        } else {
          // Appended pages leave the empty view alone; onSizeChanged keeps it in step with the
          // adapter.
          mGroupAdapter.appendData(articleGroupList);
        }
      }

      @Override
      public void onError(int errorCode, String errorReason) {
        // Failures while loading more are ignored, and the unchanged cursor makes the next load
        // request the same page again.
        if(isRefresh) {
          mGroupAdapter.setDataSource(new ArrayList<>(), true);
          mEmptyLl.setVisibility(View.VISIBLE);
          if(loadingAnim == LOADING_ANIM_STILL) {
            endStillLoading();
          } else {
            mDragRecycler.back2OriginalPositionFromStopPosition();
          }
        }
      }
    };

    // Only the created list is scoped to mUserID; the collected request sends just the cursor.
    if(mListType == LIST_TYPE_CREATED) {
      mChatProvider.loadCreatedArticleGroupList(this,
          mUserID, mPrevID, mPrevScore, callBack);
    }
    if(mListType == LIST_TYPE_COLLECTED) {
      mChatProvider.loadCollectedArticleGroupList(this, mPrevID, mPrevScore, callBack);
    }
  }

  @Override
  public void onSizeChanged(int size) {
    // Hides the empty view whenever the adapter holds at least one item and shows it at zero.
    if(size > 0) {
      mEmptyLl.setVisibility(View.INVISIBLE);
    } else {
      mEmptyLl.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onArticleGroupClick(ArticleGroup articleGroup, int index) {
    // The item is marked read and cleared of new messages before the browse screen opens. Its row
    // is redrawn 2000 ms later through the stored index.
    articleGroup.setRead(true);
    articleGroup.setHasNewMsg(false);
    Intent intent = new Intent(IApplication.getInstance(), BrowseArticleGroupActivity.class);
    intent.putExtra("group_id", articleGroup.getGroupID());
    startActivity(intent);
    BackgroundTasks.getInstance().postDelayed(() -> {
      mGroupAdapter.notifyItemChanged(index);
    }, 2000);
  }

  private void startStillLoading() {
    // While either indicator is active this returns without animating, though refresh still goes
    // on to request data.
    if(mMobileAnimating) {
      return;
    }

    if(mStillAnimating) {
      return;
    }
    setNetworkLoading(true);
    mStillAnimating = true;
    mDragRecycler.setDragEnabled(true);
    mDragRecycler.setDragEnabled(false);
    ObjectAnimator objectAnimator0 = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", new float[]{0.0f, 1.0f});
    objectAnimator0.setInterpolator(new DecelerateInterpolator());
    objectAnimator0.setDuration(200);
    // The list slides down by the stop space over 200 ms as the indicator fades in, and the
    // indicator's own animation starts only when both finish.
    ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(mDragRecycler, "translationY", new float[]{0.0f, mLoadingStopSpaceHeight});
    objectAnimator1.setInterpolator(new DecelerateInterpolator());
    objectAnimator1.setDuration(200);
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.play(objectAnimator0).with(objectAnimator1);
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
    if(!mStillAnimating) {
      return;
    }
    // Reverses the start animation over 300 ms. The flags and drag state are restored only in
    // onAnimationEnd, so startStillLoading stays blocked until the exit animation completes.
    ObjectAnimator objectAnimator0 = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", new float[]{1.0f, 0.0f});
    objectAnimator0.setInterpolator(new DecelerateInterpolator());
    objectAnimator0.setDuration(300);
    ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(mDragRecycler, "translationY", new float[]{mLoadingStopSpaceHeight, 0.0f});
    objectAnimator1.setInterpolator(new DecelerateInterpolator());
    objectAnimator1.setDuration(300);
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.play(objectAnimator0).with(objectAnimator1);
    animatorSet.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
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
    setNetworkLoading(true);
    mMobileAnimating = true;
    // Disables the recycler and dragging so another pull cannot begin during a mobile load;
    // endMobileLoading re-enables both.
    mDragRecycler.setDisabled(true);
    mDragRecycler.setDragEnabled(false);
    mMobileLoadingView.startAnimate();
  }

  private void endMobileLoading() {
    setNetworkLoading(false);
    mMobileAnimating = false;
    mDragRecycler.setDisabled(false);
    mDragRecycler.setDragEnabled(true);
    mMobileLoadingView.stopAnimate();
    mMobileLoadingView.reset();
  }
}
