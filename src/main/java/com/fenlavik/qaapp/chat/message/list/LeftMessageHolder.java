/*
 * Caches the views of a message row by looking each one up once by id in the constructor, then
 * serves them through the IMessageHolder getters. Binding code can therefore treat this holder
 * like any other message holder. The fields are also public, so callers may reach the views
 * directly or through the interface. This row has no resend button, sending progress or status
 * area, and the getters for those return null.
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

public class LeftMessageHolder  extends AbstractCacheHolder implements IMessageHolder {
    public LinearLayout mRootLl;
    public LinearLayout mBrowseLocateLl;
    public TextView mTimeTv;
    public TextView mEventTv;
    public LinearLayout mBodyLl;
    public LinearLayout mWrapperLl;
    public TextView mNameTv;
    public TextView mRoleTv;
    public ImageView mFaceIv;
    public TextView mTextTv;
    public ImageView mImageIv;
    /**
     * findViewById casts to the field's type, so the layout element with this id must be a
     * SoundPlayLayout.
     */
    public SoundPlayLayout mSoundPlayLayout;
    /**
     * A second set of name, text, image and sound views, kept apart from the main ones under the
     * ref_ ids.
     */
    public LinearLayout mRefLl;
    public TextView mRefNameTv;
    public TextView mRefTextTv;
    public ImageView mRefImageIv;
    public SoundPlayLayout mRefSoundPlayLayout;
    public TextView mAtTv;
    public ImageView mLikeIv;
    public TextView mLikeCountTv;

    /**
     * Each lookup runs once per holder, so recycled rows reuse these references instead of
     * searching the view tree on every bind. If an id is missing from the inflated layout, its
     * field stays null.
     */
    public LeftMessageHolder(View itemView) {
        super(itemView);

        mRootLl = itemView.findViewById(R.id.root_ll);
        mBrowseLocateLl = itemView.findViewById(R.id.browse_locate_ll);
        mTimeTv = itemView.findViewById(R.id.time_tv);
        mEventTv = itemView.findViewById(R.id.event_tv);
        mBodyLl = itemView.findViewById(R.id.body_ll);
        mWrapperLl = itemView.findViewById(R.id.wrapper_ll);
        mNameTv = itemView.findViewById(R.id.name_tv);
        mRoleTv = itemView.findViewById(R.id.role_tv);
        mFaceIv = itemView.findViewById(R.id.face_iv);
        mTextTv = itemView.findViewById(R.id.text_tv);
        mImageIv = itemView.findViewById(R.id.image_iv);
        mSoundPlayLayout = itemView.findViewById(R.id.sound_play_layout);
        mRefLl = itemView.findViewById(R.id.ref_ll);
        mRefNameTv = itemView.findViewById(R.id.ref_name_tv);
        mRefTextTv = itemView.findViewById(R.id.ref_text_tv);
        mRefImageIv = itemView.findViewById(R.id.ref_image_iv);
        mRefSoundPlayLayout = itemView.findViewById(R.id.ref_sound_play_layout);
        mAtTv = itemView.findViewById(R.id.at_tv);
        mLikeIv = itemView.findViewById(R.id.like_iv);
        mLikeCountTv = itemView.findViewById(R.id.like_count_tv);
    }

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
    public TextView getRoleTv() {
        return mRoleTv;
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

    /**
     * This row has no resend view, so callers going through IMessageHolder must check for null
     * before using it.
     */
    @Override
    public ImageView getResendIv() {
        return null;
    }

    /**
     * Also null, because this row shows no sending progress.
     */
    @Override
    public ProgressBar getSendingPb() {
        return null;
    }

    /**
     * Null because this row has no status container; code that toggles status must skip this
     * holder.
     */
    @Override
    public RelativeLayout getStatusRl() {
        return null;
    }
}
