/*
 * Shows the phone, email and weixin contact entries, fetched from the server each time the window
 * gains focus while mEnter is set. initView builds the title bar and three rows and hides the main
 * list. The focus handler fades a loading animation in and calls AdminProvider.getContactInfo. On
 * success it fills the rows, fades the loader out and reveals the list. On error the loader fades
 * out and the list stays hidden.
 */
package com.fenlavik.qaapp.platform_admin;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.LineControllerView;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;

import org.json.JSONObject;

public class ContactActivity extends IActivity {

    private AdminProvider mAdminProvider = AdminProvider.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact);
        // Skips view setup when the inherited mFinishUponRecycled flag is set.
        if (mFinishUponRecycled) return;

        initView();
    }

    private CustomTitleBar mCustomTitleBar;
    private CollideLoadingView mStillLoadingView;
    private LinearLayout mMainLl;
    private LineControllerView mPhoneVi;
    private LineControllerView mEmailVi;
    private LineControllerView mWeixinVi;

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = (CustomTitleBar) findViewById(R.id.custom_title_bar);
        mCustomTitleBar.setTitle("联系我们");
        mCustomTitleBar.enableBack();

        mStillLoadingView = (CollideLoadingView) findViewById(R.id.still_loading_view);
        mMainLl = (LinearLayout) findViewById(R.id.main_ll);
        // Hidden until contact data arrives, because only the success callback makes it visible.
        mMainLl.setVisibility(View.GONE);

        mPhoneVi = (LineControllerView) findViewById(R.id.phone_vi);
        mPhoneVi.setName("联系电话");
        mPhoneVi.hideNext();

        mEmailVi = (LineControllerView) findViewById(R.id.email_vi);
        mEmailVi.setName("电子邮箱");
        mEmailVi.hideNext();

        mWeixinVi = (LineControllerView) findViewById(R.id.weixin_vi);
        mWeixinVi.setName("客服微信");
        mWeixinVi.hideNext();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus can be regained many times, so the request and the loader fade-in repeat on each
        // gain of focus while mEnter is true.
        if (hasFocus && mEnter) {
            startStillLoading();

            mAdminProvider.getContactInfo(this, new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject response) throws Exception {
                    // All three keys are read and set before anything changes on screen; the
                    // loader fades out and the list appears only after the last row is filled.
                    mPhoneVi.setContent(response.getString("phone"));
                    mEmailVi.setContent(response.getString("email"));
                    mWeixinVi.setContent(response.getString("weixin"));

                    endStillLoading();
                    mMainLl.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(int errno, String message) {
                    endStillLoading();
                }
            });
        }
    }

    private void startStillLoading() {
        // Fades the loader in over 200 ms, and its own collide animation starts only in
        // onAnimationEnd, once the view is fully visible.
        ObjectAnimator showLoadAnimator = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0, 1);
        showLoadAnimator.setInterpolator(new DecelerateInterpolator());
        showLoadAnimator.setDuration(200);
        AnimatorSet set = new AnimatorSet();
        set.play(showLoadAnimator);
        set.addListener(new Animator.AnimatorListener() {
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
        set.start();
    }

    private void endStillLoading() {
        // Fades the loader out over 300 ms, then stops its animation and calls reset, ready for
        // the next startStillLoading.
        ObjectAnimator showLoadAnimator = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 1, 0);
        showLoadAnimator.setInterpolator(new DecelerateInterpolator());
        showLoadAnimator.setDuration(300);
        AnimatorSet set = new AnimatorSet();
        set.play(showLoadAnimator);
        set.addListener(new Animator.AnimatorListener() {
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
        set.start();
    }
}
