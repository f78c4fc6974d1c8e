/*
 * Drives a row of 30 AudioBarView children on one shared progress value. startAnimate first stores
 * each bar's current ratio and direction as a State in the bar's tag. Every animator frame then
 * hands the same value to each bar's updateState, which places that bar on its own wave from its
 * own snapshot. endAnimate ends and drops the animator, and mAnimating turns repeated start or end
 * calls into no-ops.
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

public class AudioRecordBarLayout extends LinearLayout {

    /**
     * Holds the bars in id order, 1 to 30, filled once by init.
     */
    private List<AudioBarView> mAudioBarViewList = new ArrayList<>();

    private ValueAnimator mValueAnimator;

    /**
     * True from a successful startAnimate until endAnimate; it stops a second start from
     * re-snapshotting the bars mid-motion.
     */
    private boolean mAnimating;

    public AudioRecordBarLayout(Context context) {
        super(context);
        init();
    }

    public AudioRecordBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioRecordBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout must contain views audio_bar_1 to audio_bar_30 of type AudioBarView; a
        // missing id puts null into the list, and a wrong type fails the cast.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_audio_record_bar, this);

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
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_26));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_27));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_28));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_29));
        mAudioBarViewList.add((AudioBarView) findViewById(R.id.audio_bar_30));

    }

    public void startAnimate() {
        if (mAnimating) {
            return;
        }

        for (AudioBarView audioBarView : mAudioBarViewList) {
            // Snapshots taken here become progress 0 for each bar, so restarting continues from
            // the heights the bars have now rather than from their XML values.
            audioBarView.setTag(audioBarView.getCurrentState());
        }

        final float start = 0.0f;
        // Two units per second across 0 to 200, one full rise and fall per bar each second; the
        // repeat never ends on its own, so endAnimate is needed to stop it.
        final float end = 100 * 2.0f;
        if (mValueAnimator == null) {
            mValueAnimator = ValueAnimator.ofFloat(start, end);
            mValueAnimator.setInterpolator(new LinearInterpolator());
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setDuration(100 * 1000);
        }

        mValueAnimator.addUpdateListener(animator -> {
            // Read from the shared animator; every bar receives the same value in the same frame.
            float value = (float) mValueAnimator.getAnimatedValue();
            for (AudioBarView audioBarView : mAudioBarViewList) {
                AudioBarView.State tag = (AudioBarView.State) audioBarView.getTag();
                // Skips any bar without a State in its tag.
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
            // The animator is discarded, so the next startAnimate allocates a new one and attaches
            // exactly one listener to it.
            mValueAnimator.end();
            mValueAnimator = null;
        }
        mAnimating = false;
    }

    /**
     * Reports the flag, not the animator's own running state.
     */
    public boolean isAnimating() {
        return mAnimating;
    }
}
