/*
 * Shows two swipeable short-video lists, recommended at index 0 and collected at index 1. Each
 * list is a ShortVideoPlayFragment in a ViewPager2, with a two-tab TabLayout kept in step with the
 * pager. The intent's list_video_type (1 or 3) decides which tab ends up selected. It also decides
 * which fragment receives the passed video ID and score; the other fragment starts from 0 and "0".
 * mCurrentTabTag is the shared index of the selected page. Selecting a tab sets it and scrolls the
 * pager, and selecting a page sets it and selects the tab. Comparing against mCurrentTabTag keeps
 * the two listeners from triggering each other endlessly. Membership and album-subscription events
 * go to every fragment, and only the selected page of the foreground activity is flagged as
 * current.
 */
package com.fenlavik.qaapp.video.play_list;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IActivityManager;
import com.fenlavik.qaapp.user.broadcast.RenewVideoMembershipReceiver;
import com.fenlavik.qaapp.video.broadcast.SubscribeVideoAlbumReceiver;
import com.fenlavik.qaapp.video.view_handle.VideoPlayInfo;

import java.util.ArrayList;
import java.util.List;

//根据tab点击的位置在ViewPage指定的位置切换到我们的列表数据
public class MultiVideoListPlayActivity extends IActivity {

    @Override
    protected boolean isDarkStatusBar() {
        return true;
    }

    private ImageView mBackIv;

    // Fragment列表
    private List<ShortVideoPlayFragment> mFragmentList = new ArrayList<>();
    // ViewPage的Adapter
    private ShortVideoPlayFragmentAdapter mShortVideoPlayFragmentAdapter;
    // Tab列表
    private TabLayout mTabLayout;
    private ViewPager2 mViewPager;

