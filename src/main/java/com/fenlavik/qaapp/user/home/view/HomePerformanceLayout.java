/*
 * Inflates the performance row layout into this view and keeps a reference to its single text
 * view, which setPerformanceContent fills; the row has no listener and keeps no other state.
 */
package com.fenlavik.qaapp.user.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;

/**
 * One read-only experience row on the home screen.
 */
public class HomePerformanceLayout extends LinearLayout {

    private TextView mPerformanceTv;

    public HomePerformanceLayout(Context context) {
        super(context);
        init();
    }

    public HomePerformanceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomePerformanceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each constructor calls this, so the text view exists before setPerformanceContent can be
     * called.
     */
    private void init() {
        inflate(getContext(), R.layout.layout_home_performance, this);
        mPerformanceTv = findViewById(R.id.performance_tv);
    }

    public void setPerformanceContent(String performance) {
        mPerformanceTv.setText(performance);
    }
}
