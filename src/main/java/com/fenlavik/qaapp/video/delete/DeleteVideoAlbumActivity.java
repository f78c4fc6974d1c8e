/*
 * Deletes one video album after the user gives a reason. The title-bar confirm button requires a
 * non-empty reason, waits for the soft keyboard to hide, shows a confirmation dialog, then calls
 * deleteVideoAlbum while a loading window is shown. The inherited mNetworkLoading flag blocks
 * repeat taps between these steps. The screen closes only after a successful response.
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

public class DeleteVideoAlbumActivity extends IActivity {
    private VideoProvider mVideoProvider;
    private CustomTitleBar mCustomTitleBar;
    private InputContentLayout mInputContentLayout;

    /**
     * Album to delete, from the "album_id" extra, or -1 when that extra is missing.
     */
    private long mAlbumID;
    private PopLoadingWindow mPopLoadingWindow;

    public DeleteVideoAlbumActivity() {
        mVideoProvider = VideoProvider.getInstance();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_video_album);
        // Returning here skips initView, so neither the title bar nor the input layout is set up.
        if (mFinishUponRecycled) {
            return;
        }
        mAlbumID = getIntent().getLongExtra("album_id", -1L);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.setTitle("删除合集");
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setConfirmText("确认");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        // mInputContentLayout and mPopLoadingWindow are read only inside this callback, which is
        // why they can be assigned after it further down.
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            if (mNetworkLoading) {
                return;
            }
            String reason = mInputContentLayout.getInputContent();
            // Both null and "" are rejected here, but whitespace-only text is sent as the reason.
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
                    // Clearing the flag here lets the confirm button respond again while the
                    // dialog waits for the user.
                    mNetworkLoading = false;
                    mPopActionDialog.show("确定要删除此视频合集吗？", "确定",
                            getResources().getColor(R.color.neg_red), () -> {
                        mNetworkLoading = true;
                        mPopLoadingWindow.displayLoadingText("正在删除");
                        mPopLoadingWindow.startLoading();
                        mPopLoadingWindow.show();
                        // The request uses the reason read at tap time; edits made while the
                        // dialog is open are not sent.
                        mVideoProvider.deleteVideoAlbum(DeleteVideoAlbumActivity.this, mAlbumID, reason, new IHttpCallBack() {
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
        // Caps the reason at 100, measured the way InputContentLayout counts.
        mInputContentLayout.setMaxWordsNumber(100);
        mInputContentLayout.setContentHint("请填写删除原因");
        mInputContentLayout.initContent("");
        mPopLoadingWindow = new PopLoadingWindow(this);
    }
}
