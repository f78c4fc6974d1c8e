/*
 * Shows a full-screen privacy consent popup over an activity and reports the user's choice through
 * a listener. The constructor builds the styled notice text first and then inflates the view that
 * displays it. show() creates the PopupWindow the first time it is called and reuses it
 * afterwards. The confirm button records the first-installation flag, closes the window through
 * dismiss(), and calls onConfirm only if that close actually took place. The cancel button only
 * forwards onCancel and leaves the window open.
 */
package com.fenlavik.qaapp.common.view.pop;

import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.data.LocalDataProvider;
import com.fenlavik.qaapp.privacy.ContractTermsActivity;
import com.fenlavik.qaapp.privacy.PrivacyPolicyActivity;
import com.fenlavik.qaapp.utils.immerse_status_bar.OsUtil;

public class PopPrivacyWindow {

    private IActivity mActivity;
    private PopupWindow mPopupWindow;
    private View mPopupView;
    /**
     * May stay null; both button handlers check it before calling, so the popup works with no
     * listener set.
     */
    private IOnPrivacyConfirmListener mOnPrivacyConfirmListener;

    private RelativeLayout mRootRl;
    private Button mCancelBtn;
    private Button mConfirmBtn;
    private TextView mPrivacyContentTv;

    /**
     * Built once in the constructor and shared by every show, so the spans and their click
     * handlers are created a single time.
     */
    private SpannableString mPrivacyContent;

    /**
     * initPrivacyContent must run before initView, because initView hands mPrivacyContent to the
     * text view and would otherwise pass null.
     */
    public PopPrivacyWindow(IActivity activity) {
        mActivity = activity;
        initPrivacyContent();
        initView();
    }

