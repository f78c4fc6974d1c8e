/*
 * Drives the account jobs end to end under Robolectric: a second start with a stored user, SMS and
 * password login, binding a phone and setting a password, log out, real-name certification, a
 * deletion request, cache clearing, a refused SMS code and the refresh of an expired token. Each
 * test acts through the app's views with AppHost. It then checks the outcome on screen or in
 * toasts, and in the server's State or its request counts from server.hits. Tests that change
 * shared server values put them back in a finally block. openAccount, type and confirmPopup are
 * steps that ContactJobsTest also uses.
 */
package com.fenlavik.qaapp.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;


import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.option_tab.list.AssociateTabsActivity;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.platform_admin.ContactActivity;
import com.fenlavik.qaapp.platform_admin.RequestDeleteAccountActivity;
import com.fenlavik.qaapp.user.account.password.ModifyPasswordActivity;
import com.fenlavik.qaapp.user.account.password.PasswordLoginActivity;
import com.fenlavik.qaapp.user.account.sms.BindPhoneActivity;
import com.fenlavik.qaapp.user.account.sms.SmsLoginActivity;
import com.fenlavik.qaapp.user.account.sms.SmsValidateActivity;
import com.fenlavik.qaapp.user.base.CurrentAccount;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.user.certificate.CertificateActivity;
import com.fenlavik.qaapp.utils.file.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.State;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    // Job 1: a second start keeps the stored user and fetches a new token when the stored one is due.
    @Test
    public void secondStartKeepsUserAndFetchesToken() throws Exception {
        // The servers are started before launch so the token lifetime can be shortened first; the
        // old value is kept for the finally block.
        State st = AppHost.startServers().state;
        long lifetime = st.accessTokenLifetimeMs;
        // Four minutes, 240000 ms; with this lifetime the test expects the second start to fetch
        // exactly one new access token.
        st.accessTokenLifetimeMs = 4 * 60 * 1000L;
        try {
            AppHost.launch();
            long id = CurrentAccount.getInstance().getUserID();
            // Both counts are taken after the first start, so the asserts below measure only the
            // second launch: the same user id, no new server user and one more token fetch.
            int users = st.users.size(), fetched = AppHost.server.hits("/auth/get_access_token");
            AppHost.launch();
            assertEquals(id, CurrentAccount.getInstance().getUserID());
            assertEquals(users, st.users.size());
            assertEquals(fetched + 1, AppHost.server.hits("/auth/get_access_token"));
            User stored = db().getUser(id);
            synchronized (st) {
                // The token stored in the app's database must be one the server accepts for this
                // user id; State is used under its own lock, as elsewhere in these tests.
                assertEquals(id, st.checkToken(stored.getToken().accessToken, id).id);
            }
        } finally {
            // Restored even when an assert fails, so later tests do not run with the short
            // lifetime.
            st.accessTokenLifetimeMs = lifetime;
        }
    }

    // Job 2: the one-tap login falls back to SMS; the seed user signs in and Home shows them.
    @Test
    public void smsLoginSignsInTheUser() throws Exception {
        View home = AppHost.tab(AppHost.signIn("13800000004"), 4);
        // Both the current account in memory and the stored user row must show the sign-in.
        assertEquals(10004, CurrentAccount.getInstance().getUserID());
        assertTrue(db().getUser(10004).getAccount().logged);
        AppHost.await("Home shows the user", () -> AppHost.visibleTexts(home).contains(AppHost.server.state.user(10004).nickname()));
    }

    // Job 2: password login from the SMS screen's title bar.
    @Test
    public void passwordLoginSignsInTheUser() throws Exception {
        MainActivity main = AppHost.launch();
        View home = AppHost.tab(main, 4);
        // While still a guest, tapping the name on the fifth tab opens SMS login, and that
        // screen's confirm_tv leads on to password login.
        AppHost.click(home.findViewById(R.id.name_tv));
        SmsLoginActivity sms = AppHost.next(SmsLoginActivity.class);
        AppHost.click(sms.findViewById(R.id.confirm_tv));
        PasswordLoginActivity pwd = AppHost.next(PasswordLoginActivity.class);
        type(pwd, R.id.input_phone_layout, "13800000002");
        type(pwd, R.id.input_password_layout, "qa123456");
        AppHost.click(pwd.findViewById(R.id.privacy_iv));
        AppHost.click(pwd.findViewById(R.id.next_rl));
        // The login screen finishing marks the end of the login round trip; only then are the user
        // and the database checked.
        AppHost.await("login", pwd::isFinishing);
        assertEquals(10002, UserProvider.getInstance().getSelfUser().getUserID());
        assertTrue(db().getUser(10002).getAccount().logged);
        AppHost.await("Home shows the user", () -> AppHost.visibleTexts(home).contains(AppHost.server.state.user(10002).nickname()));
    }

    // Job 3: bind a new phone, then set a password through SMS validation.
    @Test
    public void bindPhoneThenSetPassword() throws Exception {
        MainActivity main = AppHost.signIn("13977700031");
        long id = CurrentAccount.getInstance().getUserID();
        AccountActivity account = openAccount(main);
        AppHost.click(account.findViewById(R.id.bind_phone_vi));
        BindPhoneActivity bind = AppHost.next(BindPhoneActivity.class);
        // The true flag makes smsForm enter the right code; wrongSmsCodeIsRefused passes false to
        // get a refusal.
        AppHost.smsForm(bind, "13977700032", true);
        AppHost.await("bound", bind::isFinishing);
        assertEquals(13977700032L, AppHost.server.state.user(id).phone());
        // Account is opened again so it shows the new phone, masked down to its first three and
        // last four digits.
        account = openAccount(main);
        assertTrue(AppHost.visibleTexts(account.getWindow().getDecorView()).contains("139****0032"));

        // Setting a password first passes SMS validation on the bound phone, which then opens the
        // password form.
        AppHost.click(account.findViewById(R.id.modify_password_vi));
        SmsValidateActivity validate = AppHost.next(SmsValidateActivity.class);
        AppHost.smsForm(validate, "13977700032", true);
        ModifyPasswordActivity modify = AppHost.next(ModifyPasswordActivity.class);
        type(modify, R.id.input_password_layout, "abc12345");
        AppHost.click(modify.findViewById(R.id.next_rl));
        AppHost.await("password set", modify::isFinishing);
        // The server keeps the SHA-256 of the password under pwd, so it is compared with
        // State.sha256 of the typed text.
        assertEquals(State.sha256("abc12345"), AppHost.server.state.user(id).account.optString("pwd"));
        assertEquals("设置密码成功！", ShadowToast.getTextOfLatestToast());
    }

    // Job 4: log out from the Account screen; the app starts again as a new guest.
    @Test
    public void logOutStartsAgainAsGuest() throws Exception {
        MainActivity main = AppHost.signIn("13977700041");
        long id = CurrentAccount.getInstance().getUserID();
        AccountActivity account = openAccount(main);
        AppHost.click(account.findViewById(R.id.log_out_vi));
        // Log out acts only after its confirmation popup is accepted.
        confirmPopup();
        // After the confirm, the app starts again from SplashActivity, and both the account and
        // main screens must be finishing.
        AppHost.next(SplashActivity.class);
        assertTrue(account.isFinishing() && main.isFinishing());
        // The new start may pass through either AssociateTabsActivity or MainActivity, and the
        // test accepts either one.
        AppHost.nextOf(AssociateTabsActivity.class, MainActivity.class);
        assertNotEquals(id, CurrentAccount.getInstance().getUserID());
        assertFalse(UserProvider.getInstance().getSelfUser().getAccount().logged);
        // The new guest's uuid must differ from the one the server keeps for the logged-out user,
        // so the old account is not resumed.
        assertNotEquals(CurrentAccount.getInstance().getUUID(), AppHost.server.state.user(id).account.optString("uuid"));
    }

    // Job 5: real-name certification reaches the face check, which the stand-in never passes.
    @Test
    public void certificationShowsTheFaceFailure() throws Exception {
        // The test needs a nonzero total_earnings on user 10003 to reach the form; it is set back
        // to 0 in finally because the server record is shared.
        State.UserRec expert = AppHost.startServers().state.user(10003);
        synchronized (AppHost.server.state) {
            expert.info.put("total_earnings", 80);
        }
        try {
            MainActivity main = AppHost.signIn("13800000003");
            AccountActivity account = openAccount(main);
            AppHost.click(account.findViewById(R.id.certificate_vi));
            CertificateActivity cert = AppHost.next(CertificateActivity.class);
            // The form shows only after the screen has loaded, so the test waits for input_ll to
            // become visible.
            AppHost.await("form", () -> cert.findViewById(R.id.input_ll).getVisibility() == View.VISIBLE);
            AppHost.click(cert.findViewById(R.id.privacy_iv));
            AppHost.click(cert.findViewById(R.id.next_rl));
            // The first submit, with every field empty, checks the empty-name rule before any name
            // is typed.
            assertEquals("真实姓名不能为空", ShadowToast.getTextOfLatestToast());
            type(cert, R.id.input_name_layout, "王强");
            type(cert, R.id.input_id_layout, "110105199003072813");
            AppHost.click(cert.findViewById(R.id.next_rl));
            AppHost.await("face check ends", () -> "实名认证失败，无法发起人脸验证".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(AppHost.visibleTexts(cert.getWindow().getDecorView()).contains("再次尝试"));
            // Since the face check failed, no real name may reach the server record.
            assertEquals("", expert.realName);
        } finally {
            synchronized (AppHost.server.state) {
                expert.info.put("total_earnings", 0);
            }
        }
    }

    // Job 6: request account deletion (the terms must be ticked first).
    @Test
    public void requestAccountDeletion() throws Exception {
        MainActivity main = AppHost.launch();
        long id = CurrentAccount.getInstance().getUserID();
        AccountActivity account = openAccount(main);
        AppHost.click(account.findViewById(R.id.delete_account_vi));
        RequestDeleteAccountActivity delete = AppHost.next(RequestDeleteAccountActivity.class);
        // A submit without agree_iv ticked gets a toast and sends nothing; deleteRequestedAt stays
        // negative until a request arrives and is positive after it.
        AppHost.click(delete.findViewById(R.id.next_rl));
        assertEquals("请点击同意注销条款", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.server.state.user(id).deleteRequestedAt < 0);
        AppHost.click(delete.findViewById(R.id.agree_iv));
        AppHost.click(delete.findViewById(R.id.next_rl));
        AppHost.await("request sent", delete::isFinishing);
        assertEquals("申请已提交", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.server.state.user(id).deleteRequestedAt > 0);
    }

    // Job 7: clear the cache the start filled with downloaded images.
    @Test
    public void clearCacheEmptiesTheCacheFolders() throws Exception {
        MainActivity main = AppHost.launch();
        // The 1500 ms wait lets images fetched at start reach the cache; without it the size check
        // below could read zero.
        AppHost.settle(1500);
        AccountActivity account = openAccount(main);
        assertTrue(FileUtil.getCacheSize() > 0);
        AppHost.click(account.findViewById(R.id.clear_cache_vi));
        confirmPopup();
        // Size is read right after confirmPopup, which settles for 300 ms, and the screen's cache
        // row must then read 0B.
        assertEquals(0, FileUtil.getCacheSize());
        assertTrue(AppHost.visibleTexts(account.getWindow().getDecorView()).contains("0B"));
    }

    // Rule: a wrong SMS code is refused; the screen stays and the user stays a guest. The right code then signs in.
    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        MainActivity main = AppHost.launch();
        long guest = CurrentAccount.getInstance().getUserID();
        AppHost.click(AppHost.tab(main, 4).findViewById(R.id.name_tv));
        SmsLoginActivity sms = AppHost.next(SmsLoginActivity.class);
        // false makes smsForm enter a wrong code.
        AppHost.smsForm(sms, "13977700051", false);
        AppHost.await("refused", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("验证码错误"));
        assertFalse(sms.isFinishing());
        assertEquals(guest, CurrentAccount.getInstance().getUserID());
        // No server user exists for this phone, so the refused code created nothing.
        assertTrue(AppHost.server.state.userByPhone(13977700051L) == null);

        // The code asked for on that visit still signs in from a new visit, without asking again.
        sms.finish();
        // The first login screen is finished so that a new one opens; the code is then read from
        // the server with smsCodeFor and typed straight into both number fields.
        AppHost.returnTo(main);
        AppHost.click(AppHost.tab(main, 4).findViewById(R.id.name_tv));
        SmsLoginActivity again = AppHost.next(SmsLoginActivity.class);
        ((EditText) again.findViewById(R.id.input_phone_layout).findViewById(R.id.number_text)).setText("13977700051");
        ((EditText) again.findViewById(R.id.input_sms_layout).findViewById(R.id.number_text)).setText(AppHost.server.smsCodeFor("13977700051"));
        // privacy_iv is tapped only when shown, so a tick already set is not toggled off.
        if (again.findViewById(R.id.privacy_iv).isShown()) AppHost.click(again.findViewById(R.id.privacy_iv));
        AppHost.click(again.findViewById(R.id.next_rl));
        AppHost.await("signed in", again::isFinishing);
        assertTrue(AppHost.server.state.userByPhone(13977700051L) != null);
    }

    // Rule: an expired access token is refreshed and the request replayed.
    @Test
    public void expiredTokenIsRefreshedAndRequestReplayed() throws Exception {
        MainActivity main = AppHost.launch();
        AccountActivity account = openAccount(main);
        synchronized (AppHost.server.state) {
            // The tokens expire on the server while the app still holds them, so the next call is
            // refused first.
            AppHost.server.state.expireAccessTokens(CurrentAccount.getInstance().getUserID());
        }
        // Counts are taken before the tap. The contact info request must reach the server twice,
        // once refused and once replayed, with at least one refresh in between.
        int refreshed = AppHost.server.hits("/auth/refresh_token"), asked = AppHost.server.hits("/admin/get_contact_info");
        AppHost.click(account.findViewById(R.id.contact_vi));
        ContactActivity contact = AppHost.next(ContactActivity.class);
        AppHost.await("contact shown", () -> AppHost.visibleTexts(contact.getWindow().getDecorView()).contains("400-800-0000"));
        assertTrue(AppHost.server.hits("/auth/refresh_token") > refreshed);
        assertEquals(asked + 2, AppHost.server.hits("/admin/get_contact_info"));
    }

    // ---- steps ----

    static DatabaseHelper db() {
        // A new helper is made on each call with the file name and version given here; the tests
        // read users by id through it.
        return new DatabaseHelper(RuntimeEnvironment.getApplication(), "huida_250219.db", null, 37);
    }

    /** Home's settings row → AccountActivity. */
    public static AccountActivity openAccount(MainActivity main) {
        // The settings row on the fifth tab opens the Account screen; ContactJobsTest also starts
        // from here.
        AppHost.click(AppHost.tab(main, 4).findViewById(R.id.settings_ll));
        return AppHost.next(AccountActivity.class);
    }

    /**
     * Fills the first EditText found among the three known field ids in the layout, so one step
     * serves phone, password and text inputs; a layout with none fails the test.
     */
    static void type(Activity screen, int layoutId, String text) {
        View layout = screen.findViewById(layoutId);
        for (int id : new int[]{R.id.number_text, R.id.password_text, R.id.char_text}) {
            View field = layout.findViewById(id);
            if (field instanceof EditText) {
                ((EditText) field).setText(text);
                AppHost.settle(0);
                return;
            }
        }
        throw new AssertionError("no text field in " + layout);
    }

    /** Presses the confirm button of the action popup that is showing. */
    static void confirmPopup() {
        // Takes the newest popup from Robolectric's application shadow and fails unless it is
        // showing; the 300 ms settle gives the confirmed action time before the caller checks.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        AppHost.click(popup.getContentView().findViewById(R.id.confirm_btn));
        AppHost.settle(300);
    }
}
