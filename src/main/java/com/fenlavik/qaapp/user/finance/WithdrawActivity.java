/*
 * Lets a phone-logged-in user move earnings to WeChat change after binding a WeChat account,
 * completing real-name certification and passing a Tencent Cloud face check. onWindowFocusChanged
 * loads the limits and identity data once. The text watcher turns the typed yuan string into cents
 * in mWithdrawAmount, and onWithdrawConfirmClick gates the request. WeChat authorization results
 * enter through onWxAuthorized, whose replies WxWithdrawHandler turns into the nickname and
 * avatar; phone login results enter through onPhoneLogin, which replays the click that needed
 * login. A confirmed withdrawal runs face-SDK parameters, SDK login, the face check and wxWithdraw
 * in sequence, and each failure callback shown calls endWithdraw to clear mNetworkLoading.
 */
package com.fenlavik.qaapp.user.finance;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IActivityManager;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.broadcast.PhoneLoginReceiver;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.common.view.load.UncommonLoadingLayout;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.image.glide.CornerTransform;
import com.fenlavik.qaapp.platform_admin.ContactActivity;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.user.broadcast.DevWxAuthorizedReceiver;
import com.fenlavik.qaapp.user.broadcast.ProdWxAuthorizedReceiver;
import com.fenlavik.qaapp.user.certificate.CertificateActivity;
import com.fenlavik.qaapp.user.certificate.CertificateInfoDisplayUtil;
import com.fenlavik.qaapp.user.finance.view.DecimalInputFilter;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.MeasureUtil;
import com.fenlavik.qaapp.utils.NetworkUtil;
import com.fenlavik.qaapp.utils.RMBUtil;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.wxapi.WXApiProvider;
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActivity extends IActivity {

    /**
     * Both providers are fetched as singletons in the constructor, so they are ready before
     * onCreate runs.
     */
    private UserProvider mUserProvider;
    private FinanceProvider mFinanceProvider;

    private CustomTitleBar mCustomTitleBar;
    private LinearLayout mDataLl;
    private ImageView mFaceIv;
    private TextView mNameTv;
    /**
     * Limits are in cents, since getInputAmount multiplies yuan by 100. They stay 0 until
     * getWithdrawInfo succeeds, so until then any positive typed amount is reported as above the
     * maximum.
     */
    private int mMinWithdrawAmount;
    private int mMaxWithdrawAmount;
    private TextView mExhaustTv;
    private TextView mBalanceTv;
    private EditText mInputEdt;
    private TextView mHintInputTv;
    private RelativeLayout mWithdrawRl;
    private TextView mWithdrawTv;
    private TextView mProfileTv;
    private TextView mRealNameTv;
    private TextView mIDCardTv;
    private TextView mHintContactTv;
    private PhoneLoginReceiver mPhoneLoginReceiver;
    /**
     * Exactly one of these two is set before each startNumberAuth call, recording which click
     * onPhoneLogin should replay after login.
     */
    private boolean mStartNumberAuthAfterWx;
    private boolean mStartNumberAuthAfterConfirm;
    private ProdWxAuthorizedReceiver mProdWxAuthorizedReceiver;
    private DevWxAuthorizedReceiver mDevWxAuthorizedReceiver;
    /**
     * Set by the handler once the WeChat nickname is parsed. After that a tap on the avatar or
     * name does nothing, and withdrawals get past the WeChat check.
     */
    private boolean mWxInfoAcquired;
    private IWXAPI api;
    /**
     * Open ID from WeChat authorization; it is the payout target passed to wxWithdraw.
     */
    private String mWxOpenID;
    private String mRealName;
    private String mIDCard;
    private UncommonLoadingLayout mUncommonLoadingLayout;
    private CollideLoadingView mLoadLv;
    /**
     * Static so WxWithdrawHandler can post back through it; each onCreate replaces it with a
     * handler bound to the new instance.
     */
    private static WxWithdrawHandler handler;
    /**
     * Cents of the current input when it passes every range and balance check in checkInputAmount,
     * otherwise 0; onWithdrawConfirmClick and wxWithdraw read it.
     */
    private int mWithdrawAmount;

    public WithdrawActivity() {
        mUserProvider = UserProvider.getInstance();
        mFinanceProvider = FinanceProvider.getInstance();
    }

    /**
     * For a recycled instance onCreate returns right after setContentView and registers nothing;
     * onDestroy relies on that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        //重新初始化后直接销毁这个新创建的activity，不进行后续操作
        if (mFinishUponRecycled) {
            return;
        }

        //加载微信客户端
        api = WXApiProvider.getInstance().getWxApi();
        // The handler must exist before WeChat authorization can call back, because onWxAuthorized
        // hands it to NetworkUtil.
        handler = new WxWithdrawHandler(this);
        //注册登录广播接收器
        registerPhoneLoginReceiver();
        //注册微信授权广播接收器
        registerProdWxAuthorizedReceiver();
        registerDevWxAuthorizedReceiver();
        //初始化视图
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("收益提现");

        mDataLl = findViewById(R.id.data_ll);
        // The data section stays hidden until the withdraw limits and identity info load
        // successfully in onWindowFocusChanged.
        mDataLl.setVisibility(View.GONE);

        mFaceIv = findViewById(R.id.face_iv);
        mFaceIv.setOnClickListener(view -> onAcquireWxInfoClick());

        mNameTv = findViewById(R.id.name_tv);
        mNameTv.setText("点击登录微信提现");
        mNameTv.setOnClickListener(view -> onAcquireWxInfoClick());

        mExhaustTv = findViewById(R.id.exhaust_tv);
        mExhaustTv.setOnClickListener(view -> {
            // Fills in the largest allowed amount: the lower of balance and maximum, both in
            // cents. E.g. balance 5230 with maximum 20000 gives 5230. The formatted string loses
            // its first character before going into the field, the same trimming the limit hint
            // uses.
            int exhaustAmount = Math.min(getSelf().getInfo().earningBalance, mMaxWithdrawAmount);
            mInputEdt.setText(RMBUtil.getRMBYuan(exhaustAmount).substring(1));
            // setText already triggers the watcher and revalidates; moving the cursor to the end
            // lets editing continue after the last digit.
            mInputEdt.setSelection(mInputEdt.getText().length());
        });

        mBalanceTv = findViewById(R.id.balance_tv);
        // Runs before the limits load, while mMinWithdrawAmount is still 0, so the all-in button
        // starts visible for any non-negative balance.
        displayBalanceInfo();

        mInputEdt = findViewById(R.id.input_edt);
        mInputEdt.requestFocus();
        mInputEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit revalidates, keeping mWithdrawAmount in step with the field.
                checkInputAmount();
            }
        });

        mHintInputTv = findViewById(R.id.hint_input_tv);
        //检查输入金额并发出提示
        checkInputAmount();

        mWithdrawRl = findViewById(R.id.withdraw_rl);
        mWithdrawRl.setOnClickListener(view -> onWithdrawConfirmClick());
        mWithdrawTv = findViewById(R.id.withdraw_tv);
        //设置提现按钮文本
        displayWithdrawConfirmText();

        mProfileTv = findViewById(R.id.profile_tv);
        mRealNameTv = findViewById(R.id.real_name_tv);
        mIDCardTv = findViewById(R.id.id_card_tv);

        //设置联系客服提示文本
        mHintContactTv = findViewById(R.id.hint_contact_tv);
        // The last four characters, the words for contacting customer service, become a link to
        // ContactActivity; the span range depends on the string ending with them.
        SpannableString spannableString = new SpannableString("若在提现与实名认证时遇到问题，请联系客服");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(IApplication.getInstance(), ContactActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Colors the link red and drops the default underline and bold.
                ds.setColor(getResources().getColor(R.color.neg_red));
                ds.setUnderlineText(false);
                ds.setFakeBoldText(false);
            }
        }, spannableString.length() - 4, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mHintContactTv.setText(spannableString);
        // LinkMovementMethod is needed for taps on the ClickableSpan to be delivered.
        mHintContactTv.setMovementMethod(LinkMovementMethod.getInstance());

        mUncommonLoadingLayout = findViewById(R.id.uncommon_loading_layout);
        mLoadLv = findViewById(R.id.load_lv);
    }

    /**
     * Without phone login, it marks this click for replay after login and starts number auth. Once
     * WeChat info is in, further taps are ignored; before that each tap starts a new
     * authorization.
     */
    private void onAcquireWxInfoClick() {
        //检查手机登录情况
        if (!getSelf().getAccount().logged) {
            mStartNumberAuthAfterConfirm = false;
            mStartNumberAuthAfterWx = true;
            startNumberAuth();
            return;
        }
        if (mWxInfoAcquired) {
            return;
        }
        //获取微信用户信息
        startWxAuth();
    }

    /**
     * Checks run in a fixed order: phone login, no request in flight, WeChat bound, real name
     * present, then the amount. An invalid input leaves mWithdrawAmount at 0, which fails the
     * minimum check when the minimum is positive. The maximum and balance checks are repeated here
     * against current values.
     */
    private void onWithdrawConfirmClick() {
        //检查手机登录情况
        if (!getSelf().getAccount().logged) {
            mStartNumberAuthAfterConfirm = true;
            mStartNumberAuthAfterWx = false;
            startNumberAuth();
            return;
        }
        //避免重复提交订单
        if (mNetworkLoading) {
            return;
        }

        //未填入数据前发出提示
        if (!mWxInfoAcquired) {
            ToastUtil.toastShortMessage("请先获取微信账号信息！");
            return;
        }
        if (TextUtils.isEmpty(mRealName)) {
            ToastUtil.toastShortMessage("请先进行实名认证！");
            return;
        }
        if (mWithdrawAmount < mMinWithdrawAmount) {
            ToastUtil.toastShortMessage("金额低于" + RMBUtil.getRMBYuan(mMinWithdrawAmount));
            return;
        }
        if (mWithdrawAmount > mMaxWithdrawAmount) {
            ToastUtil.toastShortMessage("金额超过" + RMBUtil.getRMBYuan(mMaxWithdrawAmount));
            return;
        }
        if (mWithdrawAmount > getSelf().getInfo().earningBalance) {
            ToastUtil.toastShortMessage("超过账户最大可提现金额");
            return;
        }

        //弹出确认对话框
        mPopActionDialog.show("确定提现" + RMBUtil.getRMBYuan(mWithdrawAmount) + " 吗？", "提现", getResources().getColor(R.color.theme_2), () -> {
            //开始提现
            startWithdraw();
            //后台提现验证流程
            mUserProvider.getCloudFaceSDKParams(WithdrawActivity.this, mRealName, mIDCard, new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject jo) throws Exception {
                    // getString throws on a missing key, so an incomplete response never reaches
                    // openCloudFaceService.
                    String appId = jo.getString("wb_app_id");
                    String licence = jo.getString("key_licence");
                    String version = jo.getString("version");
                    String userId = jo.getString("user_id");
                    String faceId = jo.getString("face_id");
                    String orderNo = jo.getString("order_no");
                    String nonce = jo.getString("nonce");
                    String sign = jo.getString("sign");
                    //发起腾讯云人脸核身
                    openCloudFaceService(appId, licence, version, userId, faceId, orderNo, nonce, sign);
                }

                // A failed parameter request only restores the button and hides the loader; no
                // toast is raised here.
                @Override
                public void onError(int code, String msg) {
                    //结束提现流程
                    endWithdraw();
                }
            });
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        //如果获得焦点且没有初始化提现信息
        if (hasFocus && mEnter) {
            startGetWithdrawInfo();
            mFinanceProvider.getWithdrawInfo(this, new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject jo) throws Exception {
                    //设置实名信息
                    mRealName = jo.getString("real_name");
                    mIDCard = jo.getString("id_card");
                    displayCertificateInfo();

                    //初始化提现金额上下限
                    mMinWithdrawAmount = jo.getInt("min_withdraw_amount");
                    mMaxWithdrawAmount = jo.getInt("max_withdraw_amount");
                    String digit = "请填入 " + RMBUtil.getRMBYuan(mMinWithdrawAmount).substring(1) + " ~ " + RMBUtil.getRMBYuan(mMaxWithdrawAmount).substring(1) + " 之间的数字";
                    mInputEdt.setHint(digit);
                    //设置最高可提现金额的整数位数
                    int intDigit = (int) Math.floor(Math.log10(mMaxWithdrawAmount)) - 1;
                    mInputEdt.setFilters(new InputFilter[]{ new DecimalInputFilter(intDigit, 2) });

                    // The section is shown only on success. On error it stays hidden and only the
                    // loader is cleared.
                    mDataLl.setVisibility(View.VISIBLE);

                    endGetWithdrawInfo();
                }

                @Override
                public void onError(int code, String msg) {
                    endGetWithdrawInfo();
                }
            });

            mEnter = false;
        }
    }

    /**
     * Called after login changes and around each withdrawal, so the label follows the current
     * login state.
     */
    private void displayWithdrawConfirmText() {
        //检查登录状态
        if (getSelf().getAccount().logged) {
            mWithdrawTv.setText("提现到微信零钱");
        }else {
            mWithdrawTv.setText("登录后提现到微信零钱");
        }
    }

    /**
     * Reloads the name and ID number on every resume, e.g. after returning from
     * CertificateActivity. Errors are ignored, and the previous values stay.
     */
    private void getCertificateInfo() {
        mUserProvider.loadCertificateInfo(this, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jo) throws Exception {
                mRealName = jo.getString("real_name");
                mIDCard = jo.getString("id_card");

                //刷新实名信息显示
                displayCertificateInfo();
            }

            @Override
            public void onError(int code, String msg) {

            }
        });
    }

    /**
     * An empty or null real name shows a prompt whose last six characters, the link to
     * certification, get their own color. The whole text view opens CertificateActivity.
     */
    private void displayCertificateInfo() {
        //显示实名信息
        if (TextUtils.isEmpty(mRealName)) {
            //未进行实名认证
            SpannableString spannableString = new SpannableString("你尚未进行实名认证，暂时无法提现；去实名认证>");
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sub_content)), 0, spannableString.length() - 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.withdraw_prohibit)), spannableString.length() - 6, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mProfileTv.setText(spannableString);
            mProfileTv.setOnClickListener(view -> startActivity(new Intent(IApplication.getInstance(), CertificateActivity.class)));
            mRealNameTv.setVisibility(View.GONE);
            mIDCardTv.setVisibility(View.GONE);
        }else {
            //认证信息完成，可以提现
            mProfileTv.setText("提现前将刷脸验证您如下身份信息：");
            mProfileTv.setTextColor(getResources().getColor(R.color.sub_content));
            mProfileTv.setOnClickListener(null);
            mRealNameTv.setVisibility(View.VISIBLE);
            mIDCardTv.setVisibility(View.VISIBLE);
            // The name and ID number are passed through CertificateInfoDisplayUtil before being
            // shown.
            mRealNameTv.setText(CertificateInfoDisplayUtil.getDisplayedRealName(mRealName));
            mIDCardTv.setText(CertificateInfoDisplayUtil.getDisplayedIDCard(mIDCard));
        }
    }

    private void displayBalanceInfo() {
        //显示可提现余额
        StringBuilder sb = new StringBuilder();
        sb.append("可提现金额：");
        // start and end bracket only the amount, so the span colors the number and not the label.
        int start = sb.length();
        sb.append(RMBUtil.getRMBYuan(getSelf().getInfo().earningBalance));
        int end = sb.length();
        SpannableString spannableString = new SpannableString(sb);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_text)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBalanceTv.setText(spannableString);
        // The all-in button hides when the balance is below the minimum; before the limits load
        // the minimum is 0.
        if (getSelf().getInfo().earningBalance < mMinWithdrawAmount) {
            mExhaustTv.setVisibility(View.GONE);
        }else {
            mExhaustTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tests empty, below minimum, above maximum and above balance, in that order. Only the passing
     * case stores the parsed cents, and every other case sets 0. E.g. with limits 100 and 20000
     * and balance 5000, "30" gives 3000 and is accepted, while "60" gives 6000 and is rejected for
     * the balance.
     */
    private void checkInputAmount() {
        //判断提现金额是否合法并发出提示
        try {
            String digit = mInputEdt.getText().toString();
            if (TextUtils.isEmpty(digit)) {
                mHintInputTv.setText("请输入提现金额");
                mHintInputTv.setTextColor(getResources().getColor(R.color.neg_red));
                mWithdrawAmount = 0;
            }else {
                int amount = getInputAmount(digit);
                if (amount < mMinWithdrawAmount) {
                    mHintInputTv.setText("单笔提现金额不能低于" + RMBUtil.getRMBYuan(mMinWithdrawAmount));
                    mHintInputTv.setTextColor(getResources().getColor(R.color.neg_red));
                    mWithdrawAmount = 0;
                }else if (amount > mMaxWithdrawAmount) {
                    mHintInputTv.setText("单笔提现金额不能超过" + RMBUtil.getRMBYuan(mMaxWithdrawAmount));
                    mHintInputTv.setTextColor(getResources().getColor(R.color.neg_red));
                    mWithdrawAmount = 0;
                }else if (amount > getSelf().getInfo().earningBalance) {
                    mHintInputTv.setText("已超过账户最大可提现金额");
                    mHintInputTv.setTextColor(getResources().getColor(R.color.neg_red));
                    mWithdrawAmount = 0;
                }else {
                    mHintInputTv.setText("当前金额可以提现");
                    mHintInputTv.setTextColor(getResources().getColor(R.color.text_hint));
                    mWithdrawAmount = getInputAmount(digit);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            //出现数字过长或格式非法的异常
            mHintInputTv.setText("非法的提现金额");
            mHintInputTv.setTextColor(getResources().getColor(R.color.neg_red));
            mWithdrawAmount = 0;
        }
    }

    /**
     * Converts a yuan string to integer cents without floating point. More than two decimals, or
     * anything that fails to parse, returns 0. E.g. "12.5": the point is at index 2, giving 1200 +
     * 5, then ×10 for the single decimal gives 1250; ".5" gives 50, "12." gives 1200 and "12.345"
     * gives 0.
     */
    private int getInputAmount(String digit) {
        try {
            //寻找小数点
            int decPoint = digit.indexOf(".");
            if (decPoint < 0) {
                //没有小数点
                return Integer.parseInt(digit) * 100;
            }else {
                //存在小数点
                //整数部分与小数部分的分
                int intCent, decCent;
                //小数点后超过两位
                if (decPoint < digit.length() - 3) {
                    return 0;
                }
                //小数点前整数部分金额
                if (decPoint == 0) {
                    intCent = 0;
                }else {
                    intCent = Integer.parseInt(digit.substring(0, decPoint)) * 100;
                }
                //小数点后小数部分金额
                if (decPoint == digit.length() - 1) {
                    decCent = 0;
                }else {
                    // One decimal digit parses as tenths and two as cents; the ×10 below scales
                    // the single-digit case.
                    decCent = Integer.parseInt(digit.substring(decPoint + 1));
                }
                //小数点后补齐两位
                if (decPoint == digit.length() - 2) {
                    decCent *= 10;
                }
                //返回分整数
                return intCent + decCent;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * setNetworkLoading is inherited. The matching end call runs in both the success and the error
     * callback, so either outcome hides the loader.
     */
    private void startGetWithdrawInfo() {
        setNetworkLoading(true);
        //显示加载动画
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
    }

    private void endGetWithdrawInfo() {
        setNetworkLoading(false);
        //隐藏加载动画
        mLoadLv.setVisibility(View.GONE);
        mLoadLv.stopAnimate();
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, picking up balance changes and a newly completed
        // certification.
        super.onResume();

        //刷新余额与认证信息
        displayBalanceInfo();
        getCertificateInfo();
    }

    /**
     * Without WeChat installed, only a toast appears. Otherwise the request goes to the WeChat
     * app, and onWxAuthorized takes the open ID and access token.
     */
    private void startWxAuth() {
        //检查是否安装微信
        if (!api.isWXAppInstalled()) {
            ToastUtil.toastShortMessage("您还未安装微信客户端");
            return;
        }
        //发送微信授权信息
        final SendAuth.Req req = new SendAuth.Req();
        //"snsapi_userinfo"意为获取用户个人信息的授权
        req.scope = "snsapi_userinfo";
        // WeChat returns the state string with the authorization result.
        req.state = "my_wx_withdraw";
        //发送授权请求
        api.sendReq(req);
    }

    /**
     * Keeps the open ID for wxWithdraw, then fetches the profile; the reply reaches the handler as
     * message type 4.
     */
    public void onWxAuthorized(String openId, String accessToken) {
        //微信授权，记录微信openid
        mWxOpenID = openId;
        //获取微信用户信息
        String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId);
        NetworkUtil.sendWxAPI(handler, url, 4);
    }

    /**
     * Sets mNetworkLoading directly and swaps the button label for the loading animation;
     * endWithdraw reverses each step.
     */
    private void startWithdraw() {
        mNetworkLoading = true;
        mWithdrawTv.setVisibility(View.GONE);
        displayWithdrawConfirmText();
        mUncommonLoadingLayout.setVisibility(View.VISIBLE);
        mUncommonLoadingLayout.startAnimate();
    }

    /**
     * The success path and every failure callback of the withdraw chain call this, so another
     * attempt is possible.
     */
    private void endWithdraw() {
        mNetworkLoading = false;
        mWithdrawTv.setVisibility(View.VISIBLE);
        displayWithdrawConfirmText();
        mUncommonLoadingLayout.setVisibility(View.GONE);
        mUncommonLoadingLayout.endAnimate();
    }

    /**
     * Logs into the face SDK with the server-issued parameters, then runs the face check in GRADE
     * mode against the ID card. Only a successful result triggers wxWithdraw with the open ID and
     * the current mWithdrawAmount. A failed or missing result, or an SDK login failure, ends the
     * flow with a toast, and no withdrawal request is sent.
     */
    public void openCloudFaceService(String appId, String keyLicence, String version,
                                     String userId, String faceId, String orderNo, String nonce, String sign) {
        Bundle bundle = new Bundle();
        //登录信息类
        WbCloudFaceVerifySdk.InputData inputData =
                new WbCloudFaceVerifySdk.InputData(faceId, orderNo, appId, version, nonce,
                        userId, sign, FaceVerifyStatus.Mode.GRADE, keyLicence);
        bundle.putSerializable("inputData", inputData);
        //比对类型：身份证
        bundle.putString("compareType", "idCard");
        //一次性登录流程
        WbCloudFaceVerifySdk.getInstance().initAdvSdk(this, bundle, new WbCloudFaceVerifyLoginListener() {
            @Override
            public void onLoginSuccess() {
                //登陆成功之后开始人脸核身
                WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(WithdrawActivity.this, wbFaceVerifyResult -> {
                    if (wbFaceVerifyResult != null) {
                        //判断认证结果
                        if (wbFaceVerifyResult.isSuccess()) {
                            mFinanceProvider.wxWithdraw(WithdrawActivity.this, mWxOpenID, mWithdrawAmount, new IHttpCallBack() {
                                @Override
                                public void onSuccess(JSONObject jo) throws Exception {
                                    //发起提现并更新账户信息，成功后返回上一层
                                    getSelf().getInfo().earningBalance -= mWithdrawAmount;
                                    DatabaseHelper databaseHelper = new DatabaseHelper(WithdrawActivity.this, "huida_250219.db", null, 37);
                                    databaseHelper.putUser(getSelf());

                                    //刷新提现界面的余额显示
                                    displayBalanceInfo();
                                    //结束提现流程
                                    endWithdraw();
                                    ToastUtil.toastLongMessage("提现成功");
                                    finish();
                                }

                                @Override
                                public void onError(int code, String msg) {
                                    endWithdraw();
                                }
                            });
                        }else {
                            //人脸核身验证失败
                            endWithdraw();
                            ToastUtil.toastLongMessage("提现失败，未通过人脸验证");
                        }
                    }else {
                        //未获得用户认证结果
                        endWithdraw();
                        ToastUtil.toastLongMessage("提现失败，无法得到人脸验证结果");
                    }
                });
            }

            @Override
            public void onLoginFailed(WbFaceError wbFaceError) {
                //登陆失败
                endWithdraw();
                ToastUtil.toastLongMessage("提现失败，无法发起人脸验证");
            }
        });
    }

    /**
     * Balance and amount checks refresh only after a successful login, but the label updates
     * either way. After 500 ms the pending click is replayed, but only if this activity is still
     * the current one.
     */
    public void onPhoneLogin(boolean success) {
        if (success) {
            //更新账号与余额
            displayBalanceInfo();
            checkInputAmount();
        }
        //更新提现按键文本
        displayWithdrawConfirmText();
        //延迟后继续登录前发起的操作
        BackgroundTasks.getInstance().postDelayed(() -> {
            if (IActivityManager.getInstance().getCurrentActivity() == this){
                if (mStartNumberAuthAfterConfirm) {
                    onWithdrawConfirmClick();
                }else if (mStartNumberAuthAfterWx){
                    onAcquireWxInfoClick();
                }
            }
        }, 500);
    }

    /**
     * A recycled instance left onCreate before registering any receiver, and unregistering one
     * that was never registered throws IllegalArgumentException, so that path only calls super.
     */
    @Override
    public void onDestroy() {
        //如果是初始化重建后直接结束这个Activity，不执行其他流程
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }
        //解绑登录接收器
        unregisterPhoneLoginReceiver();
        //解绑微信授权接收器
        unregisterProdWxAuthorizedReceiver();
        unregisterDevWxAuthorizedReceiver();
        super.onDestroy();
    }

    /**
     * API 33 and later accept an export flag, and RECEIVER_NOT_EXPORTED keeps broadcasts from
     * other apps out. Earlier versions use the two-argument form.
     */
    private void registerPhoneLoginReceiver() {
        //注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PhoneLogin");
        mPhoneLoginReceiver = new PhoneLoginReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mPhoneLoginReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(mPhoneLoginReceiver, intentFilter);
        }
    }

    private void unregisterPhoneLoginReceiver() {
        //撤销广播接收器
        unregisterReceiver(mPhoneLoginReceiver);
    }

    /**
     * Same registration pattern as the phone login receiver, for the ProdWxAuthorized action.
     */
    private void registerProdWxAuthorizedReceiver() {
        //注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ProdWxAuthorized");
        mProdWxAuthorizedReceiver = new ProdWxAuthorizedReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mProdWxAuthorizedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(mProdWxAuthorizedReceiver, intentFilter);
        }
    }

    private void unregisterProdWxAuthorizedReceiver() {
        unregisterReceiver(mProdWxAuthorizedReceiver);
    }

    /**
     * Same pattern for the DevWxAuthorized action; both WeChat receivers stay registered until
     * onDestroy.
     */
    private void registerDevWxAuthorizedReceiver() {
        //注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DevWxAuthorized");
        mDevWxAuthorizedReceiver = new DevWxAuthorizedReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mDevWxAuthorizedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(mDevWxAuthorizedReceiver, intentFilter);
        }
    }

    private void unregisterDevWxAuthorizedReceiver() {
        unregisterReceiver(mDevWxAuthorizedReceiver);
    }

    /**
     * Tag sent with avatar requests; case 5 shows an image only when its facetype matches this
     * tag.
     */
    private static final String WX_FACE = "wx_face";
    /**
     * Static, with a weak reference, so queued network replies don't keep a destroyed activity
     * alive; a reply after collection is dropped.
     */
    private static class WxWithdrawHandler extends Handler {

        private final WeakReference<WithdrawActivity> mWithdrawActivityWeakReference;

        private WxWithdrawHandler(WithdrawActivity activity) {
            mWithdrawActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            Bundle bundle = msg.getData();
            WithdrawActivity activity = mWithdrawActivityWeakReference.get();
            if (activity == null) {
                return;
            }
            switch (type) {
                // Profile reply: parses the JSON, requests the avatar as type 5, re-decodes the
                // nickname and marks WeChat info as acquired. A null result or bad JSON leaves
                // mWxInfoAcquired false, so another tap starts authorization again.
                case 4: {
                    //获取微信个人信息数据
                    try {
                        //解析数据
                        String result = bundle.getString("result");
                        if (result != null) {
                            JSONObject jsonObject = new JSONObject(result);
                            //获取并加载头像
                            String headImgUrl = jsonObject.getString("headimgurl");
                            NetworkUtil.getImage(handler, headImgUrl, 5, WX_FACE);
                            //获取用户名
                            String tempName = jsonObject.getString("nickname");
                            // getCode picks the first charset that round-trips the nickname, and
                            // those bytes are then decoded as UTF-8. E.g. an ASCII-only name
                            // round-trips in GB2312, the first candidate, and decodes unchanged.
                            String nameFormat = getCode(tempName);
                            tempName = new String(jsonObject.getString("nickname").getBytes(nameFormat), StandardCharsets.UTF_8);
                            final String fName = tempName;
                            //填入页面用户名
                            handler.post(() -> activity.mNameTv.setText(fName));
                            //标记微信信息已获取
                            activity.mWxInfoAcquired = true;
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Avatar reply: decodes the bytes, rounds the corners by 2 dp and shows the result
                // only when the tag is WX_FACE. Missing bytes give a toast instead.
                case 5:
                    //获取头像图片数据
                    byte[] imgdata = bundle.getByteArray("imgdata");
                    //获取图片类型
                    String facetype = bundle.getString("facetype");
                    if (imgdata != null) {
                        //将图片byte数组加载到imageView控件中
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length);
                        //圆角处理
                        bitmap = CornerTransform.getCornerBitmap(bitmap, MeasureUtil.dp2px(activity, 2));
                        //输出到界面上
                        if (WX_FACE.equals(facetype)) {
                            activity.mFaceIv.setImageBitmap(bitmap);
                        }
                    }else {
                        // 未加载图片
                        ToastUtil.toastShortMessage("微信头像图片获取失败");
                    }
                    break;
            }
        }
    }

    /**
     * Tries each charset in order and returns the first in which encoding and then decoding src
     * gives an equal string. A charset name the runtime rejects throws, and the loop moves on. If
     * none matches, it returns an empty string.
     */
    private static String getCode(String src) {
        String[] plan = {"GB2312", "ISO-8859-1", "UTF-8", "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP"};
        for (String value : plan) {
            try {
                if (src.equals(new String(src.getBytes(value), value))) {
                    return value;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //均无法识别编码模式
        return "";
    }
}
