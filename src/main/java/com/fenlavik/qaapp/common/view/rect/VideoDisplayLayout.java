/*
 * Sizes its children into a 3:4 box whose height is taken from the measured width in
 * WidthBasedRectLayout, for example a width of 600 px gives a height of 800 px.
 */
package com.fenlavik.qaapp.common.view.rect;

import android.content.Context;
import android.util.AttributeSet;

public class VideoDisplayLayout extends WidthBasedRectLayout{
    public VideoDisplayLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoDisplayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoDisplayLayout(Context context) {
        super(context);
    }

    @Override
    public int getAspectX() {
        return 3;
    }

    @Override
    public int getAspectY() {
        return 4;
    }
}
