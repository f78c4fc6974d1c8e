/*
 * Shows one card per teaching material: its file-type icon, name, price, preview count, sold count
 * and favour count, plus a bottom row whose content depends on a mode fixed at construction,
 * either contact or buy. setDataSource copies the caller's list into the adapter's own list,
 * redraws every row and reports the new size to the size listener. Each bind installs fresh click
 * handlers that pass that row's material to the single click listener, which is looked up at click
 * time, so it can be set after rows are bound. In buy mode the current user's payment balance is
 * read from the host activity on every bind, so a changed balance shows only after rows are
 * rebound.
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

/**
 * Each row item is a TeachingMaterial keyed by its material ID. The host context must implement
 * IActivity.
 */
public class TeachingMaterialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    protected Context mContext;
    protected RecyclerView mRecyclerView;
    protected IActivity mActivity;
    protected List<TeachingMaterial> mDataSource = new ArrayList<>();

    public static final int MATERIAL_ACTION_CONTACT = 1;
    public static final int MATERIAL_ACTION_BUY = 2;
    /**
     * Replaced in the constructor, so this default never takes effect; callers pass
     * MATERIAL_ACTION_CONTACT or MATERIAL_ACTION_BUY.
     */
    protected int mActionType = MATERIAL_ACTION_CONTACT;

    public TeachingMaterialAdapter(Context context, int actionType) {
        this.mContext = context;
        // The cast throws ClassCastException at construction if the context is not an IActivity,
        // rather than failing later during a bind.
        mActivity = (IActivity) mContext;
        // Stable ids come from getItemId, so material IDs must be unique within the list for
        // RecyclerView to match rows across refreshes.
        setHasStableIds(true);

        mActionType = actionType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.holder_teaching_material, parent, false);
        return new TeachingMaterialHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TeachingMaterialHolder holderCast = (TeachingMaterialHolder) holder;

        TeachingMaterial material = mDataSource.get(position);
        // FileIconUtil maps the material's file type to a drawable resource, which is set as the
        // icon's background rather than its image source.
        int fileIconId = FileIconUtil.getFileIconResID(material.getFileType());
        holderCast.mIconIv.setBackgroundResource(fileIconId);
        holderCast.mMaterialNameTv.setText(material.getMaterialName());

        String priceLabel1 = RMBUtil.getHuiDaBiAmountByPrice(material.getPrice()) + "币";
        holderCast.mPriceTv.setText(priceLabel1);

        // The preview count is the size of the image list, so getImageList must not return null
        // here.
        String previewLabel = material.getImageList().size() + "";
        holderCast.mPreviewCountTv.setText(previewLabel);
        // The arrow appears only when there is something to preview. The row stays clickable
        // either way, because the listener below is set regardless of count.
        if (material.getImageList().size() > 0) {
            holderCast.mPreviewNavIv.setVisibility(View.VISIBLE);
        } else {
            holderCast.mPreviewNavIv.setVisibility(View.GONE);
        }
        // Handlers are reinstalled on every bind because holders are recycled; each lambda
        // captures this position's material, so a reused view never reports the previous row's
        // item.
        holderCast.mPreviewLl.setOnClickListener(v -> {
            if (mOnTeachingMaterialClickListener != null) {
                mOnTeachingMaterialClickListener.onPreviewClick(material);
            }
        });

        String soldLabel = material.getSoldCount() + "";
        holderCast.mSoldCountTv.setText(soldLabel);
        if (material.getSoldCount() > 0) {
            holderCast.mSoldNavIv.setVisibility(View.VISIBLE);
        } else {
            holderCast.mSoldNavIv.setVisibility(View.GONE);
        }
        holderCast.mSoldLl.setOnClickListener(v -> {
            if (mOnTeachingMaterialClickListener != null) {
                mOnTeachingMaterialClickListener.onSoldClick(material);
            }
        });



        String favourLabel = material.getFavourCount() + "";
        holderCast.mFavourCountTv.setText(favourLabel);

        // The balance text and icon report the same event. Both are hidden outside buy mode, so
        // this callback can only fire in buy mode.
        holderCast.mBalanceTv.setOnClickListener(v -> {
            if (mOnTeachingMaterialClickListener != null) {
                mOnTeachingMaterialClickListener.onBalanceClick(material);
            }
        });
        holderCast.mBalanceIv.setOnClickListener(v -> {
            if (mOnTeachingMaterialClickListener != null) {
                mOnTeachingMaterialClickListener.onBalanceClick(material);
            }
        });

        if (mActionType == MATERIAL_ACTION_BUY) {
            // The balance is read from the current user on each bind, not cached, so it reflects
            // whatever the activity holds at bind time.
            String selfBalanceLabel = RMBUtil.getHuiDaBiAmountByPrice(mActivity.getSelf().getInfo().paymentBalance) + "币";

            holderCast.mBalanceTv.setText(selfBalanceLabel);
            holderCast.mBalanceTv.setVisibility(View.VISIBLE);
            holderCast.mBalanceIv.setVisibility(View.VISIBLE);
            holderCast.mBalanceLabelTv.setVisibility(View.VISIBLE);
        } else {
            holderCast.mBalanceTv.setVisibility(View.GONE);
            holderCast.mBalanceIv.setVisibility(View.GONE);
            holderCast.mBalanceLabelTv.setVisibility(View.GONE);
        }

        // Compares raw amounts before any conversion. For example, with a balance of 500 and a
        // price of 800, 500 < 800 shows the hint. In contact mode the hint is always hidden.
        if (mActionType != MATERIAL_ACTION_CONTACT
            && mActivity.getSelf().getInfo().paymentBalance < material.getPrice()) {
            holderCast.mInsufficientTv.setVisibility(View.VISIBLE);
        } else {
            holderCast.mInsufficientTv.setVisibility(View.GONE);
        }

        if (mActionType == MATERIAL_ACTION_CONTACT) {
            holderCast.mActionTv.setText("私信咨询");
            // Hides the contact action on the viewer's own materials, since the owner's user ID
            // matches the current user.
            if (material.getUserID() != mActivity.getSelf().getUserID()) {
                holderCast.mActionTv.setVisibility(View.VISIBLE);
            } else {
                holderCast.mActionTv.setVisibility(View.GONE);
            }
        } else if (mActionType == MATERIAL_ACTION_BUY) {
            holderCast.mActionTv.setText("确认下单");
            holderCast.mActionTv.setVisibility(View.VISIBLE);
        }
        // Installed in every mode; in contact mode the button is hidden for the owner, so this
        // click can only come from another user's material.
        holderCast.mActionTv.setOnClickListener(v -> {
            if (mOnTeachingMaterialClickListener != null) {
                mOnTeachingMaterialClickListener.onActionClick(material);
            }
        });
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
        // A position past the end yields id 0 instead of throwing.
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
     * Clears first, then copies, so later changes to the caller's list do not reach the adapter.
     * The argument must not be null.
     */
    public void setDataSource(List<TeachingMaterial> list) {
        mDataSource.clear();
        mDataSource.addAll(list);
        notifyDataSetChanged();

        // Fires after every replacement, including with 0 when the new list is empty, so callers
        // can toggle an empty-state view.
        if (mOnTeachingMaterialSizeChangedListener != null) {
            mOnTeachingMaterialSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * Looks up every child view once per inflated row so binds only assign values. The fields are
     * public because onBindViewHolder writes them directly.
     */
    public static class TeachingMaterialHolder extends AbstractCacheHolder {

        public LinearLayout mRootLl, mPreviewLl, mSoldLl;
        public ImageView mIconIv, mPreviewNavIv, mSoldNavIv, mBalanceIv;
        public TextView mMaterialNameTv, mPriceTv, mPreviewCountTv, mSoldCountTv,
            mFavourCountTv, mBalanceTv, mInsufficientTv, mActionTv, mBalanceLabelTv;

        public TeachingMaterialHolder(@NonNull View itemView) {
            super(itemView);

            mRootLl = itemView.findViewById(R.id.root_ll);
            mIconIv = itemView.findViewById(R.id.icon_iv);

            mMaterialNameTv = itemView.findViewById(R.id.material_name_tv);
            mPriceTv = itemView.findViewById(R.id.price_tv);

            mPreviewLl = itemView.findViewById(R.id.preview_ll);
            mPreviewCountTv = itemView.findViewById(R.id.preview_count_tv);
            mPreviewNavIv = itemView.findViewById(R.id.preview_nav_iv);

            mSoldLl = itemView.findViewById(R.id.sold_ll);
            mSoldCountTv = itemView.findViewById(R.id.sold_count_tv);
            mSoldNavIv = itemView.findViewById(R.id.sold_nav_iv);

            mFavourCountTv = itemView.findViewById(R.id.favour_count_tv);
            mBalanceLabelTv = itemView.findViewById(R.id.balance_label_tv);
            mBalanceTv = itemView.findViewById(R.id.balance_tv);
            mBalanceIv = itemView.findViewById(R.id.balance_iv);
            mInsufficientTv = itemView.findViewById(R.id.insufficient_tv);
            mActionTv = itemView.findViewById(R.id.action_tv);
        }
    }

    /**
     * Each callback receives the material bound to the row that was tapped.
     */
    public interface IOnTeachingMaterialClickListener {
        void onPreviewClick(TeachingMaterial material);
        void onSoldClick(TeachingMaterial material);
        void onBalanceClick(TeachingMaterial material);
        void onActionClick(TeachingMaterial material);
    }

    /**
     * Holds a single listener; setting another replaces it, and null turns off click reporting.
     */
    private IOnTeachingMaterialClickListener mOnTeachingMaterialClickListener;
    public void setOnTeachingMaterialClickListener(IOnTeachingMaterialClickListener listener) {
        this.mOnTeachingMaterialClickListener = listener;
    }

    /**
     * Receives the list size after each setDataSource call.
     */
    public interface IOnTeachingMaterialSizeChangedListener {
        void onSizeChanged(int contentSize);
    }
    private IOnTeachingMaterialSizeChangedListener mOnTeachingMaterialSizeChangedListener;
    public void setOnTeachingMaterialSizeChangedListener(IOnTeachingMaterialSizeChangedListener listener) {
        this.mOnTeachingMaterialSizeChangedListener = listener;
    }
}
