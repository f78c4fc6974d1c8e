/*
 * Shows the current user's profile home screen: a header, follow counts, balances, grids of entry
 * tiles and a list of experiences, most of which open another screen when tapped. Every display
 * method reads from getSelf(), so the page shows whatever user object UserProvider holds at that
 * moment; displaySelfInfo runs all of them and is first called at the end of initView, once the
 * views are wired. On each onResume the fragment asks the server for fresh self info and for the
 * admin permission. On success the whole page is redrawn and the user is written to the local
 * database, while the admin flag decides whether the received-likes block opens the review screen.
 * Several actions check the account's logged flag and send a logged-out user to number
 * authentication instead.
 */
package com.fenlavik.qaapp.user.home.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.answer_expert.info.AnswerExpertInfoActivity;
import com.fenlavik.qaapp.chat.article_group.list.UserArticleGroupListActivity;
import com.fenlavik.qaapp.chat.option_tab.list.HomeTabsActivity;
import com.fenlavik.qaapp.commerce.order.OrderListActivity;
import com.fenlavik.qaapp.commerce.teaching_assistance.ManageTeachingAssistanceActivity;
import com.fenlavik.qaapp.commerce.teaching_material.ManageTeachingMaterialActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.IFragment;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.image.select.PreviewAlbumActivity;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.oss.download.impl.CorneredImageDownloader;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;
import com.fenlavik.qaapp.user.account.AccountActivity;
import com.fenlavik.qaapp.user.account.ReviewCenterActivity;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.user.expert.ActivateAnswerExpertActivity;
import com.fenlavik.qaapp.user.expert.ManageAnswerExpertActivity;
import com.fenlavik.qaapp.user.finance.DepositActivity;
import com.fenlavik.qaapp.user.finance.EarningsActivity;
import com.fenlavik.qaapp.user.finance.RenewVideoMembershipActivity;
import com.fenlavik.qaapp.user.home.contact.ContactUserListActivity;
import com.fenlavik.qaapp.user.home.performance.EditPerformancesActivity;
import com.fenlavik.qaapp.user.home.view.HomeElementLayout;
import com.fenlavik.qaapp.user.home.view.HomePerformanceLayout;
import com.fenlavik.qaapp.utils.NumberCountUtil;
import com.fenlavik.qaapp.utils.RMBUtil;
import com.fenlavik.qaapp.version.VersionProvider;
import com.fenlavik.qaapp.video.display_list.album.CreatedVideoAlbumListActivity;
import com.fenlavik.qaapp.video.display_list.album.SubscribedVideoAlbumListActivity;
import com.fenlavik.qaapp.video.display_list.video.CollectedVideoListActivity;
import com.fenlavik.qaapp.video.display_list.video.PublishedVideoListActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainHomeFragment extends IFragment {

    private VersionProvider mVersionProvider = VersionProvider.getInstance();
    private UserProvider mUserProvider = UserProvider.getInstance();

    /**
     * Looks the self user up from the UserProvider singleton on every call instead of caching it,
     * so each display or click handler sees the user object the provider holds at that moment,
     * including after a refresh or a login.
     */
    private User getSelf() {
        return UserProvider.getInstance().getSelfUser();
    }

    /**
     * Created in initView and written to after each successful self-info refresh, so
     * refreshSelfInfo must not run before initView has built it.
     */
    private DatabaseHelper mDatabaseHelper;

    private ImageView mMaskIv;
    private TextView mAccountTv;
    private TextView mNameTv;
    private ImageView mNameIv;
    private ImageView mFaceIv;
    private TextView mIntroductionTv;
    private RecyclerView mBasicRecycler;
    private FlexboxLayoutManager mBasicRecyclerLayoutManager;
    /**
     * Holds the label chips built by displayBasicInfo; it is created once and only gets a new list
     * through setDataSource.
     */
    private BasicInfoLabelAdapter mBasicInfoLabelAdapter;

    private LinearLayout mFollowingLl;
    private TextView mFollowingCountTv;
    private LinearLayout mFollowerLl;
    private TextView mFollowerCountTv;
    private LinearLayout mReceivedLikeLl;
    private TextView mReceivedLikeCountTv;

    private TextView mPaymentTv;
    private TextView mEarningsTv;
    private RelativeLayout mDepositRl;
    private RelativeLayout mWithdrawRl;

    private TextView mVideoDaysLeftTv;
    private TextView mVideoActionTv;
    private RelativeLayout mVideoExpireActionRl;

    private HomeElementLayout mIdentityLayout;
    private HomeElementLayout mSkillsLayout;
    private HomeElementLayout mInterestLayout;
    private HomeElementLayout mContactLayout;

    private HomeElementLayout mAssistanceLayout;
    private HomeElementLayout mMaterialLayout;
    private HomeElementLayout mBoughtLayout;
    private HomeElementLayout mSoldLayout;

    private HomeElementLayout mVideoLayout;
    private HomeElementLayout mAlbumLayout;
    private HomeElementLayout mVideoCollectLayout;
    private HomeElementLayout mAlbumSubscribeLayout;

    private HomeElementLayout mArticleLayout;
    private HomeElementLayout mArticleCollectLayout;

    private LinearLayout mPerformancesLl;
    private ImageView mEditPerformanceIv;
    private TextView mEditPerformanceTv;

    private LinearLayout mSettingsLl;

    private TextView mNoticeTv;

    /**
     * Starts false and changes only when checkAdminAuth succeeds, so until the server has
     * answered, tapping the received-likes block does nothing.
     */
    private boolean mHasAdminAuth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_main_home;
    }

    @Override
    protected void initView() {
        super.initView();

        mDatabaseHelper = new DatabaseHelper(mActivity, "huida_250219.db", null, 37);

        mMaskIv = mBaseView.findViewById(R.id.mask_iv);
        // A clickable view takes the touches that land on it, so while this mask is made visible
        // it stops taps from reaching the views beneath it; it starts hidden.
        mMaskIv.setVisibility(View.INVISIBLE);
        mMaskIv.setClickable(true);

        mAccountTv = mBaseView.findViewById(R.id.account_tv);

        mNameTv = mBaseView.findViewById(R.id.name_tv);
        // Logged-out users are sent to number authentication; logged-in users open their own
        // answer-expert page.
        mNameTv.setOnClickListener(view -> {
            if (!getSelf().getAccount().logged) {
                mActivity.startNumberAuth();
            } else {
                navExpertPage();
            }
        });

        mNameIv = mBaseView.findViewById(R.id.name_iv);
        // Unlike the name text, the icon next to it opens the expert page without checking the
        // logged flag.
        mNameIv.setOnClickListener(view -> {
            navExpertPage();
        });

        mFaceIv = mBaseView.findViewById(R.id.face_iv);
        // Logged-in users get a full-screen preview of their own face image through viewMyFace;
        // logged-out users are sent to authentication.
        mFaceIv.setOnClickListener(view -> {
            if (!getSelf().getAccount().logged) {
                mActivity.startNumberAuth();
            } else {
                viewMyFace();
            }
        });

        mIntroductionTv = mBaseView.findViewById(R.id.introduction_tv);
        mIntroductionTv.setOnClickListener(view -> {
            navAccountCenter();
        });

        mBasicRecycler = mBaseView.findViewById(R.id.basic_recycler);
        // Row direction with wrapping and start alignment makes the label chips flow left to right
        // and start a new line when the row is full, instead of scrolling in one line.
        mBasicRecyclerLayoutManager = new FlexboxLayoutManager(mActivity);
        mBasicRecyclerLayoutManager.setFlexDirection(FlexDirection.ROW);
        mBasicRecyclerLayoutManager.setFlexWrap(FlexWrap.WRAP);
        mBasicRecyclerLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        mBasicRecycler.setLayoutManager(mBasicRecyclerLayoutManager);
        mBasicInfoLabelAdapter = new BasicInfoLabelAdapter(mActivity);
        mBasicRecycler.setAdapter(mBasicInfoLabelAdapter);

        mFollowingLl = mBaseView.findViewById(R.id.following_ll);
        // Both follow blocks open the same list activity and differ only in follow_list_type: 1
        // for the following block here, 2 for the follower block below.
        mFollowingLl.setOnClickListener(view -> {
            Intent followingListIntent = new Intent(IApplication.getInstance(), FollowUserListActivity.class);
            followingListIntent.putExtra("follow_list_type", 1);
            startActivity(followingListIntent);
        });

        mFollowerLl = mBaseView.findViewById(R.id.follower_ll);
        mFollowerLl.setOnClickListener(v -> {
            Intent followerListIntent = new Intent(IApplication.getInstance(), FollowUserListActivity.class);
            followerListIntent.putExtra("follow_list_type", 2);
            startActivity(followerListIntent);
        });

        mFollowingCountTv = mBaseView.findViewById(R.id.following_count_tv);
        mFollowerCountTv = mBaseView.findViewById(R.id.follower_count_tv);

        mReceivedLikeLl = mBaseView.findViewById(R.id.received_like_ll);
        mReceivedLikeLl.setOnClickListener(view -> {
            // The click is ignored unless a previous checkAdminAuth call has set the flag to true.
            if (mHasAdminAuth) {
                Intent reviewCenterIntent = new Intent(IApplication.getInstance(), ReviewCenterActivity.class);
                startActivity(reviewCenterIntent);
            }
        });
        mReceivedLikeCountTv = mBaseView.findViewById(R.id.received_like_count_tv);

        mPaymentTv = mBaseView.findViewById(R.id.payment_tv);
        mEarningsTv = mBaseView.findViewById(R.id.earnings_tv);
        mDepositRl = mBaseView.findViewById(R.id.deposit_rl);
        mDepositRl.setOnClickListener(view -> {
            Intent depositIntent = new Intent(IApplication.getInstance(), DepositActivity.class);
            startActivity(depositIntent);
        });
        mWithdrawRl = mBaseView.findViewById(R.id.withdraw_rl);
        mWithdrawRl.setOnClickListener(view -> {
            Intent withdrawIntent = new Intent(IApplication.getInstance(), EarningsActivity.class);
            startActivity(withdrawIntent);
        });

        mVideoDaysLeftTv = mBaseView.findViewById(R.id.video_days_left_tv);
        mVideoActionTv = mBaseView.findViewById(R.id.video_action_tv);
        mVideoExpireActionRl = mBaseView.findViewById(R.id.video_expire_action_rl);
        // The whole video-expiry row opens the renewal screen; it is not tied to the login state.
        mVideoExpireActionRl.setOnClickListener(view -> {
            Intent renewMembershipIntent = new Intent(IApplication.getInstance(), RenewVideoMembershipActivity.class);
            startActivity(renewMembershipIntent);
        });

        mIdentityLayout = mBaseView.findViewById(R.id.identity_layout);
        // Needs a logged-in user; a negative expertID opens the activation screen, and any other
        // value, zero included, opens the management screen.
        mIdentityLayout.setOnHomeElementClickListener(() -> {
            if (!getSelf().getAccount().logged) {
                mActivity.startNumberAuth();
            } else {
                if (getSelf().getAccount().expertID < 0) {
                    Intent activateExpertIntent = new Intent(IApplication.getInstance(), ActivateAnswerExpertActivity.class);
                    startActivity(activateExpertIntent);
                } else {
                    Intent expertIntent = new Intent(IApplication.getInstance(), ManageAnswerExpertActivity.class);
                    startActivity(expertIntent);
                }
            }
        });

        mSkillsLayout = mBaseView.findViewById(R.id.skills_layout);
        // Skills and interests open the same tabs activity and differ only in the tabs_type extra,
        // 70 here and 60 for interests.
        mSkillsLayout.setOnHomeElementClickListener(() -> {
            Intent intent = new Intent(IApplication.getInstance(), HomeTabsActivity.class);
            intent.putExtra("tabs_type", 70);
            startActivity(intent);
        });

        mInterestLayout = mBaseView.findViewById(R.id.interest_layout);
        mInterestLayout.setOnHomeElementClickListener(() -> {
            Intent intent = new Intent(IApplication.getInstance(), HomeTabsActivity.class);
            intent.putExtra("tabs_type", 60);
            startActivity(intent);
        });

        mContactLayout = mBaseView.findViewById(R.id.contact_layout);
        mContactLayout.setOnHomeElementClickListener(() -> {
            Intent contactIntent = new Intent(IApplication.getInstance(), ContactUserListActivity.class);
            startActivity(contactIntent);
        });

        mAssistanceLayout = mBaseView.findViewById(R.id.assistance_layout);
        mAssistanceLayout.setOnHomeElementClickListener(() -> {
            Intent manageAssistanceIntent = new Intent(IApplication.getInstance(), ManageTeachingAssistanceActivity.class);
            startActivity(manageAssistanceIntent);
        });

        mMaterialLayout = mBaseView.findViewById(R.id.material_layout);
        mMaterialLayout.setOnHomeElementClickListener(() -> {
            Intent manageMaterialIntent = new Intent(IApplication.getInstance(), ManageTeachingMaterialActivity.class);
            startActivity(manageMaterialIntent);
        });

        mBoughtLayout = mBaseView.findViewById(R.id.bought_layout);
        // Bought and sold tiles share OrderListActivity; order_list_type 1 selects the bought list
        // and 2 the sold list.
        mBoughtLayout.setOnHomeElementClickListener(() -> {
            Intent intent = new Intent(IApplication.getInstance(), OrderListActivity.class);
            intent.putExtra("order_list_type", 1);
            startActivity(intent);
        });

        mSoldLayout = mBaseView.findViewById(R.id.sold_layout);
        mSoldLayout.setOnHomeElementClickListener(() -> {
            Intent intent = new Intent(IApplication.getInstance(), OrderListActivity.class);
            intent.putExtra("order_list_type", 2);
            startActivity(intent);
        });

        mVideoLayout = mBaseView.findViewById(R.id.video_layout);
        mVideoLayout.setOnHomeElementClickListener(() -> {
            Intent publishedVideoIntent = new Intent(IApplication.getInstance(), PublishedVideoListActivity.class);
            startActivity(publishedVideoIntent);
        });

        mAlbumLayout = mBaseView.findViewById(R.id.album_layout);
        mAlbumLayout.setOnHomeElementClickListener(() -> {
            Intent createdAlbumIntent = new Intent(IApplication.getInstance(), CreatedVideoAlbumListActivity.class);
            startActivity(createdAlbumIntent);
        });

        mVideoCollectLayout = mBaseView.findViewById(R.id.video_collect_layout);
        mVideoCollectLayout.setOnHomeElementClickListener(() -> {
            Intent collectedVideoIntent = new Intent(IApplication.getInstance(), CollectedVideoListActivity.class);
            startActivity(collectedVideoIntent);
        });

        mAlbumSubscribeLayout = mBaseView.findViewById(R.id.album_subscribe_layout);
        mAlbumSubscribeLayout.setOnHomeElementClickListener(() -> {
            Intent subscribedVideoIntent = new Intent(IApplication.getInstance(), SubscribedVideoAlbumListActivity.class);
            startActivity(subscribedVideoIntent);
        });

        mArticleLayout = mBaseView.findViewById(R.id.article_layout);
        mArticleLayout.setOnHomeElementClickListener(() -> {
            Intent publishedArticleIntent = new Intent(IApplication.getInstance(), UserArticleGroupListActivity.class);
            publishedArticleIntent.putExtra("article_group_list_type", 1);
            // The published list gets the user id from the host activity's getSelf(), not from
            // this fragment's getSelf().
            publishedArticleIntent.putExtra("user_id", mActivity.getSelf().getUserID());
            startActivity(publishedArticleIntent);
        });

        mArticleCollectLayout = mBaseView.findViewById(R.id.article_collect_layout);
        mArticleCollectLayout.setOnHomeElementClickListener(() -> {
            Intent collectedArticleIntent = new Intent(IApplication.getInstance(), UserArticleGroupListActivity.class);
            // The collected list is opened with type 2 and, unlike the published list above,
            // without a user_id extra.
            collectedArticleIntent.putExtra("article_group_list_type", 2);
            startActivity(collectedArticleIntent);
        });

        mPerformancesLl = mBaseView.findViewById(R.id.performances_ll);

        mEditPerformanceTv = mBaseView.findViewById(R.id.edit_performance_tv);
        // The text and the pencil icon both open the same editor screen.
        mEditPerformanceTv.setOnClickListener(view -> {
            navEditPerformance();
        });

        mEditPerformanceIv = mBaseView.findViewById(R.id.edit_performance_iv);
        mEditPerformanceIv.setOnClickListener(view -> {
            navEditPerformance();
        });

        mSettingsLl = mBaseView.findViewById(R.id.settings_ll);
        mSettingsLl.setOnClickListener(view -> {
            navAccountCenter();
        });

        mNoticeTv = mBaseView.findViewById(R.id.notice_tv);
        // The version check happens once, when the view is built; onResume does not re-evaluate
        // the notice visibility.
        boolean latest = mVersionProvider.isLatest();
        if (latest) {
            mNoticeTv.setVisibility(View.GONE);
        } else {
            mNoticeTv.setVisibility(View.VISIBLE);
        }

        // Fills every section from the currently held user right away, before the network refresh
        // in onResume returns.
        displaySelfInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSelfInfo();
        checkAdminAuth();

        ((MainActivity) mActivity).clearNotifyLatestVersionOnTab();
    }

    /**
     * On success the page is redrawn from getSelf() and that user is then stored through the
     * database helper; errors are swallowed, so the page keeps showing the previous values.
     */
    private void refreshSelfInfo() {
        mUserProvider.refreshSelfInfo(mActivity, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                displaySelfInfo();
                mDatabaseHelper.putUser(getSelf());
            }
            @Override
            public void onError(int code, String message) {}
        });
    }

    private void checkAdminAuth() {
        mUserProvider.checkAdminAuth(mActivity, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                // optBoolean falls back to the current flag, so a response without has_admin_auth
                // leaves the permission as it was instead of resetting it to false; a failed
                // request also leaves it unchanged.
                mHasAdminAuth = response.optBoolean("has_admin_auth", mHasAdminAuth);
            }
            @Override
            public void onError(int code, String message) {
            }
        });
    }

    /**
     * Redraws only the section matching the changed field: 1 nickname, 2 face, 3 introduction, 4
     * to 8 the basic-info labels, 9 experiences. Any other value changes nothing.
     */
    public void onSelfInfoModified(int type) {
        if (type == 1) {
            displayNickname();
        }
        if (type == 2) {
            displayFace();
        }
        if (type == 3) {
            displayIntroduction();
        }
        // Types 4 through 8 all feed the same label row, so each of them rebuilds the whole row.
        if (type == 4 ||
                type == 5 ||
                type == 6 ||
                type == 7 ||
                type == 8) {
            displayBasicInfo();
        }
        if (type == 9) {
            displayPerformances();
        }
    }

    /**
     * Types 1 and 2 both re-render the identity, skills, interest and contact tiles; any other
     * type does nothing.
     */
    public void onSelfTabsModified(int type) {
        if (type == 1) {
            displayAccountInfo();
        }
        if (type == 2) {
            displayAccountInfo();
        }
    }

    /**
     * A login changes the logged flag that most sections branch on, so every section is redrawn
     * rather than only the header.
     */
    public void onPhoneLogin() {
        displaySelfInfo();
    }

    /**
     * Runs each section renderer once; they are independent, each reading getSelf() and writing
     * only its own views, so their order does not affect the result.
     */
    private void displaySelfInfo() {
        displayAccount();
        displayNickname();
        displayFace();
        displayIntroduction();
        displayBasicInfo();
        displayFollowInfo();
        displayBalance();
        displayVideoExpireInfo();
        displayAccountInfo();
        displayTransactionInfo();
        displayVideoInfo();
        displayArticleInfo();
        displayPerformances();
    }

    private void displayAccount() {
        // The text is built before the logged check but used only when logged in; logged-out users
        // see a fixed prompt instead of the account name.
        String accountText = "回答号：" + getSelf().getAccount().accountName;
        if (getSelf().getAccount().logged) {
            mAccountTv.setText(accountText);
        } else {
            mAccountTv.setText("回答号：请登录后查看");
        }
    }

    /**
     * Logged-in users see their nickname, logged-out users a register or login prompt; the name
     * icon ends up visible in both cases.
     */
    private void displayNickname() {
        if (getSelf().getAccount().logged) {
            mNameTv.setText(getSelf().getInfo().nickname);
            mNameIv.setVisibility(View.VISIBLE);
        } else {
            mNameTv.setText("点击注册/登录");
            mNameIv.setVisibility(View.VISIBLE);
        }
    }

    private void displayFace() {
        if (getSelf().getAccount().logged) {
            // A new downloader is made on each call and bound to the face view before run(), so
            // each redraw loads the current faceUrl into the view.
            UserFaceDownloader downloader = new UserFaceDownloader(mActivity, getSelf().getInfo().faceUrl);
            downloader.applyImageIv(mFaceIv).run();
        } else {
            mFaceIv.setImageResource(R.drawable.default_face);
        }
    }

    private void displayIntroduction() {
        // Logged-out users always get the fixed placeholder text; for logged-in users the stored
        // introduction is shown as it is.
        String introductionText = getSelf().getAccount().logged ? getSelf().getInfo().introduction : "暂时没有编辑个人简介~";
        mIntroductionTv.setText(introductionText);
    }

    /**
     * Builds the label list in a fixed order, gender and grade, city, school, major, skipping
     * empty fields, and numbers the labels from 1 with i. For example, gender 1 with an empty
     * grade, a city and a major but no school gives labels 1 (male icon), 2 (city) and 3 (major),
     * so i ends at 3.
     */
    private void displayBasicInfo() {
        List<BasicInfoLabel> usedLabelList = new ArrayList<>();
        int i = 0;
        // The first label is added when either a gender of 0 or more or a non-empty grade exists,
        // so a known gender alone still shows a chip whose text is the empty grade.
        if (getSelf().getInfo().gender > -1 || !TextUtils.isEmpty(getSelf().getInfo().grade)) {
            // gender 0 shows the female icon, 1 the male icon, anything else the neutral one
            usedLabelList.add(new BasicInfoLabel(
                    ++i,
                    getSelf().getInfo().grade,
                    getSelf().getInfo().gender == 0
                            ? R.drawable.icon_female
                            : (getSelf().getInfo().gender == 1 ? R.drawable.icon_male : R.drawable.icon_gender)));
        }
        if (!TextUtils.isEmpty(getSelf().getInfo().city)) {
            usedLabelList.add(new BasicInfoLabel(++i, getSelf().getInfo().city, R.drawable.icon_city));
        }
        if (!TextUtils.isEmpty(getSelf().getInfo().school)) {
            usedLabelList.add(new BasicInfoLabel(++i, getSelf().getInfo().school, R.drawable.icon_school_3));
        }
        if (!TextUtils.isEmpty(getSelf().getInfo().major)) {
            usedLabelList.add(new BasicInfoLabel(++i, getSelf().getInfo().major, R.drawable.icon_major_1));
        }
        // When no label was added the row is hidden and the adapter keeps its last list, so a
        // later call with data replaces that list before showing the row again.
        if (i > 0) {
            mBasicRecycler.setVisibility(View.VISIBLE);
            mBasicInfoLabelAdapter.setDataSource(usedLabelList);
        } else {
            mBasicRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * All three counts go through the same formatter, so the following, follower and like totals
     * look the same.
     */
    private void displayFollowInfo() {
        String followingCountText = NumberCountUtil.formatCount(getSelf().getInfo().followingCount);
        mFollowingCountTv.setText(followingCountText);
        String followerCountText = NumberCountUtil.formatCount(getSelf().getInfo().followerCount);
        mFollowerCountTv.setText(followerCountText);
        String receivedLikeCountText = NumberCountUtil.formatCount(getSelf().getInfo().receivedLikeCount);
        mReceivedLikeCountTv.setText(receivedLikeCountText);
    }

    /**
     * The two balances use different RMBUtil formatters: the payment balance through
     * getHuiDaBiAmountByPrice and the earnings balance through getRMBYuan.
     */
    private void displayBalance() {
        mPaymentTv.setText(RMBUtil.getHuiDaBiAmountByPrice(getSelf().getInfo().paymentBalance));
        mEarningsTv.setText(RMBUtil.getRMBYuan(getSelf().getInfo().earningBalance));
    }

    /**
     * Both values come straight from the user info; this fragment does no date arithmetic.
     */
    private void displayVideoExpireInfo() {
        mVideoDaysLeftTv.setText(getSelf().getInfo().videoDaysLeft);
        mVideoActionTv.setText(getSelf().getInfo().videoAction);
    }

    private void displayAccountInfo() {
        // Only a positive expertID counts as an active expert here, giving the manage label in the
        // normal colour; zero or negative shows the activation label in red.
        String identityContent = getSelf().getAccount().expertID > 0 ? "管理" : "去激活";
        int identityContentColorRes = getSelf().getAccount().expertID > 0 ? R.color.sub_content : R.color.neg_red;
        mIdentityLayout.setElementContent(R.drawable.elem_identity, "答主身份", identityContent, identityContentColorRes);

        // Each tile shows its formatted count followed by a unit character; skills, interests and
        // contacts all use the same sub-content colour.
        String skillsContent = NumberCountUtil.formatCount(getSelf().getInfo().expertiseCount) + "个";
        mSkillsLayout.setElementContent(R.drawable.elem_skills, "擅长领域", skillsContent, R.color.sub_content);

        String interestContent = NumberCountUtil.formatCount(getSelf().getInfo().interestCount) + "个";
        mInterestLayout.setElementContent(R.drawable.elem_interest, "关注标签", interestContent, R.color.sub_content);

        String contactContent = NumberCountUtil.formatCount(getSelf().getInfo().contactCount) + "个";
        mContactLayout.setElementContent(R.drawable.elem_contact, "联系人", contactContent, R.color.sub_content);
    }

    private void displayTransactionInfo() {
        // Offered services and materials get their own tiles, each counting only its own kind.
        String assistanceContent = NumberCountUtil.formatCount(getSelf().getInfo().assistanceCount) + "个";
        mAssistanceLayout.setElementContent(R.drawable.elem_assistance, "付费服务", assistanceContent, R.color.sub_content);

        String materialContent = NumberCountUtil.formatCount(getSelf().getInfo().materialCount) + "个";
        mMaterialLayout.setElementContent(R.drawable.elem_material, "付费资料", materialContent, R.color.sub_content);

        // The bought and sold tiles each show one total over both kinds; for example 2 services
        // plus 3 materials bought shows 5.
        int boughtCount = getSelf().getInfo().assistanceBoughtCount + getSelf().getInfo().materialBoughtCount;
        String boughtContent = NumberCountUtil.formatCount(boughtCount) + "个";
        mBoughtLayout.setElementContent(R.drawable.elem_bought, "我购买的", boughtContent, R.color.sub_content);

        int soldCount = getSelf().getInfo().assistanceSoldCount + getSelf().getInfo().materialSoldCount;
        String soldContent = NumberCountUtil.formatCount(soldCount) + "个";
        mSoldLayout.setElementContent(R.drawable.elem_sold, "我卖出的", soldContent, R.color.sub_content);
    }

    /**
     * Fills the four video tiles the same way, each with its own count and icon; the two collect
     * tiles in this file share the elem_collect icon.
     */
    private void displayVideoInfo() {
        String videoContent = NumberCountUtil.formatCount(getSelf().getInfo().videoCount) + "个";
        mVideoLayout.setElementContent(R.drawable.elem_video, "发布的视频", videoContent, R.color.sub_content);

        String albumContent = NumberCountUtil.formatCount(getSelf().getInfo().albumCount) + "个";
        mAlbumLayout.setElementContent(R.drawable.elem_album, "创建的合集", albumContent, R.color.sub_content);

        String videoCollectContent = NumberCountUtil.formatCount(getSelf().getInfo().videoCollectCount) + "个";
        mVideoCollectLayout.setElementContent(R.drawable.elem_collect, "收藏的视频", videoCollectContent, R.color.sub_content);

        String albumSubscribeContent = NumberCountUtil.formatCount(getSelf().getInfo().albumSubscribeCount) + "个";
        mAlbumSubscribeLayout.setElementContent(R.drawable.elem_subscribe, "订阅的合集", albumSubscribeContent, R.color.sub_content);
    }

    /**
     * Article counts use a different unit character from the other tiles; both article tiles are
     * formatted the same way.
     */
    private void displayArticleInfo() {
        String articleContent = NumberCountUtil.formatCount(getSelf().getInfo().articleCount) + "篇";
        mArticleLayout.setElementContent(R.drawable.elem_article, "发布的帖子", articleContent, R.color.sub_content);

        String collectContent = NumberCountUtil.formatCount(getSelf().getInfo().articleCollectCount) + "篇";
        mArticleCollectLayout.setElementContent(R.drawable.elem_collect, "收藏的帖子", collectContent, R.color.sub_content);
    }

    /**
     * Clears the container first so repeated calls do not stack duplicate rows; an empty list
     * leaves it empty and shows the prompt to add experiences.
     */
    private void displayPerformances() {
        mPerformancesLl.removeAllViews();
        List<User.Info.Performance> performanceList = getSelf().getInfo().getPerformanceList();
        if (performanceList.size() == 0) {
            mEditPerformanceTv.setText("完善自己的经历可吸引更多用户");
        } else {
            mEditPerformanceTv.setText("添加或编辑经历");
            for (User.Info.Performance performance : performanceList) {
                HomePerformanceLayout layout = new HomePerformanceLayout(mActivity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Every row except none gets the same top margin from the dimension resource,
                // spacing the rows evenly under the header text.
                layoutParams.topMargin = mActivity.getResources().getDimensionPixelOffset(R.dimen.h_home_balance_top);
                layout.setLayoutParams(layoutParams);
                // Each row shows only the performance's text field.
                layout.setPerformanceContent(performance.text);
                mPerformancesLl.addView(layout);
            }
        }
    }

    /**
     * Opens the experience editor; both the edit text and the edit icon route here.
     */
    private void navEditPerformance() {
        Intent intent = new Intent(IApplication.getInstance(), EditPerformancesActivity.class);
        startActivity(intent);
    }

    /**
     * Both the introduction text and the settings row open the account centre through this method.
     */
    private void navAccountCenter() {
        startActivity(new Intent(IApplication.getInstance(), AccountActivity.class));
    }

    /**
     * Opens the answer-expert page for the user's own id, taken from getSelf() when the tap
     * happens.
     */
    private void navExpertPage() {
        Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
        intent.putExtra("user_id", getSelf().getUserID());
        startActivity(intent);
    }

    /**
     * Opens the album preview with a single image, the user's own face: the local path comes from
     * a CorneredImageDownloader for faceUrl and the remote URL is sent alongside it.
     */
    public void viewMyFace() {
        // Returns without opening anything when the provider holds no self user.
        if (getSelf() == null) {
            return;
        }

        ArrayList<String> imagePathList = new ArrayList<>();
        ArrayList<String> faceUrlList = new ArrayList<>();
        // The downloader is used only to work out the local path for faceUrl; run() is not called,
        // so nothing is downloaded here.
        CorneredImageDownloader downloader = new CorneredImageDownloader(mActivity, getSelf().getInfo().faceUrl);
        String localImagePath = downloader.getLocalPath();
        imagePathList.add(localImagePath);
        faceUrlList.add(getSelf().getInfo().faceUrl);
        Intent previewPictureIntent = new Intent(IApplication.getInstance(), PreviewAlbumActivity.class);
        previewPictureIntent.putExtra("image_path_list", imagePathList);
        previewPictureIntent.putExtra("image_url_list", faceUrlList);
        // The same one-item list is passed as both all images and ticked images, so the single
        // face starts out selected.
        previewPictureIntent.putExtra("ticked_image_path_list", imagePathList);

        previewPictureIntent.putExtra("album_preview_mode", 5);
        previewPictureIntent.putExtra("album_action", 58);
        // The maximum equals the list size, here 1, so the preview cannot select more than the one
        // face.
        previewPictureIntent.putExtra("max_image_number", imagePathList.size());
        previewPictureIntent.putExtra("current_image_index", 0);
        previewPictureIntent.putExtra("nav_mode", 1);
        // Started for a result with request code 6; the mode and action extras tell the preview
        // screen how to behave for this face view.
        startActivityForResult(previewPictureIntent, 6);
    }
}
