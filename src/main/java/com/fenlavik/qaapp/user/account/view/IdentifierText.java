/*
 * Text field that keeps a trimmed copy of what is typed and reports that copy on every change. A
 * TextWatcher refreshes the copy after each edit and passes it to the registered listener, which
 * the wrapping layouts use to react to input. The hint is held separately and applied only while
 * the field is blank. Validity means the trimmed copy is non-empty.
 */
package com.fenlavik.qaapp.user.account.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 标识输入框类
 * */
public class IdentifierText extends AppCompatEditText {

    /**
     * Trimmed mirror of the text; it starts empty so getIdentifier and the validity check work
     * before any edit.
     */
    private String mIdentifier = "";
    private IOnIdentifierInputListener mOnIdentifierInputListener;
    private String mHint;

    public IdentifierText(Context context) {
        super(context);
        init();
    }

    public IdentifierText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IdentifierText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setLetterSpacing(0.02f);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Leading and trailing spaces are dropped, so "  ab " is stored and reported as
                // "ab".
                mIdentifier = s.toString().trim();
                if (mOnIdentifierInputListener != null) {
                    mOnIdentifierInputListener.onInput(mIdentifier);
                }
            }
        });
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        // Setting the text already fires the watcher, which stores and reports the trimmed value.
        // Identifier must be non-null because it is trimmed next.
        super.setText(identifier);
        this.mIdentifier = identifier.trim();
        checkInputIsEmpty();
    }

    private void checkInputIsEmpty() {
        // The hint goes on only when the trimmed text is blank; otherwise it stays stored until a
        // later setIdentifier leaves the field blank.
        if (mHint != null && (getText() == null || TextUtils.isEmpty(getText().toString().trim()))) {
            super.setHint(mHint);
        }
    }

    public void setMaxIdentifierLength(int maxLength) {
        // Replaces every existing filter on the field with this single length limit.
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Takes a String, so it overloads rather than overrides TextView.setHint(CharSequence); calls
     * passing a String land here.
     */
    public void setHint(String mHint) {
        this.mHint = mHint;
        checkInputIsEmpty();
    }

    public boolean isValidIdentifierInput() {
        return mIdentifier.length() > 0;
    }

    public void setOnIdentifierInputListener(IOnIdentifierInputListener mOnIdentifierInputListener) {
        this.mOnIdentifierInputListener = mOnIdentifierInputListener;
    }

    public interface IOnIdentifierInputListener {
        void onInput(String text);
    }

}
