/*
 * Numeric text field that mirrors its text, untrimmed, into a string and reports it on every
 * change. A TextWatcher keeps the copy current and passes it to the listener. Validity follows a
 * required length: zero means any non-empty text passes, and a positive value demands exactly that
 * many characters. The hint is kept apart and applied only while the field is empty.
 */
package com.fenlavik.qaapp.user.account.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 数字输入框类
 * */
public class NumberText extends AppCompatEditText {

    private String mNumber = "";
    private IOnNumberInputListener mOnNumberInputListener;
    private String mHint;
    /**
     * Zero by default, meaning no fixed length is required.
     */
    private int mExactRequiredLength;

    public NumberText(Context context) {
        super(context);
        init();
    }

    public NumberText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setLetterSpacing(0.02f);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike IdentifierText, the text is stored as typed, with no trimming.
                mNumber = s.toString();
                if (mOnNumberInputListener != null) {
                    mOnNumberInputListener.onInput(mNumber);
                }
            }
        });
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        // setText already runs the watcher, which stores and reports the value; the assignment
        // after it repeats the store.
        super.setText(number);
        this.mNumber = number;
        checkNumberIsEmpty();
    }

    private void checkNumberIsEmpty() {
        // Checks raw length with no trimming, so the hint goes on only for a truly empty field.
        if (mHint != null && getText() != null && getText().length() == 0) {
            super.setHint(mHint);
        }
    }

    public void setMaxNumberLength(int maxLength) {
        // Replaces all existing filters with this single limit.
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }

    public void setExactRequiredLength(int length) {
        this.mExactRequiredLength = length;
    }

    public void setHint(String hint) {
        this.mHint = hint;
        checkNumberIsEmpty();
    }

    public boolean isValidNumberInput() {
        // For example, with 6 required, "12345" fails and "123456" passes. With 0, any single
        // digit passes, and a negative value makes every input fail.
        return (mExactRequiredLength == 0 && mNumber.length() > 0) || (mExactRequiredLength > 0 && mNumber.length() == mExactRequiredLength);
    }

    public void setOnNumberInputListener(IOnNumberInputListener onNumberInputListener) {
        this.mOnNumberInputListener = onNumberInputListener;
    }

    public interface IOnNumberInputListener {
        void onInput(String text);
    }

}
