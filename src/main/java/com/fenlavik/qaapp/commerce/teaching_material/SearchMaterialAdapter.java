/*
 * Adapter that shows searched teaching materials as a RecyclerView list, with one footer row after
 * the last material that shows loading, exhausted or empty state. The list is drawn from
 * mDataSource: getItemCount, getItemViewType and getItemId all treat the last position as the
 * footer and every earlier position as the material at the same index. Paging runs in a loop:
 * startLoad sets mLoading and asks the handler for more. The caller then delivers results through
 * setDataSource or appendData, which are the only methods that clear mLoading. Row taps go to the
 * click listener, and size changes go to the size listener.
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
import com.fenlavik.qaapp.common.view.list.CommonFooterHolder;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;
import com.fenlavik.qaapp.utils.FileIconUtil;
import com.fenlavik.qaapp.utils.RMBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户搜索课件页-适配器
 */
public class SearchMaterialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used as the view type of the footer row. onCreateViewHolder builds a material row for any
     * other type, so the two constants must stay different.
     */
    public static final int FOOTER_TYPE = 16;//辅助项页类型
    public static final int ITEM_TYPE = 72;//课件项类型

    /**
     * Owned by the adapter and never reassigned; callers' lists are copied into it element by
     * element.
     */
    protected List<TeachingMaterial> mDataSource;//数据源

    private ILoadSearchMaterialHandler mLoadSearchMaterialHandler;//设置加载搜索的课件处理器
    protected Context mContext;//上下文对象
    protected IActivity mActivity;//活动接口

    protected RecyclerView mRecyclerView;
    /**
     * Set by startLoad and cleared only by setDataSource and appendData; while true, further
     * startLoad calls do nothing.
     */
    protected boolean mLoading;//是否正在加载
    protected boolean mExhausted;//是否已到达底部
    /**
     * Read by the footer on each bind; setEmptyFooted does not notify, so a change shows only when
     * the footer is next rebound.
     */
    protected boolean mEmptyFooted;//是否显示空辅助页

    private IOnSearchMaterialClickListener mOnSearchMaterialClickListener;//设置课件被点击的监听器
    private IOnSearchMaterialSizeChangedListener mOnSearchMaterialSizeChangedListener;//设置课件集合大小改变的监听器

    /**
     * 构造函数
     *
     * @param context 上下文对象
     */
    public SearchMaterialAdapter(Context context) {
        mDataSource = new ArrayList<>();
        mContext = context;
        // The context must implement IActivity, or this cast throws ClassCastException; the face
        // downloader needs it.
        mActivity = (IActivity) context;
        // Must run before any observer is attached, since RecyclerView rejects changing stable ids
        // afterwards; ids come from getItemId.
        this.setHasStableIds(true);//设置具有稳定id 该方法可以让程序中的每个holder具有唯一的id
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //返回辅助项
        if (viewType == FOOTER_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_common_footer, parent, false);
            return new CommonFooterHolder(view);
        }
        //返回课件项
        View view = LayoutInflater.from(mContext).inflate(R.layout.holder_search_material, parent, false);
        // Every type other than FOOTER_TYPE gets a material row.
        return new SearchMaterialHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        //绑定的是辅助项视图
        if (holder instanceof CommonFooterHolder) {
            CommonFooterHolder commonFooterHolder = (CommonFooterHolder) holder;
            // Set before bind so the footer has the empty flag when it picks its state from
            // loading, exhausted and the data size.
            commonFooterHolder.setEmptyFooted(mEmptyFooted);
            commonFooterHolder.bind(mLoading, mExhausted, mDataSource.size());
            return;
        }
        final SearchMaterialHolder searchMaterialHolder = (SearchMaterialHolder) holder;
        //获得课件
        final TeachingMaterial teachingMaterial = mDataSource.get(position);
        //绑定课件的基本信息 设置课件的图标、课件名称、课件单价
        searchMaterialHolder.mRootLl.setTag(teachingMaterial);
        // Listeners are set again on every bind and capture this material, so a recycled holder
        // reports the material it now shows. The listener field is read at click time, so it can
        // be set after binding.
        searchMaterialHolder.mRootLl.setOnClickListener(v -> {
            if (mOnSearchMaterialClickListener != null) {
                mOnSearchMaterialClickListener.onRootClick(teachingMaterial);
            }
        });
        searchMaterialHolder.mIconIv.setBackgroundResource(FileIconUtil.getFileIconResID(teachingMaterial.getFileType()));
        searchMaterialHolder.mMaterialNameTv.setText(teachingMaterial.getMaterialName());
        // The stored price goes through RMBUtil's conversion, and the result is shown with the 币
        // suffix.
        searchMaterialHolder.mPriceTv.setText(RMBUtil.getHuiDaBiAmountByPrice(teachingMaterial.getPrice()) + "币");
        //绑定预览数 设置预览数和预览导航
        searchMaterialHolder.mPreviewCountTv.setText(teachingMaterial.getImageList().size() + "");
        // The preview count is the size of the image list; with zero images the arrow is hidden,
        // but the row stays clickable.
        if (teachingMaterial.getImageList().size() > 0) {
            searchMaterialHolder.mPreviewNavIv.setVisibility(View.VISIBLE);
        } else {
            searchMaterialHolder.mPreviewNavIv.setVisibility(View.GONE);
        }
        searchMaterialHolder.mPreviewLl.setOnClickListener(v -> {
            if (mOnSearchMaterialClickListener != null) {
                mOnSearchMaterialClickListener.onPreviewClick(teachingMaterial);
            }
        });
        //绑定售出数 设置售出数和售出导航
        searchMaterialHolder.mSoldCountTv.setText(teachingMaterial.getSoldCount() + "");
        // The sold arrow is shown only for a positive sold count, for example 3 shows it and 0
        // hides it.
        if (teachingMaterial.getSoldCount() > 0) {
            searchMaterialHolder.mSoldNavIv.setVisibility(View.VISIBLE);
        } else {
            searchMaterialHolder.mSoldNavIv.setVisibility(View.GONE);
        }
        searchMaterialHolder.mSoldLl.setOnClickListener(v -> {
            if (mOnSearchMaterialClickListener != null) {
                mOnSearchMaterialClickListener.onSoldClick(teachingMaterial);
            }
        });
        searchMaterialHolder.mFavourCountTv.setText(teachingMaterial.getFavourCount() + "");
        //绑定用户头像和用户昵称 设置用户头像、用户昵称和发布时间
        searchMaterialHolder.cache("face", teachingMaterial.getFaceUrl(), faceUrl ->
                new UserFaceDownloader(mActivity, faceUrl).applyImageIv(searchMaterialHolder.mFaceIv).run());
        // The face and the nickname both report onUserClick with the same material.
        searchMaterialHolder.mFaceIv.setOnClickListener(v -> {
            if (mOnSearchMaterialClickListener != null) {
                mOnSearchMaterialClickListener.onUserClick(teachingMaterial);
            }
        });
        searchMaterialHolder.mNicknameTv.setText(teachingMaterial.getNickname());
        searchMaterialHolder.mNicknameTv.setOnClickListener(v -> {
            if (mOnSearchMaterialClickListener != null) {
                mOnSearchMaterialClickListener.onUserClick(teachingMaterial);
            }
        });
        searchMaterialHolder.mTimeTv.setText("发布于" + teachingMaterial.getPublishTime());
    }

    @Override
    public int getItemCount() {
        // An empty list shows nothing at all, not even the footer; any data adds one footer after
        // it. For example, 5 materials give 6 rows.
        if (mDataSource == null || mDataSource.size() <= 0) {
            return 0;//无数据时返回0 不显示辅助项
        }
        return mDataSource.size() + 1;//返回数据源集合大小加一 末尾为辅助项
    }

    @Override
    public int getItemViewType(int position) {
        final int itemCount = getItemCount();
        // With 5 materials the count is 6, so position 5 is the footer and positions 0 to 4 are
        // materials.
        if (position == itemCount - 1) {//若为辅助项视图
            return FOOTER_TYPE;
        }
        return ITEM_TYPE;//若为课件项视图
    }

    @Override
    public long getItemId(int position) {
        final int itemCount = getItemCount();
        if (position == itemCount - 1) {
            return RecyclerView.NO_ID;//无唯一id
        }
        // The material id is the stable id, so ids must be unique among rows; appendData and the
        // single-argument insertItem skip materials whose id is already present.
        return mDataSource.get(position).getMaterialID();//获得课件唯一id 为课件id
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // This is kept so the insert methods can scroll; those methods need the adapter to be
        // attached first.
        mRecyclerView = recyclerView;
    }

    /**
     * 开始加载数据
     */
    public void startLoad() {
        // A load already in progress, or an exhausted list, makes this a no-op, which keeps
        // scroll-triggered calls from stacking up.
        if (mLoading || mExhausted) {
            return;
        }
        if (mLoadSearchMaterialHandler != null) {//若存在加载处理器
            mLoading = true;//标志状态
            // Rebinds the footer so it shows the loading state before the handler starts.
            notifyItemChanged(getItemCount() - 1);//通知辅助项刷新
            mLoadSearchMaterialHandler.loadMore();//调用加载方法
        } else {//若不存在加载处理器 直接到达底部
            // With no handler there is nothing more to load, so the list is marked exhausted, and
            // the footer is rebound to show that.
            mExhausted = true;
            notifyItemChanged(getItemCount() - 1);//通知辅助项刷新
        }
    }

    /**
     * 设置是否显示空辅助页
     *
     * @param emptyFooted 是否显示空辅助页
     */
    public void setEmptyFooted(boolean emptyFooted) {
        mEmptyFooted = emptyFooted;
    }

    /**
     * 判断是否到达底部
     *
     * @return 是否到达底部
     */
    public boolean isExhausted() {
        return mExhausted;
    }

    /**
     * 设置是否到达底部
     *
     * @param exhausted 是否到达底部
     */
    public void setExhausted(boolean exhausted) {
        // This does not notify, so the footer shows the new state only after another notify call.
        mExhausted = exhausted;
    }

    /**
     * 设置数据源
     *
     * @param data              数据源
     * @param notifySizeChanged 是否通知课件集合改变
     */
    public void setDataSource(List<TeachingMaterial> data, boolean notifySizeChanged) {
        // Replacing the data ends any load in progress. The elements are copied into mDataSource,
        // and the whole list is rebound.
        mLoading = false;
        mDataSource.clear();
        mDataSource.addAll(data);
        notifyDataSetChanged();//通知数据集更新
        // The size listener is told only when the caller asks for it.
        if (notifySizeChanged && mOnSearchMaterialSizeChangedListener != null) {//通知课件集合改变
            mOnSearchMaterialSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * 添加数据
     *
     * @param materialList 课件集合
     */
    public void appendData(List<TeachingMaterial> materialList) {
        //移除新加入的重复项
        for (int i = materialList.size() - 1; i >= 0; i--) {
            for (TeachingMaterial teachingMaterial : mDataSource) {
                if (teachingMaterial.getMaterialID() == materialList.get(i).getMaterialID()) {
                    materialList.remove(i);
                    break;
                }
            }
        }
        //将新加入的数据添加到数据集中
        int start = mDataSource.size();
        mDataSource.addAll(start, materialList);
        mLoading = false;
        //通知数据集中插入元素了
        int position = getPositionFromIndex(start);
        // When the list was empty, the footer row also appears, so one extra position is inserted.
        // Appending 3 materials to an empty list inserts 4 rows at position 0.
        notifyItemRangeInserted(position, materialList.size() + (start == 0 && !materialList.isEmpty() ? 1 : 0));
        // Rebinds everything from the first new row to the footer. With {1,2} plus {3}, the count
        // becomes 4, so 2 rows from position 2 are rebound.
        notifyItemRangeChanged(position, getItemCount() - start);
        //通知辅助项刷新
        notifyItemChanged(getItemCount() - 1);
        //通知课件集合长度改变
        if (mOnSearchMaterialSizeChangedListener != null) {
            mOnSearchMaterialSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * 向数据集置顶处插入课件项
     *
     * @param teachingMaterial 课件
     */
    public void insertItem(TeachingMaterial teachingMaterial) {
        //检测是否出现重复
        for (TeachingMaterial materialItem : mDataSource) {
            // A material already in the list is ignored, with no notify and no size callback.
            if (materialItem.getMaterialID() == teachingMaterial.getMaterialID()) {
                return;
            }
        }
        //向数据集置顶处插入课件项
        mDataSource.add(0, teachingMaterial);
        //通知课件项的插入
        int position = getPositionFromIndex(0);
        // The first material also brings in the footer, so 2 rows are inserted; otherwise 1 is.
        notifyItemRangeInserted(position, mDataSource.size() == 1 ? 2 : 1);
        // Every material row shifts down by one, so all of them are rebound from the top.
        notifyItemRangeChanged(position, mDataSource.size());
        //滚动到置顶处
        mRecyclerView.scrollToPosition(position);
        //通知课件集合长度改变
        if (mOnSearchMaterialSizeChangedListener != null) {
            mOnSearchMaterialSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * 向数据集插入课件项
     *
     * @param teachingMaterial 课件
     * @param top              是否置顶
     */
    public void insertItem(TeachingMaterial teachingMaterial, boolean top) {
        //按情况置顶或置底插入课件
        if (top) {
            mDataSource.add(0, teachingMaterial);
            //通知课件项的插入
            int position = getPositionFromIndex(0);
            // This follows the same counting as the single-argument insertItem: 2 rows when the
            // list was empty, so the footer is included.
            notifyItemRangeInserted(position, mDataSource.size() == 1 ? 2 : 1);
            notifyItemRangeChanged(position, mDataSource.size());
            //滚动到置顶处
            mRecyclerView.scrollToPosition(position);
            //通知课件集合长度改变
            if (mOnSearchMaterialSizeChangedListener != null) {
                mOnSearchMaterialSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        } else {
            mDataSource.add(teachingMaterial);
            //通知课件项的插入
            int oldPosition = getPositionFromIndex(mDataSource.size() - 1);
            notifyItemRangeInserted(oldPosition, mDataSource.size() == 1 ? 2 : 1);
            // Rebinds the new row and the footer, which is 2 rows.
            notifyItemRangeChanged(oldPosition, 2);
            //滚动到辅助项
            mRecyclerView.scrollToPosition(oldPosition + 1);
            //通知课件集合长度改变
            if (mOnSearchMaterialSizeChangedListener != null) {
                mOnSearchMaterialSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        }
    }

    /**
     * 更新项
     *
     * @param itemPosition 项位置
     */
    public void updateItem(int itemPosition) {
        // The data index becomes an adapter position; the caller is expected to have changed the
        // material at that index already.
        notifyItemChanged(getPositionFromIndex(itemPosition));
    }

    /**
     * 删除课件项
     *
     * @param materialID 课件id
     */
    public void removeItem(long materialID) {
        // Only the first material with a matching id is removed; if none matches, nothing is
        // notified.
        for (int i = 0; i < mDataSource.size(); i++) {//遍历找出该项
            if (mDataSource.get(i).getMaterialID() == materialID) {
                mDataSource.remove(i);//移除该项
                //通知课件项的移除
                int oldPosition = getPositionFromIndex(i);
                // Removing the last material makes getItemCount fall to 0, so the footer
                // disappears too, and 2 rows are removed.
                notifyItemRangeRemoved(oldPosition, mDataSource.isEmpty() ? 2 : 1);
                // Rebinds the rows that moved up. For ids {5,6,7}, removing 6 (i = 1) leaves size
                // 2, so 1 row from position 1 is rebound, which is the 7.
                notifyItemRangeChanged(oldPosition, mDataSource.size() - i);
                //通知课件集合长度改变
                if (mOnSearchMaterialSizeChangedListener != null) {
                    mOnSearchMaterialSizeChangedListener.onSizeChanged(mDataSource.size());//通知课件集合长度改变
                }
                break;
            }
        }
    }

    /**
     * 获得数据源
     *
     * @return 数据源
     */
    public List<TeachingMaterial> getDataSource() {
        // This returns the live list; changing it directly without a notify call leaves the
        // RecyclerView out of sync.
        return mDataSource;
    }

    /**
     * 获得索引对应的位置
     *
     * @param index 索引
     * @return 位置
     */
    public int getPositionFromIndex(int index) {
        // Data indices equal adapter positions because the only extra row, the footer, comes after
        // the data. Every notify call goes through this mapping.
        return index;
    }

    /**
     * 设置加载搜索课件处理器
     *
     * @param loadSearchMaterialHandler 加载搜索课件处理器
     */
    public void setLoadSearchMaterialHandler(ILoadSearchMaterialHandler loadSearchMaterialHandler) {
        mLoadSearchMaterialHandler = loadSearchMaterialHandler;
    }

    /**
     * 设置课件被点击的监听器
     *
     * @param onSearchMaterialClickListener 课件被点击的监听器
     */
    public void setOnSearchMaterialClickListener(IOnSearchMaterialClickListener onSearchMaterialClickListener) {
        mOnSearchMaterialClickListener = onSearchMaterialClickListener;
    }

    /**
     * 设置课件集合大小改变的监听器
     *
     * @param onSearchMaterialSizeChangedListener 课件集合大小改变的监听器
     */
    public void setOnSearchMaterialSizeChangedListener(IOnSearchMaterialSizeChangedListener onSearchMaterialSizeChangedListener) {
        mOnSearchMaterialSizeChangedListener = onSearchMaterialSizeChangedListener;
    }

    /**
     * 加载搜索课件处理器
     */
    public interface ILoadSearchMaterialHandler {
        /**
         * Should deliver results through appendData or setDataSource, since only those clear the
         * loading flag.
         */
        void loadMore();//调用加载更多
    }

    /**
     * 课件被点击的监听器
     */
    public interface IOnSearchMaterialClickListener {
        /**
         * 根辅助被点击的监听器
         *
         * @param teachingMaterial 课件
         */
        void onRootClick(TeachingMaterial teachingMaterial);

        /**
         * 预览辅助被点击的监听器
         *
         * @param teachingMaterial 课件
         */
        void onPreviewClick(TeachingMaterial teachingMaterial);

        /**
         * 售出辅助被点击的监听器
         *
         * @param teachingMaterial 课件
         */
        void onSoldClick(TeachingMaterial teachingMaterial);

        /**
         * 用户被点击的监听器接口
         *
         * @param teachingMaterial 课件
         */
        void onUserClick(TeachingMaterial teachingMaterial);

    }

    /**
     * 课件集合大小改变的监听器
     */
    public interface IOnSearchMaterialSizeChangedListener {
        /**
         * 课件集合大小改变的监听器
         *
         * @param size 大小
         */
        void onSizeChanged(int size);
    }

    /**
     * 课件项缓存项
     * mFaceIv：用户头像
     */
    public static class SearchMaterialHolder extends AbstractCacheHolder {

        public LinearLayout mRootLl;//根辅助
        public ImageView mIconIv;//图标
        public TextView mMaterialNameTv;//课件名称
        public TextView mPriceTv;//课件价格
        public LinearLayout mPreviewLl;//预览辅助
        public TextView mPreviewCountTv;//预览数
        public ImageView mPreviewNavIv;//预览导航
        public LinearLayout mSoldLl;//售出辅助
        public TextView mSoldCountTv;//售出数
        public ImageView mSoldNavIv;//售出导航
        public TextView mFavourCountTv;//喜欢数
        public ImageView mFaceIv;//用户头像
        public TextView mNicknameTv;//用户昵称
        public TextView mTimeTv;//时间文本

        /**
         * 构造函数
         *
         * @param itemView 视图
         */
        public SearchMaterialHolder(@NonNull View itemView) {
            // The child views are looked up once per holder and reused on every bind.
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
            mFaceIv = itemView.findViewById(R.id.face_iv);
            mNicknameTv = itemView.findViewById(R.id.nickname_tv);
            mTimeTv = itemView.findViewById(R.id.time_tv);
        }

    }

}
