/*
 * Runs a press-and-hold voice recorder panel. Pressing inside a circular hot zone starts recording
 * through the shared AudioPlayer, dragging into a strip at the bottom of the screen arms cancel,
 * and lifting the finger stops recording. The touch handler and the AudioPlayer completion
 * callback share mRecording, mCanceling and mUse. On lift, mUse records whether the finger was
 * outside the cancel strip, and the completion callback passes it to onRecordReady and then resets
 * it. Every hit test compares raw screen coordinates with geometry computed once in init.
 */
package com.fenlavik.qaapp.chat.message.audio;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.utils.AudioPlayer;
import com.fenlavik.qaapp.utils.MeasureHelper;
import com.fenlavik.qaapp.utils.ToastUtil;

public class SoundRecordLayout extends LinearLayout {
    private AudioRecordBarLayout mAudioRecordBarLayout;
    private TextView mStateTv;

    private RelativeLayout mCancelRl;
    private TextView mCancelTv;

    private IActivity mActivity;

    /**
     * Hit-test geometry in raw screen pixels: the centre and radius of the record circle, and the
     * height of the bottom cancel strip.
     */
    private float mCenterX;
    private float mCenterY;
    private int mRecordRadius;
    private int mCancelHeight;
    private int mScreenHeight;

    private boolean mRecording = false; // 录制状态
    private boolean mCanceling = false; // 取消状态
    /**
     * Stays true except between a lift and the next successful completion callback, which hands it
     * to onRecordReady and sets it back to true.
     */
    private boolean mUse = true; // 正在取消的情况下释放是否使用

    /**
     * Status codes passed to onRecordStatusChanged.
     */
    public static final int RECORD_START = 1;
    public static final int RECORD_STOP = 2;
    public static final int RECORD_TOO_SHORT = 3;
    public static final int RECORD_FAILED = 4;

    public SoundRecordLayout(Context context) {
        super(context);

        init();
    }

