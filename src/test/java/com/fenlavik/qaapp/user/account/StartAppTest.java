package com.fenlavik.qaapp.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The start: SplashActivity from the launcher intent on a first installation, through the privacy
 * window and the silent login against the stand-in servers, to MainActivity with its five tabs.
 * Prints what shows and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void startShowsMainActivityWithFiveTabs() throws Exception {
        MainActivity main = AppHost.launch();
        // Gives the splash, privacy window and silent login time to finish before the tabs are
        // checked.
        AppHost.settle(1500);

        TabLayout tabs = main.findViewById(R.id.navigation_tl);
        assertEquals(5, tabs.getTabCount());
        List<String> texts = AppHost.visibleTexts(main.getWindow().getDecorView());
        System.out.println("Showing: " + main.getClass().getName());
        System.out.println("Texts: " + texts);
        // Relative to the working directory the test runs in.
        File shot = new File("target/start.png");
        AppHost.screenshot(main, shot);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
        // containsAll only checks that the five tab titles are shown, not their order.
        assertTrue(texts.containsAll(List.of("会话", "答主", "视频", "帖子", "我的")));
    }
}
