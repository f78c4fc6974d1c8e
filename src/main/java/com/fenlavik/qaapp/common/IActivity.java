/*
 * Base class for the app's activities. onCreate locks the orientation, sets up edge-to-edge
 * drawing and registers a logout receiver; if the process was rebuilt after being reclaimed, it
 * restarts from the splash screen and finishes itself. initView and initNormalLayout are not
 * called here and must run once the content view exists, because they look up views by id. Image
 * picking, photo capture and APK install each start with a permission check that either goes ahead
 * or asks for the permissions, and onRequestPermissionsResult and onActivityResult route each
 * outcome by request code to overridable hooks. One-tap phone number login runs as a chain: show a
 * waiting popup, fetch the SDK secret, check the environment, request a token and send it to the
 * server, falling back to SMS login on failure.
 */
package com.fenlavik.qaapp.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.brand_push.BrandPushHandler;
import com.fenlavik.qaapp.chat.socket.SocketClient;
import com.fenlavik.qaapp.common.broadcast.LogoutReceiver;
import com.fenlavik.qaapp.common.view.pop.PopActionDialog;
import com.fenlavik.qaapp.common.view.pop.PopImageMenu;
import com.fenlavik.qaapp.common.view.pop.PopNumberAuthWindow;
import com.fenlavik.qaapp.data.AppValues;
import com.fenlavik.qaapp.data.LocalDataProvider;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.upload.MultipleOssImageUploader;
import com.fenlavik.qaapp.oss.upload.OssAudioUploader;
import com.fenlavik.qaapp.platform_admin.AdminProvider;
import com.fenlavik.qaapp.user.account.SplashActivity;
import com.fenlavik.qaapp.user.account.sms.SmsLoginActivity;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.Constants;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.TypedValueHelper;
import com.fenlavik.qaapp.utils.file.FileUtil;
import com.fenlavik.qaapp.video.view_handle.GlobalVideoViewHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONObject;

