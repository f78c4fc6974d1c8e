/*
 * Binds a new phone number to the account. The shared SMS form collects the number and the code,
 * and onNextMove sends them to UserProvider.bindPhone. On success it toasts, returns RESULT_OK and
 * finishes; on error it only ends loading, so the user can retry.
 */
package com.fenlavik.qaapp.user.account.sms;

import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.utils.ToastUtil;

import org.json.JSONObject;

public class BindPhoneActivity extends SmsActivity {

    @Override
    public void onNextMove(long phone, String smsCode) {
        mNextMoveLayout.startLoading();
        // smsCode is already the SHA-256 hash made in SmsActivity. phone is the number the code
        // was requested for, or the typed number if no code was requested.
        mUserProvider.bindPhone(this, phone, smsCode, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                mNextMoveLayout.endLoading();
                ToastUtil.toastShortMessage("绑定成功！");
                setResult(RESULT_OK);
                BindPhoneActivity.this.finish();
            }

            @Override
            public void onError(int code, String message) {
                mNextMoveLayout.endLoading();
            }
        });
    }

    @Override
    public String getPageTitle() {
        return "绑定新手机";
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
        return "绑定";
    }
}
