/*
 * Checks the review center end to end. A guest's tap on the received-likes row of the fifth tab
 * must open no review center. Once the same screen is signed in as the admin user, the row opens
 * it. The admin then approves a pending album, rejects a pending video after cancelling once, and
 * hands in a post to a chosen column. Results are read from the server's album and video records
 * and its list of article materials.
 */
package com.fenlavik.qaapp.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.article_group.SourceArticleMaterialActivity;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.video.VideoSteps;
import com.fenlavik.qaapp.video.display_list.album.PendingVideoAlbumListActivity;
import com.fenlavik.qaapp.video.display_list.album.VideoAlbumDetailActivity;
import com.fenlavik.qaapp.video.display_list.video.PendingVideoListActivity;
import com.fenlavik.qaapp.video.play_list.RejectVideoActivity;
import com.fenlavik.qaapp.video.play_list.SingleVideoListPlayActivity;
import com.fenlavik.qaapp.video.play_list.view.ShortVideoLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.VideoPaths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewCenterJobsTest {

    /**
     * Depth-first search for the first shown ShortVideoLayout that has a video bound, returning
     * its review_layout; layouts without a video are skipped, and null means none is found yet.
     */
    private static View reviewBar(View view) {
        if (view instanceof ShortVideoLayout && view.isShown() && ((ShortVideoLayout) view).getVideo() != null) {
            return view.findViewById(R.id.review_layout);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View bar = reviewBar(((ViewGroup) view).getChildAt(i));
                if (bar != null) return bar;
            }
        }
        return null;
    }

    // Job 49: only with the server's admin right: approve an album, reject a video (after once cancelling), hand in a scheduled post.
    @Test
    public void adminReviewsAlbumAndVideoAndSchedulesPost() throws Exception {
        MainActivity main = AppHost.launch();
        AppHost.click(AppHost.tab(main, 4).findViewById(R.id.received_like_ll));
        AppHost.settle(300);
        // Drains every activity started since the tap and fails if any is the review center, which
        // shows the guest is kept out.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals(ReviewCenterActivity.class.getName(), i.getComponent().getClassName());
        }
        // The same main screen is signed in as the admin user, and the same row must now open
        // ReviewCenterActivity.
        AppHost.click(AppHost.tab(AppHost.signIn(main, "13800000005"), 4).findViewById(R.id.received_like_ll));
        ReviewCenterActivity center = AppHost.next(ReviewCenterActivity.class);

        AppHost.click(center.findViewById(R.id.album_vi));
        VideoSteps.tapText(AppHost.next(PendingVideoAlbumListActivity.class), "大学物理电磁学");
        VideoAlbumDetailActivity album = AppHost.next(VideoAlbumDetailActivity.class);
        AppHost.await("album review bar", () -> album.findViewById(R.id.review_layout).isShown());
        AppHost.click(album.findViewById(R.id.review_layout).findViewById(R.id.approve_tv));
        VideoSteps.confirm();
        // Album 4 on the server must become reviewed once the confirm goes through.
        AppHost.await("album approved", () -> AppHost.server.video.album(4).reviewed);

        AppHost.click(center.findViewById(R.id.video_vi));
        VideoSteps.tapText(AppHost.next(PendingVideoListActivity.class), "不定积分的三种技巧");
        SingleVideoListPlayActivity player = AppHost.next(SingleVideoListPlayActivity.class);
        View[] bar = new View[1];
        // The bar is searched for again on each poll because the player's list fills in after the
        // screen opens; the one-slot array carries the hit out of the lambda.
        AppHost.await("video review bar", () -> (bar[0] = reviewBar(player.getWindow().getDecorView())) != null && bar[0].isShown());
        AppHost.click(bar[0].findViewById(R.id.reject_tv));
        RejectVideoActivity reject = AppHost.next(RejectVideoActivity.class);
        VideoSteps.submit(reject, R.id.input_content_layout, "画面不清晰");
        // The first submit is cancelled in its confirm popup, then the same reason is sent again
        // and confirmed; video 110 must end rejected with exactly that reason.
        VideoSteps.cancel();
        VideoSteps.submit(reject, R.id.input_content_layout, "画面不清晰");
        VideoSteps.confirm();
        VideoPaths.VideoRec video = AppHost.server.video.video(110);
        AppHost.await("video rejected", () -> video.rejected);
        assertEquals("画面不清晰", video.reviewReason);

        AppHost.click(center.findViewById(R.id.article_vi));
        SourceArticleMaterialActivity post = AppHost.next(SourceArticleMaterialActivity.class);
        ((TextView) post.findViewById(R.id.content_input_layout).findViewById(R.id.input_edt)).setText("周六晚八点答疑：极限与连续。");
        AppHost.settle(500);
        AppHost.click(post.findViewById(R.id.column_lcv));
        // The column picker is a dialog; once it is showing it is taken from ShadowDialog, and the
        // column is tapped by its text in the dialog's window.
        AppHost.await("columns", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog columns = ShadowDialog.getLatestDialog();
        VideoSteps.tapText(columns.getWindow().getDecorView(), "考研");
        VideoSteps.submit(post, R.id.title_input_layout, "考研数学周末答疑");
        // The server lists are read under the State lock. The post counts as handed in only when
        // the entry with this title also carries the chosen column name.
        AppHost.await("post handed in", () -> {
            synchronized (AppHost.server.state) {
                for (JSONObject m : AppHost.server.video.articleMaterials) if (m.optString("title").equals("考研数学周末答疑")) return "考研".equals(m.optString("column_name"));
                return false;
            }
        });
    }
}
