/*
 * Shows the current user's profile and account settings as a column of LineControllerView rows,
 * and lets the user edit them. Each profile row opens its own edit screen only when the account is
 * logged in; otherwise it starts number authentication instead. The display methods refill rows
 * from getSelf(): once in initView, for phone, cache and login state again in onResume, and
 * selectively through onSelfInfoModified and onPhoneLogin. A face change runs through image
 * picking or capture, clipping, an OSS upload whose callbacks drive the progress layout and
 * remember the URL, and finally a modifyFaceUrl request. The two broadcast receivers are
 * registered in onCreate and unregistered in onDestroy under the same mFinishUponRecycled
 * condition.
 */
package com.fenlavik.qaapp.user.account;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.broadcast.PhoneLoginReceiver;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.LineControllerView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.image.edit.ClipActivity;
import com.fenlavik.qaapp.image.select.SelectAlbumActivity;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;
import com.fenlavik.qaapp.oss.upload.MultipleOssImageUploader;
import com.fenlavik.qaapp.oss.view.UploadProgressLayout;
import com.fenlavik.qaapp.platform_admin.ContactActivity;
import com.fenlavik.qaapp.platform_admin.RequestDeleteAccountActivity;
import com.fenlavik.qaapp.privacy.ContractTermsActivity;
import com.fenlavik.qaapp.privacy.PrivacyPolicyActivity;
import com.fenlavik.qaapp.user.account.sms.BindPhoneActivity;
import com.fenlavik.qaapp.user.account.sms.SmsValidateActivity;
import com.fenlavik.qaapp.user.base.CurrentAccount;
import com.fenlavik.qaapp.user.broadcast.ModifySelfInfoReceiver;
import com.fenlavik.qaapp.user.certificate.CertificateActivity;
import com.fenlavik.qaapp.user.home.modify.ModifyCityActivity;
import com.fenlavik.qaapp.user.home.modify.ModifyGenderActivity;
import com.fenlavik.qaapp.user.home.modify.ModifyGradeActivity;
import com.fenlavik.qaapp.user.home.modify.ModifyIntroductionActivity;
import com.fenlavik.qaapp.user.home.modify.ModifyMajorActivity;
import com.fenlavik.qaapp.user.home.modify.ModifyNicknameActivity;
import com.fenlavik.qaapp.user.home.modify.ModifySchoolActivity;
import com.fenlavik.qaapp.utils.AnimationUtil;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.file.FileUtil;
import com.fenlavik.qaapp.version.VersionActivity;
import com.fenlavik.qaapp.version.VersionProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AccountActivity extends IActivity {
    private CustomTitleBar mCustomTitleBar;

    private LineControllerView mFaceVi;
    private LineControllerView mNicknameVi;
    private LineControllerView mGenderVi;
    private LineControllerView mCityVi;
    private LineControllerView mSchoolVi;
    private LineControllerView mMajorVi;
    private LineControllerView mGradeVi;
    private LineControllerView mModifyPasswordVi;
    private LineControllerView mBindPhoneVi;
    private LineControllerView mCertificateVi;
    private LineControllerView mLogOutVi;
    private LineControllerView mIntroductionVi;
    private LineControllerView mDeleteAccountVi;
    private LineControllerView mCheckVersionVi;
    private LineControllerView mClearCacheVi;
    private LineControllerView mContractTermsVi;
    private LineControllerView mPrivacyPolicyVi;
    private LineControllerView mContactVi;

    private PhoneLoginReceiver mPhoneLoginReceiver;

    private UploadProgressLayout mUploadProgressLayout;

    /**
     * URL of the face image from the most recent upload success callback. It stays null until an
     * upload succeeds and is read by onMultipleUploadEnd to send to modifyFaceUrl.
     */
    private String mUploadingFace;

    /**
     * Read only while initView builds the version row, so the row reflects the provider's state at
     * that moment.
     */
    private VersionProvider mVersionProvider = VersionProvider.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // When the activity is only being finished after recycling, all setup is skipped.
        // onDestroy checks the same flag so it never unregisters receivers that were not
        // registered.
        if (mFinishUponRecycled) {
            return;
        }
        // The OSS key prefix embeds the user ID and is set before any upload can start. For
        // example, user ID 42 gives "image/user_face/UserFace_42_".
        mImageOssKeyPrefix = "image/user_face/UserFace_" + getSelf().getUserID() + "_";
        registerModifySelfInfoReceiver();
        registerPhoneLoginReceiver();

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.setTitle("个人中心");
        mCustomTitleBar.enableBack();

        mFaceVi = findViewById(R.id.face_vi);
        mFaceVi.setName("我的头像");
        mFaceVi.leftOffset();
        // Every profile row from here to the grade row uses the same guard: when logged out, it
        // starts number authentication and returns without opening anything. For the face row, a
        // logged-in tap goes through the image permission check before an image can be picked.
        mFaceVi.setOnNextListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            checkImagePermission();
        });
        // Each display call right after a row's setup fills the row's content immediately, so the
        // screen is populated before any broadcast or resume.
        displayFace();

        mNicknameVi = findViewById(R.id.nickname_vi);
        mNicknameVi.setName("我的昵称");
        mNicknameVi.leftOffset();
        mNicknameVi.setOnNextListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            startActivity(new Intent(IApplication.getInstance(), ModifyNicknameActivity.class));
        });
        displayNickname();

        mIntroductionVi = findViewById(R.id.introduction_vi);
        mIntroductionVi.setName("个人简介");
        mIntroductionVi.leftOffset();
        mIntroductionVi.setOnNextListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            startActivity(new Intent(IApplication.getInstance(), ModifyIntroductionActivity.class));
        });
        displayIntroduction();

        mGenderVi = findViewById(R.id.gender_vi);
        mGenderVi.setName("性别");
        mGenderVi.leftOffset();
        mGenderVi.setOnNextListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            startActivity(new Intent(IApplication.getInstance(), ModifyGenderActivity.class));
        });
        displayGender();

        mCityVi = findViewById(R.id.city_vi);
        mCityVi.setName("城市");
        mCityVi.leftOffset();
        mCityVi.setOnNextListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            startActivity(new Intent(IApplication.getInstance(), ModifyCityActivity.class));
        });
        displayCity();

        mSchoolVi = findViewById(R.id.school_vi);
        mSchoolVi.setName("学校");
        mSchoolVi.leftOffset();
        mSchoolVi.setOnNextListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            startActivity(new Intent(IApplication.getInstance(), ModifySchoolActivity.class));
        });
        displaySchool();

        mMajorVi = findViewById(R.id.major_vi);
        mMajorVi.setName("专业");
        mMajorVi.leftOffset();
        mMajorVi.setOnNextListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            startActivity(new Intent(IApplication.getInstance(), ModifyMajorActivity.class));
        });
        displayMajor();

        mGradeVi = findViewById(R.id.grade_vi);
        mGradeVi.setName("年级");
        mGradeVi.leftOffset();
        mGradeVi.setOnNextListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            startActivity(new Intent(IApplication.getInstance(), ModifyGradeActivity.class));
        });
        displayGrade();

        mModifyPasswordVi = findViewById(R.id.modify_password_vi);
        mModifyPasswordVi.setName("设置密码");
        mModifyPasswordVi.leftOffset();
        // Setting a password first goes through SMS validation, opened for a result with request
        // code 1, and only for a logged-in account.
        mModifyPasswordVi.setOnNextListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            startActivityForResult(new Intent(IApplication.getInstance(),
                    SmsValidateActivity.class), 1);
        });

        mBindPhoneVi = findViewById(R.id.bind_phone_vi);
        mBindPhoneVi.setName("绑定手机");
        mBindPhoneVi.leftOffset();
        // Binding a phone and real-name certification have no login guard, unlike the profile rows
        // above.
        mBindPhoneVi.setOnNextListener(() -> {
            startActivityForResult(new Intent(IApplication.getInstance(),
                    BindPhoneActivity.class), 1);
        });
        displayPhone();

        mCertificateVi = findViewById(R.id.certificate_vi);
        mCertificateVi.setName("实名认证");
        mCertificateVi.leftOffset();
        mCertificateVi.setOnNextListener(() -> {
            startActivityForResult(new Intent(IApplication.getInstance(),
                    CertificateActivity.class), 1);
        });


        mLogOutVi = findViewById(R.id.log_out_vi);
        mLogOutVi.setName("退出登录");
        mLogOutVi.leftOffset();
        // The row shows the login state before its listener is attached, and onResume refreshes it
        // each time the screen returns to the front.
        displayLogState();
        mLogOutVi.setOnNextListener(() -> {
            // Logout is offered only when logged in and needs confirmation in the pop dialog.
            // After the server confirms, the cached account is cleared, a "Logout" broadcast is
            // sent and SplashActivity is started. The error callback does nothing, so the cache
            // and screen stay as they were.
            if (getSelf().getAccount().logged) {
                mPopActionDialog.show("确定退出当前账号吗？", "退出"
                        , getResources().getColor(R.color.neg_red), () -> {
                    mUserProvider.logout(this, new IHttpCallBack() {
                        @Override
                        public void onSuccess(JSONObject object) throws Exception {
                            // The account cache is cleared before the broadcast is sent, so the
                            // account is already empty when the broadcast goes out.
                            CurrentAccount.getInstance().clearCache();
                            Intent intent = new Intent("Logout");
                            sendBroadcast(intent);
                            Intent mainIntent = new Intent(IApplication.getInstance(),
                                    SplashActivity.class);
                            startActivity(mainIntent);
                        }

                        @Override
                        public void onError(int errorCode, String errMessage) {

                        }
                    });
                });
            } else {
                ToastUtil.toastShortMessage("当前为未登录状态，无需退出登录");
            }
        });

        mDeleteAccountVi = findViewById(R.id.delete_account_vi);
        mDeleteAccountVi.setName("注销账号");
        mDeleteAccountVi.leftOffset();
        mDeleteAccountVi.setOnNextListener(() -> startActivity(new Intent(IApplication.getInstance(),
                RequestDeleteAccountActivity.class)));

        mCheckVersionVi = findViewById(R.id.check_version_vi);
        mCheckVersionVi.setName("版本更新");
        mCheckVersionVi.leftOffset();
        // An up-to-date app shows the current version name plainly. Otherwise the row is
        // highlighted and shows the new-version text followed by the latest version name.
        if (mVersionProvider.isLatest()) {
            mCheckVersionVi.noHighlightContent();
            mCheckVersionVi.setContent(mVersionProvider.getCurrentVersionName());
        } else {
            mCheckVersionVi.highlightContent();
            mCheckVersionVi.setContent("有新版本" + mVersionProvider.getLatestVersionName());
        }
        mCheckVersionVi.setOnNextListener(() -> startActivity(new Intent(IApplication.getInstance(),
                VersionActivity.class)));

        mClearCacheVi = findViewById(R.id.clear_cache_vi);
        mClearCacheVi.setName("清理缓存");
        mClearCacheVi.leftOffset();
        displayCacheSize();
        // Cache clearing needs confirmation. After deletion, the size is measured again rather
        // than assumed to be zero, so whatever remains is shown.
        mClearCacheVi.setOnNextListener(() -> {
            mPopActionDialog.show("确定清理缓存文件吗？", "清理"
                    , getResources().getColor(R.color.theme_2), () -> {
                FileUtil.deleteCacheFiles(new ArrayList<String>());
                mClearCacheVi.setContent(FileUtil.formatFileSize(FileUtil.getCacheSize()));
            });
        });

        mContractTermsVi = findViewById(R.id.contract_terms_vi);
        mContractTermsVi.setName("用户协议");
        mContractTermsVi.leftOffset();
        mContractTermsVi.setOnNextListener(() -> startActivity(new Intent(IApplication.getInstance(),
                ContractTermsActivity.class)));

        mPrivacyPolicyVi = findViewById(R.id.privacy_policy_vi);
        mPrivacyPolicyVi.setName("隐私政策");
        mPrivacyPolicyVi.leftOffset();
        mPrivacyPolicyVi.setOnNextListener(() -> startActivity(new Intent(IApplication.getInstance(),
                PrivacyPolicyActivity.class)));

        mContactVi = findViewById(R.id.contact_vi);
        mContactVi.setName("联系我们");
        mContactVi.leftOffset();
        mContactVi.setOnNextListener(() -> startActivity(new Intent(IApplication.getInstance(),
                ContactActivity.class)));

        // The progress layout is faded in by uploadFace and faded out when the upload fails or the
        // face URL request finishes.
        mUploadProgressLayout = findViewById(R.id.upload_progress_layout);
    }

    /**
     * Like the other text display methods, this one shows the stored field when logged in and an
     * empty string otherwise.
     */
    private void displayNickname() {
        if (getSelf().isLogged()) {
            mNicknameVi.setContent(getSelf().getInfo().nickname);
        } else {
            mNicknameVi.setContent("");
        }
    }

    private void displayFace() {
        if (getSelf().isLogged()) {
            mFaceVi.enableContentIcon();
            // The downloader is bound to the row's content icon, and run starts loading the face
            // from the stored URL.
            new UserFaceDownloader(this
                    , getSelf().getInfo().faceUrl).applyImageIv(mFaceVi.getContentIv()).run();
        } else {
            mFaceVi.disableContentIcon();
        }
    }

    private void displayIntroduction() {
        if (getSelf().isLogged()) {
            mIntroductionVi.setContent(getSelf().getInfo().introduction);
        } else {
            mIntroductionVi.setContent("");
        }
    }

    private void displayGender() {
        if (getSelf().isLogged()) {
            // Gender 0 shows "女" and 1 shows "男". Any other value, and any logged-out state,
            // leaves the row blank.
            int index = getSelf().getInfo().gender;
            switch (index) {
                case 0:
                    mGenderVi.setContent("女");
                    break;
                case 1:
                    mGenderVi.setContent("男");
                    break;
                default:
                    mGenderVi.setContent("");
                    break;
            }
        } else {
            mGenderVi.setContent("");
        }
    }

    private void displayCity() {
        if (getSelf().isLogged()) {
            mCityVi.setContent(getSelf().getInfo().city);
        } else {
            mCityVi.setContent("");
        }
    }

    private void displaySchool() {
        if (getSelf().isLogged()) {
            mSchoolVi.setContent(getSelf().getInfo().school);
        } else {
            mSchoolVi.setContent("");
        }
    }

    private void displayMajor() {
        if (getSelf().isLogged()) {
            mMajorVi.setContent(getSelf().getInfo().major);
        } else {
            mMajorVi.setContent("");
        }
    }

    private void displayGrade() {
        if (getSelf().isLogged()) {
            mGradeVi.setContent(getSelf().getInfo().grade);
        } else {
            mGradeVi.setContent("");
        }
    }

    private void displayPhone() {
        if (getSelf().isLogged()) {
            String phone = "";
            // The phone is stored as a number, so 0 or a negative value means no phone and the row
            // stays blank.
            if (getSelf().getAccount().phone > 0) phone = getSelf().getAccount().phone + "";
            // Mask the middle four digits of an 11-digit number
            if (phone.length() == 11) {
                // For example, 12345678901 keeps its first three and last four digits and becomes
                // "123****8901". Numbers of any other length are shown unmasked.
                phone = phone.substring(0, 3)
                        + "****" + phone.substring(7);
            }
            mBindPhoneVi.setContent(phone);
        } else {
            mBindPhoneVi.setContent("");
        }
    }

    private void displayCacheSize() {
        // The cache size is re-read on every call, so the row reflects deletions done elsewhere
        // once onResume runs.
        mClearCacheVi.setContent(FileUtil.formatFileSize(FileUtil.getCacheSize()));
    }

    private void displayLogState() {
        if (getSelf().getAccount().logged) {
            mLogOutVi.setContent("已登录");
        } else {
            mLogOutVi.setContent("未登录");
        }
    }

    @Override
    public void startSelectAlbum() {
        // The album picker is limited to one image and receives the currently ticked paths. Its
        // result comes back under request code 7.
        Intent intent = new Intent(IApplication.getInstance(), SelectAlbumActivity.class);
        intent.putExtra("album_nav", 77);
        intent.putExtra("album_action", 57);
        intent.putExtra("max_image_number", 1);
        intent.putExtra("image_type", 1);
        // The cast requires mTickedImagePaths to be an ArrayList at runtime; any other List
        // implementation throws ClassCastException here.
        intent.putExtra("ticked_image_path_list", (ArrayList<String>) mTickedImagePaths);
        startActivityForResult(intent, 7);
    }

    @Override
    protected void onPhotoCaptured(String path) {
        super.onPhotoCaptured(path);
        // A captured photo is sent to ClipActivity with the raw path before any upload, and the
        // result comes back under request code 5.
        Intent intent = new Intent(IApplication.getInstance(), ClipActivity.class);
        intent.putExtra("raw_image_path", path);
        intent.putExtra("image_type", 1);
        startActivityForResult(intent, 5);
    }

    @Override
    protected void onAlbumClipped(String path) {
        super.onAlbumClipped(path);
        // Both the album path and the photo path end in uploadFace once the image has been
        // clipped.
        uploadFace(path);
    }

    @Override
    protected void onPhotoClipped(String path) {
        super.onPhotoClipped(path);
        uploadFace(path);
    }

    @Override
    public void onMultipleUploadStart(int imageNumber) {
        super.onMultipleUploadStart(imageNumber);
    }

    @Override
    public void onMultipleUploadProgress(int currentImageIndex, int currentImageNumber,
                                         long currentImageProgress, long currentImageSize) {
        super.onMultipleUploadProgress(currentImageIndex, currentImageNumber,
                currentImageProgress, currentImageSize);
        // The uploader's index is 0-based but the layout gets a 1-based count, so index 0 of 1 is
        // shown as image 1 of 1.
        mUploadProgressLayout.setImageProgress(currentImageIndex + 1, currentImageNumber,
                currentImageProgress, currentImageSize);
    }

    @Override
    public void onMultipleUploadSuccess(int currentImageIndex, int currentImageNumber,
                                        String currentImageUrl, int progressUploadSuccessImageNumber,
                                        int progressTotalImageNumber) {
        super.onMultipleUploadSuccess(currentImageIndex, currentImageNumber,
                currentImageUrl, progressUploadSuccessImageNumber,
                progressTotalImageNumber);
        // Only the latest URL is kept. With the single image that uploadFace sends, this is the
        // face URL.
        mUploadingFace = currentImageUrl;
    }

    @Override
    public void onMultipleUploadFail() {
        super.onMultipleUploadFail();
        ToastUtil.toastShortMessage("上传失败，异常情况");
        // On failure the layout is faded out and no modifyFaceUrl request is made from this
        // method.
        AnimationUtil.fadeOut(mUploadProgressLayout, View.GONE);
    }

    @Override
    public void onMultipleUploadEnd() {
        super.onMultipleUploadEnd();
        mUploadProgressLayout.setTextProgress("上传成功，开始修改资料");
        // The remembered URL is saved to the profile. Both success and error fade the progress
        // layout out, but only success redraws the face row.
        mUserProvider.modifyFaceUrl(this, mUploadingFace, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject object) throws Exception {
                displayFace();
                AnimationUtil.fadeOut(mUploadProgressLayout, View.GONE);
            }

            @Override
            public void onError(int errorCode, String errMessage) {
                AnimationUtil.fadeOut(mUploadProgressLayout, View.GONE);
            }
        });
    }

    /**
     * Builds one-element path and key lists whose positions must match. The key comes from
     * generateImageOssKey with the current time and index 0, and this activity listens for the
     * uploader's callbacks.
     */
    private void uploadFace(String facePath) {
        AnimationUtil.fadeIn(mUploadProgressLayout);
        mUploadProgressLayout.setTextProgress("正在准备上传");
        List<String> imagePaths = new ArrayList<>();
        imagePaths.add(facePath);
        List<String> imageOssKeys = new ArrayList<>();
        imageOssKeys.add(generateImageOssKey(System.currentTimeMillis(), 0));
        new MultipleOssImageUploader(this, imagePaths, imageOssKeys)
                .setOnMultipleImageUploadListener(this).run();
    }

    private ModifySelfInfoReceiver mModifySelfInfoReceiver;

    /**
     * Each status from 1 to 8 refreshes exactly one row: nickname, face, introduction, gender,
     * city, school, major, grade. Any other value refreshes nothing.
     */
    public void onSelfInfoModified(int status) {
        if (status == 1) {
            displayNickname();
        }
        if (status == 2) {
            displayFace();
        }
        if (status == 3) {
            displayIntroduction();
        }
        if (status == 4) {
            displayGender();
        }
        if (status == 5) {
            displayCity();
        }
        if (status == 6) {
            displaySchool();
        }
        if (status == 7) {
            displayMajor();
        }
        if (status == 8) {
            displayGrade();
        }
    }

    /**
     * After a phone login only the login state, nickname, face and introduction rows are redrawn.
     * The other profile rows keep their old content until onSelfInfoModified or a rebuild.
     */
    public void onPhoneLogin() {
        displayLogState();
        displayNickname();
        displayFace();
        displayIntroduction();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Phone, cache size and login state are refreshed on every resume, so changes made while
        // another screen was in front show on return.
        displayPhone();
        displayCacheSize();
        displayLogState();
    }

    @Override
    public void onDestroy() {
        // Mirrors the early return in onCreate: the receivers were never registered on that path,
        // so only the superclass teardown runs.
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }
        unregisterModifySelfInfoReceiver();
        unregisterPhoneLoginReceiver();
        super.onDestroy();
    }

    private void registerModifySelfInfoReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("SelfInfoModified");
        mModifySelfInfoReceiver = new ModifySelfInfoReceiver();
        // The registerReceiver overload that takes an export flag exists from API 33, and older
        // versions fall back to the two-argument form. The same split is used for the phone login
        // receiver below.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mModifySelfInfoReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mModifySelfInfoReceiver, filter);
        }
    }

    private void unregisterModifySelfInfoReceiver() {
        // Must be paired with the registration in onCreate; onDestroy only calls it when that
        // registration took place.
        unregisterReceiver(mModifySelfInfoReceiver);
    }

    private void registerPhoneLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("PhoneLogin");
        mPhoneLoginReceiver = new PhoneLoginReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mPhoneLoginReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mPhoneLoginReceiver, filter);
        }
    }

    private void unregisterPhoneLoginReceiver() {
        unregisterReceiver(mPhoneLoginReceiver);
    }
}
