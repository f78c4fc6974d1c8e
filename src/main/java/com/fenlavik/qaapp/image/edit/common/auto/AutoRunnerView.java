package com.fenlavik.qaapp.image.edit.common.auto;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 可以被 {@link AutoMoveRunnable} 和 {@link AutoScaleRunnable} 驱动的 ImageView。
 * 子类负责把每一帧的增量移动/缩放应用到自己的图片矩阵上。
 */
public abstract class AutoRunnerView extends AppCompatImageView {

    /**
     * Implementations must apply postTranslate and postScale on top of the current image matrix.
     * The runnables send only each frame's change, so setting absolute values would lose earlier
     * frames.
     */
    public AutoRunnerView(Context context) {
        super(context);
    }

    public AutoRunnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoRunnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 增量平移
     *
     * @param dx 本帧的横向移动量
     * @param dy 本帧的纵向移动量
     */
    public abstract void postTranslate(float dx, float dy);

    /**
     * 增量缩放
     *
     * @param scaleFactor 本帧相对当前大小的缩放倍数
     * @param pivotX      缩放中心 x
     * @param pivotY      缩放中心 y
     */
    public abstract void postScale(float scaleFactor, float pivotX, float pivotY);
}
