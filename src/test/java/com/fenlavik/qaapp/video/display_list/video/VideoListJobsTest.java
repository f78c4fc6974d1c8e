/*
 * Walks the video features for one signed-in user: the type pages on the video tab at index 2,
 * then, from Home, the published and collected lists, both rules screens and playback of a
 * collected video. Waits key on views the server fills. External browsing is checked by
 * registering a browser activity with the shadow package manager and reading the next started
 * intent. The last part rebuilds the player through an ActivityController to check that recreation
 * keeps the same video.
 */
package com.fenlavik.qaapp.video.display_list.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListJobsTest {

    // Job 39: the video tab's type pages, my published and collected videos, the rules pages.
    @Test
    public void videoTabAndMyVideoLists() throws Exception {
        MainActivity main = AppHost.signIn("13800000001");
        View videoTab = AppHost.tab(main, 2);
        TabLayout types = videoTab.findViewById(R.id.tl_menu);
        // All five types must load before the selected tab's text is read to check the default.
        AppHost.await("video types", () -> types.getTabCount() == 5);
        assertEquals("课程讲解", types.getTabAt(types.getSelectedTabPosition()).getText().toString());
        VideoSteps.awaitTexts(main, "极限的定义与计算", "导数与微分的几何意义");
        // This title must be absent from the tab's list here, yet it shows in the user's published
        // list below together with the status text awaited there.
        assertNull(VideoSteps.findText(videoTab, "不定积分的三种技巧"));

        View home = AppHost.tab(main, 4);
        AppHost.click(home.findViewById(R.id.video_layout).findViewById(R.id.root_rl));
        PublishedVideoListActivity published = AppHost.next(PublishedVideoListActivity.class);
        VideoSteps.awaitTexts(published, "不定积分的三种技巧", "待审核", "真题精讲：无穷级数");
        AppHost.click(published.findViewById(R.id.earning_rules_tv));
        VideoEarningRulesActivity earning = AppHost.next(VideoEarningRulesActivity.class);
        AppHost.await("earning rules", () -> ((TextView) earning.findViewById(R.id.rules_tv)).getText().toString()
                .startsWith("视频被会员观看后"));
        // The title bar's action is clicked on the published screen although the earning rules
        // screen was opened after it; its views still take clicks under Robolectric.
        AppHost.click(published.findViewById(R.id.custom_title_bar).findViewById(R.id.confirm_tv));
        VideoPublishRulesActivity rules = AppHost.next(VideoPublishRulesActivity.class);
        // main_ll turning visible marks the publish rules as loaded.
        AppHost.await("publish rules", () -> rules.findViewById(R.id.main_ll).getVisibility() == View.VISIBLE);
        assertNotNull(VideoSteps.findText(rules.getWindow().getDecorView(), "点我复制视频发布网址"));
        // The website opens in a browser with the user's id; the account's password stays out of the address.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        ShadowPackageManager packages = shadowOf(rules.getPackageManager());
        // Without an activity that handles https VIEW intents, the click would find no handler;
        // registering one lets the chooser start.
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        AppHost.click(rules.findViewById(R.id.browse_tv));
        // The started activity is a chooser, and the view intent it carries sits in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Exact equality requires the signed-in user's id to be the only query parameter.
        assertEquals("https://www.vendor.example/app/video-publish?userid=" + main.getSelf().getUserID(),
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());

        AppHost.click(home.findViewById(R.id.video_collect_layout).findViewById(R.id.root_rl));
        VideoSteps.tapText(AppHost.next(CollectedVideoListActivity.class), "链表反转的三种写法");
        MultiVideoListPlayActivity player = AppHost.next(MultiVideoListPlayActivity.class);
        AppHost.await("collected video playing", () -> player.getVideoPlayInfoBean() != null);
        // 106 is the id the server gives the collected video that was tapped.
        assertEquals(106, player.getVideoPlayInfoBean().videoID);
        // Recreated (as on a configuration change), the screen plays the collected video again.
        player.finish();
        // The new controller uses the finished player's intent, so it gets the same extras and
        // must pick the same video.
        ActivityController<MultiVideoListPlayActivity> again = Robolectric.buildActivity(MultiVideoListPlayActivity.class, player.getIntent()).setup();
        // recreate after setup checks restored state, not only the first launch.
        again.recreate();
        AppHost.await("collected video playing after recreation", () -> again.get().getVideoPlayInfoBean() != null);
        assertEquals(106, again.get().getVideoPlayInfoBean().videoID);
    }
}
