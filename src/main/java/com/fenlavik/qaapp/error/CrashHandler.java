/*
 * Catches an uncaught exception and turns it into a plain-text crash report, then kills the
 * process. The report is written to a file in the crash log directory and posted to the server
 * with app, OS and device details. A CrashAppend made at the start holds the crash time.
 * getCrashInfo fills in the package, system and device strings, saving adds the file name, and the
 * upload sends them all.
 */
package com.fenlavik.qaapp.error;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.http.HttpServiceClient;
import com.fenlavik.qaapp.utils.Constants;
import com.fenlavik.qaapp.utils.HashUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler crashHandler = null;

    public static CrashHandler getInstance() {
        if (crashHandler == null) {
            synchronized (CrashHandler.class) {
                if (crashHandler == null) {
                    crashHandler = new CrashHandler();
                }
            }
        }
        return crashHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The constructor stamps the crash time here, so the report header, the file name and the
        // upload all use the same moment.
        CrashAppend append = new CrashAppend();
        // This must run before saving and uploading, because besides returning the report text it
        // fills packageInfo, systemInfo and deviceInfo on append.
        append.crashInfo = getCrashInfo(throwable, append);
        append.filename = saveCrashInfoIntoLocalFile(append.crashInfo, append.crashTime);
        uploadCrashInfo2Server(append);

        // The upload is only enqueued and runs on another thread, so this pause gives it up to two
        // seconds before the process ends; a slower request is lost.
        SystemClock.sleep(2000);
        Process.killProcess(Process.myPid());
    }

    /**
     * Each detail is one JSONArray entry: crash time, app package and version when known, OS and
     * device, the throwable's header and frames, then each cause. The entries are joined with a
     * newline after each.
     */
    private String getCrashInfo(@NonNull Throwable throwable, @NonNull CrashAppend append) {
        PackageManager pm = IApplication.getInstance().getPackageManager();
        PackageInfo pi = null;
        // If the package lookup fails, pi stays null, so the three app lines are left out and
        // append.packageInfo keeps its empty default.
        try {
            pi = pm.getPackageInfo(IApplication.getInstance().getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONArray keyValues = new JSONArray();

        keyValues.put("发生异常时间: " + append.crashTime);
        if (pi != null) {
            keyValues.put("应用包名: " + pi.packageName);
            keyValues.put("应用版本: " + pi.versionName);
            keyValues.put("应用版本号: " + pi.versionCode);
            append.packageInfo = pi.packageName + " " + pi.versionName;
        }

        keyValues.put("Android版本号: " + Build.VERSION.RELEASE);
        keyValues.put("Android版本号API: " + Build.VERSION.SDK_INT);
        append.systemInfo = Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT;

        keyValues.put("手机制造商: " + Build.MANUFACTURER);
        keyValues.put("手机型号: " + Build.MODEL);
        append.deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;

        // The label is the real class name of the throwable, followed by its message.
        keyValues.put(throwable.getClass().getName() + ": " +  throwable.getMessage());
        StackTraceElement[] stackTraceArray = throwable.getStackTrace();
        for (StackTraceElement stackTrace : stackTraceArray) {
            keyValues.put(getStackDesc(stackTrace));
        }

        // 依次写入所有 cause 的堆栈信息
        Throwable cause = throwable.getCause();
        while (cause != null) {
            loopPrintCause(keyValues, cause);
            cause = cause.getCause();
        }

        // If reading any entry fails, the whole report comes back as an empty string, not a
        // partial one.
        try {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < keyValues.length(); ++i) {
                stringBuilder.append(keyValues.getString(i)).append("\n");
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private String saveCrashInfoIntoLocalFile(String crashInfo, String crashTime) {
        // The name is the crash time plus a SHA-256 of the report, the current millis and a random
        // number below 100,000,000, so two crashes in the same second still get different names.
        String fileName = crashTime + " " + HashUtil.getSHA256(crashInfo + System.currentTimeMillis() + new Random().nextInt(100000000)) + ".txt";
        try {
            String path = Constants.CRASH_LOGS_DIR + File.separator + fileName;
            // If the crash log directory does not exist, FileWriter throws. The error is only
            // printed, and the name is still returned and uploaded.
            BufferedWriter writer = new BufferedWriter(new FileWriter(path));
            writer.write(crashInfo);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * The request is queued and its outcome never checked. Any exception while building it is
     * printed, so the handler still goes on to kill the process.
     */
    private void uploadCrashInfo2Server(@NonNull CrashAppend append) {
        try {
            OkHttpClient client = HttpServiceClient.getClient();

            Object[] params = new Object[] {
                    "crash_info", append.crashInfo,
                    "package_info", append.packageInfo,
                    "hour_stamp", append.hourStamp,
                    "system_info", append.systemInfo,
                    "device_info", append.deviceInfo,
                    "log_filename", append.filename
            };

            JSONObject jo = new JSONObject();
            // Keys and values alternate, so the 12 entries become 6 JSON fields, pairing index 2i
            // with 2i+1.
            for (int i = 0; i < params.length / 2; ++i) {
                jo.put((String) params[i * 2], params[i * 2 + 1]);
            }

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jo.toString());

            Request req = new Request.Builder()
                    .url(HttpServiceClient.getServerUrl() + "/admin/report_android_app_crash")
                    .post(requestBody)
                    .build();

            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // ignored
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // ignored
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loopPrintCause(JSONArray keyValues, Throwable cause) {
        // Unlike the top throwable, each cause header carries only its message, not its class
        // name.
        keyValues.put("Caused by: " + cause.getMessage());
        StackTraceElement[] stackTraceArray = cause.getStackTrace();
        for (StackTraceElement stackTrace : stackTraceArray) {
            keyValues.put(getStackDesc(stackTrace));
        }
    }

    /**
     * A frame without source info shows null as the file name and a negative line number.
     */
    private String getStackDesc(StackTraceElement stackTrace) {
        return "at " + stackTrace.getClassName() + "." + stackTrace.getMethodName() + "(" +
                stackTrace.getFileName() + ":" + stackTrace.getLineNumber() + ")";
    }

    /**
     * Every field starts empty, so a step that fails leaves an empty string in the upload.
     */
    public static class CrashAppend {
        public String hourStamp = "";
        public String crashTime = "";
        public String packageInfo = "";
        public String systemInfo = "";
        public String deviceInfo = "";
        public String filename = "";
        public String crashInfo = "";

        public CrashAppend() {
            long crashTimeMillis = System.currentTimeMillis();
            // Both formats read one timestamp, so they always agree; a crash at 14:05:09 gives an
            // hourStamp ending in 14 and a crashTime ending in 14:05:09.
            this.hourStamp = new SimpleDateFormat("yyyy-MM-dd HH", Locale.getDefault()).format(crashTimeMillis);
            this.crashTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(crashTimeMillis);
        }
    }

}
