/*
 * Builds one short-video page: it inflates the page layout, fills it from a Video, and drives a
 * VideoPlayerWrapper handed in through setVideoPlayer. Progress events reach onProgress, which
 * updates mCurrentPlayTime in seconds, the seek bar in milliseconds and the time label, then
 * rechecks the viewer's rights and pauses once the trial window is passed. Rights come from two
 * checks. Authorized means the viewer owns the video, has subscribed to a paid album, or has an
 * unexpired membership for a free one; permitted also allows anything inside getAllowedTime
 * seconds. Taps go to an IOnShortVideoClickListener along with the video and its list position.
 * applyVideo must run before playback starts, because the rights checks dereference mVideo.
 */
package com.fenlavik.qaapp.video.play_list.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;
import com.fenlavik.qaapp.utils.NumberCountUtil;
import com.fenlavik.qaapp.video.base.Video;
import com.fenlavik.qaapp.video.display_list.album.view.ReviewLayout;
import com.fenlavik.qaapp.video.play_list.component.VideoPlayerWrapper;
import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Acts as the seek bar's listener and as the player's event listener, so drag gestures and
 * playback ticks both feed the same time and rights state.
 */
public class ShortVideoLayout extends RelativeLayout implements PointSeekBar.IOnPointSeekBarProgressChangeListener, VideoPlayerWrapper.IOnShortVideoPlayEventChangedListener {

    private static final String TAG = "HDShortVideoLayout";

    private IActivity mActivity;

    private View mRootView;

    private RelativeLayout mVideoRl;
    private TXCloudVideoView mVideoView;
    private ImageView mCoverIv;
    private ImageView mPlayIv;
    private LinearLayout mPlayTimeLl;
    private TextView mPlayTimeTv;
    private ImageView mSwitchOrientationIv;

    /**
     * May stay null; every forwarding click handler checks it first, so taps do nothing until a
     * listener is set.
     */
    private IOnShortVideoClickListener mOnShortVideoClickListener;
    private Video mVideo;
    /**
     * List position of the bound video, passed back unchanged in every listener callback.
     */
    private int mPosition;
    /**
     * True while the user is dragging the seek bar; handlePlayProgress returns early so player
     * ticks do not move the thumb under the finger.
     */
    private boolean mStartSeek = false;
    /**
     * Wall-clock time of the last drag release; progress ticks arriving within 100 ms of it are
     * not drawn.
     */
    private long mTrackingTouchTS = 0;
    private PointSeekBar mSeekBar;

    private LinearLayout mAlbumInfoLl;
    private TextView mAlbumNameTv;
    private TextView mVideoNoTv;
    private TextView mVideoNameTv;

    private LinearLayout mAuthTipLl;
    private TextView mAuthTipTv;
    private ImageView mAuthTipIv;

    private RelativeLayout mPermitRl;
    private TextView mPermitNavTv;
    private Button mPermitNavBtn;
    private LinearLayout mPermitReplayLl;

    private ImageView mFaceIv;
    private TextView mNicknameTv;
    private TextView mUploadTimeTv;

    private LinearLayout mLikeLl;
    private ImageView mLikeIv;
    private TextView mLikeCountTv;

    private LinearLayout mCollectLl;
    private ImageView mCollectIv;
    private TextView mCollectCountTv;

    private LinearLayout mMsgLl;
    private TextView mMsgCountTv;

    private ReviewLayout mReviewLayout;

    /**
     * Set from outside by setVideoPlayer. startPlay, stopPlay, stopForPlaying and pausePlay do
     * nothing while it is null, but seek and onProgress use it without a check.
     */
    private VideoPlayerWrapper mVideoPlayer;
    /**
     * Playback position in seconds. It is an int from the player's progress bundle, or
     * progressTime / 1000f after a seek, and it is compared against getAllowedTime in
     * isVideoPlayPermitted().
     */
    private float mCurrentPlayTime = 0;

    public ShortVideoLayout(Context context) {
        super(context);
        init(context);
    }

    public ShortVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShortVideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Points the wrapper's output at this page's video view; the requestLayout makes the view lay
     * out again for the new player.
     */
    public void setVideoPlayer(VideoPlayerWrapper videoPlayer) {
        mVideoPlayer = videoPlayer;
        mVideoPlayer.setPlayerView(mVideoView);
        mVideoView.requestLayout();
        Log.i(TAG, "[setVideoPlayer] , PLAY_EVT_PLAY_PROGRESS，" + mVideoPlayer.hashCode() + ", params = " + mVideoPlayer.getVideoParams());

    }

