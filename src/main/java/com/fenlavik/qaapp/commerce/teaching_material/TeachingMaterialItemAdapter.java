/*
 * Lists a user's teaching materials for management, grouping rows under title headers and
 * switching styling and actions on whether each material is available. A header appears only on
 * the first row of each run of equal titles, so the list must arrive ordered by title to get one
 * header per group. Taps on the action buttons pass the bound material to a single action
 * listener, checked for null at click time. setDataSource replaces the contents and reports the
 * size; getDataSource exposes the adapter's own list.
 */
package com.fenlavik.qaapp.commerce.teaching_material;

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
import com.fenlavik.qaapp.commerce.base.TeachingMaterial;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.utils.FileIconUtil;
import com.fenlavik.qaapp.utils.RMBUtil;

import java.util.ArrayList;
import java.util.List;

public class TeachingMaterialItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    protected Context mContext;
    protected RecyclerView mRecyclerView;
    protected IActivity mActivity;
    protected List<TeachingMaterial> mDataSource = new ArrayList<>();

    public TeachingMaterialItemAdapter(Context context) {
        this.mContext = context;
        // The cast throws ClassCastException at construction unless the context implements
        // IActivity; colors are later fetched through it.
        mActivity = (IActivity) mContext;
        // getItemId supplies material IDs, which must be unique within the list for stable ids to
        // work.
        setHasStableIds(true);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.holder_teaching_material_item, parent, false);
        return new TeachingMaterialItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TeachingMaterialItemHolder holderCast = (TeachingMaterialItemHolder) holder;
        TeachingMaterial material = mDataSource.get(position);

        // set type view
        holderCast.mTitleTv.setText(material.getTitle());
        // Both branches use the same background; only the title's text color shows availability.
        if (material.isAvailable()) {
            holderCast.mTitleTv.setTextColor(mActivity.getResources().getColor(R.color.on_sales));
            holderCast.mTitleTv.setBackgroundColor(mActivity.getResources().getColor(R.color.teaching_manage_back));
        } else {
            holderCast.mTitleTv.setTextColor(mActivity.getResources().getColor(R.color.dark_text));
            holderCast.mTitleTv.setBackgroundColor(mActivity.getResources().getColor(R.color.teaching_manage_back));
        }

        // if is first item, set visibility visible
        if (position == 0) {
            holderCast.mTitleTv.setVisibility(View.VISIBLE);
        }
        // else compare with pre item, anyway it must not be empty List
        else {
            // Safe because this branch runs only for position ≥ 1.
            TeachingMaterial preMaterial = mDataSource.get(position - 1);

            // compare with pre item, if not the same type title
            if (!material.getTitle().equals(preMaterial.getTitle())) {
                holderCast.mTitleTv.setVisibility(View.VISIBLE);
            } else {
                holderCast.mTitleTv.setVisibility(View.GONE);
            }
        }

        // set file icon
        int fileIconId = FileIconUtil.getFileIconResID(material.getFileType());
        holderCast.mIconIv.setBackgroundResource(fileIconId);

        // set material name
        holderCast.mNameTv.setText(material.getMaterialName());

        // set price
        String price = "价格：" + RMBUtil.getHuiDaBiAmountByPrice(material.getPrice()) + "币";
        holderCast.mPriceTv.setText(price);
        // The price text is recolored on every bind so a recycled row never keeps the other
        // state's color.
        if (material.isAvailable()) {
            holderCast.mPriceTv.setTextColor(mActivity.getResources().getColor(R.color.price));
        } else {
            holderCast.mPriceTv.setTextColor(mActivity.getResources().getColor(R.color.teaching_manage_action));
        }

        // set two action
        // if material on sales, action 1 is modify price, action 2 is offline
        if (material.isAvailable()) {
            holderCast.mActionTv1.setText("修改价格");
            holderCast.mActionTv1.setOnClickListener((v) -> {
                if (mOnTeachingMaterialItemActionClickListener != null) {
                    mOnTeachingMaterialItemActionClickListener.onModifyPriceClick(material);
                }
            });

            holderCast.mActionTv2.setText("下架");
            holderCast.mActionTv2.setOnClickListener(v -> {
                if (mOnTeachingMaterialItemActionClickListener != null) {
                    mOnTeachingMaterialItemActionClickListener.onMakeUnavailableClick(material);
                }
            });
            // Made visible again because a recycled holder may last have shown an unavailable
            // material, which hid this button.
            holderCast.mActionTv2.setVisibility(View.VISIBLE);
        }
        // or action is make available
        else {
            holderCast.mActionTv1.setText("重新上架");
            holderCast.mActionTv1.setOnClickListener((v) -> {
                if (mOnTeachingMaterialItemActionClickListener != null) {
                    mOnTeachingMaterialItemActionClickListener.onMakeAvailableClick(material);
                }
            });

            // Hiding the second button also makes its leftover listener from an earlier available
            // row unreachable, since that listener is not reset here.
            holderCast.mActionTv2.setVisibility(View.GONE);
        }

    }


    @Override
    public int getItemCount() {
        // An empty list yields 0 rows.
        if (mDataSource != null && mDataSource.size() > 0) {
            return mDataSource.size();
        }

        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for a position past the end instead of throwing.
        if (mDataSource != null && mDataSource.size() > position) {
            return mDataSource.get(position).getMaterialID();
        }

        return 0;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;
    }

    /**
     * Clears before copying, so passing the list from getDataSource would leave the adapter empty;
     * the argument must be a separate, non-null list.
     */
    public void setDataSource(List<TeachingMaterial> list) {
        mDataSource.clear();
        mDataSource.addAll(list);
        notifyDataSetChanged();

        // Reports the size after every replacement, including 0.
        if (mOnTeachingMaterialItemSizeChangedListener != null) {
            mOnTeachingMaterialItemSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * Returns the live list, not a copy; edits made through it skip notifyDataSetChanged and the
     * size listener, so the caller must refresh the adapter itself.
     */
    public List<TeachingMaterial> getDataSource() {
        return this.mDataSource;
    }

    /**
     * Caches child views per inflated row; fields are public for direct writes during binding.
     */
    public static class TeachingMaterialItemHolder extends AbstractCacheHolder {

        public LinearLayout mRootLl;
        public TextView mTitleTv, mNameTv, mPriceTv, mActionTv1, mActionTv2;
        public ImageView mIconIv;

        public TeachingMaterialItemHolder(@NonNull View itemView) {
            super(itemView);

            mRootLl = itemView.findViewById(R.id.root_ll);
            mTitleTv = itemView.findViewById(R.id.title_tv);
            mIconIv = itemView.findViewById(R.id.icon_iv);
            mNameTv = itemView.findViewById(R.id.name_tv);
            mPriceTv = itemView.findViewById(R.id.price_tv);
            mActionTv1 = itemView.findViewById(R.id.action_tv_1);
            mActionTv2 = itemView.findViewById(R.id.action_tv_2);
        }
    }

    /**
     * Each callback receives the tapped row's material. Which ones can fire depends on
     * availability: price change and unavailable on available rows, available on unavailable rows.
     */
    public interface IOnTeachingMaterialItemActionClickListener {
        void onModifyPriceClick(TeachingMaterial material);
        void onMakeUnavailableClick(TeachingMaterial material);
        void onMakeAvailableClick(TeachingMaterial material);
    }

    /**
     * A single listener; setting another replaces it, and null stops action reporting.
     */
    private IOnTeachingMaterialItemActionClickListener mOnTeachingMaterialItemActionClickListener;
    public void setOnTeachingMaterialItemActionClickListener(IOnTeachingMaterialItemActionClickListener listener) {
        this.mOnTeachingMaterialItemActionClickListener = listener;
    }

    /**
     * Receives the list size after each setDataSource call.
     */
    public interface IOnTeachingMaterialItemSizeChangedListener {
        void onSizeChanged(int contentSize);
    }
    private IOnTeachingMaterialItemSizeChangedListener mOnTeachingMaterialItemSizeChangedListener;
    public void setOnTeachingMaterialItemSizeChangedListener(IOnTeachingMaterialItemSizeChangedListener listener) {
        this.mOnTeachingMaterialItemSizeChangedListener = listener;
    }
}
