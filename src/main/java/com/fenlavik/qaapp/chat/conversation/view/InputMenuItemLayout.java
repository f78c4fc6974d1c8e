/*
 * Builds one entry of the input function panel. It inflates its layout into itself, shows a label
 * and an icon set through setItemContent, and forwards taps on the inflated root to a single
 * listener.
 */
package com.fenlavik.qaapp.chat.conversation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;

public class InputMenuItemLayout extends LinearLayout {
    private TextView mItemTv;
    private ImageView mItemIv;
    private LinearLayout mRootLl;
    private IOnInputMenuItemClickListener mOnInputMenuItemClickListener;

    public InputMenuItemLayout(Context context) {
        super(context);
        init();
    }

    public InputMenuItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputMenuItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_input_menu_item, this);
        mRootLl = findViewById(R.id.root_ll);
        // Taps reach the listener only through the inflated root, not this outer layout, and are
        // ignored while no listener is set.
        mRootLl.setOnClickListener(view -> {
            if (mOnInputMenuItemClickListener != null) {
                mOnInputMenuItemClickListener.onMenuItemClick();
            }
        });
        mItemIv = findViewById(R.id.item_iv);
        mItemTv = findViewById(R.id.item_tv);
    }

    public void setItemContent(String itemText, int iconRes) {
        mItemTv.setText(itemText);
        // The icon is applied as the image view's background, not as its image source.
        mItemIv.setBackgroundResource(iconRes);
    }

    public void setOnInputMenuItemClickListener(IOnInputMenuItemClickListener onInputMenuItemClickListener) {
        mOnInputMenuItemClickListener = onInputMenuItemClickListener;
    }

    /**
     * Single callback, fired once for each tap on the item.
     */
    public interface IOnInputMenuItemClickListener {
        void onMenuItemClick();
    }
}
