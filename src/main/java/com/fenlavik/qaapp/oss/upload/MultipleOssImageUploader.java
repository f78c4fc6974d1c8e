/*
 * Uploads a list of images one at a time, folding their callbacks into a single batch listener.
 * The constructor pairs uploadPaths[i] with rawImageOssKeys[i] in one OssImageUploader each, and
 * wraps each uploader's callbacks with the image's index and the batch size. run() starts only the
 * first uploader; each success starts the next, so uploads never overlap. A failure starts nothing
 * further, so the chain stops there and onMultipleUploadEnd is not fired. The batch listener is
 * read when each callback fires, so setting it any time before run() is enough.
 */
package com.fenlavik.qaapp.oss.upload;

import com.fenlavik.qaapp.common.IActivity;

import java.util.ArrayList;
import java.util.List;

public class MultipleOssImageUploader {
    private IOnMultipleImageUploadListener mOnMultipleImageUploadListener;

    /**
     * Uploaders in the same order as rawImageOssKeys, so list position equals image index.
     */
    private List<OssImageUploader> mOssImageUploaderList = new ArrayList<>();

    public MultipleOssImageUploader(IActivity activity, List<String> uploadPaths, List<String> rawImageOssKeys) {
        // The loop is driven by the key count, so uploadPaths needs at least as many entries or
        // get(i) throws.
        for (int i = 0; i < rawImageOssKeys.size(); i++) {
            OssImageUploader uploader = new OssImageUploader(activity, uploadPaths.get(i), rawImageOssKeys.get(i));
            uploader.setImageUploadListener(new OssImageUploader.IImageUploadListener() {
                @Override
                public void onImageUploadStart() {
                    // The index is the first position of this uploader's key, so keys must be
                    // distinct for it to match the list position. Only index 0 reports start, so a
                    // batch of 3 fires onMultipleUploadStart(3) once.
                    int index = rawImageOssKeys.indexOf(uploader.getOssKey());
                    if (index == 0 && mOnMultipleImageUploadListener != null) {
                        mOnMultipleImageUploadListener.onMultipleUploadStart(rawImageOssKeys.size());
                    }
                }

                @Override
                public void onImageUploadSuccess(int width, int height) {
                    int index = rawImageOssKeys.indexOf(uploader.getOssKey());
                    if (mOnMultipleImageUploadListener != null) {
                        mOnMultipleImageUploadListener.onMultipleUploadSuccess(index, rawImageOssKeys.size(),
                                uploader.getOssKey(), width, height);
                    }

                    // With 3 keys, success at index 1 runs index 2, and success at index 2 fires
                    // the end callback instead.
                    if (index == rawImageOssKeys.size() - 1) {
                        if (mOnMultipleImageUploadListener != null) {
                            mOnMultipleImageUploadListener.onMultipleUploadEnd();
                        }
                    } else {
                        // The list is complete by now, because callbacks only arrive after the
                        // constructor has returned and run() has been called.
                        mOssImageUploaderList.get(index + 1).run();
                    }
                }

                // No next uploader is started here, so the remaining images are never uploaded.
                @Override
                public void onImageUploadFail() {
                    if (mOnMultipleImageUploadListener != null) {
                        mOnMultipleImageUploadListener.onMultipleUploadFail();
                    }
                }

                @Override
                public void onImageUploadProgress(long currentSize, long totalSize) {
                    int index = rawImageOssKeys.indexOf(uploader.getOssKey());
                    if (mOnMultipleImageUploadListener != null) {
                        mOnMultipleImageUploadListener.onMultipleUploadProgress(index, rawImageOssKeys.size(),
                                currentSize, totalSize);
                    }
                }
            });

            mOssImageUploaderList.add(uploader);
        }
    }

    /**
     * An empty key list leaves the list empty, and then get(0) throws IndexOutOfBoundsException.
     */
    public void run() {
        mOssImageUploaderList.get(0).run();
    }

    /**
     * Returns this so the setter can be chained after the constructor.
     */
    public MultipleOssImageUploader setOnMultipleImageUploadListener(IOnMultipleImageUploadListener listener) {
        mOnMultipleImageUploadListener = listener;
        return this;
    }

    public interface IOnMultipleImageUploadListener {
        void onMultipleUploadStart(int size);

        void onMultipleUploadSuccess(int index, int totalSize, String ossImageKey, int width, int height);

        void onMultipleUploadFail();

        void onMultipleUploadProgress(int index, int totalSize, long currentSize, long totalResSize);

        void onMultipleUploadEnd();
    }
}
