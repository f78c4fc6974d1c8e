/*
 * Downloads an image from the OSS image directory into an ImageView, with chainable options that
 * choose how GlideEngine draws it. Callers set options, then call applyImageIv, which tags the
 * view with the local path and shows the default drawable. When the download succeeds and the
 * view's tag still equals that path, onSuccess clears the tag and picks one GlideEngine loader
 * from the flags. On failure a still-matching view gets the default drawable again. The optional
 * listener hears every event whether or not a view is bound.
 */
package com.fenlavik.qaapp.oss.download;

import android.widget.ImageView;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.image.glide.GlideEngine;
import com.fenlavik.qaapp.oss.base.OssFileDownloadHandler;
import com.fenlavik.qaapp.utils.Constants;

public class ViewImageDownloader extends OssFileDownloadHandler {

    protected boolean mUseCircle;

    protected boolean mUseRadius;

    protected int mImageRadius;

    protected boolean mKeepRatio;

    protected boolean mKeepWidth;

    /**
     * Ratio parts set by keepWidth; they count only when both are above zero.
     */
    protected int mRw;

    protected int mRh;

    protected boolean mTopHalf;

    protected boolean mBottomHalf;

    protected boolean mLeftHalf;

    protected boolean mUseGauss;

    /**
     * Shown at bind time and again on failure.
     */
    protected int mDefaultDrawableRes = 0;

    protected ImageView mImageIv;

    private IImageDownloadListener mImageDownloadListener;

    public ViewImageDownloader(IActivity activity, String relativePath) {

        super(activity, relativePath);
    }

    /**
     * imageIv must be non-null. applyDefaultDrawable has to run before this, because the
     * placeholder is read here immediately.
     */
    public ViewImageDownloader applyImageIv(ImageView imageIv) {

        mImageIv = imageIv;

        mImageIv.setTag(mLocalPath);

        mImageIv.setImageResource(mDefaultDrawableRes);

        return this;
    }

    public ViewImageDownloader applyDefaultDrawable(int defaultDrawableRes) {

        mDefaultDrawableRes = defaultDrawableRes;

        return this;
    }

    public ViewImageDownloader useCircle() {

        mUseCircle = true;

        return this;
    }

    /**
     * Turns on the radius path; useCircle still takes precedence in onSuccess if both are set.
     */
    public ViewImageDownloader useRadius(int radius) {

        mImageRadius = radius;

        mUseRadius = true;

        return this;
    }

    /**
     * Clears only the flag; any radius already stored is kept but not read.
     */
    public ViewImageDownloader disableRadius() {

        mUseRadius = false;

        return this;
    }

    public ViewImageDownloader keepRatio() {

        mKeepRatio = true;

        return this;
    }

    /**
     * In onSuccess these values are read only on the radius path and only together with topHalf.
     */
    public ViewImageDownloader keepWidth(int rw, int rh) {

        mKeepWidth = true;

        mRw = rw;

        mRh = rh;

        return this;
    }

    public ViewImageDownloader topHalf() {

        mTopHalf = true;

        return this;
    }

    public ViewImageDownloader bottomHalf() {

        mBottomHalf = true;

        return this;
    }

    public ViewImageDownloader leftHalf() {

        mLeftHalf = true;

        return this;
    }

    public ViewImageDownloader useGauss() {

        mUseGauss = true;

        return this;
    }

    public ViewImageDownloader setImageDownloadListener(IImageDownloadListener imageDownloadListener) {
        mImageDownloadListener = imageDownloadListener;
        return this;
    }

    protected String getOssDir() {

        return Constants.OSS_IMAGE_DIR;
    }

    protected void onStart() {

        if (mImageDownloadListener != null) {
            mImageDownloadListener.onImageDownloadStart();
        }
    }

    /**
     * Flags are checked in the order circle, radius, Gauss, then plain. For example,
     * SystemMessageImageDownloader sets radius, keepRatio and topHalf, so it ends in
     * loadTopHalfCornerImage.
     */
    protected void onSuccess(final String localPath) {

        if (mImageIv != null && localPath.equals(mImageIv.getTag())) {

            // Once the tag is cleared, later results for the same path no longer match, so the
            // view is drawn at most once per binding.
            mImageIv.setTag(null);

            if (mUseCircle) {
                GlideEngine.loadDecoratedCircleImage(mImageIv, localPath);
            }
            else if (mUseRadius) {
                // keepWidth with both parts positive outranks keepRatio; with a zero part the
                // keepRatio or constrained branches are used instead.
                if (mKeepWidth && mRw > 0 && mRh > 0) {
                    if (mTopHalf) {
                        GlideEngine.loadTopHalfKeepWidthCornerImage(mImageIv, localPath,
                                mRw, mRh, mImageRadius, mDefaultDrawableRes);
                    }
                }
                else if (mKeepRatio) {
                    if (mTopHalf) {
                        GlideEngine.loadTopHalfCornerImage(mImageIv, localPath, mImageRadius, mDefaultDrawableRes);
                    }
                    else if (mBottomHalf) {
                        GlideEngine.loadBottomHalfCornerImage(mImageIv, localPath, mImageRadius);
                    }
                    else {
                        GlideEngine.loadCornerImage(mImageIv, localPath, mImageRadius);
                    }
                }
                else {
                    // Without keepRatio or a usable keepWidth, constrained loaders are used,
                    // testing top, bottom, then left half before center crop.
                    if (mTopHalf) {
                        GlideEngine.loadConstrainedTopHalfCornerImage(mImageIv, localPath, mImageRadius);
                    }
                    else if (mBottomHalf) {
                        GlideEngine.loadConstrainedBottomHalfCornerImage(mImageIv, localPath, mImageRadius);
                    }
                    else if (mLeftHalf) {
                        GlideEngine.loadConstrainedLeftHalfCornerImage(mImageIv, localPath, mImageRadius);
                    }
                    else {
                        GlideEngine.loadCenterCropCornerImage(mImageIv, localPath, mImageRadius);
                    }
                }
            }
            else if (mUseGauss) {
                GlideEngine.loadGaussImage(mImageIv, localPath);
            }
            else {
                GlideEngine.loadImage(mImageIv, localPath, mDefaultDrawableRes);
            }
        }

        if (mImageDownloadListener != null) {
            mImageDownloadListener.onImageDownloadSuccess(localPath);
        }
    }

    protected void onError(String localPath) {

        // The tag is not cleared here, so a later matching success can still draw the image.
        if (mImageIv != null && localPath.equals(mImageIv.getTag())) {
            mImageIv.setImageResource(mDefaultDrawableRes);
        }

        if (mImageDownloadListener != null) {
            mImageDownloadListener.onImageDownloadFail(localPath);
        }
    }

    protected void onProgress(final long currentSize, final long totalSize) {

        if (mImageDownloadListener != null) {
            mImageDownloadListener.onImageDownloadProgress(currentSize, totalSize);
        }
    }

    /**
     * Optional observer of the download; each method is called only when a listener was set.
     */
    public interface IImageDownloadListener {

        void onImageDownloadStart();

        void onImageDownloadProgress(final long currentSize, final long totalSize);

        void onImageDownloadSuccess(String localPath);

        void onImageDownloadFail(String localPath);
    }
}
