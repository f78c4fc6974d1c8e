/*
 * Shows a checklist of nine server-side requirements for activating the answer-expert role, lets
 * the user complete each one, and then activates the role. The screen stays hidden until the first
 * window focus, when UserProvider returns the check list; the nine flags then set each row's
 * status and the hint text. Each row's action opens phone-number login if the account is not
 * logged in, and otherwise opens the matching editor. A RESULT_OK from request 15 and the three
 * public on…Modified/onPhoneLogin hooks each re-run the full check. A new face goes from the
 * clipped image through MultipleOssImageUploader to modifyFaceUrl, and activation runs only after
 * every flag is true and the user confirms.
 */
package com.fenlavik.qaapp.user.expert;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.option_tab.list.SelectTabsActivity;
import com.fenlavik.qaapp.commerce.teaching_assistance.ManageTeachingAssistanceActivity;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.broadcast.PhoneLoginReceiver;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.common.view.load.UncommonLoadingLayout;
import com.fenlavik.qaapp.common.view.pop.PopNumberAuthWindow;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.image.edit.ClipActivity;
import com.fenlavik.qaapp.image.select.SelectAlbumActivity;
import com.fenlavik.qaapp.oss.upload.MultipleOssImageUploader;
import com.fenlavik.qaapp.oss.view.UploadProgressLayout;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.user.broadcast.ModifySelfInfoReceiver;
import com.fenlavik.qaapp.user.broadcast.ModifySelfTabsReceiver;
import com.fenlavik.qaapp.user.home.modify.ModifyIntroductionActivity;
import com.fenlavik.qaapp.user.home.modify.ModifyMajorActivity;
import com.fenlavik.qaapp.user.home.modify.ModifyNicknameActivity;
import com.fenlavik.qaapp.user.home.modify.ModifySchoolActivity;
import com.fenlavik.qaapp.user.home.performance.EditPerformancesActivity;
import com.fenlavik.qaapp.utils.AnimationUtil;
import com.fenlavik.qaapp.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActivateAnswerExpertActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;
    /**
     * Kept INVISIBLE until a check-list request succeeds; if the first request fails, nothing is
     * ever shown.
     */
    private LinearLayout mMainLL;

    private RequirementCheckLayout mLoggedLayout;
    private RequirementCheckLayout mNicknameLayout;
    private RequirementCheckLayout mFaceLayout;
    private RequirementCheckLayout mIntroductionLayout;
    private RequirementCheckLayout mSchoolLayout;
    private RequirementCheckLayout mMajorLayout;
    private RequirementCheckLayout mPerformancesLayout;
    private RequirementCheckLayout mExpertiseLayout;
    private RequirementCheckLayout mAssistanceLayout;

    private RelativeLayout mActivateRl;
    private TextView mActivateTv;
    private TextView mHintTv;

    private UncommonLoadingLayout mLoadingLayout;
    private UploadProgressLayout mUploadProgressLayout;
    private CollideLoadingView mLoadLv;

    /**
     * Decides which loading indicator a check uses: the inline animation while true, the popup
     * window afterwards. Cleared after the first response, whether it succeeded or failed.
     */
    private boolean mFirstCheck = true;
    /**
     * Blocks a second activation request while one is pending. It is set only inside the confirm
     * callback and cleared in both activate callbacks.
     */
    private boolean mActivating = false;

    private PhoneLoginReceiver mPhoneLoginReceiver;
    private ModifySelfInfoReceiver mModifySelfInfoReceiver;
    private ModifySelfTabsReceiver mModifySelfTabsReceiver;

    private PopNumberAuthWindow mPopNumberAuthWindow;

    /**
     * URL reported by the last upload-success callback; onMultipleUploadEnd sends it to the server
     * as the new face.
     */
    private String mUploadingFace;

    /**
     * The nine flags mirror the server's check_list. optBoolean returns false for a missing key,
     * so a key the server leaves out counts as unmet.
     */
    private boolean mLoggedMet;
    private boolean mNicknameMet;
    private boolean mFaceMet;
    private boolean mIntroductionMet;
    private boolean mSchoolMet;
    private boolean mMajorMet;
    private boolean mPerformancesMet;
    private boolean mExpertiseMet;
    private boolean mAssistanceMet;

    private UserProvider mUserProvider;


    public ActivateAnswerExpertActivity() {
        // Fetched in the constructor so the provider exists before onCreate and every callback
        // that uses it.
        mUserProvider = UserProvider.getInstance();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_answer_expert);
        // When the inherited recycle flag is set, setup stops here; onDestroy tests the same flag,
        // so it never unregisters receivers that were never registered.
        if (mFinishUponRecycled) {
            return;
        }
        // The prefix includes the current user's ID and is set once, before any face upload can
        // start.
        mImageOssKeyPrefix = "image/user_face/UserFace_" + getSelf().getUserID() + "_";

        registerPhoneLoginReceiver();
        registerModifySelfInfoReceiver();
        registerModifySelfTabsReceiver();

        initView();
    }


    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("激活答主身份");

        mMainLL = findViewById(R.id.main_ll);

        // Hidden so the rows are not shown with default unmet states before the first check
        // arrives.
        mMainLL.setVisibility(View.INVISIBLE);

        mLoggedLayout = findViewById(R.id.logged_layout);
        mLoggedLayout.setActionName("去登录");
        // The login row always goes straight to number auth; each other row checks login first and
        // opens number auth instead of its editor when the account is not logged in.
        mLoggedLayout.setOnRequirementActionClickListener(this::startNumberAuth);

        mNicknameLayout = findViewById(R.id.nickname_layout);
        mNicknameLayout.setActionName("去完成");
        mNicknameLayout.setOnRequirementActionClickListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            startActivity(new Intent(IApplication.getInstance(), ModifyNicknameActivity.class));
        });

        mFaceLayout = findViewById(R.id.face_layout);
        mFaceLayout.setActionName("去完成");
        mFaceLayout.setOnRequirementActionClickListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            // The face row does not open an editor; it enters the inherited image-permission flow,
            // whose album or photo results end in uploadFace.
            checkImagePermission();

        });

        mIntroductionLayout = findViewById(R.id.introduction_layout);
        mIntroductionLayout.setActionName("去完成");
        mIntroductionLayout.setOnRequirementActionClickListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            startActivity(new Intent(IApplication.getInstance(), ModifyIntroductionActivity.class));

        });

        mSchoolLayout = findViewById(R.id.school_layout);
        mSchoolLayout.setActionName("去完成");
        mSchoolLayout.setOnRequirementActionClickListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            startActivity(new Intent(IApplication.getInstance(), ModifySchoolActivity.class));
        });

        mMajorLayout = findViewById(R.id.major_layout);
        mMajorLayout.setActionName("去完成");
        mMajorLayout.setOnRequirementActionClickListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            startActivity(new Intent(IApplication.getInstance(), ModifyMajorActivity.class));
        });

        mPerformancesLayout = findViewById(R.id.performances_layout);
        mPerformancesLayout.setActionName("去完成");
        mPerformancesLayout.setOnRequirementActionClickListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            startActivity(new Intent(IApplication.getInstance(), EditPerformancesActivity.class));
        });

        mExpertiseLayout = findViewById(R.id.expertise_layout);
        mExpertiseLayout.setActionName("去选择");
        mExpertiseLayout.setOnRequirementActionClickListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            Intent intent = new Intent(IApplication.getInstance(), SelectTabsActivity.class);
            // Mode 3 and request 53 are passed to the tab picker. onActivityResult acts only on
            // request 15, so this result does not trigger a re-check by itself.
            intent.putExtra("tabs_mode", 3);
            startActivityForResult(intent, 53);
        });

        mAssistanceLayout = findViewById(R.id.assistance_layout);
        mAssistanceLayout.setActionName("去发布");
        mAssistanceLayout.setOnRequirementActionClickListener(() -> {
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
                return;
            }
            // Request 15 is the one result code that re-runs the qualification check when it
            // returns RESULT_OK.
            startActivityForResult(new Intent(IApplication.getInstance(), ManageTeachingAssistanceActivity.class), 15);
        });

        mActivateRl = findViewById(R.id.activate_rl);
        // Order of guards: a pending activation ignores the tap; unmet requirements show a toast;
        // only then is the confirm dialog shown.
        mActivateRl.setOnClickListener(v -> {
            if (mActivating) {
                return;
            }
            if (!allRequirementsMet()) {
                ToastUtil.toastShortMessage("激活条件未全部满足，请检查并完成相应任务");
                return;
            }
            mPopActionDialog.show("确认激活答主身份吗？", "确认", getResources().getColor(R.color.theme_2), () -> {
                // Set inside the confirm callback, so dismissing the dialog leaves the flag false
                // and the button stays usable.
                mActivating = true;
                activate();
            });
        });

        mActivateTv = findViewById(R.id.activate_tv);

        mHintTv = findViewById(R.id.hint_tv);

        mLoadingLayout = findViewById(R.id.uncommon_loading_layout);
        mUploadProgressLayout = findViewById(R.id.upload_progress_layout);

        mLoadLv = findViewById(R.id.load_lv);

        // This popup is reused as the loading indicator for every check after the first.
        mPopNumberAuthWindow = new PopNumberAuthWindow(this);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // mEnter is inherited. Clearing it limits the automatic check to the first focus gain, so
        // later focus changes such as closing a dialog do not fetch again.
        if (hasFocus && mEnter) {
            checkAnswerActivateQualification();
            mEnter = false;
        }
    }


    /**
     * Shows a loading indicator, requests the check list, copies its nine booleans into the flags,
     * updates each row, then refreshes the hint. On error it only removes the indicator, so the
     * flags and rows keep their earlier values.
     */
    private void checkAnswerActivateQualification() {
        startGetCheckList();
        mUserProvider.checkAnswerActivateQualification(this, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                // Each key maps to one flag and one row; for example "expertise_count": true sets
                // mExpertiseMet and marks the expertise row done.
                JSONObject checkList = response.getJSONObject("check_list");
                mLoggedMet = checkList.optBoolean("logged");
                mNicknameMet = checkList.optBoolean("nickname");
                mFaceMet = checkList.optBoolean("face_url");
                mIntroductionMet = checkList.optBoolean("introduction");
                mSchoolMet = checkList.optBoolean("school");
                mMajorMet = checkList.optBoolean("major");
                mPerformancesMet = checkList.optBoolean("performances");
                mExpertiseMet = checkList.optBoolean("expertise_count");
                mAssistanceMet = checkList.optBoolean("assistance_count");

                mLoggedLayout.setStatus("手机登录", mLoggedMet);
                mNicknameLayout.setStatus("编辑昵称", mNicknameMet);
                mFaceLayout.setStatus("编辑头像", mFaceMet);
                mIntroductionLayout.setStatus("编辑个人简介", mIntroductionMet);
                mSchoolLayout.setStatus("编辑学校信息", mSchoolMet);
                mMajorLayout.setStatus("编辑专业信息", mMajorMet);
                mPerformancesLayout.setStatus("编辑个人经历", mPerformancesMet);
                mExpertiseLayout.setStatus("选择专长标签", mExpertiseMet);
                mAssistanceLayout.setStatus("发布付费服务", mAssistanceMet);

                checkRequirements();

                mMainLL.setVisibility(View.VISIBLE);
                endGetCheckList();
                // Cleared only after endGetCheckList, so the same indicator that startGetCheckList
                // showed is the one hidden.
                mFirstCheck = false;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                endGetCheckList();
                mFirstCheck = false;
            }
        });
    }


    @Override
    public void startSelectAlbum() {
        Intent intent = new Intent(IApplication.getInstance(), SelectAlbumActivity.class);
        intent.putExtra("album_nav", 77);
        intent.putExtra("album_action", 57);
        intent.putExtra("max_image_number", 1);
        intent.putExtra("image_type", 1);
        intent.putExtra("ticked_image_path_list", (ArrayList<String>) mTickedImagePaths);
        startActivityForResult(intent, 7);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code still reaches super first; this class adds handling only for request
        // 15.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 15) {
                checkAnswerActivateQualification();
            }
        }
    }


    @Override
    protected void onPhotoCaptured(String imagePath) {
        super.onPhotoCaptured(imagePath);
        Intent intent = new Intent(IApplication.getInstance(), ClipActivity.class);
        intent.putExtra("raw_image_path", imagePath);
        intent.putExtra("image_type", 1);
        startActivityForResult(intent, 5);
    }

    @Override
    protected void onAlbumClipped(String croppedImagePath) {
        super.onAlbumClipped(croppedImagePath);
        // Album and camera paths meet here: both pass the cropped image to uploadFace.
        uploadFace(croppedImagePath);
    }


    @Override
    protected void onPhotoClipped(String croppedImagePath) {
        super.onPhotoClipped(croppedImagePath);
        uploadFace(croppedImagePath);
    }


    /**
     * Builds two parallel single-element lists, a local path and an OSS key at index 0 stamped
     * with the current time, and hands both to MultipleOssImageUploader with this activity as
     * listener.
     */
    private void uploadFace(String clippedImagePath) {
        AnimationUtil.fadeIn(mUploadProgressLayout);
        mUploadProgressLayout.setTextProgress("正在准备上传");
        List<String> localImagePathList = new ArrayList<>();
        localImagePathList.add(clippedImagePath);
        List<String> ossImageKeyList = new ArrayList<>();
        ossImageKeyList.add(generateImageOssKey(System.currentTimeMillis(), 0));
        new MultipleOssImageUploader(this, localImagePathList, ossImageKeyList)
                .setOnMultipleImageUploadListener(this)
                .run();
    }


    @Override
    public void onMultipleUploadStart(int imageCount) {
        super.onMultipleUploadStart(imageCount);
    }


    @Override
    public void onMultipleUploadProgress(int index, int imageCount, long currentSize, long totalSize) {
        super.onMultipleUploadProgress(index, imageCount, currentSize, totalSize);
        // The uploader's index is zero-based while the display is one-based; for the only image,
        // index 0 of 1 shows as 1/1.
        mUploadProgressLayout.setImageProgress(index + 1, imageCount, currentSize, totalSize);
    }


    @Override
    public void onMultipleUploadSuccess(int index, int imageCount, String imageUrl, int imageWidth, int imageHeight) {
        super.onMultipleUploadSuccess(index, imageCount, imageUrl, imageWidth, imageHeight);
        // Overwritten for each successful image; with one image it holds that image's URL.
        mUploadingFace = imageUrl;
    }


    @Override
    public void onMultipleUploadFail() {
        super.onMultipleUploadFail();
        ToastUtil.toastShortMessage("上传失败，异常情况");
        // Hides the progress overlay; mUploadingFace keeps whatever value it had.
        AnimationUtil.fadeOut(mUploadProgressLayout, View.GONE);
    }


    @Override
    public void onMultipleUploadEnd() {
        super.onMultipleUploadEnd();
        mUploadProgressLayout.setTextProgress("上传成功，开始修改资料");
        // Sends the uploaded URL to the profile. The overlay fades out on success and on error,
        // and no re-check is started here.
        mUserProvider.modifyFaceUrl(this, mUploadingFace, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                AnimationUtil.fadeOut(mUploadProgressLayout, View.GONE);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                AnimationUtil.fadeOut(mUploadProgressLayout, View.GONE);
            }
        });
    }


    /**
     * Swaps the button text for a spinner and calls the activate endpoint. Success shows a toast
     * and closes the screen; an error restores the button and clears mActivating so the user can
     * retry.
     */
    private void activate() {
        startActivate();
        mUserProvider.activateAnswerExpert(this, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                mActivating = false;
                endActivate();
                ToastUtil.toastLongMessage("已激活");
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                mActivating = false;
                endActivate();
                ToastUtil.toastLongMessage("激活失败");
            }
        });
    }


    /**
     * Sets the hint text and colour from the nine flags: neutral colour when all are met, red
     * otherwise.
     */
    private void checkRequirements() {
        if (allRequirementsMet()) {
            mHintTv.setText("已完成全部任务，满足激活条件");
            mHintTv.setTextColor(getResources().getColor(R.color.sub_content));
        } else {
            mHintTv.setText("请按照提示先完成任务，以满足激活条件");
            mHintTv.setTextColor(getResources().getColor(R.color.neg_red));
        }
    }


    private boolean allRequirementsMet() {
        // All nine flags must be true; a single false, including a key the server left out, blocks
        // activation.
        return mLoggedMet && mNicknameMet && mFaceMet && mIntroductionMet &&
                mSchoolMet && mMajorMet && mPerformancesMet && mExpertiseMet && mAssistanceMet;
    }


    /**
     * Starts network loading and shows the first-check animation or the popup, chosen by
     * mFirstCheck; endGetCheckList reverses the same choice.
     */
    private void startGetCheckList() {
        setNetworkLoading(true);
        if (mFirstCheck) {
            mLoadLv.setVisibility(View.VISIBLE);
            mLoadLv.startAnimate();
        } else {
            mPopNumberAuthWindow.show();
        }
    }


    private void endGetCheckList() {
        setNetworkLoading(false);
        if (mFirstCheck) {
            mLoadLv.setVisibility(View.GONE);
            mLoadLv.stopAnimate();
        } else {
            mPopNumberAuthWindow.dismiss();
        }
    }


    private void startActivate() {
        // Writes the inherited loading flag directly instead of calling setNetworkLoading, so this
        // path skips whatever else setNetworkLoading does.
        mNetworkLoading = true;
        mActivateTv.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.startAnimate();
    }


    private void endActivate() {
        mNetworkLoading = false;
        mActivateTv.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
        mLoadingLayout.endAnimate();
    }


    /**
     * Each of these three hooks re-runs the full server check instead of updating one flag. A call
     * made before the first response arrives still finds mFirstCheck true and uses the inline
     * animation.
     */
    public void onPhoneLogin() {
        checkAnswerActivateQualification();
    }


    public void onSelfInfoModified() {
        checkAnswerActivateQualification();
    }


    public void onSelfTabsModified() {
        checkAnswerActivateQualification();
    }


    /**
     * If the instance was recycled, the receivers were never registered, so only the base teardown
     * runs.
     */
    @Override
    public void onDestroy() {
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }

        unregisterPhoneLoginReceiver();
        unregisterModifySelfInfoReceiver();
        unregisterModifySelfTabsReceiver();
        super.onDestroy();
    }


    private void registerPhoneLoginReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PhoneLogin");
        mPhoneLoginReceiver = new PhoneLoginReceiver();
        // From API 33 a receiver registered at runtime must declare an export flag; older versions
        // use the two-argument overload. Here the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPhoneLoginReceiver, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(mPhoneLoginReceiver, intentFilter);
        }
    }


    private void unregisterPhoneLoginReceiver() {
        // Valid only after registerPhoneLoginReceiver has run, which onDestroy ensures through its
        // recycle check.
        unregisterReceiver(mPhoneLoginReceiver);
    }


    private void registerModifySelfInfoReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SelfInfoModified");
        mModifySelfInfoReceiver = new ModifySelfInfoReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Same API-33 split as the phone-login receiver, for the "SelfInfoModified" action.
            registerReceiver(mModifySelfInfoReceiver, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(mModifySelfInfoReceiver, intentFilter);
        }
    }


    private void unregisterModifySelfInfoReceiver() {
        unregisterReceiver(mModifySelfInfoReceiver);
    }


    private void registerModifySelfTabsReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SelfTabsModified");
        mModifySelfTabsReceiver = new ModifySelfTabsReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Same API-33 split, for the "SelfTabsModified" action.
            registerReceiver(mModifySelfTabsReceiver, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(mModifySelfTabsReceiver, intentFilter);
        }
    }


    private void unregisterModifySelfTabsReceiver() {
        unregisterReceiver(mModifySelfTabsReceiver);
    }

}
