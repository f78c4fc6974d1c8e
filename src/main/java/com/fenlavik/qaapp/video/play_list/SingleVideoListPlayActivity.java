/*
 * Hosts a single ShortVideoPlayFragment that plays a list of short videos set up from Intent
 * extras. onCreate registers two broadcast receivers, reads the extras into fields and then calls
 * initView. initView picks one of three fragment constructors from those fields and attaches the
 * fragment to the player frame. Membership renewals, album subscriptions and activity results are
 * passed on to that fragment, along with whether this activity is the current one. onDestroy
 * unregisters the receivers only when onCreate registered them, using the same mFinishUponRecycled
 * flag.
 */
package com.fenlavik.qaapp.video.play_list;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IActivityManager;
import com.fenlavik.qaapp.user.broadcast.RenewVideoMembershipReceiver;
import com.fenlavik.qaapp.video.broadcast.SubscribeVideoAlbumReceiver;
import com.fenlavik.qaapp.video.view_handle.VideoPlayInfo;

public class SingleVideoListPlayActivity extends IActivity {
    private int mListVideoType;
    private int mVideoType;
    private String mKeyword;
    private long mVideoID;
    private String mVideoScore;
    private String mVideoTitle;
    private long mAlbumID;
    private long mPublisherID;

    private ImageView mBackIv;
    private TextView mVideoTitleTv;

    private ShortVideoPlayFragment mShortVideoPlayFragment;

    private RenewVideoMembershipReceiver mRenewVideoMembershipReceiver;
    private SubscribeVideoAlbumReceiver mSubscribeVideoAlbumReceiver;

    /**
     * Hook from IActivity; returning true asks the base class for a dark status bar.
     */
    @Override
    protected boolean isDarkStatusBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_video_list_play);
        // When the inherited mFinishUponRecycled flag is set, setup stops after the layout: no
        // receivers are registered, no extras are read and no fragment is built. onDestroy checks
        // the same flag so it never unregisters receivers that were not registered.
        if(mFinishUponRecycled){
            return;
        }

        registerRenewVideoMembershipReceiver();
        registerSubscribeVideoAlbumReceiver();

        // Defaults apply when an extra is absent: list type 1, video type -1 and every id -1.
        mListVideoType = getIntent().getIntExtra("list_video_type", 1);
        mVideoType = getIntent().getIntExtra("video_type", -1);
        mKeyword = getIntent().getStringExtra("keyword");
        mVideoID = getIntent().getLongExtra("video_id", -1L);
        mVideoScore = getIntent().getStringExtra("video_score");
        mVideoTitle = getIntent().getStringExtra("video_title");
        mAlbumID = getIntent().getLongExtra("album_id", -1L);
        mPublisherID = getIntent().getLongExtra("publisher_id", -1L);
        // Title and score are normalised so the text view and the fragment never get null; an
        // empty or missing score becomes the literal string "-1L".
        if(TextUtils.isEmpty(mVideoTitle)){
            mVideoTitle = "";
        }
        if(TextUtils.isEmpty(mVideoScore)){
            mVideoScore = "-1L";
        }

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mBackIv = findViewById(R.id.back_iv);
        mBackIv.setOnClickListener(view -> finish());

        mVideoTitleTv = findViewById(R.id.video_title_tv);
        mVideoTitleTv.setText(mVideoTitle);

        // A non-empty keyword takes priority over the list type. Otherwise list type 1 uses the
        // video-type constructor, and any other type passes a target id instead.
        if(!TextUtils.isEmpty(mKeyword)){
            mShortVideoPlayFragment = new ShortVideoPlayFragment(mKeyword, mVideoID, mVideoScore);
        }
        else{
            if(mListVideoType == 1){
                mShortVideoPlayFragment = new ShortVideoPlayFragment(mListVideoType, mVideoType, mVideoID, mVideoScore);
            } else{
                // 5: publisher homepage list, 6: album detail list
                long targetID = -1;
                // For example, list_video_type 6 with album_id 42 gives targetID 42; any type
                // other than 5 or 6 keeps -1.
                if(mListVideoType == 5){
                    targetID = mPublisherID;
                }
                if(mListVideoType == 6){
                    targetID = mAlbumID;
                }
                mShortVideoPlayFragment = new ShortVideoPlayFragment(mListVideoType, targetID, mVideoID, mVideoScore);
            }
        }
        // commitAllowingStateLoss lets the replace go through even if the activity state was
        // already saved, at the cost of the transaction possibly being lost on restore.
        mShortVideoPlayFragment.setVideoPlayEnabled(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.player_frame_layout,
                mShortVideoPlayFragment, null).commitAllowingStateLoss();
    }

    /**
     * Delegates to the fragment built in initView.
     */
    public VideoPlayInfo getVideoPlayInfoBean(){
        return mShortVideoPlayFragment.getVideoPlayInfoBean();
    }

    public void onVideoMembershipRenewed(){
        // The fragment is still null if onCreate returned early, and the event is then ignored.
        if(mShortVideoPlayFragment == null){
            return;
        }
        // True only when IActivityManager reports this instance as the current activity; the
        // fragment receives this as a flag.
        boolean currentActivity = IActivityManager.getInstance().getCurrentActivity() == this;
        mShortVideoPlayFragment.onVideoMembershipRenewed(currentActivity);
    }

    public void onVideoAlbumSubscribed(long albumID, boolean subscribed){
        if(mShortVideoPlayFragment == null){
            return;
        }
        boolean currentActivity = IActivityManager.getInstance().getCurrentActivity() == this;
        mShortVideoPlayFragment.onVideoAlbumSubscribed(albumID, subscribed, currentActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 32 with RESULT_OK and a non-null data intent is handled; a missing
        // video_id extra yields -1.
        if (requestCode == 32) {
            if (resultCode == RESULT_OK && data != null) {
                long resultVideoId = data.getLongExtra("video_id",-1);
                mShortVideoPlayFragment.checkReviewAuthStatus(resultVideoId,true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }

        unregisterRenewVideoMembershipReceiver();
        unregisterSubscribeVideoAlbumReceiver();

        super.onDestroy();
    }

    private void registerRenewVideoMembershipReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("VideoMembershipRenewed");
        mRenewVideoMembershipReceiver = new RenewVideoMembershipReceiver();
        // From Android 13 (TIRAMISU) an export flag can be passed, and RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps from reaching the receiver. Earlier versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mRenewVideoMembershipReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mRenewVideoMembershipReceiver, filter);
        }
    }

    private void unregisterRenewVideoMembershipReceiver(){
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this must run only after the matching register call.
        unregisterReceiver(mRenewVideoMembershipReceiver);
    }

    private void registerSubscribeVideoAlbumReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("VideoAlbumSubscribed");
        mSubscribeVideoAlbumReceiver = new SubscribeVideoAlbumReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mSubscribeVideoAlbumReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mSubscribeVideoAlbumReceiver, filter);
        }
    }

    private void unregisterSubscribeVideoAlbumReceiver(){
        unregisterReceiver(mSubscribeVideoAlbumReceiver);
    }
}
