/*
 * Shows a vertical list of suggestions, one SearchKeyCell per string, each built with the
 * suggestion and the typed keyword. The first contents come from the "search_keys" and "keyword"
 * arguments in onViewInit. Later contents come from updates, which replaces the whole list. A
 * click passes the cell's content to the listener, and the no-argument constructor leaves that
 * listener null, so clicks are then ignored.
 */
package com.fenlavik.qaapp.search;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IFragment;
import com.fenlavik.qaapp.common.view.list.multi.MultiCell;
import com.fenlavik.qaapp.common.view.list.multi.MultiSortAdapter;
import com.fenlavik.qaapp.common.view.list.multi.MultiSupport;
import com.fenlavik.qaapp.search.cell.SearchKeyCell;

import java.util.ArrayList;
import java.util.List;

public class SearchKeyFragment extends IFragment {

    private OnItemClickListener mListener;
    private MultiSortAdapter mAdapter;

    public SearchKeyFragment() {
    }

    public SearchKeyFragment(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void initView() {
        super.initView();
        // The adapter is created here, and both onViewInit and updates rely on it existing.
        mAdapter = new MultiSortAdapter(new MultiSupport(requireContext(), (cell, position) -> {
            if (mListener != null) {
                mListener.onItemClick(cell.content());
            }
        }));
        RecyclerView rv = mBaseView.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(mAdapter);
    }

    @Override
    protected void onViewInit() {
        super.onViewInit();
        Bundle args = getArguments();
        // Without arguments the list is left empty; a null key list also gives an empty list, and
        // the keyword defaults to an empty string.
        if (args == null) {
            return;
        }
        List<String> data = args.getStringArrayList("search_keys");
        String keyword = args.getString("keyword", "");
        List<MultiCell> list = new ArrayList<>();
        if (data != null) {
            for (String d : data) {
                list.add(new SearchKeyCell(d, keyword));
            }
        }
        mAdapter.replaceAll(list);
    }

    /**
     * Replaces all rows with new keys, pairing each key with the same keyword, and treats null
     * keys as empty.
     */
    public void updates(String keyword, List<String> keys) {
        List<MultiCell> list = new ArrayList<>();
        if (keys != null) {
            for (String d : keys) {
                list.add(new SearchKeyCell(d, keyword));
            }
        }
        mAdapter.replaceAll(list);
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.layout_simple_list;
    }

    public interface OnItemClickListener {
        void onItemClick(String keyword);
    }
}
