/*
 * Downloads one OSS object to a per-key local file and reports progress and outcome to subclass
 * hooks on the thread that owns this Handler. run() calls onStart, then either reuses an existing
 * local file or asks OssProvider for valid STS credentials before starting downloadFile. The
 * download runs on a new thread that streams the object into a randomly named transit file and
 * posts progress, success or error messages. On success, handleMessage moves the file through
 * OssCurrentRecorder before calling onSuccess. The final path depends only on the key and
 * getOssDir, so repeated downloads of one key share one file.
 */
package com.fenlavik.qaapp.oss.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IActivityManager;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.http.HttpServiceClient;
import com.fenlavik.qaapp.utils.Constants;
import com.fenlavik.qaapp.utils.HashUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;

public abstract class OssFileDownloadHandler extends Handler {
    protected static final String BUCKET_NAME = "qaapp";
    /**
     * Read once, when the class is initialised.
     */
    protected static final String ENDPOINT = HttpServiceClient.getOssEndpoint();
    protected static final int OSS_CONNECT_TIMEOUT = 15 * 1000;
    protected static final int OSS_SOCKET_TIMEOUT = 15 * 1000;
    protected static final int MAX_CONCURRENT_REQUEST = 10;
    protected static final int MAX_ERROR_ENTRY = 2;
    /**
     * Message codes passed from the download thread to handleMessage; DOWNLOAD_PROGRESS carries
     * currentSize and totalSize in its Bundle.
     */
    protected static final int DOWNLOAD_PROGRESS = 0x1;
    protected static final int DOWNLOAD_SUCCESS = 0x2;
    protected static final int DOWNLOAD_ERROR = 0x3;
    protected IActivity mActivity;
    private IActivityManager mActivityManager;
    protected String mOssKey;
    /**
     * Final file, built from getOssDir() and the SHA-256 of the key, so each key maps to one fixed
     * path.
     */
    protected File mLocalFile;
    protected String mLocalPath;
    /**
     * Holds bytes while they arrive; its name hashes the key with a random long, so two handlers
     * for the same key write separate transit files.
     */
    protected File mTransitFile;
    protected String mTransitPath;
    private OssCurrentRecorder mOssCurrentRecorder;

    /**
     * getOssDir is abstract and called during construction, so a subclass implementation runs
     * before that subclass's own fields are initialised and must not rely on them.
     */
    public OssFileDownloadHandler(IActivity activity, String ossKey) {
        this.mActivityManager = IActivityManager.getInstance();
        this.mOssCurrentRecorder = OssCurrentRecorder.getInstance();
        this.mActivity = activity;
        this.mOssKey = ossKey;

        new Random().setSeed(System.currentTimeMillis());
        this.mTransitPath = Constants.DOWNLOAD_TRANSIT_DIR + File.separator + HashUtil.getSHA256(this.mOssKey + "_transit_" + new Random().nextLong());
        this.mLocalPath = getOssDir() + File.separator + HashUtil.getSHA256(this.mOssKey);
        this.mTransitFile = new File(this.mTransitPath);
        this.mLocalFile = new File(this.mLocalPath);
    }

    /**
     * Takes the activity from IActivityManager's current activity; if it is not an IActivity,
     * mActivity stays null, and OssProvider then reports authorisation failure whenever
     * credentials need a refresh.
     */
    public OssFileDownloadHandler(String ossKey){
        this.mActivityManager = IActivityManager.getInstance();
        this.mOssCurrentRecorder = OssCurrentRecorder.getInstance();
        Activity currentActivity = mActivityManager.getCurrentActivity();
        if (currentActivity instanceof IActivity) {
            this.mActivity = (IActivity) currentActivity;
        }

        this.mOssKey = ossKey;

        new Random().setSeed(System.currentTimeMillis());
        this.mTransitPath = Constants.DOWNLOAD_TRANSIT_DIR + File.separator + HashUtil.getSHA256(this.mOssKey + "_transit_" + new Random().nextLong());
        this.mLocalPath = getOssDir() + File.separator + HashUtil.getSHA256(this.mOssKey);
        this.mTransitFile = new File(this.mTransitPath);
        this.mLocalFile = new File(this.mLocalPath);
    }

