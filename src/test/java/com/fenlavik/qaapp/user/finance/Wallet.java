package com.fenlavik.qaapp.user.finance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.account.sms.SmsLoginActivity;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.user.home.info.MainHomeFragment;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.RuntimeEnvironment;

/** Steps the finance and WeChat callback tests share. */
public final class Wallet {

    private Wallet() {
    }

    /** The Home tab's view ("我的"). */
    public static View home(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.navigation_tl)).getTabAt(4).select();
        AppHost.settle(300);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainHomeFragment) return f.getView();
        }
        throw new AssertionError("no Home tab");
    }

    /** Starts the app and signs in by SMS from the Home tab; returns the Home tab's view. */
    public static View login(String phone) throws Exception {
        MainActivity main = AppHost.launch();
        View home = home(main);
        AppHost.click(home.findViewById(R.id.name_tv));
        SmsLoginActivity sms = AppHost.next(SmsLoginActivity.class);
        ((EditText) sms.findViewById(R.id.input_phone_layout).findViewById(R.id.number_text)).setText(phone);
        int asked = AppHost.server.hits("/user/request_sms_code");
        AppHost.click(sms.findViewById(R.id.input_sms_layout).findViewById(R.id.sms_tv));
        AppHost.await("SMS code", () -> AppHost.server.hits("/user/request_sms_code") > asked);
        ((EditText) sms.findViewById(R.id.input_sms_layout).findViewById(R.id.number_text)).setText(AppHost.server.smsCodeFor(phone));
        AppHost.click(sms.findViewById(R.id.privacy_iv));
        AppHost.click(sms.findViewById(R.id.next_move_layout).findViewById(R.id.next_rl));
        AppHost.await("login", () -> sms.isFinishing() && UserProvider.getInstance().getSelfUser().getAccount().logged);
        AppHost.settle(500);
        return home;
    }

    /** Presses the confirm button of the app's confirmation popup once it shows; returns its question. */
    public static String confirm() {
        AppHost.await("confirmation", () -> popup() != null && popup().isShowing()
                && popup().getContentView().findViewById(R.id.title_hint_tv) != null);
        String question = text(popup().getContentView(), R.id.title_hint_tv);
        AppHost.click(popup().getContentView().findViewById(R.id.confirm_btn));
        return question;
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** WeChat answering the app: its SDK's message to one of the app's wxapi activities. */
    public static void wechatAnswers(String activityClass, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = activityClass;
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
    }
}
