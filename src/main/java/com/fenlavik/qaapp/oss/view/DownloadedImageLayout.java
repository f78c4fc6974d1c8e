/*
 * Shows one remote image in a rounded ImageView and, when enabled, overlays an ArcProgressView
 * while it downloads. setImage hands the path to a ViewImageDownloader and reacts to its start,
 * progress, success and fail callbacks. A tap on the image reports the downloader's local path to
 * the click listener.
 */
package com.fenlavik.qaapp.oss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.oss.download.ViewImageDownloader;

public class DownloadedImageLayout extends RelativeLayout {

    private IActivity mActivity;

    private ImageView mIv;
    private ArcProgressView mProgressVi;

    private ViewImageDownloader mViewImageDownloader;

    private String mImagePath;

    private int mRadius;

    /**
     * Set only by useProgress and never cleared; every download callback checks it before touching
     * the progress view.
     */
    private boolean mUserProgress;

    public DownloadedImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DownloadedImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DownloadedImageLayout(Context context) {
        super(context);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.layout_download_image, this);

        // The hosting Context must be an IActivity, or this cast fails.
        mActivity = (IActivity) getContext();

        mIv = (ImageView) findViewById(R.id.iv);
        mIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDownloadedImageClickListener != null) {
                    // Passes the local path saved by the last setImage call, or null if setImage
                    // has not run yet.
                    mOnDownloadedImageClickListener.onImageClick(mImagePath);
                }
            }
        });

        mProgressVi = (ArcProgressView) findViewById(R.id.progress_vi);

        mRadius = mActivity.getResources().getDimensionPixelOffset(R.dimen.h_insert_image_corner_radius);
    }

    //使用进度条，true：显示进度条
    public void useProgress() {
        mUserProgress = true;
    }

    /**
     * Each call builds a fresh downloader with the default drawable, target view and corner
     * radius. The listener leaves the progress view alone unless useProgress was called before
     * this.
     */
    public void setImage(String imagePath) {
        mViewImageDownloader = new ViewImageDownloader(mActivity, imagePath)
                .applyDefaultDrawable(R.drawable.default_image_cornered)
                .applyImageIv(mIv)
                .useRadius(mRadius);

        mViewImageDownloader.setImageDownloadListener(new ViewImageDownloader.IImageDownloadListener() {
            @Override
            public void onImageDownloadStart() {
                if (mUserProgress) {
                    mProgressVi.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onImageDownloadProgress(long current, long total) {
                if (mUserProgress) {
                    // Turns the byte counts into a fraction; for example, 300 of 1200 gives 0.25.
                    mProgressVi.setProgress((float) current / (float) total);
                }
            }

            @Override
            public void onImageDownloadSuccess(String path) {
                if (mUserProgress) {
                    mProgressVi.setVisibility(GONE);
                }
            }

            @Override
            public void onImageDownloadFail(String err) {
                if (mUserProgress) {
                    mProgressVi.setVisibility(GONE);
                }
            }
        });

        // Read before run, so getImagePath and clicks have the local path even while the download
        // is still going.
        mImagePath = mViewImageDownloader.getLocalPath();

        mViewImageDownloader.run();
    }

    public void layoutImage(String imagePath) {
        setImage(imagePath);
    }

    public String getImagePath() {
        return mImagePath;
    }

    public ImageView getIv() {
        return mIv;
    }

    private IOnDownloadedImageClickListener mOnDownloadedImageClickListener;

    public void setOnDownloadedImageClickListener(IOnDownloadedImageClickListener listener) {
        mOnDownloadedImageClickListener = listener;
    }

    public interface IOnDownloadedImageClickListener {
        void onImageClick(String imagePath);
    }
}
