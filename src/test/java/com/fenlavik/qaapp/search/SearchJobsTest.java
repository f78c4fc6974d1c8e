/*
 * Drives the search screen end to end under Robolectric, each test opening it through openSearch
 * from the search bar on the launched main activity's tab at index 3. The page helper finds a
 * fragment's view by class and looks one level into each fragment's child manager, because the
 * result lists sit inside the result fragment rather than directly on the activity. The tests read
 * the shared AppHost.server search state, so the keyword count is checked against a value captured
 * before the action rather than against a fixed number.
 */
package com.fenlavik.qaapp.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.PostSteps;
import com.fenlavik.qaapp.chat.answer_expert.list.MainExpertListFragment;
import com.fenlavik.qaapp.chat.article_group.list.MainArticleListFragment;
import com.fenlavik.qaapp.commerce.teaching_material.SearchMaterialListFragment;
import com.fenlavik.qaapp.video.display_list.album.MainAlbumListFragment;
import com.fenlavik.qaapp.video.display_list.video.MainVideoListFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchJobsTest {

    /** Opens the search screen from the post tab's search bar. */
    private static SearchActivity openSearch() throws Exception {
        // Tab index 3 is zero-based, so this is the fourth tab; the click must start
        // SearchActivity for next to return it.
        AppHost.click(AppHost.tab(AppHost.launch(), 3).findViewById(R.id.ll_search));
        return AppHost.next(SearchActivity.class);
    }

    /** The view of the search screen's fragment of that class, or of the result pages' one. */
    private static View page(SearchActivity search, Class<? extends Fragment> cls) {
        // Top-level fragments are checked first, then only one level of their children; the first
        // match in manager order wins, and a page nested deeper is not found.
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView();
            for (Fragment c : f.getChildFragmentManager().getFragments()) if (cls.isInstance(c)) return c.getView();
        }
        // Throwing here makes a missing page fail at the lookup with its class name, not later as
        // a NullPointerException on a null view.
        throw new AssertionError("no " + cls.getSimpleName());
    }

    // Job 31: hot keywords, a prefix suggestion, then the five result pages of its keyword.
    @Test
    public void searchFromSuggestionToTheFiveResultPages() throws Exception {
        SearchActivity search = openSearch();
        View root = search.getWindow().getDecorView();
        // Waiting for the hot keywords confirms the first screen has loaded before any text is
        // typed.
        PostSteps.await(root, "热门搜索", "高等数学", "面试");
        // The count is captured first so the later check is relative; if the server already holds
        // 2 searches of this keyword, the test waits for 3.
        int before = AppHost.server.search.timesSearched("考研");

        ((EditText) search.findViewById(R.id.aet_search)).setText("考研");
        // The suggestion fragment is added under this tag only after text is entered, so its
        // presence is awaited before its view is read.
        AppHost.await("suggestions", () -> search.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SEARCH_KEY") != null);
        PostSteps.tap(search.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SEARCH_KEY").getView(), "考研");
        // The suggestion tap opens the results on the article page, so that page is checked before
        // any tab is selected.
        PostSteps.await(page(search, MainArticleListFragment.class), "考研数学一复习时间表（附每月重点）");
        // The tap must record the keyword exactly once; a second record leaves the count at before
        // + 2, and the wait fails.
        AppHost.await("keyword recorded", () -> AppHost.server.search.timesSearched("考研") == before + 1);

        // Index 1 is the article page already checked; indices 0, 2, 3 and 4 are checked below in
        // that order.
        TabLayout tabs = page(search, SearchResultFragment.class).findViewById(R.id.tl_menu);
        tabs.getTabAt(0).select();
        PostSteps.await(page(search, MainExpertListFragment.class), "陈老师");
        tabs.getTabAt(2).select();
        PostSteps.await(page(search, MainVideoListFragment.class), "真题精讲：中值定理");
        tabs.getTabAt(3).select();
        PostSteps.await(page(search, MainAlbumListFragment.class), "考研数学冲刺真题");
        tabs.getTabAt(4).select();
        PostSteps.await(page(search, SearchMaterialListFragment.class), "考研数学一真题解析.pdf");
    }

    // Rule: the result pages keep their keyword when the screen is recreated, and go when the user leaves the results.
    @Test
    public void resultPagesKeepTheKeywordAndGoWithTheResults() throws Exception {
        // A controller built from the opened screen's intent gives a second SearchActivity whose
        // lifecycle the test drives, so it can be recreated.
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, openSearch().getIntent()).setup();
        ((EditText) screen.get().findViewById(R.id.aet_search)).setText("考研");
        // Pressing the search action, not a suggestion, is the other way into the results.
        AppHost.click(screen.get().findViewById(R.id.atv_search));
        ((TabLayout) page(screen.get(), SearchResultFragment.class).findViewById(R.id.tl_menu)).getTabAt(4).select();
        PostSteps.await(page(screen.get(), SearchMaterialListFragment.class), "考研数学一真题解析.pdf");

        // recreate builds a new activity instance, so screen.get() is read again; views taken from
        // the old instance are stale.
        screen.recreate();
        SearchActivity search = screen.get();
        // The materials page must show its item again, which shows the keyword and the selected
        // tab survived recreation.
        PostSteps.await(page(search, SearchMaterialListFragment.class), "考研数学一真题解析.pdf");
        TabLayout tabs = page(search, SearchResultFragment.class).findViewById(R.id.tl_menu);
        tabs.getTabAt(2).select();
        PostSteps.await(page(search, MainVideoListFragment.class), "真题精讲：中值定理");
        tabs.getTabAt(3).select();
        PostSteps.await(page(search, MainAlbumListFragment.class), "考研数学冲刺真题");

        search.onBackPressed();
        AppHost.settle(100);
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            // Only the activity's top-level fragments are checked here, after the settle lets
            // pending fragment changes run.
            assertFalse(f.getClass().getSimpleName(), f instanceof SearchMaterialListFragment || f instanceof MainVideoListFragment);
        }
    }

    // Rule: a searched keyword stays in the history across starts until the user clears it.
    @Test
    public void historyKeptAcrossStartsAndCleared() throws Exception {
        SearchActivity search = openSearch();
        ((EditText) search.findViewById(R.id.aet_search)).setText("线性代数");
        AppHost.click(search.findViewById(R.id.atv_search));
        // The first screen is finished so the history seen next must outlive that activity
        // instance.
        search.finish();

        search = openSearch();
        View root = search.getWindow().getDecorView();
        PostSteps.await(root, "搜索历史", "线性代数");
        // The delete icon is found through the heading's parent, so the heading and the icon must
        // share one parent view.
        AppHost.click(((View) PostSteps.findText(root, "搜索历史").getParent()).findViewById(R.id.aiv_delete));
        // Clearing asks for confirmation; without confirming, the history stays and the wait below
        // times out.
        PostSteps.confirm();
        AppHost.await("history cleared", () -> PostSteps.findText(root, "搜索历史") == null);
        search.finish();

        View again = openSearch().getWindow().getDecorView();
        PostSteps.await(again, "热门搜索");
        // A fresh screen shows the clear was stored; the hot keywords are awaited first so a null
        // result does not just mean the screen had not loaded.
        assertNull(PostSteps.findText(again, "搜索历史"));
    }
}