// 主Activity基类
public abstract class IActivity extends AppCompatActivity
        implements MultipleOssImageUploader.IOnMultipleImageUploadListener, OssAudioUploader.IAudioUploadListener {

    /**
     * Static and not final, so a subclass that assigns it changes the tag seen by every IActivity.
     */
    protected static String TAG = "IActivity";

    public static final int IMAGE_TYPE_NONE = -1;
    public static final int IMAGE_TYPE_FACE = 1;
    public static final int IMAGE_TYPE_COVER = 2;

    /**
     * Set by registerLogoutReceiver in onCreate and passed to unregisterReceiver in onDestroy;
     * each register call replaces the previous reference, so registration and unregistration must
     * stay one to one.
     */
    protected LogoutReceiver mLogoutReceiver;

    /**
     * Path the camera is told to write to. generatePhotoPath sets it before the capture intent
     * starts, and onActivityResult case 3 reads it back, because that result is handled without
     * any path from the returned intent.
     */
    protected String mPhotoPath;
    /**
     * Downloaded APK path stored by onApkDownloadSucc so that installApk can still find it after a
     * permission round trip through onRequestPermissionsResult or onActivityResult.
     */
    protected String mApkFilepath;

    /**
     * Prefix for keys built by generateImageOssKey; left empty, user 42 and index 0 give the key
     * 42_0.png.
     */
    protected String mImageOssKeyPrefix = "";
    /**
     * Prefix for keys from generateAudioOssKey; with a prefix of voice/, user 42 and index 3 give
     * voice/42_3.m4a.
     */
    protected String mAudioOssKeyPrefix = "";

    // 选择的图片路径
    protected List<String> mTickedImagePaths = new ArrayList<>();

    protected boolean mEnter = true;
    // 应用被回收后重建时，当前页面会被结束
    protected boolean mFinishUponRecycled = false;
    // 弹窗封装
    protected PopActionDialog mPopActionDialog;
    /**
     * Created in initView and set to null inside finish; showImageMethod uses it without a null
     * check, so image flows rely on initView having run.
     */
    protected PopImageMenu mPopImageMenu;
    /**
     * Waiting popup shown by startNumberAuth while one-tap login is prepared; endNumberAuth
     * dismisses it on every onResume, and finish dismisses it too.
     */
    protected PopNumberAuthWindow mPopNumberAuthWindow;
    // 本机号码一键登录
    protected PhoneNumberAuthHelper mPhoneNumberAuthHelper;
    /**
     * Receives the result of checkEnvAvailable; launchNumberAuth creates a new instance each time
     * the secret fetch succeeds.
     */
    protected TokenResultListener mCheckListener;
    /**
     * Receives the result of the token request made in getLoginToken; it is detached with
     * setAuthListener(null) when login succeeds, when one result code closes the page, or when the
     * SMS fallback runs.
     */
    protected TokenResultListener mTokenResultListener;
    /**
     * Read from the secret_key field of the server response and passed to setAuthSDKInfo before
     * the environment check.
     */
    protected String mSecretKey;
    /**
     * Token taken from the SDK's success result and sent to the server through loginByToken.
     */
    protected String mToken;
    // 输入法检测
    protected View mNormalLayout;
    /**
     * The android.R.id.content frame; its first child is the view whose visible frame
     * initNormalLayout measures.
     */
    protected FrameLayout mContentLayout;
    // 输入法检测
    protected int mTotalHeight, mPreviousUsableHeight;
    // networkLoading飞线动画
    protected boolean mNetworkLoading = false;
    // 避免快速重复点击
    protected boolean mLaunchingNumberAuth = false;
    // 加载view是否第一次变化，为了获取全屏时的高度
    protected boolean mFirstHeightChange = true;

    /**
     * Singletons fetched once per activity instance.
     */
    protected AdminProvider mAdminProvider = AdminProvider.getInstance();
    /**
     * Supplies getSelf and the server calls used by the one-tap login chain: the secret fetch and
     * the token login.
     */
    protected UserProvider mUserProvider = UserProvider.getInstance();

    /**
     * Supplies the dimension values that configLoginTokenPort feeds to the auth page builder.
     */
    protected TypedValueHelper mTypedValueHelper = TypedValueHelper.getInstance();

    /**
     * Override to return true for a black status bar with light icons; onCreate and every onResume
     * read it.
     */
    protected boolean isDarkStatusBar() {
        return false;
    }

    /**
     * Override to return false to lock this activity to landscape; onCreate applies the lock
     * first.
     */
    protected boolean isPortrait() {
        return true;
    }

    /**
     * Order matters: the logout receiver is registered before the recycled-app check, so onDestroy
     * always has a receiver to remove, even when this instance finishes straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 强制设置竖屏或横屏
        if (isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // 状态栏
        if (isDarkStatusBar()) {
            setDarkStatusBar();
        }
        // Lets content draw under the system bars; the padding that keeps content clear of them
        // comes later from the insets listener in initView.
        EdgeToEdge.enable(this);

        registerLogoutReceiver();

        // 应用被系统回收后重建时，跳转到Splash页重新启动，并结束当前页面
        if (IAppStatusManager.getInstance().getAppStatus() == -1) {
            // super.onCreate returns normally in this branch, so subclass code that runs after it
            // sees this flag already true while the activity is finishing.
            mFinishUponRecycled = true;
            // Set back to 1 right away so that the -1 check above fails for activities created
            // after this one.
            IAppStatusManager.getInstance().setAppStatus(1);
            // Resets the socket client and the global video view state before the app starts again
            // from the splash screen.
            SocketClient.getInstance().reset(true, true);
            GlobalVideoViewHandler.getInstance().reset();
            // Built from the application context; extras from the launching intent are copied so
            // the splash screen receives them.
            Intent intent = new Intent(IApplication.getInstance(), SplashActivity.class);
            if (getIntent() != null && getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Black status bar with light icons. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for
     * setStatusBarColor to take effect.
     */
    protected void setDarkStatusBar() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.black));
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());
        windowInsetsController.setAppearanceLightStatusBars(false);
    }

    /**
     * The opposite of setDarkStatusBar: a white background with dark icons, applied on each
     * onResume when isDarkStatusBar returns false.
     */
    protected void setLightStatusBar() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.white));
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());
        windowInsetsController.setAppearanceLightStatusBars(true);
    }

    protected void initView() {
        // Needs a view with id main in the current content. Its padding is set to the system bar
        // insets so edge-to-edge content stays clear of them, and the insets are returned
        // unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main),
                (v, insets) -> {
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                    return insets;
                });
        // 封装弹窗
        mPopImageMenu = new PopImageMenu(this);
        // The popups exist only from this point on; before that, the permission checks skip the
        // consent dialog and request permissions directly because mPopActionDialog is null.
        mPopActionDialog = new PopActionDialog(this);
        mPopNumberAuthWindow = new PopNumberAuthWindow(this);
    }

    // 监听布局变化，用于检测输入法的弹出与收起
    protected void initNormalLayout() {
        // Must run after setContentView, because it takes the first child of the content frame;
        // the listener fires on every global layout pass and is never removed.
        mContentLayout = findViewById(android.R.id.content);
        mNormalLayout = mContentLayout.getChildAt(0);
        mNormalLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // 一般Activity中的Layout在第一次初始化完成后调整高度，此时的高度正好是所有可视高度
            if (mFirstHeightChange) {
                // The first pass with a nonzero bottom fixes the baseline; a zero value leaves the
                // flag set, so the next pass tries again.
                mTotalHeight = computeUsableLayerHeight(); // 此处等于layout的高度
                if (mTotalHeight > 0) {
                    mFirstHeightChange = false;
                }
            }
            // Runs on every pass, including the one that set the baseline.
            resizeLayout();
        });
    }

    /**
     * Fires a keyboard hook only when the visible bottom changed since the last pass. Example:
     * with a baseline of 2000, a bottom of 1200 gives a difference of 800, which is above 2000/5 =
     * 400, so onSoftKeyboardOpened(800) runs; a return to 2000 gives onSoftKeyboardClosed(0).
     */
    protected synchronized void resizeLayout() {
        int usableHeightNow = computeUsableLayerHeight();
        // mPreviousUsableHeight starts at 0, so the first pass with a nonzero bottom always fires
        // a hook, normally onSoftKeyboardClosed(0).
        if (usableHeightNow != mPreviousUsableHeight) {
            int heightDifference = mTotalHeight - usableHeightNow;
            // 高度差超过总高度的1/5时视为输入法已弹出
            if (heightDifference > mTotalHeight / 5) {
                onSoftKeyboardOpened(heightDifference);
            } else {
                onSoftKeyboardClosed(heightDifference);
            }
            mPreviousUsableHeight = usableHeightNow;
        } else {
            mPreviousUsableHeight = usableHeightNow;
        }
    }

    // 返回窗口可见区域的底部坐标
    protected int computeUsableLayerHeight() {
        // Bottom edge of the window's visible frame, which moves up when the keyboard covers part
        // of the window; needs mNormalLayout, which initNormalLayout sets.
        final Rect r = new Rect();
        mNormalLayout.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }

    /**
     * Empty hook; keyboardHeight is how far the visible bottom has dropped below the baseline.
     */
    protected void onSoftKeyboardOpened(int keyboardHeight) {
    }

    /**
     * Empty hook; its argument is the remaining difference, often 0, which is at most one fifth of
     * the baseline.
     */
    protected void onSoftKeyboardClosed(int keyboardHeight) {
    }
    // === networkLoading飞线动画 ===

    public boolean isNetworkLoading() {
        return mNetworkLoading;
    }

    public void setNetworkLoading(boolean networkLoading) {
        mNetworkLoading = networkLoading;
    }

    /**
     * Null before initView and after finish.
     */
    public PopActionDialog getPopActionDialog() {
        return mPopActionDialog;
    }

    /**
     * Reached directly when the image permissions are already granted, or after request code 81 is
     * granted.
     */
    public void showImageMethod() {
        mPopImageMenu.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, so one of the two styles is always set, even if
        // isDarkStatusBar was false in onCreate.
        if (isDarkStatusBar()) {
            setDarkStatusBar();
        } else {
            setLightStatusBar();
        }
        // Coming back here, for example from SMS login or the auth page, clears the repeat guard
        // and hides the waiting popup, so a later tap can start the flow again.
        endNumberAuth();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // 启动配置 === 本机号码一键登录
    public void startNumberAuth() {
        // 如果已经启动过登录授权流程，则不再重复启动
        if (mLaunchingNumberAuth) {
            // Further taps do nothing until onResume clears the flag.
            return;
        }
        mLaunchingNumberAuth = true;
        mPopNumberAuthWindow.show();
        // launchNumberAuth starts 500 ms after the popup is shown.
        BackgroundTasks.getInstance().postDelayed(IActivity.this::launchNumberAuth, 500);
    }

    private void endNumberAuth() {
        // The null check lets this run from onResume before initView has created the popup, or
        // after finish has cleared it.
        mLaunchingNumberAuth = false;
        if (mPopNumberAuthWindow != null) {
            mPopNumberAuthWindow.dismiss();
        }
    }
    // ===

    public User getSelf() {
        return mUserProvider.getSelfUser();
    }

    // 权限申请, 麦克风
    public boolean checkSoundPermission() {
        // Returns true only if RECORD_AUDIO is already granted. Otherwise it starts the request
        // and returns false at once while the request is still pending, so callers must not go on
        // when the result is false.
        int permissionSound = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        if (permissionSound != PackageManager.PERMISSION_GRANTED) {
            String[] permissionArray = new String[]{Manifest.permission.RECORD_AUDIO};
            if (mPopActionDialog != null) {
                // The request is given to the dialog as an action instead of running right away.
                mPopActionDialog.show("我们需要获取手机麦克风和存储权限，使得您能够录制和发送语音消息，您是否同意申请麦克风和存储权限？",
                        "同意", getResources().getColor(R.color.neg_red), () -> requestPermissions(permissionArray, 80));
            } else {
                // With no dialog, before initView or after finish, the system prompt appears
                // directly.
                requestPermissions(permissionArray, 80);
            }
            return false;
        } else {
            return true;
        }
    }

    // 权限申请, 相机和相册权限
    public void checkImagePermission() {
        // Below Android 13 the legacy read and write storage permissions are needed along with
        // CAMERA; from Android 13 on, READ_MEDIA_IMAGES takes their place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int permissionRead = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionWrite = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCamera = checkSelfPermission(Manifest.permission.CAMERA);
            // If any one permission is missing, the whole set is requested again; only when all
            // three are granted does the menu open straight away.
            if (permissionRead != PackageManager.PERMISSION_GRANTED || permissionWrite != PackageManager.PERMISSION_GRANTED || permissionCamera != PackageManager.PERMISSION_GRANTED) {
                String[] permissionArray = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA};
                if (mPopActionDialog != null) {
                    mPopActionDialog.show("我们需要获取手机相机，相册和存储权限，使得您能够拍照、上传照片或其他内存图片，用于发送图片消息，修改头像等用途，您是否同意申请相机，相册和存储权限？",
                            "同意", getResources().getColor(R.color.neg_red), () -> requestPermissions(permissionArray, 81));
                } else {
                    requestPermissions(permissionArray, 81);
                }
            } else {
                showImageMethod();
            }
        } else {
            // The Android 13 and later branch uses the same request code 81, so
            // onRequestPermissionsResult treats both sets the same way.
            int permissionRead = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            int permissionCamera = checkSelfPermission(Manifest.permission.CAMERA);
            if (permissionRead != PackageManager.PERMISSION_GRANTED || permissionCamera != PackageManager.PERMISSION_GRANTED) {
                String[] permissionArray = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.CAMERA};
                if (mPopActionDialog != null) {
                    mPopActionDialog.show("我们需要获取手机相机，相册和存储权限，使得您能够拍照、上传照片或其他内存图片，用于发送图片消息，修改头像等用途，您是否同意申请相机，相册和存储权限？",
                            "同意", getResources().getColor(R.color.neg_red), () -> requestPermissions(permissionArray, 81));
                } else {
                    requestPermissions(permissionArray, 81);
                }
            } else {
                showImageMethod();
            }
        }
    }

    // 权限申请, 相册权限
    public void checkAlbumPermission() {
        // Album only, so CAMERA is not requested; request code 88 ends in startSelectAlbum, which
        // does nothing unless overridden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int permissionRead = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionWrite = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionRead != PackageManager.PERMISSION_GRANTED || permissionWrite != PackageManager.PERMISSION_GRANTED) {
                String[] permissionArray = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (mPopActionDialog != null) {
                    mPopActionDialog.show("我们需要获取手机相册和存储权限，使得您能够上传照片或其他内存图片，用于发送图片消息，修改头像等用途，您是否同意申请相册和存储权限？",
                            "同意", getResources().getColor(R.color.neg_red), () -> requestPermissions(permissionArray, 88));
                } else {
                    requestPermissions(permissionArray, 88);
                }
            } else {
                startSelectAlbum();
            }
        } else {
            int permissionRead = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            if (permissionRead != PackageManager.PERMISSION_GRANTED) {
                String[] permissionArray = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES};
                if (mPopActionDialog != null) {
                    mPopActionDialog.show("我们需要获取手机相册和存储权限，使得您能够上传照片或其他内存图片，用于发送图片消息，修改头像等用途，您是否同意申请相册和存储权限？",
                            "同意", getResources().getColor(R.color.neg_red), () -> requestPermissions(permissionArray, 88));
                } else {
                    requestPermissions(permissionArray, 88);
                }
            } else {
                startSelectAlbum();
            }
        }
    }

    // 权限申请, 相机权限
    public void checkCapturePermission() {
        // Camera path under request code 89. Storage access is checked along with CAMERA, and
        // startCapture creates the output file before it starts the camera.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int permissionRead = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionWrite = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCamera = checkSelfPermission(Manifest.permission.CAMERA);
            if (permissionRead != PackageManager.PERMISSION_GRANTED || permissionWrite != PackageManager.PERMISSION_GRANTED || permissionCamera != PackageManager.PERMISSION_GRANTED) {
                String[] permissionArray = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                };
                if (mPopActionDialog != null) {
                    mPopActionDialog.show("我们需要获取手机相机和存储权限，使得您能够拍照并上传照片，用于发送图片消息，修改头像等用途，您是否同意申请相机和存储权限？",
                            "同意", getResources().getColor(R.color.neg_red), () -> requestPermissions(permissionArray, 89));
                } else {
                    requestPermissions(permissionArray, 89);
                }
            } else {
                startCapture();
            }
        } else {
            int permissionRead = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            int permissionCamera = checkSelfPermission(Manifest.permission.CAMERA);
            if (permissionRead != PackageManager.PERMISSION_GRANTED || permissionCamera != PackageManager.PERMISSION_GRANTED) {
                String[] permissionArray = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.CAMERA
                };
                if (mPopActionDialog != null) {
                    mPopActionDialog.show("我们需要获取手机相机和存储权限，使得您能够拍照并上传照片，用于发送图片消息，修改头像等用途，您是否同意申请相机和存储权限？",
                            "同意", getResources().getColor(R.color.neg_red), () -> requestPermissions(permissionArray, 89));
                } else {
                    requestPermissions(permissionArray, 89);
                }
            } else {
                startCapture();
            }
        }
    }

    /**
     * Routes results by the code of the matching request: 81 opens the image menu, 88 the album,
     * 89 the camera, and 84 handles package installs. Any other code only reaches super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 81:
                // An empty result array, which the system delivers when a request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0) {
                    // Every entry must be granted; a single denial shows the toast instead of the
                    // menu.
                    boolean granted = IntStream.range(0, grantResults.length).allMatch(i -> grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    if (granted) {
                        showImageMethod();
                    } else {
                        ToastUtil.toastShortMessage("部分权限未开，可能无法发送图片");
                    }
                } else {
                    ToastUtil.toastShortMessage("部分权限未开，可能无法发送图片");
                }
                break;
            case 89:
                if (grantResults.length > 0) {
                    boolean granted = IntStream.range(0, grantResults.length).allMatch(i -> grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    if (granted) {
                        startCapture();
                    } else {
                        ToastUtil.toastShortMessage("部分权限未开，可能无法拍照");
                    }
                } else {
                    ToastUtil.toastShortMessage("部分权限未开，可能无法发送图片");
                }
                break;
            case 88:
                if (grantResults.length > 0) {
                    boolean granted = IntStream.range(0, grantResults.length).allMatch(i -> grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    if (granted) {
                        startSelectAlbum();
                    } else {
                        ToastUtil.toastShortMessage("部分权限未开，可能无法选择相册");
                    }
                } else {
                    ToastUtil.toastShortMessage("部分权限未开，可能无法发送图片");
                }
                break;
            case 84:
                // Only the first result is checked, since the code 84 request asks for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    installApk();
                } else {
                    // On Android 8 and later, a denial opens the unknown-sources settings page for
                    // this package; its result comes back to onActivityResult as code 29, which
                    // checks again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Uri packageUri = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                        startActivityForResult(intent, 29);
                    } else {
                        ToastUtil.toastShortMessage("授权安装失败，请去手机设置中重新开启权限");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing unless overridden; both the already-granted check and a granted code 88 result
     * end here.
     */
    public void startSelectAlbum() {
    }

    public void startCapture() {
        // generatePhotoPath also stores the path in mPhotoPath for onActivityResult case 3. If
        // FileUtil returns a null Uri, a toast is shown and no camera intent starts.
        Uri uri = FileUtil.createFile(generatePhotoPath());
        if (uri == null) {
            ToastUtil.toastShortMessage("拍照失败");
            return;
        }
        Intent capture_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture_intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Code 3 sends the result to onPhotoCaptured.
        startActivityForResult(capture_intent, 3);
    }

    /**
     * Hook for request code 2; gets a non-empty list from the ticked_image_path_list extra.
     */
    protected void onAlbumSelected(List<String> imagePaths) {
    }

    /**
     * Hook for request code 3; gets mPhotoPath, not data from the result intent.
     */
    protected void onPhotoCaptured(String imagePath) {
    }

    /**
     * Hook for request code 4; gets the non-empty edited_image_path extra.
     */
    protected void onPhotoEdited(String imagePath) {
    }

    /**
     * Hook for request code 5; gets the non-empty clipped_image_path extra.
     */
    protected void onPhotoClipped(String imagePath) {
    }

    /**
     * Hook for request code 7; reads the same clipped_image_path extra as code 5.
     */
    protected void onAlbumClipped(String imagePath) {
    }

    /**
     * Deterministic: the same prefix, user and index always give the same key, for example 7_2.png
     * for user 7 and index 2 with an empty prefix.
     */
    public String generateImageOssKey(long userId, int index) {
        return mImageOssKeyPrefix + userId + "_" + index + ".png";
    }

    public String generateAudioOssKey(long userId, int index) {
        return mAudioOssKeyPrefix + userId + "_" + index + ".m4a";
    }

    public String generatePhotoPath() {
        // Each call builds a new timestamped name in the temp image directory and overwrites
        // mPhotoPath, so only the latest capture is reported when the camera returns.
        mPhotoPath = Constants.TEMP_IMAGE_DIR + File.separator + "temp_photo_" + System.currentTimeMillis() + ".png";
        return mPhotoPath;
    }

    public void clearTickedImagePaths() {
        // Clears the existing list in place instead of replacing it.
        mTickedImagePaths.clear();
    }

    public void onApkDownloadProgress(long downloaded, long total) {

    }

    /**
     * The path is stored first so later retries can use it. When permission is true,
     * requestInstallApk checks the install permission before installing; when false, installApk
     * runs directly.
     */
    public void onApkDownloadSucc(String filepath, boolean permission) {
        mApkFilepath = filepath;
        if (permission) {
            requestInstallApk();
        } else {
            installApk();
        }
    }

    public void onApkDownloadFail() {
        ToastUtil.toastShortMessage("下载失败，请稍后重试");
    }

    protected void requestInstallApk() {
        // On Android 8 and later the app must be allowed to request package installs; if it is
        // not, the permission is requested with code 84, whose result returns to
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean b = getPackageManager().canRequestPackageInstalls();
            if (b) {
                installApk();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 84);
            }
        } else {
            installApk();
        }
    }

    protected void installApk() {
        // Stops with a toast when no download has stored a path in this activity instance.
        if (TextUtils.isEmpty(mApkFilepath)) {
            ToastUtil.toastShortMessage("安装异常, 安装包文件路径不存在");
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Android 7.0以后
            Uri contentUri = FileProvider.getUriForFile(IApplication.getInstance(), IApplication.getInstance().getApplicationInfo().packageName + ".fileprovider", new File(mApkFilepath));
            // The file is exposed through this app's FileProvider, with authority
            // <package>.fileprovider, instead of as a file Uri. The package-archive MIME type lets
            // the system installer handle it.
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // Each activity that can open the archive is granted access to the Uri explicitly, in
            // addition to the read flag set on the intent.
            List<ResolveInfo> infoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : infoList) {
                grantUriPermission(info.activityInfo.packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.toastShortMessage("安装异常");
        }
    }

    public void launchNumberAuth() {
        // First of three steps: fetch the SDK secret, check the environment, then request the
        // token in getLoginToken. Each failure path in this chain ends in launchSmsLogin.
        mUserProvider.getNumberAuthSecret(IActivity.this, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data) throws Exception {
                mSecretKey = data.getString("secret_key");
                mCheckListener = new TokenResultListener() {
                    @Override
                    public void onTokenSuccess(String s) {
                        try {
                            TokenRet tokenRet = TokenRet.fromJson(s);
                            // Only result code 600024 from the environment check moves on to the
                            // one-tap page, with a 5000 ms token timeout; any other code or a
                            // parse error falls back to SMS login.
                            if ("600024".equals(tokenRet.getCode())) {
                                configLoginTokenPort();
                                getLoginToken(5000);
                            } else {
                                launchSmsLogin();
                            }
                        } catch (Exception e) {
                            launchSmsLogin();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onTokenFailed(String s) {
                        launchSmsLogin();
                    }
                };
                // The helper is obtained with the check listener, so the environment result
                // arrives in mCheckListener; getLoginToken later installs mTokenResultListener in
                // its place.
                mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(IActivity.this, mCheckListener);
                mPhoneNumberAuthHelper.getReporter().setLoggerEnable(true);
                mPhoneNumberAuthHelper.setAuthSDKInfo(mSecretKey);
                // Asynchronous; the result arrives in onTokenSuccess or onTokenFailed above.
                mPhoneNumberAuthHelper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN);

            }

            @Override
            public void onError(int errCode, String errMsg) {
                launchSmsLogin();
            }
        });
    }

    private void configLoginTokenPort() {
        // Earlier custom XML and view registrations are removed before the full UI config is set,
        // so every launch starts from the same page layout.
        mPhoneNumberAuthHelper.removeAuthRegisterXmlConfig();
        mPhoneNumberAuthHelper.removeAuthRegisterViewConfig();
        // Image names such as home_back_ali and logo_1000 are resource names passed to the SDK,
        // sizes come from dimension resources through TypedValueHelper, and the privacy checkbox
        // starts unchecked.
        mPhoneNumberAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setAuthPageActIn("bottom_in", "top_out")
                //设置授权页面在竖屏状态下的屏幕旋转控制，一共有四种参数，分别为0、1、6以及8，其释义如下所示
                // 0：将横竖屏的开关交给用户的系统控制，不对横竖屏方向作出限制
                // 1：将设备的方向锁定为竖屏，不进行方向的随动
                // 6：设备旋转方向默认将授权页窗口旋转到右侧
                // 8：设备旋转方向默认将授权页窗口旋转到左侧
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                // 标题
                // 导航栏背景颜色 必选项 授权页背景图片会被导航栏覆盖，导航栏颜色会和状态栏控件颜色保持同步变化
                .setNavColor(getResources().getColor(R.color.bright_back))
                .setNavTextColor(getResources().getColor(R.color.dark_text))
                .setNavTextSize(mTypedValueHelper.getXmlDef(this, R.dimen.text_size_20))
                .setNavText("一键登录")
                .setNavReturnImgPath("home_back_ali")
                .setNavReturnImgWidth(mTypedValueHelper.getXmlDef(this, R.dimen.h_login_back_size))
                .setNavReturnImgHeight(mTypedValueHelper.getXmlDef(this, R.dimen.h_login_back_size))
                //是否隐藏状态栏
                .setStatusBarHidden(false)
                //设置状态栏状态 UI_FLAG_STATUS 为默认项，UI_FLAG_STATUS_LIGHT 为状态栏模式改变
                .setStatusBarUIFlag(1)
                .setStatusBarColor(getResources().getColor(R.color.bright_back))
                .setLightColor(false)
                // 使用 WebView 的协议页面背景色 要求协议为在线页面，此协议和 AuthUIConfig.Builder.setPrivacyState 相关，建议一定设置此属性值，优化顶部导航栏的效果
                .setWebNavColor(getResources().getColor(R.color.white))
                // 使用 WebView 的协议页面导航栏返回按钮图片 可为 drawable 目录或 assets 目录
                .setWebNavReturnImgPath("home_back_ali")
                // 使用 WebView 的协议页面导航栏文字标题颜色 要求协议为在线页面
                .setWebNavTextColor(getResources().getColor(R.color.dark_text))
                // 使用 WebView 的协议页面导航栏文字标题大小 要求协议为在线页面
                .setWebNavTextSize(mTypedValueHelper.getXmlDef(this, R.dimen.text_size_18))
                // 使用 WebView 的协议页面状态栏背景色 要求协议为在线页面，此协议和 AuthUIConfig.Builder.setPrivacyState 相关，建议一定设置此属性值
                .setWebViewStatusBarColor(getResources().getColor(R.color.bright_back))
                // 设置 logo 图片
                .setLogoImgPath("logo_1000")
                //设置 logo 宽高
                .setLogoWidth(mTypedValueHelper.getXmlDef(this, R.dimen.h_ali_auth_logo_size))
                .setLogoHeight(mTypedValueHelper.getXmlDef(this, R.dimen.h_ali_auth_logo_size))
                //设置 logo 相对于标题栏下边缘y偏移
                .setLogoOffsetY(mTypedValueHelper.getXmlDef(this, R.dimen.h_ali_auth_logo_margin_top))
                //设置slogan字体颜色
                .setSloganTextColor(getResources().getColor(R.color.dark_text))
                //设置slogan字体大小
                .setSloganTextSize(mTypedValueHelper.getXmlDef(this, R.dimen.text_size_12_5))
                //设置slogan相对于标题栏下边缘y偏移
                .setSloganOffsetY(mTypedValueHelper.getXmlDef(this, R.dimen.h_ali_auth_slogan_margin_top))
                //设置登录按钮高度
                .setLogBtnHeight(mTypedValueHelper.getXmlDef(this, R.dimen.h_ali_auth_log_height))
                //设置登录按钮字体大小
                .setLogBtnTextSize(mTypedValueHelper.getXmlDef(this, R.dimen.text_size_19))
                //设置登录按钮文字
                .setLogBtnText("本机号码一键登录")
                //设置登录按钮文字颜色
                .setLogBtnTextColor(getResources().getColor(R.color.white))
                //设置自定义登录按钮图片
                .setLogBtnBackgroundPath("bg_ali_auth_log")
                //设置号码字体大小
                .setNumberSize(mTypedValueHelper.getXmlDef(this, R.dimen.text_size_27))
                //设置号码字体颜色
                .setNumberColor(getResources().getColor(R.color.dark_text))
                //切换其他登录方式按钮
                .setSwitchAccTextColor(getResources().getColor(R.color.switch_text))
                .setSwitchAccTextSize(mTypedValueHelper.getXmlDef(this, R.dimen.text_size_15))
                .setSwitchAccText("其他方式登录")
                //设置一个协议
                .setAppPrivacyOne("《用户服务协议》", AppValues.getInstance().getContractTermsUrl())
                //设置第二个协议
                .setAppPrivacyTwo("《隐私政策》", AppValues.getInstance().getPrivacyPolicyUrl())
                //设置协议字体颜色，前一个色值为普通字体颜色，后一个色值为协议内容字体颜色
                .setAppPrivacyColor(getResources().getColor(R.color.dark_text), getResources().getColor(R.color.theme_2))
                //设置协议字体大小
                .setPrivacyTextSize(mTypedValueHelper.getXmlDef(this, R.dimen.text_size_12_5))
                //设置勾选框默认状态
                .setPrivacyState(false)
                //设置协议文字对齐方式
                .setProtocolGravity(Gravity.LEFT)
                //设置协议checkbox不隐藏
                .setCheckboxHidden(false)
                //设置协议checkbox宽、高
                .setCheckBoxWidth(mTypedValueHelper.getXmlDef(this, R.dimen.text_size_14_5))
                .setCheckBoxHeight(mTypedValueHelper.getXmlDef(this, R.dimen.text_size_14_5))
                //设置协议checkbox选中时图片
                .setCheckedImgPath("ali_privacy_sel")
                //设置协议checkbox未选中时图片
                .setUncheckedImgPath("ali_privacy_nor")
                //设置登录按钮的Toast提示不隐藏
                .setLogBtnToastHidden(false)
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setProtocolLayoutGravity(Gravity.CENTER_VERTICAL)
                //设置登录页背景图片
                .setPageBackgroundPath("bg_ali_auth")
                .create());
    }

    /**
     * 获取登录verifyToken
     */
    public void getLoginToken(int timeOut) {
        // Installs a new listener on the shared helper and then asks the SDK for a token within
        // timeOut milliseconds; the environment check passes 5000.
        mTokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                try {
                    TokenRet tokenRet = TokenRet.fromJson(s);
                    // Only result code 600000 carries a token for the server; any other success
                    // code falls through with no action.
                    if ("600000".equals(tokenRet.getCode())) {
                        mToken = tokenRet.getToken();
                        mUserProvider.loginByToken(IActivity.this, mToken, new IHttpCallBack() {
                            @Override
                            public void onSuccess(JSONObject data) throws Exception {
                                // The auth page is closed and the listener detached only after the
                                // server accepts the token, so a server error can still fall back
                                // to SMS login.
                                mPhoneNumberAuthHelper.quitLoginPage();
                                mPhoneNumberAuthHelper.setAuthListener(null);
                                // After 3000 ms: the stored push registration ID is reset to
                                // empty, push is registered again for this activity, and the brand
                                // push token is recorded under its tag if it is not empty.
                                BackgroundTasks.getInstance().postDelayed(() -> {
                                    LocalDataProvider.getInstance().updatePushRegisterID("");
                                    BrandPushHandler instance = BrandPushHandler.getInstance();
                                    instance.registerPush(IActivity.this);
                                    if (!TextUtils.isEmpty(instance.getHuaweiPushToken())) {
                                        instance.recordPushRegisterID(instance.getHuaweiPushToken(), "huawei");
                                    }
                                }, 3000);
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                launchSmsLogin();
                            }
                        });
                    }
                } catch (Exception e) {
                    launchSmsLogin();
                }
            }

            @Override
            public void onTokenFailed(String s) {
                try {
                    TokenRet tokenRet = TokenRet.fromJson(s);
                    // Codes 600011 and 700001, and any code not listed, fall back to SMS login;
                    // only 700000 closes the page without opening SMS login.
                    if ("600011".equals(tokenRet.getCode())) {
                        launchSmsLogin();
                    } else if ("700001".equals(tokenRet.getCode())) {
                        launchSmsLogin();
                    } else if ("700000".equals(tokenRet.getCode())) {
                        mPhoneNumberAuthHelper.quitLoginPage();
                        mPhoneNumberAuthHelper.setAuthListener(null);
                    } else {
                        launchSmsLogin();
                    }
                } catch (Exception e) {
                    launchSmsLogin();
                }
            }
        };
        // Set before the token request so that its result reaches this listener.
        mPhoneNumberAuthHelper.setAuthListener(mTokenResultListener);
        mPhoneNumberAuthHelper.getLoginToken(IActivity.this, timeOut);
    }

    private void launchSmsLogin() {
        // Starts SMS login for a result with code 1; 2000 ms later it closes the auth page and
        // detaches its listener, if the helper exists.
        Intent smsLoginIntent = new Intent(IApplication.getInstance(), SmsLoginActivity.class);
        startActivityForResult(smsLoginIntent, 1);
        BackgroundTasks.getInstance().postDelayed(() -> {
            if (mPhoneNumberAuthHelper != null) {
                mPhoneNumberAuthHelper.quitLoginPage();
                mPhoneNumberAuthHelper.setAuthListener(null);
            }
        }, 2000);
    }

    @Override
    public void finish() {
        // runOnUiThread runs this at once on the UI thread and queues it from any other thread;
        // super.finish does not wait for queued work.
        runOnUiThread(() -> {
            if (mPopNumberAuthWindow != null) {
                mPopNumberAuthWindow.dismiss();
                mPopNumberAuthWindow = null;
            }
            if (mPopActionDialog != null) {
                mPopActionDialog.dismiss();
                mPopActionDialog = null;
            }
            if (mPopImageMenu != null) {
                mPopImageMenu.dismiss();
                mPopImageMenu = null;
            }
        });
        super.finish();
    }

    /**
     * Dispatches by request code to the matching hook. Each case needs RESULT_OK, and the cases
     * that read extras also need non-null data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK && data != null) {
                    // Unchecked cast of the serializable extra; a missing or empty list is
                    // ignored.
                    List<String> imagePathList = (ArrayList<String>) data.getSerializableExtra("ticked_image_path_list");
                    if (imagePathList != null && imagePathList.size() > 0) {
                        onAlbumSelected(imagePathList);
                    }
                } break;
            case 3:
                if (resultCode == RESULT_OK) {
                    // The path saved by generatePhotoPath is used, not data from the result
                    // intent.
                    if (mPhotoPath != null && !TextUtils.isEmpty(mPhotoPath)) {
                        onPhotoCaptured(mPhotoPath);
                    }
                }
                break;
            case 4:
                if (resultCode == RESULT_OK && data != null) {
                    String editedImagePath = data.getStringExtra("edited_image_path");
                    if (!TextUtils.isEmpty(editedImagePath)) {
                        onPhotoEdited(editedImagePath);
                    }
                } break;
            case 5:
                if (resultCode == RESULT_OK && data != null) {
                    String clippedImagePath = data.getStringExtra("clipped_image_path");
                    if (!TextUtils.isEmpty(clippedImagePath)) {
                        onPhotoClipped(clippedImagePath);
                    }
                } break;
            case 7:
                if (resultCode == RESULT_OK && data != null) {
                    String clippedImagePath = data.getStringExtra("clipped_image_path");
                    if (!TextUtils.isEmpty(clippedImagePath)) {
                        onAlbumClipped(clippedImagePath);
                    }
                } break;
            case 29:
                // Coming back from the unknown-sources settings page re-checks the install
                // permission; if it is still refused, code 84 is requested again, and that path
                // can lead back to settings.
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        boolean b = getPackageManager().canRequestPackageInstalls();
                        if (b) {
                            installApk();
                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 84);
                        }
                    } else {
                        installApk();
                    }
                } break;
            default: break;
        }
    }

    /**
     * Unregisters before super; onCreate always registers the receiver, so there is always one to
     * remove.
     */
    @Override
    protected void onDestroy() {
        unregisterLogoutReceiver();
        super.onDestroy();
    }

    protected void registerLogoutReceiver() {
        IntentFilter filter = new IntentFilter();
        // Listens only for the action Logout; with RECEIVER_NOT_EXPORTED, broadcasts from other
        // apps are not delivered.
        filter.addAction("Logout");
        mLogoutReceiver = new LogoutReceiver();
        // 接收器不导出，仅接收本应用内发送的广播
        ContextCompat.registerReceiver(this, mLogoutReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    protected void unregisterLogoutReceiver() {
        // Unregistering the same receiver twice throws IllegalArgumentException, so this should
        // run once, as onDestroy does.
        unregisterReceiver(mLogoutReceiver);
    }

    // === OSS ===

    @Override
    public void onMultipleUploadStart(int size) {
    }

    /**
     * Empty defaults for batch image uploads; index and size give the position of each image
     * within the batch.
     */
    @Override
    public void onMultipleUploadSuccess(int index, int size, String imagePath, int width, int height) {
    }

    @Override
    public void onMultipleUploadProgress(int index, int size, long uploadedAmount, long totalAmount) {
    }

    @Override
    public void onMultipleUploadFail() {
    }

    @Override
    public void onMultipleUploadEnd() {
    }

    /**
     * Empty defaults for audio uploads; progress is reported as bytes uploaded out of the total.
     */
    @Override
    public void onAudioUploadStart() {
    }

    @Override
    public void onAudioUploadSuccess() {
    }

    @Override
    public void onAudioUploadProgress(long uploadedAmount, long totalAmount) {
    }

    @Override
    public void onAudioUploadFail() {
    }
}
