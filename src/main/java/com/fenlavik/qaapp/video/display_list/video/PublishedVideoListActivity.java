/*
 * Shows the signed-in user's own videos by placing a MainVideoListFragment, built with that user's
 * ID, into video_frame_layout, and wires two entry points to rules screens: the title bar's
 * confirm button and the earning-rules text. onCreate sets the layout and then runs initView,
 * which does all of the view and fragment setup.
 */
package com.fenlavik.qaapp.video.display_list.video;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.video.rules.VideoEarningRulesActivity;
import com.fenlavik.qaapp.video.rules.VideoPublishRulesActivity;

/**
 * The signed-in user's own videos (type 5 with the user's ID). The title bar leads to the publish
 * rules, where videos are published, and the header to the earning rules.
 */
public class PublishedVideoListActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;
    private TextView mEarningRulesTv;
    private MainVideoListFragment mMainVideoListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_published_video_list);
        // When the inherited mFinishUponRecycled flag is set, initView is skipped, so none of the
        // fields below get assigned and no fragment is added.
        if (this.mFinishUponRecycled) return;

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        this.mCustomTitleBar = findViewById(R.id.custom_title_bar);
        this.mCustomTitleBar.setTitle("我发布的视频");
        this.mCustomTitleBar.enableBack();
        this.mCustomTitleBar.setConfirmText("发布视频");
        this.mCustomTitleBar.enableConfirm();
        // The Intent only uses the application instance to resolve the target class; the activity
        // itself calls startActivity, so no new-task flag is needed.
        this.mCustomTitleBar.setOnConfirmClickListener(() ->
                startActivity(new Intent(IApplication.getInstance(), VideoPublishRulesActivity.class)));

        this.mEarningRulesTv = findViewById(R.id.earning_rules_tv);
        this.mEarningRulesTv.setOnClickListener(v ->
                startActivity(new Intent(IApplication.getInstance(), VideoEarningRulesActivity.class)));

        // replace() drops any fragment already in video_frame_layout, and commitAllowingStateLoss
        // lets the commit run even after state has been saved, at the price of the transaction
        // possibly not being restored.
        this.mMainVideoListFragment = new MainVideoListFragment(getSelf().getUserID(), MainVideoListFragment.LIST_TYPE_PUBLISHED);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.video_frame_layout, this.mMainVideoListFragment)
                .commitAllowingStateLoss();
    }
}
