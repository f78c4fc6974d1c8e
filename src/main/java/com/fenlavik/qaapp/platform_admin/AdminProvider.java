/*
 * Sends authenticated requests to the admin endpoints: a device and page report, a contact info
 * lookup and an account deletion request. Each method builds an AuthHttpRequest on the given
 * activity, adds the default user, sets its parameters and hands the reply to the caller's
 * callback. getInstance returns one lazily created shared instance.
 */
package com.fenlavik.qaapp.platform_admin;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.http.AuthHttpRequest;
import com.fenlavik.qaapp.http.IHttpCallBack;

//平台工具管理后台
public class AdminProvider {

    private static AdminProvider adminProvider;

    /**
     * Checks the field both before and inside the class lock, so only the first callers pay for
     * synchronisation, and once the field is set the same instance comes back.
     */
    public static AdminProvider getInstance() {
        if (adminProvider == null) {
            synchronized (AdminProvider.class) {
                if (adminProvider == null) {
                    adminProvider = new AdminProvider();
                }
            }
        }
        return adminProvider;
    }

    //上报Android安卓页面
    /**
     应用程序安装基本信息
     */
    //手机操作系统
    private static final String OPERATING_SYSTEM = "os";
    //手机品牌
    private static final String BRAND = "brand";
    //手机型号
    private static final String MODEL = "model";
    //手机系统版本
    private static final String PHONE_SYSTEM_VERSION = "version";
    //手机系统SDK版本
    private static final String SDK_VERSION = "sdk";
    //应用程序版本
    private static final String APK_VERSION = "android_apk";
    /**
     * Arguments are sent as key/value pairs in the order given to params: the device fields under
     * the constant keys above, then page and act under literal keys. sdk is the only int value.
     */
    public void reportAndroidActivity(IActivity activity, String os, String brand, String model, String version, int sdk, String apkVersion, String page, String act, IHttpCallBack iHttpCallBack) {
        AuthHttpRequest authHttpRequest = new AuthHttpRequest(activity);
        authHttpRequest.url("/admin/report_android_activity")
                .addDefaultUser()
                .params(
                        OPERATING_SYSTEM, os,
                        BRAND, brand,
                        MODEL, model,
                        PHONE_SYSTEM_VERSION, version,
                        SDK_VERSION, sdk,
                        APK_VERSION, apkVersion,
                        "page", page,
                        "act", act
                )
                .callback(iHttpCallBack)
                .execute();
    }

    //获取联系方式
    public void getContactInfo(IActivity activity, IHttpCallBack iHttpCallBack) {
        AuthHttpRequest authHttpRequest = new AuthHttpRequest(activity);
        // Sends an empty parameter list alongside the default user.
        authHttpRequest.url("/admin/get_contact_info")
                .addDefaultUser()
                .params(

                )
                .callback(iHttpCallBack)
                .execute();
    }

    //请求注销账号
    public void requestDeleteAccount(IActivity activity, IHttpCallBack iHttpCallBack) {
        AuthHttpRequest authHttpRequest = new AuthHttpRequest(activity);
        // Like getContactInfo, this sends no parameters beyond the default user; the outcome goes
        // to the callback.
        authHttpRequest.url("/admin/request_delete_account")
                .addDefaultUser()
                .params(

                )
                .callback(iHttpCallBack)
                .execute();
    }
}