    /**
     * Builds the notice from one fixed text in which the push-service vendor name is picked by the
     * OsUtil brand checks, with a default when none match. It then bolds two paragraphs and turns
     * each of the two document titles into a clickable link at both of its occurrences.
     */
    private void initPrivacyContent() {
        final String tempContent =
                "使用本应用前，请您充分阅读和理解《用户服务协议》与《隐私政策》中的各个条款。\n"
                        + "1.本应用会在您使用部分功能时获取您本机的手机号码用于账户创建、注册和登录；您可以拒绝提供，但这不会影响您继续正常打开和使用本应用。\n"
                        + "2.本应用中集成的支付宝SDK（或称阿里巴巴SDK）会在您使用支付宝支付功能时请求授权获取您本机的IMEI、IMSI、设备MAC地址信息和SD卡数据信息用于支付安全确认；您可以拒绝授权，并更换其他支付方式（如微信支付），以继续使用相关功能。\n"
                        + "3.本应用中集成并使用了"+ (OsUtil.isBrandXiaoMi() ? "小米" :
                            (OsUtil.isBrandVivo() ? "VIVO" :
                                    (OsUtil.isBrandOppo() ? "OPPO" :
                                            (OsUtil.isBrandHuawei() ? "华为" :
                                                    (OsUtil.isBrandMeizu() ? "魅族" : "官方")))))
                        + "推送SDK，用于为用户提供信息推送服务。在使用过程中，该SDK会收集：（1）设备参数及系统信息(设备类型、设备型号、系统版本、及相关硬件信息)：用于识别用户的设备类型、设备型号、系统版本等，确保消息准确下发；（2）设备标识符（IMEI、IDFA、Android ID、GID、MAC、OAID、VAID、AAID、IMSI、MEID、UAID、SN、ICCID、SIM信息）：用于识别唯一用户，保证推送的精准送达及推送信息的准确统计；（3）网络信息(IP 地址、WiFi 信息、基站信息、DNS地址、DHCP地址、SSID、BSSID)与位置信息（经纬度）：用于优化SDK与推送服务器的网络连接请求，保证服务的稳定性和连续性，同时实现区域推送功能；（4）推送日志信息：以便开发者查询使用推送服务记录，了解推送信息送达的情况，调整推送策略。\n"
                        + "4.本应用集成的微信开放平台SDK会获取您手机中的应用安装列表，此行为仅仅是为了判断您手机中是否安装了微信APP，以方便在您使用微信支付与提现功能时，能够快速拉起微信APP或者及时提示您手机尚未安装微信APP，而不会用于其他用途（例如保持本应用活跃状态或搜集其他APP相关的隐私信息等等）。\n"
                        + "5.本应用集成了腾讯Bugly SDK。该SDK作用为在APP发生运行异常和闪退崩溃等情形时，及时上报异常和崩溃日志，供开发者迅速发现和解决程序中存在的严重问题，保障用户正常的软件使用体验。\n"
                        + "6.本应用在为您提供收入提现等业务过程中，会获取您的姓名和身份信息。此获取行为仅用于对您的真实身份进行实名验证。我们会对您的个人信息进行严格保密，坚决维护您的个人信息安全和合法权益。\n"
                        + "7.本应用为持续向您提供优质服务，需要长期收集应用运行过程中的数据和日志以及部分设备信息，用于修复产品技术漏洞和缺陷，以及迭代和优化产品功能。此类信息不涉及个人敏感信息，且仅用于定期上报以支持技术开发。\n"
                        + "8.本应用仅在您需要使用相关功能并且明示授权后才会调用相册，摄像头，麦克风等敏感权限。您可以在应用询问时拒接授权，且拒绝后不会影响您继续正常打开和使用本应用。\n"
                        + "9.您可以随时在\"设置\"中查看、变更、删除您存储在本应用中的个人数据和个人信息，并管理您的授权。\n"
                        + "10.您可以阅读《用户服务协议》与《隐私政策》了解更详细的信息。如您同意，请点击\"同意\"开始使用本应用并接受我们的服务。";
        // Span offsets are found by searching for fixed phrases, so changing the wording here
        // means changing the search strings as well. If a phrase is missing, indexOf returns -1
        // and setSpan throws.
        int protectTipStart1 = tempContent.indexOf("1.本应用");
        // The 20 added here is the character length of the searched phrase, so the bold span ends
        // just after its closing full stop. Any edit to that phrase must update this number.
        int protectTipTail1 = tempContent.indexOf("但这不会影响您继续正常打开和使用本应用。") + 20;
        int protectTipStart2 = tempContent.indexOf("6.本应用");
        // Works the same way as above: 18 is the length of the searched phrase, so the bold range
        // runs from the start of item 6 to the end of that sentence.
        int protectTipTail2 = tempContent.indexOf("坚决维护您的个人信息安全和合法权益。") + 18;
        int head_agreement_start = tempContent.indexOf("《用户服务协议》");
        // The first line and the last numbered item each name the agreement. indexOf finds the
        // first mention and lastIndexOf finds the second, giving two separate links. With only one
        // mention, both spans would cover the same range.
        int tail_agreement_start = tempContent.lastIndexOf("《用户服务协议》");
        int head_privacy_protection_start = tempContent.indexOf("《隐私政策》");
        int tail_privacy_protection_start = tempContent.lastIndexOf("《隐私政策》");
        mPrivacyContent = new SpannableString(tempContent);
        // Uses exclusive-exclusive flags, so text inserted at either edge later would not become
        // bold; the string is immutable here anyway.
        mPrivacyContent.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), protectTipStart1, protectTipTail1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPrivacyContent.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), protectTipStart2, protectTipTail2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The link opens the agreement screen. The Intent is built with the application context,
        // but the activity launches it.
        mPrivacyContent.setSpan(new ClickableSpan() {
            public void onClick(View widget) {
                Intent intent = new Intent(IApplication.getInstance(), ContractTermsActivity.class);
                mActivity.startActivity(intent);
            }

            public void updateDrawState(TextPaint ds) {
                // Colour, no underline and fake bold are reapplied on every draw, so all four
                // links look the same whatever the text view's own style is.
                ds.setColor(mActivity.getResources().getColor(R.color.theme_2));
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }
        }, head_agreement_start, head_agreement_start + "《用户服务协议》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPrivacyContent.setSpan(new ClickableSpan() {
            public void onClick(View widget) {
                Intent intent = new Intent(IApplication.getInstance(), ContractTermsActivity.class);
                mActivity.startActivity(intent);
            }

            public void updateDrawState(TextPaint ds) {
                ds.setColor(mActivity.getResources().getColor(R.color.theme_2));
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }
        }, tail_agreement_start, tail_agreement_start + "《用户服务协议》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The two privacy-policy spans copy the agreement spans but open PrivacyPolicyActivity
        // instead.
        mPrivacyContent.setSpan(new ClickableSpan() {
            public void onClick(View widget) {
                Intent intent = new Intent(IApplication.getInstance(), PrivacyPolicyActivity.class);
                mActivity.startActivity(intent);
            }

            public void updateDrawState(TextPaint ds) {
                ds.setColor(mActivity.getResources().getColor(R.color.theme_2));
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }
        }, head_privacy_protection_start, head_privacy_protection_start + "《隐私政策》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPrivacyContent.setSpan(new ClickableSpan() {
            public void onClick(View widget) {
                Intent intent = new Intent(IApplication.getInstance(), PrivacyPolicyActivity.class);
                mActivity.startActivity(intent);
            }

            public void updateDrawState(TextPaint ds) {
                ds.setColor(mActivity.getResources().getColor(R.color.theme_2));
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }
        }, tail_privacy_protection_start, tail_privacy_protection_start + "《隐私政策》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void initView() {
        // Inflated with no parent, because the PopupWindow supplies the container later in show().
        mPopupView = LayoutInflater.from(mActivity).inflate(R.layout.pop_privacy, null);
        mRootRl = mPopupView.findViewById(R.id.root_rl);
        // The alpha is on a 0–255 scale, so 100 leaves the root background partly see-through over
        // the activity.
        mRootRl.getBackground().setAlpha(100); // 自定义背景透明度
        mPrivacyContentTv = mPopupView.findViewById(R.id.privacy_content_tv);
        mPrivacyContentTv.setText(mPrivacyContent);
        // ClickableSpan receives taps only when the TextView uses a link movement method; without
        // this line the four links would do nothing.
        mPrivacyContentTv.setMovementMethod(LinkMovementMethod.getInstance());
        mCancelBtn = mPopupView.findViewById(R.id.cancel_btn);
        // Cancel does not dismiss the window, so closing it or leaving the app is up to the
        // listener.
        mCancelBtn.setOnClickListener(v -> {
            if (null != mOnPrivacyConfirmListener)
                mOnPrivacyConfirmListener.onCancel();
        });
        mConfirmBtn = mPopupView.findViewById(R.id.confirm_btn);
        mConfirmBtn.setOnClickListener(v -> {
            // The installation flag is written before dismiss(), so it is saved even when the
            // window was not showing and onConfirm is then skipped.
            LocalDataProvider.getInstance().updateFirstInstallation();
            if (dismiss()) {
                if (null != mOnPrivacyConfirmListener)
                    mOnPrivacyConfirmListener.onConfirm();
            }
        });
    }

    public void show() {
        // Returns at once when the window is already visible, so repeated calls do not try to show
        // it a second time.
        if (null != mPopupWindow && mPopupWindow.isShowing()) return;
        if (null == mPopupWindow) {
            // Created lazily on the first show and configured once. Later calls only run
            // showAtLocation again with the same content view.
            mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setContentView(mPopupView); // 设置弹出窗体的View
            mPopupWindow.setClippingEnabled(false);
            mPopupWindow.setFocusable(true); // 设置弹出窗体可获取焦点
            mPopupWindow.setTouchable(true); // 设置弹出窗体可触摸
            mPopupWindow.setOutsideTouchable(true); // 设置弹出窗体外部可触摸
            mPopupWindow.setAnimationStyle(R.style.anim_center_in_and_out); // 设置弹出窗体的进出场动画
        }
        // Centred on the activity's decor view, so the activity window must already be attached
        // when show() is called.
        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Returns true only if a visible window was actually closed. The confirm handler relies on
     * this to fire onConfirm once per visible showing.
     */
    public boolean dismiss() {
        if (null != mPopupWindow && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            return true;
        }
        return false;
    }

    public void setOnPrivacyConfirmListener(IOnPrivacyConfirmListener listener) {
        mOnPrivacyConfirmListener = listener;
    }

    /**
     * Callbacks for the two buttons: onCancel on every cancel tap, onConfirm only after a
     * successful dismiss.
     */
    public interface IOnPrivacyConfirmListener {
        public void onCancel();

        public void onConfirm();
    }

}
