/*
 * Footer row for a paged list. It shows a loading, finished or tap-to-load message based on the
 * list state passed to bind. Setters can replace the loading and finished texts, but not the
 * tap-to-load text.
 */
package com.fenlavik.qaapp.common.view.list;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;

public class CommonFooterHolder extends RecyclerView.ViewHolder {
    private LinearLayout mLoadMoreLl;
    private TextView mLoadMoreTv;
    /**
     * When true, bind hides the footer whatever the load state.
     */
    private boolean mEmptyFooted = false;
    private String mLoadingMoreText="正在加载数据";
    private String mLoadFinishText="没有更多了";
    private String mClick2LoadText="加载更多数据";
    public CommonFooterHolder(View view) {
        super(view);
        mLoadMoreLl=view.findViewById(R.id.load_more_ll);
        mLoadMoreTv=view.findViewById(R.id.load_more_tv);
    }

    public void setEmptyFooted(boolean emptyFooted) {
        mEmptyFooted = emptyFooted;
    }

    public void setLoadingMoreText(String loadingMoreText) {
        mLoadingMoreText = loadingMoreText;
    }

    public void setLoadFinishText(String loadFinishText) {
        mLoadFinishText = loadFinishText;
    }

    public void bind(boolean loadingMoreData, boolean hasNoMoreData, int totalNum) {
        if (mEmptyFooted) {
            mLoadMoreLl.setVisibility(View.INVISIBLE);
        } else {
            // Loading and finished messages appear only when the list already has items. With
            // totalNum 0 the footer turns invisible and its text is cleared; e.g. bind(false,
            // true, 0) hides it, while bind(false, true, 5) shows the finished text.
            if (loadingMoreData) {
                if (totalNum > 0) {
                    mLoadMoreLl.setVisibility(View.VISIBLE);
                    mLoadMoreTv.setText(mLoadingMoreText);
                } else {
                    mLoadMoreLl.setVisibility(View.INVISIBLE);
                    mLoadMoreTv.setText("");
                }
            } else {
                if (hasNoMoreData) {
                    if (totalNum > 0) {
                        mLoadMoreLl.setVisibility(View.VISIBLE);
                        mLoadMoreTv.setText(mLoadFinishText);
                    } else {
                        mLoadMoreLl.setVisibility(View.INVISIBLE);
                        mLoadMoreTv.setText("");
                    }
                } else {
                    // When more data is available, the tap-to-load text shows even if totalNum is
                    // zero.
                    mLoadMoreLl.setVisibility(View.VISIBLE);
                    mLoadMoreTv.setText(mClick2LoadText);
                }
            }
        }
    }
}
