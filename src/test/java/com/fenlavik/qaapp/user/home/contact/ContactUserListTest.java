/*
 * Signs in as user 10004, opens the contacts list from the Home tab, taps the row named 陈老师 and
 * checks that the expert page opens for user 10001 and shows that name once it has loaded.
 */
package com.fenlavik.qaapp.user.home.contact;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.answer_expert.info.AnswerExpertInfoActivity;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.ProfileSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactUserListTest {

    // Job 12: Home's contacts lists the users of the private chats; a row opens that user's page.
    @Test
    public void myContacts() throws Exception {
        MainActivity main = AppHost.signIn("13800000004");
        View home = AppHost.tab(main, 4);
        ProfileSteps.tap(home, "联系人");
        ContactUserListActivity contacts = AppHost.next(ContactUserListActivity.class);
        View list = contacts.findViewById(R.id.drag_recycler);
        ProfileSteps.tap(list, "陈老师");
        AnswerExpertInfoActivity page = AppHost.next(AnswerExpertInfoActivity.class);
        // The user id travels as a long extra; the default of -1 makes a missing extra fail the
        // check.
        assertEquals(10001L, page.getIntent().getLongExtra("user_id", -1));
        // The page fills in its name asynchronously, so the test waits for it.
        AppHost.await("page", () -> "陈老师".equals(ProfileSteps.text(page.getWindow().getDecorView(), R.id.name_tv)));
    }
}
