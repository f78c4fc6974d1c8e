/*
 * Fetches the list of grades from the server when the window gains focus, shows each as a tappable
 * option, and submits the chosen grade through UserProvider after a confirmation dialog. The main
 * layout stays hidden and a loading view animates until the list arrives. mCurrentGrade starts
 * from the profile, changes on option taps and is read when the dialog is accepted; mSubmitting
 * blocks a second submit. A logged-out user is sent to number auth, and a PhoneLoginReceiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.fenlavik.qaapp.user.home.modify;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.broadcast.PhoneLoginReceiver;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.common.view.pop.PopNumberAuthWindow;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.user.home.view.GradeOptionLayout;
import com.fenlavik.qaapp.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyGradeActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;
    private CollideLoadingView mLoadLv;
    private LinearLayout mMainLl;
    private LinearLayout mOptionLl;
    private PhoneLoginReceiver mPhoneLoginReceiver;

    private PopNumberAuthWindow mPopNumberAuthWindow;

    private UserProvider mUserProvider = UserProvider.getInstance();

    /**
     * Replaced in onCreate by the profile grade, which may be empty or null; the confirm handler
     * rejects both through TextUtils.isEmpty.
     */
    private String mCurrentGrade = "";
    private boolean mSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_grade);
        // Recycled instances skip setup, including receiver registration; onDestroy tests the same
        // flag before unregistering.
        if(mFinishUponRecycled) return;
        registerPhoneLoginReceiver();
        mCurrentGrade = getSelf().getInfo().grade;
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("修改年级");
        mCustomTitleBar.setConfirmText("提交");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            boolean authenticated = getSelf().isLogged();
            if(!authenticated) {
                startNumberAuth();
                return;
            }
            if(mSubmitting) return;
            if(TextUtils.isEmpty(mCurrentGrade)) {
                ToastUtil.toastShortMessage("未选择年级");
                return;
            }
            mPopActionDialog.show("确定提交修改后的年级信息吗？", "提交",
                    getResources().getColor(R.color.theme_2),
                    ()-> {
                        mSubmitting = true;
                        mPopNumberAuthWindow.show();
                        // Sends mCurrentGrade as it is when the dialog is accepted.
                        mUserProvider.modifyGrade(ModifyGradeActivity.this, mCurrentGrade, new IHttpCallBack() {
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
                                ToastUtil.toastShortMessage("修改失败");
                            }
                        });
                    });
        });

        mMainLl = findViewById(R.id.main_ll);
        // Hidden until getGrades succeeds in onWindowFocusChanged, after all options have been
        // added in one pass.
        mMainLl.setVisibility(View.GONE);

        mOptionLl = findViewById(R.id.option_ll);

        mLoadLv = findViewById(R.id.load_lv);

        mPopNumberAuthWindow = new PopNumberAuthWindow(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fetches only when focus arrives while mEnter is set. Clearing mEnter right after
        // starting the request stops later focus changes from fetching again and appending
        // duplicate options.
        if(hasFocus && mEnter) {
            startGetGrades();
            mUserProvider.getGrades(this, new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject response) throws Exception {
                    JSONArray jsonArray = response.getJSONArray("grades");
                    // Adds one option per string in the response's grades array, in array order;
                    // the one equal to mCurrentGrade starts hooked. A profile grade absent from
                    // the list leaves none hooked, though mCurrentGrade keeps it.
                    for(int i=0; i<jsonArray.length(); i++) {
                        String grade = jsonArray.getString(i);
                        addGradeOptionLayout(grade, grade.equals(mCurrentGrade));
                    }
                    mMainLl.setVisibility(View.VISIBLE);
                    endGetGrades();
                }

                @Override
                public void onError(int code, String message) {
                    // On failure only the loader is removed; mMainLl stays hidden, and nothing
                    // fetches again unless mEnter is set again.
                    endGetGrades();
                }
            });
            mEnter = false;
        }
    }

    /**
     * A tap stores the grade and re-marks every child by string equality, so one option ends
     * hooked as long as the server's grades are distinct. The cast requires mOptionLl to hold only
     * GradeOptionLayout views.
     */
    private void addGradeOptionLayout(String grade, boolean hooked) {
        GradeOptionLayout optionLayout = new GradeOptionLayout(this);
        optionLayout.setOnGradeOptionLayoutClickListener((selectedGrade)->{
            mCurrentGrade = selectedGrade;
            for(int i=0; i<mOptionLl.getChildCount(); i++) {
                GradeOptionLayout child = (GradeOptionLayout) mOptionLl.getChildAt(i);
                child.setHooked(child.getGrade().equals(mCurrentGrade));
            }
        });
        optionLayout.setGrade(grade, hooked);
        mOptionLl.addView(optionLayout);
    }

    /**
     * Paired with endGetGrades, which both fetch callbacks call, so the base network-loading flag
     * and the loading animation switch together.
     */
    private void startGetGrades() {
        setNetworkLoading(true);
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
    }

    private void endGetGrades() {
        setNetworkLoading(false);
        mLoadLv.setVisibility(View.GONE);
        mLoadLv.stopAnimate();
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
