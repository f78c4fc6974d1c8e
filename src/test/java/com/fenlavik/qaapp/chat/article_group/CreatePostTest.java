/*
 * Publishes a post from the create screen and checks the group the server stored, then checks that
 * the column sheet comes back when the screen is recreated. The first test fills the title, picks
 * a column from a dialog, and picks tabs in a separate screen whose result it hands back by hand.
 * It then confirms and reads the new group by the id the browse screen was started with.
 */
package com.fenlavik.qaapp.chat.article_group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.PostSteps;
import com.fenlavik.qaapp.chat.article_group.column.OptionColumnsBottomFragment;
import com.fenlavik.qaapp.chat.article_group.info.BrowseArticleGroupActivity;
import com.fenlavik.qaapp.chat.option_tab.list.SelectTabsActivity;
import com.fenlavik.qaapp.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import standin.ChatState.GroupRec;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatePostTest {

    // Job 27: publish a post with a title, a column and two tabs picked in SelectTabsActivity; it opens at once.
    @Test
    public void createAPost() throws Exception {
        MainActivity main = AppHost.signIn("13900270001");
        long me = main.getSelf().getUserID();
        AppHost.click(AppHost.tab(main, 3).findViewById(R.id.publish_ll));
        CreateArticleGroupActivity create = AppHost.next(CreateArticleGroupActivity.class);
        ((TextView) create.findViewById(R.id.input_content_layout).findViewById(R.id.input_edt)).setText("数学二和数学一怎么选");
        // Lets the screen react to the new title before the next tap.
        AppHost.settle(300);
        AppHost.click(create.findViewById(R.id.column_lcv));
        PostSteps.tap(PostSteps.dialog(), "考研");

        AppHost.click(create.findViewById(R.id.tabs_lcv));
        SelectTabsActivity select = AppHost.next(SelectTabsActivity.class);
        PostSteps.tap(select.getWindow().getDecorView(), "高等数学");
        PostSteps.tap(select.getWindow().getDecorView(), "考研");
        AppHost.click(select.findViewById(R.id.confirm_tv));
        // Robolectric does not pass a started screen's result back by itself, so the code or
        // intent the select screen set is handed to the create screen here; without it the tabs
        // label would never change.
        shadowOf(create).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        PostSteps.await(create.getWindow().getDecorView(), "高等数学、考研");

        AppHost.click(create.findViewById(R.id.custom_title_bar).findViewById(R.id.confirm_tv));
        BrowseArticleGroupActivity browse = AppHost.next(BrowseArticleGroupActivity.class);
        GroupRec post = AppHost.server.chat.group(browse.getIntent().getLongExtra("group_id", -1));
        assertEquals("数学二和数学一怎么选", post.title);
        assertEquals(me, post.authorId());
        // 2 and the tab ids 101 and 201 are the ids the server gives the column and the two tabs
        // picked above.
        assertEquals(2, post.columnId);
        assertEquals(List.of(101, 201), post.tabs);
    }

    // Rule: when the device turns while the column sheet is open, the platform rebuilds the screen with its sheet.
    @Test
    public void columnSheetSurvivesRotation() throws Exception {
        AppHost.signIn("13900270001");
        // The screen is built through a controller rather than from the main screen, so that the
        // test can recreate it.
        ActivityController<CreateArticleGroupActivity> screen = Robolectric.buildActivity(CreateArticleGroupActivity.class).setup();
        AppHost.settle(300);
        AppHost.click(screen.get().findViewById(R.id.column_lcv));
        PostSteps.dialog();
        // Destroys and rebuilds the activity as a configuration change does; the check then looks
        // up the sheet by its tag in the new instance's fragment manager.
        screen.recreate();
        AppHost.settle(100);
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("OPTION_COLUMN") instanceof OptionColumnsBottomFragment);
    }
}
