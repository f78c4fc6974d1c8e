/*
 * Title bar view that inflates its own layout and exposes a back button, a title with an optional
 * icon, and a confirm action shown as text or as an icon. Callers use the public methods to choose
 * which parts are visible. Parts that are not made VISIBLE here keep the visibility the layout
 * gives them. The confirm text and the action icon both send taps to one shared listener, gated by
 * a single enable flag.
 */
package com.fenlavik.qaapp.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;

public class CustomTitleBar extends LinearLayout {

    private ImageView mBackIv;
    private ImageView mActionIv;
    private TextView mConfirmTv;
    private TextView mTitleTv;
    private ImageView mTitleIv;
    /**
     * Shared gate for both the confirm text and the action icon; while it is false, taps on either
     * are dropped before they reach the listener.
     */
    private boolean mEnableConfirm = true;
    private IOnConfirmClickListener mOnConfirmClickListener;

    public CustomTitleBar(Context context) {
        super(context);
        init();
    }

    public CustomTitleBar(Context context,  AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTitleBar(Context context,  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.custom_title_bar, this);
        mBackIv=findViewById(R.id.back_iv);
        // Back closes the screen by casting the context to IActivity. The view must be built with
        // a context that implements it, or the tap throws a ClassCastException.
        mBackIv.setOnClickListener(v -> {
                ((IActivity) getContext()).finish();
            }
        );
        mTitleTv=findViewById(R.id.title_tv);
        mTitleIv=findViewById(R.id.title_iv);
        mConfirmTv=findViewById(R.id.confirm_tv);
        // A tap reaches the listener only when confirm is enabled and a listener is set; otherwise
        // nothing happens.
        mConfirmTv.setOnClickListener(v -> {
                        if (mEnableConfirm) {
                            if (mOnConfirmClickListener != null) {
                                mOnConfirmClickListener.onClickConfirm();
                            }
                        }

                }
        );
        mActionIv=findViewById(R.id.action_iv);
        // Same handler as the confirm text, so one listener serves whichever of the two controls
        // the layout shows.
        mActionIv.setOnClickListener(v -> {
                    if (mEnableConfirm) {
                        if (mOnConfirmClickListener != null) {
                            mOnConfirmClickListener.onClickConfirm();
                        }
                    }

                }
        );
    }

    public void enableBack() {
        mBackIv.setVisibility(VISIBLE);
    }

    public void enableAction() {
        mActionIv.setVisibility(VISIBLE);
    }

    public void setActionIv(int resId) {
        // Sets the icon as the view's background, not as its image source; setTitleIcon does the
        // same.
        mActionIv.setBackgroundResource(resId);
    }

    public void setTitle(String title) {
        mTitleTv.setVisibility(VISIBLE);
        mTitleTv.setText(title);
    }

    public void setTitleIcon(int resId) {
        mTitleIv.setVisibility(VISIBLE);
        mTitleIv.setBackgroundResource(resId);
    }

    public void setConfirmText(String confirmText) {
        mConfirmTv.setText(confirmText);
        // Empty or null text hides the confirm control entirely instead of leaving a blank view.
        if (TextUtils.isEmpty(confirmText)) {
            mConfirmTv.setVisibility(GONE);
        } else {
            mConfirmTv.setVisibility(VISIBLE);
        }
    }

    public void setConfirmTextColor(int color) {
        mConfirmTv.setTextColor(color);
    }

    public void setConfirmTextColor(ColorStateList colorStateList) {
        mConfirmTv.setTextColor(colorStateList);
    }

    public void enableConfirm() {
        mEnableConfirm = true;
    }

    public void disableConfirm() {
        mEnableConfirm = false;
    }

    public void setOnConfirmClickListener(IOnConfirmClickListener onConfirmClickListener) {
        mOnConfirmClickListener = onConfirmClickListener;
    }

    public IOnConfirmClickListener getOnConfirmClickListener() {
        return mOnConfirmClickListener;
    }

    public interface IOnConfirmClickListener {
        void onClickConfirm();
    }

}
