/*
 * Base holder for every cell. It keeps the support object given at creation and the cell from the
 * latest bind, which subclasses read through getCell, as in click handlers.
 */
package com.fenlavik.qaapp.common.view.list.multi;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * description:单元Item的ViewHolder
 */

public abstract class MultiVH extends RecyclerView.ViewHolder {
    /**
     * 数据
     */
    private MultiCell mCell;

    /**
     * 获取数据
     */
    public MultiCell getCell() {
        return mCell;
    }

    private MultiSupport mSupport;

    public MultiSupport getSupport() {
        return mSupport;
    }

    /**
     * @param itemView itemView
     * @param owner    支持库
     */
    public MultiVH(View itemView, MultiSupport owner) {
        super(itemView);
        mSupport = owner;
    }

    /**
     * Cell绑定到ViewHolder
     */
    public void bind(MultiCell cell, List<Object> payLoad) {
        // Overrides call this first so that getCell returns the bound cell. Before any bind,
        // getCell returns null.
        mCell = cell;
    }
}
