/*
 * Drives the video and album delete screens from the Home tab and checks the server's records.
 * Both tests go through deleteFrom, which opens a list screen, finds a card by its title and taps
 * its delete icon. The delete screen is then taken with AppHost.next and given a reason through
 * VideoSteps.submit. The first test reads video 109 and album 5 to see the deleted flag and the
 * reason arrive. The second compares hit counts for /video/delete_video to show an empty reason
 * sends nothing.
 */
package com.fenlavik.qaapp.video.delete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.video.VideoSteps;
import com.fenlavik.qaapp.video.display_list.album.CreatedVideoAlbumListActivity;
import com.fenlavik.qaapp.video.display_list.video.PublishedVideoListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.VideoPaths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeleteVideoJobsTest {

    /** Opens a list from Home and taps the delete mark of the named card. */
    private static void deleteFrom(View home, int homeElementId, Class<? extends Activity> list, String name) {
        // The tap goes to the Home element's root_rl child, not to the element itself.
        AppHost.click(home.findViewById(homeElementId).findViewById(R.id.root_rl));
        Activity screen = AppHost.next(list);
        // Waiting for the title first keeps findText from searching a list that is not yet filled.
        VideoSteps.awaitTexts(screen, name);
        // findText returns the title's own view, and the loop below climbs its parents to the
        // enclosing root_ll card so that card's delete_iv can be found; the loop relies on the
        // title sitting inside such a card.
        View card = VideoSteps.findText(screen.getWindow().getDecorView(), name);
        while (card.getId() != R.id.root_ll) card = (View) card.getParent();
        AppHost.click(card.findViewById(R.id.delete_iv));
    }

    // Job 42: delete an own video (after once cancelling the confirmation), then an own album, each with a reason.
    @Test
    public void deleteVideoAndAlbumWithReason() throws Exception {
        // Signs in as the account whose own video and album are deleted below, then takes the Home
        // view of tab 4, which holds video_layout and album_layout.
        View home = AppHost.tab(AppHost.signIn("13800000003"), 4);
        deleteFrom(home, R.id.video_layout, PublishedVideoListActivity.class, "四六级听力提分技巧");
        DeleteVideoActivity deleteVideo = AppHost.next(DeleteVideoActivity.class);
        VideoSteps.submit(deleteVideo, R.id.input_content_layout, "内容已过时");
        // Cancelling the confirmation must leave the screen open, so the same activity can be
        // submitted again with the same reason.
        VideoSteps.cancel();
        VideoSteps.submit(deleteVideo, R.id.input_content_layout, "内容已过时");
        VideoSteps.confirm();
        VideoPaths.VideoRec video = AppHost.server.video.video(109);
        // Both are awaited together: the server flag shows the delete went through, and
        // isFinishing shows the screen closed itself.
        AppHost.await("video deleted", () -> video.deleted && deleteVideo.isFinishing());
        assertEquals("内容已过时", video.deleteReason);

        // The Home view from the first part is reused to open the created-albums list.
        deleteFrom(home, R.id.album_layout, CreatedVideoAlbumListActivity.class, "四六级备考");
        DeleteVideoAlbumActivity deleteAlbum = AppHost.next(DeleteVideoAlbumActivity.class);
        VideoSteps.submit(deleteAlbum, R.id.input_content_layout, "不再更新");
        VideoSteps.confirm();
        VideoPaths.AlbumRec album = AppHost.server.video.album(5);
        AppHost.await("album deleted", () -> album.deleted && deleteAlbum.isFinishing());
        assertEquals("不再更新", album.deleteReason);
    }

    // Rule: a delete without a reason is refused on the screen and nothing is sent.
    @Test
    public void deleteWithoutReasonIsRefused() throws Exception {
        View home = AppHost.tab(AppHost.signIn("13800000003"), 4);
        deleteFrom(home, R.id.video_layout, PublishedVideoListActivity.class, "电场强度与高斯定理");
        DeleteVideoActivity delete = AppHost.next(DeleteVideoActivity.class);
        // The count is taken just before the empty submit, so the later equality proves no delete
        // request was sent, whatever traffic came earlier.
        int sent = AppHost.server.hits("/video/delete_video");
        VideoSteps.submit(delete, R.id.input_content_layout, "");
        assertEquals("删除原因不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, AppHost.server.hits("/video/delete_video"));
        // Video 108 is the one tapped above, and its deleted flag must still be false.
        assertFalse(AppHost.server.video.video(108).deleted);
    }
}
