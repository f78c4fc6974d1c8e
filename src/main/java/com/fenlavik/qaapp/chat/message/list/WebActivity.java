/*
 * Shows one web page whose address arrives in the launching intent's "web_url" extra, inside a
 * WebView with JavaScript and DOM storage enabled. onCreate reads the address and then calls
 * initView, which configures the WebView, installs a client and starts the load. The client's
 * callbacks drive the screen: a page start fades the loading view in, and a page finish fades it
 * out, reveals the WebView and copies the page title into the title bar. Links with http or https
 * stay in this WebView, while other schemes are offered to other apps.
 */
package com.fenlavik.qaapp.chat.message.list;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

public class WebActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;
    private CollideLoadingView mStillLoadingView;
    private WebView mWebView;
    private String mWebUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // When mFinishUponRecycled is set, the rest of setup is skipped, so neither the URL nor
        // the views are touched.
        if(mFinishUponRecycled) {
            return;
        }

        // Must be read before initView, because initView ends by loading mWebUrl.
        mWebUrl = getIntent().getStringExtra("web_url");

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = (CustomTitleBar) findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        // Placeholder title, which onPageFinished replaces with the page's own title.
        mCustomTitleBar.setTitle("正在打开网页...");

        mStillLoadingView = (CollideLoadingView) findViewById(R.id.still_loading_view);

        mWebView = (WebView) findViewById(R.id.web_view);
        // The background is transparent and the view stays hidden until a page finishes, so a
        // half-rendered page is not shown.
        mWebView.setBackgroundColor(0);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.setVisibility(View.INVISIBLE);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // An https page may not load http sub-resources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        mWebView.setWebViewClient(new WebViewClient() {
            // Returning true tells WebView that this method handled the URL: web URLs are loaded
            // into the same view, and other schemes go out as a VIEW intent. If starting that
            // intent throws, for example when no app handles the scheme, returning false lets
            // WebView try the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                } else {
                    // Non-web schemes are handed to other apps
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                startStillLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished load, including link navigations, so the title follows
                // the latest page.
                super.onPageFinished(view, url);
                endStillLoading();
                mWebView.setVisibility(View.VISIBLE);
                mCustomTitleBar.setTitle(view.getTitle());
            }
        });
        mWebView.loadUrl(mWebUrl);
    }

    /**
     * Fades the loading view from transparent to opaque over 200 ms and only then starts its own
     * animation, so that animation begins once the view is fully visible.
     */
    private void startStillLoading() {
        ObjectAnimator oa = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0f, 1.0f);
        oa.setInterpolator(new DecelerateInterpolator());
        oa.setDuration(200);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(oa);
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
     * Fades the loading view out over 300 ms, then stops and resets its animation so the next
     * startStillLoading begins from the initial state.
     */
    private void endStillLoading() {
        ObjectAnimator oa = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 1.0f, 0f);
        oa.setInterpolator(new DecelerateInterpolator());
        oa.setDuration(300);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(oa);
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
