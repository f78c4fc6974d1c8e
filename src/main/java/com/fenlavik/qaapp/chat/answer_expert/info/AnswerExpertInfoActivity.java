/*
 * Opens with a user id from the intent, builds the page with its body hidden, and asks the server
 * once for the profile. On success it keeps the user info, expert id, follow flag, tabs and share
 * info in fields, fills the views, reveals the body and adds the post list below. The follow and
 * chat buttons act only once that info has loaded and only on another user's page. Follow requests
 * are serialized by mNetworkLoading, and the follower count is updated locally instead of
 * reloaded. Sharing waits for the share info from the same response.
 */
package com.fenlavik.qaapp.chat.answer_expert.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatActivity;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.answer_expert.view.PopShareWindow;
import com.fenlavik.qaapp.chat.article_group.list.UserArticleListFragment;
import com.fenlavik.qaapp.chat.option_tab.base.OptionTab;
import com.fenlavik.qaapp.commerce.teaching_assistance.TeachingAssistanceListActivity;
import com.fenlavik.qaapp.commerce.teaching_material.TeachingMaterialListActivity;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.LineControllerView;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.download.impl.MessageImageDownloader;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.utils.NumberCountUtil;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.wxapi.WXApiProvider;
import com.fenlavik.qaapp.wxapi.WXShareInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人主页 of any user, opened with "user_id" from faces and names all over the app. Shows the
 * profile, the fields an answer expert covers, follow and private-chat buttons, the user's paid
 * services and materials, and the user's posts below. The page can be shared to WeChat.
 */
public class AnswerExpertInfoActivity extends IActivity implements PopShareWindow.IOnShareMethodSelectedListener {

    private ChatProvider mChatProvider = ChatProvider.getInstance();

    private CustomTitleBar mCustomTitleBar;
    private CollideLoadingView mLoadLv;
    private LinearLayout mMainLl;
    private ImageView mFaceIv;
    private TextView mNameTv;
    private ImageView mStatusIv;
    private TextView mStatusTv;
    private TextView mIntroTv;
    private TextView mBasicTv;
    private TextView mTabsTv;
    private TextView mFollowingCountTv;
    private TextView mFollowerCountTv;
    private TextView mLikeCountTv;
    private LinearLayout mActionLl;
    private TextView mFollowTv;
    private TextView mChatTv;
    private LineControllerView mAssistanceLcv;
    private LineControllerView mMaterialLcv;
    private PopShareWindow mPopShareWindow;

