/*
 * Lets the user type a reason for rejecting one video, identified by the intent's "video_id", and
 * submits it through VideoProvider.reviewVideo with false as its third argument. The submit button
 * checks mNetworkLoading and a non-empty reason, then hides the soft keyboard. Once the keyboard
 * is hidden it asks for confirmation in mPopActionDialog, and only then shows a loading popup and
 * sends the request. On success the activity returns RESULT_OK with the video ID and finishes. On
 * error it only closes the popup, so the typed reason stays and can be submitted again.
 */
package com.fenlavik.qaapp.video.play_list;

import android.content.Intent;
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

public class RejectVideoActivity extends IActivity {

    private VideoProvider mVideoProvider = VideoProvider.getInstance();

    private long mVideoID;

    private CustomTitleBar mCustomTitleBar;
    private InputContentLayout mInputContentLayout;
    private PopLoadingWindow mPopLoadingWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reject_video);
        if (mFinishUponRecycled) {
            return;
        }
        // -1 when the extra is missing; the value is sent to the server as it is.
        mVideoID = getIntent().getLongExtra("video_id", -1);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.setTitle("拒绝视频");
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setConfirmText("提交");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            // Ignores taps while the keyboard is closing or a request is in flight, so the reason
            // is not submitted twice.
            if (mNetworkLoading) {
                return;
            }
            // 获取拒绝原因
            String reason = mInputContentLayout.getInputContent();
            if (TextUtils.isEmpty(reason)) {
                ToastUtil.toastShortMessage("拒绝原因不能为空");
                return;
            }
            // 标记联网中
            mNetworkLoading = true;
            // 隐藏软键盘
            InputUtil.hideSoftInput(this, mInputContentLayout.getInputEdt(), new SoftKeyboardListener() {
                @Override
                public void onShow() {

                }

                @Override
                public void onHide() {
                    // 弹出对话框，确认是否提交拒绝理由
                    mNetworkLoading = false;
                    mPopActionDialog.show(
                            "确定提交对此视频的拒绝理由吗？",
                            "确定",
                            getResources().getColor(R.color.neg_red),
                            () -> {
                                // Set again only once the user confirms, covering the time the
                                // request is in flight.
                                mNetworkLoading = true;
                                mPopLoadingWindow.displayLoadingText("正在提交");
                                mPopLoadingWindow.startLoading();
                                mPopLoadingWindow.show();
                                mVideoProvider.reviewVideo(
                                        RejectVideoActivity.this,
                                        mVideoID,
                                        false,
                                        reason,
                                        new IHttpCallBack() {
                                            @Override
                                            public void onSuccess(JSONObject result) throws Exception {
                                                mNetworkLoading = false;
                                                mPopLoadingWindow.dismiss();
                                                mPopLoadingWindow.endLoading();
                                                ToastUtil.toastShortMessage("提交成功");
                                                // 携带视频ID返回上游
                                                Intent intent = new Intent();
                                                // The caller receives the rejected video's ID in the
                                                // result intent and can use it to remove that video
                                                // from its own list.
                                                intent.putExtra("video_id", mVideoID);
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }
                                            @Override
                                            public void onError(int statusCode, String errorMsg) {
                                                // Only the loading state is reset; the reason stays
                                                // in the field so the user can tap submit again.
                                                mNetworkLoading = false;
                                                mPopLoadingWindow.dismiss();
                                                mPopLoadingWindow.endLoading();
                                            }
                                        }
                                );
                            }
                    );
                }
            });
        });

        // 填写拒绝原因
        mInputContentLayout = findViewById(R.id.input_content_layout);
        mInputContentLayout.setMaxWordsNumber(100);
        mInputContentLayout.setContentHint("请填写拒绝原因");
        // Starts the field empty; with the empty check in the confirm handler, nothing can be
        // submitted until the user types a reason.
        mInputContentLayout.initContent("");

        // Created in initView, before any click can happen, because the request callbacks use it
        // to show and dismiss the loading state.
        mPopLoadingWindow = new PopLoadingWindow(this);
    }
}
