/*
 * Animates a translation. Each frame turns the eased progress into an absolute target offset and
 * sends the view only the difference from what has already been applied.
 */
package com.fenlavik.qaapp.image.edit.common.auto;

/**
 * 在给定时长内把视图的图片平移 (dx, dy)
 */
public class AutoMoveRunnable extends AutoRunnable {

    private final float mTotalDx;
    private final float mTotalDy;

    /** 已经移动的量 */
    private float mMovedDx;
    private float mMovedDy;

    /**
     * 开始时刻稍后由 {@link #setStartTime(long)} 指定，未指定则从第一次运行开始计时
     */
    public AutoMoveRunnable(AutoRunnerView view, float dx, float dy, long duration) {
        this(view, dx, dy, 0, duration);
    }

    public AutoMoveRunnable(AutoRunnerView view, float dx, float dy, long startTime, long duration) {
        super(view, startTime, duration);
        mTotalDx = dx;
        mTotalDy = dy;
    }

    @Override
    protected void applyProgress(float progress) {
        float targetDx = mTotalDx * progress;
        float targetDy = mTotalDy * progress;
        // Example with dx = 100: progress 0.3 then 0.7 posts 30 and then 40. The offsets sum to
        // exactly 100 at progress 1, whatever the frame count.
        mView.postTranslate(targetDx - mMovedDx, targetDy - mMovedDy);
        mMovedDx = targetDx;
        mMovedDy = targetDy;
    }
}
