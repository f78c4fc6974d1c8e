/*
 * Same start and stop coordination as the common loading layout, but it inflates a different
 * layout that holds three DotsLoadingView children. The mAnimating flag passes each start or stop
 * to the dots only once, however often it is called.
 */
package com.fenlavik.qaapp.common.view.load;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fenlavik.qaapp.R;

public class UncommonLoadingLayout extends LinearLayout {

    private DotsLoadingView mLeftLoadingView;
    private DotsLoadingView mMiddleLoadingView;
    private DotsLoadingView mRightLoadingView;

    /**
     * Set by startAnimate and cleared by endAnimate, whether or not the dots were actually
     * touched.
     */
    private boolean mAnimating;

    public UncommonLoadingLayout(Context context) {
        super(context);
        init();
    }

    public UncommonLoadingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public UncommonLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The three ids looked up below must exist in this layout; otherwise these fields are
        // null.
        inflate(getContext(), R.layout.layout_uncommon_loading, this);
        mLeftLoadingView = findViewById(R.id.left_loading_view);
        mMiddleLoadingView = findViewById(R.id.middle_loading_view);
        mRightLoadingView = findViewById(R.id.right_loading_view);
    }

    public void startAnimate() {
        if (!mAnimating) {
            mLeftLoadingView.startAnimate();
            mMiddleLoadingView.startAnimate();
            mRightLoadingView.startAnimate();
        }
        mAnimating = true;
    }

    /**
     * Stopping leaves each dot's current ratio, so restarting continues from there rather than
     * from full size.
     */
    public void endAnimate() {
        if (mAnimating) {
            mLeftLoadingView.stopAnimate();
            mMiddleLoadingView.stopAnimate();
            mRightLoadingView.stopAnimate();
        }
        mAnimating = false;
    }

    public boolean isAnimating() {
        return mAnimating;
    }
}
