/*
 * Phone number row made of a NumberText held to exactly 11 digits and a clear icon. Each input
 * report toggles the icon by whether text is present, then notifies the outer listener. Tapping
 * the icon empties the field and notifies too. disableEdit locks the field for display only.
 */
package com.fenlavik.qaapp.user.account.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;

public class InputPhoneLayout extends LinearLayout {

    protected NumberText mNumberText;
    protected ImageView mClearIv;
    protected IOnNumberTextChangedListener mOnNumberTextChangedListener;

    public InputPhoneLayout(Context context) {
        super(context);
        init();
    }

    public InputPhoneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputPhoneLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.layout_input_phone, this);
        mNumberText = findViewById(R.id.number_text);
        mNumberText.setOnNumberInputListener((text) -> {
            if (text.length() > 0) {
                mClearIv.setVisibility(VISIBLE);
            }
            else {
                mClearIv.setVisibility(INVISIBLE);
            }
            if (mOnNumberTextChangedListener != null) {
                mOnNumberTextChangedListener.onTextChange();
            }
        });
        // The length filter stops a twelfth digit, and the exact-length rule makes isValidInput
        // true only at 11 digits; for example, 10 digits is invalid.
        mNumberText.setMaxNumberLength(11);
        mNumberText.setExactRequiredLength(11);
        mClearIv = findViewById(R.id.clear_iv);
        mClearIv.setOnClickListener((view) -> {
            // setText fires the field's watcher as well, so the listener can hear onTextChange
            // twice for one tap.
            mNumberText.setText("");
            mClearIv.setVisibility(INVISIBLE);
            if (mOnNumberTextChangedListener != null) {
                mOnNumberTextChangedListener.onTextChange();
            }
        });
    }

    public void setHint(String hint) {
        mNumberText.setHint(hint);
    }

    public String getNumber() {
        return mNumberText.getNumber();
    }

    public void setNumber(String number) {
        mNumberText.setNumber(number);
        // Moves the caret to the end; number must be non-null.
        mNumberText.setSelection(number.length());
    }

    public boolean isValidInput() {
        return mNumberText.isValidNumberInput();
    }

    public void hideSoftKeyboard() {
        InputUtil.hideSoftInput(getContext(), mNumberText, null);
    }

    public void disableEdit() {
        // GONE removes the icon's space. A later setNumber still runs the input callback, which
        // sets the icon VISIBLE or INVISIBLE again, so set the number before calling this.
        mNumberText.setEnabled(false);
        mClearIv.setVisibility(GONE);
    }

    public void setOnNumberTextChangedListener(IOnNumberTextChangedListener onNumberTextChangedListener) {
        this.mOnNumberTextChangedListener = onNumberTextChangedListener;
    }

    public interface IOnNumberTextChangedListener {
        void onTextChange();
    }

}
