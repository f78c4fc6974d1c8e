/*
 * Covers the post feed tab: the column filter, the three sort modes, and the followed page. It
 * also covers the user's own and collected post lists on the home tab, and the feed page kept
 * across launches. Posts are written straight into the server state under its lock, and order is
 * judged by screen position: top() returns whichever given title sits highest among those shown.
 * awaitTop polls until the expected title is highest, because lists reload after each pick.
 */
package com.fenlavik.qaapp.chat.article_group.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.PostSteps;
import com.fenlavik.qaapp.chat.article_group.info.BrowseArticleGroupActivity;
import com.fenlavik.qaapp.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import standin.ChatState;
import standin.ChatState.GroupRec;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostFeedTest {
    /**
     * This post is never created here; the collected-posts test expects it on the server as group
     * 2.
     */
    private static final String INTERVIEW = "后端实习面试复盘：算法题和项目怎么准备";
    private static final String A = "新生入学攻略：图书馆和自习室";
    private static final String B = "宿舍生活问答";
    private static final String C = "社团招新汇总";

    /** Of the titles, the one shown highest in the view (null if none shows). */
    private static String top(View root, String... titles) {
        // Titles not shown are skipped; a smaller screen y means higher, and on a tie the earlier
        // title stays. Example: A at y 400 and B at y 250 gives B.
        String best = null;
        int bestY = Integer.MAX_VALUE;
        for (String t : titles) {
            View v = PostSteps.findText(root, t);
            int[] at = new int[2];
            if (v != null) v.getLocationOnScreen(at);
            if (v != null && at[1] < bestY) {
                best = t;
                bestY = at[1];
            }
        }
        return best;
    }

    private static void awaitTop(View feed, String expected) {
        AppHost.await(expected + " on top", () -> expected.equals(top(feed, A, B, C, INTERVIEW)));
    }

    /** Picks a column from the sheet (its button takes one tap a second). */
    private static void pick(View feed, String column) {
        // Without this wait, two picks in a row would fall within the same second and the second
        // tap would not act.
        AppHost.settle(1000);
        AppHost.click(feed.findViewById(R.id.btnTag));
        PostSteps.tap(PostSteps.dialog(), column);
    }

    private static void pickMode(View feed, int modeViewId) {
        AppHost.click(feed.findViewById(R.id.mode_rl));
        // The mode menu is a popup window, so the latest one Robolectric recorded is the one the
        // click just opened.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppHost.click(pop.getContentView().findViewById(modeViewId));
    }

    /** Three 校园 posts: A oldest and most liked, B with the latest reply, C the latest posted. */
    private static void arrangeCampusPosts() throws Exception {
        AppHost.startServers();
        ChatState chat = AppHost.server.chat;
        synchronized (AppHost.server.state) {
            GroupRec a = chat.createArticleGroup(10003, A, 4, List.of(303), "图书馆几点开门？");
            a.likedBy.addAll(List.of(10001L, 10002L, 10004L));
            // The 20 ms sleeps keep creation and reply times distinct and ordered: A is created
            // first, then B, then C.
            Thread.sleep(20);
            GroupRec b = chat.createArticleGroup(10003, B, 4, List.of(), "宿舍能用电饭煲吗？");
            Thread.sleep(20);
            chat.createArticleGroup(10003, C, 4, List.of(), "");
            Thread.sleep(20);
            // The reply to B comes after C was created, so B tops the latest-reply order even
            // though C is the newest post.
            chat.sendToArticleGroup(10004, b.id, "不能，会跳闸");
        }
    }

    // Job 24: the post feed: all columns, a column from the picker, the three sort modes, the followed page.
    @Test
    public void browseSortAndFilterTheFeed() throws Exception {
        arrangeCampusPosts();
        MainActivity main = AppHost.launch();
        View feed = AppHost.tab(main, 3);
        PostSteps.await(feed, "全部帖子", "我关注的", "所有类别", "最新回复");
        // The default is all columns sorted by latest reply, which puts B above every other title,
        // the interview post included.
        awaitTop(feed, B);

        pick(feed, "求职");
        awaitTop(feed, INTERVIEW);
        assertEquals("求职", ((TextView) feed.findViewById(R.id.column_tv)).getText().toString());
        pick(feed, "校园");
        awaitTop(feed, B);
        // Created order puts C, the newest post, on top; popular order puts A, the only post with
        // three likes, on top.
        pickMode(feed, R.id.mode_created_tv);
        awaitTop(feed, C);
        PostSteps.await(feed, "最新发布");
        pickMode(feed, R.id.mode_popular_tv);
        awaitTop(feed, A);

        synchronized (AppHost.server.state) {
            // 303 is A's only tab, so following it leaves A on the followed page and B off it.
            AppHost.server.state.user(main.getSelf().getUserID()).interestTabs.add(303);
        }
        ((TabLayout) feed.findViewById(R.id.tl_menu)).getTabAt(1).select();
        AppHost.await("followed page", () -> ((ViewPager2) feed.findViewById(R.id.vp_content)).getCurrentItem() == 1);
        View followed = null;
        // Of the feed fragments, the one with scope 2 is the followed page; a later match
        // overwrites an earlier one.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainArticleListFragment && f.getArguments().getInt("article_scope") == 2) followed = f.getView();
        }
        // A final copy, because the lambda below cannot capture the reassigned variable.
        View page = followed;
        AppHost.await("only the post of a followed tab", () -> A.equals(top(page, A, B, C)) && PostSteps.findText(page, B) == null);
    }

    // Job 29: my posts and my collected posts from Home, each opening the post.
    @Test
    public void myAndCollectedPosts() throws Exception {
        MainActivity main = AppHost.launch();
        long me = main.getSelf().getUserID();
        synchronized (AppHost.server.state) {
            AppHost.server.chat.createArticleGroup(me, "我的线代笔记整理", 2, new ArrayList<>(), "");
        }
        AppHost.server.posts.collect(me, 2);
        View home = AppHost.tab(main, 4);

        PostSteps.tap(home, "发布的帖子");
        UserArticleGroupListActivity mine = AppHost.next(UserArticleGroupListActivity.class);
        PostSteps.await(mine.getWindow().getDecorView(), "我的线代笔记整理");
        // The first list is closed before the second is opened from the same home view.
        mine.finish();

        PostSteps.tap(home, "收藏的帖子");
        UserArticleGroupListActivity collected = AppHost.next(UserArticleGroupListActivity.class);
        PostSteps.tap(collected.getWindow().getDecorView(), INTERVIEW);
        // Opening the interview post from the collected list starts the browse screen with group
        // 2, the id collected above.
        assertEquals(2L, AppHost.next(BrowseArticleGroupActivity.class).getIntent().getLongExtra("group_id", -1));
    }

    // Rule: the feed page chosen (all / followed) is kept between starts.
    @Test
    public void feedPageKeptBetweenStarts() throws Exception {
        View feed = AppHost.tab(AppHost.launch(), 3);
        PostSteps.await(feed, "全部帖子");
        ((TabLayout) feed.findViewById(R.id.tl_menu)).getTabAt(1).select();
        // Gives the app time after the switch before the second launch.
        AppHost.settle(300);

        View again = AppHost.tab(AppHost.launch(), 3);
        // The fresh launch must come back on page 1, the followed page chosen before it.
        AppHost.await("followed page restored", () -> ((ViewPager2) again.findViewById(R.id.vp_content)).getCurrentItem() == 1);
    }
}
