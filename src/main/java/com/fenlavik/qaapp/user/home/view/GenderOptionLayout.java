/*
 * A single selectable gender row. It inflates its layout into itself, shows a text and a tick, and
 * on a tap passes its stored gender code and text to a registered listener. setGender fills the
 * row's data and tick together; setHooked changes only the tick. The row never ticks itself, so a
 * screen holding several rows must call setHooked on each to keep only one ticked.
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
 * One row of the gender picker: the gender text and a tick shown while the row is chosen. The
 * row only reports taps; the screen decides which row is ticked.
 */
public class GenderOptionLayout extends LinearLayout {

    private RelativeLayout mRootRl;
    private TextView mGenderTv;
    private ImageView mHookIv;

    /**
     * 1 male, 0 female, -1 not disclosed.
     */
    private int mGender = -1;
    private String mGenderText = "";

    private IOnGenderOptionLayoutClickListener mOnGenderOptionLayoutClickListener;

    public GenderOptionLayout(Context context) {
        super(context);
        init();
    }

    public GenderOptionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GenderOptionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout's views become children of this row, so the lookups below search inside it.
        inflate(getContext(), R.layout.layout_gender_option, this);

        mRootRl = findViewById(R.id.root_rl);
        mGenderTv = findViewById(R.id.gender_tv);
        mHookIv = findViewById(R.id.hook_iv);

        // Taps are handled on the inner root. They report the stored values whether or not the row
        // is ticked, and are ignored while no listener is set.
        mRootRl.setOnClickListener(view -> {
            if (mOnGenderOptionLayoutClickListener != null) {
                mOnGenderOptionLayoutClickListener.onGenderOptionLayoutClick(mGender, mGenderText);
            }
        });
    }

    /**
     * Call this before the row is tapped: until then a tap reports -1 and an empty text.
     */
    public void setGender(int gender, String genderText, boolean hooked) {
        mGender = gender;
        mGenderText = genderText;
        mGenderTv.setText(genderText);
        setHooked(hooked);
    }

    public void setHooked(boolean hooked) {
        // INVISIBLE keeps the tick's space, so the text does not shift when the selection moves.
        mHookIv.setVisibility(hooked ? VISIBLE : INVISIBLE);
    }

    public int getGender() {
        return mGender;
    }

    public String getGenderText() {
        return mGenderText;
    }

    public void setOnGenderOptionLayoutClickListener(IOnGenderOptionLayoutClickListener listener) {
        mOnGenderOptionLayoutClickListener = listener;
    }

    /**
     * Receives the tapped row's gender code and display text.
     */
    public interface IOnGenderOptionLayoutClickListener {
        void onGenderOptionLayoutClick(int gender, String genderText);
    }
}
