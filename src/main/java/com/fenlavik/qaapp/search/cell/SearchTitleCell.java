/*
 * Represents a section header row in the search list with a title and a delete icon. When bound,
 * the holder shows the icon and routes its taps to the support's click listener only when the
 * title equals one fixed string. For any other title the icon is hidden.
 */
package com.fenlavik.qaapp.search.cell;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.view.list.multi.MultiCell;
import com.fenlavik.qaapp.common.view.list.multi.MultiSupport;
import com.fenlavik.qaapp.common.view.list.multi.MultiVH;
import com.fenlavik.qaapp.utils.RxViews;

import java.util.List;

public class SearchTitleCell implements MultiCell {


    private final String title;

    public SearchTitleCell(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String id() {
        // The title alone is the id, so two headers with the same title share an id.
        return title;
    }

    @Override
    public String content() {
        return title;
    }

    @Override
    public MultiVH createViewHolder(View itemView, MultiSupport support) {
        return new MultiVH(itemView, support) {

            private final AppCompatTextView tvTitle = itemView.findViewById(R.id.atv_title);
            private final AppCompatImageView ivDelete = itemView.findViewById(R.id.aiv_delete);

            @Override
            public void bind(MultiCell cell, List<Object> payloads) {
                super.bind(cell, payloads);
                // Calling equals on the literal keeps a null title from throwing; only a header
                // whose text matches it gets a working delete icon.
                if ("\u641c\u7d22\u5386\u53f2".equals(cell.content())) {
                    ivDelete.setVisibility(View.VISIBLE);
                    // Only the icon is clickable, not the whole row; the listener receives this
                    // cell with a fixed 0.
                    RxViews.clicks(ivDelete, 1000, view -> support.getOnclickListener()
                            .onCellClickListener(cell, 0));
                }else {
                    // Because bind takes the cell as an argument, one holder can show different
                    // titles; hiding the icon here stops one made visible by an earlier bind from
                    // staying.
                    ivDelete.setVisibility(View.GONE);
                }
                tvTitle.setText(cell.content());
            }
        };
    }

    @Override
    public int layoutResId() {
        return R.layout.cell_search_title;
    }

    @Override
    public int order() {
        return 0;
    }
}
