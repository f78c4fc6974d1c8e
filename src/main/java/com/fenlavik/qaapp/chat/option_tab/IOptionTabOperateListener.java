/*
 * Callback interface that reports an operation on a tab by its list position.
 */
package com.fenlavik.qaapp.chat.option_tab;

public interface IOptionTabOperateListener {

    void onTabOperate(int position);
}