    // 选中的是哪个Tab
    private int mCurrentTabTag;
    // 点击的是什么列表的视频，可能是收藏，可能是推荐
    private int mListVideoType;
    // 参数：当前的微课类型
    private int mVideoType;
    // 参数：当前的微课训练ID
    private long mVideoID;
    // 参数：当前训练的分数
    private String mVideoScore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_video_list_play);
        if (mFinishUponRecycled) {
            return;
        }
        registerRenewVideoMembershipReceiver();
        registerSubscribeVideoAlbumReceiver();
        // 接收传参
        mListVideoType = getIntent().getIntExtra("list_video_type", 1);
        mVideoType = getIntent().getIntExtra("video_type", -1);
        mVideoID = getIntent().getLongExtra("video_id", -1);
        mVideoScore = getIntent().getStringExtra("video_score");
        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mBackIv = findViewById(R.id.back_iv);
        mBackIv.setOnClickListener(v -> finish());

        // The collected fragment gets the user's ID in the slot where the recommended fragment
        // gets the video type; each fragment's first argument matches list type 1 or 3.
        long memberID = getSelf().getUserID();
        // 1：推荐列表，3：收藏列表
        if (mListVideoType == 1) {
            // 初始化对应的2个Fragment
            mFragmentList.add(new ShortVideoPlayFragment(
                    1,
                    mVideoType, // 当前的视频类型
                    mVideoID, // 当前播放的视频ID
                    mVideoScore // 当前播放的视频的训练分数
            ));
            mFragmentList.add(new ShortVideoPlayFragment(
                    3,
                    memberID,
                    0L,
                    "0"
            ));
            mCurrentTabTag = 0;
        }
        // Precondition: list_video_type must be 1 or 3, otherwise no fragment is added and the get
        // at the end of this method fails on an empty list.
        if (mListVideoType == 3) {
            // 初始化对应的2个Fragment
            mFragmentList.add(new ShortVideoPlayFragment(
                    1,
                    mVideoType,
                    0L,
                    "0"
            ));
            mFragmentList.add(new ShortVideoPlayFragment(
                    3,
                    memberID,
                    mVideoID, // 当前播放的视频ID
                    mVideoScore // 当前播放的视频的训练分数
            ));
            mCurrentTabTag = 2;
        }

        mViewPager = findViewById(R.id.view_pager);
        // 不再超滑时，在左右截止位置显示快速滑动发光，2表示超出部分canvas裁切不到，也就自然不显示了
        mViewPager.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);
        // 设置ViewPage的Adapter
        mShortVideoPlayFragmentAdapter = new ShortVideoPlayFragmentAdapter(
                this,
                mFragmentList);
        mViewPager.setAdapter(mShortVideoPlayFragmentAdapter);
        // 左右缓存2个Fragment
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setUserInputEnabled(true);
        // 滚动时自动更改Tab选中状态
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // 由于本身就是同步的，所以没必要再设置tab选中，不过，推荐-收藏交叉切换，那要通知tab选中状态改变
                if (mCurrentTabTag != position) {
                    switch (position) {
                        case 0:
                            mTabLayout.selectTab(mRecommendedTab);
                            break;
                        case 1:
                            mTabLayout.selectTab(mCollectedTab);
                            break;
                    }
                    mCurrentTabTag = position;
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        // 头部tab滑动布局
        mTabLayout = findViewById(R.id.tab_layout);
        // 初始化tab
        for (int pos = 0; pos < 2; pos++) {
            TabLayout.Tab tab = mTabLayout.newTab();
            tab.setTag(pos);
            mTabLayout.addTab(tab);
        }
        // 给每个tab配置tab的布局，自定义tab的样式
        initTabState(mRecommendedTab = mTabLayout.getTabAt(0),
                "推荐",
                mListVideoType == 1
        );
        initTabState(mCollectedTab = mTabLayout.getTabAt(1),
                "收藏",
                mListVideoType == 3
        );
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getTag() != null) {
                    int pos = (int) tab.getTag();
                    // Smooth scrolling is used only between adjacent pages; for example, going
                    // from 0 to 1 gives |0 - 1| = 1, so the pager animates.
                    boolean smoothScroll = Math.abs(mCurrentTabTag - pos) == 1;
                    mCurrentTabTag = pos;
                    mViewPager.setCurrentItem(mCurrentTabTag, smoothScroll);
                    // Qualified with the outer class so the activity's private onTabSelected(int)
                    // is called, not this listener's own method.
                    MultiVideoListPlayActivity.this.onTabSelected(mCurrentTabTag);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getTag() != null) {
                    MultiVideoListPlayActivity.this.onTabUnselected((int) tab.getTag());
                }
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Jumps to the page without animation before the listener-driven selection below.
        mViewPager.setCurrentItem(mCurrentTabTag);
        // For type 1, tab 0 is already selected, so this only reaches onTabReselected, which does
        // nothing, and mCurrentTabTag stays 0. For type 3, selecting tab 1 runs onTabUnselected
        // for tab 0 and onTabSelected for tab 1. That sets mCurrentTabTag to 1, scrolls the pager
        // there, enables playback in fragment 1 and recolours both tabs.
        if (mListVideoType == 1) {
            mTabLayout.selectTab(mRecommendedTab);
        }
        if (mListVideoType == 3) {
            mTabLayout.selectTab(mCollectedTab);
        }
        // 启用当前页的视频播放
        mFragmentList.get(mCurrentTabTag).setVideoPlayEnabled(true);
    }

    // 记录推荐和收藏
    private TabLayout.Tab mRecommendedTab;
    private TabLayout.Tab mCollectedTab;

    /**
     * Tabs are inflated with a null parent, so the custom view takes no layout params from the
     * tab; a null tab is ignored.
     */
    private void initTabState(TabLayout.Tab tab, String title, boolean select) {
        if (tab == null) {
            return;
        }
        // 获取自定义view
        View view = LayoutInflater.from(this).inflate(R.layout.tab_play, null);
        TextView tv = view.findViewById(R.id.tab_tv);
        tv.setText(title);
        if (select) {
            tv.setTextColor(getResources().getColor(R.color.tab_play_sel));
        } else {
            tv.setTextColor(getResources().getColor(R.color.tab_play_nor));
        }
        // 为tab设置自定义布局
        tab.setCustomView(view);
    }

    /**
     * Only recolours the text; the view must have been installed earlier by initTabState, and a
     * tab without a custom view is left unchanged.
     */
    private void updateTabState(TabLayout.Tab tab, boolean select) {
        View view = tab.getCustomView();
        if (view != null) {
            TextView tv = view.findViewById(R.id.tab_tv);
            if (select) {
                tv.setTextColor(getResources().getColor(R.color.tab_play_sel));
            } else {
                tv.setTextColor(getResources().getColor(R.color.tab_play_nor));
            }
        }
    }

    //-----------------
    // 内部收到Tab选择被选中了
    //-----------------
    private void onTabSelected(int pos) {
        // The bounds check keeps a tag outside the fragment list from throwing.
        if (pos >= 0 && pos < mFragmentList.size()) {
            mFragmentList.get(pos)
                    .setVideoPlayEnabled(true);
        }
        // Only indices 0 and 1 have tabs; any other index changes no colour.
        switch (pos) {
            case 0:
                updateTabState(mRecommendedTab, true);
                break;
            case 1:
                updateTabState(mCollectedTab, true);
                break;
        }
    }

    //-----------------
    // 内部收到Tab选择被取消了
    //-----------------
    private void onTabUnselected(int pos) {
        switch (pos) {
            case 0:
                updateTabState(mRecommendedTab, false);
                break;
            case 1:
                updateTabState(mCollectedTab, false);
                break;
        }
    }

    // 获取视频播放信息
    public VideoPlayInfo getVideoPlayInfoBean() {
        // Reads from the fragment at the selected index; returns null when that index is past the
        // end of the list, for example when the list is empty.
        if (mFragmentList != null && mCurrentTabTag < mFragmentList.size()) {
            return mFragmentList.get(mCurrentTabTag).getVideoPlayInfoBean();
        }
        return null;
    }

    // 更新视频会员激活状态
    public void onVideoMembershipRenewed() {
        // 如果是正在播放的tab，需要通知本次状态改变
        for (int pos = 0; pos < mFragmentList.size(); pos++) {
            // Each fragment is notified, but current is true only for the selected page, and only
            // while this activity is the one IActivityManager reports as current.
            boolean current = IActivityManager.getInstance().getCurrentActivity() == this
                    && pos == mCurrentTabTag;
            mFragmentList.get(pos).onVideoMembershipRenewed(current);
        }
    }

    public void onVideoAlbumSubscribed(long videoAlbumID, boolean subscribe) {
        for (int pos = 0; pos < mFragmentList.size(); pos++) {
            // Same rule as for membership renewal: every fragment is told, and only the selected
            // page of the foreground activity is flagged as current.
            boolean current = IActivityManager.getInstance().getCurrentActivity() == this
                    && pos == mCurrentTabTag;
            mFragmentList.get(pos).onVideoAlbumSubscribed(videoAlbumID, subscribe, current);
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the early return in onCreate, which skipped receiver registration.
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }
        unregisterRenewVideoMembershipReceiver();
        unregisterSubscribeVideoAlbumReceiver();
        super.onDestroy();
    }

    private RenewVideoMembershipReceiver mRenewVideoMembershipReceiver;
    private void registerRenewVideoMembershipReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("VideoMembershipRenewed");
        mRenewVideoMembershipReceiver = new RenewVideoMembershipReceiver();
        // Only broadcasts sent from inside this app reach the receiver.
        ContextCompat.registerReceiver(this, mRenewVideoMembershipReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    private void unregisterRenewVideoMembershipReceiver() {
        unregisterReceiver(mRenewVideoMembershipReceiver);
    }

    private SubscribeVideoAlbumReceiver mSubscribeVideoAlbumReceiver;
    private void registerSubscribeVideoAlbumReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("VideoAlbumSubscribed");
        mSubscribeVideoAlbumReceiver = new SubscribeVideoAlbumReceiver();
        ContextCompat.registerReceiver(this, mSubscribeVideoAlbumReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    private void unregisterSubscribeVideoAlbumReceiver() {
        // onDestroy calls this only when onCreate registered the receiver, since
        // unregisterReceiver throws for an unregistered one.
        unregisterReceiver(mSubscribeVideoAlbumReceiver);
    }
}
