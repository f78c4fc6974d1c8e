/*
 * Drives the article feed screen: two MainArticleListFragment pages in a ViewPager2 under a tab
 * strip, plus labels for the current column and sort mode. initView finds the views, wires the
 * search, publish, column and mode controls, and builds the mode popup. loadColumnList needs those
 * views, so it must run after initView; the pages are built only when the column list arrives.
 * Mode and column choices go only to the visible page and are ignored until the adapter exists.
 * The last chosen tab is saved through LocalDataProvider as code 7 or 8 and restored on each load.
 */
package com.fenlavik.qaapp.chat.article_group.list;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.article_group.CreateArticleGroupActivity;
import com.fenlavik.qaapp.chat.article_group.column.Column;
import com.fenlavik.qaapp.chat.article_group.column.OptionColumnsBottomFragment;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.IFragment;
import com.fenlavik.qaapp.data.LocalDataProvider;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.main.MainFragmentAdapter;
import com.fenlavik.qaapp.search.SearchActivity;
import com.fenlavik.qaapp.utils.RxViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Desc: 帖子 - 主界面
 */

public class MainArticleFragment extends IFragment
{
    private TextView mColumnTv;
    /**
     * Empty until loadColumnList succeeds, then holds the two pages; selectMode and selectColumn
     * index positions 0 and 1 directly.
     */
    private List<MainArticleListFragment> mFragmentList = new ArrayList<>();
    /**
     * Stays null until the first successful column load and serves as the "pages ready" guard for
     * mode and column selection.
     */
    private MainFragmentAdapter mFragmentAdapter;
    /**
     * Filled from the server's "data" array and appended to without clearing; displayTabFragment
     * does nothing while it is empty.
     */
    private List<Column> mColumnList = new ArrayList<>();
    private ViewPager2 mViewPager;
    private TextView mModeTv;
    private RelativeLayout mModeRl;

    private ChatProvider mChatProvider = ChatProvider.getInstance();

    private LocalDataProvider mLocalDataProvider = LocalDataProvider.getInstance();

    /**
     * Assigned at the end of initView, after the mode_rl click listener is attached, which is why
     * that listener null-checks it.
     */
    private PopArticleModeActionWindow mPopArticleModeActionWindow;

    @Override
    protected void initView()
    {
        super.initView();
        mViewPager = mBaseView.findViewById(R.id.vp_content);
        RxViews.clicks(mBaseView.findViewById(R.id.ll_search), 1000L, view -> startActivity(new Intent(requireContext(), SearchActivity.class).putExtra("search_type", 2)));
        RxViews.clicks(mBaseView.findViewById(R.id.publish_ll), 1000L, view -> startActivity(new Intent(IApplication.getInstance(), CreateArticleGroupActivity.class)));
        RxViews.clicks(mBaseView.findViewById(R.id.btnTag), 1000L, view -> displayTabFragment());

        mModeRl = mBaseView.findViewById(R.id.mode_rl);
        mModeRl.setOnClickListener(view ->
        {
            // A tap while the popup is already visible does nothing here.
            if (mPopArticleModeActionWindow != null && !mPopArticleModeActionWindow.isShowing())
            {
                // Places the popup below the mode row, 30 px right of its left edge and 20 px
                // under its bottom; a row at (0, 200) with height 100 shows it at (30, 320).
                int[] location = new int[2];
                mModeRl.getLocationOnScreen(location);
                int viewHeight = mModeRl.getMeasuredHeight();
                mPopArticleModeActionWindow.show(location[0] + 30, location[1] + viewHeight + 20);
            }
        });
        mModeTv = mBaseView.findViewById(R.id.mode_tv);
        // The label starts at mode 1 before any page or adapter exists.
        displayMode(1);

        mColumnTv = mBaseView.findViewById(R.id.column_tv);

        mPopArticleModeActionWindow = new PopArticleModeActionWindow(mActivity);
        mPopArticleModeActionWindow.setOnArticleModeActionClickListener(new PopArticleModeActionWindow.IOnArticleModeActionClickListener()
        {
            // Each popup choice maps to mode 1, 2 or 3, which updates the label and the visible
            // page, then closes the popup.
            @Override
            public void onModeMsgClicked()
            {
                selectMode(1);
                mPopArticleModeActionWindow.dismiss();
            }

            @Override
            public void onModeCreatedClicked()
            {
                selectMode(2);
                mPopArticleModeActionWindow.dismiss();
            }

            @Override
            public void onModePopularClicked()
            {
                selectMode(3);
                mPopArticleModeActionWindow.dismiss();
            }
        });
    }

    @Override
    protected int getFragmentLayoutId()
    {
        return R.layout.fragment_main_article;
    }

