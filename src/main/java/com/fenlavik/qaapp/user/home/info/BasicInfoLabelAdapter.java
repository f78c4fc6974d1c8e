/*
 * Shows BasicInfoLabel items in a RecyclerView, where each row displays a label's text and icon
 * and hides whichever is absent. Item IDs come from label IDs, so rows keep stable identity across
 * refreshes. The adapter also records the index at which each row of a flexbox layout begins. A
 * caller passes the current FlexLine list to updateRowInfo, which compares those row starts with
 * the recorded ones and refreshes the whole list only when they differ. setDataSource replaces the
 * labels and resets that record, so later comparisons start from the new data.
 */
package com.fenlavik.qaapp.user.home.info;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexLine;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BasicInfoLabelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context mContext;

    protected IActivity mActivity;

    protected RecyclerView mRecyclerView;

    /**
     * setDataSource copies elements into this list instead of keeping the caller's list, while
     * getDataSource returns this list itself.
     */
    protected List<BasicInfoLabel> mDataSource = new ArrayList<>();

    /**
     * Holds the positions at which each flex row starts; the first row always starts at 0, so the
     * set begins as {0}.
     */
    protected Set<Integer> mFirstPositions = new HashSet<>();

    /**
     * Holds the item count of the first flex row, which stays -1 until updateRowInfo has received
     * any lines.
     */
    protected int mFirstRowItemCount = -1;

    public BasicInfoLabelAdapter(Context context) {
        this.mContext = context;
        // The context must implement IActivity, or this cast throws ClassCastException.
        this.mActivity = (IActivity) context;
        mFirstPositions.add(0);
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.holder_basic_info_label, parent, false);
        return new BasicInfoLabelHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BasicInfoLabelHolder basicInfoLabelHolder = (BasicInfoLabelHolder) holder;
        BasicInfoLabel infoLabel = mDataSource.get(position);
        basicInfoLabelHolder.mLabelTv.setText(infoLabel.getContent());
        // Null or empty text hides the text view, so the row shows only its icon.
        if (!TextUtils.isEmpty(infoLabel.getContent())) {
            basicInfoLabelHolder.mLabelTv.setVisibility(View.VISIBLE);
        } else {
            basicInfoLabelHolder.mLabelTv.setVisibility(View.GONE);
        }
        // A resource ID of 0 means no icon; any other ID is applied as the view's background, not
        // as its image drawable.
        if (infoLabel.getIconResID() != 0) {
            basicInfoLabelHolder.mLabelIv.setVisibility(View.VISIBLE);
            basicInfoLabelHolder.mLabelIv.setBackgroundResource(infoLabel.getIconResID());
        } else {
            basicInfoLabelHolder.mLabelIv.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSource != null && mDataSource.size() > 0 ? mDataSource.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Because stable IDs are on, each labelID should be distinct within the list.
        return mDataSource != null && mDataSource.size() > position ? mDataSource.get(position).getLabelID(): 0;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;
    }

    public void setDataSource(List<BasicInfoLabel> dataSource) {
        mDataSource.clear();
        mDataSource.addAll(dataSource);
        // Row tracking goes back to one row starting at 0, so the next updateRowInfo compares
        // against a fresh state, not the old data's rows.
        mFirstPositions = new HashSet<>();
        mFirstPositions.add(0);
        mFirstRowItemCount = -1;
        notifyDataSetChanged();
    }

    /**
     * Records the first index of each flex row; refreshes the list when the rows changed.
     *
     * @param flexLines
     */
    public boolean updateRowInfo(List<FlexLine> flexLines) {
        Set<Integer> temp = new HashSet<>();
        // The method returns true when the row starts are unchanged. For example, if {0, 3, 5} is
        // recorded and the new lines start at 0 and 4, the result {0, 4} differs, so the list is
        // refreshed and false is returned.
        for (int i = 0; i < flexLines.size(); i++) {
            FlexLine flexLine = flexLines.get(i);
            if (i == 0) {
                mFirstRowItemCount = flexLine.getItemCount();
            }
            temp.add(flexLine.getFirstIndex());
        }
        boolean result = isSameFirstPositions(mFirstPositions, temp);
        // The new row starts are stored whether or not they changed, so the next call compares
        // against this layout.
        mFirstPositions.clear();
        mFirstPositions.addAll(temp);
        if (!result) {
            notifyDataSetChanged();
        }
        return result;
    }

    public boolean isSameFirstPositions(Set<Integer> first, Set<Integer> second) {
        // This is set equality: the sizes must match and every member of first must be in second.
        // For example, {0, 4} against {4, 0} gives true, and {0, 4} against {0, 4, 7} fails at the
        // size check.
        if (first.size() != second.size()) {
            return false;
        }
        for (Integer f : first) {
            if (!second.contains(f)) {
                return false;
            }
        }
        return true;
    }

    public List<BasicInfoLabel> getDataSource() {
        return mDataSource;
    }

    /**
     * Information label holder.
     */
    public static class BasicInfoLabelHolder extends AbstractCacheHolder {

        /**
         * Root layout.
         */
        public RelativeLayout mRootRl;

        /**
         * Information label text.
         */
        public TextView mLabelTv;

        /**
         * Information label icon.
         */
        public ImageView mLabelIv;

        public BasicInfoLabelHolder(@NonNull View itemView) {
            super(itemView);
            mRootRl = itemView.findViewById(R.id.root_rl);
            mLabelTv = itemView.findViewById(R.id.label_tv);
            mLabelIv = itemView.findViewById(R.id.label_iv);
        }
    }
}
