/*
 * Feeds WeChat SDK answers to the app's two entry activities of each kind and checks their effect.
 * payResult and auth build a PayResp or a SendAuth.Resp with a chosen error code and hand it to
 * Wallet.wechatAnswers under the entry's class name. They then require that entry to start and be
 * finishing, and the expected toast to show. Each test first opens the screen the answers are for,
 * deposit or withdraw, and at the end checks that screen's text.
 */
package com.fenlavik.qaapp.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.user.finance.DepositActivity;
import com.fenlavik.qaapp.user.finance.EarningsActivity;
import com.fenlavik.qaapp.user.finance.Wallet;
import com.fenlavik.qaapp.user.finance.WithdrawActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WxCallbackJobsTest {

    // Job 51: both packages' WXPayEntryActivity hand WeChat's pay result to the deposit screen's receiver.
    @Test
    public void payEntriesDeliverResultToDeposit() throws Exception {
        View home = AppHost.tab(AppHost.launch(), 4);
        AppHost.click(home.findViewById(R.id.deposit_rl));
        DepositActivity dep = AppHost.next(DepositActivity.class);
        payResult(com.zenravik.admin.planm.wxapi.WXPayEntryActivity.class, BaseResp.ErrCode.ERR_USER_CANCEL, "您中止了本次支付");
        payResult(WXPayEntryActivity.class, BaseResp.ErrCode.ERR_COMM, "支付失败");
        // Neither answer is a success, so the balance must still read 0.
        assertEquals("当前余额：0", Wallet.text(dep, R.id.balance_tv));
    }

    // Job 51: both WXEntryActivity take WeChat's authorization; its code→token call needs api.weixin.qq.com.
    @Test
    public void authEntriesTakeAuthorization() throws Exception {
        View home = AppHost.tab(AppHost.launch(), 4);
        AppHost.click(home.findViewById(R.id.withdraw_rl));
        EarningsActivity earnings = AppHost.next(EarningsActivity.class);
        // The withdraw screen is reached through the earnings screen's next step.
        AppHost.click(earnings.findViewById(R.id.next_move_layout).findViewById(R.id.next_rl));
        WithdrawActivity withdraw = AppHost.next(WithdrawActivity.class);
        auth(com.zenravik.admin.planm.wxapi.WXEntryActivity.class, BaseResp.ErrCode.ERR_AUTH_DENIED, "用户已拒绝微信授权");
        auth(WXEntryActivity.class, BaseResp.ErrCode.ERR_OK, "用户已授权微信");
        // The name row still shows the sign-in prompt after both answers.
        assertEquals("点击登录微信提现", Wallet.text(withdraw, R.id.name_tv));
    }

    private static void payResult(Class<? extends android.app.Activity> entry, int errCode, String toast) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Wallet.wechatAnswers(entry.getName(), resp);
        // The entry activity is expected to finish right after handing the answer on.
        assertTrue(AppHost.next(entry).isFinishing());
        // The pay toast is polled with await, while auth checks its toast right away.
        AppHost.await(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void auth(Class<? extends android.app.Activity> entry, int errCode, String toast) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        // The code is built from errCode, so each call's code is different.
        resp.code = "code" + errCode;
        resp.state = "my_wx_withdraw";
        Wallet.wechatAnswers(entry.getName(), resp);
        assertTrue(AppHost.next(entry).isFinishing());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
