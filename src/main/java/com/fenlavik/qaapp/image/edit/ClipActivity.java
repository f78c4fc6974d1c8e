/*
 * Lets the user crop one image given by file path, then returns the cropped PNG's path to the
 * caller. onCreate reads the raw path and the crop type from the Intent. initView then decodes the
 * file on the UI thread, shows a spinning overlay, and compresses the image on a worker thread
 * into a timestamped temp PNG whose bitmap goes to the ClipView. Saving writes the ClipView
 * extraction to a second temp PNG and media-scans it. mCompressedBitmap is written by the worker
 * thread, shown by the UI and recycled in onDestroy.
 */
package com.fenlavik.qaapp.image.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.load.UncommonLoadingLayout;
import com.fenlavik.qaapp.image.edit.widget.ClipView;
import com.fenlavik.qaapp.oss.upload.util.NativeUtil;
import com.fenlavik.qaapp.utils.AnimationUtil;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.Constants;
import com.fenlavik.qaapp.utils.file.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片裁剪界面
 */
public class ClipActivity extends IActivity {


    //*************************************************************************************************
    // static
    //*************************************************************************************************
    private static final int BOTTOM_ALPHA = 200;
    /**
     * 头像固定比例(1:1)裁剪横向比例
     */
    public static final int CLIP_FACE_ASPECT_X = 1;
    /**
     * 头像固定比例(1:1)裁剪纵向比例
     */
    public static final int CLIP_FACE_ASPECT_Y = 1;
    /**
     * 封面固定比例(16:9)裁剪横向比例
     */
    public static final int CLIP_COVER_ASPECT_X = 16;
    /**
     * 封面固定比例(16:9)裁剪纵向比例
     */
    public static final int CLIP_COVER_ASPECT_Y = 9;

    //*************************************************************************************************
    // variable
    //*************************************************************************************************
    /**
     * 图片原始路径
     */
    private String mRawImagePath;
    /**
     * 由原始图片压缩后的临时图片路径
     */
    private String mCompressedPath;
    /**
     * 由原始路径压缩得到的图片
     */
    private Bitmap mCompressedBitmap;
    /**
     * 图片裁剪类型
     */
    private int mImageType;

    /**
     * Receives the compressed bitmap once loading ends, and supplies the cropped extraction when
     * saving.
     */
    private ClipView mClipVi;

    /**
     * Overlay that covers the screen while the image loads, or stays up with the failure text when
     * decoding fails.
     */
    private LinearLayout mFailLl;
    private ImageView mLoadingIv;
    private TextView mLoadingTv;
    private Animation mRotateAnim;
    /**
     * Guards startRotate against restarting the spinner. endRotate clears it and drops
     * mRotateAnim, so the next start builds a fresh animation.
     */
    private boolean mRotating;

    /**
     * The bottom bar, its two buttons and mLoadingLayout are looked up only when the raw file
     * decodes to a bitmap.
     */
    private LinearLayout mClipLl;
    private TextView mClipRevertTv;
    private TextView mClipSaveTv;
    /**
     * Shown while the cropped PNG is written and scanned.
     */
    private UncommonLoadingLayout mLoadingLayout;


    //*************************************************************************************************
    // override
    //*************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip);

        // When the inherited mFinishUponRecycled flag is set, setup stops here: no extras are read
        // and no views are initialised.
        if (mFinishUponRecycled) {
            return;
        }

        // 图片路径
        mRawImagePath = getIntent().getStringExtra("raw_image_path");
        // 图片裁剪类型 - 1:头像；2:封面
        mImageType = getIntent().getIntExtra("image_type", 1);

        // initView depends on mRawImagePath and mImageType, so it must run after both are read. A
        // missing image_type extra defaults to 1, the square crop.
        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mFailLl = findViewById(R.id.fail_ll);
        // The empty listener still consumes the taps, so touches on the overlay never reach the
        // ClipView underneath.
        mFailLl.setOnClickListener(v -> {
            // 拦截点击事件
        });
        mLoadingIv = findViewById(R.id.loading_iv);
        mLoadingTv = findViewById(R.id.loading_tv);

