/*
 * Uploads one local file to an OSS key and relays progress and outcome to abstract hooks on the
 * Handler's thread. run() first asks checkCanUpload, then calls onStart and gets STS credentials
 * through OssProvider. After that, uploadFile starts a thread that issues an asynchronous put
 * request. SDK callbacks become UPLOAD_PROGRESS, UPLOAD_SUCCESS or UPLOAD_ERROR messages, which
 * handleMessage maps to onProgress, onSuccess or onError.
 */
package com.fenlavik.qaapp.oss.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.http.HttpServiceClient;
import com.fenlavik.qaapp.utils.ToastUtil;

public abstract class OssFileUploadHandler extends Handler {
    private static final String BUCKET_NAME = "qaapp";
    private static final String ENDPOINT = HttpServiceClient.getOssEndpoint();
    private static final int OSS_CONNECT_TIMEOUT = 15 * 1000;
    private static final int OSS_SOCKET_TIMEOUT = 15 * 1000;
    private static final int MAX_CONCURRENT_REQUEST = 10;
    private static final int MAX_ERROR_ENTRY = 2;
    /**
     * Message codes used only within this handler; each is posted from uploadFile's callbacks.
     */
    private static final int UPLOAD_PROGRESS = 0x22;
    private static final int UPLOAD_SUCCESS = 0x0c;
    private static final int UPLOAD_ERROR = 0x0d;

    protected IActivity mActivity;
    protected String mOssKey;

    public OssFileUploadHandler(IActivity activity, String ossKey) {
        this.mActivity = activity;
        this.mOssKey = ossKey;
    }

    /**
     * UPLOAD_PROGRESS messages carry currentSize and totalSize in their Bundle.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case UPLOAD_PROGRESS:
                Bundle data = msg.getData();
                long currentSize = data.getLong("currentSize");
                long totalSize = data.getLong("totalSize");
                onProgress(currentSize, totalSize);
                break;
            case UPLOAD_SUCCESS:
                onSuccess();
                break;
            case UPLOAD_ERROR:
                onError();
                break;
        }
    }

    public void run() {
        // A rejected check calls onError without onStart, so subclasses cannot assume onStart
        // precedes every onError.
        if (!checkCanUpload()) {
            onError();
            return;
        }

        onStart();

        OssProvider ossProvider = OssProvider.getInstance();
        // With valid cached credentials the callback runs at once inside run(); otherwise it runs
        // when the STS request answers.
        ossProvider.runOss(mActivity, new OssStsCallBack() {
            @Override
            public void onGetOssAuthorizationSucc() {
                uploadFile();
            }

            @Override
            public void onGetOssAuthorizationFail() {
                // Authorization failure shows a toast and ends the upload through onError, as an
                // upload failure does.
                ToastUtil.toastShortMessage("上传失败，权限不足");
                onError();
            }
        });
    }

    private void uploadFile() {
        OssProvider ossProvider = OssProvider.getInstance();
        // Uses the credentials cached in OssProvider at this moment, so a later refresh does not
        // affect this upload.
        final OSSCredentialProvider credentialProvider =
                new OSSStsTokenCredentialProvider(ossProvider.getAccessKeyId(),
                        ossProvider.getAccessKeySecret(), ossProvider.getSecurityToken());
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(OSS_CONNECT_TIMEOUT);
        conf.setSocketTimeout(OSS_SOCKET_TIMEOUT);
        conf.setMaxConcurrentRequest(MAX_CONCURRENT_REQUEST);
        conf.setMaxErrorRetry(MAX_ERROR_ENTRY);

        new Thread(new Runnable() {
            @Override
            public void run() {
                OSS oss = new OSSClient(mActivity.getApplicationContext(), ENDPOINT, credentialProvider);
                // getUploadPath is called here on the worker thread, not on the handler's thread.
                PutObjectRequest put = new PutObjectRequest(BUCKET_NAME, mOssKey, getUploadPath());
                put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                    @Override
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                        Message progressMessage = new Message();
                        progressMessage.what = UPLOAD_PROGRESS;
                        Bundle bundle = new Bundle();
                        bundle.putLong("currentSize", currentSize);
                        bundle.putLong("totalSize", totalSize);
                        progressMessage.setData(bundle);
                        sendMessage(progressMessage);
                    }
                });
                // The put completes asynchronously, and each SDK callback only posts a message, so
                // no subclass hook runs on SDK threads.
                oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        Message successMessage = new Message();
                        successMessage.what = UPLOAD_SUCCESS;
                        sendMessage(successMessage);

                    }

                    // Either exception may be null; only the client exception is printed, and
                    // onError receives neither.
                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        Message errorMessage = new Message();
                        errorMessage.what = UPLOAD_ERROR;
                        sendMessage(errorMessage);
                        if (clientException != null) {
                            clientException.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the key given at construction.
     */
    public String getOssKey() {
        return mOssKey;
    }

    /**
     * Local file to upload, read when the upload thread builds its request.
     */
    public abstract String getUploadPath();

    public abstract void onProgress(long currentSize, long totalSize);

    public abstract void onError();

    public abstract void onStart();

    public abstract void onSuccess();

    /**
     * Called first in run(); returning false ends the upload with onError before onStart or any
     * credential request.
     */
    public abstract boolean checkCanUpload();
}
