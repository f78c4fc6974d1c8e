/*
 * Keeps the signed-in user in memory and wraps a set of /user server endpoints as request-builder
 * calls. Each method builds an HttpRequest or AuthHttpRequest, sets a path and alternating
 * key/value params, attaches a callback and executes it, so results arrive asynchronously through
 * IHttpCallBack. Wrapping callbacks first apply the server result to the shared mSelfUser, either
 * by replacing it on login or by changing one field in place. They then save it with
 * DatabaseHelper.putUser, often broadcast an Intent for other screens, and finally forward to the
 * caller's callback, which may be null. Methods that read or change the cached user expect it to
 * be set before they run or before their callback fires.
 */
package com.fenlavik.qaapp.user.base;

import android.content.Intent;
import android.text.TextUtils;

import com.fenlavik.qaapp.brand_push.BrandPushHandler;
import com.fenlavik.qaapp.chat.socket.SocketClient;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.data.LocalDataProvider;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.http.AuthHttpRequest;
import com.fenlavik.qaapp.http.HttpRequest;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.version.VersionProvider;

import org.json.JSONObject;

/**
 * One shared instance is used, and its fields are instance fields, so every caller sees the same
 * cached user and the same push and local-data helpers.
 */
public class UserProvider {
    /**
     * Created lazily by getInstance and not reassigned anywhere else in this class.
     */
    private static UserProvider userProvider;

    /**
     * The current user as seen by this client. Login methods swap in a fresh User object, while
     * refreshSelfInfo, certificate and the modify methods change the existing object in place. A
     * reference obtained earlier from getSelfUser therefore sees in-place updates but not a login
     * replacement. It stays null until setSelfUser or a login success assigns it.
     */
    private User mSelfUser;

    /**
     * Double-checked creation: the outer null test skips locking once the instance exists, and the
     * inner test under the class lock stops two threads that both saw null from each building an
     * instance.
     */
    public static UserProvider getInstance() {
        if (userProvider == null) {
            synchronized (UserProvider.class) {
                // Re-checked here because another thread may have created the instance while this
                // one waited for the lock.
                if (userProvider == null) {
                    userProvider = new UserProvider();
                }
            }
        }
        return userProvider;
    }

    /**
     * Returns the cached reference itself, so changes made through it are what putUser later
     * stores; null if nothing has been set yet.
     */
    public User getSelfUser() {
        return mSelfUser;
    }

    /**
     * Replaces the cached user with no server call and no database write, so callers that need it
     * persisted must save it themselves.
     */
    public void setSelfUser(User selfUser) {
        this.mSelfUser = selfUser;
    }

    /**
     * Sent with a plain HttpRequest and no addDefaultUser, so only the fixed os value and the
     * current version code from VersionProvider go to the server; the caller's callback receives
     * the result untouched.
     */
    public void launchApp(IActivity activity, final IHttpCallBack callBack) {
        new HttpRequest(activity)
                .url("/user/launch_app")
                .params("os", "android",
                        "version_code", VersionProvider.getInstance().getCurrentVersionCode())
                .callback(callBack)
                .execute();
    }

    /**
     * No callback is attached, so the caller learns nothing about success or failure of this
     * request. Here phone is a String, while the login and bind methods take it as a long.
     */
    public void requestSmsCode(IActivity activity, final String phone) {
        new AuthHttpRequest(activity)
                .url("/user/request_sms_code")
                .addDefaultUser()
                .params("phone", phone)
                .execute();
    }

    /**
     * Variant for a given user ID: it uses a plain HttpRequest and passes user_id explicitly
     * instead of calling addDefaultUser.
     */
    public void getNumberAuthSecret(IActivity activity, long userID, final IHttpCallBack callBack) {
        new HttpRequest(activity)
                .url("/user/get_number_auth_secret")
                .params("user_id", userID)
                .callback(callBack)
                .execute();
    }

