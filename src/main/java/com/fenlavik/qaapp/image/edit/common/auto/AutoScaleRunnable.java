/*
 * Animates scale from fromScale to toScale around a fixed pivot. Each frame computes the absolute
 * target scale and gives the view only the ratio to the scale it last applied.
 */
package com.fenlavik.qaapp.image.edit.common.auto;

/**
 * 在给定时长内把视图的图片从 fromScale 缩放到 toScale（以 pivot 为中心）
 */
public class AutoScaleRunnable extends AutoRunnable {

    private final float mToScale;
    private final float mPivotX;
    private final float mPivotY;
    private final float mFromScale;

    /** 已经应用到视图上的缩放值 */
    private float mCurrentScale;

    public AutoScaleRunnable(AutoRunnerView view, float fromScale, float toScale,
                             float pivotX, float pivotY, long startTime, long duration) {
        super(view, startTime, duration);
        mFromScale = fromScale;
        mToScale = toScale;
        mPivotX = pivotX;
        mPivotY = pivotY;
        mCurrentScale = fromScale;
    }

    @Override
    protected void applyProgress(float progress) {
        // Example from 1 to 2: progress 0.5 targets 1.5 and posts 1.5. Progress 1 then posts 2 /
        // 1.5 ≈ 1.333, and the product is 2.
        float targetScale = mFromScale + (mToScale - mFromScale) * progress;
        // A zero current scale would divide by zero, and a zero target would post a factor of 0.
        // Either frame is skipped and mCurrentScale keeps its value.
        if (mCurrentScale != 0 && targetScale != 0) {
            mView.postScale(targetScale / mCurrentScale, mPivotX, mPivotY);
            mCurrentScale = targetScale;
        }
    }
}
