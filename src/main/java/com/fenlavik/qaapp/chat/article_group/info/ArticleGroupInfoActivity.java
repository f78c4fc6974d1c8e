/*
 * Loads one post's details from the server, fills the screen from the result, and lets a reader
 * hide the post or block its author with two switches, or lets the author delete it. The scroll
 * view stays invisible until the load succeeds; on failure only the loading view is removed. A
 * switch sends a request only for a user tap, only when the user is logged in and only when no
 * other switch change is pending. When a change is refused or fails, the switch is set back to the
 * last confirmed state in mFiltered or mAuthorBlocked. The browse, replier, search and report rows
 * open other screens with the same group id.
 */
package com.fenlavik.qaapp.chat.article_group.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.answer_expert.info.AnswerExpertInfoActivity;
import com.fenlavik.qaapp.chat.article_group.action.ReportArticleGroupActivity;
import com.fenlavik.qaapp.chat.article_group.base.ArticleGroup;
import com.fenlavik.qaapp.chat.article_group.speaker.SpeakerListActivity;
import com.fenlavik.qaapp.chat.conversation.base.Conversation;
import com.fenlavik.qaapp.chat.message.search.SearchMessageActivity;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.LineControllerView;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;
import com.fenlavik.qaapp.utils.NumberCountUtil;
import com.fenlavik.qaapp.utils.ToastUtil;

import org.json.JSONObject;

/**
 * 帖子信息: the post's author, title, column, tabs and counts, plus what a reader can do with it
 * (browse it, see who replied, search the replies, hide it, block its author, report it) and, for
 * the author, delete it. "enable_browse" is false when the caller is the browse screen itself.
 */
public class ArticleGroupInfoActivity extends IActivity {

    private ChatProvider mChatProvider = ChatProvider.getInstance();

    private CustomTitleBar mCustomTitleBar;
    private CollideLoadingView mLoadLv;
    private ScrollView mMainSv;
    private LinearLayout mAuthorLl;
    private ImageView mFaceIv;
    private TextView mNameTv;
    private TextView mTitleTv;
    private TextView mColumnTv;
    private TextView mTimeTv;
    private TextView mCountTv;
    private LineControllerView mBrowseLcv;
    private LineControllerView mSpeakerLcv;
    private LineControllerView mSearchLcv;
    private LineControllerView mReportLcv;
    private LinearLayout mFilterLl;
    private Switch mFilterSwitch;
    private LinearLayout mBlockLl;
    private Switch mBlockSwitch;
    private TextView mDeleteTv;

