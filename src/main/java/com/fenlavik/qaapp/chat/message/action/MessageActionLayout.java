/*
 * A reusable action cell that inflates an icon and a label into itself and forwards taps on its
 * main container to one listener. Callers fill in the icon and text through the getters.
 */
package com.fenlavik.qaapp.chat.message.action;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;

public class MessageActionLayout extends RelativeLayout {
    private LinearLayout mMainLl;
    private ImageView mIconIv;
    private TextView mNameTv;

    private IOnMessageActionClickListener mOnMessageActionClickListener;

    public MessageActionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public MessageActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MessageActionLayout(Context context) {
        super(context);

        init();
    }

    private void init() {
        // Inflates with this view as parent, so the layout's children become children of this
        // RelativeLayout; every constructor runs this.
        inflate(getContext(), R.layout.layout_message_action, this);

        mMainLl = (LinearLayout) findViewById(R.id.main_ll);
        // The listener is read at tap time, so replacing it rebinds the cell, and with none set,
        // taps are ignored.
        mMainLl.setOnClickListener(view -> {
            if (mOnMessageActionClickListener != null) {
                mOnMessageActionClickListener.onActionClick();
            }
        });

        mIconIv = (ImageView) findViewById(R.id.icon_iv);
        mNameTv = (TextView) findViewById(R.id.name_tv);
    }

    public ImageView getIconIv() {
        return mIconIv;
    }

    public TextView getNameTv() {
        return mNameTv;
    }

    public void setOnMessageActionClickListener(IOnMessageActionClickListener listener) {
        mOnMessageActionClickListener = listener;
    }

    public interface IOnMessageActionClickListener {
        void onActionClick();
    }
}