        mClipVi = findViewById(R.id.clip_vi);
        // Type 1 locks the frame to 1:1 and type 2 locks it to 16:9. Any other value leaves the
        // ClipView in whatever aspect mode it has by default.
        if (mImageType == 1) {
            mClipVi.setFixedAspectMode(true);
            mClipVi.setAspect(CLIP_FACE_ASPECT_X, CLIP_FACE_ASPECT_Y);
        }
        if (mImageType == 2) {
            mClipVi.setFixedAspectMode(true);
            mClipVi.setAspect(CLIP_COVER_ASPECT_X, CLIP_COVER_ASPECT_Y);
        }
        // Touching empty space in the crop view toggles the bottom action bar.
        mClipVi.setOnEmptySpaceTouchDownListener(this::animateInOrOutClipLayout);

        // The full-size decode happens on the UI thread. A null result leaves the overlay up with
        // the failure text and no spinner, and no action bar is set up.
        Bitmap rawBitmap = BitmapFactory.decodeFile(mRawImagePath);
        if (rawBitmap == null) {
            mFailLl.setVisibility(View.VISIBLE);
            mLoadingIv.setVisibility(View.GONE);
            mLoadingTv.setVisibility(View.VISIBLE);
            mLoadingTv.setText("图片加载失败，请重新选择");
        } else {
            mFailLl.setVisibility(View.VISIBLE);
            mLoadingIv.setVisibility(View.VISIBLE);
            startRotate();
            mLoadingTv.setVisibility(View.VISIBLE);
            mLoadingTv.setText("正在加载图片");

            mClipLl = findViewById(R.id.clip_ll);
            // 200 out of 255 makes the bar background about 78% opaque.
            mClipLl.getBackground().setAlpha(BOTTOM_ALPHA);
            mClipLl.setTag(1);
            mClipRevertTv = findViewById(R.id.clip_revert_tv);
            mClipRevertTv.setOnClickListener(v -> {
                // While the inherited mNetworkLoading flag is set, revert and save taps are
                // ignored.
                if (mNetworkLoading) {
                    return;
                }

                cancelClip();
            });
            mClipSaveTv = findViewById(R.id.clip_save_tv);
            mClipSaveTv.setOnClickListener(v -> {
                if (mNetworkLoading) {
                    return;
                }

                saveClip();
            });
            mLoadingLayout = findViewById(R.id.loading_layout);

            new Thread(() -> {
                mCompressedPath = Constants.TEMP_IMAGE_DIR + File.separator + System.currentTimeMillis() + "_clip_compressed.png";
                // The compressed bitmap is kept in a field because it stays on screen until
                // onDestroy recycles it.
                mCompressedBitmap = NativeUtil.compressBitmapWithoutRecycle(rawBitmap, mCompressedPath);

                // The view updates are handed to BackgroundTasks with a 100 ms delay instead of
                // running on this worker thread. rawBitmap is recycled only after the crop view
                // shows the compressed copy, and the isRecycled check allows for it having been
                // recycled already.
                BackgroundTasks.getInstance().postDelayed(() -> {
                            mFailLl.setVisibility(View.GONE);
                            endRotate();
                            mLoadingIv.setVisibility(View.GONE);
                            mClipVi.setImageBitmap(mCompressedBitmap);

                            if (!rawBitmap.isRecycled()) {
                                rawBitmap.recycle();
                            }
                        },
                        100L);
            }).start();
        }
    }

    @Override
    protected boolean isDarkStatusBar() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycled only once the screen is gone, so the clip view never draws a recycled bitmap.
        if (mCompressedBitmap != null && !mCompressedBitmap.isRecycled()) {
            mCompressedBitmap.recycle();
        }
    }


    //*************************************************************************************************
    // private method
    //*************************************************************************************************


    /**
     * 弹出或收起裁剪按钮布局
     */
    private void animateInOrOutClipLayout() {
        AnimationUtil.animateBottom(mClipLl, View.GONE);
    }

    /**
     * 取消裁剪
     */
    private void cancelClip() {
        // No setResult is made, so the caller receives the default RESULT_CANCELED.
        finish();
    }

    /**
     * 保存裁剪结果
     */
    private void saveClip() {
        // 获取裁剪的结果图片
        Bitmap clippedBitmap = mClipVi.getExtraction();

        // The file name uses the current millisecond time, so saves made at different moments
        // write separate files.
        String clippedFilePath = Constants.TEMP_IMAGE_DIR + File.separator + "clipped_image_" + System.currentTimeMillis() + ".png";
        boolean success = FileUtil.createFileIfNotExists(clippedFilePath);
        // If the file cannot be created, the method returns without an animation or a result.
        if (success) {
            // 开始保存动画
            startClipSavingAnimation();

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(clippedFilePath);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                // 将裁剪结果图片保存到一个指定的路径
                clippedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutputStream);

                bufferedOutputStream.flush();
                // The stream is closed before scanning, so the file is complete when the media
                // scanner reads it.
                bufferedOutputStream.close();

                // The scan callback is where the path is returned with RESULT_OK and the screen
                // closes; the compressed bitmap is recycled in onDestroy. This callback can arrive
                // off the UI thread, which is why the animation helpers post through runOnUiThread.
                MediaScannerConnection.scanFile(this, new String[]{clippedFilePath},
                        new String[]{".png"}, (path, uri) -> {
                            // 停止保存动画
                            endClipSavingAnimating();

                            // 将裁剪后的图片路径通过 Intent 参数回调给编辑图片界面
                            Intent intent = new Intent();
                            intent.putExtra("clipped_image_path", clippedFilePath);
                            setResult(Activity.RESULT_OK, intent);

                            // 关闭当前界面
                            finish();
                        });
            } catch (IOException e) {
                // 停止保存动画
                endClipSavingAnimating();
            }
        }
    }

    /**
     * 开始保存裁剪图片动画
     */
    private void startClipSavingAnimation() {
        // runOnUiThread runs the block at once when called from the UI thread, as saveClip does,
        // and posts it otherwise.
        runOnUiThread(() -> {
            mLoadingLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.startAnimate();
        });
    }

    /**
     * 结束保存裁剪图片动画
     */
    private void endClipSavingAnimating() {
        runOnUiThread(() -> {
            mLoadingLayout.setVisibility(View.GONE);
            mLoadingLayout.endAnimate();
        });
    }

    /**
     * 开始加载旋转动画
     */
    public void startRotate() {
        // Calls made while the spinner is already turning are ignored, so the animation does not
        // jump back to 0 degrees.
        if (mRotating) {
            return;
        }

        if (mRotateAnim == null) {
            // One full turn about the view's centre (pivot at 0.5 of width and height) every 1000
            // ms, repeated forever at constant speed.
            mRotateAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            mRotateAnim.setDuration(1_000);
            mRotateAnim.setRepeatCount(Animation.INFINITE);
            mRotateAnim.setInterpolator(new LinearInterpolator());
            mRotateAnim.setFillAfter(true);
        }

        mLoadingIv.startAnimation(mRotateAnim);

        mRotating = true;
    }

    /**
     * 结束加载旋转动画
     */
    public void endRotate() {
        // Cancelling alone would leave the last frame drawn because of setFillAfter, so the
        // animation is cleared and the view is invalidated.
        if (mRotateAnim != null) {
            mRotateAnim.cancel();
        }
        mLoadingIv.clearAnimation();
        mLoadingIv.invalidate();
        mRotateAnim = null;

        mRotating = false;
    }
}
