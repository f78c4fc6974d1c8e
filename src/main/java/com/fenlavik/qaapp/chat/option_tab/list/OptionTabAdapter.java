/*
 * Shows a flat list of OptionTab entries in a RecyclerView as two kinds of rows: selectable tabs,
 * whose tabType is 1, and category header rows for any other tabType. A caller fills the adapter
 * with setDataSource, which copies the entries into the adapter's own list and rebinds every row.
 * getItemViewType, getItemId and onBindViewHolder all read that list by position. Clicks on tab
 * rows go to the listener set through setOnOptionTabClickListener, while header rows only show
 * their name.
 */
package com.fenlavik.qaapp.chat.option_tab.list;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.option_tab.base.OptionTab;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;

import java.util.ArrayList;
import java.util.List;

public class OptionTabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context mContext;
    protected IOnOptionTabClickListener mOnOptionTabClickListener;
    /**
     * The adapter owns this list and never replaces it, so a list passed to setDataSource stays
     * separate from it; getDataSource hands out this live list.
     */
    protected List<OptionTab> mDataSource = new ArrayList<>();
    protected RecyclerView mRecyclerView;
    protected IActivity mActivity;

    protected boolean mLoading, mExhausted, mEmptyFooted;

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; any type
     * other than TAB_TYPE inflates a header row.
     */
    public final static int TAB_TYPE = 72;
    public final static int CAT_TYPE = 73;

    public OptionTabAdapter(Context context) {
        mContext = context;
        // The context must implement IActivity, or this cast throws ClassCastException; its
        // resources supply the tab text sizes.
        mActivity = (IActivity) context;
        // Stable ids come from getItemId, so no two rows may share an id.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TAB_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_option_tab, parent, false);
            return new OptionTabHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_option_tab_cat, parent, false);
            return new OptionTabCatHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OptionTabHolder) {
            OptionTabHolder tmpHolder = (OptionTabHolder) holder;
            OptionTab tab = mDataSource.get(position);
            tmpHolder.mRootRl.setTag(tab);
            // The listener gets the position captured at bind time; setDataSource rebinds every
            // row, so the position matches the list after each call to it.
            tmpHolder.mRootRl.setOnClickListener(v -> {
                if (mOnOptionTabClickListener != null) {
                    mOnOptionTabClickListener.onOptionTabClick(tab, position);
                }
            });
            String tmpTabName = tab.getTabName();
            int numberOfChinese = 0;
            int numberOfEnglish = 0;
            // Counts characters that Pinyin classifies as Chinese against all others; digits,
            // spaces and punctuation all count toward numberOfEnglish.
            for (int i = 0; i < tmpTabName.length(); i++) {
                char c = tmpTabName.charAt(i);
                if (Pinyin.isChinese(c)) {
                    numberOfChinese++;
                } else {
                    numberOfEnglish++;
                }
            }
            // Long names get the smaller size. For example, "Hello World" has 11 non-Chinese
            // characters, which reaches the limit of 9, so it uses text_size_10, while a
            // 5-character Chinese name stays at text_size_12. The unit is pixels because
            // getDimensionPixelOffset has already converted the dimension.
            if (numberOfChinese >= 6 || numberOfEnglish >= 9) {
                tmpHolder.mTabTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimensionPixelOffset(R.dimen.text_size_10));
            } else {
                tmpHolder.mTabTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimensionPixelOffset(R.dimen.text_size_12));
            }

            tmpHolder.mTabTv.setText(tab.getTabName());
            // Both branches set the colour and the background, so a recycled holder never keeps
            // the look of a previously selected tab.
            if (tab.isSelected()) {
                tmpHolder.mTabTv.setTextColor(mContext.getResources().getColor(R.color.white));
                tmpHolder.mRootRl.setBackgroundResource(R.drawable.bg_cell_main_option_tag_selected);
            } else {
                tmpHolder.mTabTv.setTextColor(mContext.getResources().getColor(R.color.dark_text));
                tmpHolder.mRootRl.setBackgroundResource(R.drawable.bg_cell_main_option_tag);
            }
        }

        if (holder instanceof OptionTabCatHolder) {
            OptionTabCatHolder tmpHolder = (OptionTabCatHolder) holder;
            OptionTab tab = mDataSource.get(position);
            tmpHolder.mCatTv.setText(tab.getTabName());
        }
    }

    @Override
    public int getItemCount() {
        return mDataSource != null && mDataSource.size() > 0 ? mDataSource.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions outside the list fall back to TAB_TYPE instead of throwing.
        if (mDataSource == null || mDataSource.size() <= position) {
            return TAB_TYPE;
        }
        if (mDataSource.get(position).getTabType() == 1) {
            return TAB_TYPE;
        }
        return CAT_TYPE;
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions report id 0.
        if (mDataSource == null || mDataSource.size() <= position) {
            return 0;
        } else {
            OptionTab tab = mDataSource.get(position);
            // Headers use the negated id, so a header and a tab with the same positive id still
            // get different stable ids.
            if (tab.getTabType() == 1) {
                return tab.getTabID();
            } else {
                return -tab.getTabID();
            }
        }
    }

    public static class OptionTabCatHolder extends AbstractCacheHolder {
        public TextView mCatTv;

        public OptionTabCatHolder(View itemView) {
            super(itemView);
            mCatTv = itemView.findViewById(R.id.cat_tv);
        }
    }

    public static class OptionTabHolder extends AbstractCacheHolder {
        public RelativeLayout mRootRl;
        public TextView mTabTv;

        public OptionTabHolder(View itemView) {
            super(itemView);
            mRootRl = itemView.findViewById(R.id.root_rl);
            mTabTv = itemView.findViewById(R.id.tab_tv);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        mRecyclerView = recyclerView;
    }

    public void setDataSource(List<OptionTab> dataSource) {
        // Because the entries are cleared and copied, later changes to the passed list do not show
        // here until setDataSource is called again; a null argument makes addAll throw.
        this.mDataSource.clear();
        this.mDataSource.addAll(dataSource);

        notifyDataSetChanged();
    }

    public List<OptionTab> getDataSource() {
        return mDataSource;
    }

    public void setOnOptionTabClickListener(IOnOptionTabClickListener listener) {
        mOnOptionTabClickListener = listener;
    }

    public interface IOnOptionTabClickListener {
        void onOptionTabClick(OptionTab tab, int position);
    }

    /**
     * Adapter positions map one-to-one to list indexes, because getItemCount adds no extra rows.
     */
    public int getPositionFromIndex(int index) {
        return index ;
    }
}
