/*
 * Abstract RelativeLayout that takes its width from its measured height, using the ratio its
 * subclass returns from getAspectX and getAspectY. onMeasure first takes the height the parent
 * offers, then measures the children again with both sizes fixed.
 */
package com.fenlavik.qaapp.common.view.rect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class HeightBasedRectLayout extends RelativeLayout {
    public HeightBasedRectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HeightBasedRectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeightBasedRectLayout(Context context) {
        super(context);
    }

    public abstract int getAspectX();

    public abstract int getAspectY();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a minimum of 0, getDefaultSize takes the offered size for AT_MOST and EXACTLY specs
        // and 0 for UNSPECIFIED, so an unbounded height leads to a 0 by 0 box.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0,
                heightMeasureSpec));

        // width follows the measured height at the aspect ratio
        int measuredHeight = getMeasuredHeight();
        // Integer division truncates: height 100 at 3:4 gives 300 / 4 = 75, and getAspectY must
        // not return 0.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                measuredHeight * getAspectX() / getAspectY(), MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
