/*
 * Shared screen for flows that take a phone number and a password. The base class sets the
 * activity_password layout and wires the title bar, both fields, the submit button and the
 * agreement row. Each subclass supplies the title texts, whether agreement is required, and the
 * submit action. onCreate only sets the layout, so each subclass must call initView itself after
 * any setup it needs. Every edit in either field re-runs checkNextMoveEnabled. A confirmed tap
 * that passes the checks hashes the password with SHA-256 and hands the number and the hash to
 * onNextMove.
 */
package com.fenlavik.qaapp.user.account.password;

import android.content.Intent;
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
import com.fenlavik.qaapp.user.account.view.InputPasswordLayout;
import com.fenlavik.qaapp.user.account.view.InputPhoneLayout;
import com.fenlavik.qaapp.user.account.view.NextMoveLayout;
import com.fenlavik.qaapp.user.base.CurrentAccount;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.HashUtil;
import com.fenlavik.qaapp.utils.ToastUtil;

public abstract class PasswordActivity extends IActivity {

    protected UserProvider mUserProvider = UserProvider.getInstance();
    protected CurrentAccount mCurrentAccount = CurrentAccount.getInstance();

    protected CustomTitleBar mCustomTitleBar;
    protected InputPhoneLayout mInputPhoneLayout;
    protected InputPasswordLayout mInputPasswordLayout;
    protected NextMoveLayout mNextMoveLayout;

    protected ImageView mPrivacyIv;
    protected TextView mPrivacyTv;
    /**
     * Flipped by each tap on mPrivacyIv and false at start, so a page with checkPrivacy true
     * blocks submit until the box has been tapped once.
     */
    protected boolean mPrivacyAgreed;

    /**
     * Not set here; a subclass that shows a preset number fills it before calling initView.
     */
    protected String mPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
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
        // Both text listeners point to checkNextMoveEnabled, so the button state follows every
        // keystroke in either field.
        mInputPhoneLayout.setOnNumberTextChangedListener(this::checkNextMoveEnabled);

        mInputPasswordLayout = findViewById(R.id.input_password_layout);
        mInputPasswordLayout.setHint("6~16位数字字母密码");
        mInputPasswordLayout.setOnPasswordTextChangedListener(this::checkNextMoveEnabled);

        mNextMoveLayout = findViewById(R.id.next_move_layout);
        mNextMoveLayout.setNextMoveText(getNextMoveText());
        mNextMoveLayout.setOnNextMoveClickListener(new NextMoveLayout.IOnNextMoveClickListener() {

            @Override
            public void onClickAccept() {
                mInputPasswordLayout.hideSoftKeyboard();

                // Agreement is checked before the loading flag, so an unticked box shows its toast
                // even while a request is pending.
                if (checkPrivacy() && !mPrivacyAgreed) {
                    ToastUtil.toastShortMessage("请勾选阅读并同意《用户服务协议》和《隐私政策》");
                    return;
                }

                // Drops the tap while mNetworkLoading is true, so no second call reaches
                // onNextMove.
                if (mNetworkLoading) {
                    return;
                }

                // Long.parseLong throws NumberFormatException on empty or non-digit text, so this
                // relies on the field holding digits only; "12345678901" becomes 12345678901L.
                long phone = Long.parseLong(mInputPhoneLayout.getNumber());
                // Only the SHA-256 hash of the typed password leaves this method; subclasses never
                // receive the plain text.
                String password = HashUtil.getSHA256(mInputPasswordLayout.getPassword());
                onNextMove(phone, password);
            }

            @Override
            public void onClickRefuse() {
                // Explains a rejected tap by naming the first invalid field, phone before
                // password; if both fields are valid, no toast is shown.
                if (!mInputPhoneLayout.isValidInput()) {
                    ToastUtil.toastShortMessage("手机号不正确，请检查并重新输入");
                } else if (!mInputPasswordLayout.isValidInput()) {
                    ToastUtil.toastShortMessage("密码格式不正确，请检查并重新输入");
                }
            }
        });

        mPrivacyIv = findViewById(R.id.privacy_iv);
        mPrivacyIv.setOnClickListener(view -> {
            mPrivacyAgreed = !mPrivacyAgreed;
            onPrivacyAgreedStateChanged();
        });

        mPrivacyTv = findViewById(R.id.privacy_tv);
        // In this text the first bracketed title covers indices 7 to 14 and the second covers 16
        // to 21. That is why the spans use the exclusive ends 15 and 22, and each span opens its
        // own page.
        SpannableString spannableString = new SpannableString("我已阅读并同意《用户服务协议》和《隐私政策》");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent gotoPrivacyIntent = new Intent(IApplication.getInstance(), ContractTermsActivity.class);
                PasswordActivity.this.startActivity(gotoPrivacyIntent);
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
                PasswordActivity.this.startActivity(gotoPrivacyIntent);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setColor(getResources().getColor(R.color.theme_2));
                paint.setUnderlineText(false);
            }
        }, 16, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPrivacyTv.setText(spannableString);
        mPrivacyTv.setMovementMethod(LinkMovementMethod.getInstance());

        // The row is shown only when the subclass requires agreement; when it is hidden,
        // mPrivacyAgreed stays false, and onClickAccept ignores it.
        if (checkPrivacy()) {
            mPrivacyIv.setVisibility(View.VISIBLE);
            mPrivacyTv.setVisibility(View.VISIBLE);
        } else {
            mPrivacyIv.setVisibility(View.GONE);
            mPrivacyTv.setVisibility(View.GONE);
        }
    }

    private void checkNextMoveEnabled() {
        boolean allValidInput = mInputPhoneLayout.isValidInput() && mInputPasswordLayout.isValidInput();
        if (allValidInput) {
            mNextMoveLayout.enableNextMove();
        } else {
            mNextMoveLayout.disableNextMove();
        }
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
        // A RESULT_OK from a child started with request code 1 is passed on, and this screen
        // closes too, so the caller sees the same success.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    public abstract String getPageTitle();

    public abstract String getPageConfirmText();

    public abstract CustomTitleBar.IOnConfirmClickListener getPageConfirmClickListener();

    /**
     * When true, the agreement row is shown and submit is blocked until the box is ticked.
     */
    public abstract boolean checkPrivacy();

    public abstract String getNextMoveText();

    /**
     * Receives the parsed number and the SHA-256 hash of the password; implementations start and
     * end the loading state of mNextMoveLayout.
     */
    public abstract void onNextMove(long phone, String password);
}
