/*
 * Fades run on the view's property animator, while slides load an XML view animation and start it
 * with startAnimation. Each entry point first cancels or clears the running animation of its own
 * kind, so a new call replaces an unfinished one. Every public method returns at once on a null
 * view.
 */
package com.fenlavik.qaapp.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fenlavik.qaapp.R;

/**
 * Show/hide animations for views: fades (alpha) and slides in from / out to the bottom or top
 * edge. A hiding animation sets the given visibility when it ends.
 */
public class AnimationUtil {

    /**
     * Milliseconds, shared by fadeIn and fadeOut.
     */
    private static final long FADE_DURATION = 200;

    // 渐显到完全不透明
    public static void fadeIn(View view) {
        fadeIn(view, 1.0f);
    }

    // 渐显到 toAlpha；不可见的 view 从透明开始
    public static void fadeIn(View view, float toAlpha) {
        if (view == null) {
            return;
        }
        // Cancelling first stops a pending fadeOut end action from hiding the view again after
        // this fade-in has started.
        view.animate().cancel();
        // A view that is already visible fades from its current alpha, so a half-done fade-out
        // turns back without jumping to 0.
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(toAlpha).setDuration(FADE_DURATION).start();
    }

    // 从不透明渐隐，结束后设为 visibility
    public static void fadeOut(View view, int visibility) {
        fadeOut(view, 1.0f, visibility);
    }

    // 从 fromAlpha 渐隐，结束后设为 visibility，并恢复透明度 fromAlpha，以便之后直接 setVisibility 显示
    public static void fadeOut(final View view, final float fromAlpha, final int visibility) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        // A view that is not visible takes the target state at once. For example, fadeOut(v, 0.6f,
        // GONE) on an INVISIBLE view makes it GONE with alpha 0.6.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(visibility);
            view.setAlpha(fromAlpha);
            return;
        }
        view.setAlpha(fromAlpha);
        view.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(() -> {
            view.setVisibility(visibility);
            view.setAlpha(fromAlpha);
        }).start();
    }

    // 从底部滑入
    public static void bottomIn(View view) {
        slideIn(view, R.anim.bottom_in);
    }

    // 滑出到底部，结束后设为 visibility
    public static void bottomOut(View view, int visibility) {
        slideOut(view, R.anim.bottom_out, visibility);
    }

    // 底部布局：显示时滑出并设为 visibility，隐藏时滑入
    public static void animateBottom(View view, int visibility) {
        if (view == null) {
            return;
        }
        // A VISIBLE view is hidden with the given visibility; any other state slides the view in
        // and ignores that argument.
        if (view.getVisibility() == View.VISIBLE) {
            bottomOut(view, visibility);
        } else {
            bottomIn(view);
        }
    }

    // 顶部布局：显示时滑出到顶部（不占位隐藏），隐藏时从顶部滑入
    public static void animateTop(View view) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() == View.VISIBLE) {
            slideOut(view, R.anim.top_out, View.INVISIBLE);
        } else {
            slideIn(view, R.anim.top_in);
        }
    }

    private static void slideIn(View view, int animRes) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
        // Made VISIBLE before the animation starts, since a view that is not visible is not drawn
        // while it animates.
        view.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRes);
        view.startAnimation(animation);
    }

    private static void slideOut(final View view, int animRes, final int visibility) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
        // A view that is not visible only takes the new visibility, and the end listener below is
        // used only when an animation actually runs.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(visibility);
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animRes);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only after the slide ends, so the view stays drawn while it
                // moves out.
                view.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }
}
