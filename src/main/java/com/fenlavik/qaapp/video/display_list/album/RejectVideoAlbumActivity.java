/*
 * Lets a user write a reason of up to 100 words and submit a rejection for one album, whose id
 * comes from the launching intent. Submitting goes in order: check the reason isn't empty, hide
 * the keyboard, confirm in a dialog, then call reviewVideoAlbum with false while a loading window
 * shows. On success it returns RESULT_OK with the album id and finishes; on error it only closes
 * the loading window. mNetworkLoading ignores repeat taps across these steps.
 */
package com.fenlavik.qaapp.video.display_list.album;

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

public class RejectVideoAlbumActivity extends IActivity {
    private CustomTitleBar mCustomTitleBar;
    private InputContentLayout mInputContentLayout;
    private PopLoadingWindow mPopLoadingWindow;
    private VideoProvider mVideoProvider = VideoProvider.getInstance();

    private long mAlbumID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reject_video_album);
        if (this.mFinishUponRecycled) return;

        // -1 when the intent carries no album id.
        this.mAlbumID = getIntent().getLongExtra("album_id", -1);

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        this.mCustomTitleBar = findViewById(R.id.custom_title_bar);
        this.mCustomTitleBar.setTitle("拒绝合集");
        this.mCustomTitleBar.enableBack();
        this.mCustomTitleBar.setConfirmText("提交");
        this.mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        this.mCustomTitleBar.setOnConfirmClickListener(() -> {
            // Ignores taps while a submit or a keyboard hide is running.
            if (mNetworkLoading) return;

            // The reason is read here and reused after the dialog is confirmed.
            String reason = mInputContentLayout.getInputContent();
            if (TextUtils.isEmpty(reason)){
                ToastUtil.toastShortMessage("拒绝原因不能为空");
                return;
            }

            // Set before hiding the keyboard so taps during the hide are ignored; it is
            // cleared when the confirm dialog shows and set again once the user confirms.
            mNetworkLoading = true;
            InputUtil.hideSoftInput(this, mInputContentLayout.getInputEdt(), new SoftKeyboardListener() {
                @Override
                public void onShow() {

                }

                @Override
                public void onHide() {
                    mNetworkLoading = false;
                    mPopActionDialog.show("确定提交对此合集的拒绝理由吗？", "确定", getResources().getColor(R.color.neg_red), () -> {
                        mNetworkLoading = true;
                        mPopLoadingWindow.displayLoadingText("正在提交");
                        mPopLoadingWindow.startLoading();
                        mPopLoadingWindow.show();

                        // false marks this review as a rejection, sent with the reason.
                        mVideoProvider.reviewVideoAlbum(RejectVideoAlbumActivity.this, mAlbumID, false, reason, new IHttpCallBack() {
                            @Override
                            public void onSuccess(JSONObject object) throws Exception {
                                mNetworkLoading = false;
                                mPopLoadingWindow.dismiss();
                                mPopLoadingWindow.endLoading();
                                ToastUtil.toastShortMessage("提交成功");

                                Intent intent = new Intent();
                                intent.putExtra("album_id", mAlbumID);
                                // The result carries the album id along with RESULT_OK.
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void onError(int code, String msg) {
                                // On error only the loading window closes; the page stays open, so
                                // the user can submit again.
                                mNetworkLoading = false;
                                mPopLoadingWindow.dismiss();
                                mPopLoadingWindow.endLoading();
                            }
                        });
                    });
                }
            });
        });

        this.mInputContentLayout = findViewById(R.id.input_content_layout);
        // The reason is limited to 100 words and starts empty.
        this.mInputContentLayout.setMaxWordsNumber(100);
        this.mInputContentLayout.setContentHint("请填写拒绝原因");
        this.mInputContentLayout.initContent("");

        this.mPopLoadingWindow = new PopLoadingWindow(this);
    }
}
