/*
 * Takes a reason for reporting one post and sends it with the post's group id, closing the screen
 * on success. The confirm button checks the reason, hides the keyboard and sends only once the
 * keyboard reports it is hidden. mNetworkLoading is set before that wait and cleared in both
 * callbacks, so a second tap cannot send the report twice.
 */
package com.fenlavik.qaapp.chat.article_group.action;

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
 * 举报帖子: the reporter writes a reason, which is sent with the post's group id.
 */
public class ReportArticleGroupActivity extends IActivity {
    private ChatProvider mChatProvider;
    private CustomTitleBar mCustomTitleBar;
    private InputContentLayout mInputContentLayout;
    private PopLoadingWindow mPopLoadingWindow;

    /**
     * Taken from the "group_id" extra, and -1 when the extra is absent; it is sent as it is.
     */
    private long mGroupID;

    public ReportArticleGroupActivity() {
        mChatProvider = ChatProvider.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_article_group);
        if (mFinishUponRecycled) {
            return;
        }
        mGroupID = getIntent().getLongExtra("group_id", -1L);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.setTitle("举报帖子");
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setConfirmText("提交");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        // The listener reads mInputContentLayout, which is bound only further down; that works
        // because the lambda runs on a tap, after initView has finished.
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            if (mNetworkLoading) {
                return;
            }
            String reason = mInputContentLayout.getInputContent();
            // Only an empty reason is refused. A reason made only of spaces passes and is sent
            // untrimmed.
            if (TextUtils.isEmpty(reason)) {
                ToastUtil.toastShortMessage("举报原因不能为空");
                return;
            }
            mNetworkLoading = true;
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
        // The input layout caps the reason at 200.
        mInputContentLayout.setMaxWordsNumber(200);
        mInputContentLayout.setContentHint("请描述举报原因，如广告、违法、抄袭、不实信息等");
        mInputContentLayout.initContent("");
        mPopLoadingWindow = new PopLoadingWindow(this);
    }

    private void report(String reason) {
        mPopLoadingWindow.displayLoadingText("正在提交");
        mPopLoadingWindow.startLoading();
        mPopLoadingWindow.show();
        mChatProvider.reportArticleGroup(this, mGroupID, reason, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                mNetworkLoading = false;
                mPopLoadingWindow.endLoading();
                mPopLoadingWindow.dismiss();
                ToastUtil.toastShortMessage("举报成功，我们会尽快处理");
                finish();
            }

            // On failure the screen stays open with the reason still typed, and clearing the flag
            // lets the user tap submit again.
            @Override
            public void onError(int errorCode, String errorMsg) {
                mNetworkLoading = false;
                mPopLoadingWindow.endLoading();
                mPopLoadingWindow.dismiss();
            }
        });
    }
}
