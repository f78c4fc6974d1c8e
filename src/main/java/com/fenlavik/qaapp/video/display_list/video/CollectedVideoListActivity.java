/*
 * Shows the user's collected videos: a title bar with a back button above a MainVideoListFragment
 * created in collected mode and placed in video_frame_layout.
 */
package com.fenlavik.qaapp.video.display_list.video;

import android.os.Bundle;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;

/**
 * Hosts the video list fragment in collected mode (type 3) under its own title bar.
 */
public class CollectedVideoListActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;
    private MainVideoListFragment mMainVideoListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collected_video_list);
        // Returns without building views or adding the fragment when mFinishUponRecycled is set.
        if (this.mFinishUponRecycled) return;

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        this.mCustomTitleBar = findViewById(R.id.custom_title_bar);
        this.mCustomTitleBar.setTitle("我收藏的视频");
        this.mCustomTitleBar.enableBack();

        // replace swaps out any fragment already in the container, and commitAllowingStateLoss
        // lets the commit go ahead even after state is saved.
        this.mMainVideoListFragment = new MainVideoListFragment(MainVideoListFragment.LIST_TYPE_COLLECTED);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.video_frame_layout, this.mMainVideoListFragment)
                .commitAllowingStateLoss();
    }
}
