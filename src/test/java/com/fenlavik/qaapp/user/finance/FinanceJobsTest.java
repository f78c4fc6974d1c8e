/*
 * Drives the wallet screens of a signed-in user through Robolectric and checks each outcome
 * against the in-process server and the cached self user. Each test signs in by phone number,
 * opens the Home tab (index 4) and reaches its screen through a private open helper that waits for
 * that screen's layout before returning. The deposit tests follow an order from option choice to
 * payment result. The withdraw tests cover masking, input limits and refusals. The renewal tests
 * cover the charge, the new expiry date, the broadcast and the path taken when the balance is too
 * small.
 */
package com.fenlavik.qaapp.user.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.commerce.Shop;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.RMBUtil;
import com.fenlavik.qaapp.video.rules.VideoMembershipTermsActivity;
import com.fenlavik.qaapp.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import standin.FinancePaths;

/**
 * Runs under Robolectric with native graphics, so views are laid out and isShown reflects real
 * visibility.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinanceJobsTest {

    // Job 36: default and complete option lists; the WeChat order stays unpaid until a paid result arrives.
    @Test
    public void depositByWeChat() throws Exception {
        // The signed-in phone number decides which seeded user is used; here it is user 10003,
        // whose balance and orders are read below.
        DepositActivity dep = openDeposit(AppHost.tab(AppHost.signIn("13800000003"), 4));
        // Checks both ends of the default option list plus the entry that leads to the full list.
        assertTrue(AppHost.visibleTexts(dep.findViewById(R.id.main_ll)).containsAll(List.of("6回答币", "¥6", "298回答币", "¥298", "其它数量")));
        AppHost.click(dep.findViewById(R.id.deposit_option_layout9));
        DepositOptionListActivity list = AppHost.next(DepositOptionListActivity.class);
        AppHost.await("all options", () -> list.findViewById(R.id.main_ll).isShown());
        RecyclerView grid = list.findViewById(R.id.recycler_view);
        // The full list holds twelve options, and the last child (index 11) is the one that yields
        // 648 coins, as the button text checked below shows.
        assertEquals(12, grid.getAdapter().getItemCount());
        AppHost.click(grid.getChildAt(11).findViewById(R.id.root_ll));
        AppHost.click(list.findViewById(R.id.confirm_tv));
        AppHost.await("option picked", list::isFinishing);
        // Robolectric does not pass activity results between activities, so the picker's result
        // code and intent are handed to the deposit screen by hand.
        shadowOf(dep).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("购买 648 回答币", Wallet.text(dep, R.id.deposit_tv));
        // The balance is captured before the order so that later checks can prove it did not move
        // until payment.
        int before = Shop.balance(10003);

        AppHost.click(dep.findViewById(R.id.deposit_rl));
        assertEquals("确定购买 648 回答币吗？", Wallet.confirm());
        // Waits both for the server to hold an order and for the deposit screen to be visible
        // again, so the order is complete before it is read.
        AppHost.await("order", () -> AppHost.server.finance.lastOrder(10003) != null && dep.findViewById(R.id.deposit_tv).isShown());
        FinancePaths.Order order = AppHost.server.finance.lastOrder(10003);
        assertEquals("wx", order.channel);
        // The order amount uses the same units as the balance: 648 coins is 64800, just as a
        // balance of 500 shows as 5 coins in the renewal test.
        assertEquals(64800, order.amount);
        assertFalse(order.paid);
        // An unpaid order must not credit anything.
        assertEquals(before, Shop.balance(10003));

        // The server marks the order paid before WeChat's answer arrives, so any status check the
        // app makes after the answer finds it paid.
        AppHost.server.finance.markPaid(order.orderNo);
        PayResp paid = new PayResp();
        // The prepayId ties this response to the order the server created.
        paid.prepayId = order.prepayId;
        Wallet.wechatAnswers(WXPayEntryActivity.class.getName(), paid);
        // The WeChat entry activity is expected to finish as soon as it has handled the response.
        assertTrue(AppHost.next(WXPayEntryActivity.class).isFinishing());
        AppHost.await("paid", () -> "支付成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The paid amount must appear in three places: the server balance, the cached self user,
        // and the balance label formatted by RMBUtil.
        assertEquals(before + 64800, Shop.balance(10003));
        assertEquals(before + 64800, UserProvider.getInstance().getSelfUser().getInfo().paymentBalance);
        assertEquals("当前余额：" + RMBUtil.getHuiDaBiAmountByPrice(before + 64800), Wallet.text(dep, R.id.balance_tv));
    }

    // Job 36: Alipay opens an order, but no paid result comes from the Alipay SDK here, so it ends unpaid.
    @Test
    public void depositByAlipayEndsUnpaid() throws Exception {
        DepositActivity dep = openDeposit(AppHost.tab(AppHost.signIn("13800000005"), 4));
        int before = Shop.balance(10005);
        // Switches the payment method before ordering; the default is WeChat, as the first test
        // shows.
        AppHost.click(dep.findViewById(R.id.ali_pay_ll));
        assertEquals("已选择使用支付宝支付", Wallet.text(dep, R.id.pay_method_tv));
        AppHost.click(dep.findViewById(R.id.deposit_rl));
        assertEquals("确定购买 6 回答币吗？", Wallet.confirm());
        // Gives the app time to create the order and show the second popup, which names Alipay.
        AppHost.settle(1200);
        assertTrue(Wallet.confirm().contains("支付宝"));
        // The Alipay path requests the phone-state permission first.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(dep).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric does not answer permission requests, so the grant is applied and the
        // callback is called directly with request code 100.
        dep.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The Alipay SDK gives no paid result here, so the app reports a failure.
        AppHost.await("pay result", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        FinancePaths.Order order = AppHost.server.finance.lastOrder(10005);
        assertEquals("ali", order.channel);
        assertFalse(order.paid);
        // An unpaid Alipay order leaves the balance unchanged.
        assertEquals(before, Shop.balance(10005));
    }

    // Job 37: earnings from Home, then the withdraw screen; without WeChat the withdraw stops before the face check.
    @Test
    public void earningsAndWithdraw() throws Exception {
        WithdrawActivity w = openWithdraw(AppHost.tab(AppHost.signIn("13800000001"), 4));
        // The server's seeded info for user 10001 is the reference for the earning balance checked
        // at the end.
        JSONObject info = AppHost.server.state.user(10001).info;
        // The real name and ID number are shown masked.
        assertEquals("姓名：*明", Wallet.text(w, R.id.real_name_tv));
        assertEquals("身份证号：1101**********2813", Wallet.text(w, R.id.id_card_tv));
        EditText input = w.findViewById(R.id.input_edt);
        // The hint states the allowed range, from 1.00 up to 200.00 for this user.
        assertEquals("请填入 1.00 ~ 200.00 之间的数字", input.getHint().toString());
        type(input, "1");
        assertEquals("当前金额可以提现", Wallet.text(w, R.id.hint_input_tv));
        // Without the WeChat client installed, the face check stops at a toast.
        AppHost.click(w.findViewById(R.id.face_iv));
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        // Withdrawing before WeChat account data is fetched is refused, and no withdrawal reaches
        // the server.
        AppHost.click(w.findViewById(R.id.withdraw_rl));
        assertEquals("请先获取微信账号信息！", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.server.finance.withdrawals.isEmpty());
        assertEquals(info.optInt("earning_balance"), UserProvider.getInstance().getSelfUser().getInfo().earningBalance);
    }

    // Rule: the withdraw screen refuses extra digits, amounts above the balance and below the minimum.
    @Test
    public void withdrawRefusesAmounts() throws Exception {
        WithdrawActivity w = openWithdraw(AppHost.tab(AppHost.signIn("13800000001"), 4));
        EditText input = w.findViewById(R.id.input_edt);
        // Typed key by key, "1000.555" becomes "100.55": one integer digit and the third decimal
        // are refused, and the remaining amount is still flagged as above the withdrawable
        // maximum.
        type(input, "1000.555");
        assertEquals("100.55", input.getText().toString());
        assertEquals("已超过账户最大可提现金额", Wallet.text(w, R.id.hint_input_tv));
        // The field is cleared before the second entry so that the two amounts do not merge.
        input.setText("");
        type(input, "0.5");
        assertEquals("单笔提现金额不能低于¥1.00", Wallet.text(w, R.id.hint_input_tv));
    }

    // Job 38: renewal paid from the payment balance, its broadcast, and the membership terms page.
    @Test
    public void renewVideoMembership() throws Exception {
        // Sets the balance to 500, which displays as 5 coins.
        Shop.setBalance(10002, 500);
        RenewVideoMembershipActivity renew = openRenew(AppHost.tab(AppHost.signIn("13800000002"), 4));
        assertEquals("当前回答币余额：5", Wallet.text(renew, R.id.balance_tv));
        // The first option is one day for one coin.
        assertTrue(AppHost.visibleTexts(renew.findViewById(R.id.renew_option_layout0)).containsAll(List.of("1天", "1回答币")));
        AppHost.click(renew.findViewById(R.id.renew_option_layout1));
        // The expected expiry is today's date in Asia/Shanghai plus the three days of the second
        // option.
        String end = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(3).toString();
        assertEquals("开通后会员到期日：" + end, Wallet.text(renew, R.id.next_expire_tv));
        AppHost.click(renew.findViewById(R.id.renew_rl));
        assertEquals("确认开通 3天 会员吗？", Wallet.confirm());
        AppHost.await("renewed", () -> "开通视频会员成功".equals(ShadowToast.getTextOfLatestToast()));
        // Three days cost three coins, so the balance drops from 500 to 200 (5 coins to 2).
        assertEquals("当前回答币余额：2", Wallet.text(renew, R.id.balance_tv));
        assertEquals(200, Shop.balance(10002));
        assertEquals(end, AppHost.server.state.user(10002).info.optString("video_expire_date"));
        assertEquals("剩余3天", UserProvider.getInstance().getSelfUser().getInfo().videoDaysLeft);
        // The renewal must also be announced by a broadcast with the action
        // VideoMembershipRenewed.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "VideoMembershipRenewed".equals(i.getAction())));
        AppHost.click(renew.findViewById(R.id.view_terms_tv));
        VideoMembershipTermsActivity terms = AppHost.next(VideoMembershipTermsActivity.class);
        // The terms page loads its text asynchronously, so the test waits for the no-refund line.
        AppHost.await("terms", () -> AppHost.visibleTexts(terms.getWindow().getDecorView()).contains("会员开通后不支持退款。"));
    }

    // Rule: a renewal the balance cannot pay is refused, and the user goes on to deposit.
    @Test
    public void renewalWithTooSmallBalanceGoesToDeposit() throws Exception {
        // This phone number belongs to a user with an empty balance, so even the default option
        // cannot be paid.
        RenewVideoMembershipActivity renew = openRenew(AppHost.tab(AppHost.signIn("13900000038"), 4));
        // The user id is read from the provider rather than hardcoded, because this user is not
        // one of the numbered seeds used above.
        long id = UserProvider.getInstance().getSelfUser().getUserID();
        AppHost.click(renew.findViewById(R.id.renew_rl));
        Wallet.confirm();
        AppHost.await("refused", () -> "开通视频会员失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Shop.balance(id));
        // A refused renewal leaves the expiry at its placeholder "--".
        assertEquals("--", AppHost.server.state.user(id).info.optString("video_expire_date"));
        AppHost.click(renew.findViewById(R.id.deposit_tv));
        AppHost.next(DepositActivity.class);
    }

    /**
     * Waits for the deposit screen's main layout, which shows once the options have been loaded.
     */
    private static DepositActivity openDeposit(View home) {
        AppHost.click(home.findViewById(R.id.deposit_rl));
        DepositActivity dep = AppHost.next(DepositActivity.class);
        AppHost.await("options", () -> dep.findViewById(R.id.main_ll).isShown());
        return dep;
    }

    /**
     * Goes through the earnings screen first and checks that its two figures, converted with
     * RMBUtil.getRMBYuan, match the server's values for the signed-in user.
     */
    private static WithdrawActivity openWithdraw(View home) {
        AppHost.click(home.findViewById(R.id.withdraw_rl));
        EarningsActivity earnings = AppHost.next(EarningsActivity.class);
        AppHost.await("earnings", () -> earnings.findViewById(R.id.main_ll).isShown());
        JSONObject info = AppHost.server.state.user(UserProvider.getInstance().getSelfUser().getUserID()).info;
        assertEquals(RMBUtil.getRMBYuan(info.optInt("earning_balance")), Wallet.text(earnings, R.id.earning_balance_tv));
        assertEquals(RMBUtil.getRMBYuan(info.optInt("total_earnings")), Wallet.text(earnings, R.id.total_earnings_tv));
        // The next button is looked up inside next_move_layout, which narrows the search to that
        // layout.
        AppHost.click(earnings.findViewById(R.id.next_move_layout).findViewById(R.id.next_rl));
        WithdrawActivity w = AppHost.next(WithdrawActivity.class);
        // Waits for data_ll to show, which is when the withdraw data has loaded.
        AppHost.await("withdraw info", () -> w.findViewById(R.id.data_ll).isShown());
        return w;
    }

    /**
     * Opens the renewal screen from the video-expiry row on Home and checks the screen's title.
     */
    private static RenewVideoMembershipActivity openRenew(View home) {
        AppHost.click(home.findViewById(R.id.video_expire_action_rl));
        RenewVideoMembershipActivity renew = AppHost.next(RenewVideoMembershipActivity.class);
        AppHost.await("options", () -> renew.findViewById(R.id.main_ll).isShown());
        assertEquals("开通视频会员", Wallet.text(renew, R.id.title_tv));
        return renew;
    }

    /** Types key by key, so the screen's input filter sees each one. */
    private static void type(EditText input, String keys) {
        // Appending one char at a time sends each insertion through the field's input filters and
        // watchers; the single settle afterwards lets the hint update.
        for (char c : keys.toCharArray()) input.getText().append(c);
        AppHost.settle(100);
    }
}
