/*
 * A lazily created singleton keeps the signed-in user ID, loading it from the "current_account"
 * SharedPreferences on first access, saving it in write and wiping it in clearCache, with -1
 * meaning no user. setUserID changes only the in-memory value. It also hands out two identifiers,
 * a uuid and a device ID, each kept as the name of an empty marker file in Constants.APP_DATA_DIR.
 * A value is generated randomly and its file created when no such file is found.
 */
package com.fenlavik.qaapp.user.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.utils.Constants;
import com.fenlavik.qaapp.utils.HashUtil;

import java.io.File;
import java.util.UUID;

public class CurrentAccount {
    private static CurrentAccount account;

    /**
     * The first call creates the instance and immediately runs read, so it touches
     * SharedPreferences.
     */
    public static CurrentAccount getInstance() {
        if (account == null) {
            synchronized (CurrentAccount.class) {
                if (account == null) {
                    account = new CurrentAccount().read();
                }
            }
        }
        return account;
    }

    /**
     * -1 means no account, and isEmpty treats any negative value the same way.
     */
    private long userID = -1;

    /**
     * A missing "user_id" key yields -1. The method returns this so that getInstance can create
     * and load in one expression.
     */
    public CurrentAccount read() {
        setUserID(IApplication.getInstance()
                .getSharedPreferences("current_account", Context.MODE_PRIVATE)
                .getLong("user_id", -1));
        return this;
    }

    public void write(long userID) {
        // The field is updated at once, while apply persists the value asynchronously.
        this.userID = userID;
        SharedPreferences.Editor edit = IApplication.getInstance()
                .getSharedPreferences("current_account", Context.MODE_PRIVATE).edit();
        edit.putLong("user_id", userID);
        edit.apply();
    }

    public void clearCache() {
        SharedPreferences.Editor edit = IApplication.getInstance()
                .getSharedPreferences("current_account", Context.MODE_PRIVATE).edit();
        // clear removes every key in the "current_account" preferences, not only user_id.
        edit.clear();
        edit.apply();
        userID = -1;
    }

    public boolean isEmpty() {
        // Zero and positive IDs count as a signed-in user.
        return userID < 0;
    }

    public String getUUID() {
        File dir = new File(Constants.APP_DATA_DIR);
        // listFiles returns null when the directory is missing or unreadable, and that case falls
        // through to generating a new value.
        File[] fileList = dir.listFiles();
        String uuid = null;
        if (fileList != null) {
            for (File file : fileList) {
                String fileName = file.getName();
                if (fileName.startsWith("uuid_")) {
                    // 5 is the length of "uuid_", so a file named "uuid_abc" yields "abc". The
                    // first match in listFiles order wins.
                    uuid = fileName.substring(5);
                    break;
                }
            }
        }
        if (uuid == null) {
            // A random UUID with its dashes removed, which gives 32 hex characters. If
            // createNewFile fails the value is still returned but not stored, so the next call
            // generates a different one.
            uuid = UUID.randomUUID().toString().replaceAll("-", "");
            try {
                new File(Constants.APP_DATA_DIR + File.separator + "uuid_" + uuid).createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uuid;
    }

    /**
     * Deletes every file starting with "uuid_" and then creates one for the given value, so a
     * later getUUID finds this value. The results of delete are not checked.
     */
    public void rewriteUUID(String uuid) {
        File dir = new File(Constants.APP_DATA_DIR);
        try {
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    String fileName = file.getName();
                    if (fileName.startsWith("uuid_")) {
                        file.delete();
                    }
                }
            }
            new File(Constants.APP_DATA_DIR + File.separator + "uuid_" + uuid).createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDeviceID() {
        File dir = new File(Constants.APP_DATA_DIR);
        File[] fileList = dir.listFiles();
        String deviceID = null;
        if (fileList != null) {
            for (File file : fileList) {
                String fileName = file.getName();
                if (fileName.startsWith("device_id_")) {
                    // 10 is the length of "device_id_", which is the same scheme as getUUID with a
                    // different prefix.
                    deviceID = fileName.substring(10);
                    break;
                }
            }
        }
        if (deviceID == null) {
            String str = UUID.randomUUID().toString();
            // The new ID is HashUtil.getMD5 applied to the text of a random UUID.
            deviceID = HashUtil.getMD5(str);
            try {
                new File(Constants.APP_DATA_DIR + File.separator + "device_id_" + deviceID).createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deviceID;
    }

    public long getUserID() {
        return userID;
    }

    /**
     * This changes memory only, and write is needed to persist the value.
     */
    public void setUserID(long userID) {
        this.userID = userID;
    }

    @Override
    public String toString() {
        return "CurrentAccount{" +
                "userID=" + userID +
                '}';
    }
}
