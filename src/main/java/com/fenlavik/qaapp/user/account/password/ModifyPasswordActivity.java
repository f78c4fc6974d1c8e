/*
 * Sets a new password for a phone number that arrives with an SMS code as intent extras. The phone
 * field is shown filled and locked. The SHA-256 hash of the new password goes with the number and
 * code to UserProvider.modifyPassword. On success it toasts, returns RESULT_OK and finishes; on
 * error it only ends the loading state.
 */
package com.fenlavik.qaapp.user.account.password;

import android.os.Bundle;

import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.utils.ToastUtil;

import org.json.JSONObject;

public class ModifyPasswordActivity extends PasswordActivity {

    /**
     * SMS code read from the "sms_code" extra and forwarded unchanged with the password change
     * request.
     */
    private String mSmsCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mFinishUponRecycled) {
            return;
        }

        // mPhone must be set before initView, which writes it into the phone field and then
        // disables editing.
        mPhone = getIntent().getStringExtra("phone");
        mSmsCode = getIntent().getStringExtra("sms_code");

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mInputPhoneLayout.setNumber(mPhone);
        mInputPhoneLayout.disableEdit();
        mInputPasswordLayout.requestFocus();
    }

    @Override
    public void onNextMove(long phone, String password) {
        mNextMoveLayout.startLoading();
        mUserProvider.modifyPassword(this, password, phone, mSmsCode, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                mNextMoveLayout.endLoading();
                ToastUtil.toastShortMessage("设置密码成功！");
                setResult(RESULT_OK);
                ModifyPasswordActivity.this.finish();
            }

            @Override
            public void onError(int code, String message) {
                mNextMoveLayout.endLoading();
            }
        });
    }

    @Override
    public String getPageTitle() {
        return "设置密码";
    }

    @Override
    public String getPageConfirmText() {
        return null;
    }

    @Override
    public CustomTitleBar.IOnConfirmClickListener getPageConfirmClickListener() {
        return null;
    }

    /**
     * Returning false hides the agreement row and lets a confirmed tap skip the agreement check.
     */
    @Override
    public boolean checkPrivacy() {
        return false;
    }

    @Override
    public String getNextMoveText() {
        return "确认";
    }
}
