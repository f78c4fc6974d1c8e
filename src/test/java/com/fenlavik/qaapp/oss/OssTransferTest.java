/*
 * Runs the app's upload and download paths against AppHost.oss and checks that the bytes match at
 * both ends. The avatar test takes a camera photo, clips it, waits for a new face_url key, then
 * saves the downloaded face into the gallery provider. The chat test sends a gallery photo and a
 * held voice recording, then downloads both by key in a reopened chat. uploaded() finds new keys
 * by comparing the bucket with a snapshot taken before the actions.
 */
package com.fenlavik.qaapp.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.chat.ChatSteps;
import com.fenlavik.qaapp.chat.message.base.AudioInfo;
import com.fenlavik.qaapp.image.ImageSteps;
import com.fenlavik.qaapp.image.edit.ClipActivity;
import com.fenlavik.qaapp.image.select.PreviewAlbumActivity;
import com.fenlavik.qaapp.image.select.SelectAlbumActivity;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.oss.download.AudioDownloader;
import com.fenlavik.qaapp.oss.download.impl.MessageImageDownloader;
import com.fenlavik.qaapp.user.account.AccountActivity;
import com.fenlavik.qaapp.utils.MeasureHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** Uploads and downloads through the OSS stand-in: what goes up comes back as the same bytes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ImageSteps.Microphone.class)
public class OssTransferTest {

