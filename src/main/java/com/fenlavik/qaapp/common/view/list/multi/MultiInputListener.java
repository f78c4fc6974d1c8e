package com.fenlavik.qaapp.common.view.list.multi;

import android.text.Editable;

/**
 * description:输入监听
 */
public interface MultiInputListener {
    /**
     * 某个单元被TextWatcher联动处理
     *
     * @param position 单元的position
     * @param cell     单元的cell
     * @param s        变化的Text
     */
    void onCellInput(int position, MultiCell cell, Editable s);
}
