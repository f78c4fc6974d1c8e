/*
 * Shows a screen where the user spends in-app coins on days of video membership and sees the
 * balance and the expiry dates before and after. On the first window focus after entry it fetches
 * nine renewal options and binds them to nine option layouts, with the first chosen by default.
 * Tapping a layout moves the highlight and redraws the labels through describeRenewOptionInfo. The
 * confirm button checks login, the shared mNetworkLoading flag and the current option, then opens
 * a dialog whose confirm sends the renewal. A successful renewal stores the returned user info,
 * saves it to the database and refreshes every option's next expiry date.
 */
package com.fenlavik.qaapp.user.finance;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IActivityManager;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.broadcast.PhoneLoginReceiver;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.common.view.load.CommonLoadingLayout;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.platform_admin.ContactActivity;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.user.finance.base.RenewOption;
import com.fenlavik.qaapp.user.finance.view.RenewOptionLayout;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.RMBUtil;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.video.rules.VideoMembershipTermsActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RenewVideoMembershipActivity extends IActivity {
    private LinearLayout mMainLl;
    private UserProvider mUserProvider;
    private CustomTitleBar mCustomTitleBar;
    private DatabaseHelper mDatabaseHelper;
    private TextView mBalanceTv;
    private TextView mDepositTv;
    private ImageView mDepositIv;
    private TextView mActionTitleTv;
    private TextView mHintContactTv;
    private RelativeLayout mRenewRl;
    private TextView mRenewTv;
    private TextView mCurrentExpireTv;
    private TextView mNextExpireTv;
    private TextView mViewTermsTv;
    /**
     * Holds the nine option layouts in screen order, so index i matches entry i of the server's
     * option_list.
     */
    private List<RenewOptionLayout> mRenewOptionLayoutList;
    /**
     * The highlighted layout; the click handler compares it by reference to ignore repeat taps.
     */
    private RenewOptionLayout mCurrentRenewOptionLayout;
    /**
     * The option whose days and price are sent on renewal; it stays null until the list loads.
     */
    private RenewOption mRenewOption;
    private CollideLoadingView mLoadLv;
    private CommonLoadingLayout mLoadingLayout;

    private PhoneLoginReceiver mPhoneLoginReceiver;

    /**
     * Runs before onCreate, so the list and provider exist by the time initView fills them.
     */
    public RenewVideoMembershipActivity() {
        mRenewOptionLayoutList = new ArrayList<>();
        mUserProvider = UserProvider.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renew_video_membership);
        // When this flag is set, both receiver registration and view setup are skipped; onDestroy
        // checks the same flag so that it skips unregistering too, keeping the two paired.
        if (mFinishUponRecycled) {
            return;
        }
        registerPhoneLoginReceiver();
        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        // Used only after a successful renewal, to persist the updated user.
        mDatabaseHelper = new DatabaseHelper(this, "huida_250219.db", null, 37);

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        String videoAction = getSelf().getInfo().videoAction;
        String title = videoAction + "视频会员";
        mCustomTitleBar.setTitle(title);

        mMainLl = findViewById(R.id.main_ll);
        // Stays hidden until the option list arrives, so empty option layouts are never shown.
        mMainLl.setVisibility(View.GONE);

        mBalanceTv = findViewById(R.id.balance_tv);
        // Must run after mBalanceTv is found; onResume calls it again so the balance is current
        // after returning from deposit.
        displayBalanceInfo();
        mDepositTv = findViewById(R.id.deposit_tv);
        mDepositTv.setOnClickListener(v -> navDeposit());
        mDepositIv = findViewById(R.id.deposit_iv);
        mDepositIv.setOnClickListener(v -> navDeposit());

        mActionTitleTv = findViewById(R.id.action_title_tv);
        mHintContactTv = findViewById(R.id.hint_contact_tv);
        displayActionAndHint();

        mRenewRl = findViewById(R.id.renew_rl);
        mRenewTv = findViewById(R.id.renew_tv);
        mRenewRl.setOnClickListener(view -> onRenewConfirmClick());

        mCurrentExpireTv = findViewById(R.id.current_expire_tv);
        mNextExpireTv = findViewById(R.id.next_expire_tv);

        mViewTermsTv = findViewById(R.id.view_terms_tv);
        // The underline span runs from 0 to the full length, so the whole label is underlined.
        SpannableString spannableString = new SpannableString("查看《" + "回答APP视频会员服务协议" + "》");
        UnderlineSpan underlineSpan = new UnderlineSpan();
        spannableString.setSpan(underlineSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mViewTermsTv.setText(spannableString);
        mViewTermsTv.setOnClickListener(view -> {
            Intent intent = new Intent(IApplication.getInstance(), VideoMembershipTermsActivity.class);
            startActivity(intent);
        });

        mRenewOptionLayoutList.add(findViewById(R.id.renew_option_layout0));
        mRenewOptionLayoutList.add(findViewById(R.id.renew_option_layout1));
        mRenewOptionLayoutList.add(findViewById(R.id.renew_option_layout2));
        mRenewOptionLayoutList.add(findViewById(R.id.renew_option_layout3));
        mRenewOptionLayoutList.add(findViewById(R.id.renew_option_layout4));
        mRenewOptionLayoutList.add(findViewById(R.id.renew_option_layout5));
        mRenewOptionLayoutList.add(findViewById(R.id.renew_option_layout6));
        mRenewOptionLayoutList.add(findViewById(R.id.renew_option_layout7));
        mRenewOptionLayoutList.add(findViewById(R.id.renew_option_layout8));

        // Expects exactly the nine layouts added above. Index 0 is highlighted at once, while
        // mCurrentRenewOptionLayout stays null until the list loads.
        for (int i = 0; i < 9; ++i) {
            RenewOptionLayout renewOptionLayout = mRenewOptionLayoutList.get(i);
            renewOptionLayout.setSel(i == 0);
            renewOptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the layout that is already chosen changes nothing.
                    if (mCurrentRenewOptionLayout == renewOptionLayout) {
                        return;
                    }
                    RenewOption renewOption = renewOptionLayout.getRenewOption();
                    // Before data is bound a layout has no option, so taps on it are ignored and
                    // the selection stays as it was.
                    if (renewOption == null) {
                        return;
                    }
                    renewOptionLayout.setSel(true);
                    // The old highlight is cleared only after the new one is set, so exactly one
                    // layout stays highlighted.
                    if (mCurrentRenewOptionLayout != null && mCurrentRenewOptionLayout != renewOptionLayout) {
                        mCurrentRenewOptionLayout.setSel(false);
                    }
                    mCurrentRenewOptionLayout = renewOptionLayout;
                    mRenewOption = renewOption;
                    describeRenewOptionInfo();
                }
            });
        }

        mLoadLv = findViewById(R.id.load_lv);
        mLoadingLayout = findViewById(R.id.loading_layout);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // mEnter is cleared at the end of this block, so later focus gains, such as after a dialog
        // closes, do not fetch again unless mEnter is set once more.
        if (hasFocus && mEnter) {
            startGetRenewList();
            mUserProvider.getRenewOptionList(this, new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject json) throws Exception {
                    JSONArray optionList = json.getJSONArray("option_list");
                    // Reads exactly nine entries. A shorter array makes getJSONObject throw, which
                    // leaves the content hidden and skips endGetRenewList.
                    for (int i = 0; i < 9; ++i) {
                        JSONObject jsonObject = optionList.getJSONObject(i);
                        RenewOption renewOption = new RenewOption().deserialize(jsonObject);
                        RenewOptionLayout renewOptionLayout = mRenewOptionLayoutList.get(i);
                        renewOptionLayout.setRenewOption(renewOption);
                        // Entry 0 becomes the default choice, matching the highlight given in
                        // initView.
                        if (i == 0) {
                            mRenewOption = renewOption;
                            mCurrentRenewOptionLayout = renewOptionLayout;
                            describeRenewOptionInfo();
                        }
                    }
                    mMainLl.setVisibility(View.VISIBLE);
                    endGetRenewList();
                }

                @Override
                public void onError(int code, String error) {
                    endGetRenewList();
                }
            });
            mEnter = false;
        }
    }

    /**
     * Paired with endGetRenewList: both set the network flag and the spinner's visibility and
     * animation together.
     */
    private void startGetRenewList() {
        setNetworkLoading(true);
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
    }

    private void endGetRenewList() {
        setNetworkLoading(false);
        mLoadLv.setVisibility(View.GONE);
        mLoadLv.stopAnimate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        displayBalanceInfo();
    }

    /**
     * The login check comes first, so a guest is sent to number auth even while loading. The busy
     * flag then blocks a second request, and a chosen option is required last.
     */
    private void onRenewConfirmClick() {
        if (!getSelf().getAccount().logged) {
            startNumberAuth();
            return;
        }
        if (mNetworkLoading) {
            return;
        }
        if (mRenewOption == null) {
            String videoAction = getSelf().getInfo().videoAction;
            // With a videoAction of X the toast reads "X失败，未选择X选项".
            ToastUtil.toastShortMessage(videoAction + "失败，未选择" + videoAction + "选项");
            return;
        }
        // 延迟 200ms 后弹出确认框
        BackgroundTasks.getInstance().postDelayed(() -> {
            String videoAction = getSelf().getInfo().videoAction;
            String msg = "确认" + videoAction + " " + mRenewOption.getDaysDesc() + " 会员吗？";
            mPopActionDialog.show(msg, "确认",
                    getResources().getColor(R.color.video_dark), this::renewVideoMembership);
        }, 200L);
    }

    /**
     * Sets mNetworkLoading directly, so onRenewConfirmClick returns early until endRenew clears
     * it. The button label is hidden behind the loading layout.
     */
    private void startRenew() {
        mNetworkLoading = true;
        mRenewTv.setVisibility(View.GONE);
        describeRenewOptionInfo();
        mLoadingLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.startAnimate();
    }

    private void endRenew() {
        mNetworkLoading = false;
        mRenewTv.setVisibility(View.VISIBLE);
        // Redraws the labels so that the refreshed expiry dates show after the request ends.
        describeRenewOptionInfo();
        mLoadingLayout.setVisibility(View.GONE);
        mLoadingLayout.endAnimate();
    }

    /**
     * Builds "当前回答币余额：" plus the amount and colours only the amount. The hint is 8 characters, so
     * an amount text of 3 characters gives a span from 8 to 11.
     */
    private void displayBalanceInfo() {
        String hint = "当前回答币余额：";
        StringBuilder builder = new StringBuilder(hint);
        int start = builder.length();
        builder.append(RMBUtil.getHuiDaBiAmountByPrice(getSelf().getInfo().paymentBalance));
        int end = builder.length();
        SpannableString ssb = new SpannableString(builder);
        ForegroundColorSpan balanceSpan = new ForegroundColorSpan(getResources().getColor(R.color.balance));
        ssb.setSpan(balanceSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBalanceTv.setText(ssb);
    }

    private void displayActionAndHint() {
        // The title reads videoAction followed by "视频会员天数".
        String hint = getSelf().getInfo().videoAction + "视频会员天数";
        mActionTitleTv.setText(hint);
        
        hint = "若" + getSelf().getInfo().videoAction + "遇到问题，请联系客服";
        SpannableString spannableString = new SpannableString(hint);
        ClickableSpan contactSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(IApplication.getInstance(), ContactActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.neg_red));
                ds.setUnderlineText(false);
                ds.setFakeBoldText(false);
            }
        };
        // The span covers the last four characters, "联系客服", so only those open the contact screen.
        // The LinkMovementMethod set below is what lets a ClickableSpan receive taps.
        spannableString.setSpan(contactSpan, spannableString.length() - 4, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mHintContactTv.setText(spannableString);
        mHintContactTv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void describeRenewOptionInfo() {
        String videoAction = getSelf().getInfo().videoAction;
        // With no option chosen this gives "X视频会员", and the next-expiry line below falls back to
        // "X后会员到期日：--".
        String text = videoAction + (mRenewOption != null ? mRenewOption.getDaysDesc() : "") + "视频会员";
        mRenewTv.setText(text);

        // The current expiry is read from the user info each time, so it shows the new date after
        // a renewal has replaced that info.
        text = "当前的会员到期日：" + getSelf().getInfo().videoExpireDate;
        mCurrentExpireTv.setText(text);

        text = videoAction + "后会员到期日：";
        if (mRenewOption != null) {
            text += mRenewOption.getExpireDate();
        } else {
            text += "--";
        }
        mNextExpireTv.setText(text);
    }

    /**
     * Needs a non-null mRenewOption; it is reached through the dialog only after
     * onRenewConfirmClick has checked that.
     */
    public void renewVideoMembership() {
        startRenew();
        mUserProvider.renewVideoMembership(this, mRenewOption.getDays(), mRenewOption.getPrice(), new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject json) throws Exception {
                ToastUtil.toastShortMessage(getSelf().getInfo().videoAction + "视频会员成功");
                JSONObject infoJson = json.getJSONObject("info");
                // The server's info replaces the local user info in place. The balance is redrawn
                // from it and the user is saved before the options are updated.
                getSelf().getInfo().deserialize(infoJson);
                displayBalanceInfo();
                mDatabaseHelper.putUser(getSelf());

                JSONArray optionListJsonArray = json.getJSONArray("option_list");
                // Only the expiry dates of the existing option objects change, so each layout
                // keeps its bound object with the same days and price. This needs all nine layouts
                // to have received options earlier.
                for (int i = 0; i < 9; ++i) {
                    RenewOption newOption = new RenewOption().deserialize(optionListJsonArray.getJSONObject(i));
                    RenewOption option = mRenewOptionLayoutList.get(i).getRenewOption();
                    option.setExpireDate(newOption.getExpireDate());
                }
                // endRenew redraws the labels, which now show the new current and next expiry
                // dates.
                endRenew();
            }

            @Override
            public void onError(int code, String error) {
                // On error the user info is untouched; endRenew clears the busy flag so the user
                // can try again.
                ToastUtil.toastShortMessage(getSelf().getInfo().videoAction + "视频会员失败");
                endRenew();
            }
        });
    }

    public void navDeposit() {
        Intent intent = new Intent(IApplication.getInstance(), DepositActivity.class);
        startActivity(intent);
    }

    /**
     * The balance is redrawn only after a successful login, but the labels are always redrawn.
     * After 500 ms the confirm flow runs again only if this activity is still the current one.
     */
    public void onPhoneLogin(boolean success) {
        if (success) {
            displayBalanceInfo();
        }
        describeRenewOptionInfo();
        BackgroundTasks.getInstance().postDelayed(() -> {
            if (IActivityManager.getInstance().getCurrentActivity() == RenewVideoMembershipActivity.this) {
                onRenewConfirmClick();
            }
        }, 500L);
    }

    @Override
    public void onDestroy() {
        // The recycled path never registered the receiver, and unregistering an unregistered
        // receiver throws IllegalArgumentException, so it returns early.
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }
        unregisterPhoneLoginReceiver();
        super.onDestroy();
    }

    private void registerPhoneLoginReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        String action = "PhoneLogin";
        intentFilter.addAction(action);
        mPhoneLoginReceiver = new PhoneLoginReceiver();
        int version = Build.VERSION.SDK_INT;
        // From API 33, registering a receiver at runtime needs an export flag; older versions use
        // the two-argument overload.
        if (version >= 33) {
            registerReceiver(mPhoneLoginReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mPhoneLoginReceiver, intentFilter);
        }
    }

    private void unregisterPhoneLoginReceiver() {
        unregisterReceiver(mPhoneLoginReceiver);
    }
}
