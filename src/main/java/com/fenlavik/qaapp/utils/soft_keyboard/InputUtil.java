/*
 * Static helpers that show or hide the soft keyboard for an EditText from a task posted on that
 * view after a short delay, then report it through an optional SoftKeyboardListener. The listener
 * fires in both branches, with or without an InputMethodManager, so a callback only means the
 * request ran and does not confirm that the keyboard changed.
 */
package com.fenlavik.qaapp.utils.soft_keyboard;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class InputUtil {

    public static void showSoftInput(Context context, EditText editText, SoftKeyboardListener softKeyboardListener) {
        // Focus is requested now and again inside the delayed task, so the view holds focus at the
        // moment showSoftInput is called 100 ms later.
        editText.requestFocus();

        editText.postDelayed(() -> {
            // 弹出软键盘
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // onShow is called whether or not the manager was found, so a null listener is the
            // only case with no callback.
            if (imm != null) {
                imm.showSoftInput(editText, 0);
                if (softKeyboardListener != null)
                    softKeyboardListener.onShow();
            } else {
                if (softKeyboardListener != null)
                    softKeyboardListener.onShow();
            }
        }, 100);
    }

    public static void hideSoftInput(Context context, EditText editText, SoftKeyboardListener softKeyboardListener) {
        // Focus is cleared at once, and the hide request follows 50 ms later using the EditText's
        // window token.
        editText.clearFocus();

        editText.postDelayed(() -> {
            // 隐藏软键盘
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                if (softKeyboardListener != null)
                    softKeyboardListener.onHide();
            } else {
                if (softKeyboardListener != null)
                    softKeyboardListener.onHide();
            }
        }, 50);
    }

    /**
     * Unlike hideSoftInput, focus is left as it is and the hide runs after 100 ms instead of 50
     * ms.
     */
    public static void hideSoftInputWithLongerDelay(Context context, EditText editText, SoftKeyboardListener softKeyboardListener) {
        editText.postDelayed(() -> {
            // 隐藏软键盘
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                if (softKeyboardListener != null)
                    softKeyboardListener.onHide();
            } else {
                if (softKeyboardListener != null)
                    softKeyboardListener.onHide();
            }
        }, 100);
    }
}
