/*
 * Inflates a layout holding three DotsLoadingView children and starts or stops all three together.
 * The mAnimating flag makes repeated calls reach the dots only once per start and once per stop.
 */
package com.fenlavik.qaapp.common.view.load;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fenlavik.qaapp.R;

/**
 * Description:点动的加载view实际上是三个点时大时小
 */
public class CommonLoadingLayout extends LinearLayout {

    private DotsLoadingView mLeftLoadingView;
    private DotsLoadingView mMiddleLoadingView;
    private DotsLoadingView mRightLoadingView;

    /**
     * True between startAnimate and endAnimate; guards against a double start or a double stop.
     */
    private boolean mAnimating;

    public CommonLoadingLayout(Context context) {
        super(context);
        init();
    }

    public CommonLoadingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CommonLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The inflated layout must contain views with the three ids looked up below; otherwise
        // these fields are null.
        inflate(getContext(), R.layout.layout_common_loading, this);
        mLeftLoadingView = findViewById(R.id.left_loading_view);
        mMiddleLoadingView = findViewById(R.id.middle_loading_view);
        mRightLoadingView = findViewById(R.id.right_loading_view);
    }

    /**
     * Each dot keeps its own size ratio and direction, so the three resume from whatever phases
     * they already hold.
     */
    public void startAnimate() {
        if (!mAnimating) {
            mLeftLoadingView.startAnimate();
            mMiddleLoadingView.startAnimate();
            mRightLoadingView.startAnimate();
        }
        mAnimating = true;
    }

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
