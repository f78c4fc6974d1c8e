/*
 * Downloads an audio message file from the OSS audio directory and ties it to an optional play
 * layout and an optional listener. applySoundPlayLayout tags the layout with this download's local
 * path and shows it as unready. When the download ends, the layout is updated only if its tag
 * still equals that path, so a layout rebound to another message is left alone. On success the
 * AudioInfo gets the local path before the layout or listener hears of it.
 */
package com.fenlavik.qaapp.oss.download;

import com.fenlavik.qaapp.chat.message.audio.SoundPlayLayout;
import com.fenlavik.qaapp.chat.message.base.AudioInfo;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.oss.base.OssFileDownloadHandler;
import com.fenlavik.qaapp.utils.Constants;

public class AudioDownloader extends OssFileDownloadHandler {

    protected AudioInfo mAudio;

    protected SoundPlayLayout mSoundPlayLayout;

    private IAudioDownloadListener mAudioDownloadListener;

    public AudioDownloader(IActivity activity, AudioInfo audioInfo) {

        super(activity, audioInfo.getUrl());
        this.mAudio = audioInfo;
    }

    /**
     * soundPlayLayout must be non-null. The tag is the inherited mLocalPath, and onSuccess and
     * onError compare against it to decide whether this layout still belongs to this download.
     */
    public AudioDownloader applySoundPlayLayout(SoundPlayLayout soundPlayLayout) {

        this.mSoundPlayLayout = soundPlayLayout;

        mSoundPlayLayout.setTag(mLocalPath);

        mSoundPlayLayout.onSoundUnready(mAudio);

        return this;
    }

    public AudioDownloader setAudioDownloadListener(IAudioDownloadListener audioDownloadListener) {
        mAudioDownloadListener = audioDownloadListener;
        return this;
    }

    protected String getOssDir() {

        return Constants.OSS_AUDIO_DIR;
    }

    protected void onStart() {

        if (mAudioDownloadListener != null) {
            mAudioDownloadListener.onAudioDownloadStart();
        }
    }

    /**
     * Setting the path first means onSoundReady and the listener both see an AudioInfo pointing at
     * the downloaded file.
     */
    protected void onSuccess(String localPath) {

        //此时需要指定本地地址
        mAudio.setPath(localPath);

        // If a newer binding changed the tag, the layout is skipped, but the listener below is
        // still told.
        if (mSoundPlayLayout != null && mSoundPlayLayout.getTag().equals(localPath)) {
            mSoundPlayLayout.onSoundReady(mAudio);
        }

        if (mAudioDownloadListener != null) {
            mAudioDownloadListener.onAudioDownloadSuccess(localPath);
        }
    }

    protected void onError(String localPath) {

        if (mSoundPlayLayout != null && mSoundPlayLayout.getTag().equals(localPath)) {
            mSoundPlayLayout.onSoundUnready(mAudio);
        }

        if (mAudioDownloadListener != null) {
            mAudioDownloadListener.onAudioDownloadFail(localPath);
        }
    }

    protected void onProgress(final long currentSize, final long totalSize) {

        if (mAudioDownloadListener != null) {
            mAudioDownloadListener.onAudioDownloadProgress(currentSize, totalSize);
        }
    }

    /**
     * Optional observer of the download; each method is called only when a listener was set.
     */
    public interface IAudioDownloadListener {

        void onAudioDownloadStart();

        void onAudioDownloadProgress(final long currentSize, final long totalSize);

        void onAudioDownloadSuccess(String localPath);

        void onAudioDownloadFail(String localPath);
    }
}
