/*
 * Shared screen for flows that take a phone number and an SMS code. It sets the activity_sms
 * layout and calls initView itself, so subclasses only supply texts, the agreement flag and the
 * submit action. Tapping the SMS action validates the typed number, stores it in mPhone, sends a
 * code request and starts the field's countdown. Every edit in either field re-runs
 * checkNextMoveEnabled. A confirmed tap that passes the agreement and loading checks hashes the
 * code with SHA-256 and hands the number and the hash to onNextMove.
 */
package com.fenlavik.qaapp.user.account.sms;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.privacy.ContractTermsActivity;
import com.fenlavik.qaapp.privacy.PrivacyPolicyActivity;
import com.fenlavik.qaapp.user.account.view.InputPhoneLayout;
import com.fenlavik.qaapp.user.account.view.InputSmsLayout;
import com.fenlavik.qaapp.user.account.view.NextMoveLayout;
import com.fenlavik.qaapp.user.base.CurrentAccount;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.HashUtil;
import com.fenlavik.qaapp.utils.ToastUtil;

import java.util.regex.Pattern;

public abstract class SmsActivity extends IActivity {

    protected UserProvider mUserProvider = UserProvider.getInstance();
    protected CurrentAccount mCurrentAccount = CurrentAccount.getInstance();

    protected CustomTitleBar mCustomTitleBar;
    protected InputPhoneLayout mInputPhoneLayout;
    protected InputSmsLayout mInputSmsLayout;
    protected NextMoveLayout mNextMoveLayout;

    protected ImageView mPrivacyIv;
    protected TextView mPrivacyTv;
    protected boolean mPrivacyAgreed;

