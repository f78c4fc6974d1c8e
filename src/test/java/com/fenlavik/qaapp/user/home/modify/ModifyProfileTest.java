/*
 * Edits the profile of user 10006 from the account center and checks both the server's stored info
 * and the Home tab. openAccount must run first: it sets the main and account fields that every
 * helper reads. Text fields go through editText and choice fields through pick; both finish with
 * submit, which confirms the popup and waits for the edit screen to close. The avatar test feeds a
 * clipped image back to the account screen and follows it to OSS and onto Home. The empty-nickname
 * test counts server hits to show that nothing was sent.
 */
package com.fenlavik.qaapp.user.home.modify;

import static com.fenlavik.qaapp.user.ProfileSteps.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.image.select.SelectAlbumActivity;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.ProfileSteps;
import com.fenlavik.qaapp.user.account.AccountActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.OssServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModifyProfileTest {

    /**
     * Set by openAccount and read by the helpers and tests, so openAccount must run before any of
     * them.
     */
    private MainActivity main;
    private AccountActivity account;

    // Job 9: each profile field edited from the account center is saved and shows on the Home tab.
    @Test
    public void editProfileFields() throws Exception {
        openAccount();
        editText(R.id.nickname_vi, ModifyNicknameActivity.class, "孙同学");
        editText(R.id.introduction_vi, ModifyIntroductionActivity.class, "研二，带大学物理习题课。");
        editText(R.id.city_vi, ModifyCityActivity.class, "苏州");
        editText(R.id.school_vi, ModifySchoolActivity.class, "苏州大学");
        editText(R.id.major_vi, ModifyMajorActivity.class, "应用物理");
        // The gender choice 男 is stored on the server as 1, as checked below.
        pick(R.id.gender_vi, ModifyGenderActivity.class, "男");
        pick(R.id.grade_vi, ModifyGradeActivity.class, "博士");

        View home = AppHost.tab(main, 4);
        assertEquals("孙同学", text(home, R.id.name_tv));
        assertEquals("研二，带大学物理习题课。", text(home, R.id.introduction_tv));
        // Grade, city, school and major appear together in the basic-info list on Home.
        assertTrue(AppHost.visibleTexts(home.findViewById(R.id.basic_recycler)).containsAll(
                java.util.List.of("博士", "苏州", "苏州大学", "应用物理")));
        JSONObject info = ProfileSteps.user(10006).info;
        assertEquals("孙同学", info.getString("nickname"));
        assertEquals("苏州大学", info.getString("school"));
        assertEquals(1, info.getInt("gender"));
        assertEquals("博士", info.getString("grade"));
    }

    // Job 9: a new avatar goes up to OSS, becomes the face_url and shows on the Home tab.
    @Test
    public void changeAvatar() throws Exception {
        openAccount();
        // The camera and image permissions are granted up front so that choosing an avatar does
        // not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_MEDIA_IMAGES);
        AppHost.click(account.findViewById(R.id.face_vi));
        AppHost.click(ProfileSteps.popup().getContentView().findViewById(R.id.album_btn));
        SelectAlbumActivity album = AppHost.next(SelectAlbumActivity.class);
        // The current face_url is captured so the wait below can detect the change.
        String oldFace = ProfileSteps.user(10006).info.optString("face_url");
        // The file name and the extra name clipped_image_path match what the clipping step would
        // hand back to the account screen.
        File clipped = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clipped_image_1.png");
        // A 96×96 PNG in one color, whose center pixel is checked on Home later.
        byte[] png = OssServer.placeholderPng(96, 96, 0x2266CC);
        Files.write(clipped.toPath(), png);
        // Robolectric does not deliver activity results, so the album's OK result is handed to the
        // account screen by hand.
        shadowOf(account).receiveResult(album.getIntent(), Activity.RESULT_OK,
                new Intent().putExtra("clipped_image_path", clipped.getPath()));

        AppHost.await("face saved", () -> !oldFace.equals(ProfileSteps.user(10006).info.optString("face_url")));
        String key = ProfileSteps.user(10006).info.optString("face_url");
        // The key includes the user id, so the stored object name identifies user 10006.
        assertTrue(key, key.startsWith("image/user_face/UserFace_10006_"));
        // The uploaded bytes must equal the written PNG exactly.
        assertArrayEquals(png, AppHost.oss.get("qaapp", key));
        ImageView face = AppHost.tab(main, 4).findViewById(R.id.face_iv);
        // Samples the center pixel (48, 48) and masks off alpha, so only the RGB value is compared
        // with the color written.
        AppHost.await("face shown", () -> face.getDrawable() instanceof BitmapDrawable
                && (((BitmapDrawable) face.getDrawable()).getBitmap().getPixel(48, 48) & 0xFFFFFF) == 0x2266CC);
    }

    // Rule: ModifyNicknameActivity refuses an empty nickname and sends nothing.
    @Test
    public void emptyNicknameRefused() throws Exception {
        openAccount();
        AppHost.click(account.findViewById(R.id.nickname_vi));
        ModifyNicknameActivity edit = AppHost.next(ModifyNicknameActivity.class);
        // The hit count is taken before the attempt, so the comparison below proves no new request
        // was made.
        int sent = AppHost.server.hits("/user/modify_nickname");
        String nickname = ProfileSteps.user(10006).info.getString("nickname");
        ProfileSteps.type(edit.findViewById(R.id.input_content_layout), "");
        AppHost.click(edit.findViewById(R.id.confirm_tv));
        // Gives any request the app might send time to arrive before the counts are compared.
        AppHost.settle(500);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        // A refused nickname keeps the edit screen open.
        assertFalse(edit.isFinishing());
        assertEquals(sent, AppHost.server.hits("/user/modify_nickname"));
        assertEquals(nickname, ProfileSteps.user(10006).info.getString("nickname"));
    }

    /**
     * Signs in as user 10006 and opens the account center through the settings row on Home.
     */
    private void openAccount() throws Exception {
        main = AppHost.signIn("13800000006");
        AppHost.click(AppHost.tab(main, 4).findViewById(R.id.settings_ll));
        account = AppHost.next(AccountActivity.class);
    }

    private void editText(int row, Class<? extends Activity> screen, String value) {
        AppHost.click(account.findViewById(row));
        Activity edit = AppHost.next(screen);
        ProfileSteps.type(edit.findViewById(R.id.input_content_layout), value);
        submit(edit);
    }

    private void pick(int row, Class<? extends Activity> screen, String option) {
        AppHost.click(account.findViewById(row));
        Activity edit = AppHost.next(screen);
        ProfileSteps.tap(edit.getWindow().getDecorView(), option);
        submit(edit);
    }

    /**
     * Every edit screen asks for confirmation in a popup after its confirm button is pressed; the
     * screen finishes only once the save succeeds.
     */
    private static void submit(Activity edit) {
        AppHost.click(edit.findViewById(R.id.confirm_tv));
        ProfileSteps.confirm();
        AppHost.await(edit.getClass().getSimpleName() + " saved", edit::isFinishing);
    }
}
