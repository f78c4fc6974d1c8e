/*
 * Shows a manager's list of teaching-assistance items grouped under titles, where each item is
 * unopened (assistance ID zero or below), on sale, or off sale. Each bind colours the title and
 * price by that state and shows the title only on the first row of each run of equal titles. It
 * also sets one or two action buttons whose taps go to one action listener with the row's item.
 * setDataSource copies in a new list, redraws and reports the size. getDataSource returns the
 * internal list itself, so edits made through it appear only after a notify call.
 */
package com.fenlavik.qaapp.commerce.teaching_assistance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class TeachingAssistanceItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context mContext;
    protected IActivity mActivity;
    protected RecyclerView mRecyclerView;
    /**
     * Title grouping depends on list order, so rows that share a title must be next to each other
     * to appear under one heading.
     */
    protected List<TeachingAssistance> mDataSource = new ArrayList<>();

    private IOnTeachingAssistanceItemActionClickListener mOnTeachingAssistanceItemActionClickListener;
    private IOnTeachingAssistanceItemSizeChangedListener mOnTeachingAssistanceItemSizeChangedListener;

    public TeachingAssistanceItemAdapter(Context context) {
        this.mContext = context;
        this.mActivity = (IActivity) context;
        // The context must implement IActivity or the cast throws. Stable ids come from getItemID
        // rather than the assistance ID, which is zero or below for every unopened item.
        setHasStableIds(true);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<TeachingAssistance> getDataSource() {
        return this.mDataSource;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.holder_teaching_assistance_item, parent, false);
        return new TeachingAssistanceItemHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final TeachingAssistanceItemHolder h = (TeachingAssistanceItemHolder) holder;

        final TeachingAssistance teachingAssistance = mDataSource.get(position);

        h.mTitleTv.setText(teachingAssistance.getTitle());
        // The unopened check comes first, so isAvailable is ignored when the ID is zero or below.
        // Only the text colour differs between the three states.
        if(teachingAssistance.getAssistanceID() <= 0){
            h.mTitleTv.setTextColor(mActivity.getResources().getColor(R.color.neg_red));
            h.mTitleTv.setBackgroundColor(mActivity.getResources().getColor(R.color.teaching_manage_back));
        }else if(teachingAssistance.isAvailable()){
            h.mTitleTv.setTextColor(mActivity.getResources().getColor(R.color.on_sales));
            h.mTitleTv.setBackgroundColor(mActivity.getResources().getColor(R.color.teaching_manage_back));
        }else {
            h.mTitleTv.setTextColor(mActivity.getResources().getColor(R.color.dark_text));
            h.mTitleTv.setBackgroundColor(mActivity.getResources().getColor(R.color.teaching_manage_back));
        }
        // A heading shows when a row's title differs from the row above. For example, titles A, A,
        // B show the heading on rows 0 and 2 and hide it on row 1. Each row's title must not be
        // null, since equals is called on it.
        if(position==0){
            h.mTitleTv.setVisibility(View.VISIBLE);
        }else {
            TeachingAssistance preteachingAssistance = mDataSource.get(position-1);
            if(!teachingAssistance.getTitle().equals(preteachingAssistance.getTitle())){
                h.mTitleTv.setVisibility(View.VISIBLE);
            }else {
                h.mTitleTv.setVisibility(View.GONE);
            }
        }
        h.mNameTv.setText(teachingAssistance.getItemName());
        // Only opened items show a converted price, coloured by availability; unopened items show
        // a prompt to open the service first.
        if(teachingAssistance.getAssistanceID() > 0){
            String priceString = "价格："+ RMBUtil.getHuiDaBiAmountByPrice(teachingAssistance.getPrice()) + "币";
            h.mPriceTv.setText(priceString);
            if(teachingAssistance.isAvailable()){
                h.mPriceTv.setTextColor(mActivity.getResources().getColor(R.color.price));
            }else {
                h.mPriceTv.setTextColor(mActivity.getResources().getColor(R.color.teaching_manage_action));
            }
        }else {
            h.mPriceTv.setText("开通后可设置价格");
            h.mPriceTv.setTextColor(mActivity.getResources().getColor(R.color.teaching_manage_action));
        }
        // Three button sets: an unopened item gets one publish button, an on-sale item gets
        // modify-price and take-down, and an off-sale item gets relist. Listeners are replaced on
        // every bind, so a recycled view calls the callback for its current state.
        if(teachingAssistance.getAssistanceID() <= 0){
            h.mActionTv1.setText("开通服务");
            h.mActionTv1.setOnClickListener(v -> {
                if(mOnTeachingAssistanceItemActionClickListener!=null){
                    mOnTeachingAssistanceItemActionClickListener.onPublishClick(teachingAssistance);
                }
            });
            // The second button's listener from an earlier bind stays attached, but the view is
            // gone and cannot be tapped.
            h.mActionTv2.setVisibility(View.GONE);
        }else{
            if(teachingAssistance.isAvailable()){
                h.mActionTv1.setText("修改价格");
                h.mActionTv1.setOnClickListener(v -> {
                    if(mOnTeachingAssistanceItemActionClickListener!=null){
                        mOnTeachingAssistanceItemActionClickListener.onModifyPriceClick(teachingAssistance);
                    }
                });
                h.mActionTv2.setText("下架");
                h.mActionTv2.setOnClickListener(v -> {
                    if(mOnTeachingAssistanceItemActionClickListener!=null){
                        mOnTeachingAssistanceItemActionClickListener.onMakeUnavailableClick(teachingAssistance);
                    }
                });
                h.mActionTv2.setVisibility(View.VISIBLE);
            }else {
                h.mActionTv1.setText("重新上架");
                h.mActionTv1.setOnClickListener(v -> {
                    if(mOnTeachingAssistanceItemActionClickListener!=null){
                        mOnTeachingAssistanceItemActionClickListener.onMakeAvailableClick(teachingAssistance);
                    }
                });
                h.mActionTv2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 rows.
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
            return mDataSource.get(position).getItemID();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Caches the row's child views once at creation for reuse on every bind.
     */
    public static class TeachingAssistanceItemHolder extends AbstractCacheHolder{

        public LinearLayout mRootLl;
        public TextView mTitleTv;
        public TextView mNameTv;
        public TextView mPriceTv;
        public TextView mActionTv1;
        public TextView mActionTv2;

        public TeachingAssistanceItemHolder(@NonNull View itemView) {
            super(itemView);
            this.mRootLl = itemView.findViewById(R.id.root_ll);
            this.mTitleTv = itemView.findViewById(R.id.title_tv);
            this.mNameTv = itemView.findViewById(R.id.name_tv);
            this.mPriceTv = itemView.findViewById(R.id.price_tv);
            this.mActionTv1 = itemView.findViewById(R.id.action_tv_1);
            this.mActionTv2 = itemView.findViewById(R.id.action_tv_2);
        }
    }

    /**
     * Copies the items so the caller's list is not shared, then redraws all rows and reports the
     * count, including 0; a null argument fails in addAll.
     */
    public void setDataSource(List<TeachingAssistance> dataSource) {
        this.mDataSource.clear();
        this.mDataSource.addAll(dataSource);
        notifyDataSetChanged();
        if(mOnTeachingAssistanceItemSizeChangedListener!=null){
            mOnTeachingAssistanceItemSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    public void setOnTeachingAssistanceItemActionClickListener(IOnTeachingAssistanceItemActionClickListener listener) {
        this.mOnTeachingAssistanceItemActionClickListener = listener;
    }
    /**
     * One callback per button role; each receives the item of the row whose button was tapped.
     */
    public interface IOnTeachingAssistanceItemActionClickListener {
        void onPublishClick(TeachingAssistance teachingAssistance);
        void onModifyPriceClick(TeachingAssistance teachingAssistance);
        void onMakeUnavailableClick(TeachingAssistance teachingAssistance);
        void onMakeAvailableClick(TeachingAssistance teachingAssistance);
    }
    public void setOnTeachingAssistanceItemSizeChangedListener(IOnTeachingAssistanceItemSizeChangedListener listener) {
        this.mOnTeachingAssistanceItemSizeChangedListener = listener;
    }
    public interface IOnTeachingAssistanceItemSizeChangedListener {
        void onSizeChanged(int size);
    }
}