    /**
     * -1 when the intent carries no "user_id"; the value is passed on to the server, the post list
     * and the pages opened from here unchanged.
     */
    private long mUserID;
    /**
     * Stays -1 unless the response carries expert_id; a value of 0 or more is what makes the page
     * show the expert's fields.
     */
    private long mExpertID = -1;
    private User.Info mInfo;
    private List<OptionTab> mTabList = new ArrayList<>();
    /**
     * Set from the server once, then flipped locally after each successful follow or unfollow
     * request.
     */
    private boolean mFollowed;
    private WXShareInfo mWXShareInfo;
    /**
     * Keeps the post-list fragment from being added a second time if the load callback runs again.
     */
    private boolean mArticleListAdded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_expert_info);
        // When mFinishUponRecycled is set, setup stops here, so no views are looked up and no
        // request starts.
        if (mFinishUponRecycled) {
            return;
        }
        mUserID = getIntent().getLongExtra("user_id", -1);
        initView();
        loadAnswerExpertInfo();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("个人主页");
        mCustomTitleBar.enableAction();
        mCustomTitleBar.setActionIv(R.drawable.icon_share);
        // Before the profile has loaded, or when the response had no share info, a toast replaces
        // the share popup.
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            if (mWXShareInfo == null) {
                ToastUtil.toastShortMessage("无法获取分享信息");
                return;
            }
            mPopShareWindow.show();
        });

        mLoadLv = findViewById(R.id.load_lv);
        mMainLl = findViewById(R.id.main_ll);
        // INVISIBLE rather than GONE keeps the layout's space while loading; only a successful
        // load makes the body visible, so after an error it stays hidden.
        mMainLl.setVisibility(View.INVISIBLE);

        mFaceIv = findViewById(R.id.face_iv);
        mNameTv = findViewById(R.id.name_tv);
        mStatusIv = findViewById(R.id.status_iv);
        mStatusTv = findViewById(R.id.status_tv);
        mIntroTv = findViewById(R.id.intro_tv);
        mBasicTv = findViewById(R.id.basic_tv);
        mTabsTv = findViewById(R.id.tabs_tv);
        mFollowingCountTv = findViewById(R.id.following_count_tv);
        mFollowerCountTv = findViewById(R.id.follower_count_tv);
        mLikeCountTv = findViewById(R.id.like_count_tv);

        mActionLl = findViewById(R.id.action_ll);
        mFollowTv = findViewById(R.id.follow_tv);
        mFollowTv.setOnClickListener(v -> followOrCancelFollow());
        mChatTv = findViewById(R.id.chat_tv);
        mChatTv.setOnClickListener(v -> goChat());

        mAssistanceLcv = findViewById(R.id.assistance_lcv);
        mAssistanceLcv.setName("辅导服务");
        // The nickname falls back to an empty string if the user taps before the profile has
        // loaded; as in goChat, no conversation id is known here, so -1 is passed.
        mAssistanceLcv.setOnNextListener(() -> {
            Intent intent = new Intent(IApplication.getInstance(), TeachingAssistanceListActivity.class);
            intent.putExtra("user_id", mUserID);
            intent.putExtra("nickname", mInfo != null ? mInfo.nickname : "");
            intent.putExtra("conversation_id", -1L);
            intent.putExtra("action_type", 1);
            startActivity(intent);
        });
        mMaterialLcv = findViewById(R.id.material_lcv);
        mMaterialLcv.setName("学习资料");
        mMaterialLcv.hideBottom();
        mMaterialLcv.setOnNextListener(() -> {
            Intent intent = new Intent(IApplication.getInstance(), TeachingMaterialListActivity.class);
            intent.putExtra("user_id", mUserID);
            intent.putExtra("conversation_id", -1L);
            intent.putExtra("action_type", 1);
            startActivity(intent);
        });

        mPopShareWindow = new PopShareWindow(this);
        mPopShareWindow.setOnShareMethodSelectedListener(this);
    }

    /**
     * False when there is no signed-in user object, so a viewer who isn't signed in sees the
     * follow and chat buttons.
     */
    private boolean isSelf() {
        return getSelf() != null && getSelf().getUserID() == mUserID;
    }

    private void loadAnswerExpertInfo() {
        // The loading view runs until either callback stops it and hides it.
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
        // Only the user id is known here; -1 lets the server look the expert up by the user.
        mChatProvider.loadAnswerExpertInfo(this, -1, mUserID, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                mLoadLv.stopAnimate();
                mLoadLv.setVisibility(View.GONE);
                // If user_info is missing, getJSONObject throws after the loader is already hidden
                // and before the body is revealed, so the page stays blank.
                mInfo = new User.Info().deserialize(response.getJSONObject("user_info"));
                mExpertID = response.optLong("expert_id", -1);
                mFollowed = response.optBoolean("followed", false);
                JSONArray tabs = response.optJSONArray("tabs");
                // Cleared before refilling so a repeated load does not show each tab twice.
                mTabList.clear();
                if (tabs != null) {
                    for (int i = 0; i < tabs.length(); i++) {
                        mTabList.add(new OptionTab().deserialize(tabs.getJSONObject(i)));
                    }
                }
                // The share image is fetched now, so sharing later can use the local file.
                JSONObject shareObj = response.optJSONObject("wx_share_info");
                if (shareObj != null) {
                    mWXShareInfo = new WXShareInfo().load(shareObj);
                    if (mWXShareInfo != null) {
                        new MessageImageDownloader(AnswerExpertInfoActivity.this, mWXShareInfo.imageUrl).run();
                    }
                }
                displayInfo();
                mMainLl.setVisibility(View.VISIBLE);
                addArticleList();
            }

            @Override
            public void onError(int code, String msg) {
                // On failure only the loader is removed; the fields keep their defaults, so the
                // follow and chat buttons do nothing because mInfo is still null.
                mLoadLv.stopAnimate();
                mLoadLv.setVisibility(View.GONE);
            }
        });
    }

    private void displayInfo() {
        // The nickname replaces the fixed title set in initView.
        mCustomTitleBar.setTitle(mInfo.nickname);
        new UserFaceDownloader(this, mInfo.faceUrl).applyImageIv(mFaceIv).run();
        mNameTv.setText(mInfo.nickname);

        // 1 busy, 2 resting, otherwise idle.
        if (mInfo.currentStatus == 1) {
            mStatusIv.setBackgroundResource(R.drawable.expert_busy);
        } else if (mInfo.currentStatus == 2) {
            mStatusIv.setBackgroundResource(R.drawable.expert_rest);
        } else {
            mStatusIv.setBackgroundResource(R.drawable.expert_idle);
        }
        mStatusTv.setText(mInfo.currentStatusDesc);

        mIntroTv.setText(TextUtils.isEmpty(mInfo.introduction) ? "这个人很懒，什么都没写" : mInfo.introduction);

        // gender 0 female, 1 male, anything else unset; empty fields are left out.
        List<String> basics = new ArrayList<>();
        if (mInfo.gender == 0) {
            basics.add("女");
        } else if (mInfo.gender == 1) {
            basics.add("男");
        }
        if (!TextUtils.isEmpty(mInfo.grade)) basics.add(mInfo.grade);
        if (!TextUtils.isEmpty(mInfo.city)) basics.add(mInfo.city);
        if (!TextUtils.isEmpty(mInfo.school)) basics.add(mInfo.school);
        if (!TextUtils.isEmpty(mInfo.major)) basics.add(mInfo.major);
        // For example, gender 0 with only a school "X" set gives "女 · X"; with nothing set the
        // list is empty and the line is hidden.
        mBasicTv.setText(TextUtils.join(" · ", basics));
        mBasicTv.setVisibility(basics.size() == 0 ? View.GONE : View.VISIBLE);

        // The fields covered are shown for answer experts only.
        if (mExpertID >= 0 && mTabList.size() > 0) {
            StringBuilder sb = new StringBuilder("擅长：");
            for (int i = 0; i < mTabList.size(); i++) {
                // The separator goes before every tab but the first, so tabs A and B give
                // "擅长：A、B".
                if (i > 0) sb.append("、");
                sb.append(mTabList.get(i).getTabName());
            }
            mTabsTv.setText(sb.toString());
            mTabsTv.setVisibility(View.VISIBLE);
        } else {
            mTabsTv.setVisibility(View.GONE);
        }

        displayCounts();
        displayFollowState();
        // The follow and chat row is hidden on one's own page; both click handlers also check
        // isSelf in case they are reached anyway.
        mActionLl.setVisibility(isSelf() ? View.GONE : View.VISIBLE);

        // A count of 3 gives "3项"; zero or a negative count gives "暂无".
        mAssistanceLcv.setContent(mInfo.assistanceCount > 0 ? mInfo.assistanceCount + "项" : "暂无");
        mMaterialLcv.setContent(mInfo.materialCount > 0 ? mInfo.materialCount + "份" : "暂无");
    }

    /**
     * Called again after a follow change so the follower count shown matches the locally adjusted
     * value.
     */
    private void displayCounts() {
        mFollowingCountTv.setText(NumberCountUtil.formatCount(mInfo.followingCount));
        mFollowerCountTv.setText(NumberCountUtil.formatCount(mInfo.followerCount));
        mLikeCountTv.setText(NumberCountUtil.formatCount(mInfo.receivedLikeCount));
    }

    private void displayFollowState() {
        if (mFollowed) {
            mFollowTv.setText("已关注");
            mFollowTv.setTextColor(getResources().getColor(R.color.sub_content));
            mFollowTv.setBackgroundResource(R.drawable.bg_follow_sel);
        } else {
            mFollowTv.setText("关注");
            mFollowTv.setTextColor(getResources().getColor(R.color.white));
            mFollowTv.setBackgroundResource(R.drawable.bg_follow_nor);
        }
    }

    /**
     * The posts are added once, below the profile, as the author's own post list.
     */
    private void addArticleList() {
        if (mArticleListAdded) return;
        mArticleListAdded = true;
        // This runs from a network callback that can arrive after the activity has saved its
        // state; commit() would throw then, while commitAllowingStateLoss lets the transaction go
        // through.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.article_fl, new UserArticleListFragment(mUserID))
                .commitAllowingStateLoss();
    }

    private void followOrCancelFollow() {
        if (mInfo == null || isSelf()) return;
        // A viewer who has not logged in is sent to number authentication instead of sending a
        // request.
        if (!getSelf().getAccount().logged) {
            startNumberAuth();
            return;
        }
        // Blocks a second tap while a request is in flight; both callbacks reset the flag, so a
        // failure doesn't lock the button.
        if (mNetworkLoading) return;
        mNetworkLoading = true;
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                mNetworkLoading = false;
                // The state flips only after the server confirms, and the follower count moves by
                // one to match; unfollowing at 0 gives -1, which the clamp turns back into 0.
                mFollowed = !mFollowed;
                mInfo.followerCount += mFollowed ? 1 : -1;
                if (mInfo.followerCount < 0) mInfo.followerCount = 0;
                displayFollowState();
                displayCounts();
            }

            @Override
            public void onError(int code, String msg) {
                mNetworkLoading = false;
            }
        };
        // The request is chosen from the current state, so a tap on "已关注" sends an unfollow and a
        // tap on "关注" sends a follow.
        if (mFollowed) {
            mUserProvider.cancelFollowUser(this, mUserID, callBack);
        } else {
            mUserProvider.followUser(this, mUserID, callBack);
        }
    }

    private void goChat() {
        if (mInfo == null || isSelf()) return;
        if (!getSelf().getAccount().logged) {
            startNumberAuth();
            return;
        }
        // No conversation id is known here; the chat screen finds or opens the private chat.
        Intent intent = new Intent(IApplication.getInstance(), ChatActivity.class);
        intent.putExtra("conversation_id", -1L);
        intent.putExtra("conversation_type", 1);
        intent.putExtra("group_id", -1L);
        intent.putExtra("group_name", "");
        intent.putExtra("nickname", mInfo.nickname);
        intent.putExtra("user_id", mUserID);
        startActivity(intent);
    }

    @Override
    public void onFriendsSelected() {
        // The last argument is 1 for the friends option and 2 for the timeline option, as these
        // two callbacks choose it.
        WXApiProvider.getInstance().share(this, mWXShareInfo, 1);
    }

    @Override
    public void onTimelineSelected() {
        WXApiProvider.getInstance().share(this, mWXShareInfo, 2);
    }

    @Override
    protected void onDestroy() {
        // The popup is dismissed while the activity still exists, so its window does not outlive
        // the activity it is attached to.
        if (mPopShareWindow != null) {
            mPopShareWindow.dismiss();
        }
        super.onDestroy();
    }
}
