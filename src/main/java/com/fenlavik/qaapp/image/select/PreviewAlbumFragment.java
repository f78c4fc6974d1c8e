/*
 * Shows one album image in a zoomable PhotoView, loading a thumbnail first and swapping in a
 * full-size copy once the user pinch-zooms. The image comes from a local path when that file
 * exists; otherwise it comes from a URL download, whose saved path then goes through the same
 * thumbnail step. Scale events schedule displayOrigin on a main-thread handler. initOrigin
 * prepares the full-size file and matrix once, and onUserInvisible goes back to the thumbnail.
 * Taps toggle the host activity's bars, and a navigation label can be shown.
 */
package com.fenlavik.qaapp.image.select;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.github.chrisbanes.photoview.PhotoView;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.IFragment;
import com.fenlavik.qaapp.image.glide.GlideEngine;
import com.fenlavik.qaapp.oss.download.ViewImageDownloader;
import com.fenlavik.qaapp.oss.upload.util.NativeUtil;
import com.fenlavik.qaapp.user.account.AccountActivity;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.Constants;
import com.fenlavik.qaapp.utils.HashUtil;
import com.fenlavik.qaapp.utils.MeasureHelper;

import java.io.File;

@SuppressLint({"ValidFragment", "ClickableViewAccessibility"})
public class PreviewAlbumFragment extends IFragment {

    // This is the only nav mode that gets a label and a click action; any other positive value
    // shows the nav text without setting either.
    public static final int NAV_MODE_MODIFY_FACE = 1;


    private String mImagePath = null;
    private String mImageUrl = null;
    private int mNavMode = 0;
    private PhotoView mPhotoView;
    private TextView mNavTv;

    private ProgressBar mImagePb;

    // Time of the last scale event in ms; -1 means no scale has happened yet, which lets the first
    // event schedule the full-size load.
    private long mLastScaleTime = -1;
    // Static, so the handler and the pending task are shared by every instance of this fragment;
    // initView replaces the handler each time it runs.
    private static Handler mOriginHandler;
    private static Runnable mOriginRunnable;

    // Set once initOrigin has chosen mOriginPath and built the matrix, and never reset, so later
    // zooms reuse the same full-size file.
    private boolean mOriginPrepared = false;
    // True while the full-size drawable is shown; it stops further scheduling and is cleared by
    // displayThumbnail.
    private boolean mDisplayingOrigin = false;
    private Matrix mOriginBitmapMatrix = null;
    private String mOriginPath = null;

    private MeasureHelper mMeasureHelper = MeasureHelper.getInstance();

    // Lets the framework recreate the fragment; the values then come back from the arguments
    // bundle read in onCreate.
    public PreviewAlbumFragment() {
    }

    // Values go into the arguments bundle rather than fields so they survive recreation; onCreate
    // copies them back.
    @SuppressLint("ValidFragment")
    public PreviewAlbumFragment(String imagePath, String imageUrl, int navMode) {
        super();
        Bundle bundle = new Bundle();
        bundle.putString("image_path", imagePath);
        bundle.putString("image_url", imageUrl);
        bundle.putInt("nav_mode", navMode);
        setArguments(bundle);
    }

    public PreviewAlbumFragment(String imagePath, String imageUrl) {
        super();
        Bundle bundle = new Bundle();
        bundle.putString("image_path", imagePath);
        bundle.putString("image_url", imageUrl);
        setArguments(bundle);
    }

    public PreviewAlbumFragment(String imagePath, int navMode) {
        super();
        Bundle bundle = new Bundle();
        bundle.putString("image_path", imagePath);
        bundle.putInt("nav_mode", navMode);
        setArguments(bundle);
    }

