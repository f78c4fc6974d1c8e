/*
 * Drives a RecyclerView from a SortedList of cells ordered by order(), with optional
 * pull-to-refresh and paging. Callers change data through submitList, replaceAll, remove and the
 * other mutators, and the SortedList callback turns each change into adapter notifications. A
 * row's view type is its cell's layout id. When a RefreshAndLoadMoreListener is given, each
 * submitList or replaceAll re-adds one shared LoadMoreCell at the end and sets its state from the
 * size of the page just received. Without that listener, the refresh, paging and footer steps all
 * return early.
 */
package com.fenlavik.qaapp.common.view.list.multi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenlavik.qaapp.utils.RxViews;

import java.util.ArrayList;
import java.util.List;

/**
 * description:异步增删改查的Adapter实现
 */
public class MultiSortAdapter extends RecyclerView.Adapter<MultiVH> {
    /**
     * 列表异步更新，位置可能次序错乱的修复
     */
    private final SortedList<MultiCell> list;

    /**
     * 支持库
     */
    private final MultiSupport mSupport;

    /**
     * 刷新相关支持库
     */
    private RefreshAndLoadMoreListener mRefreshAndLoadMoreListener;

    /**
     * 刷新控件
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only the three-argument constructor sets the listener, so an adapter built from a
        // MultiSupport alone wires up neither refresh nor paging.
        if (unableRefreshOrLoadMore()) return;

        ViewParent viewParent = recyclerView.getParent();
        // Pull-to-refresh is hooked up only when the RecyclerView sits directly inside a
        // SwipeRefreshLayout. Otherwise mSwipeRefreshLayout stays null and the steps that stop the
        // spinner are skipped.
        if (viewParent instanceof SwipeRefreshLayout) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) viewParent;
            mSwipeRefreshLayout.setOnRefreshListener(() -> mRefreshAndLoadMoreListener.onRefresh());
        }

        if (mRefreshAndLoadMoreListener.enableLoadMore()) {
            RxViews.onListLoadMore(recyclerView, o -> {
                // Once a short page has set the footer to LOAD_FINISH, further load-more triggers
                // are ignored until the footer's state is changed again.
                if (loadMoreCell().getLoadStatus() != LoadMoreCell.LoadStatus.LOAD_FINISH) {
                    mRefreshAndLoadMoreListener.onLoadMore();
                }
            });
        }
    }

    /**
     * 人为触发更新函数
     *
     * @param isSilentRefresh 是否触发下拉刷新效果
     *                        true 触发
     *                        false 静默触发
     */
    public void autoRefresh(boolean isSilentRefresh) {
        if (unableRefreshOrLoadMore()) return;

        if (mSwipeRefreshLayout != null) {
            // The flag is passed straight to setRefreshing, so true shows the spinner and false
            // hides it. It is set before onRefresh, so data delivered at once can turn it off.
            mSwipeRefreshLayout.setRefreshing(isSilentRefresh);
        }
        mRefreshAndLoadMoreListener.onRefresh();
    }

    /**
     * 列表修复的Adapter
     *
     * @param owner 支持库
     */
    public MultiSortAdapter(MultiSupport owner) {
        // Rows sort by order() alone. Two cells are the same row when their ids match, and need no
        // rebind when their content strings match, with a null content counting as empty.
        this.list = new SortedList<>(MultiCell.class, new SortedListAdapterCallback<MultiCell>(this) {
            @Override
            public int compare(MultiCell o1, MultiCell o2) {
                return Integer.compare(o1.order(), o2.order());
            }

            @Override
            public boolean areContentsTheSame(MultiCell oldItem, MultiCell newItem) {
                String oldContent = oldItem.content() == null ? "" : oldItem.content();
                String newContent = newItem.content() == null ? "" : newItem.content();
                return oldContent.equals(newContent);
            }

            @Override
            public boolean areItemsTheSame(MultiCell item1, MultiCell item2) {
                return item1.id().equals(item2.id());
            }
        });
        mSupport = owner;
    }

    /**
     * 传统Adapter，修复列表
     *
     * @param context 上下文
     */
    public MultiSortAdapter(Context context, MultiClickListener onclickListener, @Nullable RefreshAndLoadMoreListener loadMoreListener) {
        this.list = new SortedList<>(MultiCell.class, new SortedListAdapterCallback<MultiCell>(this) {
            @Override
            public int compare(MultiCell o1, MultiCell o2) {
                return Integer.compare(o1.order(), o2.order());
            }

            @Override
            public boolean areContentsTheSame(MultiCell oldItem, MultiCell newItem) {
                String oldContent = oldItem.content() == null ? "" : oldItem.content();
                String newContent = newItem.content() == null ? "" : newItem.content();
                return oldContent.equals(newContent);
            }

            @Override
            public boolean areItemsTheSame(MultiCell item1, MultiCell item2) {
                return item1.id().equals(item2.id());
            }
        });
        mSupport = new MultiSupport(context, onclickListener);
        mRefreshAndLoadMoreListener = loadMoreListener;
    }

    /**
     * 上拉加载更多
     */
    private LoadMoreCell mLoadMoreCell;

    /**
     * 获取上拉加载更多
     *
     * @return 加载更多
     */
    private LoadMoreCell loadMoreCell() {
        // Creates the footer cell on first use and returns that same instance afterwards, so every
        // add, remove and state change below acts on one shared object.
        synchronized (this) {
            if (mLoadMoreCell == null) {
                synchronized (this) {
                    mLoadMoreCell = new LoadMoreCell();
                }
            }
            return mLoadMoreCell;
        }
    }

