/*
 * Uploads one audio file from a local path under a storage key, forwarding the base handler's
 * start, progress, success and error hooks to an optional IAudioUploadListener. Nothing gates the
 * upload, and a null listener makes every hook a no-op.
 */
package com.fenlavik.qaapp.oss.upload;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.oss.base.OssFileUploadHandler;

public class OssAudioUploader extends OssFileUploadHandler {

    private String mUploadPath;

    public OssAudioUploader(IActivity activity, String uploadPath, String ossKey) {
        super(activity, ossKey);
        mUploadPath = uploadPath;
    }

    /**
     * Always true, so audio never waits on any preparation step before uploading.
     */
    @Override
    public boolean checkCanUpload() {
        return true;
    }

    @Override
    public String getUploadPath() {
        return mUploadPath;
    }

    @Override
    public void onStart() {
        if (mAudioUploadListener != null) {
            mAudioUploadListener.onAudioUploadStart();
        }
    }

    @Override
    public void onProgress(long currentSize, long totalSize) {
        if (mAudioUploadListener != null) {
            mAudioUploadListener.onAudioUploadProgress(currentSize, totalSize);
        }
    }

    @Override
    public void onSuccess() {
        if (mAudioUploadListener != null) {
            mAudioUploadListener.onAudioUploadSuccess();
        }
    }

    @Override
    public void onError() {
        if (mAudioUploadListener != null) {
            mAudioUploadListener.onAudioUploadFail();
        }
    }

    /**
     * May be null, so every hook checks it before forwarding.
     */
    protected IAudioUploadListener mAudioUploadListener;

    /**
     * Returns this so the setter can be chained after the constructor.
     */
    public OssAudioUploader setAudioUploadListener(IAudioUploadListener audioUploadListener) {
        mAudioUploadListener = audioUploadListener;
        return this;
    }

    public interface IAudioUploadListener {
        void onAudioUploadStart();

        void onAudioUploadProgress(long currentSize, long totalSize);

        void onAudioUploadSuccess();

        void onAudioUploadFail();
    }
}
