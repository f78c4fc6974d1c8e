/*
 * Builds the video membership service agreement page from a list of terms fetched from the server.
 * When the window gains focus with mEnter set, it fades in the loading view and asks VideoProvider
 * for the terms. On success, each entry of the terms array becomes a styled TextView appended to
 * mMainLl in array order. Subtitle entries become bold headings and body entries become paragraphs
 * with wider line spacing. The loader then fades out and the container is shown; on error only the
 * loader fades out and the container stays hidden.
 */
package com.fenlavik.qaapp.video.rules;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.video.base.VideoProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoMembershipTermsActivity extends IActivity {

    private VideoProvider mVideoProvider = VideoProvider.getInstance();

    private CustomTitleBar mCustomTitleBar;
    private CollideLoadingView mStillLoadingView;

    private LinearLayout mMainLl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_membership_terms);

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
        mCustomTitleBar.setTitle("回答APP视频会员服务协议");
        mCustomTitleBar.enableBack();

        mStillLoadingView = findViewById(R.id.still_loading_view);

        mMainLl = findViewById(R.id.main_ll);
        // Hidden until the term views have been added, so the page is never seen half built or
        // empty while loading.
        mMainLl.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Gated by the inherited mEnter flag; without that check, every focus gain would fetch the
        // terms again and append another full set of views to mMainLl.
        if (hasFocus && mEnter) {
            startStillLoading();

            mVideoProvider.getVideoMembershipTerms(this, new IHttpCallBack() {
               @Override
               public void onSuccess(JSONObject data) throws Exception {
                   // Each element must be an object with string type and content keys. A missing
                   // key throws and stops the loop, so views added before it stay, and this method
                   // skips the fade-out and the reveal.
                   JSONArray termsJa = data.getJSONArray("terms");

                   // Array order becomes reading order: entries subtitle, body, body produce a
                   // heading followed by two paragraphs, each stacked below the previous view in
                   // mMainLl.
                   for (int i = 0; i < termsJa.length(); i++) {
                        JSONObject termJo = termsJa.getJSONObject(i);
                        String type = termJo.getString("type");
                        String content = termJo.getString("content");

                        if ("subtitle".equals(type)) {
                            addSubtitleTv(content);
                        }

                        if ("body".contains(type)) {
                            addBodyTv(content);
                        }
                   }

                   // The fade-out and reveal run only after the loop has added every view, so the
                   // container appears with the full list at once.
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

    /**
     * Appends a full-width heading whose top margin comes from the subtitle margin resource, which
     * spaces each section from the text above it.
     */
    private void addSubtitleTv(String text) {
        TextView subtitleTv = new TextView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = getResources().getDimensionPixelOffset(
                R.dimen.h_video_membership_terms_subtitle_margin_top);
        subtitleTv.setLayoutParams(layoutParams);
        // The size is passed in raw pixels because getDimensionPixelOffset already converts the
        // resource to pixels; the default sp unit would scale it a second time.
        subtitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelOffset(R.dimen.text_size_14));
        subtitleTv.setTextColor(getResources().getColor(R.color.dark_text));
        subtitleTv.setTypeface(Typeface.DEFAULT_BOLD);
        subtitleTv.setText(text);

        mMainLl.addView(subtitleTv);
    }

    /**
     * Laid out like addSubtitleTv, but uses the body margin, 13-size text, normal weight and wider
     * line spacing.
     */
    private void addBodyTv(String text) {
        TextView bodyTv = new TextView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = getResources().getDimensionPixelOffset(
                R.dimen.h_video_membership_terms_body_margin_top);
        bodyTv.setLayoutParams(layoutParams);
        bodyTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelOffset(R.dimen.text_size_13));
        bodyTv.setTextColor(getResources().getColor(R.color.dark_text));
        // Adds no fixed extra spacing but multiplies each line's height by 1.5, so a 20 px line
        // becomes 30 px, which spaces out long paragraphs.
        bodyTv.setLineSpacing(0f, 1.5f);
        bodyTv.setText(text);

        mMainLl.addView(bodyTv);
    }

    private void startStillLoading() {
        // Fades the loader from alpha 0 to 1 over 200 ms; startAnimate waits for onAnimationEnd,
        // so the loader is fully visible before it starts moving.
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
        // Fades the loader out over 300 ms; stopAnimate and reset run only at alpha 0, leaving the
        // loader ready for the next startStillLoading.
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