    /**
     * 添加LoadMoreCell并重新计算位置用于显示
     *
     * @param dataSize 本次添加的数据量，与设置的每页数量比较，看是否可以结束加载
     */
    private void insertAndRecalculateLoadMorePosition(int dataSize) {
        if (unableRefreshOrLoadMore()) return;

        // If the shared footer is already in the list, SortedList matches it to itself by id and
        // replaces it in its slot, so no second footer row is added.
        list.add(loadMoreCell());
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // A page shorter than the page size means there is no more data. With the default of 15, a
        // page of 9 sets LOAD_FINISH, while a page of 15 keeps LOADING.
        if (dataSize < mRefreshAndLoadMoreListener.getPageCount()) {
            loadMoreCell().updateStatus(LoadMoreCell.LoadStatus.LOAD_FINISH);
        } else {
            loadMoreCell().updateStatus(LoadMoreCell.LoadStatus.LOADING);
        }
        // The status was changed in place after the add, so the footer's row is found and rebound
        // to show the new state. recalculatePositionOfItemAt then places it again by order.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof LoadMoreCell) {
                notifyItemChanged(i);
                list.recalculatePositionOfItemAt(i);
                break;
            }
        }
    }

    /**
     * 添加单个子项
     *
     * @param item 子项
     */
    public void submitItem(MultiCell item) {
        if (item == null) return;

        list.add(item);
    }

    /**
     * 添加子项
     *
     * @param cells 子项
     */
    public void submitList(List<MultiCell> cells) {
        if (cells == null) return;

        list.beginBatchedUpdates();
        // Adds the cells into sorted order in one batch, then re-adds the footer. The count passed
        // is the size of this page, not of the whole list.
        list.addAll(cells);
        list.endBatchedUpdates();
        insertAndRecalculateLoadMorePosition(cells.size());
    }

    /**
     * 替换所有数据
     *
     * @param cells 替换数据
     */
    public void replaceAll(List<MultiCell> cells) {
        if (cells == null) return;

        list.beginBatchedUpdates();
        // The footer is taken out before replaceAll so the replacement holds only data cells. It
        // is re-added right after, with a state based on the new size.
        list.remove(loadMoreCell());
        list.replaceAll(cells);
        list.endBatchedUpdates();
        insertAndRecalculateLoadMorePosition(cells.size());
    }

    /**
     * 删除子项
     *
     * @param cells 要删除的项
     */
    public void remove(List<MultiCell> cells) {
        if (cells == null || cells.isEmpty()) return;

        list.beginBatchedUpdates();
        for (MultiCell cell : cells) {
            // SortedList finds each cell by the order comparison and then by id match, so the
            // instance passed in does not have to be the one stored.
            list.remove(cell);
        }
        list.endBatchedUpdates();
    }

    /**
     * 替换子项
     *
     * @param removeCells 被替换的子项
     * @param addCells    替换的子项
     */
    public void replace(List<MultiCell> removeCells, List<MultiCell> addCells) {
        list.beginBatchedUpdates();
        for (MultiCell cell : removeCells) {
            list.remove(cell);
        }
        list.addAll(addCells);
        list.endBatchedUpdates();
    }

    /**
     * 清空
     */
    public void clear() {
        // Clearing also removes the footer. It comes back only with the next submitList or
        // replaceAll.
        if (list.size() > 0) {
            list.clear();
        }
    }

    /**
     * 设置LoadMoreCell状态
     */
    public void updateLoadStatus(LoadMoreCell.LoadStatus loadStatus) {
        // Acts only when the last row is the footer, which order() keeps at the end. On an empty
        // list, or one without a footer, nothing changes.
        int index = list.size() - 1;
        if (index < 0) return;
        MultiCell cell = list.get(index);
        if (!(cell instanceof LoadMoreCell)) return;

        ((LoadMoreCell) cell).updateStatus(loadStatus);
        notifyItemChanged(index);
    }

    @NonNull
    @Override
    public MultiVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is a layout id, so the holder comes from the first cell that uses that
        // layout. Cells that share a layout must build compatible holders, and the exception is
        // thrown when no current cell uses it.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).layoutResId() == viewType) {
                return list.get(i).createViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false), mSupport);
            }
        }

        throw new IllegalArgumentException("ViewType is not found!");
    }

    @Override
    public void onBindViewHolder(@NonNull MultiVH holder, int position) {
        // 不用实现，绑定统一在带Payloads的重载中处理
    }

    @Override
    public void onBindViewHolder(@NonNull MultiVH holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        holder.bind(list.get(position), payloads);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).layoutResId();
    }

    /**
     * 获取dataList
     */
    public ArrayList<MultiCell> getDataList() {
        ArrayList<MultiCell> dataList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            dataList.add(list.get(i));
        }
        return dataList;
    }

    public SortedList<MultiCell> getList() {
        return list;
    }

    public static abstract class RefreshAndLoadMoreListener {
        // 一页的个数，默认15
        private int pageCount = 15;

        /**
         * 触发下拉刷新
         */
        public abstract void onRefresh();


        public int getPageCount() {
            return pageCount;
        }

        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }

        /**
         * 是否启动上拉加载更多
         */
        public boolean enableLoadMore() {
            // Load-more is off unless a subclass overrides this. onAttachedToRecyclerView checks
            // it only at attach time.
            return false;
        }

        /**
         * 触发上拉加载更多
         */
        public void onLoadMore() {

        }
    }

    /**
     * 判断是否能够触发请求相关判断
     */
    private boolean unableRefreshOrLoadMore() {
        return mRefreshAndLoadMoreListener == null;
    }
}
