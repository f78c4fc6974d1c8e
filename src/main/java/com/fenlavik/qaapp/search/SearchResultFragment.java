/*
 * Shows search results for one keyword as five tabbed pages in a ViewPager2: experts, articles,
 * videos, albums and materials, in that fixed order. The keyword comes from the "keyword" argument
 * and is handed to each child list fragment. The "search_type" argument picks the starting tab.
 * Every page change is reported to the TypeChangeListener as a tab position from 0 to 4, which the
 * owning activity turns back into a search type.
 */
package com.fenlavik.qaapp.search;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.answer_expert.list.MainExpertListFragment;
import com.fenlavik.qaapp.chat.article_group.list.MainArticleListFragment;
import com.fenlavik.qaapp.commerce.teaching_material.SearchMaterialListFragment;
import com.fenlavik.qaapp.common.IFragment;
import com.fenlavik.qaapp.main.MainFragmentAdapter;
import com.fenlavik.qaapp.video.display_list.album.MainAlbumListFragment;
import com.fenlavik.qaapp.video.display_list.video.MainVideoListFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends IFragment {

    private ViewPager2 mVpContent;
    /**
     * The callback forwards only the page position; it is registered in initView and unregistered
     * in onDestroy.
     */
    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            if (mTypeChangeListener != null) {
                mTypeChangeListener.onTypeChanged(position);
            }
        }
    };

    private TypeChangeListener mTypeChangeListener;

    public SearchResultFragment() {
    }

    public SearchResultFragment(TypeChangeListener listener) {
        mTypeChangeListener = listener;
    }

    @Override
    protected void initView() {
        super.initView();
        Bundle args = getArguments();
        String keyword = "";
        if (args != null) {
            keyword = getArguments().getString("keyword", "");
        }
        // The order of children must match the title list and the type-to-index switch below;
        // changing one without the others mislabels the tabs.
        List<Fragment> children = new ArrayList<>(5);
        children.add(new MainExpertListFragment(keyword));
        children.add(MainArticleListFragment.newInstance(keyword));
        children.add(new MainVideoListFragment(keyword));
        children.add(new MainAlbumListFragment(keyword));
        children.add(new SearchMaterialListFragment(keyword));

        List<String> title = new ArrayList<>();
        title.add("答主");
        title.add("帖子");
        title.add("视频");
        title.add("合集");
        title.add("资料");

        TabLayout tlTag = mBaseView.findViewById(R.id.tl_menu);
        mVpContent = mBaseView.findViewById(R.id.vp_content);
        // The first child of a ViewPager2 is its internal RecyclerView, so this turns off the
        // overscroll effect when a user drags past the first or last page.
        mVpContent.getChildAt(0).setOverScrollMode(View.OVER_SCROLL_NEVER);
        MainFragmentAdapter adapter = new MainFragmentAdapter(this, children);
        mVpContent.setAdapter(adapter);
        // A limit equal to the page count (5) keeps every page alive once created, so switching
        // tabs does not rebuild the lists.
        mVpContent.setOffscreenPageLimit(children.size());
        mVpContent.registerOnPageChangeCallback(mPageChangeCallback);
        // Tab labels are taken by position from the title list.
        new TabLayoutMediator(tlTag, mVpContent, (tab, pos) -> tab.setText(title.get(pos))).attach();

        if (args != null) {
            int type = args.getInt("search_type", SearchActivity.SEARCH_TYPE_EXPERT);
            // Maps search type n to page n - 1; for example, SEARCH_TYPE_VIDEO (3) opens page 2.
            // Unknown types open the first page, and with no arguments the pager stays on its
            // default page.
            switch (type) {
                case SearchActivity.SEARCH_TYPE_EXPERT:
                    mVpContent.setCurrentItem(0);
                    break;
                case SearchActivity.SEARCH_TYPE_ARTICLE:
                    mVpContent.setCurrentItem(1);
                    break;
                case SearchActivity.SEARCH_TYPE_VIDEO:
                    mVpContent.setCurrentItem(2);
                    break;
                case SearchActivity.SEARCH_TYPE_VIDEO_ALBUM:
                    mVpContent.setCurrentItem(3);
                    break;
                case SearchActivity.SEARCH_TYPE_MATERIAL:
                    mVpContent.setCurrentItem(4);
                    break;
                default:
                    mVpContent.setCurrentItem(0);
                    break;
            }
        }
    }

    @Override
    protected void onViewInit() {
        super.onViewInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes initView ran, since mVpContent is only assigned there.
        mVpContent.unregisterOnPageChangeCallback(mPageChangeCallback);
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_search_result;
    }

    /**
     * Despite the parameter name, the value passed is the selected tab position, not a
     * SearchActivity type constant.
     */
    public interface TypeChangeListener {
        void onTypeChanged(int type);
    }
}
