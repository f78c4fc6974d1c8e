/*
 * Walks the album picker from the teaching-material publish form and checks the order, limit and
 * colours of the photos handed back. openAlbum() seeds the gallery, opens the album and keeps the
 * publish form in mPublish, which each test reads after the album's result is delivered to it.
 * assertPhoto() compares a returned file's centre pixel with the colour the photo was made from.
 */
package com.fenlavik.qaapp.image.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.commerce.teaching_material.ManageTeachingMaterialActivity;
import com.fenlavik.qaapp.commerce.teaching_material.PublishTeachingMaterialActivity;
import com.fenlavik.qaapp.image.ImageSteps;
import com.fenlavik.qaapp.image.select.view.SelectSquareImageListLayout;
import com.fenlavik.qaapp.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Picking images from the gallery (job 43) on the publish screen of teaching materials. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumJobsTest {

    /**
     * Set by openAlbum() and null until it runs; both tests read it after delivering the album
     * result.
     */
    private PublishTeachingMaterialActivity mPublish;

    private SelectAlbumActivity openAlbum(int... photos) throws Exception {
        MainActivity main = AppHost.signIn("13800000001");
        // The gallery and permissions are prepared before the album opens, so the album finds the
        // photos when it loads.
        ImageSteps.gallery(photos);
        ImageSteps.grantImagePermissions();
        AppHost.click(AppHost.tab(main, 4).findViewById(R.id.material_layout).findViewById(R.id.root_rl));
        ManageTeachingMaterialActivity manage = AppHost.next(ManageTeachingMaterialActivity.class);
        AppHost.click(manage.findViewById(R.id.confirm_tv));
        mPublish = AppHost.next(PublishTeachingMaterialActivity.class);
        AppHost.click(mPublish.findViewById(R.id.image_layout).findViewById(R.id.add_ib));
        AppHost.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.album_btn));
        SelectAlbumActivity album = AppHost.next(SelectAlbumActivity.class);
        RecyclerView grid = album.findViewById(R.id.image_rv);
        // One grid child per photo shows that the media query has finished and every cell is laid
        // out for the clicks that follow.
        AppHost.await("gallery shown", () -> grid.getChildCount() == photos.length);
        return album;
    }

    // Job 43: the gallery's photos show newest first; preview one, swipe to the next, tick both, confirm; the publish screen gets them in order
    // and saves one from its own preview.
    @Test
    public void pickPreviewTickAndConfirm() throws Exception {
        // Photos are inserted in this order and shown newest first, so grid position 0 holds
        // 0x3333CC and position 1 holds 0x33CC33.
        SelectAlbumActivity album = openAlbum(0xCC3333, 0x33CC33, 0x3333CC);
        RecyclerView grid = album.findViewById(R.id.image_rv);
        AppHost.click(grid.getChildAt(0).findViewById(R.id.image_iv));
        PreviewAlbumActivity preview = AppHost.next(PreviewAlbumActivity.class);
        AppHost.click(preview.findViewById(R.id.ticker_vi));
        ((ViewPager) preview.findViewById(R.id.view_pager)).setCurrentItem(1);
        AppHost.settle(300);
        AppHost.click(preview.findViewById(R.id.ticker_vi));
        assertEquals("2/3", ((TextView) preview.findViewById(R.id.index_tv)).getText().toString());
        assertEquals("确认(2/9)", ((TextView) preview.findViewById(R.id.confirm_tv)).getText().toString());
        AppHost.click(preview.findViewById(R.id.confirm_tv));
        // Results travel back step by step: from the preview to the album, then from the album to
        // the publish form.
        AppHost.deliverResult(preview, album);
        AppHost.deliverResult(album, mPublish);

        List<String> picked = ((SelectSquareImageListLayout) mPublish.findViewById(R.id.image_layout)).getSelectedImagePaths();
        assertEquals(2, picked.size());
        // Paths come back in ticking order, so the newest photo, ticked first, is first.
        assertPhoto(0x3333CC, picked.get(0));
        assertPhoto(0x33CC33, picked.get(1));

        // The publish screen previews a picked photo plainly and saves it to the gallery.
        AppHost.click(mPublish.findViewById(R.id.image_layout).findViewById(R.id.image_iv));
        PreviewAlbumActivity shown = AppHost.next(PreviewAlbumActivity.class);
        AppHost.click(shown.findViewById(R.id.aiv_download));
        assertEquals("保存成功，请到相册查看", ShadowToast.getTextOfLatestToast());
    }

    // Rule: no more images can be ticked than max_image_number (9 here); the tenth is refused with a toast.
    @Test
    public void albumRefusesMoreThanMaxImageNumber() throws Exception {
        SelectAlbumActivity album = openAlbum(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        RecyclerView grid = album.findViewById(R.id.image_rv);
        // All ten cells are ticked; the tenth tap is refused, so nine stay ticked.
        for (int i = 0; i < 10; i++) AppHost.click(grid.getChildAt(i).findViewById(R.id.ticker_vi));
        assertEquals("选择图片不得超过9张", ShadowToast.getTextOfLatestToast());
        assertEquals("确认(9/9)", ((TextView) album.findViewById(R.id.confirm_tv)).getText().toString());
        AppHost.click(album.findViewById(R.id.confirm_tv));
        AppHost.deliverResult(album, mPublish);
        assertEquals(9, ((SelectSquareImageListLayout) mPublish.findViewById(R.id.image_layout)).getSelectedImagePaths().size());
    }

    /** The photo's colour, as far as the JPEG re-encoding keeps it. */
    private static void assertPhoto(int rgb, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Shifts 0, 8 and 16 select blue, green and red, and alpha is not compared. For 0x3333CC,
        // the blue byte 0xCC (204) passes for any decoded value from 197 to 211.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(path, Math.abs((pixel >> shift & 0xFF) - (rgb >> shift & 0xFF)) < 8);
        }
    }
}
