/*
 * Tests choosing option tabs: interest tabs on first launch and from Home, expertise tabs from
 * Home, the one-to-thirty limit for interests, and the ten-tab limit for a new post. Each flow
 * taps tabs by name, narrows the list with the search box and confirms. It then compares the ids
 * the server stored, or the tabs returned in the result intent. tapEveryTab walks a whole list to
 * push the choice past a limit, and the limits show as toasts while the screen stays open.
 */
package com.fenlavik.qaapp.chat.option_tab.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.article_group.CreateArticleGroupActivity;
import com.fenlavik.qaapp.chat.option_tab.base.OptionTab;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.ProfileSteps;
import com.fenlavik.qaapp.user.account.SplashActivity;
import com.fenlavik.qaapp.user.base.UserProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.State;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabsJobsTest {

    // Job 30: interest tabs chosen on first launch, then edited from Home; expertise tabs added from Home.
    // Tabs chosen and then hidden by the search box are sent too.
    @Test
    public void chooseInterestAndExpertiseTabs() throws Exception {
        AppHost.startServers();
        // A fresh process, so the splash screen takes its first-launch path.
        AppHost.newProcess();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        AppHost.show(SplashActivity.class, launcher);
        // Accepts the popup shown on first launch; only after this does the tab choice screen
        // open.
        AppHost.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.confirm_btn));
        AssociateTabsActivity associate = AppHost.next(AssociateTabsActivity.class);
        RecyclerView cats = associate.findViewById(R.id.recyclerView);
        ProfileSteps.tap(cats, "高等数学");
        ProfileSteps.tap(cats, "考研");
        // The search narrows the list to 考研 and hides 高等数学, which stays chosen and must still be
        // sent.
        ProfileSteps.type(associate.findViewById(R.id.aet_search), "考研");
        AppHost.await("filtered", () -> !ProfileSteps.shows(cats, "高等数学"));
        AppHost.click(associate.findViewById(R.id.confirm_tv));
        MainActivity main = AppHost.next(MainActivity.class);
        State.UserRec guest = ProfileSteps.user(UserProvider.getInstance().getSelfUser().getUserID());
        // The ids are compared as an ordered list, so order matters as well as content.
        assertEquals(List.of(201, 101), guest.interestTabs);

        View home = AppHost.tab(main, 4);
        ProfileSteps.tap(home, "关注标签");
        HomeTabsActivity interests = AppHost.next(HomeTabsActivity.class);
        // Both chosen tabs show on the Home interest screen.
        AppHost.await("interest tabs", () -> ProfileSteps.shows(interests.findViewById(R.id.main_ll), "共2个标签"));
        AppHost.click(interests.findViewById(R.id.modify_tv));
        SelectTabsActivity select = AppHost.next(SelectTabsActivity.class);
        // Tapping 考研 again drops it and 留学 is added, so the saved list again holds two ids, one of
        // them changed.
        ProfileSteps.tap(select.findViewById(R.id.recyclerView), "考研");
        ProfileSteps.tap(select.findViewById(R.id.recyclerView), "留学");
        ProfileSteps.type(select.findViewById(R.id.aet_search), "留学");
        AppHost.await("filtered", () -> !ProfileSteps.shows(select.findViewById(R.id.recyclerView), "高等数学"));
        AppHost.click(select.findViewById(R.id.confirm_tv));
        // The selection screen's result is handed to the interest screen, which then reloads its
        // tabs.
        AppHost.deliverResult(select, interests);
        AppHost.await("reloaded", () -> AppHost.visibleTexts(interests.findViewById(R.id.tabs_ll)).contains("生活：留学"));
        assertEquals(List.of(301, 101), guest.interestTabs);
        interests.finish();

        ProfileSteps.tap(home, "擅长领域");
        HomeTabsActivity skills = AppHost.next(HomeTabsActivity.class);
        // With no expertise tabs yet, the modify button reads 添加.
        AppHost.await("no skills", () -> "添加".equals(ProfileSteps.text(skills.getWindow().getDecorView(), R.id.modify_tv)));
        AppHost.click(skills.findViewById(R.id.modify_tv));
        SelectTabsActivity selectSkills = AppHost.next(SelectTabsActivity.class);
        ProfileSteps.tap(selectSkills.findViewById(R.id.recyclerView), "程序设计");
        AppHost.click(selectSkills.findViewById(R.id.confirm_tv));
        // Expertise tabs are saved from the selection screen itself, which closes without a result
        // being handed back.
        AppHost.await("saved", selectSkills::isFinishing);
        assertEquals(List.of(104), guest.expertiseTabs);
        // Home then lists the expertise entry with a count of one.
        assertTrue(AppHost.visibleTexts(home).containsAll(List.of("擅长领域", "1个")));
    }

    // Rule: editing interest tabs needs at least 1 and takes at most 30.
    @Test
    public void interestTabsOneToThirty() throws Exception {
        MainActivity main = AppHost.launch();
        ProfileSteps.tap(AppHost.tab(main, 4), "关注标签");
        HomeTabsActivity interests = AppHost.next(HomeTabsActivity.class);
        AppHost.await("loaded", () -> "添加".equals(ProfileSteps.text(interests.getWindow().getDecorView(), R.id.modify_tv)));
        AppHost.click(interests.findViewById(R.id.modify_tv));
        SelectTabsActivity select = AppHost.next(SelectTabsActivity.class);
        // Server hits are counted once the screen is open, to show later that no save request went
        // out.
        int sent = AppHost.server.hits("/chat/associate_tabs_with_user");
        AppHost.await("tabs", () -> ProfileSteps.shows(select.findViewById(R.id.recyclerView), "高等数学"));
        // Confirming with nothing chosen is refused.
        AppHost.click(select.findViewById(R.id.confirm_tv));
        assertEquals("请至少选择1个标签", ShadowToast.getTextOfLatestToast());

        // Tapping every tab hits the cap: taps past the thirtieth are refused with a toast, so 30
        // stay chosen.
        tapEveryTab(select.findViewById(R.id.recyclerView));
        assertEquals("最多选择30个标签", ShadowToast.getTextOfLatestToast());
        assertTrue(ProfileSteps.text(select.getWindow().getDecorView(), R.id.result_tv).startsWith("已选择30个标签："));
        assertFalse(select.isFinishing());
        // No request went out, because the empty confirm was refused and the full choice was never
        // confirmed.
        assertEquals(sent, AppHost.server.hits("/chat/associate_tabs_with_user"));
    }

    // Rule: a new post takes at most 10 tabs; the choice goes back to the post without a server call.
    @Test
    public void postTabsAtMostTen() throws Exception {
        MainActivity main = AppHost.launch();
        // Opens a new post from the fourth tab's publish entry.
        AppHost.click(AppHost.tab(main, 3).findViewById(R.id.publish_ll));
        CreateArticleGroupActivity post = AppHost.next(CreateArticleGroupActivity.class);
        AppHost.click(post.findViewById(R.id.tabs_lcv));
        SelectTabsActivity select = AppHost.next(SelectTabsActivity.class);
        AppHost.await("tabs", () -> ProfileSteps.shows(select.findViewById(R.id.recyclerView), "高等数学"));
        // Every tab is tapped, and only the first ten stay chosen.
        tapEveryTab(select.findViewById(R.id.recyclerView));
        assertEquals("最多选择10个标签", ShadowToast.getTextOfLatestToast());
        AppHost.click(select.findViewById(R.id.confirm_tv));
        AppHost.deliverResult(select, post);
        // The chosen tabs come back as a serializable list in the selection screen's result
        // intent.
        ArrayList<?> tabs = (ArrayList<?>) shadowOf(select).getResultIntent().getSerializableExtra("tabs");
        assertEquals(10, tabs.size());
        assertEquals("高等数学", ((OptionTab) tabs.get(0)).getTabName());
        // The post screen's tab field lists the chosen names joined by 、, starting with the first
        // two in the list.
        assertTrue(AppHost.visibleTexts(post.findViewById(R.id.tabs_lcv)).get(1).startsWith("高等数学、线性代数"));
    }

    /** Taps every tab of the list in order, scrolling to each. */
    private static void tapEveryTab(RecyclerView list) {
        // The item count is read on each pass, and only positions holding a tab holder are tapped,
        // so rows of other types are skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Copied so the lambda below can capture the position.
            int position = i;
            list.scrollToPosition(position);
            // scrollToPosition takes effect on a later layout, so the test waits for the holder
            // instead of reading it at once.
            AppHost.await("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder instanceof OptionTabAdapter.OptionTabHolder) AppHost.click(holder.itemView.findViewById(R.id.root_rl));
        }
    }
}
