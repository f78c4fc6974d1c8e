/*
 * Runs the real-name certification screen. On first window focus it loads the account's stored
 * certification. It then shows either the masked name and ID number, or an input form with a
 * privacy agreement checkbox. Each edit to the name or ID field recomputes mInfoError, which the
 * confirm click checks along with login state, a positive expertID, positive totalEarnings and the
 * agreement flag. A confirmed request fetches signed parameters from the server and hands them to
 * the Tencent cloud face-verification SDK; only a passing face check posts the name and ID to the
 * server, which returns RESULT_OK and finishes the screen.
 */
package com.fenlavik.qaapp.user.certificate;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.broadcast.PhoneLoginReceiver;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.privacy.ContractTermsActivity;
import com.fenlavik.qaapp.privacy.PrivacyPolicyActivity;
import com.fenlavik.qaapp.user.account.view.InputIdentifierLayout;
import com.fenlavik.qaapp.user.account.view.NextMoveLayout;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import org.json.JSONObject;

public class CertificateActivity extends IActivity {

    protected UserProvider mUserProvider = UserProvider.getInstance();

    protected CustomTitleBar mCustomTitleBar;

    protected CollideLoadingView mStillLoadingView;

    protected LinearLayout mInfoLl;

    protected TextView mRealNameTv;

    protected TextView mIDCardTv;

    protected LinearLayout mClaimLl;

    protected LinearLayout mInputLl;

    protected LinearLayout mPrivacyLl;

    protected InputIdentifierLayout mInputNameLayout;

    protected InputIdentifierLayout mInputIDLayout;

    protected NextMoveLayout mNextMoveLayout;

    protected ImageView mPrivacyIv;

    protected TextView mPrivacyTv;

    /**
     * Filled from the real_name and id_card extras that onPhoneLogin puts on its relaunch intent;
     * initView prefills the two inputs with them.
     */
    protected String mLastInputRealName;
    protected String mLastInputIDCard;

    /**
     * Hold the server's stored name and ID after getCertificateInfo succeeds, then are overwritten
     * with the field contents by every checkNextMoveEnabled call; the certification requests send
     * whatever they hold at click time.
     */
    protected String mRealName;
    protected String mIDCard;

    /**
     * Empty when the inputs pass validation; otherwise it is the message toasted instead of
     * starting certification.
     */
    protected String mInfoError;