    // Job 9 upload, jobs 43/45 camera (rc 3, rc 5): the clipped avatar photo goes up (MultipleOssImageUploader), the face preview downloads it and saves the same bytes to the gallery.
    @Test
    public void avatarPhotoGoesUpAndComesBackTheSame() throws Exception {
        MainActivity main = AppHost.signIn("13800000004");
        // The old face url is kept so the test can wait for it to change instead of waiting a
        // fixed time.
        String face = AppHost.server.state.user(10004).info.optString("face_url");
        // An empty gallery still registers the provider, so the later save from the preview is
        // captured by savedByApp().
        ImageSteps.MediaStoreStandIn gallery = ImageSteps.gallery();
        ImageSteps.grantImagePermissions();
        AppHost.click(AppHost.tab(main, 4).findViewById(R.id.introduction_tv));
        AccountActivity account = AppHost.next(AccountActivity.class);
        AppHost.click(account.findViewById(R.id.face_vi));
        AppHost.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.photo_btn));
        ImageSteps.takePhoto(account, 0x3366CC);

        ClipActivity clip = AppHost.next(ClipActivity.class);
        // The wait lasts until the clip screen's failure view is gone; the extra settle lets the
        // photo finish showing before it is saved.
        AppHost.await("photo shown", () -> clip.findViewById(R.id.fail_ll).getVisibility() == View.GONE);
        AppHost.settle(500);
        AppHost.click(clip.findViewById(R.id.clip_save_tv));
        AppHost.deliverResult(clip, account);
        String clipped = shadowOf(clip).getResultIntent().getStringExtra("clipped_image_path");
        // The clipped file must be a PNG under temp_image whose name ends in digits.
        assertTrue(clipped, clipped.matches(".*/temp_image/clipped_image_\\d+\\.png"));

        AppHost.await("face url saved", () -> !face.equals(AppHost.server.state.user(10004).info.optString("face_url")));
        String key = AppHost.server.state.user(10004).info.optString("face_url");
        assertTrue(key, key.startsWith(ImageSteps.keyPrefix(account)));
        // The object under the new key holds exactly the bytes of the clipped file.
        assertArrayEquals(ImageSteps.bytes(clipped), AppHost.oss.get("qaapp", key));

        account.finish();
        AppHost.settle(500);
        AppHost.click(AppHost.tab(main, 4).findViewById(R.id.face_iv));
        PreviewAlbumActivity preview = AppHost.next(PreviewAlbumActivity.class);
        // The long settle gives the preview time to download the face before its save button is
        // tapped.
        AppHost.settle(1000);
        AppHost.click(preview.findViewById(R.id.aiv_download));
        List<byte[]> saved = gallery.savedByApp();
        // Exactly one row carries RELATIVE_PATH, meaning one save by the app, and its file matches
        // the object in the bucket.
        assertEquals(1, saved.size());
        assertArrayEquals(AppHost.oss.get("qaapp", key), saved.get(0));
    }

    // Job 20 mechanics: a chat image (OssImageUploader) and voice (OssAudioUploader) go up; the reopened chat downloads them (MessageImageDownloader, AudioDownloader) as the same bytes.
    @Test
    public void chatImageAndVoiceGoUpAndComeBackTheSame() throws Exception {
        MainActivity main = AppHost.signIn("13800000003");
        // Keys present before the actions are recorded so that uploaded() can ignore them.
        List<String> before = AppHost.oss.keys("qaapp");
        ImageSteps.gallery(0xAA7733);
        ImageSteps.grantImagePermissions();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatActivity chat = ChatSteps.chatFromList(main, AppHost.server.state.user(10002).nickname());
        AppHost.click(chat.findViewById(R.id.aiv_open_panel));
        AppHost.settle(400);
        AppHost.click(chat.findViewById(R.id.layout_1).findViewById(R.id.root_ll));
        SelectAlbumActivity album = AppHost.next(SelectAlbumActivity.class);
        RecyclerView grid = album.findViewById(R.id.image_rv);
        AppHost.await("gallery shown", () -> grid.getChildCount() == 1);
        AppHost.click(grid.getChildAt(0).findViewById(R.id.ticker_vi));
        AppHost.click(album.findViewById(R.id.confirm_tv));
        AppHost.deliverResult(album, chat);
        // The album's result list holds the picked file's path; that file's bytes are what the
        // upload must match.
        String image = ((List<String>) shadowOf(album).getResultIntent().getSerializableExtra("ticked_image_path_list")).get(0);
        String imageKey = uploaded("image/message/Message_10003_", before);

        AppHost.click(chat.findViewById(R.id.audio_iv));
        AppHost.settle(300);
        View recorder = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sound_record_layout);
        // The touch lands at the horizontal centre and half the record layout's height above the
        // screen bottom, which is the middle of that layout when it sits at the bottom.
        float x = MeasureHelper.getInstance().getScreenWidth() / 2f;
        float y = MeasureHelper.getInstance().getScreenHeight() - chat.getResources().getDimensionPixelOffset(R.dimen.h_sound_record_height) / 2f;
        recorder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up are 2000 ms apart in both event time and clock, making a two-second
        // recording; stopping it makes Microphone write VOICE to the output file.
        AppHost.settle(2000);
        recorder.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, x, y, 0));
        String audioKey = uploaded("audio/message/Message_10003_", before);
        assertArrayEquals(ImageSteps.bytes(image), AppHost.oss.get("qaapp", imageKey));
        assertArrayEquals(ImageSteps.Microphone.VOICE, AppHost.oss.get("qaapp", audioKey));

        chat.finish();
        ChatActivity again = ChatSteps.chatFromList(main, AppHost.server.state.user(10002).nickname());
        // Fresh downloaders are built in the reopened chat from the keys alone, and their local
        // paths are polled until both files exist.
        String imageCopy = new MessageImageDownloader(again, imageKey).getLocalPath();
        String audioCopy = new AudioDownloader(again, new AudioInfo(audioKey, "", 0)).getLocalPath();
        AppHost.await("downloads", () -> new File(imageCopy).exists() && new File(audioCopy).exists());
        assertArrayEquals(AppHost.oss.get("qaapp", imageKey), ImageSteps.bytes(imageCopy));
        assertArrayEquals(AppHost.oss.get("qaapp", audioKey), ImageSteps.bytes(audioCopy));
    }


    /** The key of the object the app has put into the bucket under this prefix since the keys "before". */
    private static String uploaded(String prefix, List<String> before) {
        // A one-element array lets the lambda store the found key, since a captured local variable
        // cannot be reassigned.
        String[] key = new String[1];
        AppHost.await("upload under " + prefix, () -> {
            for (String k : AppHost.oss.keys("qaapp")) {
                // If several new keys share the prefix, the last one listed is kept.
                if (k.startsWith(prefix) && !before.contains(k)) key[0] = k;
            }
            return key[0] != null;
        });
        return key[0];
    }
}
