/*
 * Password row built around a PasswordText and an eye icon that switches the field between hidden
 * and plain display. Each input report from the field shows the eye only when text is present. It
 * then picks the open or closed eye picture from the field's current visibility value and notifies
 * the outer listener. Getters, setters and the validity check pass straight to PasswordText.
 */
package com.fenlavik.qaapp.user.account.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;

public class InputPasswordLayout extends LinearLayout {

    protected IOnPasswordTextChangedListener mOnPasswordTextChangedListener;

    private PasswordText mPasswordText;
    private ImageView mEyeIv;

    public InputPasswordLayout(Context context) {
        super(context);
        init();
    }

    public InputPasswordLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputPasswordLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_input_password, this);
        mPasswordText = findViewById(R.id.password_text);
        // Within this class the eye picture is set only in this callback, so it follows whatever
        // visibility the field has when it reports input.
        mPasswordText.setOnPasswordInputListener(new PasswordText.IOnPasswordInputListener() {
            @Override
            public void onInput(String text) {
                if (text.length() > 0) {
                    mEyeIv.setVisibility(VISIBLE);
                }
                else {
                    mEyeIv.setVisibility(INVISIBLE);
                }
                // 303 表示密码当前为明文显示
                if (mPasswordText.getPasswordVisibility() == 303) {
                    mEyeIv.setBackgroundResource(R.drawable.eye_open);
                }
                else {
                    mEyeIv.setBackgroundResource(R.drawable.eye_closed);
                }
                if (mOnPasswordTextChangedListener != null) {
                    mOnPasswordTextChangedListener.onTextChange();
                }
            }
        });
        // Found after the listener is registered; the callback reads this field at call time.
        mEyeIv = findViewById(R.id.eye_iv);
        mEyeIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only flips the field; the eye picture changes solely through the input callback
                // above.
                mPasswordText.flip();
            }
        });
    }

    public String getPassword() {
        return mPasswordText.getPassword();
    }

    public void setPassword(String password) {
        mPasswordText.setPassword(password);
    }

    public boolean isValidInput() {
        return mPasswordText.isValidPasswordInput();
    }

    public void setHint(String hint) {
        mPasswordText.setHint(hint);
    }

    public void hideSoftKeyboard() {
        InputUtil.hideSoftInput(getContext(), mPasswordText, null);
    }

    public void setOnPasswordTextChangedListener(IOnPasswordTextChangedListener onPasswordTextChangedListener) {
        this.mOnPasswordTextChangedListener = onPasswordTextChangedListener;
    }

    public interface IOnPasswordTextChangedListener {
        void onTextChange();
    }

}
