/*
 * Hosts the album list fragment with list type 22, which makes it request the user's subscribed
 * albums, under a titled bar with a back button.
 */
package com.fenlavik.qaapp.video.display_list.album;

import android.os.Bundle;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;

public class SubscribedVideoAlbumListActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;
    private MainAlbumListFragment mMainAlbumListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribed_video_album_list);
        // Stops here when the base activity marks itself recycled, so no fragment is added.
        if (this.mFinishUponRecycled) return;

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        this.mCustomTitleBar = findViewById(R.id.custom_title_bar);
        this.mCustomTitleBar.setTitle("我订阅的合集");
        this.mCustomTitleBar.enableBack();

        // Type 22 makes the fragment call loadSubscribedVideoAlbumList, replacing anything already
        // in the frame.
        this.mMainAlbumListFragment = new MainAlbumListFragment(22);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.album_frame_layout, this.mMainAlbumListFragment)
                .commitAllowingStateLoss();
    }
}
