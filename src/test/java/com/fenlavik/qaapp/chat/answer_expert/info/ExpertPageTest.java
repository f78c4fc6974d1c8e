/*
 * Walks an expert's page as a signed-in user. It first creates a post by user 10002 on the server,
 * then opens that user's page from tab 1 and waits for the profile and post text. It drags the
 * page until the post title is fully on screen, and follows the user. Following must update both
 * the server's follow map and the shown follower count. Finally the services, materials, chat and
 * post entries must each open the next screen with the expected content or intent extra.
 */
package com.fenlavik.qaapp.chat.answer_expert.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.chat.ChatSteps;
import com.fenlavik.qaapp.chat.PostSteps;
import com.fenlavik.qaapp.chat.article_group.info.BrowseArticleGroupActivity;
import com.fenlavik.qaapp.commerce.teaching_assistance.TeachingAssistanceListActivity;
import com.fenlavik.qaapp.commerce.teaching_material.TeachingMaterialListActivity;
import com.fenlavik.qaapp.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import standin.State;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpertPageTest {

    // Job 15: an expert's page from the list on the default screen: profile, follow, posts on the screen, services and materials, private chat, a post opened.
    @Test
    public void viewFollowAndContactAnExpert() throws Exception {
        // The server's record for the signed-in user; its following map is checked after the
        // follow tap.
        MainActivity main = AppHost.signIn("13900150001");
        State.UserRec me = AppHost.server.state.user(main.getSelf().getUserID());
        long groupId;
        // The group is created while holding the server state's lock, and its id is kept to match
        // the group_id extra when the post is tapped at the end.
        synchronized (AppHost.server.state) {
            groupId = AppHost.server.chat.createArticleGroup(10002, "简历怎么写：项目经历篇", 3, new ArrayList<>(), "").id;
        }
        PostSteps.tap(AppHost.tab(main, 1), "林学姐");
        AnswerExpertInfoActivity page = AppHost.next(AnswerExpertInfoActivity.class);
        View root = page.getWindow().getDecorView();
        PostSteps.await(root, "软件工程硕士，帮你准备算法面试和简历。", "擅长：程序设计、求职", "简历怎么写：项目经历篇");
        // While its posts load, the list sits lower under its loader (the finger would miss it) and follow waits.
        AppHost.await("page loaded", () -> !page.isNetworkLoading());
        // A finger drags the page up: the profile scrolls away with the list and the post comes onto the screen.
        float x = root.getWidth() / 2f, y = root.getHeight() - 10;
        // The drag starts 10 px above the bottom edge at mid-width and climbs 30 px per step over
        // ten steps, ending 300 px higher at the UP; settling 20 ms between moves lets the page
        // handle each move before the next.
        ChatSteps.touch(root, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            AppHost.settle(20);
            ChatSteps.touch(root, MotionEvent.ACTION_MOVE, x, y - 30 * i);
        }
        ChatSteps.touch(root, MotionEvent.ACTION_UP, x, y - 300);
        // Lets any remaining scroll settle before the title's position is measured.
        AppHost.settle(500);
        Rect post = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is visible, so this fails if
        // the title is still off screen; post receives its visible bounds.
        assertTrue("post on the screen", PostSteps.findText(root, "简历怎么写：项目经历篇").getGlobalVisibleRect(post));
        // A bottom above the root's bottom edge and a height over 10 px mean the title is neither
        // cut off at the edge nor showing as a thin sliver.
        assertTrue("whole post title shown: " + post, post.bottom < root.getHeight() && post.height() > 10);

        AppHost.click(page.findViewById(R.id.follow_tv));
        PostSteps.await(root, "已关注");
        assertTrue(me.following.containsKey(10002L));
        // The label must show the size of the server's follower set for user 10002 after this
        // follow.
        assertEquals(String.valueOf(AppHost.server.state.followers(10002).size()),
                ((TextView) page.findViewById(R.id.follower_count_tv)).getText().toString());

        AppHost.click(page.findViewById(R.id.assistance_lcv));
        TeachingAssistanceListActivity services = AppHost.next(TeachingAssistanceListActivity.class);
        PostSteps.await(services.getWindow().getDecorView(), "学习规划");
        // The materials entry is clicked on the info page itself, without going back from the
        // services list first.
        AppHost.click(page.findViewById(R.id.material_lcv));
        TeachingMaterialListActivity materials = AppHost.next(TeachingMaterialListActivity.class);
        PostSteps.await(materials.getWindow().getDecorView(), "算法面试题单.xlsx");

        AppHost.click(page.findViewById(R.id.chat_tv));
        ChatActivity chat = AppHost.next(ChatActivity.class);
        // The default -1 makes a missing user_id extra fail the check.
        assertEquals(10002L, chat.getIntent().getLongExtra("user_id", -1));

        // root is still the info page's decor view, so the post is found on that page.
        PostSteps.tap(root, "简历怎么写：项目经历篇");
        assertEquals(groupId, AppHost.next(BrowseArticleGroupActivity.class).getIntent().getLongExtra("group_id", -1));
    }
}
