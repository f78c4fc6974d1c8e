package com.fenlavik.qaapp.image.edit.common.auto.interfaces;

/**
 * 自动动画（移动/缩放）结束的回调
 */
public interface IAutoRunFinishListener {

    /**
     * @param finishTime 动画按计划结束的时刻（开始时刻 + 时长，毫秒），可作为下一段动画的开始时刻
     */
    void onFinish(long finishTime);
}