    /**
     * Null until the SMS action accepts a number; after that it holds the number the code was sent
     * to.
     */
    protected String mPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);
        // When the base class has set mFinishUponRecycled, returns after setContentView without
        // building the views.
        if (mFinishUponRecycled) {
            return;
        }

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle(getPageTitle());
        mCustomTitleBar.setConfirmText(getPageConfirmText());
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        mCustomTitleBar.setOnConfirmClickListener(getPageConfirmClickListener());

        mInputPhoneLayout = findViewById(R.id.input_phone_layout);
        mInputPhoneLayout.setHint("11位手机号码");
        mInputPhoneLayout.setOnNumberTextChangedListener(this::checkNextMoveEnabled);

        mInputSmsLayout = findViewById(R.id.input_sms_layout);
        mInputSmsLayout.setHint("6位数字验证码");
        // Edits in the code field, like those in the phone field, re-run checkNextMoveEnabled.
        mInputSmsLayout.setOnNumberTextChangedListener(this::checkNextMoveEnabled);
        mInputSmsLayout.setOnSmsActionClickListener(() -> {
            String phone = mInputPhoneLayout.getNumber();
            // matches() needs the whole text to be 11 digits starting with 1. "12345678901"
            // passes, while "1234567890" (10 digits) or "22345678901" fail and only show a toast.
            if (Pattern.compile("1[0-9]{10}").matcher(phone).matches()) {
                // Stored only after validation, so mPhone is either null or a number that matched
                // the pattern.
                mPhone = phone;
                checkSmsPermission();
            } else {
                ToastUtil.toastShortMessage("手机号格式不正确，请检查并重新输入");
            }
        });

        mNextMoveLayout = findViewById(R.id.next_move_layout);
        mNextMoveLayout.setNextMoveText(getNextMoveText());
        mNextMoveLayout.setOnNextMoveClickListener(new NextMoveLayout.IOnNextMoveClickListener() {

            @Override
            public void onClickAccept() {
                mInputSmsLayout.hideSoftKeyboard();

                // Agreement is checked before the loading flag, so an unticked box shows its toast
                // even during a pending request.
                if (checkPrivacy() && !mPrivacyAgreed) {
                    ToastUtil.toastShortMessage("请勾选阅读并同意《用户服务协议》和《隐私政策》");
                    return;
                }

                // Ignores the tap while mNetworkLoading is true, so no second call reaches
                // onNextMove.
                if (mNetworkLoading) {
                    return;
                }

                // Parses mPhone, the number a code was requested for, not the current field text.
                // If no code was requested on this screen, mPhone is null and the typed number is
                // used. Editing the field after requesting still submits the old number.
                long phone = Long.parseLong(mPhone != null ? mPhone : mInputPhoneLayout.getNumber());
                // The code is hashed with SHA-256 before it reaches onNextMove, so subclasses send
                // the hash, not the typed digits.
                String smsCode = HashUtil.getSHA256(mInputSmsLayout.getNumber());
                onNextMove(phone, smsCode);
            }

            @Override
            public void onClickRefuse() {
                // Names the first invalid field, phone before code; if both fields are valid, no
                // toast appears.
                if (!mInputPhoneLayout.isValidInput()) {
                    ToastUtil.toastShortMessage("手机号码格式不正确，请检查并重新输入");
                } else if (!mInputSmsLayout.isValidInput()) {
                    ToastUtil.toastShortMessage("验证码不正确，请检查并重新输入");
                }
            }
        });

        mPrivacyIv = findViewById(R.id.privacy_iv);
        mPrivacyIv.setOnClickListener(view -> {
            mPrivacyAgreed = !mPrivacyAgreed;
            onPrivacyAgreedStateChanged();
        });

        mPrivacyTv = findViewById(R.id.privacy_tv);
        // The first bracketed title covers indices 7 to 14 and the second covers 16 to 21 of this
        // text, hence the exclusive span ends 15 and 22.
        SpannableString spannableString = new SpannableString("我已阅读并同意《用户服务协议》和《隐私政策》");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent gotoPrivacyIntent = new Intent(IApplication.getInstance(), ContractTermsActivity.class);
                SmsActivity.this.startActivity(gotoPrivacyIntent);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setColor(getResources().getColor(R.color.theme_2));
                paint.setUnderlineText(false);
            }
        }, 7, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent gotoPrivacyIntent = new Intent(IApplication.getInstance(), PrivacyPolicyActivity.class);
                SmsActivity.this.startActivity(gotoPrivacyIntent);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setColor(getResources().getColor(R.color.theme_2));
                paint.setUnderlineText(false);
            }
        }, 16, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPrivacyTv.setText(spannableString);
        mPrivacyTv.setMovementMethod(LinkMovementMethod.getInstance());

        if (checkPrivacy()) {
            mPrivacyIv.setVisibility(View.VISIBLE);
            mPrivacyTv.setVisibility(View.VISIBLE);
        } else {
            mPrivacyIv.setVisibility(View.GONE);
            mPrivacyTv.setVisibility(View.GONE);
        }
    }

    /**
     * Enables submit only when both fields report valid input, and disables it on any edit that
     * breaks either field.
     */
    private void checkNextMoveEnabled() {
        boolean allValidInput = mInputPhoneLayout.isValidInput() && mInputSmsLayout.isValidInput();
        if (allValidInput) {
            mNextMoveLayout.enableNextMove();
        } else {
            mNextMoveLayout.disableNextMove();
        }
    }

    private void checkSmsPermission() {
        // Calls requestSmsCode directly, so a code is requested as soon as the number passes the
        // pattern check.
        requestSmsCode();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only request code 78. A granted first result sends the code request; anything
        // else, including an empty result array, shows a toast.
        if (requestCode == 78) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestSmsCode();
            } else {
                ToastUtil.toastShortMessage("权限不足，无法接收短信验证码");
            }
        }
    }

    private void requestSmsCode() {
        // The toast and the countdown do not wait for any reply, since this requestSmsCode call
        // takes no callback.
        ToastUtil.toastShortMessage("验证码已发出，请注意查收");
        mUserProvider.requestSmsCode(this, mPhone);
        mInputSmsLayout.startSmsCodeTimer();
    }

    private void onPrivacyAgreedStateChanged() {
        if (mPrivacyAgreed) {
            mPrivacyIv.setBackgroundResource(R.drawable.ali_privacy_sel);
        } else {
            mPrivacyIv.setBackgroundResource(R.drawable.ali_privacy_nor);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A RESULT_OK from a child started with request code 1, such as the password login
            // opened by SmsLoginActivity, is passed on, and this screen closes too.
            if (requestCode == 1) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    public abstract String getPageTitle();

    public abstract String getPageConfirmText();

    public abstract CustomTitleBar.IOnConfirmClickListener getPageConfirmClickListener();

    public abstract boolean checkPrivacy();

    public abstract String getNextMoveText();

    /**
     * Receives the number the code was requested for, or the typed number if none was requested,
     * and the SHA-256 hash of the code.
     */
    public abstract void onNextMove(long phone, String smsCode);
}
