/*
 * Represents one tappable text row in the search list, either a history entry or a hot entry as
 * chosen by TYPE. The list framework asks it for an id, its text, a layout and a view holder. The
 * holder shows the text and forwards taps on the whole row to the support's click listener.
 */
package com.fenlavik.qaapp.search.cell;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.view.list.multi.MultiCell;
import com.fenlavik.qaapp.common.view.list.multi.MultiSupport;
import com.fenlavik.qaapp.common.view.list.multi.MultiVH;
import com.fenlavik.qaapp.utils.RxViews;

import java.util.List;

public class SearchContentCell implements MultiCell {

    private final String title;

    private final TYPE type;

    public SearchContentCell(TYPE type, String title) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String id() {
        // Appends the enum name, so the title "java" gives "javaHISTORY" or "javaHOT"; the same
        // word can then appear in both lists with distinct ids.
        return title + type;
    }

    @Override
    public String content() {
        return title;
    }

    @Override
    public MultiVH createViewHolder(View itemView, MultiSupport support) {
        return new MultiVH(itemView, support) {

            private final AppCompatTextView tvTitle = itemView.findViewById(R.id.atv_content);

            @Override
            public void bind(MultiCell cell, List<Object> payloads) {
                super.bind(cell, payloads);
                // Passes the bound cell with a fixed 0 to the shared listener, so the handler must
                // tell rows apart by the cell itself rather than by position.
                RxViews.clicks(itemView, 1000, view -> support.getOnclickListener()
                        .onCellClickListener
                                (cell, 0));
                tvTitle.setText(cell.content());
            }
        };
    }

    @Override
    public int layoutResId() {
        return R.layout.cell_search_content;
    }

    @Override
    public int order() {
        return 0;
    }

    public enum TYPE {
        /**
         * HISTORY and HOT only change the id; layout and binding are the same for both.
         */
        HISTORY, HOT
    }
}
