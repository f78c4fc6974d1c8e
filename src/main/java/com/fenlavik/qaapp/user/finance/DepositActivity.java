/*
 * Lets the user pick a coin-purchase option, pay for it with WeChat Pay or Alipay, and then adds
 * the purchase to the locally stored balance. When the window first gains focus it fetches nine
 * default options into a fixed row of option layouts. Two extra layouts let the user open a full
 * option list and show the option picked there. Confirming a purchase needs a login, a chosen
 * option and no request in flight; after a confirmation dialog it asks FinanceProvider for a
 * signed order and passes it to the chosen payment SDK. Payment outcomes from either SDK end in
 * onPaySuccess, onPayStop or onPayFail, which run on the UI thread. Most steps read and update
 * mNetworkLoading, mDepositOption and mCurrentDepositOptionLayout.
 */
package com.fenlavik.qaapp.user.finance;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IActivityManager;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.broadcast.PhoneLoginReceiver;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.common.view.load.CommonLoadingLayout;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.platform_admin.ContactActivity;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.broadcast.DevWxPayResultReceiver;
import com.fenlavik.qaapp.user.broadcast.ProdWxPayResultReceiver;
import com.fenlavik.qaapp.user.finance.base.DepositOption;
import com.fenlavik.qaapp.user.finance.view.DepositOptionLayout;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.RMBUtil;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.wxapi.WXApiProvider;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepositActivity extends IActivity {

    /**
     * Internal tags for the chosen payment method; onDepositConfirmClick compares mPayMethod
     * against the WeChat tag and treats any other value as Alipay.
     */
    private static final String PAY_METHOD_WX = "wx";
    private static final String PAY_METHOD_ALI = "ali";

    private CustomTitleBar mCustomTitleBar;
    private LinearLayout mMainLl;
    private TextView mBalanceTv;
    private TextView mHintContactTv;
    private LinearLayout mWxPayLl;
    private ImageView mWxPayIv;
    private TextView mWxPayTv;
    private LinearLayout mAliPayLl;
    private ImageView mAliPayIv;
    private TextView mAliPayTv;
    private TextView mPayMethodTv;
    private RelativeLayout mDepositRl;
    private TextView mDepositTv;
    /**
     * Holds eleven layouts in view order: indexes 0 to 8 show fetched options, index 9 opens the
     * full list, and index 10 shows an option returned from that list.
     */
    private List<DepositOptionLayout> mDepositOptionLayoutList = new ArrayList<>();
    /**
     * The one layout drawn as selected; each selection path deselects the previous layout before
     * replacing this reference, so at most one layout stays highlighted.
     */
    private DepositOptionLayout mCurrentDepositOptionLayout;
    /**
     * The option a purchase will use. It stays null until the first fetched option arrives or the
     * user picks one, and onDepositConfirmClick refuses to continue while it is null.
     */
    private DepositOption mDepositOption;
    private CollideLoadingView mLoadLv;
    private CommonLoadingLayout mLoadingLayout;

    private FinanceProvider mFinanceProvider = FinanceProvider.getInstance();

    /**
     * Starts as WeChat to match the onWxPaySelected call in initView, which sets the same value
     * and also draws the matching highlight.
     */
    private String mPayMethod = PAY_METHOD_WX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);

        // The receivers are registered only past this point, which is why onDestroy checks the
        // same flag before unregistering them.
        if (mFinishUponRecycled) return;

        registerPhoneLoginReceiver();
        registerProdWxPayResultReceiver();
        registerDevWxPayResultReceiver();

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("购买回答币");

        mMainLl = findViewById(R.id.main_ll);
        // Hidden until the option list loads, so the user cannot act on empty option layouts.
        mMainLl.setVisibility(View.GONE);
        mBalanceTv = findViewById(R.id.balance_tv);
        displayBalanceInfo();

        mHintContactTv = findViewById(R.id.hint_contact_tv);
        SpannableString ss = new SpannableString("若付款成功但未到账，请联系客服");
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(IApplication.getInstance(), ContactActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.neg_red));
                ds.setUnderlineText(false);
                ds.setFakeBoldText(false);
            }
        };
        // Makes only the last four characters of the hint clickable and red; with the
        // fifteen-character hint that is the span from 11 to 15.
        ss.setSpan(cs, ss.length() - 4, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mHintContactTv.setText(ss);
        // Without LinkMovementMethod the TextView would not send touches to the ClickableSpan, and
        // onClick would never run.
        mHintContactTv.setMovementMethod(LinkMovementMethod.getInstance());

        mWxPayLl = findViewById(R.id.wx_pay_ll);
        mWxPayIv = findViewById(R.id.wx_pay_iv);
        mWxPayTv = findViewById(R.id.wx_pay_tv);
        mWxPayLl.setOnClickListener(view -> onWxPaySelected());
        mAliPayLl = findViewById(R.id.ali_pay_ll);
        mAliPayIv = findViewById(R.id.ali_pay_iv);
        mAliPayTv = findViewById(R.id.ali_pay_tv);
        mAliPayLl.setOnClickListener(view -> onAliPaySelected());
        mPayMethodTv = findViewById(R.id.pay_method_tv);
        // Runs after both pay-method views are found, because it restyles the WeChat and Alipay
        // views together.
        onWxPaySelected();

        mDepositRl = findViewById(R.id.deposit_rl);
        mDepositTv = findViewById(R.id.deposit_tv);
        mDepositRl.setOnClickListener(view -> onDepositConfirmClick());

        mDepositOptionLayoutList.add(findViewById(R.id.deposit_option_layout0));
        mDepositOptionLayoutList.add(findViewById(R.id.deposit_option_layout1));
        mDepositOptionLayoutList.add(findViewById(R.id.deposit_option_layout2));
        mDepositOptionLayoutList.add(findViewById(R.id.deposit_option_layout3));
        mDepositOptionLayoutList.add(findViewById(R.id.deposit_option_layout4));
        mDepositOptionLayoutList.add(findViewById(R.id.deposit_option_layout5));
        mDepositOptionLayoutList.add(findViewById(R.id.deposit_option_layout6));
        mDepositOptionLayoutList.add(findViewById(R.id.deposit_option_layout7));
        mDepositOptionLayoutList.add(findViewById(R.id.deposit_option_layout8));
        mDepositOptionLayoutList.add(findViewById(R.id.deposit_option_layout9));
        mDepositOptionLayoutList.add(findViewById(R.id.deposit_option_layout10));

        // Layout 9 opens the full option list; layout 10 shows the option picked there
        for (int i = 0; i < 11; i++) {
            DepositOptionLayout depositOptionLayout = mDepositOptionLayoutList.get(i);
            // Only the first layout starts highlighted, matching the first fetched option that
            // onWindowFocusChanged later makes the default.
            depositOptionLayout.setSel(i == 0);
            if (i == 10) {
                // The result slot stays invisible until onActivityResult fills it, but it still
                // takes up its space in the layout.
                depositOptionLayout.setVisibility(View.INVISIBLE);
            } else {
                depositOptionLayout.setVisibility(View.VISIBLE);
            }
            if (i == 9) {
                depositOptionLayout.setSelectContent();
            }
            depositOptionLayout.setOnClickListener(view -> {
                // Tapping the layout that is already selected does nothing.
                if (mCurrentDepositOptionLayout == depositOptionLayout) return;
                if (depositOptionLayout.getType() == 2) {
                    Intent intent = new Intent(IApplication.getInstance(), DepositOptionListActivity.class);
                    // Request code 69 is the one onActivityResult checks to accept the option
                    // returned from the list screen.
                    startActivityForResult(intent, 69);
                    return;
                }
                DepositOption depositOption = depositOptionLayout.getDepositOption();
                // Layouts whose option has not loaded yet ignore taps, so mDepositOption never
                // becomes null through this path.
                if (depositOption == null) return;
                depositOptionLayout.setSel(true);
                if (mCurrentDepositOptionLayout != null && mCurrentDepositOptionLayout != depositOptionLayout) {
                    mCurrentDepositOptionLayout.setSel(false);
                }
                mCurrentDepositOptionLayout = depositOptionLayout;
                mDepositOption = depositOption;
                describeDepositOptionInfo();
            });
        }

        mLoadLv = findViewById(R.id.load_lv);

        mLoadingLayout = findViewById(R.id.loading_layout);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fetches only while mEnter is true and clears it afterwards, so later focus gains, for
        // example after a dialog closes, do not fetch again unless something sets mEnter again.
        if (!hasFocus || !mEnter) return;
        startGetDepositList();
        mFinanceProvider.getDefaultDepositOptionList(this, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject responseObj) throws Exception {
                JSONArray optionArray = responseObj.getJSONArray("option_list");
                // Expects the server's option_list to hold at least nine entries, one for each of
                // layouts 0 to 8; getJSONObject throws on a shorter array.
                for (int i = 0; i < 9; i++) {
                    DepositOption depositOption = new DepositOption().deserialize(optionArray.getJSONObject(i));
                    DepositOptionLayout depositOptionLayout = mDepositOptionLayoutList.get(i);
                    depositOptionLayout.setDepositOption(depositOption);
                    // The first fetched option becomes the default purchase, matching the
                    // highlight initView already gave layout 0.
                    if (i == 0) {
                        mDepositOption = depositOption;
                        mCurrentDepositOptionLayout = depositOptionLayout;
                        describeDepositOptionInfo();
                    }
                }
                mMainLl.setVisibility(View.VISIBLE);
                endGetDepositList();
            }

            @Override
            public void onError(int networkCode, String exceptionMessage) {
                endGetDepositList();
            }
        });
        mEnter = false;
    }

    private void startGetDepositList() {
        // Sets the same mNetworkLoading flag that onDepositConfirmClick checks, so the buy button
        // is ignored while options load.
        setNetworkLoading(true);
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
    }

    private void endGetDepositList() {
        setNetworkLoading(false);
        mLoadLv.setVisibility(View.GONE);
        mLoadLv.stopAnimate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the balance each time the screen returns to the foreground, for example after
        // the contact screen or a payment app closes.
        displayBalanceInfo();
    }

    private void onWxPaySelected() {
        mPayMethod = PAY_METHOD_WX;

        mWxPayLl.setBackgroundResource(R.drawable.bg_pay_method_wx);
        mWxPayIv.setBackgroundResource(R.drawable.ic_wx_pay);
        mWxPayTv.setTextColor(getResources().getColor(R.color.wx_pay));

        mAliPayLl.setBackgroundResource(R.drawable.bg_pay_method_ali_nor);
        mAliPayIv.setBackgroundResource(R.drawable.ic_ali_pay_nor);
        mAliPayTv.setTextColor(getResources().getColor(R.color.dark_text));

        SpannableString ss = new SpannableString("已选择使用微信支付");
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.wx_pay));
        // The prefix before the method name is five characters long, so the colour covers the name
        // only; in the nine-character WeChat text that is the span from 5 to 9.
        ss.setSpan(fcs, 5, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPayMethodTv.setText(ss);
    }

    private void onAliPaySelected() {
        mPayMethod = PAY_METHOD_ALI;

        mWxPayLl.setBackgroundResource(R.drawable.bg_pay_method_wx_nor);
        mWxPayIv.setBackgroundResource(R.drawable.ic_wx_pay_nor);
        mWxPayTv.setTextColor(getResources().getColor(R.color.dark_text));

        mAliPayLl.setBackgroundResource(R.drawable.bg_pay_method_ali);
        mAliPayIv.setBackgroundResource(R.drawable.ic_ali_pay);
        mAliPayTv.setTextColor(getResources().getColor(R.color.ali_pay));

        SpannableString ss = new SpannableString("已选择使用支付宝支付");
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.ali_pay));
        ss.setSpan(fcs, 5, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPayMethodTv.setText(ss);
    }

    private void onDepositConfirmClick() {
        // A user who is not logged in is sent to number authentication instead; onPhoneLogin later
        // calls this method again to resume the purchase.
        if (!getSelf().getAccount().logged) {
            startNumberAuth();
            return;
        }
        // Prevents a second order from starting while an option fetch or a deposit request is
        // still in flight.
        if (mNetworkLoading) return;
        if (mDepositOption == null) {
            ToastUtil.toastShortMessage("购买失败，未选择购买选项");
            return;
        }
        // The confirmation dialog appears after a 200 ms delay; on confirm, the branch uses
        // mPayMethod as it stands at that moment.
        BackgroundTasks.getInstance().postDelayed(() -> {
            mPopActionDialog.show("确定购买 " + mDepositOption.getQuantity() + " 回答币吗？", "购买",
                    getResources().getColor(R.color.theme_2), () -> {
                        if (mPayMethod.equals(PAY_METHOD_WX)) {
                            wxDeposit();
                        } else {
                            aliDeposit();
                        }
                    });
        }, 200);
    }

    private void startDeposit() {
        // Raising mNetworkLoading here blocks new purchase clicks until endDeposit clears it.
        mNetworkLoading = true;
        mDepositTv.setVisibility(View.GONE);
        describeDepositOptionInfo();
        mLoadingLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.startAnimate();
    }

    private void endDeposit() {
        // This can run more than once for one purchase, after the order request and again in the
        // result handlers; each call only resets the flag and the views.
        mNetworkLoading = false;
        mDepositTv.setVisibility(View.VISIBLE);
        describeDepositOptionInfo();
        mLoadingLayout.setVisibility(View.GONE);
        mLoadingLayout.endAnimate();
    }

    private void displayBalanceInfo() {
        String description = "当前余额：";
        StringBuilder balanceStringBuilder = new StringBuilder(description);
        description = balanceStringBuilder.toString();
        // The coloured span starts right after the five-character label and ends at the end of the
        // built text, so only the amount is coloured.
        int balancePrefixStartIndex = description.length(), balanceSuffixStartIndex;
        // The stored balance is passed through RMBUtil to produce the coin amount that is
        // displayed.
        String balanceAmountDescription = RMBUtil.getHuiDaBiAmountByPrice(getSelf().getInfo().paymentBalance);
        balanceStringBuilder.append(balanceAmountDescription);
        description = balanceStringBuilder.toString();
        balanceSuffixStartIndex = description.length();
        SpannableString ss = new SpannableString(description);
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.balance));
        ss.setSpan(fcs, balancePrefixStartIndex, balanceSuffixStartIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBalanceTv.setText(ss);
    }

    private void describeDepositOptionInfo() {
        String description;
        if (mDepositOption == null) {
            description = "购买";
        } else {
            description = "购买 " + mDepositOption.getQuantity() + " 回答币";
        }
        mDepositTv.setText(description);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores a cancelled list screen or a missing result Intent; the current selection stays
        // as it was.
        if (requestCode == 69 && resultCode == RESULT_OK && data != null) {
            DepositOption depositOption = (DepositOption) data.getSerializableExtra("deposit_option");
            if (depositOption == null) return;
            // The returned option always goes into the extra slot, index 10, which becomes visible
            // and selected instead of replacing one of the default layouts.
            DepositOptionLayout depositOptionLayout = mDepositOptionLayoutList.get(10);
            depositOptionLayout.setVisibility(View.VISIBLE);
            depositOptionLayout.setSel(true);
            depositOptionLayout.setDepositOption(depositOption);
            if (mCurrentDepositOptionLayout != null && mCurrentDepositOptionLayout != depositOptionLayout) {
                mCurrentDepositOptionLayout.setSel(false);
            }
            mCurrentDepositOptionLayout = depositOptionLayout;
            mDepositOption = depositOption;
            describeDepositOptionInfo();
        }
    }

    public void wxDeposit() {
        startDeposit();
        // Reads mDepositOption directly, so it relies on onDepositConfirmClick having already
        // rejected a null option.
        mFinanceProvider.wxDeposit(this, mDepositOption.getQuantity(), new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject responseObj) throws Exception {
                String appid = responseObj.getString("appid");

                // Every field of the WeChat pay request comes from the server response; getString
                // throws if any key is missing, and the request is then not sent.
                PayReq request = new PayReq();
                request.appId = appid;
                request.partnerId = responseObj.getString("partnerid");
                request.prepayId = responseObj.getString("prepayid");
                request.nonceStr = responseObj.getString("noncestr");
                request.timeStamp = responseObj.getString("timestamp");
                request.packageValue = responseObj.getString("package");
                request.sign = responseObj.getString("sign");
                request.checkArgs();

                IWXAPI wxApi = WXApiProvider.getInstance().getWxApi();
                // sendReq only hands the order to WeChat; the outcome arrives later through
                // onWxPayResult.
                wxApi.sendReq(request);

                // Stops the spinner once the request is handed off, without waiting for the
                // payment result.
                endDeposit();
            }

            @Override
            public void onError(int networkCode, String exceptionMessage) {
                endDeposit();
            }
        });
    }

    public void aliDeposit() {
        // Waits one second before checking the phone-state permission, which lets the confirmation
        // dialog close first.
        BackgroundTasks.getInstance().postDelayed(this::checkAliPayPermission, 1000);
    }

    public void checkAliPayPermission() {
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_PHONE_STATE
            };
            // If a dialog is available, the permission request waits for the user to agree to an
            // explanation; otherwise the system prompt appears at once. Both paths use request
            // code 100.
            if (mPopActionDialog != null) {
                mPopActionDialog.show("我们需要获取手机设备状态信息权限，使得您能够使用支付宝支付，" +
                                "您是否同意申请设备状态信息权限？",
                        "同意", getResources().getColor(R.color.neg_red), () -> {
                            requestPermissions(permissions, 100);
                        });
            } else {
                requestPermissions(permissions, 100);
            }
        } else {
            execAliDeposit();
        }
    }

    private void execAliDeposit() {
        startDeposit();
        mFinanceProvider.aliDeposit(this, mDepositOption.getQuantity(), new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject responseObj) throws Exception {
                // payV2 blocks until the Alipay flow ends, so it runs on a new thread; the outcome
                // methods switch back to the UI thread on their own.
                new Thread(() -> {
                    try {
                        String orderInfo = responseObj.getString("order_info");
                        PayTask alipay = new PayTask(DepositActivity.this);
                        Map<String, String> result = alipay.payV2(orderInfo, true);
                        String resultStatus = result.get("resultStatus");
                        // The code maps status 9000 to success and 6001 to a user stop; any other
                        // value, including a missing one, counts as failure.
                        if (resultStatus != null && resultStatus.equals("9000")) {
                            onPaySuccess();
                        } else if (resultStatus != null && resultStatus.equals("6001")) {
                            onPayStop();
                        } else {
                            onPayFail();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();

                endDeposit();
            }

            @Override
            public void onError(int networkCode, String exceptionMessage) {
                endDeposit();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Responds only to the phone-state request made in checkAliPayPermission.
        if (requestCode == 100) {
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    // PERMISSION_GRANTED is 0, so any denied entry stops the payment and shows a
                    // warning.
                    if (grantResult != 0) {
                        ToastUtil.toastShortMessage("部分权限未开，可能会影响支付宝支付");
                        return;
                    }
                }
                execAliDeposit();
            } else {
                ToastUtil.toastShortMessage("部分权限未开，可能会影响支付宝支付");
            }
        }
    }

    public void onWxPayResult(final String resultStatus) {
        // Compares against fixed result strings; any other value, including null, is handled as a
        // user stop.
        if ("支付成功".equals(resultStatus)) {
            onPaySuccess();
        } else if ("支付失败".equals(resultStatus)) {
            onPayFail();
        } else {
            onPayStop();
        }
    }

    public void onPaySuccess() {
        runOnUiThread(() -> {
            User user = getSelf();
            // Adds the option's amount to the in-memory balance and saves the user to the local
            // database; the balance is not fetched again from the server.
            user.getInfo().paymentBalance += mDepositOption.getAmount();
            // The database name and version are passed directly here, so they must match what the
            // rest of the app uses for the same user store.
            DatabaseHelper databaseHelper = new DatabaseHelper(this, "huida_250219.db",
                    null, 37);
            databaseHelper.putUser(user);
            displayBalanceInfo();
            endDeposit();
            ToastUtil.toastShortMessage("支付成功！");
        });
    }

    public void onPayStop() {
        runOnUiThread(() -> {
            endDeposit();
            ToastUtil.toastShortMessage("您中止了本次支付");
        });
    }

    public void onPayFail() {
        runOnUiThread(() -> {
            endDeposit();
            ToastUtil.toastShortMessage("支付失败");
        });
    }

    public void onPhoneLogin(boolean logged) {
        if (logged) {
            displayBalanceInfo();
        }
        describeDepositOptionInfo();
        // After 500 ms, retries the purchase that was interrupted by login, but only if this
        // screen is still the current activity, so a login finished elsewhere does not start a
        // purchase here.
        BackgroundTasks.getInstance().postDelayed(() -> {
            if (IActivityManager.getInstance().getCurrentActivity() == DepositActivity.this) {
                onDepositConfirmClick();
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        // A recycled instance returned from onCreate before registering any receivers, and
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }
        unregisterPhoneLoginReceiver();
        unregisterProdWxPayResultReceiver();
        unregisterDevWxPayResultReceiver();
        super.onDestroy();
    }

    private PhoneLoginReceiver mPhoneLoginReceiver;

    private void registerPhoneLoginReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PhoneLogin");
        mPhoneLoginReceiver = new PhoneLoginReceiver();
        // From Android 13 on, the export flag is passed explicitly. The login receiver is exported
        // so broadcasts from outside the app can reach it, while the two pay-result receivers
        // below accept only the app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPhoneLoginReceiver,
                    intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mPhoneLoginReceiver, intentFilter);
        }
    }

    private void unregisterPhoneLoginReceiver() {
        unregisterReceiver(mPhoneLoginReceiver);
    }

    protected ProdWxPayResultReceiver mProdWxPayResultReceiver;

    private void registerProdWxPayResultReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Listens for the ProdWxPayResult action; mDevWxPayResultReceiver listens for
        // DevWxPayResult in the same way.
        intentFilter.addAction("ProdWxPayResult");
        mProdWxPayResultReceiver = new ProdWxPayResultReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mProdWxPayResultReceiver,
                    intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mProdWxPayResultReceiver, intentFilter);
        }
    }

    private void unregisterProdWxPayResultReceiver() {
        unregisterReceiver(mProdWxPayResultReceiver);
    }

    protected DevWxPayResultReceiver mDevWxPayResultReceiver;

    private void registerDevWxPayResultReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DevWxPayResult");
        mDevWxPayResultReceiver = new DevWxPayResultReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mDevWxPayResultReceiver,
                    intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDevWxPayResultReceiver, intentFilter);
        }
    }

    private void unregisterDevWxPayResultReceiver() {
        unregisterReceiver(mDevWxPayResultReceiver);
    }

}
