/*
 * Lets a logged-in user edit their nickname and send it to the server through UserProvider.
 * initView fills the input with the saved nickname. The title-bar confirm button calls
 * onSubmitClick, which hides the keyboard, sends a user who is not logged in to number auth,
 * checks the nickname and asks for confirmation before making the request. The inherited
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

public class ModifyNicknameActivity extends IActivity {
    private PhoneLoginReceiver mPhoneLoginReceiver;
    private CustomTitleBar mCustomTitleBar;
    private InputContentLayout mInputContentLayout;
    private PopLoadingWindow mPopLoadingWindow;
    private UserProvider mUserProvider;

    public ModifyNicknameActivity() {
        mUserProvider = UserProvider.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nickname);
        // If the base class marks the activity as recycled, setup ends here with no receiver and
        // no views; onDestroy checks the same flag.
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
        mCustomTitleBar.setTitle("修改昵称");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            onSubmitClick(true);
        });
        // The confirm label tracks login state ("提交" or "登录后提交"); onPhoneLogin calls this again
        // after login.
        displayCustomBarTitleConfirmText();

        mInputContentLayout = findViewById(R.id.input_content_layout);
        mInputContentLayout.setMaxWordsNumber(12);
        mInputContentLayout.setContentHint("输入昵称");
        // Prefills the saved nickname, the same value onSubmitClick uses to skip an unchanged
        // submission.
        mInputContentLayout.initContent(getSelf().getInfo().nickname);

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
     * needCheckContentChanged is true from the title-bar button and false from onPhoneLogin.
     * Example: saved "Tom", input "Tom": the button press only finishes, but the post-login call
     * still goes on to confirmation.
     */
    public void onSubmitClick(boolean needCheckContentChanged) {
        InputUtil.hideSoftInput(this, mInputContentLayout.getInputEdt(), null);

        if(!getSelf().isLogged()) {
            // A user who is not logged in goes to number auth after 200 ms and nothing is
            // submitted; the typed nickname stays for the resubmit after login.
            BackgroundTasks.getInstance().postDelayed(this::startNumberAuth, 200);
            return;
        }

        // The flag becomes true only after the user confirms, so this drops taps during a request,
        // not while the dialog is open.
        if(mNetworkLoading) {
            return;
        }
        String nickname = mInputContentLayout.getInputContent();

        // Empty or null input gets a toast and stops here, so the equals call below never sees
        // null.
        if(TextUtils.isEmpty(nickname)) {
            ToastUtil.toastShortMessage("昵称不能为空");
            return;
        }
        if(needCheckContentChanged && nickname.equals(getSelf().getInfo().nickname)) {
            finish();
            return;
        }

        // The dialog opens 200 ms after the keyboard hide was requested, and the request starts
        // only if the user confirms.
        BackgroundTasks.getInstance().postDelayed(() -> {
            mPopActionDialog.show("确定提交修改后的昵称吗？", "提交", getResources().getColor(R.color.theme_2), () -> {
                mNetworkLoading = true;
                mPopLoadingWindow.displayLoadingText("正在提交");
                mPopLoadingWindow.startLoading();
                mPopLoadingWindow.show();

                mUserProvider.modifyNickname(this, nickname, new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject res) throws Exception {
                        mNetworkLoading = false;
                        mPopLoadingWindow.dismiss();
                        mPopLoadingWindow.endLoading();

                        // RESULT_OK signals to the launching screen that the nickname changed.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(int errCode, String msg) {
                        mNetworkLoading = false;
                        // The failure text shows for 100 ms, then the window closes; the nickname
                        // stays in the input for a retry.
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
     * If updateContent is true, reloads the saved nickname, then refreshes the label. After 500 ms
     * it resubmits only if IActivityManager still reports this activity as current.
     */
    public void onPhoneLogin(boolean updateContent) {
        if(updateContent) {
            mInputContentLayout.initContent(getSelf().getInfo().nickname);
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
        // This path never registered the receiver, and unregisterReceiver throws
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
        // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU) on and blocks broadcasts from other
        // apps; older versions use the two-argument overload.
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
