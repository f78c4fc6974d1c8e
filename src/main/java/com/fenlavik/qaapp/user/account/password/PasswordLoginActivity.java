/*
 * Logs in with a phone number and password on the shared form, with the agreement row required. On
 * submit it calls UserProvider.loginByPassword with the hashed password and returns RESULT_OK on
 * success.
 */
package com.fenlavik.qaapp.user.account.password;

import android.os.Bundle;

import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.http.IHttpCallBack;

import org.json.JSONObject;

public class PasswordLoginActivity extends PasswordActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips initView when the base class has set mFinishUponRecycled.
        if (mFinishUponRecycled) {
            return;
        }

        initView();
    }

    @Override
    public void onNextMove(long phone, String password) {
        mNextMoveLayout.startLoading();
        mUserProvider.loginByPassword(this, phone, password, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                // Loading is ended in both callbacks, so the button leaves its loading state
                // whether the login succeeds or fails; on error the screen stays open for another
                // try.
                mNextMoveLayout.endLoading();
                setResult(RESULT_OK);
                PasswordLoginActivity.this.finish();
            }

            @Override
            public void onError(int code, String message) {
                mNextMoveLayout.endLoading();
            }
        });
    }

    @Override
    public String getPageTitle() {
        return "密码登录";
    }

    @Override
    public String getPageConfirmText() {
        return null;
    }

    @Override
    public CustomTitleBar.IOnConfirmClickListener getPageConfirmClickListener() {
        return null;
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
