/*
 * Lets a logged-in user edit their profile introduction and send it to the server through
 * UserProvider. initView fills the input with the saved introduction. The title-bar confirm button
 * calls onSubmitClick, which hides the keyboard, sends a user who is not logged in to number auth,
 * checks the text and asks for confirmation before making the request. The inherited
 * mNetworkLoading flag blocks repeat submissions while a request runs. A receiver for the
 * "PhoneLogin" action is registered in onCreate and unregistered in onDestroy, and onPhoneLogin
 * refreshes the screen and resubmits without the unchanged-text check.
 */
package com.fenlavik.qaapp.user.home.modify;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IActivityManager;
import com.fenlavik.qaapp.common.broadcast.PhoneLoginReceiver;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.InputContentLayout;
import com.fenlavik.qaapp.common.view.pop.PopLoadingWindow;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;

import org.json.JSONObject;

public class ModifyIntroductionActivity extends IActivity {
    private PhoneLoginReceiver mPhoneLoginReceiver;
    private CustomTitleBar mCustomTitleBar;
    private InputContentLayout mInputContentLayout;
    private PopLoadingWindow mPopLoadingWindow;
    private UserProvider mUserProvider;

    public ModifyIntroductionActivity() {
        mUserProvider = UserProvider.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_introduction);
        // When the base class marks the activity as recycled, setup stops here, so neither the
        // receiver nor the views are set up; onDestroy repeats this check.
        if(mFinishUponRecycled) {
            return;
        }
        registerPhoneLoginReceiver();
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("修改简介");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            onSubmitClick(true);
        });
        // The label depends on login state ("提交" when logged in, "登录后提交" otherwise); onPhoneLogin
        // calls this again to refresh it.
        displayCustomBarTitleConfirmText();

        mInputContentLayout = findViewById(R.id.input_content_layout);
        mInputContentLayout.setMaxWordsNumber(60);
        mInputContentLayout.setContentHint("输入简介");
        // Prefills the input with the saved introduction, which is also the value onSubmitClick
        // compares against to detect that nothing changed.
        mInputContentLayout.initContent(getSelf().getInfo().introduction);

        mPopLoadingWindow = new PopLoadingWindow(this);
    }

    private void displayCustomBarTitleConfirmText() {
        if(getSelf().getAccount().logged) {
            mCustomTitleBar.setConfirmText("提交");
        }
        else {
            mCustomTitleBar.setConfirmText("登录后提交");
        }
    }

    /**
     * needCheckContentChanged is true from the title-bar button and false when resubmitting after
     * login. Example: saved "abc", input "abc": the button press just finishes, while the
     * post-login call still goes on to the confirmation dialog.
     */
    public void onSubmitClick(boolean needCheckContentChanged) {
        InputUtil.hideSoftInput(this, mInputContentLayout.getInputEdt(), null);

        if(!getSelf().isLogged()) {
            // If the user is not logged in, number auth starts 200 ms later and nothing is
            // submitted; the typed text stays in the input for the post-login resubmit.
            BackgroundTasks.getInstance().postDelayed(this::startNumberAuth, 200);
            return;
        }

        // The flag is set only after the user confirms, so this drops taps while a request is in
        // flight, not while the dialog is open.
        if(mNetworkLoading) {
            return;
        }
        String content = mInputContentLayout.getInputContent();

        // Empty or null input gets a toast and stops here, so the equals call below never runs on
        // null.
        if(TextUtils.isEmpty(content)) {
            ToastUtil.toastShortMessage("简介不能为空");
            return;
        }
        if(needCheckContentChanged && content.equals(getSelf().getInfo().introduction)) {
            finish();
            return;
        }

        // The dialog opens 200 ms after the keyboard hide was requested, and the request is sent
        // only if the user confirms.
        BackgroundTasks.getInstance().postDelayed(() -> {
            mPopActionDialog.show("确定提交修改后的简介吗？", "提交", getResources().getColor(R.color.theme_2), () -> {
                mNetworkLoading = true;
                mPopLoadingWindow.displayLoadingText("正在提交");
                mPopLoadingWindow.startLoading();
                mPopLoadingWindow.show();

                mUserProvider.modifyIntroduction(this, content, new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject res) throws Exception {
                        mNetworkLoading = false;
                        mPopLoadingWindow.dismiss();
                        mPopLoadingWindow.endLoading();

                        // RESULT_OK tells the launching screen that the introduction changed.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(int errCode, String msg) {
                        mNetworkLoading = false;
                        // The failure text shows for 100 ms before the window closes; the input
                        // keeps its text so the user can retry.
                        mPopLoadingWindow.endLoading();
                        mPopLoadingWindow.displayLoadingText("提交失败");
                        BackgroundTasks.getInstance().postDelayed(()->{
                            mPopLoadingWindow.dismiss();
                        }, 100);
                    }
                });
            });
        }, 200);
    }

    /**
     * If updateContent is true, re-reads the introduction, then refreshes the button label. After
     * 500 ms it resubmits only if IActivityManager still reports this activity as current.
     */
    public void onPhoneLogin(boolean updateContent) {
        if(updateContent) {
            mInputContentLayout.initContent(getSelf().getInfo().introduction);
        }
        displayCustomBarTitleConfirmText();
        BackgroundTasks.getInstance().postDelayed(() -> {
            if(IActivityManager.getInstance().getCurrentActivity() == this) {
                onSubmitClick(false);
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        // Recycled instances never registered the receiver, and unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if(mFinishUponRecycled) {
            super.onDestroy();
            return;
        }
        unregisterPhoneLoginReceiver();
        super.onDestroy();
    }

    private void registerPhoneLoginReceiver() {
        IntentFilter phoneLoginBCFilter = new IntentFilter();
        phoneLoginBCFilter.addAction("PhoneLogin");
        mPhoneLoginReceiver = new PhoneLoginReceiver();
        // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU) on and keeps other apps' broadcasts
        // from reaching the receiver; older versions use the two-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPhoneLoginReceiver, phoneLoginBCFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else{
            registerReceiver(mPhoneLoginReceiver, phoneLoginBCFilter);
        }
    }

    private void unregisterPhoneLoginReceiver() {
        unregisterReceiver(mPhoneLoginReceiver);
    }
}
