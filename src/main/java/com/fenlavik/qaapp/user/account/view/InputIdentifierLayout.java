/*
 * Row that pairs a label with an IdentifierText and a clear icon. Each change reported by the
 * field shows the icon when text is present, hides it when empty, and then tells the outer
 * listener. Tapping the icon empties the field and tells the listener too. The other public
 * methods pass straight through to the field.
 */
package com.fenlavik.qaapp.user.account.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;

public class InputIdentifierLayout extends LinearLayout {

    protected TextView mItemTv;
    protected IdentifierText mIdentifierText;
    protected ImageView mClearIv;
    protected IOnIdentifierChangedListener mOnIdentifierChangedListener;

    public InputIdentifierLayout(Context context) {
        super(context);
        init();
    }

    public InputIdentifierLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputIdentifierLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.layout_input_identifier, this);
        mItemTv = findViewById(R.id.item_tv);
        mIdentifierText = findViewById(R.id.char_text);
        // The lambda reads mClearIv when it runs, not when it is registered, so assigning the icon
        // just below works as long as no text change fires during init.
        mIdentifierText.setOnIdentifierInputListener((text) -> {
            if (text.length() > 0) {
                mClearIv.setVisibility(VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the icon's space, so the row does not shift as
                // text comes and goes.
                mClearIv.setVisibility(INVISIBLE);
            }
            if (mOnIdentifierChangedListener != null) {
                mOnIdentifierChangedListener.onTextChange();
            }
        });
        mClearIv = findViewById(R.id.clear_iv);
        mClearIv.setOnClickListener((view) -> {
            // setText also fires the field's watcher, which already hides the icon and notifies
            // the listener, so one tap can reach onTextChange twice.
            mIdentifierText.setText("");
            mClearIv.setVisibility(INVISIBLE);
            if (mOnIdentifierChangedListener != null) {
                mOnIdentifierChangedListener.onTextChange();
            }
        });
    }

    public void setItem(String item) {
        mItemTv.setText(item);
    }

    public void setHint(String hint) {
        mIdentifierText.setHint(hint);
    }

    public void setMaxIdentifierLength(int maxLength) {
        mIdentifierText.setMaxIdentifierLength(maxLength);
    }

    public String getIdentifier() {
        return mIdentifierText.getIdentifier();
    }

    public void setIdentifier(String identifier) {
        mIdentifierText.setIdentifier(identifier);
        // Puts the caret after the last character; identifier must be non-null.
        mIdentifierText.setSelection(identifier.length());
    }

    public boolean isValidInput() {
        return mIdentifierText.isValidIdentifierInput();
    }

    public void hideSoftKeyboard() {
        InputUtil.hideSoftInput(getContext(), mIdentifierText, null);
    }

    public void setOnIdentifierChangedListener(IOnIdentifierChangedListener onIdentifierChangedListener) {
        this.mOnIdentifierChangedListener = onIdentifierChangedListener;
    }

    public interface IOnIdentifierChangedListener {
        void onTextChange();
    }

}
