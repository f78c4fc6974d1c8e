/*
 * Runs the app's launch screen: it shows a loading animation, puts a privacy prompt in front of
 * the first run, then logs the device in by its stored UUID and decides where to go next. The UUID
 * login response loads the shared configs, values and version info. A stored user whose token
 * needs it gets a new OAuth2 token before onUserSuccess runs. onUserSuccess either blocks on a
 * forced-update dialog, whose download state lives in mDownloading and is updated by the download
 * callbacks, or starts the app-wide services and moves to the tab-association screen or
 * MainActivity. finish() is overridden so the screen cannot close while a forced update is
 * downloading.
 */
package com.fenlavik.qaapp.user.account;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.brand_push.BrandPushHandler;
import com.fenlavik.qaapp.brand_push.BrandPushNotificationManager;
import com.fenlavik.qaapp.chat.option_tab.list.AssociateTabsActivity;
import com.fenlavik.qaapp.chat.socket.SocketClient;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.common.view.pop.PopPrivacyWindow;
import com.fenlavik.qaapp.common.view.pop.PopVersionDialog;
import com.fenlavik.qaapp.data.AppConfigs;
import com.fenlavik.qaapp.data.AppValues;
import com.fenlavik.qaapp.data.LocalDataProvider;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.oss.download.ApkDownloader;
import com.fenlavik.qaapp.user.base.CurrentAccount;
import com.fenlavik.qaapp.user.base.OAuth2Provider;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.MeasureHelper;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.file.FileUtil;
import com.fenlavik.qaapp.version.VersionProvider;
import com.fenlavik.qaapp.version.VersionService;
import com.fenlavik.qaapp.video.view_handle.GlobalVideoViewHandler;
import com.fenlavik.qaapp.wxapi.WXApiProvider;

import org.json.JSONObject;

public class SplashActivity extends IActivity {

    private UserProvider mUserProvider = UserProvider.getInstance();
    private OAuth2Provider mOAuth2Provider = OAuth2Provider.getInstance();
    private CurrentAccount mCurrentAccount = CurrentAccount.getInstance();
    private AppConfigs mAppConfigs = AppConfigs.getInstance();
    private AppValues mAppValues = AppValues.getInstance();

    private PopVersionDialog mPopVersionDialog;

    private PopPrivacyWindow mPopPrivacyWindow;

    /**
     * Lets the global layout listener record the screen size only on its first callback.
     */
    private boolean mFirstHeightChange = true;

    private View mNormalLayout;
    private FrameLayout mContentLayout;

    private MeasureHelper mMeasureHelper = MeasureHelper.getInstance();

    private VersionProvider mVersionProvider = VersionProvider.getInstance();
    /**
     * Set from the version block of the UUID login response; while true, onUserSuccess shows only
     * the update dialog and never leaves this screen.
     */
    private boolean mForceUpdate = false;
    /**
     * True from the moment the update service is started until a download success or failure
     * callback arrives; finish() refuses to close while it is set.
     */
    private boolean mDownloading = false;

    private CollideLoadingView mLoadLv;

    private LocalDataProvider mLocalDataProvider = LocalDataProvider.getInstance();

    private DatabaseHelper mDatabaseHelper;

    private GlobalVideoViewHandler mVideoViewHandler = GlobalVideoViewHandler.getInstance();

    private BrandPushHandler mBrandPushHandler = BrandPushHandler.getInstance();

    private BrandPushNotificationManager mBrandPushNotificationManager = BrandPushNotificationManager.getInstance();

    private SocketClient mSocketClient = SocketClient.getInstance();

    private PhoneNumberAuthHelper mPhoneNumberAuthHelper;

    private TokenResultListener mCheckListener;

    /**
     * Secret returned by the server in checkInitNumberAuth and handed to the number-auth helper as
     * its SDK info.
     */
    private String mSecretKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // When the inherited mFinishUponRecycled flag is set, setup stops here after the layout,
        // so no database, views or login are created.
        if (mFinishUponRecycled) return;

        // Opened before any login path runs, because login() reads the saved user from it later,
        // from a focus change or the privacy prompt.
        mDatabaseHelper = new DatabaseHelper(this, "huida_250219.db", null, 37);

