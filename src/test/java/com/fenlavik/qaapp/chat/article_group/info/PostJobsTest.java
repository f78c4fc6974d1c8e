/*
 * Covers a post's screen: reading, reacting, sharing and moderation. Each test seeds a post with
 * replies on the test servers before launching or signing in, and opens it from tab 3. It waits
 * for the post's bottom bar before acting. Checks go both to the screen and to the server's
 * records: like and collect sets, the hidden-post and blocked-author lists, and the post's deleted
 * flag. Switches are toggled with a press around the click, so the screen treats the change as the
 * user's own.
 */
package com.fenlavik.qaapp.chat.article_group.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.wxapi.WXApiProvider;
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.chat.PostSteps;
import com.fenlavik.qaapp.chat.article_group.list.UserArticleGroupListActivity;
import com.fenlavik.qaapp.chat.article_group.speaker.SpeakerListActivity;
import com.fenlavik.qaapp.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.ChatState.GroupRec;
import standin.ChatState.MsgRec;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostJobsTest {

    /** A post by 王学长 with replies 回复1..n from 陈老师 and 赵同学: the feed's latest replied post. */
    private static GroupRec arrangePost(String title, int replies, List<MsgRec> out) throws Exception {
        // Starting the servers here lets tests seed data before any screen exists, as each test
        // calls this before launch or signIn.
        AppHost.startServers();
        GroupRec g;
        synchronized (AppHost.server.state) {
            // User 10003 is the author. The body is the title prefixed with "楼主：", which
            // readAndReactToAPost waits for on screen.
            g = AppHost.server.chat.createArticleGroup(10003, title, 4, new ArrayList<>(), "楼主：" + title);
        }
        // Authors alternate by parity: i=1 goes to 10004, i=2 to 10001, and so on. Each message is
        // appended to out in order, so out.get(0) is reply 1's record.
        for (int i = 1; i <= replies; i++) out.add(AppHost.server.chat.sendToArticleGroup(i % 2 == 0 ? 10001 : 10004, g.id, "回复" + i));
        return g;
    }

    /** Opens the post from the top of the feed. */
    private static BrowseArticleGroupActivity open(MainActivity main, String title) {
        // Taps the first view showing the title inside tab 3's view, then waits for the opened
        // post to load.
        PostSteps.tap(AppHost.tab(main, 3), title);
        return loaded(AppHost.next(BrowseArticleGroupActivity.class));
    }

    /** The post's screen once the post has loaded (its bottom bar shows). */
    private static BrowseArticleGroupActivity loaded(BrowseArticleGroupActivity browse) {
        // Polls until the bottom bar is VISIBLE, which marks the post as loaded.
        AppHost.await("post loaded", () -> browse.findViewById(R.id.bottom_ll).getVisibility() == View.VISIBLE);
        return browse;
    }

    /** The message row of the list that shows this text. */
    private static View row(View root, String text) {
        // Waiting first ensures the text exists. The climb then stops at the view whose parent is
        // the RecyclerView: the whole row, so ids inside the row such as like_iv can be found.
        PostSteps.await(root, text);
        View v = PostSteps.findText(root, text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** A count of the post's bottom bar. */
    private static String text(BrowseArticleGroupActivity a, int id) {
        // The lookup is scoped to the bottom bar, so a matching id elsewhere on the screen is not
        // picked.
        return ((TextView) a.findViewById(R.id.bottom_ll).findViewById(id)).getText().toString();
    }

    // Job 25: read a post page by page (bottom, top), like and collect it, like a reply, reply in its group chat.
    @Test
    public void readAndReactToAPost() throws Exception {
        List<MsgRec> replies = new ArrayList<>();
        // Twenty-five replies give the list a far end, so the bottom and top buttons each have
        // somewhere to go.
        GroupRec post = arrangePost("期末周自习室占座攻略", 25, replies);
        MainActivity main = AppHost.launch();
        long me = main.getSelf().getUserID();
        BrowseArticleGroupActivity browse = open(main, "期末周自习室占座攻略");
        View root = browse.getWindow().getDecorView();
        PostSteps.await(root, "楼主：期末周自习室占座攻略", "回复1");

        // After going to the bottom the last reply must appear, and going back to the top must
        // bring reply 1 back.
        AppHost.click(browse.findViewById(R.id.go_bottom_rl));
        PostSteps.await(root, "回复25");
        AppHost.click(browse.findViewById(R.id.go_top_rl));
        PostSteps.await(root, "回复1");

        // Likes reply 1 from inside its own row, so the server record to check is replies.get(0).
        AppHost.click(row(root, "回复1").findViewById(R.id.like_iv));
        AppHost.await("reply liked", () -> replies.get(0).likedBy.contains(me));
        AppHost.click(browse.findViewById(R.id.like_rl));
        // Both counts are expected to be "1", as the post is new and only this user reacts to it.
        AppHost.await("post liked", () -> post.likedBy.contains(me) && "1".equals(text(browse, R.id.like_count_tv)));
        AppHost.click(browse.findViewById(R.id.collect_rl));
        AppHost.await("post collected", () -> post.collectedBy.contains(me) && "1".equals(text(browse, R.id.collect_count_tv)));

        AppHost.click(browse.findViewById(R.id.chat_rl));
        ChatActivity chat = AppHost.next(ChatActivity.class);
        // Expects the same 4 that was passed as the third argument when the post was created.
        assertEquals(4, chat.getIntent().getIntExtra("conversation_type", -1));
        assertEquals(post.id, chat.getIntent().getLongExtra("group_id", -1));
    }

    // Job 26: share a post to WeChat friends: the share window closes and says WeChat is missing.
    @Test
    public void shareAPostWithoutWeChat() throws Exception {
        arrangePost("英语作文模板分享", 1, new ArrayList<>());
        BrowseArticleGroupActivity browse = open(AppHost.launch(), "英语作文模板分享");
        AppHost.click(browse.findViewById(R.id.share_iv));
        // The latest popup the application recorded is the share window just opened by share_iv.
        PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(share.isShowing());
        AppHost.click(share.getContentView().findViewById(R.id.friends_ll));
        // The request goes to the WeChat SDK, which refuses it here: WeChat is not installed.
        assertFalse(share.isShowing());
        assertFalse(WXApiProvider.getInstance().getWxApi().isWXAppInstalled());
    }

    // Job 28: a post's info: speakers, hide it, block its author; the author deletes their own post.
    @Test
    public void postInfoAndModeration() throws Exception {
        // Two replies give one speaker each from 10004 and 10001, the two names the speaker list
        // must show.
        GroupRec post = arrangePost("实习offer怎么选", 2, new ArrayList<>());
        // The servers were already started by arrangePost, so signIn sees the seeded post.
        MainActivity main = AppHost.signIn("13900280001");
        long me = main.getSelf().getUserID();
        BrowseArticleGroupActivity browse = open(main, "实习offer怎么选");
        AppHost.click(browse.findViewById(R.id.more_iv));
        ArticleGroupInfoActivity info = AppHost.next(ArticleGroupInfoActivity.class);
        PostSteps.await(info.getWindow().getDecorView(), "实习offer怎么选", "王学长", "2人");

        AppHost.click(info.findViewById(R.id.speaker_lcv));
        SpeakerListActivity speakers = AppHost.next(SpeakerListActivity.class);
        PostSteps.await(speakers.getWindow().getDecorView(), "陈老师", "赵同学");

        // Hiding is confirmed both by the server's hidden list for this user and by the latest
        // toast text.
        tapSwitch(info.findViewById(R.id.filter_switch));
        AppHost.await("post hidden", () -> AppHost.server.posts.hiddenPostsOf(me).contains(post.id)
                && "已设置不看此帖".equals(ShadowToast.getTextOfLatestToast()));
        tapSwitch(info.findViewById(R.id.block_switch));
        AppHost.await("author blocked", () -> AppHost.server.posts.blockedAuthorsOf(me).contains(10003L));

        GroupRec mine;
        synchronized (AppHost.server.state) {
            // This post's author is the signed-in user, so its info screen is expected to offer
            // delete.
            mine = AppHost.server.chat.createArticleGroup(me, "二手教材转让", 4, new ArrayList<>(), "");
        }
        // Tab 4's published-posts entry lists the user's own posts, where the new one is opened.
        PostSteps.tap(AppHost.tab(main, 4), "发布的帖子");
        PostSteps.tap(AppHost.next(UserArticleGroupListActivity.class).getWindow().getDecorView(), "二手教材转让");
        AppHost.click(loaded(AppHost.next(BrowseArticleGroupActivity.class)).findViewById(R.id.more_iv));
        View delete = AppHost.next(ArticleGroupInfoActivity.class).findViewById(R.id.delete_tv);
        // Waits for the delete button to show before tapping it, instead of assuming it is already
        // visible.
        AppHost.await("delete shown", () -> delete.getVisibility() == View.VISIBLE);
        AppHost.click(delete);
        // Accepts the confirmation step before the delete takes effect.
        PostSteps.confirm();
        // Succeeds only once the server's record for this post is marked deleted.
        AppHost.await("post deleted", () -> mine.deleted);
    }

    /** A finger's tap on a switch (the screen acts only on pressed changes). */
    private static void tapSwitch(Switch s) {
        // The pressed flag is set before the click and cleared after, so the screen treats the
        // change as a finger's.
        s.setPressed(true);
        AppHost.click(s);
        s.setPressed(false);
    }
}
