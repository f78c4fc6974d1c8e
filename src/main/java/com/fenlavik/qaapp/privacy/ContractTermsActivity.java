/*
 * Shows the user service agreement page in a WebView, fading a loading animation in while a page
 * loads and out when it finishes. initView sets up the WebView and its client, then loads the URL
 * from AppValues. The client loads intercepted links in this same WebView, so each navigation
 * fires onPageStarted and onPageFinished again and reruns the fade pair. The WebView stays
 * invisible until the first page finishes; after that it is shown and nothing here hides it again.
 */
package com.fenlavik.qaapp.privacy;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.data.AppValues;

public class ContractTermsActivity extends IActivity {

    // custom title bar
    private CustomTitleBar mCustomTitleBar;

    private WebView mWebView;

    private CollideLoadingView mStillLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_terms);
        // When the base-class flag mFinishUponRecycled is set, initView is skipped, so the WebView
        // is never configured or loaded.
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
        mCustomTitleBar.setTitle("《用户服务协议》");

        mStillLoadingView = findViewById(R.id.still_loading_view);

        mWebView = findViewById(R.id.web_view);
        // A transparent background and INVISIBLE state keep the WebView hidden until
        // onPageFinished shows it, so no blank page appears while the loading view animates.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVisibility(View.INVISIBLE);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps the navigation inside this WebView
                // rather than letting the system pick another handler.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                startStillLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                endStillLoading();
                // Set after the fade-out starts; from the first finished page on, the WebView
                // stays visible during later loads.
                mWebView.setVisibility(View.VISIBLE);
            }
        });
        mWebView.loadUrl(AppValues.getInstance().getContractTermsUrl());
    }

    /**
     * Fades mStillLoadingView from alpha 0 to 1 over 200 ms. The listener starts the view's own
     * animation only after the fade ends, so that animation begins at full opacity.
     */
    private void startStillLoading() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mStillLoadingView,
                "alpha", 0f, 1f);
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
     * Mirrors startStillLoading: fades alpha from 1 to 0 over 300 ms, then stops the view's
     * animation and calls reset once it is fully transparent.
     */
    private void endStillLoading() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mStillLoadingView,
                "alpha", 1f, 0f);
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
