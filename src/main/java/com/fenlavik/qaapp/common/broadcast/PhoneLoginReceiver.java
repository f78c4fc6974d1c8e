/*
 * Hands a phone-login broadcast to the page that received it by testing the receiving context
 * against each listed page type and calling that page's onPhoneLogin. Pages whose method takes a
 * flag get the user_changed extra; the others are only told that a login happened. A context that
 * matches none of the types is ignored. A page that should react needs both an onPhoneLogin method
 * and its own branch here.
 */
package com.fenlavik.qaapp.common.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.account.AccountActivity;
import com.fenlavik.qaapp.user.certificate.CertificateActivity;
import com.fenlavik.qaapp.user.expert.ActivateAnswerExpertActivity;
import com.fenlavik.qaapp.user.finance.DepositActivity;
import com.fenlavik.qaapp.user.finance.RenewVideoMembershipActivity;
import com.fenlavik.qaapp.user.finance.WithdrawActivity;
import com.fenlavik.qaapp.user.home.modify.ModifyCityActivity;
import com.fenlavik.qaapp.user.home.modify.ModifyGenderActivity;
import com.fenlavik.qaapp.user.home.modify.ModifyGradeActivity;
import com.fenlavik.qaapp.user.home.modify.ModifyIntroductionActivity;
import com.fenlavik.qaapp.user.home.modify.ModifyMajorActivity;
import com.fenlavik.qaapp.user.home.modify.ModifyNicknameActivity;
import com.fenlavik.qaapp.user.home.modify.ModifySchoolActivity;
import com.fenlavik.qaapp.user.home.performance.EditPerformancesActivity;

/**
 * Receives "PhoneLogin", sent after a successful phone login, and hands it to the activity that
 * registered the receiver. The boolean passed on is the broadcast's "user_changed" extra: true when
 * the login switched to another user, so the page reloads that user's data.
 */
public class PhoneLoginReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent notifies no page.
        if (null == intent)
            return;

        // A broadcast without the extra reads as false.
        boolean userChanged = intent.getBooleanExtra("user_changed", false);

        // Each check is a separate if rather than an else-if, so a context that is an instance of
        // more than one listed type gets every matching call.
        if (context instanceof MainActivity) {
            ((MainActivity) context).onPhoneLogin(userChanged);
        }

        if (context instanceof ChatActivity) {
            ((ChatActivity) context).onPhoneLogin(userChanged);
        }

        // AccountActivity has a no-argument onPhoneLogin, so userChanged is not passed to it. The
        // same holds for CertificateActivity, ActivateAnswerExpertActivity, ModifyGenderActivity,
        // ModifyGradeActivity and EditPerformancesActivity.
        if (context instanceof AccountActivity) {
            ((AccountActivity) context).onPhoneLogin();
        }

        if (context instanceof CertificateActivity) {
            ((CertificateActivity) context).onPhoneLogin();
        }

        if (context instanceof ActivateAnswerExpertActivity) {
            ((ActivateAnswerExpertActivity) context).onPhoneLogin();
        }

        if (context instanceof DepositActivity) {
            ((DepositActivity) context).onPhoneLogin(userChanged);
        }

        if (context instanceof RenewVideoMembershipActivity) {
            ((RenewVideoMembershipActivity) context).onPhoneLogin(userChanged);
        }

        if (context instanceof WithdrawActivity) {
            ((WithdrawActivity) context).onPhoneLogin(userChanged);
        }

        if (context instanceof ModifyCityActivity) {
            ((ModifyCityActivity) context).onPhoneLogin(userChanged);
        }

        if (context instanceof ModifyGenderActivity) {
            ((ModifyGenderActivity) context).onPhoneLogin();
        }

        if (context instanceof ModifyGradeActivity) {
            ((ModifyGradeActivity) context).onPhoneLogin();
        }

        if (context instanceof ModifyIntroductionActivity) {
            ((ModifyIntroductionActivity) context).onPhoneLogin(userChanged);
        }

        if (context instanceof ModifyMajorActivity) {
            ((ModifyMajorActivity) context).onPhoneLogin(userChanged);
        }

        if (context instanceof ModifyNicknameActivity) {
            ((ModifyNicknameActivity) context).onPhoneLogin(userChanged);
        }

        if (context instanceof ModifySchoolActivity) {
            ((ModifySchoolActivity) context).onPhoneLogin(userChanged);
        }

        if (context instanceof EditPerformancesActivity) {
            ((EditPerformancesActivity) context).onPhoneLogin();
        }
    }
}
