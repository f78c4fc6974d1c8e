package com.fenlavik.qaapp.chat.answer_expert.list;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.option_tab.base.OptionTab;
import com.fenlavik.qaapp.chat.option_tab.base.OptionTabCat;
import com.fenlavik.qaapp.chat.option_tab.list.OptionTabsBottomFragment;
import com.fenlavik.qaapp.common.IFragment;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.main.MainFragmentAdapter;
import com.fenlavik.qaapp.search.SearchActivity;
import com.fenlavik.qaapp.utils.RxViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Desc: 答主 - 主界面. Three pages of experts (recently active, recommended, followed) over one
 * shared expertise filter, picked from the option tab sheet. Built like MainArticleFragment: the
 * pages are created once the option tab list has loaded.
 */
public class MainExpertFragment extends IFragment {
    /**
     * Refilled in place on each load and read by displayTabFragment(), which returns early while
     * it is empty.
     */
    private TextView mTabTv;
    private List<MainExpertListFragment> mFragmentList = new ArrayList<>();
    private MainFragmentAdapter mFragmentAdapter;
    private List<OptionTabCat> mCatList = new ArrayList<>();
    private ViewPager2 mViewPager;

    private ChatProvider mChatProvider = ChatProvider.getInstance();

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_main_expert;
    }

    @Override
    protected void initView() {
        super.initView();
        mViewPager = mBaseView.findViewById(R.id.vp_content);
        RxViews.clicks(mBaseView.findViewById(R.id.ll_search), 1000L, view -> startActivity(
                new Intent(requireContext(), SearchActivity.class).putExtra("search_type", SearchActivity.SEARCH_TYPE_EXPERT)));
        RxViews.clicks(mBaseView.findViewById(R.id.btnTag), 1000L, view -> displayTabFragment());

        mTabTv = mBaseView.findViewById(R.id.tab_tv);
        mTabTv.setText("全部领域");
    }

    /**
     * Called by MainActivity once its window has focus. The pages are built on the first success
     * only, so a second call refreshes the categories without rebuilding the pages.
     */
    public void loadOptionTabList() {
        mChatProvider.loadOptionTabList(mActivity, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                List<OptionTabCat> cats = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    cats.add(new OptionTabCat().deserialize(jsonArray.getJSONObject(i)));
                }
                // Cleared only after the whole array has parsed, so a response that throws while
                // parsing leaves the previous categories.
                mCatList.clear();
                mCatList.addAll(cats);

                // A non-null adapter means the pages already exist. A later load only refreshes
                // the categories, since building again would add three more pages to
                // mFragmentList.
                if (mFragmentAdapter != null) {
                    return;
                }

                // Every page starts on all fields; the tab order matches the titles below.
                mFragmentList.add(MainExpertListFragment.newInstance(MainExpertListFragment.EXPERT_SCOPE_RECENT_ACTIVE, MainExpertListFragment.TAB_ID_ALL));
                mFragmentList.add(MainExpertListFragment.newInstance(MainExpertListFragment.EXPERT_SCOPE_RECOMMENDED, MainExpertListFragment.TAB_ID_ALL));
                mFragmentList.add(MainExpertListFragment.newInstance(MainExpertListFragment.EXPERT_SCOPE_FOLLOWING, MainExpertListFragment.TAB_ID_ALL));

                TabLayout tabLayout = mBaseView.findViewById(R.id.tl_menu);
                // Assigning the adapter also marks the pages as built. selectTab() ignores choices
                // until this is set.
                mFragmentAdapter = new MainFragmentAdapter(requireActivity(), mFragmentList);
                mViewPager.setAdapter(mFragmentAdapter);
                // Keeps every page alive so switching does not reload it or lose its filter.
                mViewPager.setOffscreenPageLimit(mFragmentList.size());
                // Titles are set by position, so positions 0, 1 and 2 must stay in the order the
                // pages were added.
                new TabLayoutMediator(tabLayout, mViewPager, (tab, position) -> {
                    if (position == 0) {
                        tab.setText("最近活跃");
                    }
                    if (position == 1) {
                        tab.setText("推荐答主");
                    }
                    if (position == 2) {
                        tab.setText("我关注的");
                    }
                }).attach();
            }

            @Override
            public void onError(int code, String msg) {

            }
        });
    }

    private void displayTabFragment() {
        // Nothing to choose from until the categories have loaded.
        if (mCatList.size() == 0) {
            return;
        }

        // The sheet lists "全部领域" first, so the filter can be cleared again.
        List<OptionTabCat> cats = new ArrayList<>();
        // A header holding the single "全部领域" tab, placed before the loaded categories.
        OptionTabCat allCat = new OptionTabCat();
        // The sheet's adapter uses the negated category id as the header's stable id, so this id
        // must not equal a tab id once negated.
        allCat.setCatID(-999999);
        allCat.setCatName("不限");
        List<OptionTab> allTabs = new ArrayList<>();
        allTabs.add(new OptionTab(MainExpertListFragment.TAB_ID_ALL, "全部领域", OptionTab.TYPE_OF_TAB));
        allCat.setTabList(allTabs);
        cats.add(allCat);
        cats.addAll(mCatList);

        OptionTabsBottomFragment fragment = new OptionTabsBottomFragment(cats);
        fragment.show(getChildFragmentManager(), "OPTION_TAB");
        // If selectTab() throws, the stack trace is printed and the sheet stays open, because the
        // dismiss comes after the call.
        fragment.setOnOptionTabClickListener((tab, position) -> {
            try {
                selectTab(tab);
                fragment.dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The filter is shared: the label and every page switch to the chosen tab.
     */
    public void selectTab(OptionTab tab) {
        // Before the pages exist, a choice changes neither the label nor any page.
        if (mFragmentAdapter == null) {
            return;
        }
        mTabTv.setText(tab.getTabName());
        for (MainExpertListFragment fragment : mFragmentList) {
            fragment.setTabID(tab.getTabID());
        }
    }

    /**
     * Forwards to every page; does nothing before the pages are created.
     */
    public void onSelfInfoModified(int field) {
        for (MainExpertListFragment fragment : mFragmentList) {
            fragment.onSelfInfoModified(field);
        }
    }
}