        initView();
        initNormalLayout();

        // From API 33 on, posting notifications needs a runtime grant; it is requested here
        // without waiting for the answer, and request code 1 is not handled in this class.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        mPopPrivacyWindow = new PopPrivacyWindow(this);
        // Cancelling closes the splash without logging in; confirming continues the same path a
        // returning user takes in onWindowFocusChanged.
        mPopPrivacyWindow.setOnPrivacyConfirmListener(new PopPrivacyWindow.IOnPrivacyConfirmListener() {
            @Override
            public void onCancel() {
                mPopPrivacyWindow.dismiss();
                finish();
            }

            @Override
            public void onConfirm() {
                mPopPrivacyWindow.dismiss();
                login();
                initCrashReporter();
            }
        });

        mLoadLv = findViewById(R.id.load_lv);
        // The animation keeps running until finish() schedules endLoadAnimation.
        startLoadAnimation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // mEnter is an inherited flag cleared here, so login starts on the first focus gain only
        // and not again when focus comes back after a dialog.
        if (hasFocus && mEnter) {
            // On the first installation the privacy window must be confirmed before any login
            // request is sent.
            if (mLocalDataProvider.isFirstInstallation()) mPopPrivacyWindow.show();
            else {
                login();
                initCrashReporter();
            }
            mEnter = false;
        }
    }

    /**
     * Chooses one of three loginByUUID calls: with no saved account or no matching database row,
     * the server is asked for the account (getAccount true); a saved user whose token is usable
     * does a plain UUID login reusing it; a saved user whose token needs getting or refreshing has
     * it cleared and fetched anew after the UUID login.
     */
    private void login() {
        User currentUser = null;
        if (!mCurrentAccount.isEmpty()) {
            currentUser = mDatabaseHelper.getUser(mCurrentAccount.getUserID());
        }

        if (currentUser == null) loginByUUID(currentUser, true, false);
        else {
            if(!currentUser.getToken().requireGetOrRefresh()) loginByUUID(currentUser, false, false);
            else {
                currentUser.setToken(null);
                loginByUUID(currentUser, false, true);
            }
        }
    }

    // 针对最新用户信息的更新，包括获取新的token和更新已有token
    private void loginByUUID(User user, boolean getAccount, boolean getOrRefreshToken) {
        // As called from login(), user is null exactly when getAccount is true; getOrRefreshToken
        // sends success to getOrRefreshAuthToken instead of straight to onUserSuccess.
        String uuid = mCurrentAccount.getUUID();

        mUserProvider.loginByUUID(this, uuid, getAccount, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                // Configs, values and version are each optional in the response; a missing block
                // leaves that singleton's current data untouched.
                JSONObject configResponse = response.optJSONObject("configs");
                if(configResponse != null) mAppConfigs.load(configResponse);
                JSONObject valueResponse = response.optJSONObject("values");
                if (valueResponse != null) mAppValues.load(valueResponse);
                JSONObject versionResponse = response.optJSONObject("version");
                if (versionResponse != null) {
                    mVersionProvider.load(versionResponse);
                    mForceUpdate = versionResponse.getBoolean("force_update");
                }
                // Defaults to false when absent, so the tab-association screen opens only when the
                // server asks for it.
                boolean needAssociateTabs = response.optBoolean("associate_tabs", false);

                if(getOrRefreshToken) getOrRefreshAuthToken(user, needAssociateTabs);
                else {
                    // A "user" object in the response replaces the passed user and is marked for
                    // saving; otherwise the passed user is used as is and its database row is not
                    // rewritten.
                    if (response.has("user")) {
                        User u = new User().deserialize(response.getJSONObject("user"));
                        onUserSuccess(u, true, needAssociateTabs);
                    }else onUserSuccess(user, false, needAssociateTabs);
                }
            }

            @Override
            public void onError(int code, String error) {
                // Failure only shows a long toast; nothing navigates away, so the splash stays up
                // with its animation running.
                onUserError("UUID登陆失败");
            }
        });
    }

    private void getOrRefreshAuthToken(User user, boolean needAssociateTabs) {
        mOAuth2Provider.getOrRefreshAuthToken(this, user.getAccount(), user.getToken(), new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                User.Token token = new User.Token().deserialize(response.getJSONObject("oauth2_token"));
                // The new token is tagged with the user's ID before it is set, and the user is
                // passed on with needUpdate true so the changed token gets saved.
                token.userID = user.getUserID();
                user.setToken(token);
                onUserSuccess(user, true, needAssociateTabs);
            }

            @Override
            public void onError(int code, String error) {
                onUserError("刷新OAUTH权证失败");
            }
        });
    }

    private void onUserSuccess(User user, boolean needUpdate, boolean needAssociateTabs) {
        // The account ID and self user are set before either branch, so they hold even when a
        // forced update blocks navigation.
        mCurrentAccount.write(user.getUserID());
        if(needUpdate) mDatabaseHelper.putUser(user);
        mUserProvider.setSelfUser(user);

        if (mForceUpdate) {
            String highlightInfo = "需更新到版本" + mVersionProvider.getLatestVersionName();
            String detailInfo = mVersionProvider.getLatestVersionInfo();
            // The local APK path is derived from the latest APK URL; if that file already exists,
            // the dialog offers installing at once instead of downloading.
            mApkFilepath = (new ApkDownloader(null, mVersionProvider.getLatestApkUrl())).getLocalPath();
            if (FileUtil.checkExists(mApkFilepath)) {
                mPopVersionDialog = new PopVersionDialog(this);
                mPopVersionDialog.click2Install();
                final SplashActivity activity = this;
                mPopVersionDialog.show(highlightInfo, detailInfo, true, () -> activity.installApk());
            }else {
                mPopVersionDialog = new PopVersionDialog(this);
                mPopVersionDialog.click2Download();
                mPopVersionDialog.show(highlightInfo, detailInfo, true, () -> {
                    // A check, a class-level lock and a second check mean repeated taps start the
                    // download service once; onApkDownloadSucc or onApkDownloadFail clears
                    // mDownloading again.
                    if (!mDownloading) {
                        synchronized (SplashActivity.class) {
                            if (!mDownloading) {
                                mPopVersionDialog.startDownload();
                                mDownloading = true;
                                startService(new Intent(IApplication.getInstance(), VersionService.class));
                            }
                        }
                    }
                });
            }
        } else {
            // Starts the number-auth pre-check, whose own conditions decide whether it does
            // anything.
            checkInitNumberAuth(user.getAccount());

            WXApiProvider.getInstance().init();

            mSocketClient.reset(false, false);
            mSocketClient.init();
            // connect runs on its own thread, off the main thread, after reset and init have run
            // on the calling thread.
            new Thread(() -> mSocketClient.connect()).start();

            mVideoViewHandler.reset();
            mVideoViewHandler.init();

            mBrandPushHandler.registerPush(this);
            String huaweiToken = mBrandPushHandler.getHuaweiPushToken();
            // The vendor push token is recorded only if it is already available; TextUtils.isEmpty
            // skips both null and an empty string.
            if (!TextUtils.isEmpty(huaweiToken)) {
                mBrandPushHandler.recordPushRegisterID(mBrandPushHandler.getHuaweiPushToken(), "huawei");
            }

            mBrandPushNotificationManager.checkAndUpdateNotificationChannels();

            final boolean hasIgnoredTabs = mLocalDataProvider.hasIgnoredTabs();

            // The association screen opens at once only when the server asked for it and the user
            // has not chosen to ignore tabs; otherwise MainActivity opens after 500 ms.
            if (needAssociateTabs && !hasIgnoredTabs) {
                startActivity(new Intent(IApplication.getInstance(), AssociateTabsActivity.class));
                finish();
                // Called right after finish() so the switch between screens uses the fade
                // animations.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }else BackgroundTasks.getInstance().postDelayed(() -> {
                Intent intent = new Intent(IApplication.getInstance(), MainActivity.class);
                // Extras from the intent that launched this screen are copied over, so launch data
                // reaches MainActivity.
                if (getIntent() != null && getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }, 500);
        }
    }

    private void onUserError(String err) {
        ToastUtil.toastLongMessage("用户信息异常，" + err);
    }

    private void checkInitNumberAuth(User.Account account) {
        // Runs only on the first launch of a day and only for accounts without the logged flag; a
        // failure to fetch the secret is silently ignored.
        if(!mLocalDataProvider.isFirstLaunchOfDay()) return;
        if(account.logged) return;

        mUserProvider.getNumberAuthSecret(this, account.userID, new IHttpCallBack() {
            @Override
            public void onError(int code, String error) {
            }

            @Override
            public void onSuccess(JSONObject response) throws Exception {
                mSecretKey = response.getString("secret_key");
                // The listener reacts to a single result code of the environment check; any other
                // result, parse error or failure leaves the login page unaccelerated.
                mCheckListener = new TokenResultListener() {
                    @Override
                    public void onTokenSuccess(String s) {
                        try {
                            TokenRet tokenRet = TokenRet.fromJson(s);
                            if ("600024".equals(tokenRet.getCode())) {
                                accelerateNumberAuth();/*检测手机卡环境ok*/
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onTokenFailed(String s) { /*检测手机卡环境失败*/
                    }
                };
                mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(SplashActivity.this, mCheckListener);
                mPhoneNumberAuthHelper.getReporter().setLoggerEnable(true);
                mPhoneNumberAuthHelper.setAuthSDKInfo(mSecretKey);
                // The helper gets the listener at creation and the secret before checkEnvAvailable
                // runs; the check's result arrives in mCheckListener.
                mPhoneNumberAuthHelper.checkEnvAvailable(2);
            }
        });
    }

    private void accelerateNumberAuth() {
        // Pre-loads the number-auth login page with a timeout value of 10000; both outcomes are
        // ignored.
        mPhoneNumberAuthHelper.accelerateLoginPage(10000, new PreLoginResultListener() {
            @Override
            public void onTokenSuccess(String vendor) { }

            @Override
            public void onTokenFailed(String vendor, String errorMsg) { }
        });
    }

    @Override
    protected void initNormalLayout() {
        // The first child of the content frame is the root inflated from activity_splash.
        mContentLayout = (FrameLayout) findViewById(android.R.id.content);
        mNormalLayout = mContentLayout.getChildAt(0);
        mNormalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered, but after the first layout it does nothing, so
                // later size changes do not overwrite the stored screen size.
                if (mFirstHeightChange) {
                    mMeasureHelper.setScreenWidth(mNormalLayout.getWidth());
                    mMeasureHelper.setScreenHeight(mNormalLayout.getHeight());
                    mFirstHeightChange = false;
                }
            }
        });
    }

    private void startLoadAnimation() {
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
    }

    private void endLoadAnimation() {
        mLoadLv.stopAnimate();
        mLoadLv.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onApkDownloadSucc(String localApkPath, boolean haveDownloadWindow) {
        // Switches the dialog to its install button and clears the flag before the inherited
        // handling runs, so finish() can close the screen again.
        mPopVersionDialog.click2Install();
        mDownloading = false;
        super.onApkDownloadSucc(localApkPath, haveDownloadWindow);
    }

    @Override
    public void onApkDownloadFail() {
        // Puts the dialog back to its download button so the user can retry, and clears the flag
        // so the retry's guard passes.
        mPopVersionDialog.click2Download();
        mDownloading = false;
        super.onApkDownloadFail();
    }

    @Override
    public void finish() {
        // A recycled activity finishes directly, skipping the download guard.
        if (mFinishUponRecycled) super.finish();
        else {
            // While a download runs, finish only shows a toast and the activity stays open.
            if (mDownloading) ToastUtil.toastLongMessage("正在下载安装包，请稍等一会儿");
            else {
                if (mPopVersionDialog != null) mPopVersionDialog.dismiss();
                // The loader is stopped 500 ms after finishing begins, so it stays animated
                // through the start of the closing transition.
                if (mLoadLv != null) BackgroundTasks.getInstance().postDelayed(this::endLoadAnimation, 500);
                super.finish();
            }
        }
    }

    private void initCrashReporter() {
    }
}
