/*
 * Opens the status list from the status header on the conversation tab of user 10004, picks 忙碌,
 * and checks that the server stores it as status 1 and that the header shows it after returning to
 * the main screen.
 */
package com.fenlavik.qaapp.user.status;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.ProfileSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModifyStatusTest {

    // Job 13: the conversation tab's status header opens the status list; the chosen status is saved and shown.
    @Test
    public void setMyStatus() throws Exception {
        MainActivity main = AppHost.signIn("13800000004");
        View conversations = AppHost.tab(main, 0);
        // The seeded user starts with 空闲 shown.
        assertEquals("空闲", ProfileSteps.text(conversations, R.id.status_tv));
        AppHost.click(conversations.findViewById(R.id.status_ll));
        ModifyStatusActivity status = AppHost.next(ModifyStatusActivity.class);
        ProfileSteps.tap(status.findViewById(R.id.option_ll), "忙碌");
        AppHost.click(status.findViewById(R.id.confirm_tv));
        AppHost.await("saved", status::isFinishing);

        assertEquals(1, ProfileSteps.user(10004).info.getInt("current_status"));
        // Returning to the main activity lets the header refresh from the saved status.
        AppHost.returnTo(main);
        assertEquals("忙碌", ProfileSteps.text(conversations, R.id.status_tv));
    }
}
