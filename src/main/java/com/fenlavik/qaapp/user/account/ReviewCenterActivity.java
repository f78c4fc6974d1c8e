/*
 * Shows the review center: a title bar with a back button and three rows. The rows open the
 * pending video album list, the pending video list and the source article material screen. The
 * activity holds only view references and sets up nothing else. Like the other activities, it
 * skips view setup when mFinishUponRecycled is set.
 */
package com.fenlavik.qaapp.user.account;

import android.content.Intent;
import android.os.Bundle;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.article_group.SourceArticleMaterialActivity;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.LineControllerView;
import com.fenlavik.qaapp.video.display_list.album.PendingVideoAlbumListActivity;
import com.fenlavik.qaapp.video.display_list.video.PendingVideoListActivity;

public class ReviewCenterActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;

    private LineControllerView mVideoVi;
    private LineControllerView mAlbumVi;
    private LineControllerView mArticleVi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_center);
        // When the activity is only being finished after recycling, no rows are built.
        if (mFinishUponRecycled) {
            return;
        }
        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.setTitle("审核中心");
        mCustomTitleBar.enableBack();

        mAlbumVi = findViewById(R.id.album_vi);
        mAlbumVi.setName("视频合集");
        mAlbumVi.leftOffset();
        // All three rows enable a content icon and show no content text. Each only opens its list
        // screen.
        mAlbumVi.enableContentIcon();
        mAlbumVi.setOnNextListener(() -> startActivity(new Intent(IApplication.getInstance()
                , PendingVideoAlbumListActivity.class)));

        mVideoVi = findViewById(R.id.video_vi);
        mVideoVi.setName("视频");
        mVideoVi.leftOffset();
        mVideoVi.enableContentIcon();
        mVideoVi.setOnNextListener(() -> startActivity(new Intent(IApplication.getInstance()
                , PendingVideoListActivity.class)));

        mArticleVi = findViewById(R.id.article_vi);
        mArticleVi.setName("定时发帖");
        mArticleVi.leftOffset();
        mArticleVi.enableContentIcon();
        mArticleVi.setOnNextListener(() -> {
            startActivity(new Intent(IApplication.getInstance()
                    , SourceArticleMaterialActivity.class));
        });
    }

}
