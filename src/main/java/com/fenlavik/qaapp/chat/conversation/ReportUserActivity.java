/*
 * Lets the user file a report. onCreate reads the user, conversation, type, group and message ids
 * from the intent, each defaulting to -1. initView sets up the title bar and a reason box limited
 * to 200 words. Submitting checks the reason, sets mNetworkLoading and hides the keyboard. Only
 * after the keyboard is hidden does report send everything through ChatProvider.reportUser behind
 * a loading popup.
 */
package com.fenlavik.qaapp.chat.conversation;

import android.os.Bundle;
import android.text.TextUtils;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.InputContentLayout;
import com.fenlavik.qaapp.common.view.pop.PopLoadingWindow;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.SoftKeyboardListener;

import org.json.JSONObject;

/**
 * 举报用户: the reporter writes a reason, which is sent with the whole context the caller gave,
 * the conversation, the group and the message (-1 when a whole conversation is reported).
 */
public class ReportUserActivity extends IActivity {
    private ChatProvider mChatProvider;
    private CustomTitleBar mCustomTitleBar;
    private InputContentLayout mInputContentLayout;
    private PopLoadingWindow mPopLoadingWindow;

    private long mUserID;
    private long mConversationID;
    private int mConversationType;
    private long mGroupID;
    private long mMessageID;

    public ReportUserActivity() {
        mChatProvider = ChatProvider.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_user);
        if (mFinishUponRecycled) {
            return;
        }
        mUserID = getIntent().getLongExtra("user_id", -1L);
        mConversationID = getIntent().getLongExtra("conversation_id", -1L);
        mConversationType = getIntent().getIntExtra("conversation_type", -1);
        mGroupID = getIntent().getLongExtra("group_id", -1L);
        mMessageID = getIntent().getLongExtra("message_id", -1L);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        // A positive message id means one message is being reported and changes the title; 0 or -1
        // keeps the user-report title.
        mCustomTitleBar.setTitle(mMessageID > 0 ? "举报消息" : "举报用户");
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setConfirmText("提交");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            // mNetworkLoading blocks another submit until the request's callback clears it.
            if (mNetworkLoading) {
                return;
            }
            String reason = mInputContentLayout.getInputContent();
            if (TextUtils.isEmpty(reason)) {
                ToastUtil.toastShortMessage("举报原因不能为空");
                return;
            }
            // The flag is set before the keyboard hides, so taps made while it hides are ignored
            // too.
            mNetworkLoading = true;
            // report is called from onHide, so the request starts only once the keyboard is down;
            // onShow does nothing.
            InputUtil.hideSoftInput(this, mInputContentLayout.getInputEdt(), new SoftKeyboardListener() {
                @Override
                public void onHide() {
                    report(reason);
                }

                @Override
                public void onShow() {
                }
            });
        });
        mInputContentLayout = findViewById(R.id.input_content_layout);
        mInputContentLayout.setMaxWordsNumber(200);
        mInputContentLayout.setContentHint("请描述举报原因，如骚扰、诈骗、色情、辱骂等");
        mInputContentLayout.initContent("");
        // One popup is created per screen and reused for each submit.
        mPopLoadingWindow = new PopLoadingWindow(this);
    }

    private void report(String reason) {
        mPopLoadingWindow.displayLoadingText("正在提交");
        mPopLoadingWindow.startLoading();
        mPopLoadingWindow.show();
        mChatProvider.reportUser(this, mUserID, mConversationID, mConversationType, mGroupID, mMessageID, reason,
                new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) throws Exception {
                        // On success the flag is cleared, the popup is closed, a confirmation
                        // toast is shown and the screen finishes.
                        mNetworkLoading = false;
                        mPopLoadingWindow.endLoading();
                        mPopLoadingWindow.dismiss();
                        ToastUtil.toastShortMessage("举报成功，我们会尽快处理");
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // On error the screen stays open with the reason still typed, and clearing
                        // the flag lets the user submit again.
                        mNetworkLoading = false;
                        mPopLoadingWindow.endLoading();
                        mPopLoadingWindow.dismiss();
                    }
                });
    }
}
