package com.fenlavik.qaapp.version;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.fenlavik.qaapp.utils.ToastUtil;

/**
 * Downloads the latest APK (VersionProvider's URL) with a progress notification. ApkDownloader
 * reports each stage to the notification and to the activity in front, which installs the APK;
 * the service stops itself when the download ends. A start while a download runs is ignored.
 */
public class VersionService extends Service {

    private boolean mDownloading = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeat start during a download returns at once, so only one download runs.
        // START_NOT_STICKY keeps a killed service from being restarted.
        if (mDownloading) {
            return START_NOT_STICKY;
        }
        String apkUrl = VersionProvider.getInstance().getLatestApkUrl();
        if (TextUtils.isEmpty(apkUrl)) {
            ToastUtil.toastShortMessage("下载地址不存在");
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Set before the download starts, so a start that arrives mid-download is ignored.
        mDownloading = true;
        new ApkDownloadNotification() {
            @Override
            public void onApkDownloadSucc() {
                super.onApkDownloadSucc();
                onDownloadEnd();
            }

            @Override
            public void onApkDownloadFail() {
                super.onApkDownloadFail();
                onDownloadEnd();
            }
        }.start(this, apkUrl);
        return START_NOT_STICKY;
    }

    /**
     * Runs on success and on failure alike. Clearing the flag lets a later start download again.
     * stopSelf() with no id stops the service even if newer starts are pending.
     */
    private void onDownloadEnd() {
        mDownloading = false;
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