    private void init(Context context) {

        // The context must implement IActivity, otherwise this cast throws ClassCastException
        // while the view is being constructed.
        mActivity = (IActivity) context;

        mRootView = LayoutInflater.from(context).inflate(R.layout.layout_short_video, null);
        addView(mRootView);

        mVideoRl = mRootView.findViewById(R.id.video_rl);

        mVideoView = mRootView.findViewById(R.id.video_view);
        mVideoView.setOnClickListener(view -> {
            onPausePlayClick();
        });

        mCoverIv = mRootView.findViewById(R.id.cover_iv);

        mPlayIv = mRootView.findViewById(R.id.play_iv);
        // Alpha ranges over 0 to 255, so 150 leaves the button background partly see-through; the
        // album bar (150) and permit overlay (180) use the same approach.
        mPlayIv.getBackground().setAlpha(150);
        mPlayIv.setOnClickListener(view -> {
            onPausePlayClick();
        });

        mPlayTimeLl = mRootView.findViewById(R.id.play_time_ll);

        mPlayTimeTv = mRootView.findViewById(R.id.play_time_tv);
        // Shows "00:00 / 00:00" until the first progress tick arrives.
        setProgressTime(0, 0);

        mSwitchOrientationIv = mRootView.findViewById(R.id.switch_orientation_iv);
        mSwitchOrientationIv.setOnClickListener(view -> {
            if (mOnShortVideoClickListener != null) {
                mOnShortVideoClickListener.onSwitchOrientationClick(mVideo, mPosition, mCurrentPlayTime);
            }
        });
        // Hidden by default; setVideoSizeInfo shows it only for videos that are not taller than
        // about square.
        mSwitchOrientationIv.setVisibility(GONE);

        mSeekBar = mRootView.findViewById(R.id.seek_bar);
        mSeekBar.setOnPointSeekBarProgressChangeListener(this);

        mAlbumInfoLl = mRootView.findViewById(R.id.album_info_ll);
        mAlbumInfoLl.getBackground().setAlpha(150);
        // Starts hidden and is revealed by applyVideo, so a page with no video bound shows no
        // album bar.
        mAlbumInfoLl.setVisibility(GONE);
        mAlbumInfoLl.setOnClickListener(view -> {
            if (mOnShortVideoClickListener != null) {
                mOnShortVideoClickListener.onAlbumClick(mVideo, mPosition);
            }
        });
        mAlbumNameTv = mRootView.findViewById(R.id.album_name_tv);

        mVideoNoTv = mRootView.findViewById(R.id.video_no_tv);

        mVideoNameTv = mRootView.findViewById(R.id.video_name_tv);

        mAuthTipLl = mRootView.findViewById(R.id.auth_tip_ll);
        // Both the tip banner and the overlay button lead to getVideoPlayAuthorization, which does
        // nothing if the viewer is already authorized.
        mAuthTipLl.setOnClickListener((view) -> {
            getVideoPlayAuthorization();
        });
        mAuthTipLl.setVisibility(GONE);

        mAuthTipTv = mRootView.findViewById(R.id.auth_tip_tv);

        mAuthTipIv = mRootView.findViewById(R.id.auth_tip_iv);

        mPermitRl = mRootView.findViewById(R.id.permit_rl);
        mPermitRl.getBackground().setAlpha(180);
        mPermitRl.setVisibility(GONE);

        mPermitNavBtn = mRootView.findViewById(R.id.permit_nav_btn);
        mPermitNavBtn.setOnClickListener(view -> {
            getVideoPlayAuthorization();
        });

        mPermitReplayLl = mRootView.findViewById(R.id.permit_replay_ll);
        // Replays from the start of the video with permission set to true. Position 0 is always
        // inside the trial window, and seek also refreshes the tip and overlay visibility.
        mPermitReplayLl.setOnClickListener(view -> {
            mPlayIv.setVisibility(GONE);
            seek(0, true);
        });

        mPermitNavTv = mRootView.findViewById(R.id.permit_nav_tv);

        mFaceIv = mRootView.findViewById(R.id.face_iv);
        mFaceIv.setOnClickListener(view -> {
            if (mOnShortVideoClickListener != null) {
                mOnShortVideoClickListener.onUserClick(mVideo, mPosition);
            }
        });

        mNicknameTv = mRootView.findViewById(R.id.nickname_tv);
        mNicknameTv.setOnClickListener(view -> {
            if (mOnShortVideoClickListener != null) {
                mOnShortVideoClickListener.onUserClick(mVideo, mPosition);
            }
        });

        mUploadTimeTv = mRootView.findViewById(R.id.upload_time_tv);
        mUploadTimeTv.setOnClickListener(view -> {
            if (mOnShortVideoClickListener != null) {
                mOnShortVideoClickListener.onUserClick(mVideo, mPosition);
            }
        });

        mLikeLl = mRootView.findViewById(R.id.like_ll);
        mLikeLl.setOnClickListener(view -> {
            if (mOnShortVideoClickListener != null) {
                mOnShortVideoClickListener.onLikeClick(mVideo, mPosition);
            }
        });

        mLikeIv = mRootView.findViewById(R.id.like_iv);

        mLikeCountTv = mRootView.findViewById(R.id.like_count_tv);

        mCollectLl = mRootView.findViewById(R.id.collect_ll);
        mCollectLl.setOnClickListener(view -> {
            if (mOnShortVideoClickListener != null) {
                mOnShortVideoClickListener.onCollectClick(mVideo, mPosition);
            }
        });

        mCollectIv = mRootView.findViewById(R.id.collect_iv);

        mCollectCountTv = mRootView.findViewById(R.id.collect_count_tv);

        mMsgLl = mRootView.findViewById(R.id.msg_ll);
        mMsgLl.setOnClickListener(view -> {
            if (mOnShortVideoClickListener != null) {
                mOnShortVideoClickListener.onMsgClick(mVideo, mPosition);
            }
        });

        mMsgCountTv = mRootView.findViewById(R.id.msg_count_tv);

        mReviewLayout = mRootView.findViewById(R.id.review_layout);
        // Forwards approve and reject choices from the review panel. The panel itself is shown
        // only by checkReviewAuthStatus.
        mReviewLayout.setOnReviewChoiceItemListener(new ReviewLayout.IOnReviewChoiceItemListener() {
            @Override
            public void onApproveClick() {
                if (mOnShortVideoClickListener != null) {
                    mOnShortVideoClickListener.onApproveClick(mVideo, mPosition);
                }
            }

            @Override
            public void onRejectClick() {
                if (mOnShortVideoClickListener != null) {
                    mOnShortVideoClickListener.onRejectClick(mVideo, mPosition);
                }
            }
        });

    }

