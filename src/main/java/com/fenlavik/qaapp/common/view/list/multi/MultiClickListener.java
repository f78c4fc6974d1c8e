package com.fenlavik.qaapp.common.view.list.multi;

/**
 * description:点击监听
 */
public interface MultiClickListener {
    /**
     * 某个单元被点击
     *
     * @param cell     单元
     * @param viewCode 方便区分是点击了哪个View
     */
    void onCellClickListener(MultiCell cell, int viewCode);
}
