/*
 * Shows a list of deposit options, one row per option, from the holder_deposit_option layout. The
 * caller replaces the whole list with setDataSource. Each bind reads the option's own selected
 * flag to pick the highlighted or normal look, so selection state lives in the DepositOption
 * objects, not in the adapter. Tapping a row passes the option and its position to the click
 * listener, which is read at tap time, so it can be set after binding.
 */
package com.fenlavik.qaapp.user.finance.base;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;

import java.util.ArrayList;
import java.util.List;

public class DepositOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Never reassigned; setDataSource copies into this list, so getDataSource returns the live
     * backing list.
     */
    protected List<DepositOption> mDataSource = new ArrayList<>();
    protected RecyclerView mRecyclerView;
    protected Context mContext;
    protected IActivity mActivity;

    protected IOnDepositOptionClickListener mOnDepositOptionClickListener;

    public DepositOptionAdapter(Context context) {
        super();
        this.mContext = context;
        // The context must implement IActivity; any other Context fails here with a
        // ClassCastException.
        this.mActivity = (IActivity) context;
        // Stable ids come from getItemId, which uses each option's quantity.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.holder_deposit_option, parent, false);
        return new DepositOptionHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DepositOptionHolder itemViewHolder = (DepositOptionHolder) holder;
        final DepositOption depositOption = mDataSource.get(position);

        itemViewHolder.mRootLl.setTag(depositOption);
        // The position handed to the listener is the one captured at this bind.
        itemViewHolder.mRootLl.setOnClickListener(view -> {
            if (mOnDepositOptionClickListener != null) {
                mOnDepositOptionClickListener.onDepositOptionClick(depositOption, position);
            }
        });

        itemViewHolder.mQuantityTv.setText(depositOption.getQuantityDesc());
        itemViewHolder.mPriceTv.setText(depositOption.getPriceDesc());

        // Both branches set the background, both text colours and the typeface, so a recycled
        // holder never keeps the look of the option it showed before.
        if (depositOption.isSelected()) {
            itemViewHolder.mRootLl.setBackgroundResource(R.drawable.bg_deposit_sel_holder);
            itemViewHolder.mQuantityTv.setTextColor(mContext.getResources().getColor(R.color.white));
            itemViewHolder.mQuantityTv.setTypeface(Typeface.DEFAULT_BOLD);
            itemViewHolder.mPriceTv.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            itemViewHolder.mRootLl.setBackgroundResource(R.drawable.bg_deposit_nor_holder);
            itemViewHolder.mQuantityTv.setTextColor(mContext.getResources().getColor(R.color.dark_text));
            itemViewHolder.mQuantityTv.setTypeface(Typeface.DEFAULT_BOLD);
            itemViewHolder.mPriceTv.setTextColor(mContext.getResources().getColor(R.color.deposit_price));
        }
    }

    @Override
    public int getItemCount() {
        // Yields the list size; the guards only ever produce 0 for an empty list.
        return mDataSource == null || mDataSource.size() <= 0 ? 0 : mDataSource.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the option's quantity, and a position past the end yields 0. Example: options
        // with quantities 10 and 50 get ids 10 and 50.
        return mDataSource == null || mDataSource.size() <= position ? 0 : mDataSource.get(position).getQuantity();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;
    }

    /**
     * Identity mapping: this list has no header or footer, so a data index equals an adapter
     * position.
     */
    public int getPositionFromIndex(int index) {
        return index;
    }

    /**
     * Copies the given elements into the backing list and redraws every row; a null list makes
     * addAll throw.
     */
    public void setDataSource(List<DepositOption> list) {
        mDataSource.clear();
        mDataSource.addAll(list);
        notifyDataSetChanged();
    }

    public List<DepositOption> getDataSource() {
        return mDataSource;
    }

    public void setOnDepositOptionClickListener(IOnDepositOptionClickListener listener) {
        mOnDepositOptionClickListener = listener;
    }

    /**
     * Caches the root layout and the two text views found once per inflated row, by the ids
     * root_ll, quantity_tv and price_tv.
     */
    public static class DepositOptionHolder extends AbstractCacheHolder {

        public LinearLayout mRootLl;
        public TextView mQuantityTv;
        public TextView mPriceTv;

        public DepositOptionHolder(View itemView) {
            super(itemView);
            this.mRootLl = (LinearLayout) itemView.findViewById(R.id.root_ll);
            this.mQuantityTv = (TextView) itemView.findViewById(R.id.quantity_tv);
            this.mPriceTv = (TextView) itemView.findViewById(R.id.price_tv);
        }
    }

    /**
     * Callback for a tap on a row, given the bound option and the position captured when that row
     * was bound.
     */
    public interface IOnDepositOptionClickListener {
        void onDepositOptionClick(DepositOption depositOption, int position);
    }
}
