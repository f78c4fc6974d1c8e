/*
 * Converts between dp, sp and pixels with the context's display metrics, resolves a size from a
 * MeasureSpec, finds the deepest view under a screen point, reads the system status bar height,
 * and picks a spacing that divides a width evenly among columns.
 */
package com.fenlavik.qaapp.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

public class MeasureUtil {

    /**
     * Adding 0.5 before truncating rounds non-negative values to the nearest pixel: 10 dp at
     * density 2.75 gives 27.5 + 0.5, truncated to 28 px.
     */
    public static int  dp2px(Context context, float dpVal) {
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float px2dp(Context context, float pxVal) {
        // The result is returned as an exact float, without rounding.
        return (pxVal / context.getResources().getDisplayMetrics().density);
    }

    public static int  sp2px(Context context, float spVal) {
        return (int) (spVal * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static float px2sp(Context context, float pxVal) {
        return (pxVal / context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Only EXACTLY uses the spec size; AT_MOST and UNSPECIFIED both fall back to defaultSize.
     */
    public static int getViewSize(int defaultSize, int measureSpec) {
        int result = defaultSize;

        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        if (specMode == View.MeasureSpec.EXACTLY) {
            result = specSize;
        }

        return result;
    }

    /**
     * Descends from containerView through the topmost child under (x, y) until it reaches a view
     * that is not a ViewGroup. x and y are screen coordinates. If the descent hits a ViewGroup
     * with no child at the point, the result is null, not that group.
     */
    public static View getTouchChildView(ViewGroup containerView, float x, float y) {

        View touchItem = null;

        View touchChild = getTouchChildUnder(containerView, x, y);

        while (touchChild instanceof ViewGroup) {
            touchChild = getTouchChildUnder((ViewGroup) touchChild, x, y);
        }

        if (touchChild != null ) {
            touchItem = touchChild;
        }

        return touchItem;
    }

    /**
     * 从最后一个child开始遍历，这样覆盖关系最上面的应该是最后一个
     */
    private static View getTouchChildUnder(ViewGroup cVG, float x, float y) {

        for (int i = cVG.getChildCount() - 1; i >= 0; i--) {
            View view = cVG.getChildAt(i);
            int[] l = new int[2];
            view.getLocationOnScreen(l);
            int left = l[0];
            int top = l[1];
            // Both edges are inclusive, and children are scanned from last to first, so a point on
            // a shared border matches the later child.
            boolean isContain = x >= left && x <= left + view.getMeasuredWidth()
                    && y >= top && y <= top + view.getMeasuredHeight();
            if (isContain) {
                return view;
            }
        }
        return null;
    }

    public static int getStatusBarHeight(Context context) {

        Resources res = context.getResources();
        // getIdentifier returns 0 when the framework dimen is absent, and getDimensionPixelSize
        // then throws instead of returning a height.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");

        return res.getDimensionPixelSize(resourceId);

    }

    // 获取使剩余宽度能被列数整除的最小间隔
    public static int getBestMargin(int screenWidth, int columnNum) {
        // Tries margins from 1 upward. Width 1080 with 4 columns needs (1080 - 3m) % 4 == 0, which
        // first holds at m = 4 (1068 / 4 = 267). Because columnNum - 1 and columnNum share no
        // factor, an answer appears within columnNum tries. A columnNum of 1 returns 1 at once.
        int margin = 1;

        while ((screenWidth - (columnNum - 1) * margin) % columnNum != 0) {
            margin++;
        }

        return margin;
    }

}
