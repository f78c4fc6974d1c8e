/*
 * SMS code row: a NumberText held to exactly 6 digits beside a tappable label that asks the outer
 * listener to send a code. After a send, startSmsCodeTimer turns the label into a 30-second
 * countdown that ignores taps. When the countdown runs out, the label becomes a resend action
 * again. Text changes in the field are only forwarded to the outer listener, with no clear icon.
 */
package com.fenlavik.qaapp.user.account.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;

/**
 * 输入短信验证码布局类
 * */
public class InputSmsLayout extends LinearLayout {

    protected NumberText mNumberText;
    protected TextView mSmsTv;
    protected IOnNumberTextChangedListener mOnNumberTextChangedListener;
    private IOnSmsActionClickListener mOnSmsActionClickListener;
    /**
     * Created on the first countdown and reused, so every later countdown runs on the same
     * instance.
     */
    private CountDownTimer mSmsCodeTimer;

    public InputSmsLayout(Context context) {
        super(context);
        init();
    }

    public InputSmsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputSmsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.layout_input_sms, this);
        mNumberText = findViewById(R.id.number_text);
        mNumberText.setOnNumberInputListener((text) -> {
            if (mOnNumberTextChangedListener != null) {
                mOnNumberTextChangedListener.onTextChange();
            }
        });
        // Max length and exact length are both 6, so the code counts as valid only once all six
        // digits are entered.
        mNumberText.setMaxNumberLength(6);
        mNumberText.setExactRequiredLength(6);
        mSmsTv = findViewById(R.id.sms_tv);
        mSmsTv.setOnClickListener((view) -> {
            if (mOnSmsActionClickListener != null) {
                mOnSmsActionClickListener.onSmsActionClick();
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
        mNumberText.setSelection(number.length());
    }

    /**
     * 开始 30 秒的重新发送倒计时，期间不可点击
     * */
    public void startSmsCodeTimer() {
        // Turning off clickability blocks the click listener set in init until endSmsCodeTimer
        // turns it back on.
        mSmsTv.setClickable(false);
        mSmsTv.setTextColor(getContext().getResources().getColor(R.color.sms_wait));
        mSmsTv.setText("30秒");
        // Built lazily so the timer exists only once a countdown has been asked for.
        if (mSmsCodeTimer == null) {
            mSmsCodeTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division floors the remaining time; for example, 29,950 ms shows as
                    // 29 seconds.
                    String leftTime = millisUntilFinished / 1000 + "秒";
                    mSmsTv.setText(leftTime);
                }
                @Override
                public void onFinish() {
                    endSmsCodeTimer();
                }
            };
        }
        mSmsCodeTimer.start();
    }

    private void endSmsCodeTimer() {
        // Runs only from onFinish, so the timer is never null here.
        mSmsCodeTimer.cancel();
        mSmsTv.setClickable(true);
        mSmsTv.setTextColor(getContext().getResources().getColor(R.color.theme_2));
        mSmsTv.setText("重新发送");
    }

    public boolean isValidInput() {
        return mNumberText.isValidNumberInput();
    }

    public void hideSoftKeyboard() {
        InputUtil.hideSoftInput(getContext(), mNumberText, null);
    }

    /**
     * Exposes the field itself so callers can reach EditText methods not wrapped by this layout.
     */
    public NumberText getNumberText() {
        return mNumberText;
    }

    public void setOnNumberTextChangedListener(IOnNumberTextChangedListener onNumberTextChangedListener) {
        this.mOnNumberTextChangedListener = onNumberTextChangedListener;
    }

    public void setOnSmsActionClickListener(IOnSmsActionClickListener onSmsActionClickListener) {
        this.mOnSmsActionClickListener = onSmsActionClickListener;
    }

    public interface IOnNumberTextChangedListener {
        void onTextChange();
    }

    public interface IOnSmsActionClickListener {
        void onSmsActionClick();
    }

}