    public SoundRecordLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SoundRecordLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_sound_record, this);
        // The hosting context must implement IActivity, since permission checks, resources and
        // system services all come through it.
        mActivity = (IActivity) getContext();

        mRecordRadius = mActivity.getResources().getDimensionPixelOffset(R.dimen.h_pop_record_icon_outer_radius);
        mCancelHeight = mActivity.getResources().getDimensionPixelOffset(R.dimen.h_sound_record_cancel_height);
        mScreenHeight = MeasureHelper.getInstance().getScreenHeight();
        mCenterX = MeasureHelper.getInstance().getScreenWidth() / 2.0f;
        // The vertical centre is the screen height minus half of h_sound_record_height, which is
        // the middle of a panel that tall sitting at the screen bottom.
        mCenterY = MeasureHelper.getInstance().getScreenHeight() * 1.0f
                - mActivity.getResources().getDimensionPixelOffset(R.dimen.h_sound_record_height) * 0.5f;

        mAudioRecordBarLayout = (AudioRecordBarLayout) findViewById(R.id.audio_record_bar_layout);
        mStateTv = (TextView) findViewById(R.id.state_tv);

        mCancelRl = (RelativeLayout) findViewById(R.id.cancel_rl);
        mCancelTv = (TextView) findViewById(R.id.cancel_tv);

        // Starts in the idle state, with the idle prompt shown and the bars hidden.
        changeModePending();
    }

    public void setRecordState(String recordState) {
        mStateTv.setText(recordState);
    }

    public void setCancelHint(String cancelHint) {
        mCancelTv.setText(cancelHint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true even when the press misses the circle or lacks permission claims
                // the gesture, so the later MOVE and UP events still reach this view.
                if (!isWithinRecordRange(event.getRawX(), event.getRawY())) {
                    return true;
                }

                if (!mActivity.checkSoundPermission()) {
                    return true;
                }

                // 提示录音
                Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(100);
                }

                changeModeRecording();
                if (mOnRecordStatusChangeListener != null) {
                    mOnRecordStatusChangeListener.onRecordStatusChanged(RECORD_START);
                }
                // The callback drives the whole result: onProgress updates the seconds label, and
                // onCompletion returns the panel to idle and reports the outcome.
                AudioPlayer.getInstance().startRecord(new AudioPlayer.Callback() {
                    @Override
                    public void onProgress(int progress) {
                        String state = progress + "''";
                        setRecordState(state);
                    }

                    @Override
                    public void onCompletion(boolean success) {
                        changeModePending();
                        int duration = AudioPlayer.getInstance().getDuration();
                        if (mOnRecordStatusChangeListener != null) {
                            // A zero duration counts as a failure even when success is true.
                            // Otherwise, a duration below AudioPlayer.MIN_RECORD_DURATION gives
                            // RECORD_TOO_SHORT, and only a longer one gives RECORD_STOP followed
                            // by onRecordReady. The toasts sit inside the listener check, so
                            // nothing is shown when no listener is set.
                            if (!success || duration == 0) {
                                ToastUtil.toastShortMessage("录制失败");
                                mOnRecordStatusChangeListener.onRecordStatusChanged(RECORD_FAILED);
                            } else if (duration < AudioPlayer.MIN_RECORD_DURATION) {
                                ToastUtil.toastShortMessage("录制时间过短");
                                mOnRecordStatusChangeListener.onRecordStatusChanged(RECORD_TOO_SHORT);
                            } else {
                                mOnRecordStatusChangeListener.onRecordStatusChanged(RECORD_STOP);
                                mOnRecordStatusChangeListener.onRecordReady(AudioPlayer.getInstance().getAudioRecordPath(), duration, mUse);
                                // Resets the send flag so the next recording is sent unless its
                                // own lift lands in the cancel strip.
                                mUse = true;
                            }
                        }
                    }
                });

                return true;
            case MotionEvent.ACTION_MOVE:
                // Cancel tracking only happens while a recording is under way.
                if (!mRecording) {
                    break;
                }

                // Recomputed on every move, so dragging back out of the strip disarms cancel.
                mCanceling = isWithinCancelRange(event.getRawX(), event.getRawY());
                if (mCanceling) {
                    setCancelHint("取消发送");
                    mCancelRl.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                    mCancelTv.setTextColor(mActivity.getResources().getColor(R.color.neg_red));
                } else {
                    setCancelHint("拖动到此处取消发送");
                    mCancelRl.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                    mCancelTv.setTextColor(mActivity.getResources().getColor(R.color.neg_red));
                }
                break;
            case MotionEvent.ACTION_UP:
                // A lift in the cancel strip with no recording under way is treated as a request
                // to close the panel.
                if (!mRecording && isWithinCancelRange(event.getRawX(), event.getRawY())) {
                    if(mQuitRecordHandler != null){
                        mQuitRecordHandler.quitRecord();
                    }
                }

                // Must run before changeModePending, which clears mCanceling. Taken later, the
                // flag would always read as send.
                mUse = !mCanceling;

                changeModePending();
                if(mOnRecordStatusChangeListener != null){
                    mOnRecordStatusChangeListener.onRecordStatusChanged(RECORD_STOP);
                }

                // The stop runs on every lift, and the RECORD_STOP above is sent whether or not a
                // recording started.
                AudioPlayer.getInstance().stopRecord();
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Circle test on squared distances, avoiding a square root. For example, with centre (540,
     * 1800) and radius 100, a touch at (600, 1880) gives 60² + 80² = 10000 ≤ 10000, so it counts
     * as inside.
     */
    public boolean isWithinRecordRange(float rawX, float rawY) {
        return (rawX - mCenterX) * (rawX - mCenterX)
                + (rawY - mCenterY) * (rawY - mCenterY) <= mRecordRadius * mRecordRadius;
    }

    public boolean isWithinCancelRange(float rawX, float rawY) {
        // Only the Y coordinate matters, so the strip covers the full screen width across the
        // bottom mCancelHeight pixels.
        return rawY >= mScreenHeight - mCancelHeight && rawY <= mScreenHeight;
    }

    /**
     * Idle state: clears both flags, restores the hold-to-talk prompt and the muted quit styling,
     * and hides and stops the bars.
     */
    private void changeModePending() {
        mRecording = false;
        mCanceling = false;
        setRecordState("按住开始讲话(不超过60秒)");
        setCancelHint("退出录制");
        mCancelRl.setBackgroundColor(mActivity.getResources().getColor(R.color.cancel_sound_back_nor));
        mCancelTv.setTextColor(mActivity.getResources().getColor(R.color.cancel_sound_fore_nor));

        mAudioRecordBarLayout.setVisibility(INVISIBLE);
        mAudioRecordBarLayout.endAnimate();
    }

    /**
     * Recording state: the cancel strip switches to the drag-here hint in the alert colours, and
     * the bars start animating.
     */
    private void changeModeRecording() {
        mRecording = true;
        mCanceling = false;
        setCancelHint("拖动到此处取消发送");
        mCancelRl.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
        mCancelTv.setTextColor(mActivity.getResources().getColor(R.color.neg_red));

        mAudioRecordBarLayout.setVisibility(VISIBLE);
        mAudioRecordBarLayout.startAnimate();
    }

    private IOnRecordStatusChangeListener mOnRecordStatusChangeListener;

    public void setOnRecordStatusChangeListener(IOnRecordStatusChangeListener onSoundRecordListener) {
        this.mOnRecordStatusChangeListener = onSoundRecordListener;
    }

    private IQuitRecordHandler mQuitRecordHandler;

    public void setQuitRecordHandler(IQuitRecordHandler mQuitRecordHandler) {
        this.mQuitRecordHandler = mQuitRecordHandler;
    }

    public interface IOnRecordStatusChangeListener {
        void onRecordStatusChanged(int recordStatus);

        void onRecordReady(String audioPath, int duration, boolean use);
    }

    public interface IQuitRecordHandler{
        void quitRecord();
    }

}
