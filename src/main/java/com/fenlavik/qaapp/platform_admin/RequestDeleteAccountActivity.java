/*
 * Shows the account-deletion notice and sends a deletion request after the user taps the agreement
 * icon. onCreate inflates the layout and calls initView, which fills the three text views from the
 * constants below and wires two listeners. Tapping the icon flips mTermsAgreed and syncs the icon
 * and button through onTermsAgreedStateChanged. Accepting hands the request to the shared
 * AdminProvider. On success the activity shows a long toast and finishes; on error it only ends
 * the button's loading state.
 */
package com.fenlavik.qaapp.platform_admin;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.account.view.NextMoveLayout;
import com.fenlavik.qaapp.utils.ToastUtil;

import org.json.JSONObject;

public class RequestDeleteAccountActivity extends IActivity {

    /**
     * Taken from the singleton when the activity object is built, so every instance of this screen
     * uses the same provider.
     */
    private AdminProvider mAdminProvider = AdminProvider.getInstance();

    // custom title bar
    private CustomTitleBar mCustomTitleBar;

    private TextView mLogoutTitleTv;

    private TextView mLogoutHintsTv;

    private TextView mLogoutTermsTv;

    private ImageView mAgreeIv;

    private NextMoveLayout mNextMoveLayout;

    /**
     * Starts false and only the icon click toggles it; each toggle must be followed by
     * onTermsAgreedStateChanged so the icon and button match the flag.
     */
    private boolean mTermsAgreed;

    private static final String LOGOUT_TITLE = "回答账号注销用户须知";

    private static final String LOGOUT_HINTS = "账号注销是不可恢复的操作，请你仔细考虑，谨慎操作，" +
            "操作前务必审慎阅读和充分理解以下内容。" +
            "如您有任何疑问、意见和建议，可联系得到客服咨询，以得到必要的协助。";

    private static final String LOGOUT_TERMS =
            "在您开始注销账号之前，请阅读以下重要提示：注销回答账号是不可逆的操作，" +
            "注销账号后，您将无法再以该账号登录和使用回答产品以及服务，" +
            "亦无法找回该账号相关的任何内容和信息，即使您使用相同的手机号再次注册回答账号。" +
            "申请注销后您的账号会在所有设备上登出，并进入时长为7天的冷静确认期。" +
            "冷静确认期结束后账号将自动注销。" +
            "您如果在冷静确认期内登陆了该账号，则视为您自愿放弃账号注销，流程自动终止。";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_delete_account);
        // When the base-class flag mFinishUponRecycled is set, initView is skipped, so no view
        // field or listener is set up.
        if (mFinishUponRecycled) {
            return;
        }
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("注销账号");

        mLogoutTitleTv = findViewById(R.id.logout_title_tv);
        mLogoutTitleTv.setText(LOGOUT_TITLE);

        mLogoutHintsTv = findViewById(R.id.logout_hints_tv);
        mLogoutHintsTv.setText(LOGOUT_HINTS);

        mLogoutTermsTv = findViewById(R.id.logout_terms_tv);
        mLogoutTermsTv.setText(LOGOUT_TERMS);

        mAgreeIv = findViewById(R.id.agree_iv);
        mAgreeIv.setOnClickListener(v -> {
            mTermsAgreed = !mTermsAgreed;
            onTermsAgreedStateChanged();
        });

        mNextMoveLayout = findViewById(R.id.next_move_layout);
        mNextMoveLayout.setNextMoveText("申请注销");
        mNextMoveLayout.setOnNextMoveClickListener(new NextMoveLayout.IOnNextMoveClickListener() {
            @Override
            public void onClickAccept() {
                // mNetworkLoading is inherited from IActivity; while it is true, a further tap
                // sends no second request.
                if (mNetworkLoading) {
                    return;
                }
                mNextMoveLayout.startLoading();
                mAdminProvider.requestDeleteAccount(RequestDeleteAccountActivity.this,
                        new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) throws Exception {
                        // Both callbacks call endLoading, so the button leaves its loading state
                        // whichever way the request ends.
                        mNextMoveLayout.endLoading();
                        ToastUtil.toastLongMessage("申请已提交");
                        finish();
                    }

                    @Override
                    public void onError(int code, String error) {
                        mNextMoveLayout.endLoading();
                    }
                });
            }

            @Override
            public void onClickRefuse() {
                ToastUtil.toastShortMessage("请点击同意注销条款");
            }
        });
    }

    /**
     * true selects the ali_privacy_sel drawable and enables the next-move button; false restores
     * ali_privacy_nor and disables it.
     */
    private void onTermsAgreedStateChanged() {
        if (mTermsAgreed) {
            mAgreeIv.setBackgroundResource(R.drawable.ali_privacy_sel);
            mNextMoveLayout.enableNextMove();
        }
        else {
            mAgreeIv.setBackgroundResource(R.drawable.ali_privacy_nor);
            mNextMoveLayout.disableNextMove();
        }
    }
}
