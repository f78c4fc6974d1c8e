/*
 * Shows three gender options built in code and submits the chosen one to the server through
 * UserProvider after a confirmation dialog. mCurrentGender starts from the profile, changes on
 * option taps and is read when the dialog is accepted. A logged-out user is sent to number auth
 * instead, and mSubmitting blocks a second request until a callback clears it. A
 * PhoneLoginReceiver lives from onCreate to onDestroy, and onPhoneLogin only shows a toast.
 */
package com.fenlavik.qaapp.user.home.modify;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.broadcast.PhoneLoginReceiver;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.pop.PopNumberAuthWindow;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.user.home.view.GenderOptionLayout;
import com.fenlavik.qaapp.utils.ToastUtil;

import org.json.JSONObject;

public class ModifyGenderActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;
    private LinearLayout mOptionLl;
    private PopNumberAuthWindow mPopNumberAuthWindow;
    private PhoneLoginReceiver mPhoneLoginReceiver;

    private UserProvider mUserProvider = UserProvider.getInstance();
    private int mCurrentGender;
    private boolean mSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_gender);
        // Recycled instances skip setup, including receiver registration; onDestroy tests the same
        // flag before unregistering.
        if(mFinishUponRecycled) return;
        registerPhoneLoginReceiver();
        mCurrentGender = getSelf().getInfo().gender;
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("修改性别");
        mCustomTitleBar.setConfirmText("提交");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            boolean authenticated = getSelf().isLogged();
            if(!authenticated) {
                startNumberAuth();
                return;
            }
            // Checked after the login test, so taps during an in-flight request do nothing and the
            // dialog is not shown again.
            if(mSubmitting) return;
            mPopActionDialog.show("确定提交修改后的性别信息吗？", "提交",
                    getResources().getColor(R.color.theme_2),
                    ()-> {
                        mSubmitting = true;
                        // The number-auth window is shown for the duration of the request and
                        // dismissed in both callbacks.
                        mPopNumberAuthWindow.show();
                        // Sends whatever mCurrentGender holds when the dialog is accepted, not
                        // when it was shown.
                        mUserProvider.modifyGender(ModifyGenderActivity.this, mCurrentGender, new IHttpCallBack() {
                            @Override
                            public void onSuccess(JSONObject response) throws Exception {
                                mSubmitting = false;
                                mPopNumberAuthWindow.dismiss();
                                ToastUtil.toastShortMessage("修改成功");
                                finish();
                            }

                            @Override
                            public void onError(int code, String message) {
                                mSubmitting = false;
                                mPopNumberAuthWindow.dismiss();
                                // On failure the screen stays open with the last selection kept,
                                // so the user can submit again.
                                ToastUtil.toastShortMessage("修改失败");
                            }
                        });
                    });
        });

        mOptionLl = findViewById(R.id.option_ll);
        // 1 = male, 0 = female, -1 = not disclosed
        addGenderOptionLayout(1, "男", mCurrentGender == 1);
        addGenderOptionLayout(0, "女", mCurrentGender == 0);
        // Any stored value other than 1 or 0, say 2, hooks this option, but mCurrentGender keeps 2
        // until the user taps an option.
        addGenderOptionLayout(-1, "不公布", mCurrentGender != 1 && mCurrentGender != 0);

        mPopNumberAuthWindow = new PopNumberAuthWindow(this);
    }

    /**
     * Each tap stores the tapped gender and re-marks every child of mOptionLl by comparing
     * genders, so with values 1, 0 and -1 exactly one ends hooked. The cast requires mOptionLl to
     * hold only GenderOptionLayout views.
     */
    private void addGenderOptionLayout(int gender, String genderText, boolean hooked) {
        GenderOptionLayout optionLayout = new GenderOptionLayout(this);
        optionLayout.setOnGenderOptionLayoutClickListener((selectedGender, selectedText) -> {
            mCurrentGender = selectedGender;
            for(int i=0; i<mOptionLl.getChildCount(); i++) {
                GenderOptionLayout child = (GenderOptionLayout) mOptionLl.getChildAt(i);
                child.setHooked(child.getGender() == mCurrentGender);
            }
        });
        optionLayout.setGender(gender, genderText, hooked);
        mOptionLl.addView(optionLayout);
    }

    public void onPhoneLogin() {
        ToastUtil.toastShortMessage("登录成功");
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
        // broadcasts out; older versions use the two-argument call.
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
