/*
 * Keeps a square box: with a 1:1 ratio, WidthBasedRectLayout sets the height equal to the measured
 * width, so 200 px wide means 200 px tall.
 */
package com.fenlavik.qaapp.common.view.rect;

import android.content.Context;
import android.util.AttributeSet;

public class SquareLayout extends WidthBasedRectLayout{
    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context) {
        super(context);
    }

    @Override
    public int getAspectX() {
        return 1;
    }

    @Override
    public int getAspectY() {
        return 1;
    }
}
