/*
 * Holds the steps that the finance and WeChat callback tests share. confirm waits for the newest
 * popup window to show its question, reads the question, then presses confirm. The text overloads
 * read a TextView by id. wechatAnswers packs a WeChat response into the message form that the
 * WeChat SDK sends to one of the app's wxapi activities.
 */
package com.fenlavik.qaapp.user.finance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;


import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.RuntimeEnvironment;

/** Steps the finance and WeChat callback tests share. */
public final class Wallet {

    private Wallet() {
    }

    /** Presses the confirm button of the app's confirmation popup once it shows; returns its question. */
    public static String confirm() {
        // getLatestPopupWindow can return an older popup, so the wait also requires the window to
        // be showing and to contain a title view.
        AppHost.await("confirmation", () -> popup() != null && popup().isShowing()
                && popup().getContentView().findViewById(R.id.title_hint_tv) != null);
        // The question is read before the click, because confirming may dismiss the popup.
        String question = text(popup().getContentView(), R.id.title_hint_tv);
        AppHost.click(popup().getContentView().findViewById(R.id.confirm_btn));
        return question;
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    public static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView and NullPointerException if it is
        // missing under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** WeChat answering the app: its SDK's message to one of the app's wxapi activities. */
    public static void wechatAnswers(String activityClass, BaseResp resp) {
        Bundle bundle = new Bundle();
        // Writes the response fields into the bundle, where the receiving activity reads them
        // back.
        resp.toBundle(bundle);
        // The receiving side checks this token key before it accepts the message.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = activityClass;
        // The sendresp content marks the message as a response rather than a request.
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
    }
}