    /**
     * Sizes the video view and cover to the video's aspect ratio. The work is posted so it runs
     * after mVideoRl has been measured; before that, the measured sizes would be zero.
     */
    public void setVideoSizeInfo(int width, int height) {
        mVideoRl.post(() -> {
            int layoutWidth = mVideoRl.getMeasuredWidth();
            int layoutHeight = mVideoRl.getMeasuredHeight();
            //判断是否是超窄屏视频，宽高比大于/小于layout的宽高比
            boolean isUltraNarrow = (layoutWidth * height >= width * layoutHeight);
            if (isUltraNarrow) {
                RelativeLayout.LayoutParams videoLayoutParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
                videoLayoutParams.width =ViewGroup.LayoutParams.MATCH_PARENT;
                videoLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mVideoView.setLayoutParams(videoLayoutParams);

                RelativeLayout.LayoutParams coverLayoutParams = (RelativeLayout.LayoutParams) mCoverIv.getLayoutParams();
                coverLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                coverLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mCoverIv.setLayoutParams(coverLayoutParams);

                mCoverIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                // Fits the video to the full width and derives its height from the aspect ratio.
                // For a 1080-wide layout and a 1280x720 video, the height is 1080*720/1280 = 607
                // px. The cover uses the same height, so the two stay aligned.
                int newVideoHeight = (int) ((layoutWidth * height) * 1.0f / width);
                RelativeLayout.LayoutParams videoLayoutParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
                videoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                videoLayoutParams.height = newVideoHeight;
                mVideoView.setLayoutParams(videoLayoutParams);

                RelativeLayout.LayoutParams coverLayoutParams = (RelativeLayout.LayoutParams) mCoverIv.getLayoutParams();
                coverLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                coverLayoutParams.height = newVideoHeight;
                mCoverIv.setLayoutParams(coverLayoutParams);

                mCoverIv.setScaleType(ImageView.ScaleType.MATRIX);
            }

            //判断是否是近方，宽高比小于1.05
            boolean isAlmostSquare = (height * 1.0f / width < 1.05f);
            if (isAlmostSquare) {
                mPlayTimeLl.setVisibility(VISIBLE);
                mSwitchOrientationIv.setVisibility(VISIBLE);
            } else {
                mPlayTimeLl.setVisibility(GONE);
                mSwitchOrientationIv.setVisibility(GONE);
            }
        });
    }

