package com.fenlavik.qaapp.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.chat.answer_expert.list.MainExpertFragment;
import com.fenlavik.qaapp.chat.article_group.list.MainArticleFragment;
import com.fenlavik.qaapp.chat.conversation.list.MainConversationFragment;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.IFragment;
import com.fenlavik.qaapp.common.broadcast.PhoneLoginReceiver;
import com.fenlavik.qaapp.common.view.pop.PopVersionDialog;
import com.fenlavik.qaapp.data.LocalDataProvider;
import com.fenlavik.qaapp.oss.download.ApkDownloader;
import com.fenlavik.qaapp.user.broadcast.ModifySelfInfoReceiver;
import com.fenlavik.qaapp.user.broadcast.ModifySelfTabsReceiver;
import com.fenlavik.qaapp.user.home.info.MainHomeFragment;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.file.FileUtil;
import com.fenlavik.qaapp.version.VersionProvider;
import com.fenlavik.qaapp.version.VersionService;
import com.fenlavik.qaapp.video.display_list.video.MainVideoFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends IActivity {

    private List<IFragment> mFragmentList = new ArrayList<>();

    private ViewPager2 mViewPager;
    private TabLayout mNavigationTl;
    private TabLayout.Tab mConversationTab;
    private TabLayout.Tab mExpertTab;
    private TabLayout.Tab mVideoTab;
    private TabLayout.Tab mArticleTab;
    private TabLayout.Tab mHomeTab;

    private ModifySelfInfoReceiver mModifySelfInfoReceiver; // broadcast receiver
    private ModifySelfTabsReceiver mModifySelfTabsReceiver; // broadcast receiver
    private PhoneLoginReceiver mPhoneLoginReceiver; // broadcast receiver

    private MainConversationFragment mMainConversationFragment; // conversation fragment
    private MainExpertFragment mMainExpertFragment; // expert fragment
    private MainVideoFragment mMainVideoFragment; // video fragment
    private MainArticleFragment mMainArticleFragment; // article fragment
    private MainHomeFragment mMainHomeFragment; // home fragment

    private MainFragmentAdapter mMainFragmentAdapter; // fragment adapter

    private boolean mDownloading; // is downloading
    private PopVersionDialog mPopVersionDialog; // pop version dialog

    private int mCurrentTabTag; // current tab tag
    private int mLastMainTab; // last main tab

    private VersionProvider mVersionProvider = VersionProvider.getInstance(); // version provider
    private LocalDataProvider mLocalDataProvider = LocalDataProvider.getInstance(); // local data provider

    private boolean mGotoActivity = true; // whether to goto activity

    private boolean mForceFinish = false; // finish without exit confirmation

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if (mFinishUponRecycled) { return; }

        registerModifySelfInfoReceiver();
        registerModifySelfTabsReceiver();
        registerPhoneLoginReceiver();

        initView();
        initNormalLayout();
    }

    @Override
    protected void initView() {
        super.initView();

        mMainConversationFragment = new MainConversationFragment();
        mMainConversationFragment.setOnConversationListReadyListener(() -> {
			int totalUnreadCount = mMainConversationFragment.getTotalUnreadCount();
            if (mConversationTab != null) {
                updateTabStateUnread(mConversationTab, totalUnreadCount);
            }
        });
        mFragmentList.add(mMainConversationFragment);

        mMainExpertFragment = new MainExpertFragment();
        mFragmentList.add(mMainExpertFragment);

        mMainVideoFragment = new MainVideoFragment();
        mFragmentList.add(mMainVideoFragment);

        mMainArticleFragment = new MainArticleFragment();
        mFragmentList.add(mMainArticleFragment);

        mMainHomeFragment = new MainHomeFragment();
        mFragmentList.add(mMainHomeFragment);

        mViewPager = findViewById(R.id.view_pager);
        mViewPager.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER); // disable over scroll

        mMainFragmentAdapter = new MainFragmentAdapter(this, mFragmentList);
        mViewPager.setAdapter(mMainFragmentAdapter);
        mViewPager.setUserInputEnabled(false);

        mViewPager.setOffscreenPageLimit(5);

        mViewPager.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER); // disable over scroll

        mNavigationTl = findViewById(R.id.navigation_tl);
        for (int i = 0; i < 5; ++i) {
            TabLayout.Tab tab = mNavigationTl.newTab();
            tab.setTag(i);
            mNavigationTl.addTab(tab);
        }

        // recover from last tab
        mLastMainTab = mLocalDataProvider.getLastMainTab();
        if (mLastMainTab == 1) {
            mCurrentTabTag = 0;
        } else {
            switch (mLastMainTab) {
                case 2: { mCurrentTabTag = 1;  } break;
                case 3: { mCurrentTabTag = 2; } break;
                case 4: { mCurrentTabTag = 3; } break;
                default: { mCurrentTabTag = 1; } break;
            }
        }

        mConversationTab = mNavigationTl.getTabAt(0);
        initTabState(mConversationTab, R.drawable.huida_conversation, "会话", mCurrentTabTag == 0);

        mExpertTab = mNavigationTl.getTabAt(1);
        initTabState(mExpertTab, R.drawable.huida_option_nor, "答主", mCurrentTabTag == 1);

        mVideoTab = mNavigationTl.getTabAt(2);
        initTabState(mVideoTab, R.drawable.huida_video_nor, "视频", mCurrentTabTag == 2);

        mArticleTab = mNavigationTl.getTabAt(3);
        initTabState(mArticleTab, R.drawable.huida_forum_nor, "帖子", mCurrentTabTag == 3);

        mHomeTab = mNavigationTl.getTabAt(4);
        initTabState(mHomeTab, R.drawable.huida_home_nor, "我的", false);

        mNavigationTl.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (null != tab.getTag()) {
                    int newTabTag = (int)tab.getTag();
                    boolean smoothScroll = Math.abs(mCurrentTabTag - newTabTag) <= 1;

                    mCurrentTabTag = newTabTag;
                    mViewPager.setCurrentItem(mCurrentTabTag, smoothScroll);
                    MainActivity.this.onTabSelected(mCurrentTabTag);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (null != tab.getTag()) {
                    MainActivity.this.onTabUnselected((int)tab.getTag());
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (tab == mConversationTab) {
                    mMainConversationFragment.scrollToFirstUnreadPosition();
                }
            }
        });

        mViewPager.setCurrentItem(mCurrentTabTag, false);
        if (mCurrentTabTag == 0) {
            mNavigationTl.selectTab(mConversationTab);
        } else if (mCurrentTabTag == 1) {
            mNavigationTl.selectTab(mExpertTab);
        } else if (mCurrentTabTag == 2) {
            mNavigationTl.selectTab(mVideoTab);
        } else {
            mNavigationTl.selectTab(mArticleTab);
        }

        mPopVersionDialog = new PopVersionDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkNotifyLatestVersionOnTab(); // check notify latest version on the tab

        // refresh conversation list if need
        boolean needRefreshConversationList = IApplication.getInstance().isNeedDoRecoverFromBackground();
        if (needRefreshConversationList && (mMainConversationFragment != null)) {
            mMainConversationFragment.refresh(-1);
        }

        // goto chat activity if need
        if (!mGotoActivity) { return; }

        try {
            Bundle extras = getIntent().getExtras();
            if (extras == null) { return; }

            // check android activity
            if (extras.keySet().contains("android_activity")
                    && "com.fenlavik.qaapp.chat.ChatActivity".equals(extras.getString("android_activity"))) { // if goto the chat activity

                Object objConversationId = extras.get("conversation_id");
                long conversationId = -1;
                if (objConversationId instanceof Long) {
                    conversationId = (Long)objConversationId;
                } else if (objConversationId instanceof Integer) {
                    conversationId = (Integer)objConversationId;
                } else if (objConversationId instanceof String) {
                    conversationId = Long.parseLong((String)objConversationId);
                }

                Object objConversationType = extras.get("conversation_type");
                int conversationType = -1;
                if (objConversationType instanceof Integer) {
                    conversationType = (Integer)objConversationType;
                } else if (objConversationType instanceof String) {
                    conversationType = Integer.parseInt((String)objConversationType);
                }

                Object objGroupId = extras.get("group_id");
                long groupId = -1;
                if (objGroupId instanceof Long) {
                    groupId = (Long)objGroupId;
                } else if (objGroupId instanceof Integer) {
                    groupId = (Integer)objGroupId;
                } else if (objGroupId instanceof String) {
                    groupId = Long.parseLong((String)objGroupId);
                }

                String groupName = extras.getString("group_name");

                Object objUserId = getIntent().getExtras().get("user_id");
                long userId = -1;
                if (objUserId instanceof Long) {
                    userId = (Long)objUserId;
                } else if (objUserId instanceof Integer) {
                    userId = (Integer)objUserId;
                } else if (objUserId instanceof String) {
                    userId = Long.parseLong((String)objUserId);
                }

                String nickname = extras.getString("nickname");

                Intent intent = new Intent(IApplication.getInstance(), ChatActivity.class);
                intent.putExtra("conversation_id", conversationId);
                intent.putExtra("conversation_type", conversationType);
                intent.putExtra("group_id", groupId);
                intent.putExtra("group_name", groupName);
                intent.putExtra("user_id", userId);
                intent.putExtra("nickname", nickname);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mGotoActivity = false;
    }

    // 初始化底部导航Tab
    private void initTabState(TabLayout.Tab tab, int selectedImgRes, String text, boolean selected) {
        if (tab == null) { return; }
        View view = LayoutInflater.from(this).inflate(R.layout.tab_icon_navigation, null);
        ImageView iconImg = view.findViewById(R.id.navigation_iv);
        iconImg.setBackgroundResource(selectedImgRes);
        TextView textTv = view.findViewById(R.id.navigation_tv);
        textTv.setText(text);
        if (selected) {
            textTv.setTextColor(getResources().getColor(R.color.main_sel));
        } else {
            textTv.setTextColor(getResources().getColor(R.color.main_nor));
        }
        tab.setCustomView(view);
    }

    private void updateTabState(TabLayout.Tab tab, int iconResId, boolean selected) {
        View navigationTabView = tab.getCustomView();
        if (navigationTabView != null) {
            ImageView iconImg = navigationTabView.findViewById(R.id.navigation_iv);
            iconImg.setBackgroundResource(iconResId);
            tab.setCustomView(navigationTabView);
            TextView textTv = navigationTabView.findViewById(R.id.navigation_tv);
            if (selected) {
                textTv.setTextColor(getResources().getColor(R.color.main_sel));
            } else {
                textTv.setTextColor(getResources().getColor(R.color.main_nor));
            }
        }
    }

    private void updateTabStateUnread(TabLayout.Tab tab, int unreadCount) {
        BackgroundTasks.getInstance().postDelayed(() -> {
            View navigationTabView = tab.getCustomView();
            if (navigationTabView != null) {
                TextView unreadCountTv = navigationTabView.findViewById(R.id.unread_count_tv);
                if (unreadCount > 0) {
                    unreadCountTv.setText(unreadCount < 100 ? "" + unreadCount : "99+");
                    unreadCountTv.setVisibility(View.VISIBLE);
                } else {
                    unreadCountTv.setVisibility(View.GONE);
                }
            }
        }, 200);
    }

    private void onTabSelected(int selectedTabTag) {
        switch (selectedTabTag) {
            case 0: { // conversation
                updateTabState(mConversationTab, R.drawable.huida_conversation, true);
                mLocalDataProvider.updateLastMainTab(1);
            } break;
            case 1: { // expert
                updateTabState(mExpertTab, R.drawable.huida_option, true);
                mLocalDataProvider.updateLastMainTab(2);
            } break;
            case 2: { // video
                updateTabState(mVideoTab, R.drawable.huida_video, true);
                mLocalDataProvider.updateLastMainTab(3);
            } break;
            case 3: { // article
                updateTabState(mArticleTab, R.drawable.huida_forum, true);
                mLocalDataProvider.updateLastMainTab(4);
            } break;
            case 4: { // me
                updateTabState(mHomeTab, R.drawable.huida_home, true);
            } break;
        }
    }

    private void onTabUnselected(int unselectedTabTag) {
        switch (unselectedTabTag) {
            case 0: { // conversation
                updateTabState(mConversationTab, R.drawable.huida_conversation_nor, false);
            } break;
            case 1: { // expert
                updateTabState(mExpertTab, R.drawable.huida_option_nor, false);
            } break;
            case 2: { // video
                updateTabState(mVideoTab, R.drawable.huida_video_nor, false);
            } break;
            case 3: { // article
                updateTabState(mArticleTab, R.drawable.huida_forum_nor, false);
            } break;
            case 4: { // me
                updateTabState(mHomeTab, R.drawable.huida_home_nor, false);
            } break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mEnter) {
            // Load option tab list
            mMainExpertFragment.loadOptionTabList();

            // Load video type list
            mMainVideoFragment.loadVideoTypeList();

            // Load column list
            mMainArticleFragment.loadColumnList();

            // Refresh conversation list if need
            if (mLastMainTab != 1) { // 1: conversation
                mMainConversationFragment.refresh();
            }

            // Report android activity
            mAdminProvider.reportAndroidActivity(this, "android", Build.BRAND, Build.MODEL,
                    Build.VERSION.RELEASE, Build.VERSION.SDK_INT, mVersionProvider.getCurrentVersionName(),
                    "MainActivity", "EnterPage", null);

            // check if need update
            if (!mVersionProvider.isLatest() && mLocalDataProvider.isFirstVersionOfDay()) {
                BackgroundTasks.getInstance().postDelayed(() -> {
                    String versionTitle = "新版本" + mVersionProvider.getLatestVersionName();

                    mApkFilepath = new ApkDownloader(null,
                            mVersionProvider.getLatestApkUrl()).getLocalPath();
                    if (FileUtil.checkExists(mApkFilepath)) { // apk exists
                        mPopVersionDialog = new PopVersionDialog(this);
                        mPopVersionDialog.click2Install();
                        mPopVersionDialog.show(versionTitle, mVersionProvider.getLatestVersionInfo(),
                                false, this::installApk);
                    } else {
                        // pop version dialog to download apk
                        mPopVersionDialog = new PopVersionDialog(this);
                        mPopVersionDialog.click2Download();
                        mPopVersionDialog.show(versionTitle, mVersionProvider.getLatestVersionInfo(),
                                false, () -> {
                                    if (!mDownloading) {
                                        synchronized (MainActivity.class) {
                                            if (!mDownloading) {
                                                mPopVersionDialog.startDownload();
                                                mDownloading = true;

                                                Intent intent = new Intent(IApplication.getInstance(), VersionService.class);
                                                startService(intent);
                                            }
                                        }
                                    }
                                });
                    }
                }, 3000);
            }

            mEnter = false;
        }
    }

    // 检查最新版本的通知, 如果没有通知，则在Home Tab显示最新版本的更新
    private void checkNotifyLatestVersionOnTab() {
        int notifiedVersionCode = mLocalDataProvider.getNotifiedVersionCode();
        if ((notifiedVersionCode < 0 && mVersionProvider.getCurrentVersionCode() != mVersionProvider.getLatestVersionCode())
                || (notifiedVersionCode > 0 && notifiedVersionCode != mVersionProvider.getLatestVersionCode())) {
            updateTabStateUnread(mHomeTab, 1);
        } else {
            updateTabStateUnread(mHomeTab, 0);
        }
    }

    // 清除最新版本的通知
    public void clearNotifyLatestVersionOnTab() {
        mLocalDataProvider.updateNotifiedVersionCode(mVersionProvider.getLatestVersionCode());
        updateTabStateUnread(mHomeTab, 0);
    }

    public void onSelfInfoModified(int modifyType) {
        mMainConversationFragment.onSelfInfoModified(modifyType);
        mMainExpertFragment.onSelfInfoModified(modifyType);
        mMainVideoFragment.onSelfInfoModified(modifyType);
        mMainArticleFragment.onSelfInfoModified(modifyType);
        mMainHomeFragment.onSelfInfoModified(modifyType);
    }

    public void onSelfTabsModified(int tabType) {
        mMainHomeFragment.onSelfTabsModified(tabType);
    }

    public void onPhoneLogin(boolean success) {
        mMainConversationFragment.onPhoneLogin(success);
        mMainHomeFragment.onPhoneLogin();
    }

    @Override
    public void onDestroy() {
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }

        unregisterModifySelfInfoReceiver();
        unregisterModifySelfTabsReceiver();
        unregisterPhoneLoginReceiver();

        super.onDestroy();
    }

    // 修改用户信息广播
    private void registerModifySelfInfoReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("SelfInfoModified");
        mModifySelfInfoReceiver = new ModifySelfInfoReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mModifySelfInfoReceiver, filter, RECEIVER_NOT_EXPORTED);
        else {
            registerReceiver(mModifySelfInfoReceiver, filter);
        }
    }

    private void unregisterModifySelfInfoReceiver() {
        unregisterReceiver(mModifySelfInfoReceiver);
    }

    // 修改Tab广播
    private void registerModifySelfTabsReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("SelfTabsModified");
        mModifySelfTabsReceiver = new ModifySelfTabsReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mModifySelfTabsReceiver, filter, RECEIVER_NOT_EXPORTED);
        else {
            registerReceiver(mModifySelfTabsReceiver, filter);
        }
    }

    private void unregisterModifySelfTabsReceiver() {
        unregisterReceiver(mModifySelfTabsReceiver);
    }

    // 手机登录广播
    private void registerPhoneLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("PhoneLogin");
        mPhoneLoginReceiver = new PhoneLoginReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mPhoneLoginReceiver, filter, RECEIVER_NOT_EXPORTED);
        else {
            registerReceiver(mPhoneLoginReceiver, filter);
        }
    }

    private void unregisterPhoneLoginReceiver() {
        unregisterReceiver(mPhoneLoginReceiver);
    }

    public void setForceFinish(boolean forceFinish) {
        this.mForceFinish = forceFinish;
    }

    @Override
    public void finish() {
        if (mFinishUponRecycled) {
            finishActivity();
            return;
        }

        if (mForceFinish) { // if force finish
            finishActivity();
            return;
        }

        mPopActionDialog.show("确定要退出应用吗？", "退出",
                getResources().getColor(R.color.neg_red),
                this::finishActivity);
    }

    private void finishActivity() {
        setResult(RESULT_OK);
        super.finish();
    }
}
