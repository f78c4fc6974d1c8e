package com.fenlavik.qaapp.user.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;

/**
 * One entry of the home screen's grids: an icon, a title and a short content text (usually a
 * count); the whole entry is one tap target.
 */
public class HomeElementLayout extends LinearLayout {

    private RelativeLayout mRootRl;
    private ImageView mIconIv;
    private TextView mTitleTv;
    private TextView mContentTv;

    private IOnHomeElementClickListener mOnHomeElementClickListener;

    public HomeElementLayout(Context context) {
        super(context);
        init();
    }

    public HomeElementLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomeElementLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor runs this, so the child views exist before any setter is called.
     */
    private void init() {
        inflate(getContext(), R.layout.layout_home_element, this);

        mRootRl = findViewById(R.id.root_rl);
        mIconIv = findViewById(R.id.icon_iv);
        mTitleTv = findViewById(R.id.title_tv);
        mContentTv = findViewById(R.id.content_tv);

        // Taps are ignored until a listener is set.
        mRootRl.setOnClickListener(view -> {
            if (mOnHomeElementClickListener != null) {
                mOnHomeElementClickListener.onHomeElementClick();
            }
        });
    }

    /**
     * Sets all parts at once; contentColorResId is a colour resource id, not a colour value.
     */
    public void setElementContent(int iconResId, String title, String content, int contentColorResId) {
        // The icon is set as the background, not as the image source, so it fills the view's
        // bounds.
        mIconIv.setBackgroundResource(iconResId);
        mTitleTv.setText(title);
        mContentTv.setText(content);
        // The id is resolved to a colour value here. Passing a colour value instead of an id fails
        // the resource lookup.
        mContentTv.setTextColor(getContext().getResources().getColor(contentColorResId));
    }

    public void setOnHomeElementClickListener(IOnHomeElementClickListener onHomeElementClickListener) {
        mOnHomeElementClickListener = onHomeElementClickListener;
    }

    /**
     * Carries no argument. A caller that needs to know which entry was tapped sets a separate
     * listener on each one.
     */
    public interface IOnHomeElementClickListener {
        void onHomeElementClick();
    }
}
