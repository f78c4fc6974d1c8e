/*
 * Reports whether OssProvider could supply STS credentials for an OSS request.
 */
package com.fenlavik.qaapp.oss.base;

public interface OssStsCallBack {
    public void onGetOssAuthorizationSucc();

    public void onGetOssAuthorizationFail();
}
