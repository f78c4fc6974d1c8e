/*
 * Drives the expert tab through its three scoped pages and a field filter picked from a bottom
 * sheet, checking which expert names each page shows. The page helper finds a page's view by
 * scanning the activity's fragments for the expert-list fragment whose arguments carry the wanted
 * scope, and it is called again after every tab switch rather than cached. Before any page loads,
 * the test adds a followed expert to the server's seed state under the state lock.
 */
package com.fenlavik.qaapp.chat.answer_expert.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.PostSteps;
import com.fenlavik.qaapp.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseExpertsTest {

    /** The expert page of that scope (1 recently active, 2 recommended, 3 followed). */
    private static View page(MainActivity main, int scope) {
        // The first matching fragment wins; a page the pager has not created yet is not in this
        // list.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainExpertListFragment && f.getArguments().getInt("expert_scope") == scope) return f.getView();
        }
        // Callers outside an await call this once, so the page of that scope must already be
        // attached when they do.
        throw new AssertionError("no page " + scope);
    }

    // Job 14: the three expert pages (the suspended expert left out), then a field from the sheet filters them all.
    @Test
    public void browseExpertsAndFilterByField() throws Exception {
        MainActivity main = AppHost.launch();
        synchronized (AppHost.server.state) {
            // Making the signed-in user follow seed user 10001 is what gives the followed page
            // exactly one expert.
            AppHost.server.state.user(main.getSelf().getUserID()).following.put(10001L, System.currentTimeMillis());
        }
        View experts = AppHost.tab(main, 1);
        TabLayout pages = experts.findViewById(R.id.tl_menu);
        PostSteps.await(page(main, 1), "陈老师", "林学姐");
        assertNull(PostSteps.findText(page(main, 1), "王学长"));
        pages.getTabAt(1).select();
        PostSteps.await(page(main, 2), "陈老师", "林学姐");
        pages.getTabAt(2).select();
        PostSteps.await(page(main, 3), "陈老师");
        assertNull(PostSteps.findText(page(main, 3), "林学姐"));

        // Opens the field sheet; dialog() waits until it shows before the field is tapped.
        AppHost.click(experts.findViewById(R.id.btnTag));
        PostSteps.tap(PostSteps.dialog(), "求职");
        assertEquals("求职", ((TextView) experts.findViewById(R.id.tab_tv)).getText().toString());
        // The followed expert is not in the picked field, so the followed page falls back to its
        // empty text.
        PostSteps.await(page(main, 3), "还没有关注的答主");
        pages.getTabAt(0).select();
        // A wait rather than an assert, since the page reloads after the filter; page() runs again
        // on each poll.
        AppHost.await("only 求职 experts", () -> PostSteps.findText(page(main, 1), "陈老师") == null);
        PostSteps.await(page(main, 1), "林学姐");
    }
}
