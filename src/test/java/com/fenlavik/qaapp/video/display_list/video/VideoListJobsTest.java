package com.fenlavik.qaapp.video.display_list.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.video.VideoSteps;
import com.fenlavik.qaapp.video.play_list.MultiVideoListPlayActivity;
import com.fenlavik.qaapp.video.rules.VideoEarningRulesActivity;
import com.fenlavik.qaapp.video.rules.VideoPublishRulesActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListJobsTest {

    // Job 39: the video tab's type pages, my published and collected videos, the rules pages.
    @Test
    public void videoTabAndMyVideoLists() throws Exception {
        MainActivity main = AppHost.signIn("13800000001");
        View videoTab = AppHost.tab(main, 2);
        TabLayout types = videoTab.findViewById(R.id.tl_menu);
        // The type tabs load asynchronously. Wait for all five before reading the selection.
        AppHost.await("video types", () -> types.getTabCount() == 5);
        // The first type page is selected on arrival.
        assertEquals("课程讲解", types.getTabAt(types.getSelectedTabPosition()).getText().toString());
        VideoSteps.awaitTexts(main, "极限的定义与计算", "导数与微分的几何意义");
        // This video is absent from the tab's first page, yet it is listed among this user's
        // published videos below.
        assertNull(VideoSteps.findText(videoTab, "不定积分的三种技巧"));

        View home = AppHost.tab(main, 4);
        AppHost.click(home.findViewById(R.id.video_layout).findViewById(R.id.root_rl));
        PublishedVideoListActivity published = AppHost.next(PublishedVideoListActivity.class);
        VideoSteps.awaitTexts(published, "不定积分的三种技巧", "待审核", "真题精讲：无穷级数");
        AppHost.click(published.findViewById(R.id.earning_rules_tv));
        VideoEarningRulesActivity earning = AppHost.next(VideoEarningRulesActivity.class);
        // The rules text loads asynchronously, so wait for its opening words.
        AppHost.await("earning rules", () -> ((TextView) earning.findViewById(R.id.rules_tv)).getText().toString()
                .startsWith("视频被会员观看后"));
        AppHost.click(published.findViewById(R.id.custom_title_bar).findViewById(R.id.confirm_tv));
        VideoPublishRulesActivity rules = AppHost.next(VideoPublishRulesActivity.class);
        // main_ll becomes visible only once the page has loaded.
        AppHost.await("publish rules", () -> rules.findViewById(R.id.main_ll).getVisibility() == View.VISIBLE);
        assertNotNull(VideoSteps.findText(rules.getWindow().getDecorView(), "点我复制视频发布网址"));

        AppHost.click(home.findViewById(R.id.video_collect_layout).findViewById(R.id.root_rl));
        VideoSteps.tapText(AppHost.next(CollectedVideoListActivity.class), "链表反转的三种写法");
        MultiVideoListPlayActivity player = AppHost.next(MultiVideoListPlayActivity.class);
        // The play info arrives asynchronously. 106 is the collected video that was tapped.
        AppHost.await("collected video playing", () -> player.getVideoPlayInfoBean() != null);
        assertEquals(106, player.getVideoPlayInfoBean().videoID);
    }
}
