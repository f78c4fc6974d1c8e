/*
 * Uploads one image file under a storage key and forwards the base handler's lifecycle hooks to an
 * optional IImageUploadListener. The image's pixel size is measured once in the constructor and
 * handed to the listener on success. Upload permission comes from mCompressedDone via
 * checkCanUpload.
 */
package com.fenlavik.qaapp.oss.upload;

import android.graphics.BitmapFactory;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.oss.base.OssFileUploadHandler;

public class OssImageUploader extends OssFileUploadHandler {

    private String mUploadPath;
    private int mImageWidth;
    private int mImageHeight;

    /**
     * Returned by checkCanUpload; it starts true, so a new uploader is allowed to upload straight
     * away.
     */
    private boolean mCompressedDone = true;

    public OssImageUploader(IActivity activity, String uploadPath, String ossKey) {
        super(activity, ossKey);

        mUploadPath = uploadPath;

        // With inJustDecodeBounds, decodeFile only reads the header and fills outWidth/outHeight
        // without allocating pixels. If the file cannot be decoded, Android leaves both at -1, and
        // those values reach onImageUploadSuccess.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mUploadPath, options);
        mImageWidth = options.outWidth;
        mImageHeight = options.outHeight;
    }

    private void compress() {
    }

    @Override
    public boolean checkCanUpload() {
        return mCompressedDone;
    }

    @Override
    public String getUploadPath() {
        return mUploadPath;
    }

    @Override
    public void onStart() {
        if (mImageUploadListener != null) {
            mImageUploadListener.onImageUploadStart();
        }
    }

    @Override
    public void onProgress(long currentSize, long totalSize) {
        if (mImageUploadListener != null) {
            mImageUploadListener.onImageUploadProgress(currentSize, totalSize);
        }
    }

    /**
     * Reports the dimensions captured at construction, not anything read back from the upload.
     */
    @Override
    public void onSuccess() {
        if (mImageUploadListener != null) {
            mImageUploadListener.onImageUploadSuccess(mImageWidth, mImageHeight);
        }
    }

    @Override
    public void onError() {
        if (mImageUploadListener != null) {
            mImageUploadListener.onImageUploadFail();
        }
    }

    /**
     * May be null, so every hook checks it before forwarding.
     */
    protected IImageUploadListener mImageUploadListener;

    public OssImageUploader setImageUploadListener(IImageUploadListener imageUploadListener) {
        mImageUploadListener = imageUploadListener;
        return this;
    }

    public interface IImageUploadListener {
        void onImageUploadStart();

        void onImageUploadProgress(long currentSize, long totalSize);

        void onImageUploadSuccess(int width, int height);

        void onImageUploadFail();
    }
}
