/*
 * Abstract RelativeLayout that takes its height from its measured width, using the ratio its
 * subclass returns from getAspectX and getAspectY. onMeasure first takes the width the parent
 * offers, then measures the children again with both sizes fixed.
 */
package com.fenlavik.qaapp.common.view.rect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class WidthBasedRectLayout extends RelativeLayout{
    public WidthBasedRectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WidthBasedRectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidthBasedRectLayout(Context context) {
        super(context);
    }

    public abstract int getAspectX();

    public abstract int getAspectY();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        // height follows the measured width at the aspect ratio
        int measuredWidth = getMeasuredWidth();
        // Width 300 at 3:4 gives 300 * 4 / 3 = 400; the result truncates, so 301 gives 1204 / 3 =
        // 401. getAspectX must not return 0.
        int measuredHeight = measuredWidth * getAspectY() / getAspectX();
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
        // Both specs are EXACTLY, so the parent's measure pass ends with exactly this width and
        // height, replacing the earlier setMeasuredDimension.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
