/*
 * Process-wide holder of the installed app's version and the latest release data. getInstance
 * creates the single instance lazily under a class lock and fills in the current version code and
 * name from PackageManager. load later copies the latest release fields from a JSON object.
 * needsUpdate compares only version names, so before load runs it compares the current name with
 * the default latestVersionName.
 */
package com.fenlavik.qaapp.version;

import android.content.pm.PackageInfo;

import com.fenlavik.qaapp.common.IApplication;

import org.json.JSONObject;

public class VersionProvider {
    private static final String TAG = "VersionProvider";
    private static VersionProvider versionProvider;

    /**
     * The -1 codes and the default strings stay until they are filled in: the current values by
     * getInstance, the latest ones by load.
     */
    private int currentVersionCode = -1;
    private String currentVersionName = "";
    private int latestVersionCode = -1;
    private String latestVersionName = "";
    private String latestVersionInfo = "";
    private String latestApkUrl = "";
    private boolean isLatest = false;

    public static VersionProvider getInstance() {
        if (null == versionProvider) {
            synchronized (VersionProvider.class) {
                if (null == versionProvider) {
                    versionProvider = new VersionProvider();

                    try {
                        PackageInfo packageInfo = IApplication.getInstance().getPackageManager().getPackageInfo(IApplication.getInstance().getPackageName(), 0);
                        int currentVersionCode = packageInfo.versionCode;
                        String currentVersionName = packageInfo.versionName;
                        versionProvider.setCurrentVersionCode(currentVersionCode);
                        versionProvider.setCurrentVersionName(currentVersionName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return versionProvider;
    }

    /**
     * Each key is required, and getInt, getString or getBoolean throws when a key is missing or
     * has the wrong type. Fields set before the failing key keep their new values, and later
     * fields keep their old ones.
     */
    public void load(JSONObject jObj) throws Exception {
        setLatestVersionCode(jObj.getInt("version_code"));
        setLatestVersionName(jObj.getString("version_name"));
        setLatestVersionInfo(jObj.getString("version_info"));
        setLatestApkUrl(jObj.getString("apk_url"));
        // is_latest is stored here but needsUpdate does not read it.
        setLatest(jObj.getBoolean("is_latest"));
    }

    public boolean needsUpdate() {
        // For example, current "1.2.0" and latest "1.3.0" give true. Any difference counts, so a
        // latest name that is older also returns true, and version codes are not consulted.
        return !currentVersionName.equals(latestVersionName);
    }

    public int getCurrentVersionCode() {
        return currentVersionCode;
    }

    public void setCurrentVersionCode(int currentVersionCode) {
        this.currentVersionCode = currentVersionCode;
    }

    public String getCurrentVersionName() {
        return currentVersionName;
    }

    public void setCurrentVersionName(String currentVersionName) {
        this.currentVersionName = currentVersionName;
    }

    public int getLatestVersionCode() {
        return latestVersionCode;
    }

    public void setLatestVersionCode(int latestVersionCode) {
        this.latestVersionCode = latestVersionCode;
    }

    public String getLatestVersionName() {
        return latestVersionName;
    }

    public void setLatestVersionName(String latestVersionName) {
        this.latestVersionName = latestVersionName;
    }

    public String getLatestVersionInfo() {
        return latestVersionInfo;
    }

    public void setLatestVersionInfo(String latestVersionInfo) {
        this.latestVersionInfo = latestVersionInfo;
    }

    public String getLatestApkUrl() {
        return latestApkUrl;
    }

    public void setLatestApkUrl(String latestApkUrl) {
        this.latestApkUrl = latestApkUrl;
    }

    public boolean isLatest() {
        return isLatest;
    }

    public void setLatest(boolean latest) {
        isLatest = latest;
    }
}