    public PreviewAlbumFragment(String imagePath) {
        super();
        Bundle bundle = new Bundle();
        bundle.putString("image_path", imagePath);
        setArguments(bundle);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Keys absent from the bundle give null paths and nav mode 0, which hides the nav
            // text.
            mImagePath = args.getString("image_path");
            mImageUrl = args.getString("image_url");
            mNavMode = args.getInt("nav_mode", 0);
        }
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_preview_album;
    }

    @Override
    protected void initView() {
        super.initView();
        mOriginHandler = new Handler(mActivity.getMainLooper());
        mPhotoView = mBaseView.findViewById(R.id.photo_view);
        // Casts the host to PreviewAlbumActivity, so one tap toggles its title bar and bottom
        // panel together.
        mPhotoView.setOnClickListener(v -> {
            PreviewAlbumActivity activity = (PreviewAlbumActivity) getActivity();
            if (activity != null) {
                activity.animateInOrOutTitleBar();
                activity.animateInOrOutBottom();
            }
        });
        mPhotoView.setOnScaleChangeListener((scaleFactor, focusX, focusY) -> {
            if (mDisplayingOrigin) {
                return;
            }
            long now = System.currentTimeMillis();

            // first scale, or a scale shortly after the previous one: load the origin image
            if (mLastScaleTime < 0 || now - mLastScaleTime < 500) {
                // Each event within 500 ms cancels the pending load and posts a new one, so a
                // continuous pinch keeps deferring it: events at 0, 100 and 200 ms run
                // displayOrigin at 700 ms. An event more than 500 ms after the previous one only
                // updates the timestamp.
                if (mOriginHandler != null && mOriginRunnable != null) {
                    mOriginHandler.removeCallbacks(mOriginRunnable);
                }
                mOriginRunnable = this::displayOrigin;
                if (mOriginHandler != null) {
                    mOriginHandler.postDelayed(mOriginRunnable, 500);
                }
            }

            mLastScaleTime = System.currentTimeMillis();
        });
        mImagePb = mBaseView.findViewById(R.id.image_pb);
        // An existing local file wins; the URL is downloaded only when the path is empty or the
        // file is missing on disk.
        if (!TextUtils.isEmpty(mImagePath) && new File(mImagePath).exists()) {
            displayThumbnail();
        } else if (!TextUtils.isEmpty(mImageUrl)) {
            (new ViewImageDownloader(mActivity, mImageUrl))
                    .setImageDownloadListener(new ViewImageDownloader.IImageDownloadListener() {
                @Override
                public void onImageDownloadStart() {
                    startDownloadImage();
                }

                @Override
                public void onImageDownloadSuccess(String imagePath) {
                    // Posting keeps the path update, the Glide load and the progress-bar change on
                    // the UI thread.
                    BackgroundTasks.getInstance().runOnUiThread(() -> {
                        mImagePath = imagePath;
                        displayThumbnail();
                        endDownloadImage();
                    });

                }

                @Override
                public void onImageDownloadFail(String message) {
                    // On failure only the progress bar is hidden, and nothing is loaded into the
                    // PhotoView.
                    endDownloadImage();
                }

                @Override
                public void onImageDownloadProgress(long progress, long total) {
                }
            }).run();
        }

        mNavTv = mBaseView.findViewById(R.id.nav_tv);
        if (mNavMode > 0) {
            mNavTv.setVisibility(View.VISIBLE);
            if (mNavMode == NAV_MODE_MODIFY_FACE) {
                mNavTv.setText("修改头像");
                mNavTv.setOnClickListener(v -> {
                    Intent intent = new Intent(IApplication.getInstance(), AccountActivity.class);
                    startActivity(intent);
                    // Finishing the host closes the preview once the account screen is started.
                    mActivity.finish();
                });
            }

        } else {
            mNavTv.setVisibility(View.GONE);
        }

    }

    private void displayThumbnail() {
        if (!TextUtils.isEmpty(mImagePath) && new File(mImagePath).exists()) {
            GlideEngine.loadImage(mPhotoView, mImagePath);
            // The flag is cleared only when the file exists, so a missing file leaves it as it
            // was.
            mDisplayingOrigin = false;
        }
    }

    // Runs from the handler 500 ms after the last qualifying scale event; it calls initOrigin on
    // first use, then swaps in the full-size drawable while keeping the current zoom.
    synchronized
    private void displayOrigin() {
        if (TextUtils.isEmpty(mImagePath) || !new File(mImagePath).exists()) {
            return;
        }

        if (!mOriginPrepared) {
            initOrigin();
        }

        // Copies PhotoView's current supplementary zoom-and-pan matrix into the field, so the
        // full-size drawable keeps the zoom the user already has.
        mPhotoView.getSuppMatrix(mOriginBitmapMatrix);

        // Decodes the whole full-size file on the calling thread.
        Drawable drawable = Drawable.createFromPath(mOriginPath);
        mPhotoView.setImageDrawable(drawable);
        mPhotoView.setDisplayMatrix(mOriginBitmapMatrix);

        mDisplayingOrigin = true;
    }

    synchronized
    private void initOrigin() {
        if (mOriginPrepared) return;
        // Large images are recompressed once into a temp PNG named by the file's SHA-256, so later
        // previews of the same image reuse the existing copy.
        if (NativeUtil.needCompress(mImagePath)) {
            String sha256 = HashUtil.getSHA256(mImagePath);
            mOriginPath = Constants.TEMP_IMAGE_DIR + File.separator + "temp_origin_" + sha256 + ".png";
            if (!new File(mOriginPath).exists()) {
                NativeUtil.compressBitmap(BitmapFactory.decodeFile(mImagePath), mOriginPath);
            }
        } else {
            mOriginPath = mImagePath;
        }

        mOriginBitmapMatrix = new Matrix();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mOriginPath, opts);

        float imgWidth = opts.outWidth;
        float imgHeight = opts.outHeight;

        float screenWidth = mMeasureHelper.getScreenWidth();
        float screenHeight = mMeasureHelper.getScreenHeight();

        float screenCenterX = screenWidth / 2;
        float screenCenterY = screenHeight / 2;

        // Centres the image, then scales it by the smaller ratio around the screen centre so it
        // fits inside. Example: a 2000x1000 image on a 1000x2000 screen is translated by (-500,
        // 500), then scaled by min(0.5, 2) = 0.5 to 1000x500, centred.
        float focusX = screenCenterX - imgWidth / 2;
        float focusY = screenCenterY - imgHeight / 2;
        mOriginBitmapMatrix.postTranslate(focusX, focusY);

        float scaleX = screenWidth / imgWidth;
        float scaleY = screenHeight / imgHeight;

        mOriginBitmapMatrix.postScale(Math.min(scaleX, scaleY), Math.min(scaleX, scaleY), screenCenterX, screenCenterY);
        mOriginPrepared = true;
    }

    private void startDownloadImage() {
        mImagePb.setVisibility(View.VISIBLE);
    }

    private void endDownloadImage() {
        // INVISIBLE keeps the bar's layout space, unlike GONE.
        mImagePb.setVisibility(View.INVISIBLE);
    }

    // Rotates by the given degrees relative to the view's current rotation.
    public void rotate(float angle) {
        mPhotoView.setRotationBy(angle);
    }

    /**
     * 页面变为不可见的时候，如果之前有过放大缩小，则还原为缩略图
     */
    public void onUserInvisible() {
        // The prepared origin path and matrix are kept, so a later zoom skips initOrigin.
        BackgroundTasks.getInstance().postDelayed(() -> {
            if (mDisplayingOrigin) {
                displayThumbnail();
            }
        }, 500);
    }
}
