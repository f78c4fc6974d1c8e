/*
 * Shows the signed-in user's earnings breakdown, any pending unfreeze and the rules text, and
 * leads to the withdrawal screen. On the first focus gain it asks UserProvider for earnings info
 * and deserializes the "user" object into the shared self object from getSelf(). It then formats
 * each amount with RMBUtil.getRMBYuan. The optional unfreeze and rules sections are shown or
 * hidden depending on what the response contains. onResume re-renders the total, withdrawn and
 * balance figures from that same self object, while the other figures change only when a new
 * response arrives. The main layout stays invisible until a response succeeds.
 */
package com.fenlavik.qaapp.user.finance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.account.view.NextMoveLayout;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.RMBUtil;

import org.json.JSONObject;

public class EarningsActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;

    private LinearLayout mMainLl;

    private TextView mTotalEarningsTv;

    private TextView mAssistanceEarningsTv;

    private TextView mMaterialEarningsTv;

    private TextView mVideoViewEarningsTv;

    private TextView mAlbumSubscribeEarningsTv;

    private TextView mFrozenEarningsTv;

    private TextView mUnfrozenEarningsTv;

    private TextView mWithdrawnEarningsTv;

    private TextView mEarningBalanceTv;

    private LinearLayout mUnfreezeDateLl;

    private TextView mUnfreezeDateTv;

    private LinearLayout mUnfreezeAmountLl;

    private TextView mUnfreezeAmountTv;

    private NextMoveLayout mNextMoveLayout;

    private TextView mRulesTitleTv;

    private TextView mRulesContentTv;

    private CollideLoadingView mLoadLv;

    private UserProvider mUserProvider = UserProvider.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earnings);
        if (mFinishUponRecycled) return;

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = (CustomTitleBar) findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("我的收益");

        mMainLl = (LinearLayout) findViewById(R.id.main_ll);
        // INVISIBLE rather than GONE keeps the layout's space reserved while loading; only
        // onSuccess makes it visible.
        mMainLl.setVisibility(View.INVISIBLE);

        mTotalEarningsTv = (TextView) findViewById(R.id.total_earnings_tv);

        mAssistanceEarningsTv = (TextView) findViewById(R.id.assistance_earnings_tv);

        mMaterialEarningsTv = (TextView) findViewById(R.id.material_earnings_tv);

        mVideoViewEarningsTv = (TextView) findViewById(R.id.video_view_earnings_tv);

        mAlbumSubscribeEarningsTv = (TextView) findViewById(R.id.album_subscribe_earnings_tv);

        mFrozenEarningsTv = (TextView) findViewById(R.id.frozen_earnings_tv);

        mUnfrozenEarningsTv = (TextView) findViewById(R.id.unfrozen_earnings_tv);

        mWithdrawnEarningsTv = (TextView) findViewById(R.id.withdrawn_earnings_tv);

        mEarningBalanceTv = (TextView) findViewById(R.id.earning_balance_tv);

        mUnfreezeDateLl = (LinearLayout) findViewById(R.id.unfreeze_date_ll);

        mUnfreezeDateTv = (TextView) findViewById(R.id.unfreeze_date_tv);

        mUnfreezeAmountLl = (LinearLayout) findViewById(R.id.unfreeze_amount_ll);

        mUnfreezeAmountTv = (TextView) findViewById(R.id.unfreeze_amount_tv);

        mNextMoveLayout = (NextMoveLayout) findViewById(R.id.next_move_layout);
        mNextMoveLayout.setNextMoveText("去提现");
        mNextMoveLayout.enableNextMove();
        mNextMoveLayout.useUncommon();
        mNextMoveLayout.setNavTextColor(getResources().getColor(R.color.white));
        mNextMoveLayout.setNavBackground(R.drawable.ripple_nav_withdraw);
        // Accept opens WithdrawActivity, and refuse does nothing.
        mNextMoveLayout.setOnNextMoveClickListener(new NextMoveLayout.IOnNextMoveClickListener() {
            @Override
            public void onClickAccept() {
                // The intent is built with the application instance as its Context, but
                // startActivity is still called on this activity.
                Intent intent = new Intent(IApplication.getInstance(), WithdrawActivity.class);
                startActivity(intent);
            }

            @Override
            public void onClickRefuse() {

            }
        });

        mRulesTitleTv = (TextView) findViewById(R.id.rules_title_tv);

        mRulesContentTv = (TextView) findViewById(R.id.rules_content_tv);

        mLoadLv = (CollideLoadingView) findViewById(R.id.load_lv);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The request starts on the first focus gain after setup, and clearing mEnter right after
        // sending it stops repeat requests on later focus changes.
        if (hasFocus && mEnter) {
            IHttpCallBack callBack = new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject response) throws Exception {
                    JSONObject user = response.getJSONObject("user");
                    // The shared self object is updated first, so the fields below and later
                    // onResume calls all read the fresh values.
                    getSelf().deserialize(user);

                    mTotalEarningsTv.setText(RMBUtil.getRMBYuan(getSelf().getInfo().totalEarnings));

                    mAssistanceEarningsTv.setText(RMBUtil.getRMBYuan(getSelf().getInfo().assistanceEarnings));

                    mMaterialEarningsTv.setText(RMBUtil.getRMBYuan(getSelf().getInfo().materialEarnings));

                    mVideoViewEarningsTv.setText(RMBUtil.getRMBYuan(getSelf().getInfo().videoViewEarnings));

                    mAlbumSubscribeEarningsTv.setText(RMBUtil.getRMBYuan(getSelf().getInfo().albumSubscribeEarnings));

                    mFrozenEarningsTv.setText(RMBUtil.getRMBYuan(getSelf().getInfo().frozenEarnings));

                    mUnfrozenEarningsTv.setText(RMBUtil.getRMBYuan(getSelf().getInfo().unfrozenEarnings));

                    // The withdrawn amount is not read from the response but derived as unfrozen
                    // earnings minus the current balance; for example, 5000 unfrozen and 1200
                    // balance give 3800 before formatting.
                    mWithdrawnEarningsTv.setText(RMBUtil.getRMBYuan(getSelf().getInfo().unfrozenEarnings - getSelf().getInfo().earningBalance));

                    mEarningBalanceTv.setText(RMBUtil.getRMBYuan(getSelf().getInfo().earningBalance));

                    // Both unfreeze rows appear only when "unfreeze_info" exists and its amount is
                    // positive. A missing amount defaults to 0 and hides them, while a missing
                    // date still shows the row, with empty text.
                    if (response.has("unfreeze_info")) {
                        JSONObject daysAndAmount = response.getJSONObject("unfreeze_info");
                        int amount = daysAndAmount.optInt("amount", 0);
                        String date = daysAndAmount.optString("date", "");
                        if (amount > 0) {
                            mUnfreezeDateLl.setVisibility(View.VISIBLE);
                            mUnfreezeDateTv.setText(date);
                            mUnfreezeAmountLl.setVisibility(View.VISIBLE);
                            mUnfreezeAmountTv.setText(RMBUtil.getRMBYuan(amount));
                        } else {
                            mUnfreezeDateLl.setVisibility(View.GONE);
                            mUnfreezeAmountLl.setVisibility(View.GONE);
                        }
                    } else {
                        mUnfreezeDateLl.setVisibility(View.GONE);
                        mUnfreezeAmountLl.setVisibility(View.GONE);
                    }

                    // Rules are optional, but when the object is present getString throws
                    // JSONException if title or content is missing. In that case the rest of this
                    // method, including showing the layout and ending the loader, does not run.
                    JSONObject rules = response.optJSONObject("rules");
                    if (rules != null) {
                        String title = rules.getString("title");
                        mRulesTitleTv.setText(title);
                        String content = rules.getString("content");
                        mRulesContentTv.setText(content);
                    }

                    mMainLl.setVisibility(View.VISIBLE);

                    endGetEarningsInfoAnimation();
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    // On error the loader stops but the main layout stays invisible, and no retry
                    // is made here.
                    endGetEarningsInfoAnimation();
                }
            };

            // The loader starts before the request is sent, and both callback paths end it.
            startGetEarningsInfoAnimation();
            mUserProvider.getEarningsInfo(this, callBack);
            mEnter = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTotalEarningsTv.setText(RMBUtil.getRMBYuan(getSelf().getInfo().totalEarnings));
        mWithdrawnEarningsTv.setText(RMBUtil.getRMBYuan(getSelf().getInfo().unfrozenEarnings - getSelf().getInfo().earningBalance));
        mEarningBalanceTv.setText(RMBUtil.getRMBYuan(getSelf().getInfo().earningBalance));
    }

    /**
     * Flags a network load through setNetworkLoading and shows and animates the loader;
     * endGetEarningsInfoAnimation reverses all three steps.
     */
    private void startGetEarningsInfoAnimation() {
        setNetworkLoading(true);
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
    }

    private void endGetEarningsInfoAnimation() {
        setNetworkLoading(false);
        mLoadLv.stopAnimate();
        mLoadLv.setVisibility(View.GONE);
    }
}
