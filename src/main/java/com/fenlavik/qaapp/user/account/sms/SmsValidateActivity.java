/*
 * Fills in the hooks of SmsActivity for the phone check step of a password reset. It gives the
 * page title and the next-step label, and returns no confirm text or confirm listener. On next
 * step it hands the phone number and SMS code to ModifyPasswordActivity.
 */
package com.fenlavik.qaapp.user.account.sms;

import android.content.Intent;

import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.user.account.password.ModifyPasswordActivity;

public class SmsValidateActivity extends SmsActivity {

    @Override
    public String getPageTitle() {
        return "手机验证";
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
     * 点击“下一步”后携带手机号和短信验证码进入重设密码页面
     * */
    @Override
    public void onNextMove(long phone, String smsCode) {
        Intent mModifyPasswordIntent = new Intent(IApplication.getInstance(), ModifyPasswordActivity.class);
        // The long is appended to an empty string, giving its decimal digits, so this extra is a
        // String rather than a long, like the code beside it.
        mModifyPasswordIntent.putExtra("phone", phone + "");
        mModifyPasswordIntent.putExtra("sms_code", smsCode);
        startActivityForResult(mModifyPasswordIntent, 1);
    }

    @Override
    public String getNextMoveText() {
        return "下一步";
    }

    @Override
    public boolean checkPrivacy() {
        return false;
    }

}
