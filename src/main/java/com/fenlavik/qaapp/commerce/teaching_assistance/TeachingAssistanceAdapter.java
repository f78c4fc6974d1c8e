/*
 * Shows teaching-assistance offers in a RecyclerView in one of two modes fixed at construction,
 * contact or buy, and the mode decides the action button's text and whether the balance views
 * appear. Each bind fills one row from a TeachingAssistance. In buy mode the row also shows the
 * current user's payment balance, read from the hosting IActivity, and an insufficient-funds
 * marker when that balance is below the price. Taps on the sold area, the balance views and the
 * action button go to one click listener. setDataSource replaces the list, redraws every row and
 * then reports the new size to a size listener.
 */
package com.fenlavik.qaapp.commerce.teaching_assistance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.commerce.base.TeachingAssistance;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.utils.RMBUtil;

import java.util.ArrayList;
import java.util.List;

public class TeachingAssistanceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Mode values passed to the constructor and compared in onBindViewHolder; no other values are
     * handled by name.
     */
    public static final int ASSISTANCE_ACTION_CONTACT = 1;
    public static final int ASSISTANCE_ACTION_BUY = 2;

    protected Context mContext;
    protected IActivity mActivity;
    protected RecyclerView mRecyclerView;
    protected List<TeachingAssistance> mDataSource = new ArrayList<>();
    /**
     * The constructor always overwrites this default with its argument.
     */
    protected int mActionType = ASSISTANCE_ACTION_CONTACT;

    private IOnTeachingAssistanceClickListener mOnTeachingAssistanceClickListener;
    private IOnTeachingAssistanceSizeChangedListener mOnTeachingAssistanceSizeChangedListener;

    /**
     * The context is cast to IActivity, so a context that does not implement it throws
     * ClassCastException here. Stable ids mean getItemId must give each row a distinct id, and
     * here that id is the assistance ID.
     */
    public TeachingAssistanceAdapter(Context context, int actionType) {
        this.mContext = context;
        this.mActivity = (IActivity) context;
        setHasStableIds(true);
        this.mActionType = actionType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.holder_teaching_assistance, parent, false);
        return new TeachingAssistanceHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final TeachingAssistanceHolder h = (TeachingAssistanceHolder) holder;
        final TeachingAssistance teachingAssistance = mDataSource.get(position);

        h.mAssistanceNameTv.setText(teachingAssistance.getAssistanceName());
        // The raw price is converted by RMBUtil before display, so the shown number need not equal
        // getPrice().
        String priceString = RMBUtil.getHuiDaBiAmountByPrice(teachingAssistance.getPrice()) + "币";
        h.mPriceTv.setText(priceString);
        String soldCountString = "" + teachingAssistance.getSoldCount();
        h.mSoldCountTv.setText(soldCountString);
        // The arrow next to the sold count appears only for a positive count, so a count of 0
        // shows no arrow.
        if (teachingAssistance.getSoldCount() > 0) {
            h.mSoldNavIv.setVisibility(View.VISIBLE);
        } else {
            h.mSoldNavIv.setVisibility(View.GONE);
        }
        // Listeners are reassigned on every bind because holders are recycled. Each lambda
        // captures this row's item, so a reused view never reports the item it showed before. The
        // listener is null-checked at tap time, so it may be registered after rows are bound.
        h.mSoldLl.setOnClickListener(v -> {
            if (mOnTeachingAssistanceClickListener != null) {
                mOnTeachingAssistanceClickListener.onSoldClick(teachingAssistance);
            }
        });
        String favourCountString = "" + teachingAssistance.getFavourCount();
        h.mFavourCountTv.setText(favourCountString);

        h.mBalanceTv.setOnClickListener(v -> {
            if (mOnTeachingAssistanceClickListener != null) {
                mOnTeachingAssistanceClickListener.onBalanceClick(teachingAssistance);
            }
        });
        h.mBalanceIv.setOnClickListener(v -> {
            if (mOnTeachingAssistanceClickListener != null) {
                mOnTeachingAssistanceClickListener.onBalanceClick(teachingAssistance);
            }
        });

        // The balance is the same for every row but is read again from the activity on each bind,
        // so rebinding picks up a changed balance.
        if (mActionType == ASSISTANCE_ACTION_BUY) {
            String balanceString = RMBUtil.getHuiDaBiAmountByPrice(mActivity.getSelf().getInfo().paymentBalance) + "币";
            h.mBalanceTv.setText(balanceString);
            h.mBalanceTv.setVisibility(View.VISIBLE);
            h.mBalanceIv.setVisibility(View.VISIBLE);
            h.mBalanceLabelTv.setVisibility(View.VISIBLE);
        } else {
            h.mBalanceTv.setVisibility(View.GONE);
            h.mBalanceIv.setVisibility(View.GONE);
            h.mBalanceLabelTv.setVisibility(View.GONE);
        }

        // The marker shows in any mode other than contact when balance is strictly below price.
        // For example, a balance of 500 against a price of 800 shows it, while equal values hide
        // it.
        if (mActionType != ASSISTANCE_ACTION_CONTACT
                && mActivity.getSelf().getInfo().paymentBalance < teachingAssistance.getPrice()) {
            h.mInsufficientTv.setVisibility(View.VISIBLE);
        } else {
            h.mInsufficientTv.setVisibility(View.GONE);
        }
        // In contact mode the button is hidden on the user's own offer, so it only appears on
        // offers owned by someone else.
        if (mActionType == ASSISTANCE_ACTION_CONTACT) {
            h.mActionTv.setText("私信咨询");
            if (teachingAssistance.getUserID() != mActivity.getSelf().getUserID()) {
                h.mActionTv.setVisibility(View.VISIBLE);
            } else {
                h.mActionTv.setVisibility(View.GONE);
            }
        } else if (mActionType == ASSISTANCE_ACTION_BUY) {
            h.mActionTv.setText("确认下单");
            h.mActionTv.setVisibility(View.VISIBLE);
        }
        // The same callback serves both modes, so the listener must know the mode to tell a
        // contact tap from a buy tap.
        h.mActionTv.setOnClickListener(v -> {
            if (mOnTeachingAssistanceClickListener != null) {
                mOnTeachingAssistanceClickListener.onActionClick(teachingAssistance);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 rows, so the RecyclerView binds nothing.
        if (mDataSource == null || mDataSource.size() <= 0) {
            return 0;
        } else {
            return mDataSource.size();
        }
    }

    @Override
    public long getItemId(int position) {
        // A position past the end returns 0 instead of throwing.
        if (mDataSource == null || mDataSource.size() <= position) {
            return 0;
        } else {
            return mDataSource.get(position).getAssistanceID();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Caches the row's child views once when the holder is created, so binding does no view
     * lookups.
     */
    public static class TeachingAssistanceHolder extends AbstractCacheHolder{
        public LinearLayout mRootLl;
        public TextView mAssistanceNameTv;
        public TextView mPriceTv;
        public LinearLayout mSoldLl;
        public TextView mSoldCountTv;
        public ImageView mSoldNavIv;
        public TextView mFavourCountTv;
        public TextView mBalanceLabelTv;
        public TextView mBalanceTv;
        public ImageView mBalanceIv;
        public TextView mInsufficientTv;
        public TextView mActionTv;

        public TeachingAssistanceHolder(@NonNull View itemView) {
            super(itemView);
            this.mRootLl = itemView.findViewById(R.id.root_ll);
            this.mAssistanceNameTv = itemView.findViewById(R.id.assistance_name_tv);
            this.mPriceTv = itemView.findViewById(R.id.price_tv);
            this.mSoldLl = itemView.findViewById(R.id.sold_ll);
            this.mSoldCountTv = itemView.findViewById(R.id.sold_count_tv);
            this.mSoldNavIv = itemView.findViewById(R.id.sold_nav_iv);
            this.mFavourCountTv = itemView.findViewById(R.id.favour_count_tv);
            this.mBalanceLabelTv = itemView.findViewById(R.id.balance_label_tv);
            this.mBalanceTv = itemView.findViewById(R.id.balance_tv);
            this.mBalanceIv = itemView.findViewById(R.id.balance_iv);
            this.mInsufficientTv = itemView.findViewById(R.id.insufficient_tv);
            this.mActionTv = itemView.findViewById(R.id.action_tv);
        }
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list have
     * no effect until the next call; a null argument fails in addAll. The size callback runs after
     * the redraw request and also fires for an empty list.
     */
    public void setDataSource(List<TeachingAssistance> dataSource) {
        this.mDataSource.clear();
        this.mDataSource.addAll(dataSource);
        notifyDataSetChanged();
        if(mOnTeachingAssistanceSizeChangedListener!=null){
            mOnTeachingAssistanceSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    public void setOnTeachingAssistanceClickListener(IOnTeachingAssistanceClickListener listener) {
        this.mOnTeachingAssistanceClickListener = listener;
    }
    /**
     * onActionClick means contact or buy depending on the adapter's mode; the other two callbacks
     * are the same in both modes.
     */
    public interface IOnTeachingAssistanceClickListener {
        void onBalanceClick(TeachingAssistance teachingAssistance);
        void onSoldClick(TeachingAssistance teachingAssistance);
        void onActionClick(TeachingAssistance teachingAssistance);
    }

    public void setOnTeachingAssistanceSizeChangedListener(IOnTeachingAssistanceSizeChangedListener listener) {
        this.mOnTeachingAssistanceSizeChangedListener = listener;
    }
    /**
     * Receives the row count after each setDataSource call.
     */
    public interface IOnTeachingAssistanceSizeChangedListener {
        void onSizeChanged(int size);
    }
}
