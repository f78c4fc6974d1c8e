/*
 * Caches the child views of one right-hand chat message row so list binding code can reach them
 * without repeated lookups. The constructor resolves every view by id once, when the holder is
 * created for an inflated row, and stores each in a public field. The getters then hand out the
 * same references through IMessageHolder, so code written against that interface can fill this row
 * the same way as any other holder. The fields can also be read directly, and getRoleTv is the one
 * accessor that returns nothing.
 */
package com.fenlavik.qaapp.chat.message.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.message.audio.SoundPlayLayout;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;

/**
 * Every field is set only in the constructor and nothing here replaces it, so a reused holder
 * keeps pointing at the same row's views.
 */
public class RightMessageHolder extends AbstractCacheHolder implements IMessageHolder {

    /**
     * Fields prefixed mRef come from the views with ref_* ids and are kept apart from the main
     * text, image and sound fields, so binding code can fill the two sets independently.
     */
    public LinearLayout mRootLl;
    public LinearLayout mBrowseLocateLl;
    public TextView mTimeTv;
    public TextView mEventTv;
    public LinearLayout mBodyLl;
    public TextView mNameTv;
    public ImageView mFaceIv;
    public LinearLayout mWrapperLl;
    public TextView mTextTv;
    public ImageView mImageIv;
    public SoundPlayLayout mSoundPlayLayout;
    public LinearLayout mRefLl;
    public TextView mRefNameTv;
    public TextView mRefTextTv;
    public ImageView mRefImageIv;
    public SoundPlayLayout mRefSoundPlayLayout;
    public TextView mAtTv;
    public ImageView mLikeIv;
    public TextView mLikeCountTv;
    public RelativeLayout mStatusRl;
    public ProgressBar mSendingPb;
    public ImageView mResendIv;

    public RightMessageHolder(View view) {
        super(view);

        // Each cast assumes the layout declares that id with the matching view class. A different
        // class throws ClassCastException here, while an id absent from the inflated view leaves
        // the field null and fails later where it is used.
        mRootLl = (LinearLayout) view.findViewById(R.id.root_ll);
        mBrowseLocateLl = (LinearLayout) view.findViewById(R.id.browse_locate_ll);
        mTimeTv = (TextView) view.findViewById(R.id.time_tv);
        mEventTv = (TextView) view.findViewById(R.id.event_tv);
        mBodyLl = (LinearLayout) view.findViewById(R.id.body_ll);
        mNameTv = (TextView) view.findViewById(R.id.name_tv);
        mFaceIv = (ImageView) view.findViewById(R.id.face_iv);
        mWrapperLl = (LinearLayout) view.findViewById(R.id.wrapper_ll);
        mTextTv = (TextView) view.findViewById(R.id.text_tv);
        mImageIv = (ImageView) view.findViewById(R.id.image_iv);
        mSoundPlayLayout = (SoundPlayLayout) view.findViewById(R.id.sound_play_layout);
        mRefLl = (LinearLayout) view.findViewById(R.id.ref_ll);
        mRefNameTv = (TextView) view.findViewById(R.id.ref_name_tv);
        mRefTextTv = (TextView) view.findViewById(R.id.ref_text_tv);
        mRefImageIv = (ImageView) view.findViewById(R.id.ref_image_iv);
        mRefSoundPlayLayout = (SoundPlayLayout) view.findViewById(R.id.ref_sound_play_layout);
        mAtTv = (TextView) view.findViewById(R.id.at_tv);
        mLikeIv = (ImageView) view.findViewById(R.id.like_iv);
        mLikeCountTv = (TextView) view.findViewById(R.id.like_count_tv);
        mStatusRl = (RelativeLayout) view.findViewById(R.id.status_rl);
        mSendingPb = (ProgressBar) view.findViewById(R.id.sending_pb);
        mResendIv = (ImageView) view.findViewById(R.id.resend_iv);

    }

    /**
     * Each getter returns the cached field as is, so it never searches the view tree again.
     */
    @Override
    public LinearLayout getRootLl() {
        return mRootLl;
    }

    @Override
    public LinearLayout getBrowseLocateLl() {
        return mBrowseLocateLl;
    }

    @Override
    public TextView getTimeTv() {
        return mTimeTv;
    }

    @Override
    public TextView getEventTv() {
        return mEventTv;
    }

    @Override
    public LinearLayout getBodyLl() {
        return mBodyLl;
    }

    @Override
    public TextView getNameTv() {
        return mNameTv;
    }

    @Override
    public ImageView getFaceIv() {
        return mFaceIv;
    }

    @Override
    public LinearLayout getWrapperLl() {
        return mWrapperLl;
    }

    @Override
    public TextView getTextTv() {
        return mTextTv;
    }

    @Override
    public ImageView getImageIv() {
        return mImageIv;
    }

    @Override
    public SoundPlayLayout getSoundPlayLayout() {
        return mSoundPlayLayout;
    }

    @Override
    public LinearLayout getRefLl() {
        return mRefLl;
    }

    @Override
    public TextView getRefNameTv() {
        return mRefNameTv;
    }

    @Override
    public TextView getRefTextTv() {
        return mRefTextTv;
    }

    @Override
    public ImageView getRefImageIv() {
        return mRefImageIv;
    }

    @Override
    public SoundPlayLayout getRefSoundPlayLayout() {
        return mRefSoundPlayLayout;
    }

    @Override
    public TextView getAtTv() {
        return mAtTv;
    }

    @Override
    public ImageView getLikeIv() {
        return mLikeIv;
    }

    @Override
    public TextView getLikeCountTv() {
        return mLikeCountTv;
    }

    @Override
    public RelativeLayout getStatusRl() {
        return mStatusRl;
    }

    @Override
    public ProgressBar getSendingPb() {
        return mSendingPb;
    }

    @Override
    public ImageView getResendIv() {
        return mResendIv;
    }

    /**
     * Always null for this holder, so any caller going through IMessageHolder must check for null
     * before setting a role label.
     */
    @Override
    public TextView getRoleTv() {
        return null;
    }

}
