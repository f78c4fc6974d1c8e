/*
 * On its first window focus the screen shows a loading animation, fetches the offered statuses and
 * builds one tappable row per entry, ticking the row whose value equals the user's stored status.
 * mCurrentStatus is the shared state: onCreate seeds it, row taps overwrite it, and the title
 * bar's confirm button sends whatever it holds. A successful submit closes the screen, while a
 * failed one leaves it open for another try.
 */
package com.fenlavik.qaapp.user.status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for setting the current status (idle / busy / resting, see User.STATUS_*) from the list
 * the server offers. UserProvider.modifyCurrentStatus stores the new status and broadcasts
 * "SelfInfoModified" (type 10).
 */
public class ModifyStatusActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;
    private CollideLoadingView mLoadLv;
    private LinearLayout mMainLl;
    private LinearLayout mOptionLl;

    private UserProvider mUserProvider = UserProvider.getInstance();

    /**
     * This is the status value to submit. It starts as the stored one, so submitting without
     * tapping a row resends the unchanged status.
     */
    private int mCurrentStatus;
    /**
     * Blocks a second request from repeated taps while one is in flight; both callbacks clear it.
     */
    private boolean mSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_status);
        // When this flag is set, the method stops before reading user info or building views, so
        // the view fields stay null.
        if (mFinishUponRecycled) return;
        // Read before the options are added, which tick the matching one.
        mCurrentStatus = getSelf().getInfo().currentStatus;
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("设置状态");
        mCustomTitleBar.setConfirmText("提交");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        mCustomTitleBar.setOnConfirmClickListener(this::onSubmitClick);

        mMainLl = findViewById(R.id.main_ll);
        // Hidden until the status list loads.
        mMainLl.setVisibility(View.GONE);

        mOptionLl = findViewById(R.id.option_ll);

        mLoadLv = findViewById(R.id.load_lv);
    }

    private void onSubmitClick() {
        // A user who is not logged in goes to startNumberAuth instead, and neither the request nor
        // the guard flag is started.
        if (!getSelf().isLogged()) {
            startNumberAuth();
            return;
        }
        if (mSubmitting) return;
        mSubmitting = true;
        // Shown for the length of the request and dismissed in both callbacks below.
        mPopNumberAuthWindow.show();
        mUserProvider.modifyCurrentStatus(this, mCurrentStatus, new IHttpCallBack() {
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
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The list is loaded once, on the first focus.
        if (hasFocus && mEnter) {
            startGetStatusList();
            mUserProvider.getUserStatusList(this, new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject response) throws Exception {
                    JSONArray statusArray = response.getJSONArray("status_list");
                    for (int i = 0; i < statusArray.length(); i++) {
                        JSONObject statusObj = statusArray.getJSONObject(i);
                        int status = statusObj.getInt("status");
                        // The tick is decided against mCurrentStatus as it is when the response
                        // arrives. If no entry matches, every row starts unticked, and if two
                        // entries share a value, both are ticked.
                        addStatusOption(status, statusObj.getString("status_desc"), status == mCurrentStatus);
                    }
                    mMainLl.setVisibility(View.VISIBLE);
                    endGetStatusList();
                }

                @Override
                public void onError(int code, String message) {
                    // On failure mMainLl stays GONE, so no options appear, and submit would send
                    // the stored status.
                    endGetStatusList();
                }
            });
            mEnter = false;
        }
    }

    /**
     * Each row keeps its status in its tag; a tap ticks that row and unticks the others.
     */
    private void addStatusOption(int status, String statusDesc, boolean hooked) {
        View optionView = LayoutInflater.from(this).inflate(R.layout.layout_status_option, mOptionLl, false);
        // The status is kept as an Integer tag, so the tap handler below can match every row
        // against mCurrentStatus without a separate list.
        optionView.setTag(status);
        TextView statusTv = optionView.findViewById(R.id.status_tv);
        statusTv.setText(statusDesc);
        optionView.findViewById(R.id.hook_iv).setVisibility(hooked ? View.VISIBLE : View.INVISIBLE);
        optionView.findViewById(R.id.root_rl).setOnClickListener(view -> {
            mCurrentStatus = status;
            // Rechecks every child instead of tracking the last ticked row. For example, tapping
            // status 2 among rows 1, 2 and 3 leaves only the middle tick visible.
            for (int i = 0; i < mOptionLl.getChildCount(); i++) {
                View child = mOptionLl.getChildAt(i);
                child.findViewById(R.id.hook_iv).setVisibility(
                        (int) child.getTag() == mCurrentStatus ? View.VISIBLE : View.INVISIBLE);
            }
        });
        mOptionLl.addView(optionView);
    }

    /**
     * Paired with endGetStatusList, which both the success and error paths call to hide and stop
     * the loader.
     */
    private void startGetStatusList() {
        setNetworkLoading(true);
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
    }

    private void endGetStatusList() {
        setNetworkLoading(false);
        mLoadLv.setVisibility(View.GONE);
        mLoadLv.stopAnimate();
    }
}
