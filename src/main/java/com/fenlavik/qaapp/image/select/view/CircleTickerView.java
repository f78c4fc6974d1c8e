/*
 * Shows one of three indicator states (a number over a ticked circle, an excluded marker, or
 * nothing) by fading the three children of an inflated layout in or out through AnimationUtil.
 * Each public method sets all three children, so the result does not depend on the state before
 * the call. Fade-outs pass View.INVISIBLE rather than GONE.
 */
package com.fenlavik.qaapp.image.select.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.utils.AnimationUtil;

public class CircleTickerView extends LinearLayout {

    private RelativeLayout mExcludedRl;

    private RelativeLayout mTickedRl;

    private TextView mIndexTv;

    public CircleTickerView(Context context) {
        super(context);
        init();
    }

    public CircleTickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleTickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor runs this. The lookups must come after inflate, because the children exist
     * only once the layout has been added to this view.
     */
    private void init() {
        inflate(getContext(), R.layout.layout_circle_ticker, this);
        mIndexTv = findViewById(R.id.index_tv);
        mTickedRl = findViewById(R.id.ticked_rl);
        mExcludedRl = findViewById(R.id.excluded_rl);
    }

    public void tickExcluded() {
        AnimationUtil.fadeIn(mExcludedRl);
        AnimationUtil.fadeOut(mIndexTv, View.INVISIBLE);
        AnimationUtil.fadeOut(mTickedRl, View.INVISIBLE);
    }

    public void tickIndex(int index) {
        // index + "" turns the int into its decimal text, so 3 shows as "3". No offset is added,
        // so callers pass the number exactly as it should appear.
        mIndexTv.setText(index + "");
        AnimationUtil.fadeIn(mIndexTv);
        AnimationUtil.fadeIn(mTickedRl);
        AnimationUtil.fadeOut(mExcludedRl, View.INVISIBLE);
    }

    public void tickNone() {
        AnimationUtil.fadeOut(mIndexTv, View.INVISIBLE);
        AnimationUtil.fadeOut(mExcludedRl, View.INVISIBLE);
        AnimationUtil.fadeOut(mTickedRl, View.INVISIBLE);
    }

    /**
     * True shows the ticked circle without a number, using the fadeIn overload that takes an extra
     * 4.0F argument. False hides every child, just as tickNone does.
     */
    public void setTickedState(boolean ticked) {
        if (ticked) {
            AnimationUtil.fadeOut(mExcludedRl, View.INVISIBLE);
            AnimationUtil.fadeOut(mIndexTv, View.INVISIBLE);
            AnimationUtil.fadeIn(mTickedRl, 4.0F);
        } else {
            AnimationUtil.fadeOut(mExcludedRl, View.INVISIBLE);
            AnimationUtil.fadeOut(mIndexTv, View.INVISIBLE);
            AnimationUtil.fadeOut(mTickedRl, View.INVISIBLE);
        }
    }
}