    /**
     * Runs on the Handler's looper thread, while the messages are sent from the download thread.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DOWNLOAD_PROGRESS:
                Bundle data = msg.getData();
                long currentSize = data.getLong("currentSize");
                long totalSize = data.getLong("totalSize");
                onProgress(currentSize, totalSize);
                break;
            case DOWNLOAD_SUCCESS:
                // Moves the transit file to mLocalPath; if the local file already exists, the
                // transit file is only deleted and success is reported.
                mOssCurrentRecorder.addNewlyDownloadedRecord(mTransitPath,mLocalPath, new OssCurrentRecorder.IFileRecordCallBack() {
                    @Override
                    public void onRecordSuccess(String localPath) {
                        // Reports mLocalPath rather than the callback argument; both carry the
                        // same string here.
                        onSuccess(mLocalPath);
                    }

                    @Override
                    public void onRecordError() {
                        onError(mLocalPath);
                    }
                });
                break;
            case DOWNLOAD_ERROR:
                onError(mLocalPath);
                break;
        }
    }

    protected abstract String getOssDir();

    /**
     * On an empty key or an existing local file, onError or onSuccess runs synchronously inside
     * this call, right after onStart.
     */
    public void run() {
        onStart();

        // A null or empty key ends here with onError and no network request.
        if (TextUtils.isEmpty(mOssKey)) {
            onError(mLocalPath);
            return;
        }

        // An existing final file counts as downloaded without any request, and its path is added
        // to the shared list.
        if (mLocalFile.exists()) {
            mOssCurrentRecorder.addExistedRecord(mLocalPath,new OssCurrentRecorder.IFileRecordCallBack() {
                @Override
                public void onRecordSuccess(String localPath) {
                    onSuccess(mLocalPath);
                }

                @Override
                public void onRecordError() {
                    onError(mLocalPath);
                }
            });
            return;
        }
        OssProvider ossProvider = OssProvider.getInstance();
        // The callback runs at once when cached credentials are still valid, otherwise later when
        // the STS request answers.
        ossProvider.runOss(mActivity, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                downloadFile();
            }

            @Override
            public void onGetOssAuthorizationFail() {
                onError(mLocalPath);
            }
        });
    }


    private void downloadFile() {
        OssProvider ossProvider = OssProvider.getInstance();
        // Credentials are read from the singleton at this moment, so a later refresh does not
        // change this download.
        final OSSCredentialProvider credentialProvider =
                new OSSStsTokenCredentialProvider(ossProvider.getAccessKeyId(),
                        ossProvider.getAccessKeySecret(), ossProvider.getSecurityToken());
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(OSS_CONNECT_TIMEOUT);
        conf.setSocketTimeout(OSS_SOCKET_TIMEOUT);
        conf.setMaxConcurrentRequest(MAX_CONCURRENT_REQUEST);
        conf.setMaxErrorRetry(MAX_ERROR_ENTRY);

        // Network and file work happen off the calling thread; results return only through
        // sendMessage, so the hooks run on the handler's thread.
        new Thread(() -> {
            OSS oss = new OSSClient(IApplication.getInstance(), ENDPOINT, credentialProvider);
            GetObjectRequest downloadRequest =
                    new GetObjectRequest(BUCKET_NAME, mOssKey);
            // Each SDK progress report becomes one message, so onProgress is called many times
            // during one download.
            downloadRequest.setProgressListener((request, currentSize, totalSize) -> {
                Message progressMessage = new Message();
                progressMessage.what = DOWNLOAD_PROGRESS;
                Bundle bundle = new Bundle();
                bundle.putLong("currentSize", currentSize);
                bundle.putLong("totalSize", totalSize);
                progressMessage.setData(bundle);
                sendMessage(progressMessage);
            });
            oss.asyncGetObject(downloadRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    InputStream inputStream = result.getObjectContent();
                    FileOutputStream fileOutputStream;
                    try {
                        // Writes the whole object into the transit file in 1024-byte chunks;
                        // success is posted only after both streams have closed.
                        fileOutputStream = new FileOutputStream(mTransitFile);
                        int len = -1;
                        byte[] buff = new byte[1024];
                        while ((len = inputStream.read(buff)) != -1) {
                            fileOutputStream.write(buff, 0, len);
                        }
                        inputStream.close();
                        fileOutputStream.close();
                        Message successMessage = new Message();
                        successMessage.what = DOWNLOAD_SUCCESS;
                        sendMessage(successMessage);
                    } catch (Exception e) {
                        // Any exception while reading or writing posts DOWNLOAD_ERROR instead of
                        // success.
                        e.printStackTrace();
                        Message errorMessage = new Message();
                        errorMessage.what = DOWNLOAD_ERROR;
                        sendMessage(errorMessage);
                    }
                }

                // Either exception may be null; only the client exception is printed, and onError
                // receives neither.
                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    Message errorMessage = new Message();
                    errorMessage.what = DOWNLOAD_ERROR;
                    sendMessage(errorMessage);
                    if (clientException != null) {
                        clientException.printStackTrace();
                    }
                }
            });
        }).start();
    }


    /**
     * Valid right after construction and before run(); it names where the file will be, not that
     * it exists.
     */
    public String getLocalPath() {
        return mLocalPath;
    }

    protected abstract void onStart();

    /**
     * Receives the byte counts the SDK listener reported, on the handler's thread.
     */
    protected abstract void onProgress(long currentSize, long totalSize);

    /**
     * Receives mLocalPath, after the file has been moved into place or found already there.
     */
    protected abstract void onSuccess(String localPath);

    /**
     * Also receives mLocalPath when the key was empty or nothing was written.
     */
    protected abstract void onError(String localPath);
}
