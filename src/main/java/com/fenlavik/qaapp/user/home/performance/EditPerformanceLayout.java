/*
 * One row of the experience list: a text view plus an action strip with rewrite, remove and up
 * buttons. Each button forwards its click to a single listener. The owner shows or hides the strip
 * with enableAction and disableAction and can relabel the up button. The layout keeps its text
 * only to hand it back through getPerformance.
 */
package com.fenlavik.qaapp.user.home.performance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;

public class EditPerformanceLayout extends LinearLayout {

    private TextView mPerformanceTv;
    private LinearLayout mActionLl;
    private TextView mUpTv;
    private TextView mWriteTv;
    private TextView mRemoveTv;
    private String mPerformance;
    private IOnEditPerformanceClickListener mOnEditPerformanceClickListener;

    /**
     * Every constructor ends in init, so the child views exist however the row is created.
     */
    public EditPerformanceLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EditPerformanceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditPerformanceLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Inflates into this view as root, which is why the findViewById calls below find the
        // row's children.
        inflate(getContext(), R.layout.layout_edit_performance, this);
        mPerformanceTv = findViewById(R.id.performance_tv);
        mActionLl = findViewById(R.id.action_ll);
        mWriteTv = findViewById(R.id.write_tv);
        mWriteTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are dropped until a listener is set.
                if (mOnEditPerformanceClickListener != null) {
                    mOnEditPerformanceClickListener.onWriteClick();
                }
            }
        });
        mRemoveTv = findViewById(R.id.remove_tv);
        mRemoveTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnEditPerformanceClickListener != null) {
                    mOnEditPerformanceClickListener.onRemoveClick();
                }
            }
        });
        mUpTv = findViewById(R.id.up_tv);
        mUpTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnEditPerformanceClickListener != null) {
                    mOnEditPerformanceClickListener.onUpClick();
                }
            }
        });
    }

    public void enableAction() {
        mActionLl.setVisibility(VISIBLE);
    }

    public void disableAction() {
        mActionLl.setVisibility(GONE);
    }

    /**
     * Changes only the label; a click still calls onUpClick, and the owner decides which way to
     * move.
     */
    public void setActionUpText(String text) {
        mUpTv.setText(text);
    }

    /**
     * Keeps the stored string and the displayed text in step; getPerformance returns this value,
     * not what the TextView shows.
     */
    public void setPerformance(String performance) {
        mPerformance = performance;
        mPerformanceTv.setText(performance);
    }

    public String getPerformance() {
        return mPerformance;
    }

    public void setOnEditPerformanceClickListener(IOnEditPerformanceClickListener onEditPerformanceClickListener) {
        mOnEditPerformanceClickListener = onEditPerformanceClickListener;
    }

    /**
     * The callbacks carry no position; the owner identifies the row through the view's tag.
     */
    public interface IOnEditPerformanceClickListener {
        void onWriteClick();

        void onRemoveClick();

        void onUpClick();
    }
}
