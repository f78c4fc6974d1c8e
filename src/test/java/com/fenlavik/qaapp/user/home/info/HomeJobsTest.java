/*
 * Checks the Home tab at index 4 for signed-in users against the shared AppHost.server state.
 * homeDashboard edits a user record under the state's lock, then returns to the main activity and
 * waits for the new values, so what it tests is the refresh on return. followingAndFollowers goes
 * from the Home counts into the following list, then the expert's page, and checks both the button
 * text and the server's following map after each toggle.
 */
package com.fenlavik.qaapp.user.home.info;

import static com.fenlavik.qaapp.user.ProfileSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.answer_expert.info.AnswerExpertInfoActivity;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.ProfileSteps;
import com.fenlavik.qaapp.user.account.ReviewCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import standin.State;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {

    // Job 8: Home shows the user's profile, counts, balances and membership, refreshed from the server on each return; admins reach the review center.
    @Test
    public void homeDashboard() throws Exception {
        // This account is the user edited below as 10005; the account line shows the number
        // masked.
        MainActivity main = AppHost.signIn("13800000005");
        View home = AppHost.tab(main, 4);
        assertEquals("平台管理员", text(home, R.id.name_tv));
        assertEquals("回答号：138****0005", text(home, R.id.account_tv));
        assertEquals("负责内容审核。", text(home, R.id.introduction_tv));

        State.UserRec admin = ProfileSteps.user(10005);
        // Holding the shared state's lock keeps the server from reading a half-updated record
        // while these puts run.
        synchronized (AppHost.server.state) {
            // Balances are stored in hundredths: 3000 shows as "30" and 1250 as "¥12.50", with
            // earnings given two decimals and a sign.
            admin.info.put("payment_balance", 3000);
            admin.info.put("earning_balance", 1250);
            // The expiry is computed from today, so it is in the future on whatever day the test
            // runs.
            admin.info.put("video_expire_date", java.time.LocalDate.now().plusDays(30).toString());
            admin.info.put("video_expired", false);
            admin.info.put("video_days_left", "剩余30天");
            admin.info.put("video_action", "续费");
            admin.info.put("received_like_count", 7);
        }
        AppHost.returnTo(main);
        // Only the payment field is waited on; the fields asserted after it must have been updated
        // by the same refresh.
        AppHost.await("refreshed", () -> "30".equals(text(home, R.id.payment_tv)));
        assertEquals("¥12.50", text(home, R.id.earnings_tv));
        assertEquals("剩余30天", text(home, R.id.video_days_left_tv));
        assertEquals("续费", text(home, R.id.video_action_tv));
        assertEquals("7", text(home, R.id.received_like_count_tv));

        // For this account, the liked-count row opens the review center.
        AppHost.click(home.findViewById(R.id.received_like_ll));
        AppHost.next(ReviewCenterActivity.class);
    }

    // Job 11: following and follower lists from Home; unfollow and follow again on the user's page.
    @Test
    public void followingAndFollowers() throws Exception {
        MainActivity main = AppHost.signIn("13800000004");
        View home = AppHost.tab(main, 4);
        assertEquals("2", text(home, R.id.following_count_tv));
        assertEquals("1", text(home, R.id.follower_count_tv));

        AppHost.click(home.findViewById(R.id.following_ll));
        FollowUserListActivity following = AppHost.next(FollowUserListActivity.class);
        View list = following.findViewById(R.id.drag_recycler);
        AppHost.await("following list", () -> ProfileSteps.shows(list, "陈老师"));
        List<String> names = AppHost.visibleTexts(list);
        // If the second name is missing, indexOf returns -1 and this check fails as well as when
        // the order is wrong.
        assertTrue(names.indexOf("陈老师") < names.indexOf("林学姐"));
        ProfileSteps.tap(list, "陈老师");
        AnswerExpertInfoActivity page = AppHost.next(AnswerExpertInfoActivity.class);
        // The follow button waits while the page is still loading its posts.
        AppHost.await("page", () -> "已关注".equals(text(page.getWindow().getDecorView(), R.id.follow_tv))
                && !page.isNetworkLoading());

        // Tapping while following unfollows; user 10004's map on the server must then drop key
        // 10001.
        AppHost.click(page.findViewById(R.id.follow_tv));
        AppHost.await("unfollowed", () -> "关注".equals(text(page.getWindow().getDecorView(), R.id.follow_tv)));
        // The key is a long literal; an int literal would be boxed as Integer and would not match
        // Long keys.
        assertFalse(ProfileSteps.user(10004).following.containsKey(10001L));
        AppHost.click(page.findViewById(R.id.follow_tv));
        AppHost.await("followed", () -> "已关注".equals(text(page.getWindow().getDecorView(), R.id.follow_tv)));
        assertTrue(ProfileSteps.user(10004).following.containsKey(10001L));

        // The Home view from the main activity is reused after the pushed screens, so its rows
        // still take clicks.
        AppHost.click(home.findViewById(R.id.follower_ll));
        FollowUserListActivity followers = AppHost.next(FollowUserListActivity.class);
        AppHost.await("follower list", () -> ProfileSteps.shows(followers.findViewById(R.id.drag_recycler), "王学长"));
    }
}
