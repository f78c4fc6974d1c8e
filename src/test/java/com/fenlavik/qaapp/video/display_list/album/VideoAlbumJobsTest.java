/*
 * Tests album subscriptions from two ways in. The first test opens an album from the subscribed
 * list, cancels and then resubscribes through the confirmation dialog. It checks the album's
 * subscribers map, the balance charged on the server and in the signed-in user's cached info, the
 * broadcast sent, and then the created-albums list. The second test reaches a paid album through
 * search and shows that a short balance is refused with a toast and no request, and that the
 * balance row opens deposit.
 */
package com.fenlavik.qaapp.video.display_list.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.commerce.Shop;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.search.SearchActivity;
import com.fenlavik.qaapp.user.finance.DepositActivity;
import com.fenlavik.qaapp.video.VideoSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.State;
import standin.VideoPaths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoAlbumJobsTest {

    // Job 41: my subscribed and created albums; cancel, then subscribe a paid album from the balance.
    @Test
    public void subscribedAlbumCancelAndPaidSubscribe() throws Exception {
        MainActivity main = AppHost.signIn("13800000001");
        // User 10001 is the account signed in above, and its id is the key in the album's
        // subscribers map.
        State.UserRec me = AppHost.server.state.user(10001);
        VideoPaths.AlbumRec album = AppHost.server.video.album(3);
        View home = AppHost.tab(main, 4);
        AppHost.click(home.findViewById(R.id.album_subscribe_layout).findViewById(R.id.root_rl));
        VideoSteps.tapText(AppHost.next(SubscribedVideoAlbumListActivity.class), "算法面试二十题");
        VideoAlbumDetailActivity detail = AppHost.next(VideoAlbumDetailActivity.class);
        VideoSteps.awaitTexts(detail, "已订阅", "链表反转的三种写法", "大厂后端面试复盘");
        TextView state = detail.findViewById(R.id.subscribe_tv);

        AppHost.click(detail.findViewById(R.id.subscribe_rl));
        VideoSteps.confirm();
        // The map entry and the button label are awaited together, so the check covers both the
        // request and the screen's update.
        AppHost.await("cancelled", () -> !album.subscribers.containsKey(me.id) && state.getText().toString().equals("订阅"));
        // The balance is read after cancelling, so the difference checked below is the charge of
        // the resubscribe alone.
        int before = Shop.balance(me.id);
        AppHost.click(detail.findViewById(R.id.subscribe_rl));
        VideoSteps.confirm();
        AppHost.await("subscribed", () -> album.subscribers.containsKey(me.id) && state.getText().toString().equals("已订阅"));
        // Example: a balance of 100 and a price of 30 must leave 70, on the server and in the
        // cached self info alike.
        assertEquals(before - album.price, Shop.balance(me.id));
        assertEquals(before - album.price, main.getSelf().getInfo().paymentBalance);
        // The intent must carry action VideoAlbumSubscribed, album_id 3 and subscribed true; the
        // defaults -1 and false make a missing extra fail the match.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                "VideoAlbumSubscribed".equals(i.getAction()) && i.getLongExtra("album_id", -1) == 3 && i.getBooleanExtra("subscribed", false)));

        // The same Home view then opens the created-albums list, which must show both titles.
        AppHost.click(home.findViewById(R.id.album_layout).findViewById(R.id.root_rl));
        VideoSteps.awaitTexts(AppHost.next(CreatedVideoAlbumListActivity.class), "高数基础精讲", "考研数学冲刺真题");
    }

    // Rule: a paid album costing more than the balance is refused before any request; the balance row leads to deposit.
    @Test
    public void paidAlbumWithShortBalanceIsRefused() throws Exception {
        MainActivity main = AppHost.signIn("13800000004");
        // The search entry ll_search is on tab 2.
        AppHost.click(AppHost.tab(main, 2).findViewById(R.id.ll_search));
        SearchActivity search = AppHost.next(SearchActivity.class);
        ((TextView) search.findViewById(R.id.aet_search)).setText("冲刺");
        // Runs the search for the text set in aet_search; tapping 合集 then brings up the album
        // result.
        AppHost.click(search.findViewById(R.id.atv_search));
        VideoSteps.tapText(search, "合集");
        VideoSteps.tapText(search, "考研数学冲刺真题");
        VideoAlbumDetailActivity detail = AppHost.next(VideoAlbumDetailActivity.class);
        // The detail screen already shows the short-balance state before any tap.
        VideoSteps.awaitTexts(detail, "余额不足", "订阅");
        // The hit count is taken before the tap, so the equality after the tap proves no subscribe
        // request was sent.
        int asked = AppHost.server.hits("/video/subscribe_video_album");

        AppHost.click(detail.findViewById(R.id.subscribe_rl));
        assertEquals("回答币余额不足，请先购买一些", ShadowToast.getTextOfLatestToast());
        // Gives a late request 300 ms to show up before the counts are compared.
        AppHost.settle(300);
        assertEquals(asked, AppHost.server.hits("/video/subscribe_video_album"));
        // Album 2 is the one opened from search, and the user must still be missing from its
        // subscribers.
        assertFalse(AppHost.server.video.album(2).subscribers.containsKey(main.getSelf().getUserID()));
        AppHost.click(detail.findViewById(R.id.balance_ll));
        AppHost.next(DepositActivity.class);
    }
}
