/*
 * Settings-style row that inflates a layout holding an optional leading icon, a name, a content
 * text, a trailing next icon, a bottom view and a left offset view. The setters only change the
 * text, colour or visibility of those child views. A tap anywhere on the row is handled by the
 * view itself and passed to the IOnNextListener if one is set.
 */
package com.fenlavik.qaapp.common.view;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;

public class LineControllerView extends LinearLayout implements View.OnClickListener{

    private ImageView mContentIv;
    private TextView mNameTv;
    private TextView mContentTv;
    private ImageView mNextIv;
    private TextView mBottomTv;
    private TextView mOffsetTv;
    private IOnNextListener mOnNextListener;

    public LineControllerView(Context context) {
        super(context);
        init();
    }

    public LineControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.line_controller_view, this);
        mContentIv=findViewById(R.id.content_iv);
        mNameTv=findViewById(R.id.name_tv);
        mContentTv=findViewById(R.id.content_tv);
        mNextIv=findViewById(R.id.next_iv);
        mBottomTv=findViewById(R.id.bottom_tv);
        mOffsetTv=findViewById(R.id.offset_tv);
        // The row is its own click listener, so setting another OnClickListener on it would
        // replace the forwarding to IOnNextListener.
        setOnClickListener(this);
    }

    public ImageView getContentIv() {
        return mContentIv;
    }

    public void enableContentIcon() {
        mContentIv.setVisibility(VISIBLE);
    }

    public void disableContentIcon() {
        mContentIv.setVisibility(GONE);
    }

    public void setName(String text) {
        mNameTv.setText(text);
    }

    public void setNameColor(int color) {
        // Expects a colour resource id, not a colour value; the id is resolved through the
        // context's resources.
        mNameTv.setTextColor(getContext().getResources().getColor(color));
    }

    public void setContent(String text) {
        mContentTv.setText(text);
    }

    public void setContent(SpannableString text) {
        mContentTv.setText(text);
    }

    public void hideNext() {
        mNextIv.setVisibility(GONE);
    }

    public void highlightContent() {
        // Highlighting switches between two fixed colour resources; noHighlightContent restores
        // the normal one.
        mContentTv.setTextColor(getContext().getResources().getColor(R.color.unread_notice));
    }

    public void noHighlightContent() {
        mContentTv.setTextColor(getContext().getResources().getColor(R.color.sub_content));
    }

    public void hideBottom() {
        // INVISIBLE keeps the bottom view's space in the layout, unlike the GONE used for the
        // icons.
        mBottomTv.setVisibility(INVISIBLE);
    }

    public void leftOffset() {
        mOffsetTv.setVisibility(VISIBLE);
    }

    public void setOnNextListener(IOnNextListener onNextListener) {
        mOnNextListener = onNextListener;
    }

    @Override
    public void onClick(View v) {
        // A tap with no listener set does nothing.
        if (mOnNextListener != null) {
            mOnNextListener.next();
        }
    }

    public interface IOnNextListener {
        void  next();
    }
}
