/*
 * Builds the video home screen: a search entry, a publish entry and a tabbed pager of video lists.
 * The pages are made only once the view exists and the server has returned the video types; a
 * loadVideoTypeList call before that sets mLoadPending and onViewInit repeats it. Pages and titles
 * live in two parallel lists shared by the pager adapter, the tab mediator and onSelfInfoModified.
 */
package com.fenlavik.qaapp.video.display_list.video;

import android.content.Intent;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.IFragment;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.main.MainFragmentAdapter;
import com.fenlavik.qaapp.search.SearchActivity;
import com.fenlavik.qaapp.utils.RxViews;
import com.fenlavik.qaapp.video.base.VideoProvider;
import com.fenlavik.qaapp.video.rules.VideoPublishRulesActivity;
import com.fenlavik.qaapp.video.video_type.VideoType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Desc: 视频 - 主界面：“关注”“订阅”两页，其后每个视频类型一页推荐列表
 */
public class MainVideoFragment extends IFragment {

    private ViewPager2 mViewPager;
    private TabLayout mTabLayout;
    private MainFragmentAdapter mFragmentAdapter;
    private final List<MainVideoListFragment> mFragmentList = new ArrayList<>();
    private final List<String> mTitleList = new ArrayList<>();

    /** Set when the type list is asked for before the view exists; onViewInit loads it then. */
    private boolean mLoadPending;

    private VideoProvider mVideoProvider = VideoProvider.getInstance();

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_main_video;
    }

    @Override
    protected void initView() {
        super.initView();
        mViewPager = mBaseView.findViewById(R.id.vp_content);
        mTabLayout = mBaseView.findViewById(R.id.tl_menu);
        RxViews.clicks(mBaseView.findViewById(R.id.ll_search), 1000L, view -> startActivity(new Intent(requireContext(), SearchActivity.class).putExtra("search_type", SearchActivity.SEARCH_TYPE_VIDEO)));
        RxViews.clicks(mBaseView.findViewById(R.id.publish_ll), 1000L, view -> startActivity(new Intent(IApplication.getInstance(), VideoPublishRulesActivity.class)));
    }

    @Override
    protected void onViewInit() {
        super.onViewInit();
        // Runs a load requested before the view existed; clearing the flag first keeps it from
        // running twice.
        if (mLoadPending) {
            mLoadPending = false;
            loadVideoTypeList();
        }
    }

    /**
     * Builds the pages once from the server's video types; later calls do nothing, so the pages
     * keep their lists and scroll positions.
     */
    public void loadVideoTypeList() {
        // mViewPager is set in initView, so null means the view is not built yet.
        if (mViewPager == null) {
            mLoadPending = true;
            return;
        }
        // A request made while the first is still in flight still goes out; the check in the
        // callback drops whichever result arrives second.
        if (mFragmentAdapter != null) {
            return;
        }
        mVideoProvider.loadVideoTypeList(mActivity, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                // Drops the response when pages already exist or the fragment is detached, since
                // requireActivity below would throw.
                if (mFragmentAdapter != null || !isAdded()) {
                    return;
                }
                List<VideoType> videoTypeList = new ArrayList<>();
                // getJSONArray and deserialize may throw before any list is cleared, leaving
                // mFragmentAdapter null so a later call can retry.
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    videoTypeList.add(new VideoType().deserialize(jsonArray.getJSONObject(i)));
                }

                mFragmentList.clear();
                mTitleList.clear();
                // Order is fixed: index 0 is 关注, 1 is 订阅, and types follow from 2 in server order,
                // so mTitleList indices match the pages.
                mFragmentList.add(new MainVideoListFragment(MainVideoListFragment.LIST_TYPE_INTERESTED));
                mTitleList.add("关注");
                mFragmentList.add(new MainVideoListFragment(MainVideoListFragment.LIST_TYPE_SUBSCRIBED));
                mTitleList.add("订阅");
                for (VideoType videoType : videoTypeList) {
                    mFragmentList.add(new MainVideoListFragment(videoType));
                    mTitleList.add(videoType.getName());
                }

                mFragmentAdapter = new MainFragmentAdapter(requireActivity(), mFragmentList);
                mViewPager.setAdapter(mFragmentAdapter);
                // Keeps every page alive so switching tabs does not reload a list.
                mViewPager.setOffscreenPageLimit(mFragmentList.size());
                new TabLayoutMediator(mTabLayout, mViewPager, (tab, position) -> tab.setText(mTitleList.get(position))).attach();

                // Starts on the first recommended page when the server gave any type.
                if (videoTypeList.size() > 0) {
                    // Index 2 is the first type page; e.g. types [A, B] give 4 pages and the pager
                    // opens on A without animation, while with no types it stays on 关注.
                    mViewPager.setCurrentItem(2, false);
                }
            }

            // Failures are ignored; mFragmentAdapter stays null, so a later call asks for the
            // types again.
            @Override
            public void onError(int code, String msg) {

            }
        });
    }

    /**
     * Forwards to every page, not just the visible one; does nothing before the pages exist.
     */
    public void onSelfInfoModified(int modifyType) {
        for (MainVideoListFragment fragment : mFragmentList) {
            fragment.onSelfInfoModified(modifyType);
        }
    }
}
