/*
 * Shows the signed-in expert whether other users can find them, and lets them change it. The
 * starting flag comes from the cached self account and is drawn with a switch and two labels. A
 * user tap flips the local flag, redraws the screen and sends the new value to the server through
 * UserProvider. The switch stays disabled until the reply arrives. On an error the flag is reset
 * from the account and redrawn.
 */
package com.fenlavik.qaapp.user.expert;

import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.ToastUtil;

import org.json.JSONObject;

public class ManageAnswerExpertActivity extends IActivity {
    /**
     * Taken in the constructor, before onCreate runs; it supplies both the self account and the
     * network call.
     */
    private UserProvider mUserProvider;

    private CustomTitleBar mCustomTitleBar;
    private Switch mSuspendSwitch;
    private TextView mSuspendStateTv;
    private TextView mHintTv;

    /**
     * True while a request is in flight. Together with disabling the switch, this keeps at most
     * one request pending.
     */
    private boolean mModifying;
    /**
     * Local suspension flag, which the switch shows inverted: checked means not suspended.
     */
    private boolean mSuspended;

    public ManageAnswerExpertActivity() {
        super();
        mUserProvider = UserProvider.getInstance();
    }

    @Override
    protected void onCreate(Bundle inData) {
        super.onCreate(inData);
        setContentView(R.layout.activity_manage_answer_expert);

        // When the base class marks the activity to finish after being recycled, it stops here,
        // before it reads the account or binds any view.
        if (mFinishUponRecycled) {
            return;
        }

        // Read before initView, because displaySuspendStatus renders this value straight away.
        mSuspended = mUserProvider.getSelfUser().getAccount().expertSuspended;

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("管理我的答主");

        mSuspendSwitch = findViewById(R.id.suspend_switch);
        mSuspendStateTv = findViewById(R.id.suspend_state_tv);
        mHintTv = findViewById(R.id.hint_tv);

        displaySuspendStatus();
    }

    private void displaySuspendStatus() {
        // The listener is attached before the first render, so the isPressed guard is what keeps
        // the setChecked calls in checkIfAnswerExpertSuspended from sending requests.
        mSuspendSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
           // Only react to user taps, not to programmatic setChecked calls
           if (buttonView.isPressed()) {
               // For example, switching off gives isChecked false, so mSuspended becomes true. The
               // screen is redrawn before the request, so the choice shows at once.
               mSuspended = !isChecked;
               checkIfAnswerExpertSuspended();
               modifyAnswerExpertSuspendStatus();
           }
        });

        checkIfAnswerExpertSuspended();
    }

    /**
     * Redraws the switch, state label and hint from mSuspended alone. Not suspended gives a
     * checked switch with theme-coloured text; suspended gives an unchecked switch with a red
     * hint.
     */
    private void checkIfAnswerExpertSuspended() {
        if (!mSuspended) {
            mSuspendSwitch.setChecked(true);
            mSuspendStateTv.setText("开");
            mSuspendStateTv.setTextColor(getResources().getColor(R.color.theme_2));
            mHintTv.setText("其他用户可以在首页答主列表或通过搜索功能发现你");
            mHintTv.setTextColor(getResources().getColor(R.color.theme_2));
        } else {
            mSuspendSwitch.setChecked(false);
            mSuspendStateTv.setText("关");
            mSuspendStateTv.setTextColor(getResources().getColor(R.color.sub_content));
            mHintTv.setText("其他用户无法在首页答主列表或通过搜索功能发现你");
            mHintTv.setTextColor(getResources().getColor(R.color.neg_red));
        }
    }

    private void modifyAnswerExpertSuspendStatus() {
        // A tap that arrives while a request is pending is dropped here.
        if (mModifying) {
            return;
        }

        mModifying = true;
        mSuspendSwitch.setEnabled(false);

        // Sends mSuspended as it stands when the request starts.
        mUserProvider.modifyAnswerExpertSuspendStatus(this, mSuspended, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject httpResponseObject) throws Exception {
                // On success the local flag is kept as sent; the code only re-enables the switch
                // and shows a message chosen by the new state.
                mModifying = false;
                mSuspendSwitch.setEnabled(true);
                if (mSuspended) {
                    ToastUtil.toastShortMessage("不允许被推荐或搜索");
                } else {
                    ToastUtil.toastShortMessage("已允许被推荐或搜索");
                }
            }

            @Override
            public void onError(int errorCode, String errorDesp) {
                mModifying = false;
                mSuspendSwitch.setEnabled(true);
                // On failure it reverts to the account's stored value and redraws, undoing the
                // change made on tap. The error code and description go unused.
                mSuspended = mUserProvider.getSelfUser().getAccount().expertSuspended;
                checkIfAnswerExpertSuspended();
            }
        });
    }
}
