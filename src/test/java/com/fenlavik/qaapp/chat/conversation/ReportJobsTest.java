package com.fenlavik.qaapp.chat.conversation;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatSteps;
import com.fenlavik.qaapp.chat.article_group.action.ReportArticleGroupActivity;
import com.fenlavik.qaapp.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.ChatState;

@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    /**
     * Returns the newest report, or an empty JSONObject when none has arrived yet, so the
     * optString calls in the waits find no reason instead of failing. The read holds the server
     * state's lock, as the other server reads in these tests do.
     */
    private static JSONObject lastOf(List<JSONObject> reports) {
        synchronized (AppHost.server.state) {
            return reports.isEmpty() ? new JSONObject() : reports.get(reports.size() - 1);
        }
    }

    // Job 48: a user and a post are reported from their conversations' menus; an empty reason is refused.
    @Test
    public void reportUserAndPost() throws Exception {
        // A nanosecond suffix makes each text unique, so looking up rows and reports by text can
        // only match this run's.
        String tag = " " + System.nanoTime();
        AppHost.startServers();
        long group = AppHost.server.chat.sendText(10003, 10002, "加个好友吧，有好东西推荐" + tag).group.id;
        ChatState.GroupRec post = ChatSteps.newPost(10001, "期末突击，三天学完高数" + tag);
        AppHost.server.chat.sendToArticleGroup(10002, post.id, "标题党吧" + tag);
        MainActivity main = ChatSteps.login(10002);
        View list = AppHost.tab(main, 0);

        // Long-pressing the peer's message row and picking report opens the user report screen,
        // not the post one.
        AppHost.click(ChatSteps.longPress(list, "有好东西推荐" + tag).findViewById(R.id.report_tv));
        ReportUserActivity user = AppHost.next(ReportUserActivity.class);
        // Counted before confirming, so the later assertion proves the refused empty attempt sent
        // nothing and the filled one sent exactly one request.
        int before = AppHost.server.hits("/chat/report_user");
        // Confirming with an empty reason must be refused with a toast while the screen stays
        // open.
        AppHost.click(user.findViewById(R.id.confirm_tv));
        assertEquals("举报原因不能为空", ShadowToast.getTextOfLatestToast());
        ChatSteps.type(user.findViewById(R.id.input_edt), "推销广告" + tag);
        AppHost.click(user.findViewById(R.id.confirm_tv));
        // Waits until the newest stored user report carries this run's reason.
        AppHost.await("user reported", () -> ("推销广告" + tag).equals(lastOf(AppHost.server.chat.userReports).optString("reason")));
        assertEquals(before + 1, AppHost.server.hits("/chat/report_user"));
        JSONObject report = lastOf(AppHost.server.chat.userReports);
        assertEquals(10003, report.getLong("reported_user_id"));
        // The report must name the conversation that user 10002 holds with the seeded group.
        assertEquals(ChatSteps.conv(10002, group).getLong("conversation_id"), report.getLong("conversation_id"));
        AppHost.await("closed", user::isFinishing);
        assertEquals("举报成功，我们会尽快处理", ShadowToast.getTextOfLatestToast());

        // The second long-press targets the post's row, which opens the post report screen
        // instead.
        AppHost.click(ChatSteps.longPress(list, "期末突击，三天学完高数" + tag).findViewById(R.id.report_tv));
        ReportArticleGroupActivity postReport = AppHost.next(ReportArticleGroupActivity.class);
        ChatSteps.type(postReport.findViewById(R.id.input_edt), "标题夸大" + tag);
        AppHost.click(postReport.findViewById(R.id.confirm_tv));
        AppHost.await("post reported", () -> ("标题夸大" + tag).equals(lastOf(AppHost.server.chat.articleGroupReports).optString("reason")));
        assertEquals(post.id, lastOf(AppHost.server.chat.articleGroupReports).getLong("group_id"));
    }
}
