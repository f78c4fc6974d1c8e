/*
 * Callback pair that InputUtil calls once its delayed show or hide request has run.
 */
package com.fenlavik.qaapp.utils.soft_keyboard;

public interface SoftKeyboardListener {

    void onShow();

    void onHide();
}
