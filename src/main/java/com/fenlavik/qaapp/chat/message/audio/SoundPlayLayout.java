/*
 * Shows one chat voice message as a tappable bubble with a play/pause icon, an animated bar strip
 * and a seconds label. The owner calls setInRef first to choose left-side or right-side styling,
 * then onSoundReady or onSoundUnready with the AudioInfo; both read the side flags, so that order
 * gives the right colours. Taps do nothing until onSoundReady marks the bubble ready. After that,
 * each tap flips between startPlay and stopPlay and then notifies the optional click listener. The
 * class only tracks play state and visuals and starts no audio itself.
 */
package com.fenlavik.qaapp.chat.message.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.message.base.AudioInfo;
import com.fenlavik.qaapp.common.IActivity;

public class SoundPlayLayout extends LinearLayout {
    private RelativeLayout mMainRl;
    private ImageView mPlayIv;
    private AudioPlayBarLayout mAudioPlayBarLayout;
    private TextView mDurationTv;

    private IActivity mActivity;

    private AudioInfo mAudio;
    /**
     * mPlaying decides what the next tap does; mReady gates taps and is set only by onSoundReady.
     */
    private boolean mPlaying;
    private boolean mReady;
    private boolean mInRef; // 是否为引用内容
    private boolean mIsLeft; // 是否为左方消息

    public SoundPlayLayout(Context context) {
        super(context);

        init();
    }

    public SoundPlayLayout(Context context,AttributeSet attrs) {
        super(context,attrs);

        init();
    }

    public SoundPlayLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);

        init();
    }

    /**
     * The hosting context must implement IActivity, because the cast below fails for any other
     * context.
     */
    private void init() {
        inflate(getContext(),R.layout.layout_sound_play,this);
        mActivity = (IActivity)getContext();

        mMainRl = (RelativeLayout)findViewById(R.id.main_rl);
        // The state and icons change before the listener is told, so the listener sees the bubble
        // already switched.
        mMainRl.setOnClickListener(v->{
            if (!mReady) {
                return;
            }

            if (mPlaying) {
                stopPlay();
                if (mOnSoundPlayClickListener != null) {
                    mOnSoundPlayClickListener.onStopClick();
                }
            } else {
                startPlay();
                if (mOnSoundPlayClickListener != null) {
                    mOnSoundPlayClickListener.onPlayClick();
                }
            }
        });

        mPlayIv = (ImageView)findViewById(R.id.play_iv);
        mAudioPlayBarLayout = (AudioPlayBarLayout)findViewById(R.id.audio_play_bar_layout);
        mDurationTv = (TextView)findViewById(R.id.duration_tv);
    }

    /**
     * Quoted content and left-side messages share the theme-coloured bars, and only right-side,
     * non-quoted messages get white bars.
     */
    public void setInRef(boolean isInRef, boolean isLeft){
        this.mInRef = isInRef;
        this.mIsLeft = isLeft;

        if(isInRef || isLeft){ // 左方消息
            mAudioPlayBarLayout.resetBarColor(R.color.theme_2);
        }else{
            mAudioPlayBarLayout.resetBarColor(R.color.white);
        }
    }

    public RelativeLayout getMainRl() {
        return mMainRl;
    }

    public void onSoundReady(AudioInfo audio){
        this.mAudio = audio;
        // The play state is taken from the AudioInfo, so a bubble rebound to audio that is already
        // playing resumes its pause icon and animation.
        this.mPlaying = audio.isPlaying();
        this.mReady = true;
        if(mInRef || mIsLeft){ // 左方消息
            mMainRl.setBackgroundResource(R.drawable.bg_sound_left);
        }else {
            mMainRl.setBackgroundResource(R.drawable.bg_sound_right);
        }

        // Shows the remaining time: whole duration divided by 1000 minus the progress value, with
        // two apostrophes as the seconds mark.
        String duration = (audio.getDuration() / 1000 - audio.getProgress()) + "''";
        mDurationTv.setText(duration);
        if(mInRef || mIsLeft){ // 左方消息
            mDurationTv.setTextColor(mActivity.getResources().getColor(R.color.theme_2));
        }else{
            mDurationTv.setTextColor(mActivity.getResources().getColor(R.color.white));
        }

        if (audio.isPlaying()) {
            startPlay();
        } else {
            stopPlay();
        }
    }

    /**
     * Puts the bubble in a non-tappable state with the unready icon, dark text and the full
     * duration, and hides the bars without stopping their animation.
     */
    public void onSoundUnready(AudioInfo audio){
        this.mAudio = audio;
        this.mPlaying = false;
        this.mReady = false;
        if(mInRef || mIsLeft){ // 左方消息
            mMainRl.setBackgroundResource(R.drawable.bg_sound_left);
            mPlayIv.setBackgroundResource(R.drawable.play_unready_left);
        }else{
            mMainRl.setBackgroundResource(R.drawable.bg_sound_right);
            mPlayIv.setBackgroundResource(R.drawable.play_unready_right);
        }

        String duration = (audio.getDuration() / 1000) + "''";
        mDurationTv.setText(duration);
        mDurationTv.setTextColor(mActivity.getResources().getColor(R.color.dark_text));

        mAudioPlayBarLayout.setVisibility(INVISIBLE);
    }

    public void setDuration(String duration) {
        mDurationTv.setText(duration);
    }

    /**
     * Switches the bubble to the pause icon and runs the bar animation.
     */
    public void startPlay() {
        this.mPlaying = true;
        if(mInRef || mIsLeft){ // 左方消息
            mPlayIv.setBackgroundResource(R.drawable.pause_ready_left);
        }else{
            mPlayIv.setBackgroundResource(R.drawable.pause_ready_right);
        }
        mAudioPlayBarLayout.setVisibility(VISIBLE);
        mAudioPlayBarLayout.startAnimate();
    }

    /**
     * Needs mAudio to have been set by onSoundReady or onSoundUnready first.
     */
    public void stopPlay() {
        this.mPlaying = false;
        if(mInRef || mIsLeft){ // 左方消息
            mPlayIv.setBackgroundResource(R.drawable.play_ready_left);
        }else{
            mPlayIv.setBackgroundResource(R.drawable.play_ready_right);
        }
        mAudioPlayBarLayout.setVisibility(INVISIBLE);
        mAudioPlayBarLayout.endAnimate();
        // Resets the label to the full length and overwrites any remaining-time text set earlier.
        String duration = (mAudio.getDuration() / 1000) + "''";
        mDurationTv.setText(duration);
    }

    private IOnSoundPlayClickListener mOnSoundPlayClickListener;

    public void setOnSoundPlayClickListener(IOnSoundPlayClickListener onSoundPlayClickListener) {
        this.mOnSoundPlayClickListener = onSoundPlayClickListener;
    }

    public interface IOnSoundPlayClickListener {
        void onPlayClick();

        void onStopClick();
    }

}
