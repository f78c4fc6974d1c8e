/*
 * Shows the albums the user created: a title bar with a back button, plus a MainAlbumListFragment
 * built with the ID from getSelf(), placed into the album frame layout.
 */
package com.fenlavik.qaapp.video.display_list.album;

import android.os.Bundle;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;

public class CreatedVideoAlbumListActivity extends IActivity {
    private CustomTitleBar mCustomTitleBar;
    private MainAlbumListFragment mMainAlbumListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_created_video_album_list);
        if (mFinishUponRecycled) {
            return;
        }
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.setTitle("我创建的合集");
        mCustomTitleBar.enableBack();

        // replace removes any fragment already in album_frame_layout. commitAllowingStateLoss lets
        // the commit run even after state has been saved, at the cost that the change may be lost
        // on restore.
        mMainAlbumListFragment = new MainAlbumListFragment(getSelf().getUserID());
        getSupportFragmentManager().beginTransaction().
                replace(R.id.album_frame_layout, mMainAlbumListFragment).
                commitAllowingStateLoss();
    }
}