    public Video getVideo() {
        return mVideo;
    }

    /**
     * Binds a video to the page. The last calls decide the stop point, trial tip and overlay, and
     * they all read the mVideo set here, so this must run before playback reports progress.
     */
    public void applyVideo(Video video, int position) {

        mVideo = video;
        mPosition = position;

        mAlbumInfoLl.setVisibility(VISIBLE);
        mAlbumNameTv.setText(video.getAlbumName());

        // Episodes numbered zero or below get no number label.
        if (video.getVideoNo() > 0) {
            String videoNo = "第" + video.getVideoNo() + "集";
            mVideoNoTv.setText(videoNo);

            mVideoNoTv.setVisibility(VISIBLE);
        } else {
            mVideoNoTv.setVisibility(GONE);
        }

        // Appends each tab as "  #tab" after the title and colours only the appended part. For
        // example, title "Cat" (3 chars) with tab "a" becomes "Cat  #a", with the span covering 3
        // to 7. With no tabs the lengths match, so no span is set.
        StringBuilder videoNameSb = new StringBuilder(video.getVideoName());
        int videoNameLength = videoNameSb.length();
        if (video.getTabs() != null && video.getTabs().size() > 0) {
            for (String tab : video.getTabs()) {
                videoNameSb.append("  #").append(tab);
            }
        }
        int videoNameTabsLength = videoNameSb.length();
        SpannableString videoNameStr = new SpannableString(videoNameSb.toString());
        if (videoNameTabsLength > videoNameLength) {
            videoNameStr.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.video_tabs)), videoNameLength, videoNameTabsLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mVideoNameTv.setText(videoNameStr);

        // Loads the author's face image into mFaceIv; run() starts the download.
        new UserFaceDownloader((IActivity) getContext(), video.getFaceUrl()).applyImageIv(mFaceIv).run();

        mNicknameTv.setText(video.getNickname());

        mUploadTimeTv.setText(video.getPublishTime());

        mMsgCountTv.setText(NumberCountUtil.formatCount(video.getMsgCount()));

        displayLikeAndCollectInfo(video, position);

        checkReviewAuthStatus(video, position);

        updateSeekBarStopPointInfo();