    /**
     * Toggled by the checkbox image and read only when confirming.
     */
    protected boolean mPrivacyAgreed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate);
        // When the base class flags the activity for finishing, all setup is skipped, including
        // receiver registration; onDestroy mirrors this check.
        if (mFinishUponRecycled) {
            return;
        }

        mLastInputRealName = getIntent().getStringExtra("real_name");
        mLastInputIDCard = getIntent().getStringExtra("id_card");

        registerPhoneLoginReceiver();

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("实名认证");

        mStillLoadingView = findViewById(R.id.still_loading_view);

        mInfoLl = findViewById(R.id.info_ll);
        // All four sections start invisible and stay so until endStillLoading decides which to
        // reveal after the certification info loads.
        mInfoLl.setVisibility(View.INVISIBLE);
        mRealNameTv = findViewById(R.id.real_name_tv);
        mIDCardTv = findViewById(R.id.id_card_tv);
        mClaimLl = findViewById(R.id.claim_ll);
        mClaimLl.setVisibility(View.INVISIBLE);
        mInputLl = findViewById(R.id.input_ll);
        mInputLl.setVisibility(View.INVISIBLE);
        mPrivacyLl = findViewById(R.id.privacy_ll);
        mPrivacyLl.setVisibility(View.INVISIBLE);

        mInputNameLayout = findViewById(R.id.input_name_layout);
        mInputNameLayout.setItem("真实姓名");
        mInputNameLayout.setHint("输入你的真实姓名");
        mInputNameLayout.setMaxIdentifierLength(10);
        // Every edit in either field recomputes mRealName, mIDCard and mInfoError.
        mInputNameLayout.setOnIdentifierChangedListener(this::checkNextMoveEnabled);
        mInputIDLayout = findViewById(R.id.input_id_layout);
        mInputIDLayout.setItem("身份证号");
        mInputIDLayout.setHint("输入你的身份证号");
        mInputIDLayout.setMaxIdentifierLength(18);
        mInputIDLayout.setOnIdentifierChangedListener(this::checkNextMoveEnabled);
        // The extras are absent on a first launch; any exception while restoring them is printed
        // and ignored so the form still builds.
        try {
            mInputNameLayout.setIdentifier(mLastInputRealName);
            mInputIDLayout.setIdentifier(mLastInputIDCard);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mNextMoveLayout = findViewById(R.id.next_move_layout);
        mNextMoveLayout.enableNextMove();
        // Only the accept button is handled; the refuse callback does nothing.
        mNextMoveLayout.setOnNextMoveClickListener(new NextMoveLayout.IOnNextMoveClickListener() {
            @Override
            public void onClickAccept() {
                onCertificateConfirmClick();
            }

            @Override
            public void onClickRefuse() {

            }
        });
        displayNextMoveText();

        mPrivacyIv = findViewById(R.id.privacy_iv);
        mPrivacyIv.setVisibility(View.VISIBLE);
        mPrivacyIv.setOnClickListener(v -> {
            mPrivacyAgreed = !mPrivacyAgreed;
            onPrivacyAgreedStateChanged();
        });

        mPrivacyTv = findViewById(R.id.privacy_tv);
        mPrivacyTv.setVisibility(View.VISIBLE);
        String privacyContent = "我已阅读并同意《用户服务协议》和《隐私政策》";
        SpannableString privacySpannableString = new SpannableString(privacyContent);
        ClickableSpan userContractClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent userContractActivityIntent = new Intent(IApplication.getInstance(), ContractTermsActivity.class);
                startActivity(userContractActivityIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.theme_2));
                ds.setUnderlineText(false);
            }
        };
        // Offsets 7 to 15 cover the first bracketed title: seven leading characters, then the
        // opening bracket at index 7 through the closing bracket at index 14, with the end index
        // exclusive.
        privacySpannableString.setSpan(userContractClickableSpan, 7, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan privacyPolicyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent privacyPolicyActivityIntent = new Intent(IApplication.getInstance(), PrivacyPolicyActivity.class);
                startActivity(privacyPolicyActivityIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.theme_2));
                ds.setUnderlineText(false);
            }
        };
        // Index 15 is the joining character, so 16 to 22 spans the second bracketed title through
        // the end of the 22-character string.
        privacySpannableString.setSpan(privacyPolicyClickableSpan, 16, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPrivacyTv.setText(privacySpannableString);
        // Without LinkMovementMethod the spans are drawn, but taps never reach their onClick.
        mPrivacyTv.setMovementMethod(LinkMovementMethod.getInstance());

        // Sets the initial error state from the prefilled values.
        checkNextMoveEnabled();
    }

    /**
     * Chosen from the login flag during setup and again in onPhoneLogin.
     */
    private void displayNextMoveText() {
        if (getSelf().getAccount().logged) {
            mNextMoveLayout.setNextMoveText("开始认证");
        } else {
            mNextMoveLayout.setNextMoveText("登录后认证");
        }
    }

    private void onCertificateConfirmClick() {
        mInputNameLayout.hideSoftKeyboard();
        mInputIDLayout.hideSoftKeyboard();
        // A logged-out user is sent to the base class's number authentication and no other check
        // runs.
        if (!getSelf().getAccount().logged) {
            startNumberAuth();
        } else {
            if (mNetworkLoading) {
                return;
            }
            // Checks run in a fixed order and only the first failure is toasted: expertID,
            // totalEarnings, input validity, then agreement.
            if (getSelf().getAccount().expertID <= 0) {
                ToastUtil.toastShortMessage("你尚未激活答主身份，不满足实名认证条件");
                return;
            }
            if (getSelf().getInfo().totalEarnings <= 0) {
                ToastUtil.toastShortMessage("你的累计收益为0，不满足实名认证条件");
                return;
            }
            if (!TextUtils.isEmpty(mInfoError)) {
                ToastUtil.toastShortMessage(mInfoError);
                return;
            }
            if (!mPrivacyAgreed) {
                ToastUtil.toastShortMessage("请勾选阅读并同意《用户服务协议》和《隐私政策》");
                return;
            }

            // The button stays in its loading state through the whole SDK flow; each later outcome
            // ends it through onCertificateError or onCertificateSuccess, while a failed parameter
            // request ends it directly.
            mNextMoveLayout.startLoading();
            mUserProvider.getCloudFaceSDKParams(this, mRealName, mIDCard, new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject object) throws Exception {
                    // All eight keys must be present, since getString throws JSONException for a
                    // missing key before the SDK is opened.
                    String wbAppId = object.getString("wb_app_id");
                    String keyLicence = object.getString("key_licence");
                    String version = object.getString("version");
                    String userId = object.getString("user_id");
                    String faceId = object.getString("face_id");
                    String orderNo = object.getString("order_no");
                    String nonce = object.getString("nonce");
                    String sign = object.getString("sign");

                    openCloudFaceService(wbAppId, keyLicence, version, userId, faceId, orderNo, nonce, sign);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    mNextMoveLayout.endLoading();
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // mEnter, set by the base class, lets the load run only on the first focus gain; clearing
        // it keeps later focus changes from reloading.
        if (hasFocus && mEnter) {
            getCertificateInfo();
            mEnter = false;
        }
    }

    private void getCertificateInfo() {
        startStillLoading();
        mUserProvider.loadCertificateInfo(this, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject object) throws Exception {
                // An empty real_name means no certification exists yet, so endStillLoading shows
                // the input form.
                mRealName = object.getString("real_name");
                mIDCard = object.getString("id_card");
                endStillLoading(true);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // On failure the loading view fades out and every section stays hidden.
                endStillLoading(false);
            }
        });
    }

    private void checkNextMoveEnabled() {
        mRealName = mInputNameLayout.getIdentifier();
        mIDCard = mInputIDLayout.getIdentifier();
        // A validator result equal to the input is treated as valid; any other result becomes the
        // message to show.
        String idCardError = IdentifyCardValidate.validateEffective(mIDCard);
        if (mIDCard.equals(idCardError)) {
            mInfoError = "";
        } else {
            mInfoError = idCardError;
        }
        // Checked last, so an empty name replaces any ID message.
        if (TextUtils.isEmpty(mRealName)) {
            mInfoError = "真实姓名不能为空";
        }
    }

    private void onPrivacyAgreedStateChanged() {
        if (mPrivacyAgreed) {
            mPrivacyIv.setBackgroundResource(R.drawable.ali_privacy_sel);
        } else {
            mPrivacyIv.setBackgroundResource(R.drawable.ali_privacy_nor);
        }
    }

    /**
     * The server-signed values are packed with GRADE mode and the idCard compare type; SDK login
     * must succeed before verification can start.
     */
    public void openCloudFaceService(String wbAppId, String keyLicence, String version, String userId, String faceId, String orderNo, String nonce, String sign) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("inputData", new WbCloudFaceVerifySdk.InputData(
                faceId,
                orderNo,
                wbAppId,
                version,
                nonce,
                userId,
                sign,
                FaceVerifyStatus.Mode.GRADE,
                keyLicence)
        );
        bundle.putString("compareType", "idCard");

        WbCloudFaceVerifySdk.getInstance().initAdvSdk(this, bundle, new WbCloudFaceVerifyLoginListener() {
            @Override
            public void onLoginSuccess() {
                WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(CertificateActivity.this, new WbCloudFaceVerifyResultListener() {
                    @Override
                    public void onFinish(WbFaceVerifyResult result) {
                        // A null result and a failed face check both reset the button for a retry
                        // without calling the server.
                        if (result != null) {
                            if (result.isSuccess()) {
                                // Only a passing face check reaches the server call that records
                                // the name and ID; its success returns RESULT_OK to the caller and
                                // closes the screen.
                                mUserProvider.certificate(CertificateActivity.this, mRealName, mIDCard, new IHttpCallBack() {
                                    @Override
                                    public void onSuccess(JSONObject object) throws Exception {
                                        onCertificateSuccess();
                                        ToastUtil.toastLongMessage("实名认证已成功！");
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }

                                    @Override
                                    public void onError(int errCode, String errMsg) {
                                        onCertificateError();
                                    }
                                });
                            } else {
                                onCertificateError();
                                ToastUtil.toastLongMessage("实名认证失败，未通过人脸验证");
                            }
                        } else {
                            onCertificateError();
                            ToastUtil.toastLongMessage("实名认证失败，无法得到人脸验证结果");
                        }
                    }
                });
            }

            @Override
            public void onLoginFailed(WbFaceError error) {
                // SDK initialization failure also resets the button to its retry text.
                onCertificateError();
                ToastUtil.toastLongMessage("实名认证失败，无法发起人脸验证");
            }
        });
    }

    private void onCertificateSuccess() {
        mNextMoveLayout.endLoading();
        mNextMoveLayout.setNextMoveText("认证成功");
    }

    /**
     * Ends the spinner and relabels the button for another attempt; the inputs are kept.
     */
    private void onCertificateError() {
        mNextMoveLayout.endLoading();
        mNextMoveLayout.setNextMoveText("再次尝试");
    }

    private void startStillLoading() {
        // Fades the loading view in over 200 ms; the sections are hidden as the fade starts, and
        // the view's own animation begins once it is fully visible.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0f, 1f);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(200);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mInfoLl.setVisibility(View.INVISIBLE);
                mClaimLl.setVisibility(View.INVISIBLE);
                mInputLl.setVisibility(View.INVISIBLE);
                mPrivacyLl.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mStillLoadingView.startAnimate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    private void endStillLoading(boolean success) {
        // Fades out over 300 ms; the view is stopped and reset only after the fade, and then the
        // result decides which sections appear.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 1f, 0f);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(300);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mStillLoadingView.stopAnimate();
                mStillLoadingView.reset();
                if (success) {
                    // With no stored name, validation reruns and the input form appears; the rerun
                    // replaces the server values in mRealName and mIDCard with the field contents.
                    if (TextUtils.isEmpty(mRealName)) {
                        checkNextMoveEnabled();
                        mClaimLl.setVisibility(View.VISIBLE);
                        mInputLl.setVisibility(View.VISIBLE);
                        mPrivacyLl.setVisibility(View.VISIBLE);
                    } else {
                        // Otherwise the stored values are shown masked and the form stays hidden.
                        mInfoLl.setVisibility(View.VISIBLE);
                        mRealNameTv.setText(CertificateInfoDisplayUtil.getDisplayedRealName(mRealName));
                        mIDCardTv.setText(CertificateInfoDisplayUtil.getDisplayedIDCard(mIDCard));
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    public void onPhoneLogin() {
        displayNextMoveText();

        // Relaunching rebuilds the screen for the logged-in account; the typed values travel as
        // extras and onCreate restores them into the fields, and overridePendingTransition(0, 0)
        // makes the swap happen without animation.
        Intent intent = new Intent(IApplication.getInstance(), CertificateActivity.class);
        intent.putExtra("real_name", mRealName);
        intent.putExtra("id_card", mIDCard);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        // onCreate returned before registering in this case, and unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }

        unregisterPhoneLoginReceiver();

        super.onDestroy();
    }

    private PhoneLoginReceiver mPhoneLoginReceiver;

    private void registerPhoneLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("PhoneLogin");

        mPhoneLoginReceiver = new PhoneLoginReceiver();
        // From Android 13 (TIRAMISU), a runtime-registered receiver must declare whether it is
        // exported; older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPhoneLoginReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mPhoneLoginReceiver, filter);
        }
    }

    private void unregisterPhoneLoginReceiver() {
        unregisterReceiver(mPhoneLoginReceiver);
    }
}
