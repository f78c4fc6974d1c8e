/*
 * Lists the views a message row exposes, so binding code can fill any message row through one
 * contract without knowing the concrete holder class.
 */
package com.fenlavik.qaapp.chat.message.list;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.chat.message.audio.SoundPlayLayout;

public interface IMessageHolder {
    LinearLayout getRootLl();
    LinearLayout getBrowseLocateLl();
    TextView getTimeTv();
    TextView getEventTv();
    LinearLayout getBodyLl();
    TextView getNameTv();
    TextView getRoleTv();
    ImageView getFaceIv();
    LinearLayout getWrapperLl();
    TextView getTextTv();
    ImageView getImageIv();
    SoundPlayLayout getSoundPlayLayout();
    LinearLayout getRefLl();
    TextView getRefNameTv();
    TextView getRefTextTv();
    ImageView getRefImageIv();
    SoundPlayLayout getRefSoundPlayLayout();
    TextView getAtTv();
    /**
     * Implementations may return null for views their layout lacks; LeftMessageHolder does so for
     * resend, sending and status.
     */
    ImageView getResendIv();
    ProgressBar getSendingPb();
    ImageView getLikeIv();
    TextView getLikeCountTv();
    RelativeLayout getStatusRl();
}