        updateVideoAuthTipStatus();
        updateVideoPermitNavStatus();

    }

    /**
     * Ignores updates for any video other than the bound one, compared by ID. This keeps a
     * callback for a recycled page from repainting it. The state shown is always read from mVideo,
     * and position is not used.
     */
    public void displayLikeAndCollectInfo(Video video, int position) {

        if (video == null || mVideo == null) {
            return;
        }

        if (video.getVideoID() != mVideo.getVideoID()) {
            return;
        }

        mLikeIv.setBackgroundResource(mVideo.isLiked() ? R.drawable.ar_liked_video : R.drawable.ar_like_video);
        mLikeCountTv.setTextColor(getContext().getResources().getColor(mVideo.isLiked() ? R.color.video_red : R.color.white));
        mLikeCountTv.setText(NumberCountUtil.formatCount(mVideo.getLikeCount()));

        mCollectIv.setBackgroundResource(mVideo.isCollected() ? R.drawable.ar_collected_video : R.drawable.ar_collect_video);
        // The condition is inverted compared with the like line above, but the result matches: red
        // when collected, white otherwise.
        mCollectCountTv.setTextColor(getContext().getResources().getColor(!mVideo.isCollected() ? R.color.white : R.color.video_red));
        mCollectCountTv.setText(NumberCountUtil.formatCount(mVideo.getCollectCount()));
    }

    /**
     * Shows the review panel only for a video that is not yet reviewed and that the viewer is
     * allowed to review. As above, updates for a different video ID are ignored.
     */
    public void checkReviewAuthStatus(Video video, int position) {

        if (video == null || mVideo == null) {
            return;
        }

        if (video.getVideoID() != mVideo.getVideoID()) {
            return;
        }

        if (mVideo.isReviewed()) {
            mReviewLayout.setVisibility(GONE);
        } else if (mVideo.isReviewAuthorized()) {
            mReviewLayout.setVisibility(VISIBLE);
        } else {
            mReviewLayout.setVisibility(GONE);
        }

    }

    /**
     * When the viewer is not authorized, the seek bar gets a stop mark at the trial limit in
     * milliseconds. For example, an allowed time of 30 puts the mark at 30000, coloured by whether
     * the album is paid. Authorized viewers get no mark.
     */
    public void updateSeekBarStopPointInfo() {
        if (!isVideoPlayAuthorized()) {
            int colorCode = 0;
            if (mVideo.isAlbumPaid()) {
                colorCode = getContext().getResources().getColor(R.color.paid_dark);
            } else {
                colorCode = getContext().getResources().getColor(R.color.auth_dark);
            }
            mSeekBar.enableStop(mVideo.getAllowedTime() * 1000, colorCode);
        } else {
            mSeekBar.disableStop();
        }

    }

    /**
     * Shows the trial-limit banner to viewers who are not authorized. Paid albums get the
     * white-text subscribe look; free videos get the dark-text membership-renewal look. The text
     * includes the allowed seconds.
     */
    public void updateVideoAuthTipStatus() {

        if (mAuthTipLl == null) {
            return;
        }

        if (isVideoPlayAuthorized()) {
            mAuthTipLl.setVisibility(GONE);
        } else {
            mAuthTipLl.setVisibility(VISIBLE);
            if (mVideo.isAlbumPaid()) {
                String authTip = "试看" + mVideo.getAllowedTime() + "秒，订阅视频合集可观看完整视频";
                mAuthTipTv.setText(authTip);
                mAuthTipTv.setTextColor(getResources().getColor(R.color.white));

                mAuthTipIv.setBackgroundResource(R.drawable.arrow_auth_paid);

                mAuthTipLl.setBackgroundResource(R.drawable.bg_auth_tip_paid);
            } else {
                String authTip = "试看" + mVideo.getAllowedTime() + "秒，续费视频会员可观看完整视频";
                mAuthTipTv.setText(authTip);
                mAuthTipTv.setTextColor(getResources().getColor(R.color.dark_text));

                mAuthTipIv.setBackgroundResource(R.drawable.arrow_auth_free);

                mAuthTipLl.setBackgroundResource(R.drawable.bg_auth_tip_free);
            }
        }

    }

    /**
     * Returns true only when the banner's visibility disagrees with the current authorization.
     * This lets onProgress redraw the banner only when it needs to, not on every tick.
     */
    public boolean shouldUpdateVideoAuthTipStatus() {
        if (mAuthTipLl == null) {
            return false;
        }

        if (isVideoPlayAuthorized() && mAuthTipLl.getVisibility() == VISIBLE) {
            return true;
        } else return !isVideoPlayAuthorized() && mAuthTipLl.getVisibility() == GONE;

    }

    /**
     * Covers the video with the blocking overlay once playback is no longer permitted, meaning the
     * viewer is past the trial time and not authorized. Its text and button styling differ for
     * paid albums and free videos.
     */
    public void updateVideoPermitNavStatus() {

        if (mPermitRl == null) {
            return;
        }

        if (isVideoPlayPermitted()) {
            mPermitRl.setVisibility(GONE);
        } else {
            mPermitRl.setVisibility(VISIBLE);
            if (mVideo.isAlbumPaid()) {
                mPermitNavTv.setText("订阅视频合集可观看完整视频");
                mPermitNavTv.setTextColor(getContext().getResources().getColor(R.color.white));

                mPermitNavBtn.setText("订阅视频合集");
                mPermitNavBtn.setTextColor(getContext().getResources().getColor(R.color.white));
                mPermitNavBtn.setBackgroundResource(R.drawable.bg_auth_nav_paid);
            } else {
                mPermitNavTv.setText("续费视频会员可观看完整视频");
                mPermitNavTv.setTextColor(getContext().getResources().getColor(R.color.white));

                mPermitNavBtn.setText("续费视频会员");
                mPermitNavBtn.setTextColor(getContext().getResources().getColor(R.color.auth_dark));
                mPermitNavBtn.setBackgroundResource(R.drawable.bg_auth_nav_free);
            }
        }

    }

    /**
     * Same mismatch test as shouldUpdateVideoAuthTipStatus, applied to the overlay and to the
     * time-dependent permission check.
     */
    private boolean shouldUpdateVideoPermitNavStatus() {

        if (mPermitRl == null) {
            return false;
        }

        if (isVideoPlayPermitted() && mPermitRl.getVisibility() == VISIBLE) {
            return true;
        } else return !isVideoPlayPermitted() && mPermitRl.getVisibility() == GONE;

    }

    /**
     * Checks access regardless of position. The owner always has access; a paid album needs a
     * subscription; a free video needs an unexpired membership.
     */
    private boolean isVideoPlayAuthorized() {

        //视频所有者，任何时候可观看
        if (mVideo.getUserID() == mActivity.getSelf().getUserID()) {
            return true;
        }

        if (mVideo.isAlbumPaid()) {
            return mVideo.isAlbumSubscribed();
        } else {//免费视频
            return !mVideo.isMembershipExpired();
        }

    }

    /**
     * Uses mCurrentPlayTime in seconds, so whether this returns true depends on where playback is.
     * Any time strictly below the allowed seconds is permitted, even for viewers who are not
     * authorized.
     */
    private boolean isVideoPlayPermitted() {

        //视频所有者，任何时候可观看
        if (mVideo.getUserID() == mActivity.getSelf().getUserID()) {
            return true;
        }

        //未超过试看时长，可观看
        if (mCurrentPlayTime < mVideo.getAllowedTime()) {
            return true;
        }

        //仅视频集可观看的为付费视频
        if (mVideo.isAlbumPaid()) {
            return mVideo.isAlbumSubscribed();
        } else {//免费视频
            return !mVideo.isMembershipExpired();
        }

    }

    /**
     * Millisecond form of the check above, used for seek-bar and progress values. For an allowed
     * time of 30, a value of 29999 is permitted and 30000 falls through to the authorization
     * rules.
     */
    private boolean isVideoPlayPermitted(int millisecond) {

        //视频所有者，任何时候可观看
        if (mVideo.getUserID() == mActivity.getSelf().getUserID()) {
            return true;
        }

        //未超过试看时长，可观看
        if (millisecond < mVideo.getAllowedTime() * 1000) {
            return true;
        }

        //仅视频集可观看的为付费视频
        if (mVideo.isAlbumPaid()) {
            return mVideo.isAlbumSubscribed();
        } else {//免费视频
            return !mVideo.isMembershipExpired();
        }

    }

    /**
     * The bundle carries both whole seconds (for the label and mCurrentPlayTime) and milliseconds
     * (for the seek bar and the wrapper's playback time).
     */
    private void handlePlayProgress(Bundle bundle) {

        if (mStartSeek) {
            return;
        }

        int playTime = bundle.getInt("EVT_PLAY_PROGRESS");
        int totalTime = bundle.getInt("EVT_PLAY_DURATION");
        int progressTime = bundle.getInt("EVT_PLAY_PROGRESS_MS");
        int durationTime = bundle.getInt("EVT_PLAY_DURATION_MS");

        // Past the trial limit without rights, both values are clamped to the limit. The UI then
        // stays at the stop mark even if the player has run slightly beyond it before onProgress
        // pauses it.
        if (!isVideoPlayPermitted(progressTime)) {
            if (mVideo != null) {
                playTime = mVideo.getAllowedTime();
                progressTime = mVideo.getAllowedTime() * 1000;
            }
        }

        // Updated before the 100 ms guard below, so rights checks see the new position even on
        // ticks that are not drawn.
        mCurrentPlayTime = playTime;

        if (mVideoPlayer != null) {
            mVideoPlayer.updatePlaybackTime(progressTime);
        }

        // 刚拖动结束时忽略进度回调，避免进度条回跳
        if (Math.abs(System.currentTimeMillis() - mTrackingTouchTS) < 100) {
            return;
        }

        if (mSeekBar != null) {
            // The maximum is set on every tick because the duration is known only from progress
            // events.
            mSeekBar.setMaxProgress(durationTime);
            mSeekBar.setProgress(progressTime);
        }
        if (mPlayTimeTv != null) {
            setProgressTime(playTime, totalTime);
        }
    }

    /**
     * Toggles playback. Resuming hides the play icon; pausing goes through pausePlay, which shows
     * it.
     */
    private void onPausePlayClick() {
        if (mVideoPlayer == null) {
            return;
        }

        if (!mVideoPlayer.isPlaying()) {
            mVideoPlayer.resumePlay();
            mPlayIv.setVisibility(GONE);
        } else {
            pausePlay();
        }
    }

    @Override
    public void onProgressChanged(PointSeekBar seekBar, int progress, boolean fromUser) {

        if (mPlayTimeTv != null) {
            setProgressTime(progress / 1000, seekBar.getMaxProgress() / 1000);
        }
    }

    /**
     * Formats both times as zero-padded mm:ss, with the current part in white and the total part
     * in gray. For example, 125 and 630 give "02:05 / 10:30" with splitterPos 8. Minutes of 100 or
     * more are printed as they are, with no truncation.
     */
    private void setProgressTime(int currentTime, int totalTime) {
        StringBuilder progressTip = new StringBuilder();

        int min = currentTime / 60;
        if (min >= 10) {
            progressTip.append(min);
        } else {
            progressTip.append(0).append(min);
        }
        progressTip.append(":");
        int sec = currentTime - min * 60;
        if (sec >= 10) {
            progressTip.append(sec);
        } else {
            progressTip.append(0).append(sec);
        }

        progressTip.append(" / ");

        int splitterPos = progressTip.length();

        min = totalTime / 60;
        if (min >= 10) {
            progressTip.append(min);
        } else {
            progressTip.append(0).append(min);
        }
        progressTip.append(":");
        sec = totalTime - min * 60;
        if (sec >= 10) {
            progressTip.append(sec);
        } else {
            progressTip.append(0).append(sec);
        }

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(progressTip);

        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.WHITE), 0, splitterPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), splitterPos, progressTip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mPlayTimeTv.setText(spannableStringBuilder);
    }

    @Override
    public void onStartTrackingTouch(PointSeekBar seekBar) {
        mStartSeek = true;
        // Stops the parent from taking the touch stream during a drag, so the gesture stays on the
        // seek bar.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onStopTrackingTouch(PointSeekBar seekBar) {
        // Releasing the parent first lets it handle touches again, even when no player is
        // attached.
        getParent().requestDisallowInterceptTouchEvent(false);
        if (mVideoPlayer != null) {
            Log.i(TAG, "[onStopTrackingTouch] seekBar.getProgress() " + seekBar.getCurrentProgress());
            int progressTime = seekBar.getCurrentProgress();
            // A drop past the trial limit for a viewer who is not authorized snaps to the limit
            // and is passed to the wrapper as not permitted. The play icon stays as it is in that
            // case.
            boolean isPermitted = isVideoPlayPermitted(progressTime);
            if (!isPermitted) {
                progressTime = mVideo.getAllowedTime() * 1000;
            }
            seek(progressTime, isPermitted);
            if (isPermitted) {
                mPlayIv.setVisibility(View.GONE);
            }

        }
        // Recorded after the seek so that the next ~100 ms of progress ticks, which may still
        // report the old position, do not move the thumb back.
        mTrackingTouchTS = System.currentTimeMillis();
        mStartSeek = false;
    }

    /**
     * Requires mVideoPlayer to be set. It converts milliseconds to the seconds the wrapper
     * expects, then refreshes the banner and overlay for the new position straight away.
     */
    public void seek(int progressTime, boolean isPermitted) {
        mCurrentPlayTime = progressTime / 1000f;
        mVideoPlayer.seekTo(progressTime / 1000f, isPermitted);
        mVideoPlayer.updatePlaybackTime(progressTime);
        updateVideoAuthTipStatus();
        updateVideoPermitNavStatus();
        // Redraws the thumb and label 300 ms later so that the seek position wins over any late
        // progress tick.
        postDelayed(() -> {
            mSeekBar.setProgress(progressTime);
            setProgressTime(progressTime / 1000, mSeekBar.getMaxProgress() / 1000);
        }, 300);
    }

    public void pausePlay() {
        if (mVideoPlayer != null) {
            mVideoPlayer.pausePlay();
            mPlayIv.setVisibility(VISIBLE);
        }
    }

    /**
     * Registers this page for player events before resuming, so onProgress and onRcvFirstFrame
     * reach this page only while it is the one playing.
     */
    public void startPlay() {
        if (mVideoPlayer == null || mVideo == null) {
            return;
        }
        mPlayIv.setVisibility(GONE);
        mVideoPlayer.setOnShortVideoPlayEventChangedListener(this);
        mVideoPlayer.resumePlay();
        Log.i(TAG, "[startPlay] mHDVideoPlayerWrapper params = " + mVideoPlayer.getVideoParams());
    }

    /**
     * Unregisters this page from player events so that a stopped page stops reacting to ticks.
     */
    public void stopPlay() {
        if (mVideoPlayer != null) {
            mVideoPlayer.stopPlay();
            mVideoPlayer.setOnShortVideoPlayEventChangedListener(null);
            Log.i(TAG, "[stopPlayer] mHDVideoPlayerWrapper params = " + mVideoPlayer.getVideoParams());
            mPlayIv.setVisibility(GONE);
        }
    }

    /**
     * Like stopPlay, but also shows the cover again. The cover stays visible until onRcvFirstFrame
     * hides it on the next playback.
     */
    public void stopForPlaying() {
        if (mVideoPlayer != null) {
            mVideoPlayer.stopForPlaying();
            mVideoPlayer.setOnShortVideoPlayEventChangedListener(null);
            Log.i(TAG, "[stopForPlaying] mHDVideoPlayerWrapper params = " + mVideoPlayer.getVideoParams());
            mPlayIv.setVisibility(GONE);

            mCoverIv.setVisibility(VISIBLE);
        }
    }

    /**
     * The order matters. handlePlayProgress first updates mCurrentPlayTime, and the refreshes and
     * pause check that follow depend on that new value. The pause fires only while playing, so it
     * runs once at the limit and not on every later tick.
     */
    @Override
    public void onProgress(Bundle bundle) {
        handlePlayProgress(bundle);
        updateSeekBarStopPointInfo();
        if (shouldUpdateVideoAuthTipStatus()) {
            updateVideoAuthTipStatus();
        }
        if (shouldUpdateVideoPermitNavStatus()) {
            updateVideoPermitNavStatus();
        }
        if (mVideoPlayer.isPlaying()) {
            if (!isVideoPlayPermitted()) {
                pausePlay();
            }
        }
    }

    @Override
    public void onRcvFirstFrame() {
        // Hides the cover only once real video is on screen, so the page never shows an empty
        // view.
        Log.i(TAG, "[onPrepared in TXVideoBaseView]");
        mCoverIv.setVisibility(GONE);
    }

    public ImageView getCoverIv() {
        return mCoverIv;
    }

    /**
     * Sends the viewer to the right purchase path: subscribe for a paid album, renew membership
     * for a free video. Does nothing when there is no video, when the viewer is already
     * authorized, or when no listener is set.
     */
    public void getVideoPlayAuthorization() {

        if (mVideo == null) {
            return;
        }

        if (isVideoPlayAuthorized()) {
            return;
        }

        if (mVideo.isAlbumPaid()) {
            if (mOnShortVideoClickListener != null) {
                mOnShortVideoClickListener.onLaunchSubscribeClick(mVideo, mPosition);
            }
        } else {//免费视频
            if (mOnShortVideoClickListener != null) {
                mOnShortVideoClickListener.onLaunchRenewVideoMembershipClick(mVideo, mPosition);
            }
        }

    }

    public void setOnShortVideoClickListener(IOnShortVideoClickListener listener) {
        this.mOnShortVideoClickListener = listener;
    }

    /**
     * Callbacks for every user action on the page. Each one gets the bound Video and its list
     * position; the orientation switch also gets the current play time in seconds.
     */
    public interface IOnShortVideoClickListener {

        void onUserClick(Video video, int position);

        void onAlbumClick(Video video, int position);

        void onLaunchSubscribeClick(Video video, int position);

        void onLaunchRenewVideoMembershipClick(Video video, int position);

        void onLikeClick(Video video, int position);

        void onCollectClick(Video video, int position);

        void onMsgClick(Video video, int position);

        /**
         * currentTime is mCurrentPlayTime, the position in seconds.
         */
        void onSwitchOrientationClick(Video video, int position, float currentTime);

        void onApproveClick(Video video, int position);

        void onRejectClick(Video video, int position);
    }

}
