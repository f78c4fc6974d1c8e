/*
 * Lets a logged-in user edit the profile city in a text box and submit it to the server through
 * UserProvider after a confirmation dialog. The title bar's confirm button runs onSubmitClick,
 * which sends a logged-out user to number auth instead. onPhoneLogin refreshes the text and
 * retries the submit. A PhoneLoginReceiver for the PhoneLogin action is registered in onCreate and
 * removed in onDestroy. The inherited mNetworkLoading flag blocks a second request while one runs,
 * and success returns RESULT_OK and finishes.
 */
package com.fenlavik.qaapp.user.home.modify;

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

public class ModifyCityActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;
    private InputContentLayout mInputContentLayout;
    private PopLoadingWindow mPopLoadingWindow;
    private PhoneLoginReceiver mPhoneLoginReceiver;

    private UserProvider mUserProvider = UserProvider.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_city);
        // When the base class marks this instance as recycled, setup stops here, so no receiver is
        // registered; onDestroy tests the same flag so it never unregisters one that was not
        // registered.
        if(mFinishUponRecycled) return;
        registerPhoneLoginReceiver();
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("修改城市信息");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        mCustomTitleBar.setOnConfirmClickListener(() -> onSubmitClick(true));
        displayCustomBarTitleConfirmText();

        mInputContentLayout = findViewById(R.id.input_content_layout);
        mInputContentLayout.setMaxWordsNumber(30);
        mInputContentLayout.setContentHint("输入城市信息");
        // Prefills the profile's current city; onSubmitClick compares the edited text with this
        // same value to detect no change.
        mInputContentLayout.initContent(getSelf().getInfo().city);

        mPopLoadingWindow = new PopLoadingWindow(this);
    }

    /**
     * Called from initView and again from onPhoneLogin, so the confirm label follows the account's
     * logged flag.
     */
    private void displayCustomBarTitleConfirmText() {
        if(getSelf().getAccount().logged) {
            mCustomTitleBar.setConfirmText("提交");
        }else {
            mCustomTitleBar.setConfirmText("登录后提交");
        }
    }

    public void onSubmitClick(boolean tryToAuthPhone) {
        InputUtil.hideSoftInput(this, mInputContentLayout.getInputEdt(), null);
        if(!getSelf().isLogged()) {
            // A logged-out user gets number auth 200 ms later instead of a submit; the keyboard
            // was already hidden above.
            BackgroundTasks.getInstance().postDelayed(this::startNumberAuth, 200);
            return;
        }
        if(mNetworkLoading) return;
        String address = mInputContentLayout.getInputContent();
        if(TextUtils.isEmpty(address)) {
            ToastUtil.toastShortMessage("城市信息不能为空");
            return;
        }
        // With tryToAuthPhone true, from a confirm tap, an unchanged city just closes the screen.
        // The retry from onPhoneLogin passes false, so there an unchanged city still goes on to
        // the dialog.
        if(tryToAuthPhone && address.equals(getSelf().getInfo().city)) {
            finish();
            return;
        }
        // The address was captured above, so anything typed during the 200 ms delay or while the
        // dialog is open is not sent.
        BackgroundTasks.getInstance().postDelayed(() -> {
            mPopActionDialog.show("确定提交修改后的城市信息吗？", "提交",
                    getResources().getColor(R.color.theme_2),
                    () -> {
                        // Set before the request so further confirm taps stop at the
                        // mNetworkLoading check until a callback clears it.
                        mNetworkLoading = true;
                        mPopLoadingWindow.displayLoadingText("正在提交");
                        mPopLoadingWindow.startLoading();
                        mPopLoadingWindow.show();
                        mUserProvider.modifyCity(this, address, new IHttpCallBack() {
                            @Override
                            public void onSuccess(JSONObject response) throws Exception {
                                mNetworkLoading = false;
                                mPopLoadingWindow.dismiss();
                                mPopLoadingWindow.endLoading();
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onError(int code, String message) {
                                mNetworkLoading = false;
                                // On failure the window briefly shows the failure text and is
                                // dismissed after 100 ms; the screen stays open so the user can
                                // submit again.
                                mPopLoadingWindow.endLoading();
                                mPopLoadingWindow.displayLoadingText("提交失败");
                                BackgroundTasks.getInstance().postDelayed(() -> {
                                    mPopLoadingWindow.dismiss();
                                }, 100);
                            }
                        });
                    });
        }, 200);
    }

    public void onPhoneLogin(boolean logged) {
        if(logged) {
            mInputContentLayout.initContent(getSelf().getInfo().city);
        }
        displayCustomBarTitleConfirmText();
        BackgroundTasks.getInstance().postDelayed(() -> {
            // The retry runs only if this activity is still the current one 500 ms later, so a
            // login finishing behind another screen does not open the dialog here.
            if(IActivityManager.getInstance().getCurrentActivity() == this) {
                onSubmitClick(false);
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        if(mFinishUponRecycled) {
            super.onDestroy();
            return;
        }
        unregisterPhoneLoginReceiver();
        super.onDestroy();
    }

    private void registerPhoneLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("PhoneLogin");
        mPhoneLoginReceiver = new PhoneLoginReceiver();
        // Context.RECEIVER_NOT_EXPORTED exists from Android 13 (TIRAMISU) and keeps other apps'
        // broadcasts from this receiver; older versions use the two-argument call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPhoneLoginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(mPhoneLoginReceiver, filter);
        }
    }

    private void unregisterPhoneLoginReceiver() {
        unregisterReceiver(mPhoneLoginReceiver);
    }
}
