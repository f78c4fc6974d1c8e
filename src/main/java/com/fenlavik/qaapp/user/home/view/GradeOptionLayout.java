/*
 * Every constructor calls init, which inflates the option layout into this view, so the child
 * views exist before any setter runs. setGrade stores the grade string and the tick state
 * together. A tap on the root reports that stored string, not the shown text, to the one
 * registered listener. The screen then answers by calling setHooked on each row.
 */
package com.fenlavik.qaapp.user.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;

/**
 * One row of the grade picker: the grade text and a tick shown while the row is chosen. The row
 * only reports taps; the screen decides which row is ticked.
 */
public class GradeOptionLayout extends LinearLayout {

    private RelativeLayout mRootRl;
    private TextView mGradeTv;
    private ImageView mHookIv;

    /**
     * Starts as an empty string, so a tap before setGrade never hands the listener null.
     */
    private String mGrade = "";

    private IOnGradeOptionLayoutClickListener mOnGradeOptionLayoutClickListener;

    public GradeOptionLayout(Context context) {
        super(context);
        init();
    }

    public GradeOptionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GradeOptionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_grade_option, this);

        mRootRl = findViewById(R.id.root_rl);
        mGradeTv = findViewById(R.id.grade_tv);
        mHookIv = findViewById(R.id.hook_iv);

        // The listener is read at tap time, so a listener set or replaced after init takes effect
        // on the next tap.
        mRootRl.setOnClickListener(view -> {
            if (mOnGradeOptionLayoutClickListener != null) {
                mOnGradeOptionLayoutClickListener.onGradeOptionLayoutClick(mGrade);
            }
        });
    }

    public void setGrade(String grade, boolean hooked) {
        mGrade = grade;
        mGradeTv.setText(grade);
        setHooked(hooked);
    }

    public void setHooked(boolean hooked) {
        // INVISIBLE rather than GONE keeps the tick's space, so the grade text does not shift when
        // the row is ticked or unticked.
        mHookIv.setVisibility(hooked ? VISIBLE : INVISIBLE);
    }

    public String getGrade() {
        return mGrade;
    }

    public void setOnGradeOptionLayoutClickListener(IOnGradeOptionLayoutClickListener listener) {
        mOnGradeOptionLayoutClickListener = listener;
    }

    public interface IOnGradeOptionLayoutClickListener {
        void onGradeOptionLayoutClick(String grade);
    }
}
