/*
 * Animates a row of 25 AudioBarView children together, with a bar colour that can be changed.
 * startAnimate stores each bar's current height and direction in that bar's view tag. One shared
 * animator then passes the same progress value to every bar, so bars whose snapshots differ stay
 * out of step. endAnimate discards the animator, and the mAnimating flag makes a repeated start or
 * end call return at once.
 */
package com.fenlavik.qaapp.chat.message.audio;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.fenlavik.qaapp.R;

import java.util.ArrayList;
import java.util.List;

public class AudioPlayBarLayout extends LinearLayout {

    /**
     * Filled once in init, in order from audio_bar_1 to audio_bar_25.
     */
    private List<AudioBarView> mAudioBarViewList = new ArrayList<>();

    private ValueAnimator mValueAnimator;

    /**
     * Set only after the animator starts and cleared in endAnimate; it guards both calls and is
     * read by isAnimating.
     */
    private boolean mAnimating;

    public AudioPlayBarLayout(Context context) {
        super(context);
        init();
    }

    public AudioPlayBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioPlayBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflated with this layout as parent. Each id below must exist in that layout and be an
        // AudioBarView, or the cast fails or a null enters the list.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_audio_play_bar, this);

        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_1));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_2));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_3));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_4));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_5));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_6));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_7));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_8));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_9));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_10));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_11));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_12));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_13));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_14));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_15));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_16));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_17));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_18));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_19));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_20));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_21));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_22));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_23));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_24));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_25));

    }

    /**
     * Passes the colour resource id to every bar; each bar resolves the colour and redraws itself.
     */
    public void resetBarColor(int barColorRef) {
        for (AudioBarView audioBarView : mAudioBarViewList) {
            audioBarView.resetBarColor(barColorRef);
        }
    }

    public void startAnimate() {
        if (mAnimating) {
            return;
        }

        for (AudioBarView audioBarView : mAudioBarViewList) {
            // The view tag carries each bar's State for the shared listener. Taking the snapshot
            // now makes progress 0 match the bars' current heights, so no bar jumps when animation
            // restarts.
            audioBarView.setTag(audioBarView.getCurrentState());
        }

        final float start = 0.0f;
        // 0 to 200 over 100 seconds with a linear interpolator gives 2 progress units, one full
        // bar cycle, per second, repeated without end.
        final float end = 100 * 2.0f;
        if (mValueAnimator == null) {
            mValueAnimator = ValueAnimator.ofFloat(start, end);
            mValueAnimator.setInterpolator(new LinearInterpolator());
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setDuration(100 * 1000);
        }

        mValueAnimator.addUpdateListener(animator -> {
            // One value serves all bars; only their separate snapshots keep them out of step.
            float value = (float) mValueAnimator.getAnimatedValue();
            for (AudioBarView audioBarView : mAudioBarViewList) {
                AudioBarView.State tag = (AudioBarView.State) audioBarView.getTag();
                // Bars with no State in their tag are left unchanged.
                if (tag != null) {
                    audioBarView.updateState(tag, value);
                }
            }
        });
        mValueAnimator.start();
        mAnimating = true;
    }

    public void endAnimate() {
        if (!mAnimating) {
            return;
        }
        if (mValueAnimator != null) {
            // Dropped rather than kept, so the next start creates a new animator with a single
            // update listener and takes fresh snapshots.
            mValueAnimator.end();
            mValueAnimator = null;
        }
        mAnimating = false;
    }

    public boolean isAnimating() {
        return mAnimating;
    }
}
