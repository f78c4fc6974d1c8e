/*
 * Edits the experience list shown on the Home tab through EditPerformancesActivity. Each item is
 * added through AddPerformanceActivity, and the add helper hands its result back to the list
 * screen. The checks compare the JSON the server stores with the order shown on Home after a
 * reorder, and confirm that the add row disappears once the limit of six is reached.
 */
package com.fenlavik.qaapp.user.home.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.ProfileSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerformancesTest {

    // Job 10: add two experiences, move the second up, submit; the server and the Home tab show the new list.
    @Test
    public void editExperiences() throws Exception {
        MainActivity main = AppHost.signIn("13800000004");
        View home = AppHost.tab(main, 4);
        // Tapping the prompt text opens the editor for a user who has no experiences yet.
        ProfileSteps.tap(home, "完善自己的经历可吸引更多用户");
        EditPerformancesActivity edit = AppHost.next(EditPerformancesActivity.class);
        add(edit, "高数期末98分");
        add(edit, "数学竞赛省二等奖");
        LinearLayout rows = edit.findViewById(R.id.performances_ll);
        // Pressing up on the second row moves it to the first position, so the later item comes
        // first in what is saved.
        AppHost.click(rows.getChildAt(1).findViewById(R.id.up_tv));
        AppHost.click(edit.findViewById(R.id.confirm_tv));
        ProfileSteps.confirm();
        AppHost.await("submitted", edit::isFinishing);

        // The server stores the list as a JSON array of objects with a text field, in the order
        // shown on screen.
        assertEquals("[{\"text\":\"数学竞赛省二等奖\"},{\"text\":\"高数期末98分\"}]",
                ProfileSteps.user(10004).info.getString("performances"));
        List<String> shown = AppHost.visibleTexts(home.findViewById(R.id.performances_ll));
        assertEquals(List.of("数学竞赛省二等奖", "高数期末98分"), shown);
        // Once experiences exist, the Home link reads 添加或编辑经历 instead of the prompt.
        assertEquals("添加或编辑经历", ProfileSteps.text(home, R.id.edit_performance_tv));
    }

    // Rule: at most 6 experiences; the add row goes away once the sixth is added.
    @Test
    public void sixExperiencesAtMost() throws Exception {
        // The servers are started before the seed is changed, so that the edit lands in the state
        // the app will read once the user signs in.
        AppHost.startServers();
        // Five experiences are seeded, so one more reaches the limit.
        ProfileSteps.user(10006).info.put("performances", "[{\"text\":\"一\"},{\"text\":\"二\"},{\"text\":\"三\"},{\"text\":\"四\"},{\"text\":\"五\"}]");
        MainActivity main = AppHost.signIn("13800000006");
        ProfileSteps.tap(AppHost.tab(main, 4), "添加或编辑经历");
        EditPerformancesActivity edit = AppHost.next(EditPerformancesActivity.class);
        // With five items the add row is still shown.
        assertTrue(edit.findViewById(R.id.add_rl).isShown());
        add(edit, "六");
        assertEquals(6, ((LinearLayout) edit.findViewById(R.id.performances_ll)).getChildCount());
        assertEquals(View.GONE, edit.findViewById(R.id.add_rl).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.hint_tv).getVisibility());
    }

    private static void add(EditPerformancesActivity edit, String text) {
        AppHost.click(edit.findViewById(R.id.add_rl));
        AddPerformanceActivity add = AppHost.next(AddPerformanceActivity.class);
        ProfileSteps.type(add.findViewById(R.id.input_content_layout), text);
        AppHost.click(add.findViewById(R.id.confirm_tv));
        // Robolectric does not route activity results, so AppHost hands the add screen's result to
        // the list screen.
        AppHost.deliverResult(add, edit);
    }
}
