/*
 * Lets the user edit the school field of their profile and send it to the server. initView fills a
 * 50-word input with the cached school, and the title bar's confirm button runs onSubmitClick.
 * onSubmitClick hides the keyboard, sends signed-out users to phone-number sign-in, checks the
 * text, asks for confirmation and then calls UserProvider.modifySchool while a loading window is
 * shown. A "PhoneLogin" receiver is registered in onCreate and unregistered in onDestroy.
 * onPhoneLogin refreshes the input and the confirm label, then retries the submit without the
 * unchanged-text check.
 */
package com.fenlavik.qaapp.user.home.modify;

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
import com.fenlavik.qaapp.common.view.pop.PopActionDialog;
import com.fenlavik.qaapp.common.view.pop.PopLoadingWindow;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;

import org.json.JSONObject;

public class ModifySchoolActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;
    private InputContentLayout mInputContentLayout;
    private PopLoadingWindow mPopLoadingWindow;
    /**
     * Shared singleton that performs the school update request.
     */
    private UserProvider mUserProvider = UserProvider.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_school);
        // When the base class sets mFinishUponRecycled, setup stops here, so the receiver is never
        // registered; onDestroy checks the same flag so it only unregisters what was registered.
        if (mFinishUponRecycled) {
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
        mCustomTitleBar.setTitle("修改学校信息");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        // Passes true so that confirming text equal to the stored school just closes the screen
        // without a request.
        mCustomTitleBar.setOnConfirmClickListener(() -> onSubmitClick(true));
        displayCustomBarTitleConfirmText();
        mInputContentLayout = findViewById(R.id.input_content_layout);
        mInputContentLayout.setMaxWordsNumber(50);
        mInputContentLayout.setContentHint("输入学校信息，可以不写具体学校名称，以学校类别（例如Top2，C9，华五，985，211，双一流，一本，二本，三本，专科等）代替");
        // Starts from the school cached in the local profile, so the no-change comparison in
        // onSubmitClick is made against this same value.
        mInputContentLayout.initContent(getSelf().getInfo().school);
        mPopLoadingWindow = new PopLoadingWindow(this);
    }

    /**
     * Label depends on account.logged; it is called again from onPhoneLogin so the label follows a
     * sign-in made while this screen is open.
     */
    private void displayCustomBarTitleConfirmText() {
        if (getSelf().getAccount().logged) {
            mCustomTitleBar.setConfirmText("提交");
        } else {
            mCustomTitleBar.setConfirmText("登录后提交");
        }
    }

    /**
     * checkDiff true means unchanged text only finishes; onPhoneLogin passes false so a
     * just-signed-in user still reaches the confirmation dialog.
     */
    public void onSubmitClick(boolean checkDiff) {
        InputUtil.hideSoftInput(this, mInputContentLayout.getInputEdt(), null);
        if (!getSelf().isLogged()) {
            // Sign-in is started 200 ms after the keyboard hide call, and no result is set, so the
            // screen stays open.
            BackgroundTasks.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startNumberAuth();
                }
            }, 200);
            return;
        }
        // mNetworkLoading is set only in the confirm listener and cleared in both callbacks, so a
        // second tap during a request does nothing.
        if (mNetworkLoading) return;
        String text = mInputContentLayout.getInputContent();
        // Null or empty input is rejected with a toast; nothing is sent.
        if (TextUtils.isEmpty(text)) {
            ToastUtil.toastShortMessage("学校信息不能为空");
            return;
        }
        // Nothing changed: just close without submitting
        if (checkDiff) {
            if (text.equals(getSelf().getInfo().school)) {
                finish();
                return;
            }
        }
        // The dialog is posted 200 ms later, and text is captured at tap time, so edits made
        // afterwards are not submitted.
        BackgroundTasks.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPopActionDialog.show("确定提交修改后的学校信息吗？", "提交", getResources().getColor(R.color.theme_2),
                        new PopActionDialog.IOnConfirmClickListener() {
                            @Override
                            public void onConfirmClick() {
                                mNetworkLoading = true;
                                mPopLoadingWindow.displayLoadingText("正在提交");
                                mPopLoadingWindow.startLoading();
                                mPopLoadingWindow.show();
                                mUserProvider.modifySchool(ModifySchoolActivity.this, text, new IHttpCallBack() {
                                    @Override
                                    public void onSuccess(JSONObject response) throws Exception {
                                        mNetworkLoading = false;
                                        mPopLoadingWindow.dismiss();
                                        mPopLoadingWindow.endLoading();
                                        setResult(RESULT_OK);
                                        finish();
                                    }

                                    @Override
                                    public void onError(int code, String error) {
                                        mNetworkLoading = false;
                                        mPopLoadingWindow.endLoading();
                                        mPopLoadingWindow.displayLoadingText("提交失败");
                                        BackgroundTasks.getInstance().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mPopLoadingWindow.dismiss();
                                            }
                                        }, 100);
                                    }
                                });
                            }
                        });
            }
        }, 200);
    }

    /**
     * A successful sign-in reloads the school from the fresh profile. 500 ms later the submit is
     * retried only if this activity is still the one IActivityManager reports as current.
     */
    public void onPhoneLogin(boolean success) {
        if (success) {
            mInputContentLayout.initContent(getSelf().getInfo().school);
        }
        displayCustomBarTitleConfirmText();
        BackgroundTasks.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (IActivityManager.getInstance().getCurrentActivity() == ModifySchoolActivity.this) {
                    onSubmitClick(false);
                }
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }
        unregisterPhoneLoginReceiver();
        super.onDestroy();
    }

    private PhoneLoginReceiver mPhoneLoginReceiver;

    private void registerPhoneLoginReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PhoneLogin");
        mPhoneLoginReceiver = new PhoneLoginReceiver();
        // From API 33 on, the flags overload is used with the value noted below; older versions
        // use the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            // 4 = Context.RECEIVER_NOT_EXPORTED
            registerReceiver(mPhoneLoginReceiver, intentFilter, 4);
        } else {
            registerReceiver(mPhoneLoginReceiver, intentFilter);
        }
    }

    /**
     * Paired with registerPhoneLoginReceiver in onCreate; it runs only on the path where
     * registration happened.
     */
    private void unregisterPhoneLoginReceiver() {
        unregisterReceiver(mPhoneLoginReceiver);
    }
}
