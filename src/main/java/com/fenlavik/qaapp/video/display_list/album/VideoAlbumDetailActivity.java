/*
 * Shows one video album's details and lets the viewer subscribe to it, unsubscribe from it, or,
 * with admin rights, approve or reject it. The album id and an optional serialized album come from
 * the launching Intent. The full album is fetched when the window gains focus while the base
 * class's mEnter is set; only after that load succeeds are the info and video panels revealed and
 * admin rights checked. Subscribe and cancel requests run behind confirmation dialogs, guarded by
 * mOpSubscribing, and each callback redraws the button through displaySubscribeStatus. Rejection
 * is handed to another screen, whose result under request code 33 marks the album reviewed.
 */
package com.fenlavik.qaapp.video.display_list.album;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.finance.DepositActivity;
import com.fenlavik.qaapp.utils.NumberCountUtil;
import com.fenlavik.qaapp.utils.RMBUtil;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.video.base.VideoAlbum;
import com.fenlavik.qaapp.video.base.VideoProvider;
import com.fenlavik.qaapp.video.display_list.album.view.ReviewLayout;
import com.fenlavik.qaapp.video.display_list.video.MainVideoListFragment;

import org.json.JSONObject;

public class VideoAlbumDetailActivity extends IActivity implements MainVideoListFragment.IOnVideoAlbumLoadedListener,
        ReviewLayout.IOnReviewChoiceItemListener {

    private VideoProvider mVideoProvider = VideoProvider.getInstance();

    private CustomTitleBar mCustomTitleBar;
    private RelativeLayout mInfoRl;
    private FrameLayout mVideoFl;
    private MainVideoListFragment mMainVideoListFragment;
    private TextView mAlbumNameTv;
    private TextView mVideoCountTv;
    private TextView mPaidInfoTv;
    private LinearLayout mSubscribeLl;
    private RelativeLayout mSubscribeRl;
    private TextView mSubscribeTv;
    private ProgressBar mSubscribePb;
    private LinearLayout mBalanceLl;
    private TextView mBalanceTv;
    private ImageView mBalanceIv;
    private TextView mIntroductionTv;
    private TextView mViewCountTv;
    private TextView mLikeCountTv;
    private TextView mCollectCountTv;
    private TextView mSubscribeCountTv;
    private ReviewLayout mReviewLayout;
    private CollideLoadingView mLoadLv;

    /**
     * Read from the "album_id" extra, or -1 when it is absent. Every server call and the embedded
     * video list fragment use this id.
     */
    private long mAlbumID;
    /**
     * Starts as the Intent's serialized copy, which may be null, and is replaced by the server
     * copy once the detail load succeeds. displaySubscribeStatus and displayBalanceInfo read it
     * without a null check, so their callers must ensure it is set.
     */
    private VideoAlbum mAlbum;
    /**
     * Keeps its previous value when the admin check response lacks "has_admin_auth".
     */
    private boolean mHasAdminAuth;
    /**
     * True while a subscribe or cancel request is in flight. changeAlbumSubscribeState ignores
     * taps while it is set, and both callbacks of each request clear it.
     */
    private boolean mOpSubscribing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_album_detail);
        // When the base class sets this flag, setup stops after the layout is set, and the views
        // and album fields stay unset.
        if (mFinishUponRecycled) {
            return;
        }

        mAlbumID = getIntent().getLongExtra("album_id", -1);
        // May be null. When present, onResume can refresh the balance text before the network load
        // finishes.
        mAlbum = (VideoAlbum) getIntent().getSerializableExtra("album");

        initView();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // mEnter is cleared after every focus change, so later focus gains do not reload the
        // detail unless the base class sets the flag again.
        if (hasFocus && mEnter) {
            loadAlbumDetail();
        }
        mEnter = false;
    }

    private void loadAlbumDetail() {
        startLoadAlbumDetail();
        mVideoProvider.loadVideoAlbumDetail(this, mAlbumID, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data) throws Exception {
                // The server copy replaces whatever album came in through the Intent.
                mAlbum = new VideoAlbum().deserialize(data.getJSONObject("video_album"));
                displayAlbumInfo();
                mInfoRl.setVisibility(View.VISIBLE);
                mVideoFl.setVisibility(View.VISIBLE);
                endLoadAlbumDetail();
                // Runs only after a successful load, so mAlbum is already the server copy when the
                // review panel decision is made.
                checkAdminAuth();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                ToastUtil.toastLongMessage("获取合集详情失败，" + errMsg);
                endLoadAlbumDetail();
            }
        });
    }

    private void checkAdminAuth() {
        mUserProvider.checkAdminAuth(this, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data) throws Exception {
                mHasAdminAuth = data.optBoolean("has_admin_auth", mHasAdminAuth);
                // The review panel appears only for an unreviewed album and a user with admin
                // rights. If the request fails, onError leaves the panel hidden.
                if (mAlbum != null && !mAlbum.isReviewed() && mHasAdminAuth) {
                    mReviewLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {

            }
        });
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.setTitle("合集详情");
        mCustomTitleBar.enableBack();
        mInfoRl = findViewById(R.id.info_rl);
        // The info and video panels stay invisible, but still take up layout space, until
        // loadAlbumDetail succeeds.
        mInfoRl.setVisibility(View.INVISIBLE);
        mVideoFl = findViewById(R.id.video_frame_layout);
        mVideoFl.setVisibility(View.INVISIBLE);
        mAlbumNameTv = findViewById(R.id.album_name_tv);
        mVideoCountTv = findViewById(R.id.video_count_tv);
        mPaidInfoTv = findViewById(R.id.paid_info_tv);
        mPaidInfoTv.setVisibility(View.GONE);
        mSubscribeLl = findViewById(R.id.subscribe_ll);
        mSubscribeLl.setVisibility(View.GONE);
        mSubscribeRl = findViewById(R.id.subscribe_rl);
        mSubscribeRl.setOnClickListener(v -> changeAlbumSubscribeState());
        mSubscribeTv = findViewById(R.id.subscribe_tv);
        mSubscribePb = findViewById(R.id.subscribe_pb);
        mBalanceLl = findViewById(R.id.balance_ll);
        // The balance row opens the deposit screen. On return, onResume redraws the balance text.
        mBalanceLl.setOnClickListener(v -> startActivity(new Intent(IApplication.getInstance(), DepositActivity.class)));
        mBalanceTv = findViewById(R.id.balance_tv);
        mBalanceIv = findViewById(R.id.balance_iv);
        mIntroductionTv = findViewById(R.id.introduction_tv);
        mViewCountTv = findViewById(R.id.view_count_tv);
        mLikeCountTv = findViewById(R.id.like_count_tv);
        mCollectCountTv = findViewById(R.id.collect_count_tv);
        mSubscribeCountTv = findViewById(R.id.subscribe_count_tv);
        mReviewLayout = findViewById(R.id.review_layout);
        mReviewLayout.setVisibility(View.GONE);
        mReviewLayout.setOnReviewChoiceItemListener(this);
        mLoadLv = findViewById(R.id.load_lv);
        mLoadLv.setVisibility(View.GONE);

        // mAlbumID must already be read before this runs, which is why onCreate calls initView
        // only after reading the extras.
        mMainVideoListFragment = new MainVideoListFragment(mAlbumID, 6);
        mMainVideoListFragment.setOnVideoAlbumLoadedListener(this);
        // commitAllowingStateLoss lets the transaction go through even if the activity state has
        // already been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.video_frame_layout, mMainVideoListFragment)
                .commitAllowingStateLoss();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the balance text on every resume, for example after returning from a deposit,
        // once an album is known.
        if (mAlbum != null) {
            displayBalanceInfo();
        }
    }

    public void displayAlbumInfo() {
        if (mAlbum == null) {
            return;
        }

        mAlbumNameTv.setText(mAlbum.getAlbumName());
        String videoCountStr = "共" + mAlbum.getVideoCount() + "个视频";
        mVideoCountTv.setText(videoCountStr);
        if (mAlbum.isPaid()) {
            // The price is shown after conversion by RMBUtil, while balance comparisons elsewhere
            // use the raw price value.
            String paidAmount = RMBUtil.getHuiDaBiAmountByPrice(mAlbum.getPrice()) + "回答币";
            mPaidInfoTv.setText(paidAmount);
            mPaidInfoTv.setTextColor(getResources().getColor(R.color.paid_dark));
        } else {
            mPaidInfoTv.setText("免费");
            mPaidInfoTv.setTextColor(getResources().getColor(R.color.subscribe_free));
        }
        mPaidInfoTv.setVisibility(View.VISIBLE);
        // Runs only after the null check above, which displaySubscribeStatus itself relies on.
        displaySubscribeStatus();
        String introductionText = "简介：" + mAlbum.getIntroduction();
        mIntroductionTv.setText(introductionText);
        String viewText = NumberCountUtil.formatCount(mAlbum.getViewCount());
        mViewCountTv.setText(viewText);
        String likeText = NumberCountUtil.formatCount(mAlbum.getLikeCount());
        mLikeCountTv.setText(likeText);
        String collectText = NumberCountUtil.formatCount(mAlbum.getCollectCount());
        mCollectCountTv.setText(collectText);
        String subscribeText = NumberCountUtil.formatCount(mAlbum.getSubscribeCount());
        mSubscribeCountTv.setText(subscribeText);

    }

    private void displayBalanceInfo() {
        // Both sides are the raw, unconverted values. A balance exactly equal to the price counts
        // as sufficient, matching the check in changeAlbumSubscribeState.
        boolean isBalanceSufficient = getSelf().getInfo().paymentBalance >= mAlbum.getPrice();
        if (isBalanceSufficient) {
            String balance = "余额：" + RMBUtil.getHuiDaBiAmountByPrice(getSelf().getInfo().paymentBalance) + " 币";
            mBalanceTv.setText(balance);
            mBalanceTv.setTextColor(getResources().getColor(R.color.balance_sufficient));
            mBalanceIv.setBackgroundResource(R.drawable.arrow_balance_sufficient);
        } else {
            mBalanceTv.setText("余额不足");
            mBalanceTv.setTextColor(getResources().getColor(R.color.neg_red));
            mBalanceIv.setBackgroundResource(R.drawable.arrow_balance_insufficient);
        }
    }

    /**
     * Decides between unsubscribing, which always asks for confirmation, and subscribing. A paid
     * subscription needs enough balance and a confirmation dialog; a free one starts immediately.
     */
    private void changeAlbumSubscribeState() {
        if (mAlbum == null) {
            return;
        }

        // Drops repeated taps while a request is pending, so only one subscribe or cancel call is
        // in flight at a time.
        if (mOpSubscribing) {
            return;
        }

        if (mAlbum.isSubscribed()) {
            String subscribeContent;
            if (mAlbum.isPaid()) {
                // Paid albums get a warning that subscribing again will cost coins.
                subscribeContent = "此合集为付费合集，重新订阅需要消耗回答币，确定要取消订阅吗？";
            } else {
                subscribeContent = "确定要取消订阅吗？";
            }
            mPopActionDialog.show(subscribeContent, "确定", getResources().getColor(R.color.neg_red), () -> {
                // The flag is set only once the user confirms, so a dismissed dialog never blocks
                // later taps.
                mOpSubscribing = true;
                showCancelSubscribing();
                mVideoProvider.cancelSubscribeVideoAlbum(VideoAlbumDetailActivity.this, mAlbumID, new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        // Only the local subscribed flag changes; the displayed subscriber count
                        // stays as loaded.
                        mAlbum.setSubscribed(false);
                        mOpSubscribing = false;
                        displaySubscribeStatus();
                        ToastUtil.toastLongMessage("已取消订阅");
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        // mAlbum is unchanged on failure, so redrawing restores the previous
                        // button state in place of the spinner.
                        mOpSubscribing = false;
                        displaySubscribeStatus();
                        ToastUtil.toastLongMessage("取消订阅失败");
                    }
                });
            });
        } else {
            if (mAlbum.isPaid()) {
                // Example: with a balance of 50 and a price of 100, the user gets a toast and no
                // dialog or request is made.
                if (getSelf().getInfo().paymentBalance < mAlbum.getPrice()) {
                    ToastUtil.toastShortMessage("回答币余额不足，请先购买一些");
                    return;
                }
            }
            // Paid albums confirm the cost first. Free ones call executeSubscribe directly.
            if (mAlbum.isPaid()) {
                String paidSubText = "确定要订阅此合集吗，需要消耗 "
                        + RMBUtil.getHuiDaBiAmountByPrice(mAlbum.getPrice())
                        + " 回答币";
                mPopActionDialog.show(paidSubText, "确定",
                        getResources().getColor(R.color.paid_dark), this::executeSubscribe);
            } else {
                executeSubscribe();
            }
        }
    }

    /**
     * Sets the in-flight flag and shows the spinner before the request. Both callbacks clear the
     * flag and redraw from mAlbum.
     */
    private void executeSubscribe() {
        mOpSubscribing = true;
        showSubscribing();
        mVideoProvider.subscribeVideoAlbum(VideoAlbumDetailActivity.this, mAlbumID, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data) throws Exception {
                mAlbum.setSubscribed(true);
                mOpSubscribing = false;
                displaySubscribeStatus();
                ToastUtil.toastLongMessage("已订阅");
            }

            @Override
            public void onError(int errCode, String errMsg) {
                mOpSubscribing = false;
                displaySubscribeStatus();
                ToastUtil.toastLongMessage("订阅失败");
            }
        });
    }

    private void displaySubscribeStatus() {
        // The album owner never sees the subscribe controls.
        if (mAlbum.getUserID() == getSelf().getUserID()) {
            mSubscribeLl.setVisibility(View.GONE);
        } else {
            mSubscribeLl.setVisibility(View.VISIBLE);
            if (mAlbum.isSubscribed()) {
                showSubscribed();
            } else {
                showSubscribe();
            }
            // The balance row appears only for a paid album the user has not yet subscribed to,
            // which is when a purchase is possible.
            if (mAlbum.isPaid() && !mAlbum.isSubscribed()) {
                mBalanceLl.setVisibility(View.VISIBLE);
                displayBalanceInfo();
            } else {
                mBalanceLl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Idle, unsubscribed state. The background depends on whether the album is paid.
     */
    private void showSubscribe() { // 未订阅
        mSubscribeRl.setVisibility(View.VISIBLE);
        mSubscribeRl.setBackgroundResource(mAlbum.isPaid() ? R.drawable.bg_subscribe_paid : R.drawable.bg_subscribe_free);
        mSubscribeTv.setVisibility(View.VISIBLE);
        mSubscribeTv.setText("订阅");
        mSubscribeTv.setTextColor(getResources().getColor(R.color.white));
        mSubscribePb.setVisibility(View.GONE);
    }

    private void showSubscribed() { // 已订阅
        mSubscribeRl.setVisibility(View.VISIBLE);
        mSubscribeRl.setBackgroundResource(R.drawable.bg_subscribed);
        mSubscribeTv.setVisibility(View.VISIBLE);
        mSubscribeTv.setText("已订阅");
        mSubscribeTv.setTextColor(getResources().getColor(R.color.dark_text));
        mSubscribePb.setVisibility(View.GONE);
    }

    /**
     * The spinner replaces the text while a subscribe request runs, and the click listener stays
     * attached.
     */
    private void showSubscribing() { // 订阅中
        mSubscribeRl.setVisibility(View.VISIBLE);
        mSubscribeRl.setBackgroundResource(mAlbum.isPaid() ? R.drawable.bg_subscribe_paid : R.drawable.bg_subscribe_free);
        mSubscribeTv.setVisibility(View.GONE);
        mSubscribePb.setVisibility(View.VISIBLE);
    }

    /**
     * Same as showSubscribing, but on the subscribed background, shown while cancelling.
     */
    private void showCancelSubscribing() { // 取消订阅中
        mSubscribeRl.setVisibility(View.VISIBLE);
        mSubscribeRl.setBackgroundResource(R.drawable.bg_subscribed);
        mSubscribeTv.setVisibility(View.GONE);
        mSubscribePb.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVideoAlbumLoaded(VideoAlbum album) {

    }

    @Override
    public void onApproveClick() {
        // Approval sends an empty reason string. Only a successful call marks the album reviewed
        // and hides the panel.
        mPopActionDialog.show("确定此合集审核通过吗？", "确定", getResources().getColor(R.color.neg_red), () -> {
            mVideoProvider.reviewVideoAlbum(VideoAlbumDetailActivity.this, mAlbumID, true, "", new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject data) throws Exception {
                    mAlbum.setReviewed(true);
                    mReviewLayout.setVisibility(View.GONE);
                    ToastUtil.toastLongMessage("已通过！");
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    ToastUtil.toastLongMessage("审核失败，" + errMsg);
                }
            });
        });
    }

    @Override
    public void onRejectClick() {
        // Rejection is collected on a separate screen, and request code 33 ties its result back to
        // onActivityResult.
        Intent intent = new Intent(IApplication.getInstance(), RejectVideoAlbumActivity.class);
        intent.putExtra("album_id", mAlbumID);
        startActivityForResult(intent, 33);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 33 && resultCode == RESULT_OK && data != null) {
            long albumID = data.getLongExtra("album_id", -1);
            // The returned id must match this album before the local review state changes.
            if (albumID == mAlbumID) {
                mAlbum.setReviewed(true);
                mReviewLayout.setVisibility(View.GONE);
            }
        }
    }

    private void startLoadAlbumDetail() {
        // Paired with endLoadAlbumDetail, which runs on both success and error, so the loading
        // view never stays on after a request completes.
        setNetworkLoading(true);
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
    }

    private void endLoadAlbumDetail() {
        setNetworkLoading(false);
        mLoadLv.setVisibility(View.GONE);
        mLoadLv.stopAnimate();
    }

}
