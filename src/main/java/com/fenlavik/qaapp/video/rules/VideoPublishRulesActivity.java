/*
 * Screen that fetches publishing rules and a website address from the video provider, then shows
 * them with two underlined links for opening or copying that address. The fetch starts when the
 * window gains focus, with a fading loading view shown meanwhile. The main layout stays hidden
 * until the fetch succeeds. The success callback fills the stored website that both link handlers
 * read.
 */
package com.fenlavik.qaapp.video.rules;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.video.base.VideoProvider;

import org.json.JSONObject;

import java.util.List;

public class VideoPublishRulesActivity extends IActivity {

    /**
     * Shared provider instance that issues the rules request in onWindowFocusChanged.
     */
    private VideoProvider mVideoProvider = VideoProvider.getInstance();

    private CustomTitleBar mCustomTitleBar;
    private CollideLoadingView mStillLoadingView;

    private LinearLayout mMainLl;
    private TextView mBrowseTv;
    private TextView mCopyTv;
    private TextView mRulesTv;

    /**
     * Set only in the success callback; both links sit inside mMainLl, which is shown only after
     * this is assigned.
     */
    private String mWebsite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_video_publish_rules);

        // When the base-class flag is set, onCreate returns before initView, so no views are bound
        // or listeners attached.
        if (mFinishUponRecycled) {
            return;
        }

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.setTitle("如何发布视频");
        mCustomTitleBar.enableBack();

        mStillLoadingView = findViewById(R.id.still_loading_view);

        mMainLl = findViewById(R.id.main_ll);
        // Kept GONE until the rules request succeeds, so the links cannot be tapped before
        // mWebsite is loaded.
        mMainLl.setVisibility(View.GONE);

        mBrowseTv = findViewById(R.id.browse_tv);
        SpannableString ss = new SpannableString("点我打开视频发布网站");
        // The span covers index 0 to the full length, underlining the whole label so it reads as a
        // link.
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBrowseTv.setText(ss);
        mBrowseTv.setOnClickListener(v -> {
            // A user who is not logged in is sent to number authentication instead; the browser
            // opens only for a logged-in account.
            if (!getSelf().getAccount().logged) {
                startNumberAuth();
            } else {
                openBrowser();
            }
        });

        mCopyTv = findViewById(R.id.copy_tv);
        ss = new SpannableString("点我复制视频发布网址");
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mCopyTv.setText(ss);
        mCopyTv.setOnClickListener(v -> copyWebsite());

        mRulesTv = findViewById(R.id.rules_tv);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The request starts only when focus is gained and the base-class mEnter flag is set;
        // focus loss does nothing here.
        if (hasFocus && mEnter) {
            startStillLoading();

            mVideoProvider.getVideoPublishRules(this, new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject data) throws Exception {
                    // JSONObject.getString throws if the key is absent, so the remaining steps,
                    // including endStillLoading and showing the layout, run only when both
                    // "website" and "rules" exist.
                    mWebsite = data.getString("website");

                    String rules = data.getString("rules");
                    mRulesTv.setText(rules);

                    endStillLoading();
                    mMainLl.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    // On error the loading view fades out but mMainLl stays GONE, leaving no links
                    // on screen.
                    endStillLoading();
                }
            });
        }
    }

    /**
     * Appends the user ID as a query parameter; for a website W and user ID 42 the result is
     * W?userid=42.
     */
    private void openBrowser() {
        // 将 URL 链接地址和用户ID拼接起来；密码不放进交给浏览器的网址
        String url = mWebsite + "?userid=" + getSelf().getUserID();

        // 创建一个 Intent 对象，指定动作为打开网页
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // 检查是否有能打开网页的应用
        PackageManager packageManager = getPackageManager();
        // An empty result means no installed activity can handle the view intent, which selects
        // the manual-paste message below.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        // 如果有可用的浏览器应用
        if (!resolveInfos.isEmpty()) {
            // 弹出选择器，让用户选择浏览器打开
            intent = Intent.createChooser(intent, "选择浏览器");
            // A chooser lets the user pick among several capable apps instead of using a default.
            startActivity(intent);

            // 提示即将打开手机浏览器
            ToastUtil.toastLongMessage("即将打开手机浏览器");
        } else {
            // 没有可用的浏览器应用
            // 提示用户手动粘贴网址到浏览器中打开
            ToastUtil.toastLongMessage("打开手机浏览器异常，请手动粘贴网址到浏览器中打开");
        }
    }

    private void copyWebsite() {
        // 复制网址
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is null; only the bare address text goes to the clipboard.
        ClipData clipData = ClipData.newPlainText(null, mWebsite);
        clipboardManager.setPrimaryClip(clipData);

        ToastUtil.toastShortMessage("已复制网址到剪贴板");
    }

    /**
     * Fades the loading view in from transparent over 200 ms. Its own animation starts only after
     * the fade ends.
     */
    private void startStillLoading() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mStillLoadingView, "alpha",
                0f, 1f);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mStillLoadingView.startAnimate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.start();
    }

    /**
     * Fades the loading view out over 300 ms, the reverse of startStillLoading.
     */
    private void endStillLoading() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mStillLoadingView, "alpha",
                1f, 0f);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Stopping and then resetting after the fade leaves the view ready for a later
                // startStillLoading.
                mStillLoadingView.stopAnimate();
                mStillLoadingView.reset();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.start();
    }

}
