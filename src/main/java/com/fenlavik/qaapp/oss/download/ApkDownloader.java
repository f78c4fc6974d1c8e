/*
 * Downloads an APK from the OSS APK directory and passes each download event to two observers: the
 * optional notification given to the constructor, and whichever activity is current at that moment
 * if it implements IActivity. The start event only shows a short toast. Success, failure and
 * progress each go first to the notification and then to the activity. The activity is looked up
 * on every event and never stored, so an activity opened mid-download still gets the later events.
 */
package com.fenlavik.qaapp.oss.download;

import android.app.Activity;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IActivityManager;
import com.fenlavik.qaapp.oss.base.OssFileDownloadHandler;
import com.fenlavik.qaapp.utils.Constants;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.version.ApkDownloadNotification;

public class ApkDownloader extends OssFileDownloadHandler {

    /**
     * Queried on each callback rather than caching an activity, so the receiver is always the
     * screen showing at that moment.
     */
    private IActivityManager mActivityManager = IActivityManager.getInstance();

    private ApkDownloadNotification mApkDownloadNotification;

    /**
     * The notification may be null; each callback checks it before use.
     */
    public ApkDownloader(ApkDownloadNotification apkDownloadNotification, String url) {

        super(url);
        this.mApkDownloadNotification = apkDownloadNotification;
    }

    protected String getOssDir() {

        return Constants.APK_FILE_DIR;
    }

    protected void onStart() {
        
        ToastUtil.toastShortMessage("开始下载");
    }

    protected void onSuccess(final String filepath) {

        if (mApkDownloadNotification != null) {
            mApkDownloadNotification.onApkDownloadSucc();
        }
        //回调给当前 activity
        Activity activity = mActivityManager.getCurrentActivity();
        // instanceof is false for null, so with no current activity the result reaches only the
        // notification.
        if (activity instanceof IActivity) {
            ((IActivity) activity).onApkDownloadSucc(filepath, true);
        }
    }

    protected void onError(String filepath) {

        if (mApkDownloadNotification != null) {
            mApkDownloadNotification.onApkDownloadFail();
        }
        Activity activity = mActivityManager.getCurrentActivity();
        if (activity instanceof IActivity) {
            ((IActivity) activity).onApkDownloadFail();
        }
    }

    protected void onProgress(final long current, final long total) {

        if (mApkDownloadNotification != null) {

            mApkDownloadNotification.onApkDownloadProgress(current, total);
        }
        Activity activity = mActivityManager.getCurrentActivity();
        if (activity instanceof IActivity) {
            ((IActivity) activity).onApkDownloadProgress(current, total);
        }
    }
}
