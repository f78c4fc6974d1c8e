/*
 * Screen that shows the installed version, the latest release notes and a button to fetch or
 * install the newer APK, with all of it read from the VersionProvider singleton. initView decides
 * what the button does: it is hidden when needsUpdate is false, it installs when a file already
 * exists at the path ApkDownloader computes, and otherwise it downloads. A download click starts
 * VersionService and locks the button. The overridden download callbacks unlock it, switch it to
 * install on success or back to download on failure, and then pass the call on to the superclass.
 */
package com.fenlavik.qaapp.version;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.oss.download.ApkDownloader;
import com.fenlavik.qaapp.utils.file.FileUtil;

public class VersionActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;
    private TextView mVersionTv;
    private TextView mVersionInfoTitleTv;
    private TextView mVersionInfoTv;
    private Button mDownloadBtn;
    private VersionProvider mVersionProvider = VersionProvider.getInstance();
    /**
     * Guards against starting the service twice. A click sets it, and either download callback
     * clears it.
     */
    private boolean mDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        // When the inherited mFinishUponRecycled flag is set, view setup is skipped, so no lookups
        // or button wiring happen for this instance.
        if (mFinishUponRecycled) {
            return;
        }
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.setTitle("版本信息");
        mCustomTitleBar.enableBack();
        mVersionTv = findViewById(R.id.version_tv);
        String versionStr = "当前版本：" + mVersionProvider.getCurrentVersionName();
        mVersionTv.setText(versionStr);
        mVersionInfoTitleTv = findViewById(R.id.version_info_title_tv);
        // The latest version name appears in the title only when the current and latest names
        // differ.
        String versionInfoTitle = mVersionProvider.needsUpdate() ? "新版本" + mVersionProvider.getLatestVersionName() + "信息:" : "版本信息:";
        mVersionInfoTitleTv.setText(versionInfoTitle);
        mVersionInfoTv = findViewById(R.id.version_info_tv);
        String versionInfo = mVersionProvider.getLatestVersionInfo();
        // Null or empty notes hide the label instead of showing it blank.
        if (TextUtils.isEmpty(versionInfo)) {
            mVersionInfoTv.setVisibility(View.GONE);
        } else {
            mVersionInfoTv.setVisibility(View.VISIBLE);
            mVersionInfoTv.setText(versionInfo);
        }

        mDownloadBtn = findViewById(R.id.download_btn);
        if (!mVersionProvider.needsUpdate()) {
            mDownloadBtn.setVisibility(View.GONE);
        } else {
            // This downloader is built with a null callback and never run. It is used only to
            // compute where the APK would be stored.
            ApkDownloader apkDownloader = new ApkDownloader(null, mVersionProvider.getLatestApkUrl());
            mApkFilepath = apkDownloader.getLocalPath();
            if (FileUtil.checkExists(mApkFilepath)) {
                click2Install();
            } else {
                click2Download();
            }
        }
    }

    @Override
    public void onApkDownloadSucc(String apkFilePath, boolean lowMemory) {
        mDownloadBtn.setClickable(true);
        mDownloading = false;
        // The button is re-enabled and switched to install before the superclass handler runs.
        click2Install();
        super.onApkDownloadSucc(apkFilePath, lowMemory);
    }

    @Override
    public void onApkDownloadProgress(long downloadSize, long total) {
        displayDownloadProgress(downloadSize, total);
        super.onApkDownloadProgress(downloadSize, total);
    }

    @Override
    public void onApkDownloadFail() {
        mDownloadBtn.setClickable(true);
        mDownloading = false;
        // After a failure the button offers download again, so the user can retry.
        click2Download();
        super.onApkDownloadFail();
    }

    private void displayDownloadProgress(long downloadSize, long total) {
    }

    private void click2Install() {
        mDownloadBtn.setText("安装最新版本");
        mDownloadBtn.setOnClickListener(v -> {
            // An install click calls onApkDownloadSucc with the stored path and lowMemory set to
            // false, so it takes the same route as a finished download: the button is reset, then
            // the superclass handler runs.
            onApkDownloadSucc(mApkFilepath, false);
        });
    }

    private void click2Download() {
        mDownloadBtn.setText("下载最新版本");
        mDownloadBtn.setOnClickListener(v -> {
            if (!mDownloading) {
                // The flag is checked again inside the lock, so only one click that gets this far
                // starts the service.
                synchronized (VersionActivity.class) {
                    if (!mDownloading) {
                        mDownloadBtn.setClickable(false);
                        mDownloading = true;
                        mDownloadBtn.setText("正在下载，可在通知栏查看进度");
                        // The download runs in VersionService, and the button stays unclickable
                        // until a download callback arrives.
                        startService(new Intent(IApplication.getInstance(), VersionService.class));
                    }
                }
            }
        });
    }
}