    /**
     * Taken from the "group_id" extra, and -1 when absent. Every request and every screen opened
     * from here uses this value, not the loaded post's id.
     */
    private long mGroupID;
    /**
     * Defaults to true, so a caller that passes nothing gets the browse row.
     */
    private boolean mEnableBrowse;
    /**
     * Null until the load succeeds; the author row, the switches and delete check it before
     * acting.
     */
    private ArticleGroup mArticleGroup;
    /**
     * The hide state last confirmed by the server; a refused or failed change puts the switch back
     * to this value.
     */
    private boolean mFiltered;
    /**
     * The block state last confirmed by the server, used the same way for the block switch.
     */
    private boolean mAuthorBlocked;
    /**
     * One flag for both switches, so a second change waits for the first request.
     */
    private boolean mModifying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_group_info);
        if (mFinishUponRecycled) {
            return;
        }
        mGroupID = getIntent().getLongExtra("group_id", -1);
        mEnableBrowse = getIntent().getBooleanExtra("enable_browse", true);
        initView();
        loadArticleGroupInfo();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("帖子信息");

        mLoadLv = findViewById(R.id.load_lv);
        mMainSv = findViewById(R.id.main_sv);
        // Kept invisible until the load succeeds, so empty fields are never shown.
        mMainSv.setVisibility(View.INVISIBLE);

        mAuthorLl = findViewById(R.id.author_ll);
        mAuthorLl.setOnClickListener(v -> {
            // Taps made before the post has loaded do nothing, because the author's user id is not
            // known yet.
            if (mArticleGroup == null) return;
            Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
            intent.putExtra("user_id", mArticleGroup.getUserID());
            startActivity(intent);
        });
        mFaceIv = findViewById(R.id.face_iv);
        mNameTv = findViewById(R.id.name_tv);
        mTitleTv = findViewById(R.id.title_tv);
        mColumnTv = findViewById(R.id.column_tv);
        mTimeTv = findViewById(R.id.time_tv);
        mCountTv = findViewById(R.id.count_tv);

        mBrowseLcv = findViewById(R.id.browse_lcv);
        mBrowseLcv.setName("浏览帖子");
        mBrowseLcv.setVisibility(mEnableBrowse ? View.VISIBLE : View.GONE);
        mBrowseLcv.setOnNextListener(() -> {
            Intent intent = new Intent(IApplication.getInstance(), BrowseArticleGroupActivity.class);
            intent.putExtra("group_id", mGroupID);
            startActivity(intent);
        });

        mSpeakerLcv = findViewById(R.id.speaker_lcv);
        mSpeakerLcv.setName("参与回复的人");
        mSpeakerLcv.setOnNextListener(() -> {
            Intent intent = new Intent(IApplication.getInstance(), SpeakerListActivity.class);
            intent.putExtra("group_id", mGroupID);
            startActivity(intent);
        });

        mSearchLcv = findViewById(R.id.search_lcv);
        mSearchLcv.setName("查找回复");
        mSearchLcv.setOnNextListener(() -> {
            Intent intent = new Intent(IApplication.getInstance(), SearchMessageActivity.class);
            intent.putExtra("group_id", mGroupID);
            intent.putExtra("conversation_type", Conversation.TYPE_ARTICLE_GROUP);
            startActivity(intent);
        });

        mFilterLl = findViewById(R.id.filter_ll);
        mFilterSwitch = findViewById(R.id.filter_switch);
        mFilterSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Only a tap sends a request; setting the loaded state does not.
            if (button.isPressed()) {
                modifyFiltered(checked);
            }
        });

        mBlockLl = findViewById(R.id.block_ll);
        mBlockSwitch = findViewById(R.id.block_switch);
        mBlockSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (button.isPressed()) {
                modifyAuthorBlocked(checked);
            }
        });

        mReportLcv = findViewById(R.id.report_lcv);
        mReportLcv.setName("举报");
        mReportLcv.hideBottom();
        mReportLcv.setOnNextListener(() -> {
            Intent intent = new Intent(IApplication.getInstance(), ReportArticleGroupActivity.class);
            intent.putExtra("group_id", mGroupID);
            startActivity(intent);
        });

        mDeleteTv = findViewById(R.id.delete_tv);
        mDeleteTv.setOnClickListener(v -> deleteArticleGroup());
    }

    /**
     * The response must hold an "article_group" object that has a group_id, or deserialize throws.
     * "filtered" and "author_blocked" default to false when missing.
     */
    private void loadArticleGroupInfo() {
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
        mChatProvider.loadArticleGroupInfo(this, mGroupID, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                mLoadLv.stopAnimate();
                mLoadLv.setVisibility(View.GONE);
                mArticleGroup = new ArticleGroup().deserialize(response.getJSONObject("article_group"));
                mFiltered = response.optBoolean("filtered", false);
                mAuthorBlocked = response.optBoolean("author_blocked", false);
                // The switch states are set inside this call. setChecked from code is not a press,
                // so no request is sent.
                displayArticleGroupInfo();
                mMainSv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int code, String msg) {
                mLoadLv.stopAnimate();
                mLoadLv.setVisibility(View.GONE);
            }
        });
    }

    private void displayArticleGroupInfo() {
        new UserFaceDownloader(this, mArticleGroup.getFaceUrl()).applyImageIv(mFaceIv).run();
        mNameTv.setText(mArticleGroup.getNickname());
        mTitleTv.setText(mArticleGroup.getTitle());

        // Column and tab names are joined by " · ". For example, column 数学 with tabs 函数 几何 gives
        // "数学 · 函数 几何". Tabs alone are shown when there is no column name, and the line is hidden
        // when both are empty.
        String column = mArticleGroup.getColumnName();
        if (!TextUtils.isEmpty(mArticleGroup.getTabNames())) {
            column = TextUtils.isEmpty(column) ? mArticleGroup.getTabNames() : column + " · " + mArticleGroup.getTabNames();
        }
        mColumnTv.setText(column);
        mColumnTv.setVisibility(TextUtils.isEmpty(column) ? View.GONE : View.VISIBLE);
        mTimeTv.setText("发布于 " + mArticleGroup.getCreateTime());
        mCountTv.setText(NumberCountUtil.formatCount(mArticleGroup.getMsgCount()) + " 回复 · "
                + NumberCountUtil.formatCount(mArticleGroup.getLikeCount()) + " 点赞 · "
                + NumberCountUtil.formatCount(mArticleGroup.getCollectCount()) + " 收藏");
        // A speaker count of 0 or less leaves the row without a number; a count of 5 shows as
        // "5人".
        mSpeakerLcv.setContent(mArticleGroup.getSpeakerCount() > 0 ? mArticleGroup.getSpeakerCount() + "人" : "");

        // The author deletes the post; everyone else may hide it, block its author or report it.
        boolean isAuthor = getSelf() != null && mArticleGroup.getUserID() == getSelf().getUserID();
        mFilterLl.setVisibility(isAuthor ? View.GONE : View.VISIBLE);
        mBlockLl.setVisibility(isAuthor ? View.GONE : View.VISIBLE);
        mReportLcv.setVisibility(isAuthor ? View.GONE : View.VISIBLE);
        mDeleteTv.setVisibility(isAuthor ? View.VISIBLE : View.GONE);
        // These calls do not send requests, because the switches' listeners act only on presses.
        mFilterSwitch.setChecked(mFiltered);
        mBlockSwitch.setChecked(mAuthorBlocked);
    }

    /**
     * A logged-out user has the switch put back and is sent to startNumberAuth, so nothing changes
     * until they log in and tap again.
     */
    private void modifyFiltered(boolean filtered) {
        if (!getSelf().getAccount().logged) {
            mFilterSwitch.setChecked(mFiltered);
            startNumberAuth();
            return;
        }
        // While any switch request is out, or before the post has loaded, the tap is undone
        // without sending a request.
        if (mModifying || mArticleGroup == null) {
            mFilterSwitch.setChecked(mFiltered);
            return;
        }
        mModifying = true;
        // Disabling the switch stops further taps until a callback enables it again.
        mFilterSwitch.setEnabled(false);
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                mModifying = false;
                mFilterSwitch.setEnabled(true);
                // mFiltered changes only on success, so it always holds the state that a later
                // failure restores.
                mFiltered = filtered;
                ToastUtil.toastShortMessage(filtered ? "已设置不看此帖" : "已取消不看此帖");
            }

            @Override
            public void onError(int code, String msg) {
                // The switch goes back to the state the server still has.
                mModifying = false;
                mFilterSwitch.setEnabled(true);
                mFilterSwitch.setChecked(mFiltered);
            }
        };
        // Hiding the post also sends its title; unhiding needs only the group id.
        if (filtered) {
            mChatProvider.filterArticleGroup(this, mGroupID, mArticleGroup.getTitle(), callBack);
        } else {
            mChatProvider.cancelFilterArticleGroup(this, mGroupID, callBack);
        }
    }

    /**
     * Works like modifyFiltered, but on the block switch and mAuthorBlocked. Blocking sends the
     * author's user id, the group id and the title, while unblocking sends only the author's user
     * id.
     */
    private void modifyAuthorBlocked(boolean blocked) {
        if (!getSelf().getAccount().logged) {
            mBlockSwitch.setChecked(mAuthorBlocked);
            startNumberAuth();
            return;
        }
        if (mModifying || mArticleGroup == null) {
            mBlockSwitch.setChecked(mAuthorBlocked);
            return;
        }
        mModifying = true;
        mBlockSwitch.setEnabled(false);
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                mModifying = false;
                mBlockSwitch.setEnabled(true);
                mAuthorBlocked = blocked;
                ToastUtil.toastShortMessage(blocked ? "已屏蔽该作者" : "已取消屏蔽该作者");
            }

            @Override
            public void onError(int code, String msg) {
                mModifying = false;
                mBlockSwitch.setEnabled(true);
                mBlockSwitch.setChecked(mAuthorBlocked);
            }
        };
        if (blocked) {
            mChatProvider.blockAuthor(this, mArticleGroup.getUserID(), mGroupID, mArticleGroup.getTitle(), callBack);
        } else {
            mChatProvider.cancelBlockAuthor(this, mArticleGroup.getUserID(), callBack);
        }
    }

    /**
     * Acts only on a loaded post, and only when no delete is already running. The request goes out
     * after the user confirms in the dialog, and mNetworkLoading is set at that point, not when
     * the dialog opens.
     */
    private void deleteArticleGroup() {
        if (mArticleGroup == null || mNetworkLoading) {
            return;
        }
        mPopActionDialog.show("确定要删除此帖子吗？删除后不可恢复", "删除",
                getResources().getColor(R.color.neg_red), () -> {
                    mNetworkLoading = true;
                    mChatProvider.deleteArticleGroup(this, mGroupID, new IHttpCallBack() {
                        @Override
                        public void onSuccess(JSONObject response) throws Exception {
                            mNetworkLoading = false;
                            ToastUtil.toastShortMessage("删除成功");
                            finish();
                        }

                        @Override
                        public void onError(int code, String msg) {
                            // Only the flag is cleared, so the delete button works again and the
                            // screen stays as it was.
                            mNetworkLoading = false;
                        }
                    });
                });
    }
}
