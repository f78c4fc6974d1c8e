/*
 * Lets a logged-in user edit their profile major and send it to the server through UserProvider.
 * initView fills the input with the saved major. The title-bar confirm button calls onSubmitClick,
 * which hides the keyboard, sends a user who is not logged in to number auth, checks the text and
 * asks for confirmation before making the request. The inherited mNetworkLoading flag blocks
 * repeat submissions while a request runs. A receiver for the "PhoneLogin" action lives from
 * onCreate to onDestroy, and onPhoneLogin refreshes the screen and resubmits without the
 * unchanged-text check.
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

public class ModifyMajorActivity extends IActivity {
    private PhoneLoginReceiver mPhoneLoginReceiver;
    private CustomTitleBar mCustomTitleBar;
    private InputContentLayout mInputContentLayout;
    private PopLoadingWindow mPopLoadingWindow;
    private UserProvider mUserProvider;

    public ModifyMajorActivity() {
        mUserProvider = UserProvider.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_major);
        // For an activity the base class marks as recycled, setup stops here, so no receiver or
        // views are set up; onDestroy repeats this check before unregistering.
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
        mCustomTitleBar.setTitle("修改专业信息");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            onSubmitClick(true);
        });
        // Shows "提交" when logged in and "登录后提交" otherwise; onPhoneLogin calls this again once
        // login completes.
        displayCustomBarTitleConfirmText();

        mInputContentLayout = findViewById(R.id.input_content_layout);
        mInputContentLayout.setMaxWordsNumber(30);
        mInputContentLayout.setContentHint("输入专业信息");
        // The saved major prefills the input and is the value onSubmitClick compares against to
        // skip an unchanged submission.
        mInputContentLayout.initContent(getSelf().getInfo().major);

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
     * Example: saved "Math", input "Math": the button press only finishes, while the post-login
     * call still reaches the confirmation dialog.
     */
    public void onSubmitClick(boolean needCheckContentChanged) {
        InputUtil.hideSoftInput(this, mInputContentLayout.getInputEdt(), null);

        if(!getSelf().isLogged()) {
            // A user who is not logged in is sent to number auth after 200 ms and nothing is
            // submitted; the input keeps the text for the resubmit after login.
            BackgroundTasks.getInstance().postDelayed(this::startNumberAuth, 200);
            return;
        }

        // Set only once the user confirms, so this ignores taps while a request is in flight but
        // not while the dialog is showing.
        if(mNetworkLoading) {
            return;
        }
        String content = mInputContentLayout.getInputContent();

        // Empty or null input gets a toast and stops here, which also keeps the equals call below
        // from running on null.
        if(TextUtils.isEmpty(content)) {
            ToastUtil.toastShortMessage("专业信息不能为空");
            return;
        }
        if(needCheckContentChanged && content.equals(getSelf().getInfo().major)) {
            finish();
            return;
        }

        // The dialog appears 200 ms after the keyboard hide was requested, and the request is sent
        // only if the user confirms.
        BackgroundTasks.getInstance().postDelayed(() -> {
            mPopActionDialog.show("确定提交修改后的专业信息吗？", "提交", getResources().getColor(R.color.theme_2), () -> {
                mNetworkLoading = true;
                mPopLoadingWindow.displayLoadingText("正在提交");
                mPopLoadingWindow.startLoading();
                mPopLoadingWindow.show();

                mUserProvider.modifyMajor(this, content, new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject res) throws Exception {
                        mNetworkLoading = false;
                        mPopLoadingWindow.dismiss();
                        mPopLoadingWindow.endLoading();

                        // RESULT_OK lets the launching screen know the major was updated.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(int errCode, String msg) {
                        mNetworkLoading = false;
                        // The failure text stays for 100 ms before the window closes; the input
                        // still holds the text for a retry.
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
     * When updateContent is true, reloads the saved major, then refreshes the button label. After
     * 500 ms it resubmits only if IActivityManager still reports this activity as current.
     */
    public void onPhoneLogin(boolean updateContent) {
        if(updateContent) {
            mInputContentLayout.initContent(getSelf().getInfo().major);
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
        // The receiver was never registered on this path, and unregisterReceiver throws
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
        // The RECEIVER_NOT_EXPORTED flag exists from API 33 (TIRAMISU) on and keeps broadcasts
        // from other apps out; earlier versions fall back to the two-argument call.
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
