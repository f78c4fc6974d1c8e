/*
 * Publishes a release on the in-process server with its APK in OSS, then checks how the app
 * reacts. The download test goes from the Account screen to the version screen, runs the download
 * service by hand and checks that the installer receives exactly the APK bytes. The forced-update
 * test starts the app from the launcher intent and checks that the version dialog stays up and no
 * later screen is started. Each test removes its release in a finally block, because the server
 * state is shared by every test in the JVM.
 */
package com.fenlavik.qaapp.version;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.PopupWindow;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.option_tab.list.AssociateTabsActivity;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.account.AccountActivity;
import com.fenlavik.qaapp.user.account.AccountJobsTest;
import com.fenlavik.qaapp.user.account.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.OssServer;

/**
 * No GraphicsMode annotation here, unlike the other test classes.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionJobsTest {

    // Job 46: a newer release shows on the Account screen; its APK downloads from OSS and goes to the installer.
    @Test
    public void newVersionDownloadsAndInstalls() throws Exception {
        // These bytes are what the installer must later read back.
        byte[] apk = "standin apk 1.1".getBytes(StandardCharsets.UTF_8);
        // Version code 2 makes the release newer than the app, so the Account screen offers it.
        release(2, "1.1", "apk/qaapp_1.1.apk", apk, false);
        try {
            Application app = RuntimeEnvironment.getApplication();
            MainActivity main = AppHost.launch();
            AccountActivity account = AccountJobsTest.openAccount(main);
            assertTrue(AppHost.visibleTexts(account.findViewById(R.id.check_version_vi)).contains("有新版本1.1"));
            AppHost.click(account.findViewById(R.id.check_version_vi));
            VersionActivity version = AppHost.next(VersionActivity.class);
            assertTrue(AppHost.visibleTexts(version.getWindow().getDecorView()).containsAll(List.of("新版本1.1信息:", "版本1.1说明")));
            // Allows package installs, so the app's install check passes and it goes straight to
            // the installer.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            Button download = version.findViewById(R.id.download_btn);
            AppHost.click(download);
            Intent service = shadowOf(app).getNextStartedService();
            // Robolectric only records a started service, so the test builds VersionService with
            // the recorded intent and runs onCreate and onStartCommand itself.
            Robolectric.buildService(VersionService.class, service).create().startCommand(0, 1);
            // A one-element array lets the lambda store the intent it finds.
            Intent[] install = new Intent[1];
            AppHost.await("installer", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            // Reads the installer's data URI through the content resolver, so the check covers the
            // stored file and not just the URI.
            try (InputStream in = app.getContentResolver().openInputStream(install[0].getData())) {
                assertArrayEquals(apk, in.readAllBytes());
            }
            // After the download, the button offers to install.
            assertEquals("安装最新版本", download.getText().toString());
        } finally {
            unpublish(2);
        }
    }

    // Rule: a forced update holds the start at a version dialog that cannot be dismissed.
    @Test
    public void forcedUpdateBlocksTheStart() throws Exception {
        // Version code 3 is marked forced.
        release(3, "1.2", "apk/qaapp_1.2.apk", new byte[]{1}, true);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Starts as a new process, so the launch goes through the splash screen and its
            // startup checks.
            AppHost.newProcess();
            AppHost.show(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            PopupWindow privacy = shadowOf(app).getLatestPopupWindow();
            // The privacy popup must be accepted before the version check runs.
            AppHost.click(privacy.getContentView().findViewById(R.id.confirm_btn));
            // Waits for a popup other than the privacy one, which is the version dialog.
            AppHost.await("version dialog", () -> shadowOf(app).getLatestPopupWindow() != privacy);
            PopupWindow dialog = shadowOf(app).getLatestPopupWindow();
            assertTrue(AppHost.visibleTexts(dialog.getContentView()).contains("需更新到版本1.2"));
            // Tapping the dialog's root, which is how a dismiss would be tried, must leave it
            // open.
            AppHost.click(dialog.getContentView().findViewById(R.id.root_rl));
            AppHost.settle(1500);
            assertTrue(dialog.isShowing());
            Intent started;
            // Drains every recorded started activity; none may be the main screen or the tab
            // screen that would follow the start.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                // An intent without a component yields an empty name, which passes the check.
                String cls = started.getComponent() == null ? "" : started.getComponent().getClassName();
                assertFalse(cls, cls.equals(MainActivity.class.getName()) || cls.equals(AssociateTabsActivity.class.getName()));
            }
        } finally {
            unpublish(3);
        }
    }

    /** Publishes a release whose APK lies on the stand-in OSS. */
    private static void release(int code, String name, String key, byte[] apk, boolean forced) throws Exception {
        // The servers must be running before OSS and the release list are written to.
        AppHost.startServers();
        AppHost.oss.put(OssServer.DEFAULT_BUCKET, key, apk);
        AppHost.server.publishVersion(code, name, "版本" + name + "说明", key, forced);
    }

    /** Takes a release back, so the other tests of this JVM see the seed's versions. */
    private static void unpublish(int code) {
        // The removal runs while holding the state object's lock, so it does not interleave with
        // other code that synchronizes on the same object.
        synchronized (AppHost.server.state) {
            AppHost.server.state.releases.removeIf(r -> r.optInt("version_code") == code);
        }
    }
}