    @Override
    protected void onViewInit()
    {
        super.onViewInit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void loadColumnList()
    {
        mChatProvider.loadColumnList(mActivity, 0, new IHttpCallBack()
        {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception
            {
                // Every entry becomes a Column; any name containing 全部 is shown as 所有类别 instead.
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    Column column = new Column().deserialize(jsonArray.getJSONObject(i));
                    if (column.getColumnName().contains("全部"))
                    {
                        column.setColumnName("所有类别");
                    }
                    mColumnList.add(column);
                }
                // The first column is shown and its ID seeds both pages; an empty array makes
                // get(0) throw out of onSuccess before any page or adapter is created.
                displayColumn(mColumnList.get(0));

                MainArticleListFragment column1 = MainArticleListFragment.newInstance(1, 1, mColumnList.get(0).getColumnID());
                MainArticleListFragment column2 = MainArticleListFragment.newInstance(2, 1, mColumnList.get(0).getColumnID());
                mFragmentList.add(column1);
                mFragmentList.add(column2);

                TabLayout tabLayout = mBaseView.findViewById(R.id.tl_menu);

                mFragmentAdapter = new MainFragmentAdapter(requireActivity(), mFragmentList);
                mViewPager.setAdapter(mFragmentAdapter);

                // A limit equal to the page count (2) keeps both pages alive while the user
                // switches between them.
                mViewPager.setOffscreenPageLimit(mFragmentList.size());
                // Tab titles are fixed by position: 全部帖子 for page 0 and 我关注的 for page 1.
                new TabLayoutMediator(tabLayout, mViewPager, (tab, position) ->
                {
                    if (position == 0)
                    {
                        tab.setText("全部帖子");
                    }
                    if (position == 1)
                    {
                        tab.setText("我关注的");
                    }
                }).attach();

                // Each page switch stores 7 for the first tab and 8 for the second, so the choice
                // outlives this screen.
                mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
                {
                    @Override
                    public void onPageSelected(int position)
                    {
                        super.onPageSelected(position);

                        if (position == 0)
                        {
                            mLocalDataProvider.updateLastArticleTab(7);
                        }
                        if (position == 1)
                        {
                            mLocalDataProvider.updateLastArticleTab(8);
                        }
                    }
                });


                // Any stored value other than 7 selects the second tab; selecting it moves the
                // pager, which fires onPageSelected and saves the code again.
                int lastTab = mLocalDataProvider.getLastArticleTab();
                if (lastTab == 7)
                {
                    tabLayout.selectTab(tabLayout.getTabAt(0));
                } else
                {
                    tabLayout.selectTab(tabLayout.getTabAt(1));
                }
            }

            // On failure nothing is built, so the mode and column actions stay inert.
            @Override
            public void onError(int code, String msg)
            {

            }
        });
    }

    /**
     * Unknown mode values fall back to mode 1's label.
     */
    private void displayMode(int mode)
    {
        switch (mode)
        {
            case 1:
            {
                mModeTv.setText("最新回复");
                break;
            }
            case 2:
            {
                mModeTv.setText("最新发布");
                break;
            }
            case 3:
            {
                mModeTv.setText("热度最高");
                break;
            }
            default:
            {
                mModeTv.setText("最新回复");
                break;
            }
        }
    }

    /**
     * Before the adapter exists even the label is left unchanged.
     */
    private void selectMode(int mode)
    {
        if (mFragmentAdapter == null)
        {
            return;
        }

        displayMode(mode);

        // Only the visible page receives the mode, so the other page keeps its own while the label
        // shows the last mode chosen on either page.
        int curIndex = mViewPager.getCurrentItem();
        if (curIndex == 0)
        {
            mFragmentList.get(0).setMode(mode);
        } else if (curIndex == 1)
        {
            mFragmentList.get(1).setMode(mode);
        }
    }

    private void displayColumn(Column column)
    {
        mColumnTv.setText(column.getColumnName());
    }

    /**
     * The sheet lists the same mColumnList that loadColumnList filled; the click listener is
     * attached after show is called.
     */
    private void displayTabFragment()
    {
        if (mColumnList.size() == 0)
        {
            return;
        }

        OptionColumnsBottomFragment fragment = new OptionColumnsBottomFragment(mColumnList);
        fragment.show(getChildFragmentManager(), "OPTION_COLUMN");
        fragment.setOnOptionColumnClickListener((column, position) ->
        {
            // If selectColumn throws, the error is printed and the sheet stays open, because
            // dismissAllowingStateLoss is skipped.
            try
            {
                selectColumn(column);
                fragment.dismissAllowingStateLoss();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }

    /**
     * Uses the same adapter guard and visible-page routing as selectMode, but sets the column ID
     * instead of the mode.
     */
    public void selectColumn(Column column)
    {
        if (mFragmentAdapter == null)
        {
            return;
        }

        displayColumn(column);

        int curIndex = mViewPager.getCurrentItem();
        if (curIndex == 0)
        {
            mFragmentList.get(0).setColumnID(column.getColumnID());
        } else if (curIndex == 1)
        {
            mFragmentList.get(1).setColumnID(column.getColumnID());
        }
    }

    /**
     * Forwards the field code to every page; before the load the list is empty and the call has no
     * effect.
     */
    public void onSelfInfoModified(int field)
    {
        for (MainArticleListFragment fragment : mFragmentList)
        {
            fragment.onSelfInfoModified(field);
        }
    }
}
