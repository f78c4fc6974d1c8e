/*
 * Logs in with a phone number and SMS code on the shared SMS form, with the agreement row
 * required. The title bar's confirm text switches to password login. Submitting calls
 * UserProvider.loginBySms and finishes with RESULT_OK on success.
 */
package com.fenlavik.qaapp.user.account.sms;

import android.content.Intent;

import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.account.password.PasswordLoginActivity;

import org.json.JSONObject;

public class SmsLoginActivity extends SmsActivity {

    @Override
    public CustomTitleBar.IOnConfirmClickListener getPageConfirmClickListener() {
        return () -> {
            Intent gotoPwdLoginIntent = new Intent(IApplication.getInstance(), PasswordLoginActivity.class);
            // Request code 1 is the value SmsActivity.onActivityResult checks, so a successful
            // password login also closes this screen with RESULT_OK.
            startActivityForResult(gotoPwdLoginIntent, 1);
        };
    }

    @Override
    public void onNextMove(long phone, String smsCode) {
        mNextMoveLayout.startLoading();
        mUserProvider.loginBySms(this, phone, smsCode, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                mNextMoveLayout.endLoading();
                setResult(RESULT_OK);
                SmsLoginActivity.this.finish();
            }

            @Override
            public void onError(int code, String message) {
                mNextMoveLayout.endLoading();
            }
        });
    }

    @Override
    public String getPageTitle() {
        return "手机登录";
    }

    @Override
    public String getPageConfirmText() {
        return "密码登录";
    }

    @Override
    public boolean checkPrivacy() {
        return true;
    }

    @Override
    public String getNextMoveText() {
        return "登录";
    }
}
