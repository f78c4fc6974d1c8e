/*
 * Stores small per-user app state in SharedPreferences: first-run and once-a-day flags, the last
 * notified version code, a push register ID, search history, video guide progress and the last tab
 * picked in three tab groups. getInstance opens the preferences file for whoever is signed in when
 * it first runs, and later user changes do not switch files. Most readers return a fixed default
 * and most writers skip the write when no preferences are open. Every write goes through one
 * shared editor and apply.
 */
package com.fenlavik.qaapp.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocalDataProvider {
    private static LocalDataProvider localDataProvider;

    public static LocalDataProvider getInstance() {
        if (localDataProvider == null) {
            synchronized (LocalDataProvider.class) {
                if (localDataProvider == null) {
                    localDataProvider = new LocalDataProvider();
                    // Runs once, inside the lock and right after construction, so the file name is
                    // fixed by the user signed in at that moment.
                    localDataProvider.initSharedPreferences();
                }
            }
        }

        return localDataProvider;
    }

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    private int mNotifiedVersionCode;
    private String mPushRegisterID;

    private boolean mVideoGuideOneFinished;
    private boolean mVideoGuideTwoFinished;
    private boolean mVideoGuideFourFinished;

    public LocalDataProvider() {
        // -1 marks the value as not loaded; getNotifiedVersionCode reads storage only while the
        // cached value is 0 or less.
        mNotifiedVersionCode = -1;

        // Each isVideoGuide...Finished method overwrites its field before returning, so these
        // starting values are never returned.
        mVideoGuideOneFinished = true;
        mVideoGuideTwoFinished = true;
        mVideoGuideFourFinished = true;
    }

    private void initSharedPreferences() {
        if (mSharedPreferences == null) {
            User user = UserProvider.getInstance().getSelfUser();
            // A user ID of 42 gives the file "_local_data42"; with no user signed in the file is
            // "_local_data_null".
            String tag = "_local_data";
            if (user != null) {
                tag += user.getUserID();
            } else {
                tag += "_null";
            }

            mSharedPreferences = IApplication.getInstance().getSharedPreferences(tag, Context.MODE_PRIVATE);
            mEditor = mSharedPreferences.edit();
        }
    }

    public boolean isFirstInstallation() {
        if (mSharedPreferences != null) {
            // Stays true until updateFirstInstallation stores false.
            return mSharedPreferences.getBoolean("first_installation", true);
        } else {
            return true;
        }
    }

    public void updateFirstInstallation() {
        if (mSharedPreferences != null) {
            mEditor.putBoolean("first_installation", false);
            mEditor.apply();
        }
    }

    public boolean isFirstLaunchOfDay() {
        if (mSharedPreferences != null) {
            String latestDate = mSharedPreferences.getString("last_launch_date", null);

            // Dates use the default time zone, so "a day" runs on the device's calendar.
            String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            boolean result = !currentDate.equals(latestDate);

            // Overwriting the date after reading it means only the first call on a given day
            // returns true; a second call that day sees the same date and returns false.
            mEditor.putString("last_launch_date", currentDate);
            mEditor.apply();

            return result;
        } else {
            return false;
        }
    }

    public boolean isFirstVersionOfDay() {
        if (mSharedPreferences != null) {
            // Same check as isFirstLaunchOfDay but with its own key, so the two checks track days
            // separately.
            String latestDate = mSharedPreferences.getString("last_version_date", null);

            String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            boolean result = !currentDate.equals(latestDate);

            mEditor.putString("last_version_date", currentDate);
            mEditor.apply();

            return result;
        } else {
            return false;
        }
    }

    public boolean hasIgnoredTabs() {
        if (mSharedPreferences != null) {
            return mSharedPreferences.getBoolean("has_ignored_tabs", false);
        } else {
            return false;
        }
    }

    public void updateHasIgnoredTabs() {
        if (mSharedPreferences != null) {
            mEditor.putBoolean("has_ignored_tabs", true);
            mEditor.apply();
        }
    }

    public void updateNotifiedVersionCode(int notifiedVersionCode) {
        // The cache is updated even without preferences, so getNotifiedVersionCode returns this
        // value for the rest of the process.
        mNotifiedVersionCode = notifiedVersionCode;

        if (mSharedPreferences != null) {
            mEditor.putInt("notified_version_code", mNotifiedVersionCode);
            mEditor.apply();
        }
    }

    public int getNotifiedVersionCode() {
        // 0 and negative values are never treated as cached; they always trigger a read from
        // storage, which defaults to -1.
        if (mNotifiedVersionCode > 0) {
            return mNotifiedVersionCode;
        }

        if (mSharedPreferences != null) {
            mNotifiedVersionCode = mSharedPreferences.getInt("notified_version_code", -1);

            return mNotifiedVersionCode;
        } else {
            return -1;
        }
    }

    public void updatePushRegisterID(String pushRegisterID) {
        mPushRegisterID = pushRegisterID;

        if (mSharedPreferences != null) {
            mEditor.putString("push_register_id", mPushRegisterID);
            mEditor.apply();
        }
    }

    public String getPushRegisterID() {
        // null means not read yet; an empty string read from storage stays cached and is not read
        // again.
        if (mPushRegisterID != null) {
            return mPushRegisterID;
        }

        if (mSharedPreferences != null) {
            mPushRegisterID = mSharedPreferences.getString("push_register_id", "");

            return mPushRegisterID;
        } else {
            return "";
        }
    }

    /**
     * Tab IDs for the three tab groups; each group's getter falls back to one of them when nothing
     * is stored.
     */
    public static final int MAIN_TAB_CONVERSATION = 1;
    public static final int MAIN_TAB_EXPERT = 2;
    public static final int MAIN_TAB_VIDEO = 3;
    public static final int MAIN_TAB_ARTICLE = 4;

    public static final int VIDEO_TAB_LATEST = 5;
    public static final int VIDEO_TAB_INTERESTED = 6;

    public static final int ARTICLE_TAB_ALL_SCOPED = 7;
    public static final int ARTICLE_TAB_INTERESTED = 8;

    public List<String> getSearchHistory() {
        List<String> list = new ArrayList<>();
        // History is one comma-joined string running from least to most recently searched, as
        // built by putSearchHistory.
        String str = mSharedPreferences.getString("KEY_SEARCH_HISTORY", "");
        if (str.length() > 0) {
            if (str.contains(",")) {
                // "a,b,c" becomes [a, b, c]; an empty string gives an empty list.
                list.addAll(Arrays.asList(str.split(",")));
            } else {
                list.add(str);
            }
        }

        return list;
    }

    /**
     * Puts a new term at the end and moves a repeated term to the end, so the last entry is always
     * the latest search.
     */
    public void putSearchHistory(String key) {
        String str = mSharedPreferences.getString("KEY_SEARCH_HISTORY", "");
        if (str.length() > 0) {
            ArrayList<String> arrayRecord = new ArrayList<>(Arrays.asList(str.split(",")));
            int index = arrayRecord.indexOf(key);

            if (index != -1) {
                // Appending before removing keeps index valid, since the new copy sits after it:
                // "a,b,c" with key a becomes [a,b,c,a], then [b,c,a], stored as "b,c,a".
                arrayRecord.add(key);
                arrayRecord.remove(index);

                StringBuilder builder = new StringBuilder();
                for (String value : arrayRecord) {
                    // indexOf finds the first match; with distinct entries that is the entry's own
                    // position, so only the last entry gets no trailing comma.
                    builder.append(value).append(arrayRecord.indexOf(value) != arrayRecord.size() - 1 ? "," : "");
                }

                str = builder.toString();
            } else {
                // A new term is appended: "a,b" with key d gives "a,b,d".
                str = str + "," + key;
            }
        } else {
            // The first term is stored on its own, with no comma.
            str = key;
        }

        mEditor.putString("KEY_SEARCH_HISTORY", str);
        mEditor.apply();
    }

    public void clearSearchHistory() {
        mEditor.remove("KEY_SEARCH_HISTORY").apply();
    }

    public boolean isVideoGuideOneFinished() {
        if (mSharedPreferences != null) {
            // Reads storage on every call and defaults to false until the matching update method
            // stores true; without preferences the answer is true.
            mVideoGuideOneFinished = mSharedPreferences.getBoolean("video_guide_one_finished", false);
        } else {
            mVideoGuideOneFinished = true;
        }

        return mVideoGuideOneFinished;
    }

    public void updateVideoGuideOneFinished() {
        // The cache is set even without preferences, although the matching reader overwrites it on
        // its next call.
        mVideoGuideOneFinished = true;

        if (mSharedPreferences != null) {
            mEditor.putBoolean("video_guide_one_finished", true);
            mEditor.apply();
        }
    }

    public boolean isVideoGuideTwoFinished() {
        if (mSharedPreferences != null) {
            mVideoGuideTwoFinished = mSharedPreferences.getBoolean("video_guide_two_finished", false);
        } else {
            mVideoGuideTwoFinished = true;
        }

        return mVideoGuideTwoFinished;
    }

    public void updateVideoGuideTwoFinished() {
        mVideoGuideTwoFinished = true;

        if (mSharedPreferences != null) {
            mEditor.putBoolean("video_guide_two_finished", true);
            mEditor.apply();
        }
    }

    public boolean isVideoGuideFourFinished() {
        if (mSharedPreferences != null) {
            mVideoGuideFourFinished = mSharedPreferences.getBoolean("video_guide_four_finished", false);
        } else {
            mVideoGuideFourFinished = true;
        }

        return mVideoGuideFourFinished;
    }

    public void updateVideoGuideFourFinished() {
        mVideoGuideFourFinished = true;

        if (mSharedPreferences != null) {
            mEditor.putBoolean("video_guide_four_finished", true);
            mEditor.apply();
        }
    }

    public void updateLastMainTab(int lastMainTab) {
        if (mSharedPreferences != null) {
            mEditor.putInt("last_main_tab", lastMainTab);
            mEditor.apply();
        }
    }

    public int getLastMainTab() {
        // MAIN_TAB_EXPERT (2) is returned when nothing is stored or no preferences are open.
        int defaultValue = MAIN_TAB_EXPERT;
        if (mSharedPreferences != null) {
            defaultValue = mSharedPreferences.getInt("last_main_tab", defaultValue);
        }

        return defaultValue;
    }

    public void updateLastVideoTab(int videoTab) {
        if (mSharedPreferences != null) {
            mEditor.putInt("last_video_tab", videoTab);
            mEditor.apply();
        }
    }

    public int getLastVideoTab() {
        // VIDEO_TAB_LATEST (5) is returned when nothing is stored or no preferences are open.
        int defaultValue = VIDEO_TAB_LATEST;
        if (mSharedPreferences != null) {
            defaultValue = mSharedPreferences.getInt("last_video_tab", defaultValue);
        }

        return defaultValue;
    }

    public void updateLastArticleTab(int articleTab) {
        if (mSharedPreferences != null) {
            mEditor.putInt("last_article_tab", articleTab);
            mEditor.apply();
        }
    }

    public int getLastArticleTab() {
        // ARTICLE_TAB_ALL_SCOPED (7) is returned when nothing is stored or no preferences are
        // open.
        int defaultValue = ARTICLE_TAB_ALL_SCOPED;
        if (mSharedPreferences != null) {
            defaultValue = mSharedPreferences.getInt("last_article_tab", defaultValue);
        }

        return defaultValue;
    }
}
