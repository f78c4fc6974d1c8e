/*
 * Keeps a square box: with a 1:1 ratio, WidthBasedRectLayout sets the height equal to the measured
 * width, so a 250 px width gives 250 px.
 */
package com.fenlavik.qaapp.common.view.rect;

import android.content.Context;
import android.util.AttributeSet;

public class FaceLayout extends WidthBasedRectLayout{
    public FaceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FaceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceLayout(Context context) {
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
