/*
 * Runs a time-based animation one animation frame at a time. Each run computes the elapsed
 * fraction, eases it, and passes it to the subclass's applyProgress. It reposts itself until the
 * fraction reaches 1 and then reports the planned end time, which a following animation can use as
 * its start.
 */
package com.fenlavik.qaapp.image.edit.common.auto;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.fenlavik.qaapp.image.edit.common.auto.interfaces.IAutoRunFinishListener;

/**
 * 按时间推进的动画帧任务：每次运行根据当前时刻算出进度，交给子类应用本帧的增量，
 * 未结束时在下一动画帧再次运行自己，结束时通知监听器。
 */
abstract class AutoRunnable implements Runnable {

    /**
     * Shared by all instances. The decelerating curve moves progress fast at first and slowly near
     * 1.
     */
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    protected final AutoRunnerView mView;

    /** 开始时刻（毫秒），不大于 0 时以第一次运行的时刻为准 */
    private long mStartTime;

    /** 时长（毫秒） */
    private final long mDuration;

    private IAutoRunFinishListener mAutoRunFinishListener;

    AutoRunnable(AutoRunnerView view, long startTime, long duration) {
        mView = view;
        mStartTime = startTime;
        mDuration = duration;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public void setAutoRunFinishListener(IAutoRunFinishListener listener) {
        mAutoRunFinishListener = listener;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        // A start time of zero or less becomes the clock at the first run.
        if (mStartTime <= 0) {
            mStartTime = now;
        }

        // A duration of zero or less finishes in one frame. Example: duration 300 with 150 ms
        // elapsed gives 0.5. A start time set in the future gives a negative fraction, clamped to
        // 0.
        float fraction = mDuration <= 0 ? 1f : (now - mStartTime) * 1f / mDuration;
        if (fraction < 0) {
            fraction = 0;
        }
        if (fraction > 1) {
            fraction = 1;
        }

        applyProgress(INTERPOLATOR.getInterpolation(fraction));
        mView.invalidate();

        // The listener gets start plus duration, not the actual clock, so late frames do not delay
        // the start of a chained animation.
        if (fraction < 1) {
            mView.postOnAnimation(this);
        } else if (mAutoRunFinishListener != null) {
            mAutoRunFinishListener.onFinish(mStartTime + mDuration);
        }
    }

    /**
     * @param progress 0 到 1 的动画进度，最后一帧一定是 1
     */
    protected abstract void applyProgress(float progress);
}
