/*
 * Plays videos in the swipe player and checks what its controls lead to. play opens tab 2, taps a
 * title and waits until the player shows that video's layout, which layoutOf finds by a
 * depth-first walk of the view tree. The first test likes and collects video 101 and compares the
 * counts with the server's sets. It then opens the album sheet, the post group, the publisher and
 * full screen, and checks watch time on the server and in the local database. The second test
 * checks that video 102 stops at the renew-membership prompt.
 */
package com.fenlavik.qaapp.video.play_list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.answer_expert.info.AnswerExpertInfoActivity;
import com.fenlavik.qaapp.chat.article_group.info.BrowseArticleGroupActivity;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.finance.RenewVideoMembershipActivity;
import com.fenlavik.qaapp.video.VideoSteps;
import com.fenlavik.qaapp.video.play_fullscreen.FullScreenVideoPlayActivity;
import com.fenlavik.qaapp.video.play_list.view.ShortVideoLayout;
import com.fenlavik.qaapp.video.view_handle.VideoView;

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
public class WatchVideoJobsTest {

    /** Opens the video tab's first type page and plays the named video there. */
    private static ShortVideoLayout play(MainActivity main, String name, long videoId) {
        AppHost.tab(main, 2);
        VideoSteps.tapText(main, name);
        MultiVideoListPlayActivity player = AppHost.next(MultiVideoListPlayActivity.class);
        // A one-element array lets the await lambda store the layout it found, since a lambda can
        // only capture effectively final locals.
        ShortVideoLayout[] found = new ShortVideoLayout[1];
        // The walk is repeated on each poll, because the layout for the video may not exist or be
        // bound yet.
        AppHost.await("video " + videoId + " on screen", () -> (found[0] = layoutOf(player.getWindow().getDecorView(), videoId)) != null);
        return found[0];
    }

    private static ShortVideoLayout layoutOf(View view, long videoId) {
        // Only a shown layout bound to videoId matches; hidden layouts and ones with no video or
        // another video are passed over.
        if (view instanceof ShortVideoLayout && view.isShown() && ((ShortVideoLayout) view).getVideo() != null
                && ((ShortVideoLayout) view).getVideo().getVideoID() == videoId) return (ShortVideoLayout) view;
        // Children are searched in order and the first match wins; a leaf with no match gives
        // null.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ShortVideoLayout l = layoutOf(((ViewGroup) view).getChildAt(i), videoId);
                if (l != null) return l;
            }
        }
        return null;
    }

    // Job 40: swipe player: like, collect, album sheet, post messages, publisher, full screen, watch time.
    @Test
    public void watchLikeCollectAndOpenWhatTheVideoLinksTo() throws Exception {
        MainActivity main = AppHost.launch();
        long me = main.getSelf().getUserID();
        VideoPaths.VideoRec video = AppHost.server.video.video(101);
        ShortVideoLayout layout = play(main, "极限的定义与计算", 101);
        // Playing 3.5 s first gives the watch record enough time for the check of at least 3000 ms
        // later on.
        VideoSteps.runFor(3500);

        AppHost.click(layout.findViewById(R.id.like_ll));
        TextView likes = layout.findViewById(R.id.like_count_tv);
        // The label must equal the server's set size as text; for example, 5 likers after the tap
        // must show "5".
        AppHost.await("liked", () -> video.likedBy.contains(me) && likes.getText().toString().equals("" + video.likedBy.size()));
        AppHost.click(layout.findViewById(R.id.collect_ll));
        TextView collects = layout.findViewById(R.id.collect_count_tv);
        AppHost.await("collected", () -> video.collectedBy.containsKey(me)
                && collects.getText().toString().equals("" + video.collectedBy.size()));

        AppHost.click(layout.findViewById(R.id.album_info_ll));
        AppHost.await("album sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView count = sheet.findViewById(R.id.video_count_tv);
        // Both the album's video title and a non-empty count are awaited, so the count is not read
        // before it is filled.
        AppHost.await("album videos and detail", () -> VideoSteps.findText(sheet.getWindow().getDecorView(), "定积分换元法") != null
                && count.getText().length() > 0);
        assertEquals("共3个视频", count.getText().toString());
        sheet.dismiss();

        AppHost.click(layout.findViewById(R.id.msg_ll));
        BrowseArticleGroupActivity post = AppHost.next(BrowseArticleGroupActivity.class);
        // The post screen gets the video's group id as its group_id extra.
        assertEquals(video.groupId, post.getIntent().getLongExtra("group_id", -1));
        // The views list is scanned while holding server.state's monitor, so the scan does not
        // overlap other code that locks on it.
        AppHost.await("watch time reported", () -> {
            synchronized (AppHost.server.state) {
                for (JSONObject v : AppHost.server.video.views) if (v.optLong("video_id") == 101 && v.optLong("user_id") == me) return true;
                return false;
            }
        });
        // Opens the app database by file name and version 37 to read the view record kept locally
        // for video 101.
        VideoView kept = new DatabaseHelper(RuntimeEnvironment.getApplication(), "huida_250219.db", null, 37).getVideoView(101);
        assertTrue(kept.getDurationMls() >= 3000);

        AppHost.click(layout.findViewById(R.id.nickname_tv));
        // The publisher's id, 10001, reaches the profile screen as the user_id extra.
        assertEquals(10001, AppHost.next(AnswerExpertInfoActivity.class).getIntent().getLongExtra("user_id", -1));
        AppHost.click(layout.findViewById(R.id.switch_orientation_iv));
        FullScreenVideoPlayActivity full = AppHost.next(FullScreenVideoPlayActivity.class);
        // The play info is awaited because the full-screen screen does not have it at once when it
        // starts.
        AppHost.await("full screen playing", () -> full.getVideoPlayInfoBean() != null);
        assertEquals(101, full.getVideoPlayInfoBean().videoID);
    }

    // Rule: a free video past its trial stops at the renew-membership prompt for a non-member.
    @Test
    public void membershipVideoStopsAtRenewPrompt() throws Exception {
        MainActivity main = AppHost.launch();
        ShortVideoLayout layout = play(main, "导数与微分的几何意义", 102);
        View permit = layout.findViewById(R.id.permit_rl);
        // The prompt is awaited, since it appears only once the allowed part of the video has
        // played.
        AppHost.await("renew prompt", () -> permit.getVisibility() == View.VISIBLE);
        assertEquals("续费视频会员可观看完整视频", ((TextView) layout.findViewById(R.id.permit_nav_tv)).getText().toString());
        // The play button showing means playback stopped at the prompt.
        assertEquals(View.VISIBLE, layout.findViewById(R.id.play_iv).getVisibility());
        AppHost.click(layout.findViewById(R.id.permit_nav_btn));
        AppHost.next(RenewVideoMembershipActivity.class);
    }
}
