package com.fenlavik.qaapp.common.view.list.multi;

import android.view.View;

import androidx.annotation.LayoutRes;

/**
 * description:列表单元，IM和Recycler通用
 */

public interface MultiCell {
    /**
     * 获取ID属性，用于差异对比
     *
     * @return ID
     */
    String id();

    /**
     * Compared after a null is turned into "" to decide whether a cell with the same id needs
     * rebinding.
     */
    String content();

    /**
     * 创建ViewHolder
     *
     * @param itemView 子单元View
     * @return ViewHolder
     */
    MultiVH createViewHolder(View itemView, MultiSupport support);

    /**
     * 获取布局Id
     *
     * @return id
     */
    @LayoutRes
    int layoutResId();

    /**
     * Sort key for the sorted list; lower values come first, and equal values count as the same
     * position.
     */
    int order();
}
