/*
 * Shows one progress notification for an APK download and updates it from the download callbacks.
 * start gets the NotificationManager, builds the notification (on API 26 and later through a
 * "Rabbit" channel with its sound turned off), posts it at 0% and runs an ApkDownloader that is
 * given this object. The progress, success and failure methods all reuse the builder and manager
 * that start assigns, so they depend on start having got past its null check.
 */
package com.fenlavik.qaapp.version;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.oss.download.ApkDownloader;

public class ApkDownloadNotification {
    /**
     * A fixed id, so every notify call replaces the same notification instead of adding a new one.
     */
    private final int mNotifyId = 999;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * The last whole percentage shown. It starts at -1 so that the first progress callback, even
     * at 0%, posts an update.
     */
    private int mLastProgress = -1;
    private final static String mAppName = "回答";

    public ApkDownloadNotification() {
    }

    public void start(Context context,
                      String apkUrl) {
        if (null == (mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE))) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("Rabbit", "Rabbit", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(context.getApplicationContext(), "Rabbit");
        } else {
            mBuilder = new NotificationCompat.Builder(context.getApplicationContext(), "");
            mBuilder.setPriority(4);
        }
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // Later progress updates to this notification replace it without sounding or vibrating
        // again.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setContentTitle(mAppName + "(0%)");
        mBuilder.setContentText("正在下载，请稍后......");
        mNotificationManager.notify(mNotifyId, mBuilder.build());
        new ApkDownloader(this, apkUrl).run();
    }

    public void onApkDownloadProgress(long downloadSize, long total) {
        // The bar's max and current values are total and downloadSize narrowed to int.
        mBuilder.setProgress(Long.valueOf(total).intValue(), Long.valueOf(downloadSize).intValue(), false);
        // For example, 512000 of 2048000 bytes gives 25.0, which becomes 25. When total is 0, the
        // float division gives Infinity, which casts to Integer.MAX_VALUE, or NaN for 0/0, which
        // casts to 0.
        int progress = (int) (downloadSize * 100.0f / (total * 1.0f));
        String progressStr = "";
        // The notification is reposted only when the percentage rises, so it changes at most once
        // per percentage point and not once per chunk.
        if (progress > mLastProgress) {
            progressStr = progress + "%";
            mBuilder.setContentTitle(mAppName + "(" + progressStr + ")");
            mNotificationManager.notify(mNotifyId, mBuilder.build());
            mLastProgress = progress;
        }
    }

    public void onApkDownloadSucc() {
        mBuilder.setContentTitle(mAppName);
        mBuilder.setContentText("下载完毕");
        mNotificationManager.notify(mNotifyId, mBuilder.build());
        // cancelAll runs right after the final notify, so it removes that notification along with
        // any others this app has posted.
        mNotificationManager.cancelAll();
    }

    public void onApkDownloadFail() {
        mBuilder.setContentTitle(mAppName);
        mBuilder.setContentText("下载失败");
        mNotificationManager.notify(mNotifyId, mBuilder.build());
        mNotificationManager.cancelAll();
    }
}
