/*
 * Holds one shared instance that turns each finance action into an authenticated HTTP request.
 * Every method builds a new AuthHttpRequest bound to the calling activity, sets the endpoint path
 * and calls addDefaultUser. It then passes parameters as alternating name and value arguments,
 * attaches the caller's callback and executes the request. The provider keeps no request state, so
 * results reach the caller only through that callback.
 */
package com.fenlavik.qaapp.user.finance;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.http.AuthHttpRequest;
import com.fenlavik.qaapp.http.IHttpCallBack;

public class FinanceProvider {
    private static FinanceProvider financeProvider;

    /**
     * Creates the instance lazily, and repeats the null check inside the class lock so two threads
     * that both pass the first check still create only one.
     */
    public static FinanceProvider getInstance() {
        if (financeProvider == null) {
            synchronized (FinanceProvider.class) {
                if (financeProvider == null) financeProvider = new FinanceProvider();
            }
        }
        return financeProvider;
    }

    public void getWithdrawInfo(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity)
                .url("/finance/get_withdraw_info")
                .addDefaultUser()
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * The open id and amount are sent under the names "wx_open_id" and "amount".
     */
    public void wxWithdraw(IActivity activity, String openId, int amount, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).url("/finance/wx_withdraw")
                .addDefaultUser()
                .params("wx_open_id", openId, "amount", amount)
                .callback(callBack)
                .execute();
    }

    /**
     * The default and complete option lists both use requests without parameters and differ only
     * in path; the option list screen uses the complete one.
     */
    public void getDefaultDepositOptionList(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).url("/finance/get_default_deposit_option_list")
                .addDefaultUser()
                .params()
                .callback(callBack)
                .execute();
    }

    public void getCompleteDepositOptionList(IActivity activity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).url("/finance/get_complete_deposit_option_list")
                .addDefaultUser()
                .params()
                .callback(callBack)
                .execute();
    }

    /**
     * Has the same request shape as aliDeposit below, sending "quantity"; only the endpoint path
     * differs.
     */
    public void wxDeposit(IActivity activity, int quantity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).url("/finance/wx_deposit")
                .addDefaultUser()
                .params("quantity", quantity)
                .callback(callBack)
                .execute();
    }

    public void aliDeposit(IActivity activity, int quantity, IHttpCallBack callBack) {
        new AuthHttpRequest(activity).url("/finance/ali_deposit")
                .addDefaultUser()
                .params("quantity", quantity)
                .callback(callBack)
                .execute();
    }
}
