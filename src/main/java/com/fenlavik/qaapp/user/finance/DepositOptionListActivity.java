/*
 * Lets the user pick one deposit option from a grid loaded from the server and hands it back to
 * the calling screen. initView wires the title bar, a three-column RecyclerView and the loading
 * view. The first window focus gain then requests the full option list from FinanceProvider, fills
 * the adapter and preselects the first entry. mDepositOption and mPosition hold the current
 * selection and are shared by the load callback, the item click listener and the confirm button.
 * Confirm returns the selection as the "deposit_option" extra with RESULT_OK.
 */
package com.fenlavik.qaapp.user.finance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.finance.base.DepositOption;
import com.fenlavik.qaapp.user.finance.base.DepositOptionAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepositOptionListActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;

    private LinearLayout mMainLl;

    private RecyclerView mRecyclerView;

    private DepositOptionAdapter mAdapter;

    private CollideLoadingView mLoadLv;

    /**
     * Currently selected option, and null until the list loads, so confirm does nothing before
     * then.
     */
    private DepositOption mDepositOption;

    /**
     * Adapter position of mDepositOption, kept so the previously selected cell can be redrawn when
     * the selection moves.
     */
    private int mPosition;

    private FinanceProvider mFinanceProvider = FinanceProvider.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_option_list);
        if (mFinishUponRecycled) return;

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = (CustomTitleBar) findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("选择数量");
        mCustomTitleBar.setConfirmText("确认");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        mCustomTitleBar.setOnConfirmClickListener(() ->  {
            // Confirm is ignored while nothing is selected, so the caller never receives a null
            // extra.
            if (mDepositOption == null) return;
            Intent intent = new Intent();
            intent.putExtra("deposit_option", mDepositOption);
            setResult(RESULT_OK, intent);
            finish();
        });

        mMainLl = (LinearLayout) findViewById(R.id.main_ll);
        // Content stays hidden until the option list loads, and stays hidden if the load fails.
        mMainLl.setVisibility(View.GONE);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        mAdapter = new DepositOptionAdapter(this);
        mAdapter.setOnDepositOptionClickListener((option, position) -> {
            // This is a reference comparison, so tapping the cell that is already selected changes
            // nothing.
            if (option == mDepositOption) return;
            // The new cell is marked and redrawn before the old one is cleared. For example, with
            // position 0 selected, tapping position 2 sets option 2, redraws 2, clears option 0,
            // redraws 0, and then stores option 2 and position 2.
            option.setSelected(true);
            mAdapter.notifyItemChanged(position);
            if (mDepositOption != null) {
                mDepositOption.setSelected(false);
                mAdapter.notifyItemChanged(mPosition);
            }
            mDepositOption = option;
            mPosition = position;
        });
        mRecyclerView.setAdapter(mAdapter);

        mLoadLv = (CollideLoadingView) findViewById(R.id.load_lv);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Loading is tied to the first focus gain rather than onCreate, and clearing mEnter after
        // the request is issued makes later focus gains skip this block.
        if (hasFocus && mEnter) {
            startGetOptions();
            mFinanceProvider.getCompleteDepositOptionList(this, new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject response) throws Exception {
                    List<DepositOption> dataSource = new ArrayList<>();
                    JSONArray optionList = response.getJSONArray("option_list");
                    for (int i = 0; i < optionList.length(); i++) {
                        DepositOption option = new DepositOption().deserialize(optionList.getJSONObject(i));
                        // Only index 0 gets the selected flag, which matches the preselection
                        // stored after the loop.
                        option.setSelected(i == 0);
                        dataSource.add(option);
                    }
                    mAdapter.setDataSource(dataSource);
                    // Keeps the selection fields in step with the flag set in the loop, so confirm
                    // works without any tap.
                    mDepositOption = dataSource.get(0);
                    mPosition = 0;
                    mMainLl.setVisibility(View.VISIBLE);
                    endGetOptions();
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    // On error only the loader is removed; the content layout stays gone and no
                    // retry is made here.
                    endGetOptions();
                }
            });
            mEnter = false;
        }
    }

    /**
     * Flags a network load through setNetworkLoading and shows the animated loader; endGetOptions
     * undoes all three steps.
     */
    private void startGetOptions() {
        setNetworkLoading(true);
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
    }

    private void endGetOptions() {
        setNetworkLoading(false);
        mLoadLv.setVisibility(View.GONE);
        mLoadLv.stopAnimate();
    }
}
