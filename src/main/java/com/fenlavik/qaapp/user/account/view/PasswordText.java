/*
 * An input field that accepts only ASCII digits and letters, caps the text at MAX_LENGTH
 * characters and masks it by default. A text watcher copies the text into mPassword after each
 * change and forwards it to an optional listener. flip switches between masked and plain display,
 * and records the state in mPasswordVisibility. Whenever the display changes, or a hint is set,
 * the cached hint is reapplied if the field is empty. isValidPasswordInput checks the copied
 * string against MIN_LENGTH and the same character class.
 */
package com.fenlavik.qaapp.user.account.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.fenlavik.qaapp.utils.CharacterUtil;

public class PasswordText extends AppCompatEditText {
    /**
     * MIN_LENGTH is only checked in isValidPasswordInput, while MAX_LENGTH is enforced during
     * input by the LengthFilter installed in init.
     */
    public static final int MIN_LENGTH = 6;
    public static final int MAX_LENGTH = 16;

    /**
     * These two codes are only compared with each other in flip, so any other stored value counts
     * as hidden.
     */
    public static final int PASSWORD_VISIBLE = 303;
    public static final int PASSWORD_INVISIBLE = 408;
    /**
     * Starts hidden to match the PasswordTransformationMethod that init installs.
     */
    private int mPasswordVisibility = PASSWORD_INVISIBLE;
    /**
     * This copy of the text is kept by the watcher and starts empty so that isValidPasswordInput
     * never begins on null.
     */
    private String mPassword = "";
    /**
     * Stays null until setHint is called, and checkPasswordIsEmpty does nothing while it is null.
     */
    private String mHint;

    public PasswordText(Context context) {
        super(context);
        init(context);
    }

    public PasswordText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PasswordText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors call this. setFilters replaces any filters set earlier, for example
     * from layout attributes, with the single length filter.
     */
    private void init(Context context) {
        // 设置该控件只能输入数字和英文字母
        setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));

        // 设置为密码隐藏样式
        setTransformationMethod(PasswordTransformationMethod.getInstance());

        // 设置输入框最大长度限制
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});

        // 设置字间距
        setLetterSpacing(0.02f);

        // 设置输入内容变化监听事件
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every change, including the setText inside setPassword, so
                // mPassword follows the shown text and the listener hears about both typed and set
                // values.
                mPassword = s.toString();
                // The listener is usually attached after construction, so it may still be null
                // when the first change arrives.
                if (mOnPasswordInputListener != null) {
                    mOnPasswordInputListener.onInput(mPassword);
                }
            }
        });
    }

    /**
     * 判断输入的字符串中是否包含英文字母和数字以外的字符
     * @param s 输入的字符串
     * @return 包含返回true，否则返回false
     */
    private boolean hasNonDigitOrLetterChar(String s) {
        // Returns on the first character that fails, so "ab1!" returns true at index 3. An empty
        // string returns false.
        for (int i = 0; i < s.length(); i++) {
            if (!CharacterUtil.isDigitOrLetter(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置输入的密码
     * @param password 密码
     */
    public void setPassword(String password) {
        // setText passes through the length filter and then fires the watcher, which overwrites
        // mPassword with the resulting text. A 20-character value therefore ends up as its first
        // 16 characters.
        mPassword = password;
        setText(password);
    }

    /**
     * 获取输入的密码
     * @return 密码
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * 设置密码明文是否可见
     * @param visibility 可见或不可见
     */
    public void setPasswordVisibility(int visibility) {
        // This only records the state and does not change the display, so flip pairs it with
        // showPassword or hidePassword.
        mPasswordVisibility = visibility;
    }

    /**
     * 获取密码明文是否可见
     * @return 可见或不可见
     */
    public int getPasswordVisibility() {
        return mPasswordVisibility;
    }

    /**
     * 显示密码
     */
    public void showPassword() {
        setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Moves the cursor to the end of the text after the transformation method changes, or to 0
        // when there is no text.
        setSelection(getText() != null ? getText().length() : 0);
        checkPasswordIsEmpty();
    }

    /**
     * 隐藏密码
     */
    public void hidePassword() {
        setTransformationMethod(PasswordTransformationMethod.getInstance());
        setSelection(getText() != null ? getText().length() : 0);
        checkPasswordIsEmpty();
    }

    /**
     * 切换密码明文可见/不可见的状态
     */
    public void flip() {
        // Any state other than PASSWORD_VISIBLE leads to the visible branch, so after
        // setPasswordVisibility(0) a flip shows the password.
        if (mPasswordVisibility == PASSWORD_VISIBLE) {
            setPasswordVisibility(PASSWORD_INVISIBLE);
            hidePassword();
        } else {
            setPasswordVisibility(PASSWORD_VISIBLE);
            showPassword();
        }
    }

    /**
     * 判断输入的密码是否为空，决定是否显示hint
     */
    private void checkPasswordIsEmpty() {
        if (mHint != null && getText() != null && getText().length() == 0) {
            // This calls the base setHint(CharSequence), because calling this class's
            // setHint(String) would call checkPasswordIsEmpty again and recurse without end.
            super.setHint(mHint);
        }
    }

    /**
     * 判断输入的密码是否合法
     * @return 合法返回true，否则返回false
     */
    public boolean isValidPasswordInput() {
        // The upper bound comes from the length filter. "abc12" fails on length 5, while "abc123"
        // passes.
        return mPassword.length() >= MIN_LENGTH && !hasNonDigitOrLetterChar(mPassword);
    }

    /**
     * 设置提示文本
     * @param hint 提示文本
     */
    public void setHint(String hint) {
        // This overloads the base setHint(CharSequence), so a call with a CharSequence-typed
        // argument goes to the base class and leaves mHint unset. If the field has text, the hint
        // is only cached until show or hide finds it empty.
        mHint = hint;
        checkPasswordIsEmpty();
    }

    /**
     * Only one listener is held, and each call to the setter replaces it.
     */
    private IOnPasswordInputListener mOnPasswordInputListener;

    public interface IOnPasswordInputListener {
        void onInput(String password);
    }

    /**
     * Passing null stops the notifications from afterTextChanged.
     */
    public void setOnPasswordInputListener(IOnPasswordInputListener onPasswordInputListener) {
        mOnPasswordInputListener = onPasswordInputListener;
    }
}