    /**
     * Variant for the current user: an AuthHttpRequest with addDefaultUser and an empty params()
     * call, so no explicit user_id is sent.
     */
    public void getNumberAuthSecret(IActivity activity, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/get_number_auth_secret")
                .addDefaultUser()
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * Token login. The old user ID is read before the request is built, so mSelfUser must already
     * be non-null here, or this throws before anything is sent.
     */
    public void loginByToken(final IActivity activity, String token, final IHttpCallBack callBack) {
        // Captured now rather than in the callback, because the callback replaces mSelfUser before
        // the IDs are compared.
        final long oldUserID = getSelfUser().getUserID();
        new AuthHttpRequest(activity)
                .url("/user/login_by_token")
                .addDefaultUser()
                .params("token", token)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // Built as a new User rather than deserialized into mSelfUser. If data has
                        // no user object, getJSONObject throws first, and the cached user,
                        // CurrentAccount and the database stay untouched.
                        User selfUser = new User().deserialize(data.getJSONObject("user"));
                        // CurrentAccount receives the new ID and account uuid before the database
                        // write and before mSelfUser is swapped.
                        CurrentAccount.getInstance().write(selfUser.getUserID());
                        CurrentAccount.getInstance().rewriteUUID(selfUser.getAccount().uuid);
                        // Each write opens a new DatabaseHelper with this file name and the number
                        // 37; both arguments are repeated throughout the class and have to match
                        // everywhere.
                        new DatabaseHelper(activity, "huida_250219.db", null, 37)
                                .putUser(selfUser);

                        // The in-memory user changes only after it has been persisted, so
                        // broadcast receivers that call getSelfUser later see the new user.
                        mSelfUser = selfUser;

                        // Example: an old ID of 42 and a returned ID of 42 give false, so the
                        // socket is kept. A returned ID of 57 gives true, and the socket client is
                        // reset.
                        boolean userChanged = oldUserID != selfUser.getUserID();
                        if (userChanged) {
                            SocketClient.getInstance().reset(false, true);
                        }

                        // Listeners for the PhoneLogin action get the user_changed flag, which
                        // tells a re-login of the same account apart from an account switch.
                        Intent intent = new Intent("PhoneLogin");
                        intent.putExtra("user_changed", userChanged);
                        activity.sendBroadcast(intent);

                        // A short toast is shown on each successful login, before the caller's
                        // callback runs.
                        ToastUtil.toastShortMessage("登录成功");

                        // The caller receives the same data object the wrapper parsed; a null
                        // callBack is allowed and simply skipped.
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    // Errors pass straight through with code and msg unchanged, and no cached or
                    // stored state is touched.
                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * SMS login. It follows the same flow as loginByToken, with an extra push re-registration step
     * after mSelfUser is set; mSelfUser must be non-null before this is called.
     */
    public void loginBySms(final IActivity activity, final long phone, String smsCode, final IHttpCallBack callBack) {
        final long oldUserID = getSelfUser().getUserID();
        new AuthHttpRequest(activity)
                .url("/user/login_by_sms")
                .addDefaultUser()
                .params("phone", phone, "sms_code", smsCode)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // As in loginByToken, a missing user object throws here before any state
                        // is written.
                        User selfUser = new User().deserialize(data.getJSONObject("user"));
                        CurrentAccount.getInstance().write(selfUser.getUserID());
                        CurrentAccount.getInstance().rewriteUUID(selfUser.getAccount().uuid);
                        new DatabaseHelper(activity, "huida_250219.db", null, 37)
                                .putUser(selfUser);

                        mSelfUser = selfUser;

                        // The stored push register ID is set to an empty string before
                        // registerPush runs for this activity.
                        mLocalDataProvider.updatePushRegisterID("");
                        mBrandPushHandler.registerPush(activity);
                        // If getHuaweiPushToken returns null or empty, nothing is recorded here
                        // and only registerPush applies. Otherwise that token is recorded with the
                        // fixed label shown.
                        if (!TextUtils.isEmpty(mBrandPushHandler.getHuaweiPushToken())) {
                            mBrandPushHandler.recordPushRegisterID(mBrandPushHandler.getHuaweiPushToken(),
                                    "huawei");
                        }

                        // Compared against the ID captured before the request, exactly as in
                        // loginByToken.
                        boolean userChanged = oldUserID != selfUser.getUserID();
                        if (userChanged) {
                            SocketClient.getInstance().reset(false, true);
                        }

                        Intent intent = new Intent("PhoneLogin");
                        intent.putExtra("user_changed", userChanged);
                        // Sent after the socket reset, so receivers run with the socket already
                        // reset when the account changed.
                        activity.sendBroadcast(intent);

                        ToastUtil.toastShortMessage("登录成功");

                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Binds a phone to the current account. On success only the phone field of the cached account
     * changes and is saved; there is no broadcast or toast, and mSelfUser must be non-null when
     * the callback runs.
     */
    public void bindPhone(final IActivity activity, final long phone, String smsCode, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/bind_phone")
                .addDefaultUser()
                .params("phone", phone, "sms_code", smsCode)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // The value comes from the method argument, not from the response, so the
                        // cache holds the number the caller sent.
                        mSelfUser.getAccount().phone = phone;

                        new DatabaseHelper(activity, "huida_250219.db", null, 37)
                                .putUser(mSelfUser);

                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Password login. It matches loginBySms except for the endpoint and the pwd parameter, so a
     * change to the shared login flow has to be repeated in all three login methods.
     */
    public void loginByPassword(final IActivity activity, final long phone, String pwd, final IHttpCallBack callBack) {
        final long oldUserID = getSelfUser().getUserID();
        new AuthHttpRequest(activity)
                .url("/user/login_by_password")
                .addDefaultUser()
                .params("phone", phone, "pwd", pwd)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        User selfUser = new User().deserialize(data.getJSONObject("user"));
                        CurrentAccount.getInstance().write(selfUser.getUserID());
                        CurrentAccount.getInstance().rewriteUUID(selfUser.getAccount().uuid);
                        new DatabaseHelper(activity, "huida_250219.db", null, 37)
                                .putUser(selfUser);

                        mSelfUser = selfUser;

                        mLocalDataProvider.updatePushRegisterID("");
                        mBrandPushHandler.registerPush(activity);
                        if (!TextUtils.isEmpty(mBrandPushHandler.getHuaweiPushToken())) {
                            mBrandPushHandler.recordPushRegisterID(mBrandPushHandler.getHuaweiPushToken(),
                                    "huawei");
                        }

                        // Same old-versus-new ID comparison as the other logins; only a different
                        // ID triggers the socket reset.
                        boolean userChanged = oldUserID != selfUser.getUserID();
                        if (userChanged) {
                            SocketClient.getInstance().reset(false, true);
                        }

                        Intent intent = new Intent("PhoneLogin");
                        intent.putExtra("user_changed", userChanged);
                        activity.sendBroadcast(intent);

                        ToastUtil.toastShortMessage("登录成功");

                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * On success the password from the argument is written into the cached account and saved;
     * phone and smsCode are only sent to the server.
     */
    public void modifyPassword(final IActivity activity, final String pwd, long phone, String smsCode, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/modify_password")
                .addDefaultUser()
                .params("pwd", pwd, "phone", phone, "sms_code", smsCode)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // Only the pwd field changes, and the response data is not read.
                        mSelfUser.getAccount().pwd = pwd;

                        new DatabaseHelper(activity, "huida_250219.db", null, 37)
                                .putUser(mSelfUser);

                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Sent with a plain HttpRequest and without addDefaultUser, with createAccount forwarded as
     * create_account. The result goes straight to callBack, so unlike the other login methods this
     * one does not touch mSelfUser, CurrentAccount, the socket or the database.
     */
    public void loginByUUID(IActivity activity, String uuid, boolean createAccount, IHttpCallBack callBack) {
        new HttpRequest(activity).
                url("/user/login_by_uuid")
                .params("uuid", uuid, "create_account", createAccount, "os", "android",
                        "version_code", VersionProvider.getInstance().getCurrentVersionCode())
                .callback(callBack)
                .execute();
    }

    /**
     * Only calls the log-out endpoint and passes the result through. The cached user,
     * CurrentAccount, socket and database are left as they are by this method.
     */
    public void logout(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/user/log_out")
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * The modify methods from here share one pattern: send one field, and on success set it on
     * mSelfUser.getInfo(), save, broadcast SelfInfoModified with a type code, toast, then call
     * back. This one handles the nickname with type code 1.
     */
    public void modifyNickname(final IActivity activity, final String nickname, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/user/modify_nickname")
                .params("nickname", nickname)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // The value comes from the argument, and the response data is not read.
                        mSelfUser.getInfo().nickname = nickname;
                        DatabaseHelper helper = new DatabaseHelper(activity, "huida_250219.db",
                                null, 37);
                        helper.putUser(mSelfUser);

                        // Receivers read modify_self_info_type to learn which field changed: 1
                        // nickname, 2 face URL, 3 introduction, 4 gender, 5 city, 6 school, 7
                        // major, 8 grade, 9 performances, 10 current status.
                        Intent intent = new Intent("SelfInfoModified");
                        intent.putExtra("modify_self_info_type", 1);
                        activity.sendBroadcast(intent);

                        ToastUtil.toastShortMessage("修改成功");

                        // null is passed instead of data, so callers of these field modify methods
                        // cannot read the response in onSuccess.
                        if (callBack != null) {
                            callBack.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Same pattern as modifyNickname, applied to the face URL with type code 2.
     */
    public void modifyFaceUrl(final IActivity activity, final String faceUrl, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/user/modify_face_url")
                .params("face_url", faceUrl)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // A null or empty faceUrl is stored as given; no check is made here.
                        mSelfUser.getInfo().faceUrl = faceUrl;
                        DatabaseHelper helper = new DatabaseHelper(activity, "huida_250219.db",
                                null, 37);
                        helper.putUser(mSelfUser);

                        Intent intent = new Intent("SelfInfoModified");
                        intent.putExtra("modify_self_info_type", 2);
                        activity.sendBroadcast(intent);

                        ToastUtil.toastShortMessage("修改成功");

                        if (callBack != null) {
                            callBack.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Same pattern as modifyNickname, applied to the introduction with type code 3.
     */
    public void modifyIntroduction(final IActivity activity, final String introduction, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/user/modify_introduction")
                .params("introduction", introduction)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        mSelfUser.getInfo().introduction = introduction;
                        DatabaseHelper helper = new DatabaseHelper(activity, "huida_250219.db",
                                null, 37);
                        helper.putUser(mSelfUser);

                        Intent intent = new Intent("SelfInfoModified");
                        intent.putExtra("modify_self_info_type", 3);
                        activity.sendBroadcast(intent);

                        ToastUtil.toastShortMessage("修改成功");

                        if (callBack != null) {
                            callBack.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Same pattern as modifyNickname, applied to gender as an int with type code 4.
     */
    public void modifyGender(final IActivity activity, final int gender, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/user/modify_gender")
                .params("gender", gender)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        mSelfUser.getInfo().gender = gender;
                        DatabaseHelper helper = new DatabaseHelper(activity, "huida_250219.db",
                                null, 37);
                        helper.putUser(mSelfUser);

                        Intent intent = new Intent("SelfInfoModified");
                        intent.putExtra("modify_self_info_type", 4);
                        activity.sendBroadcast(intent);

                        ToastUtil.toastShortMessage("修改成功");

                        if (callBack != null) {
                            callBack.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Same pattern as modifyNickname, applied to the city with type code 5.
     */
    public void modifyCity(final IActivity activity, final String city, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/user/modify_city")
                .params("city", city)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        mSelfUser.getInfo().city = city;
                        DatabaseHelper helper = new DatabaseHelper(activity, "huida_250219.db",
                                null, 37);
                        helper.putUser(mSelfUser);

                        Intent intent = new Intent("SelfInfoModified");
                        intent.putExtra("modify_self_info_type", 5);
                        activity.sendBroadcast(intent);

                        ToastUtil.toastShortMessage("修改成功");

                        if (callBack != null) {
                            callBack.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Same pattern as modifyNickname, applied to the school with type code 6.
     */
    public void modifySchool(final IActivity activity, final String school, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/user/modify_school")
                .params("school", school)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        mSelfUser.getInfo().school = school;
                        DatabaseHelper helper = new DatabaseHelper(activity, "huida_250219.db",
                                null, 37);
                        helper.putUser(mSelfUser);

                        Intent intent = new Intent("SelfInfoModified");
                        intent.putExtra("modify_self_info_type", 6);
                        activity.sendBroadcast(intent);

                        ToastUtil.toastShortMessage("修改成功");

                        if (callBack != null) {
                            callBack.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Same pattern as modifyNickname, applied to the major with type code 7.
     */
    public void modifyMajor(final IActivity activity, final String major, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/user/modify_major")
                .params("major", major)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        mSelfUser.getInfo().major = major;
                        DatabaseHelper helper = new DatabaseHelper(activity, "huida_250219.db",
                                null, 37);
                        helper.putUser(mSelfUser);

                        Intent intent = new Intent("SelfInfoModified");
                        intent.putExtra("modify_self_info_type", 7);
                        activity.sendBroadcast(intent);

                        ToastUtil.toastShortMessage("修改成功");

                        if (callBack != null) {
                            callBack.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Read-only call: the response goes straight to callBack, and nothing is cached here.
     */
    public void getGrades(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/user/get_grades")
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * Same pattern as modifyNickname, applied to the grade String with type code 8.
     */
    public void modifyGrade(final IActivity activity, final String grade, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/user/modify_grade")
                .params("grade", grade)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        mSelfUser.getInfo().grade = grade;
                        DatabaseHelper helper = new DatabaseHelper(activity, "huida_250219.db",
                                null, 37);
                        helper.putUser(mSelfUser);

                        Intent intent = new Intent("SelfInfoModified");
                        intent.putExtra("modify_self_info_type", 8);
                        activity.sendBroadcast(intent);

                        ToastUtil.toastShortMessage("修改成功");

                        if (callBack != null) {
                            callBack.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Same pattern as modifyNickname, applied to the performances String with type code 9.
     */
    public void modifyPerformances(final IActivity activity, final String performances, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .addDefaultUser()
                .url("/user/modify_performances")
                .params("performances", performances)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        mSelfUser.getInfo().performances = performances;
                        DatabaseHelper helper = new DatabaseHelper(activity, "huida_250219.db",
                                null, 37);
                        helper.putUser(mSelfUser);

                        Intent intent = new Intent("SelfInfoModified");
                        intent.putExtra("modify_self_info_type", 9);
                        activity.sendBroadcast(intent);

                        ToastUtil.toastShortMessage("修改成功");

                        if (callBack != null) {
                            callBack.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Deserializes the returned user into the existing mSelfUser object, so references held
     * elsewhere see the new values. No broadcast or toast is sent.
     */
    public void refreshSelfInfo(final IActivity activity, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/refresh_self_info")
                .addDefaultUser()
                .params()
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // Throws if data has no user object, before the database write; mSelfUser
                        // must be non-null when this runs.
                        mSelfUser.deserialize(data.getJSONObject("user"));
                        new DatabaseHelper(activity, "huida_250219.db", null, 37)
                                .putUser(mSelfUser);
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Pass-through request; the response reaches callBack unchanged.
     */
    public void getEarningsInfo(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/get_earnings_info")
                .addDefaultUser()
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * Pass-through request; the response reaches callBack unchanged.
     */
    public void loadCertificateInfo(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/load_certificate_info")
                .addDefaultUser()
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * Sends the real name and ID number and hands the response to callBack unmodified, without
     * updating mSelfUser.
     */
    public void getCloudFaceSDKParams(IActivity activity, String realName, String idCard, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/get_cloud_face_sdk_params")
                .addDefaultUser()
                .params("real_name", realName, "id_card", idCard)
                .callback(callBack)
                .execute();
    }

    /**
     * Sends the same two fields as getCloudFaceSDKParams. On success it deserializes the returned
     * user into mSelfUser and saves it, as refreshSelfInfo does.
     */
    public void certificate(final IActivity activity, String realName, String idCard, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/certificate")
                .addDefaultUser()
                .params("real_name", realName, "id_card", idCard)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        mSelfUser.deserialize(data.getJSONObject("user"));
                        new DatabaseHelper(activity, "huida_250219.db", null, 37)
                                .putUser(mSelfUser);
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Pass-through query; nothing is cached.
     */
    public void checkAnswerActivateQualification(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/check_answer_expert_activate_qualification")
                .addDefaultUser()
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * Does not update mSelfUser, so the cached account changes only through another call such as
     * refreshSelfInfo.
     */
    public void activateAnswerExpert(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/activate_answer_expert")
                .addDefaultUser()
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * On success the requested suspended flag is stored in the cached account and saved. The value
     * comes from the argument, not the response, and nothing is broadcast.
     */
    public void modifyAnswerExpertSuspendStatus(final IActivity activity, final boolean suspended, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/modify_answer_expert_suspend_status")
                .addDefaultUser()
                .params("suspended", suspended)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        mSelfUser.getAccount().expertSuspended = suspended;
                        new DatabaseHelper(activity, "huida_250219.db", null, 37)
                                .putUser(mSelfUser);
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * prevID and prevScore are forwarded unchanged as prev_id and prev_score; the server decides
     * how they select the next page.
     */
    public void loadContactUserList(IActivity activity, long prevID, String prevScore, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/load_contact_user_list")
                .addDefaultUser()
                .params("prev_id", prevID, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Pass-through request for one contact; the response reaches callBack unchanged.
     */
    public void loadContactInfo(IActivity activity, long contactUserID, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/load_contact_info")
                .addDefaultUser()
                .params("contact_user_id", contactUserID)
                .callback(callBack)
                .execute();
    }

    /**
     * Pass-through request; the status list is not cached here.
     */
    public void getUserStatusList(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/get_user_status_list")
                .addDefaultUser()
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * Unlike the other modify methods, the cached status and description come from the response,
     * not from the argument. No toast is shown, and the broadcast uses type code 10.
     */
    public void modifyCurrentStatus(final IActivity activity, final int currentStatus, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/modify_current_status")
                .addDefaultUser()
                .params("status", currentStatus)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // The cache holds whatever current_status the server returned, even if it
                        // differs from currentStatus. getInt and getString throw if either field
                        // is missing, before anything is saved.
                        mSelfUser.getInfo().currentStatus = data.getInt("current_status");
                        mSelfUser.getInfo().currentStatusDesc = data.getString("current_status_desc");
                        new DatabaseHelper(activity, "huida_250219.db", null, 37)
                                .putUser(mSelfUser);

                        Intent intent = new Intent("SelfInfoModified");
                        intent.putExtra("modify_self_info_type", 10);
                        activity.sendBroadcast(intent);

                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Adds one to the cached followingCount on success instead of reloading it; for example, 5
     * becomes 6.
     */
    public void followUser(final IActivity activity, long followedUserID, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/follow_user")
                .addDefaultUser()
                .params("followed_user_id", followedUserID)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // getInstance().getSelfUser() returns the same mSelfUser object the other
                        // callbacks use directly.
                        User currentUser = UserProvider.getInstance().getSelfUser();
                        currentUser.getInfo().followingCount++;

                        new DatabaseHelper(activity, "huida_250219.db", null, 37)
                                .putUser(currentUser);
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Subtracts one from the cached followingCount on success instead of reloading it; for
     * example, 6 becomes 5.
     */
    public void cancelFollowUser(final IActivity activity, long followedUserID, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/cancel_follow_user")
                .addDefaultUser()
                .params("followed_user_id", followedUserID)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        User currentUser = UserProvider.getInstance().getSelfUser();
                        currentUser.getInfo().followingCount--;

                        new DatabaseHelper(activity, "huida_250219.db", null, 37)
                                .putUser(currentUser);
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Same paging parameters as loadContactUserList, forwarded unchanged.
     */
    public void loadFollowingUserList(IActivity activity, long prevID, String prevScore, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/load_following_user_list")
                .addDefaultUser()
                .params("prev_id", prevID, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Same paging parameters as loadContactUserList, forwarded unchanged.
     */
    public void loadFollowerList(IActivity activity, long prevID, String prevScore, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/load_follower_list")
                .addDefaultUser()
                .params("prev_id", prevID, "prev_score", prevScore)
                .callback(callBack)
                .execute();
    }

    /**
     * Pass-through request; the options reach callBack unchanged.
     */
    public void getRenewOptionList(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/get_renew_option_list")
                .addDefaultUser()
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * Sends days and price. On success only a VideoMembershipRenewed broadcast with no extras goes
     * out, and no cached user field changes here.
     */
    public void renewVideoMembership(final IActivity activity, int days, int price, final IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/renew_video_membership")
                .addDefaultUser()
                .params("days", days, "price", price)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        Intent intent = new Intent("VideoMembershipRenewed");
                        activity.sendBroadcast(intent);
                        if (callBack != null) {
                            callBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (callBack != null) {
                            callBack.onError(code, msg);
                        }
                    }
                })
                .execute();
    }

    /**
     * Pass-through check; the result reaches callBack unchanged, and nothing is stored.
     */
    public void checkAdminAuth(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/user/check_admin_auth")
                .addDefaultUser()
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * Field initializers run when the single instance is constructed, even though they sit at the
     * end of the class. Both helpers are therefore ready before any login callback runs; only
     * loginBySms and loginByPassword use them.
     */
    private LocalDataProvider mLocalDataProvider = LocalDataProvider.getInstance();
    private BrandPushHandler mBrandPushHandler = BrandPushHandler.getInstance();
}
