/*
 * Provides the footer row of a paged list: a cell that holds one of three load states, and a
 * holder that shows the view for that state. The adapter places the cell last, changes its state
 * and rebinds it. The holder reads the state on each bind. When the failure tip is tapped, the
 * holder sets the shared cell back to LOADING, asks the adapter to redraw that row and passes the
 * tap to the click listener.
 */
package com.fenlavik.qaapp.common.view.list.multi;

import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.utils.RxViews;

import java.util.List;

/**
 * description:上拉加载更多Item
 */

class LoadMoreCell implements MultiCell {
    /**
     * 加载状态
     */
    enum LoadStatus {
        /**
         * 正在加载
         */
        LOADING,
        /**
         * 加载失败
         */
        LOAD_FAILURE,
        /**
         * 加载成功无更新
         */
        LOAD_FINISH
    }

    /**
     * 加载状态
     */
    private LoadMoreCell.LoadStatus mLoadStatus = LoadStatus.LOADING;

    /**
     * Starts in LOADING, so a newly added footer shows the spinner until a status is set.
     */
    public LoadMoreCell() {
    }

    /**
     * 更新状态
     *
     * @param loadStatus 加载状态
     */
    public void updateStatus(LoadStatus loadStatus) {
        mLoadStatus = loadStatus;
    }

    /**
     * 获取当前状态
     */
    public LoadStatus getLoadStatus() {
        return mLoadStatus;
    }

    @Override
    public String id() {
        // The ordinal makes the id follow the state: LOADING gives "0", LOAD_FAILURE gives "1" and
        // LOAD_FINISH gives "2", while content() gives the enum name.
        return String.valueOf(mLoadStatus.ordinal());
    }

    @Override
    public String content() {
        return mLoadStatus.name();
    }

    @Override
    public MultiVH createViewHolder(View itemView, MultiSupport support) {
        return new LoadMoreVH(itemView, support);
    }

    @Override
    public int layoutResId() {
        return R.layout.item_list_load_more;
    }

    /**
     * 排序用，最大值保证始终排在列表末尾
     */
    @Override
    public int order() {
        return Integer.MAX_VALUE;
    }

    /**
     * Views come from the item_list_load_more layout. The support object passed in supplies the
     * click listener that the failure tip uses.
     */
    static class LoadMoreVH extends MultiVH {

        /**
         * 加载中
         */
        private final Group mLoadingGroup;

        /**
         * 加载失败
         */
        private final AppCompatTextView mTipLoadError;

        /**
         * 加载完成
         */
        private final AppCompatTextView mTipLoadFinish;

        public LoadMoreVH(View itemView, MultiSupport support) {
            super(itemView, support);

            mLoadingGroup = itemView.findViewById(R.id.loadingGroup);
            mTipLoadError = itemView.findViewById(R.id.loadErrorTip);
            mTipLoadFinish = itemView.findViewById(R.id.loadFinishTip);

            // A tap on the failure tip first sets the state to LOADING and rebinds this row, so
            // the spinner replaces the error tip. It then forwards the tap to the listener with
            // view code 0 so the load can be retried. The listener is called even when the bound
            // cell is not a LoadMoreCell.
            RxViews.clicks(mTipLoadError, 1000L, aVoid -> {
                MultiCell cell = getCell();
                if (cell instanceof LoadMoreCell) {
                    // 加载失败页面，点击后再次上拉加载更多
                    ((LoadMoreCell) cell).updateStatus(LoadStatus.LOADING);
                    ViewParent parent = itemView.getParent();
                    if (parent instanceof RecyclerView) {
                        RecyclerView.Adapter adapter = ((RecyclerView) parent).getAdapter();
                        if (adapter != null) {
                            adapter.notifyItemChanged(getAdapterPosition());
                        }
                    }
                }
                support.getOnclickListener().onCellClickListener(cell, 0);
            });
        }

        @Override
        public void bind(MultiCell cell, List<Object> objects) {
            super.bind(cell, objects);
            if (cell instanceof LoadMoreCell) {
                // All three views are hidden first because holders are reused, so at most one
                // state view is visible after the switch below.
                mLoadingGroup.setVisibility(View.GONE);
                mTipLoadError.setVisibility(View.GONE);
                mTipLoadFinish.setVisibility(View.GONE);
                switch (((LoadMoreCell) cell).getLoadStatus()) {
                    case LOADING: {
                        mLoadingGroup.setVisibility(View.VISIBLE);
                        break;
                    }
                    case LOAD_FAILURE: {
                        mTipLoadError.setVisibility(View.VISIBLE);
                        break;
                    }
                    case LOAD_FINISH: {
                        mTipLoadFinish.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        }
    }
}
