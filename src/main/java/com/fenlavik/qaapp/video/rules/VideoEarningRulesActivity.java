/*
 * Shows the video creation earnings rules as one block of text fetched from the server. initView
 * hides the content container. When the window gains focus with mEnter set, onWindowFocusChanged
 * fades in the loading view and asks VideoProvider for the rules. On success the returned rules
 * string fills the text view, the loader fades out and the container is shown. On error only the
 * loader fades out, so the container stays hidden.
 */
package com.fenlavik.qaapp.video.rules;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.video.base.VideoProvider;

import org.json.JSONObject;

public class VideoEarningRulesActivity extends IActivity {

    private VideoProvider mVideoProvider = VideoProvider.getInstance();

    private CustomTitleBar mCustomTitleBar;
    private CollideLoadingView mStillLoadingView;

    private LinearLayout mMainLl;
    private TextView mRulesTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_earning_rules);

        // When mFinishUponRecycled is set, initView is skipped, so every view field stays null for
        // this instance.
        if (mFinishUponRecycled) {
            return;
        }

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.setTitle("视频创作收益");
        mCustomTitleBar.enableBack();

        mStillLoadingView = findViewById(R.id.still_loading_view);

        mMainLl = findViewById(R.id.main_ll);
        // Kept hidden until the rules arrive so no empty text shows while loading; only onSuccess
        // makes it visible again.
        mMainLl.setVisibility(View.GONE);

        mRulesTv = findViewById(R.id.rules_tv);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The request starts on focus rather than in onCreate and is gated by the inherited mEnter
        // flag; without that check, every focus gain would start another fetch and another
        // fade-in.
        if (hasFocus && mEnter) {
            startStillLoading();

            mVideoProvider.getVideoEarningRules(this, new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject data) throws Exception {
                    // getString throws if the key is missing, and the exception skips the lines
                    // below, so this method then neither fades the loader out nor shows the
                    // container.
                    String rules = data.getString("rules");
                    mRulesTv.setText(rules);

                    endStillLoading();
                    mMainLl.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    endStillLoading();
                }
            });
        }
    }

    private void startStillLoading() {
        // Fades the loader from alpha 0 to 1 over 200 ms with deceleration; its own motion starts
        // only in onAnimationEnd, once it is fully visible.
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

    private void endStillLoading() {
        // Reverse fade over 300 ms; stopAnimate and reset run only after alpha reaches 0, so the
        // motion stops while the loader is already invisible.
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
