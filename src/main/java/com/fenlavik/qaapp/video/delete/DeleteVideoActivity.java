/*
 * Deletes one video after the user gives a reason. The title-bar confirm button checks that the
 * reason is not empty, hides the soft keyboard, asks for confirmation in a dialog, then sends the
 * delete request under a loading window. The inherited mNetworkLoading flag gates the button
 * through each step. The activity finishes only when the request succeeds.
 */
package com.fenlavik.qaapp.video.delete;

import android.os.Bundle;
import android.text.TextUtils;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.InputContentLayout;
import com.fenlavik.qaapp.common.view.pop.PopLoadingWindow;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.SoftKeyboardListener;
import com.fenlavik.qaapp.video.base.VideoProvider;

import org.json.JSONObject;

public class DeleteVideoActivity extends IActivity {
    private VideoProvider mVideoProvider;
    private CustomTitleBar mCustomTitleBar;
    private InputContentLayout mInputContentLayout;

    /**
     * Holds the video to delete, read from the "video_id" extra; it is -1 when the extra is
     * absent.
     */
    private long mVideoID;
    private PopLoadingWindow mPopLoadingWindow;

    public DeleteVideoActivity() {
        mVideoProvider = VideoProvider.getInstance();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_video);
        // When this inherited flag is set, the views are not initialised and none of the listeners
        // below are installed.
        if (mFinishUponRecycled) {
            return;
        }
        mVideoID = getIntent().getLongExtra("video_id", -1L);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.setTitle("删除视频");
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setConfirmText("确认");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        // The listener reads mInputContentLayout and mPopLoadingWindow only when tapped, so
        // assigning them later in this method works once initView has returned.
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            if (mNetworkLoading) {
                return;
            }
            String reason = mInputContentLayout.getInputContent();
            // TextUtils.isEmpty rejects null and ""; a reason made only of spaces still passes.
            if (TextUtils.isEmpty(reason)) {
                ToastUtil.toastShortMessage("删除原因不能为空");
                return;
            }
            // Set before hiding the keyboard so taps during the hide are ignored; it is
            // cleared when the confirm dialog shows and set again once the user confirms.
            mNetworkLoading = true;
            InputUtil.hideSoftInput(this, mInputContentLayout.getInputEdt(), new SoftKeyboardListener() {
                @Override
                public void onHide() {
                    // Cleared before the dialog shows, so confirm taps are accepted again until
                    // the user confirms inside the dialog.
                    mNetworkLoading = false;
                    mPopActionDialog.show("确定要删除此视频吗？", "确定", getResources().getColor(R.color.neg_red), () -> {
                        mNetworkLoading = true;
                        mPopLoadingWindow.displayLoadingText("正在删除");
                        mPopLoadingWindow.startLoading();
                        mPopLoadingWindow.show();
                        // Sends the reason captured when confirm was tapped, not any text typed
                        // afterwards.
                        mVideoProvider.deleteVideo(DeleteVideoActivity.this, mVideoID, reason, new IHttpCallBack() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) throws Exception {
                                mNetworkLoading = false;
                                mPopLoadingWindow.dismiss();
                                mPopLoadingWindow.endLoading();
                                ToastUtil.toastShortMessage("删除成功");
                                finish();
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                mNetworkLoading = false;
                                mPopLoadingWindow.dismiss();
                                mPopLoadingWindow.endLoading();
                            }
                        });
                    });
                }

                @Override
                public void onShow() {
                }
            });
        });
        mInputContentLayout = findViewById(R.id.input_content_layout);
        // Limits the deletion reason to 100, as counted by InputContentLayout.
        mInputContentLayout.setMaxWordsNumber(100);
        mInputContentLayout.setContentHint("请填写删除原因");
        mInputContentLayout.initContent("");
        mPopLoadingWindow = new PopLoadingWindow(this);
    }
}
