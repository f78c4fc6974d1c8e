/*
 * Drives the image editor and the avatar clipper end to end. Photos come from simulated sources in
 * solid colours: a camera answer, or a PNG written to DCIM. The edit and clip screens run on
 * these, and their results are passed back by hand with AppHost.deliverResult. The checks then
 * read the saved file itself: its name pattern, its pixels, and its bytes. The same bytes must
 * turn up in the publish list, in the qaapp object store under the screen's key prefix, or in the
 * user's face_url. Drawing uses a scripted diagonal touch gesture, and popup buttons are read from
 * the application's latest popup window.
 */
package com.fenlavik.qaapp.image.edit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.chat.ChatSteps;
import com.fenlavik.qaapp.commerce.teaching_material.ManageTeachingMaterialActivity;
import com.fenlavik.qaapp.commerce.teaching_material.PublishTeachingMaterialActivity;
import com.fenlavik.qaapp.image.ImageSteps;
import com.fenlavik.qaapp.image.edit.widget.DrawView;
import com.fenlavik.qaapp.image.select.SelectAlbumActivity;
import com.fenlavik.qaapp.image.select.view.SelectSquareImageListLayout;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.account.AccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Editing (job 44) a photo taken for the publish screen of teaching materials or in a chat, and clipping (job 45) an avatar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditJobsTest {

    /**
     * Set by openEditorOnPhoto. Only editPhotoWithEveryTool reads it, as the target for the
     * editor's result.
     */
    private PublishTeachingMaterialActivity mPublish;

    /**
     * Signs in, goes from tab 4's materials entry through the manage screen's confirm to the
     * publish screen, then chooses add image and then photo. The camera answers with a plain
     * 0x808080 photo.
     */
    private EditActivity openEditorOnPhoto() throws Exception {
        MainActivity main = AppHost.signIn("13800000001");
        ImageSteps.grantImagePermissions();
        AppHost.click(AppHost.tab(main, 4).findViewById(R.id.material_layout).findViewById(R.id.root_rl));
        ManageTeachingMaterialActivity manage = AppHost.next(ManageTeachingMaterialActivity.class);
        AppHost.click(manage.findViewById(R.id.confirm_tv));
        mPublish = AppHost.next(PublishTeachingMaterialActivity.class);
        AppHost.click(mPublish.findViewById(R.id.image_layout).findViewById(R.id.add_ib));
        AppHost.click(popup(R.id.photo_btn));
        return editorOnPhotoTakenIn(mPublish, 0x808080);
    }

    /** The camera answers the screen's request with a photo, which opens in the editor. */
    private static EditActivity editorOnPhotoTakenIn(Activity screen, int rgb) throws Exception {
        // The editor counts as ready once fail_ll is GONE. The extra 300 ms lets layout finish
        // before touches are sent.
        ImageSteps.takePhoto(screen, rgb);
        EditActivity edit = AppHost.next(EditActivity.class);
        AppHost.await("photo shown", () -> edit.findViewById(R.id.fail_ll).getVisibility() == View.GONE);
        AppHost.settle(300);
        return edit;
    }

    // Job 44: a curve, a line, an arrow, a rectangle, a circle, a text and a face sticker; the edited file comes back to the publish screen.
    @Test
    public void editPhotoWithEveryTool() throws Exception {
        EditActivity edit = openEditorOnPhoto();
        DrawView draw = edit.findViewById(R.id.draw_vi);
        AppHost.click(edit.findViewById(R.id.pen_iv));
        AppHost.click(edit.findViewById(R.id.red_rl));
        // One red freehand curve made with the pen.
        drag(draw, 40, 100);
        // Each shape is dragged over its own span, from 60 up to 140 for i=0 and from 150 up to
        // 230 for i=3. The four marks therefore sit apart and each adds its own attachment.
        int[] shapes = {R.id.straight_rl, R.id.arrow_rl, R.id.rect_rl, R.id.circle_rl};
        for (int i = 0; i < shapes.length; i++) {
            AppHost.click(edit.findViewById(shapes[i]));
            drag(draw, 60 + 30 * i, 140 + 30 * i);
        }
        // Settling lets the text input appear before text is typed into text_edt and confirmed.
        AppHost.click(edit.findViewById(R.id.text_iv));
        AppHost.settle(300);
        ((EditText) edit.findViewById(R.id.text_edt)).setText("第一题");
        AppHost.click(edit.findViewById(R.id.confirm_btn));
        AppHost.click(edit.findViewById(R.id.emotion_iv));
        AppHost.settle(300);
        RecyclerView faces = edit.findViewById(R.id.face_rv);
        // Adds the first face sticker in the list.
        AppHost.click(faces.getChildAt(0));
        // Seven attachments: one curve, four shapes, one text and one sticker.
        assertEquals(7, draw.getAttachmentCount());

        AppHost.click(edit.findViewById(R.id.edit_save_tv));
        // The editor's result is handed to the publish screen, which then adds the file to its
        // image list.
        AppHost.deliverResult(edit, mPublish);
        String edited = shadowOf(edit).getResultIntent().getStringExtra("edited_image_path");
        // The editor saves a timestamped PNG under temp_image.
        assertTrue(edited, edited.matches(".*/temp_image/edited_image_\\d+\\.png"));
        List<String> images = ((SelectSquareImageListLayout) mPublish.findViewById(R.id.image_layout)).getSelectedImagePaths();
        // The publish screen holds exactly one image: the edited path.
        assertEquals(List.of(edited), images);
        Bitmap bitmap = BitmapFactory.decodeFile(edited);
        Set<Integer> colours = new HashSet<>();
        // Samples every fourth pixel in both directions. More than three distinct colours shows
        // that the marks reached the saved file over the plain photo.
        for (int x = 0; x < bitmap.getWidth(); x += 4) for (int y = 0; y < bitmap.getHeight(); y += 4) colours.add(bitmap.getPixel(x, y));
        assertTrue("drawn over: " + colours.size(), colours.size() > 3);
    }

    // Rule: undo takes back the latest drawing; with nothing left to undo it closes the editor without a result.
    @Test
    public void undoRemovesLatestDrawingThenCloses() throws Exception {
        EditActivity edit = openEditorOnPhoto();
        DrawView draw = edit.findViewById(R.id.draw_vi);
        AppHost.click(edit.findViewById(R.id.pen_iv));
        // Two separate curves give two attachments to undo.
        drag(draw, 40, 100);
        drag(draw, 80, 160);
        // The first undo removes only the later curve.
        AppHost.click(edit.findViewById(R.id.edit_revert_tv));
        assertEquals(1, draw.getAttachmentCount());
        AppHost.click(edit.findViewById(R.id.edit_revert_tv));
        assertEquals(0, draw.getAttachmentCount());
        // With nothing drawn the editor stays open; only the next undo closes it.
        assertTrue(!edit.isFinishing());
        AppHost.click(edit.findViewById(R.id.edit_revert_tv));
        assertTrue(edit.isFinishing());
        // Closing through undo sets no result, so the code stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    }

    // Job 20 (camera, rc 3 then rc 4): a photo taken in a private chat goes through the editor and is sent; the edited file reaches OSS.
    @Test
    public void chatPhotoIsEditedAndSent() throws Exception {
        MainActivity main = AppHost.signIn("13800000003");
        ImageSteps.grantImagePermissions();
        // Opens the private chat with user 10002 by the nickname shown in the chat list.
        ChatActivity chat = ChatSteps.chatFromList(main, AppHost.server.state.user(10002).nickname());
        AppHost.click(chat.findViewById(R.id.aiv_open_panel));
        // Waits for the panel to open before its layout_2 entry is tapped to take a photo.
        AppHost.settle(400);
        AppHost.click(chat.findViewById(R.id.layout_2).findViewById(R.id.root_ll));
        EditActivity edit = editorOnPhotoTakenIn(chat, 0x3366CC);
        AppHost.click(edit.findViewById(R.id.edit_save_tv));
        // Hands the editor's result to the chat screen, which sends the edited image.
        AppHost.deliverResult(edit, chat);

        String edited = shadowOf(edit).getResultIntent().getStringExtra("edited_image_path");
        byte[] bytes = ImageSteps.bytes(edited);
        String prefix = ImageSteps.keyPrefix(chat);
        // Any key under the chat's prefix must hold exactly the edited file's bytes. This shows
        // the upload used the saved edit.
        AppHost.await("sent image in OSS", () -> AppHost.oss.keys("qaapp").stream()
                .anyMatch(k -> k.startsWith(prefix) && Arrays.equals(bytes, AppHost.oss.get("qaapp", k))));
    }

    // Job 45 (album, rc 7): the avatar row's album picks a photo, ClipActivity cuts a square clipped_image_<ts>.png, which becomes the face.
    @Test
    public void clipAlbumPhotoForAvatar() throws Exception {
        MainActivity main = AppHost.signIn("13800000002");
        // The face before the change, compared later to detect the update.
        String face = AppHost.server.state.user(10002).info.optString("face_url");
        ImageSteps.gallery(0x22AA66);
        // A small photo whose top ten rows are blue: the clip shows whether the frame still starts at its top.
        Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF22AA66);
        int[] blue = new int[120 * 10];
        Arrays.fill(blue, 0xFF3366CC);
        // Uses a 120 px stride at (0,0) with width 120 and height 10, so the 1200 blue pixels fill
        // rows 0 to 9 exactly.
        photo.setPixels(blue, 0, 120, 0, 0, 120, 10);
        // PNG is lossless, so the two colours survive exactly for the pixel checks on the clip.
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IMG_0.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageSteps.grantImagePermissions();
        AppHost.click(AppHost.tab(main, 4).findViewById(R.id.introduction_tv));
        AccountActivity account = AppHost.next(AccountActivity.class);
        AppHost.click(account.findViewById(R.id.face_vi));
        AppHost.click(popup(R.id.album_btn));
        SelectAlbumActivity album = AppHost.next(SelectAlbumActivity.class);
        RecyclerView grid = album.findViewById(R.id.image_rv);
        // The grid must hold exactly one image: the photo written above.
        AppHost.await("gallery shown", () -> grid.getChildCount() == 1);
        AppHost.click(grid.getChildAt(0).findViewById(R.id.ticker_vi));
        // ticker_vi marks the photo and action_tv confirms the choice, which opens the clipper.
        AppHost.click(album.findViewById(R.id.action_tv));
        ClipActivity clip = AppHost.next(ClipActivity.class);
        AppHost.await("photo shown", () -> clip.findViewById(R.id.fail_ll).getVisibility() == View.GONE);
        AppHost.settle(500);
        // The frame's top-left corner, already at the photo's edge, pulled outward stays where it is.
        View frame = clip.findViewById(R.id.clip_vi);
        // The frame side is taken as 0.82 of the clip view's shorter side, centred. For a 400×600
        // view that gives a side of 328 and a corner at (36, 136). The touch lands 12 px outside
        // at (24, 124) and is then dragged 20 px further out.
        float side = 0.82f * Math.min(frame.getWidth(), frame.getHeight());
        float x = (frame.getWidth() - side) / 2 - 12, y = (frame.getHeight() - side) / 2 - 12;
        long down = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x - 20, y - 20, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x - 20, y - 20, 0));
        AppHost.settle(500);
        AppHost.click(clip.findViewById(R.id.clip_save_tv));
        // Results are passed back one step at a time: the clip goes to the album first, then the
        // album's result goes to the account screen.
        AppHost.deliverResult(clip, album);
        AppHost.deliverResult(album, account);

        String clipped = shadowOf(clip).getResultIntent().getStringExtra("clipped_image_path");
        assertTrue(clipped, clipped.matches(".*/temp_image/clipped_image_\\d+\\.png"));
        Bitmap bitmap = BitmapFactory.decodeFile(clipped);
        // The clip must be square.
        assertEquals(bitmap.getWidth(), bitmap.getHeight());
        // Masking with 0xFFFFFF drops alpha, so the centre must be exactly the green photo colour.
        assertEquals(0x22AA66, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF);
        int top = bitmap.getPixel(bitmap.getWidth() / 2, 2);
        // In the low byte blue is 0xCC against green 0x66 for 0x3366CC, but 0x66 against 0xAA for
        // 0x22AA66. So a row-2 pixel passes only if the blue top rows were kept.
        assertTrue("top of the photo kept: " + Integer.toHexString(top), (top & 0xFF) > (top >> 8 & 0xFF));
        // Waits for face_url to change, then checks that the key has the account screen's prefix
        // and holds the clipped file's bytes.
        AppHost.await("face changed", () -> !face.equals(AppHost.server.state.user(10002).info.optString("face_url")));
        String key = AppHost.server.state.user(10002).info.optString("face_url");
        assertTrue(key, key.startsWith(ImageSteps.keyPrefix(account)));
        assertArrayEquals(ImageSteps.bytes(clipped), AppHost.oss.get("qaapp", key));
    }

    private static View popup(int id) {
        // Looks up the id in the content view of the most recently shown popup window.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** A finger drawn diagonally across the editor. */
    private static void drag(View view, float from, float to) {
        // DOWN is at (from, from). Each of five moves, 20 ms apart, puts y at 1.2 times x, and UP
        // comes at 120 ms. For 40 to 100 the x steps are 52, 64, 76, 88 and 100, with y going
        // 62.4, 76.8, 91.2, 105.6 and 120.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, from, 0));
        for (int i = 1; i <= 5; i++) {
            float p = from + (to - from) * i / 5;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, p, p * 1.2f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, to, to * 1.2f, 0));
        // Lets the view finish handling the gesture before the next tool or check.
        AppHost.settle(100);
    }
}
