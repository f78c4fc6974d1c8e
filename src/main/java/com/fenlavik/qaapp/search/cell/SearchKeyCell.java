/*
 * Represents one suggestion row whose text is a suggested key, with the typed keywords kept
 * alongside. When bound, the holder colors the first place the keywords appear in the key with the
 * rating color and routes taps on the row to the support's click listener.
 */
package com.fenlavik.qaapp.search.cell;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.view.list.multi.MultiCell;
import com.fenlavik.qaapp.common.view.list.multi.MultiSupport;
import com.fenlavik.qaapp.common.view.list.multi.MultiVH;
import com.fenlavik.qaapp.utils.RxViews;

import java.util.List;

public class SearchKeyCell implements MultiCell {


    /**
     * key is the displayed text and the id; keywords is the substring to highlight inside it.
     */
    private final String key, keywords;

    public SearchKeyCell(String key, String keywords) {
        this.key = key;
        this.keywords = keywords;
    }

    public String getTitle() {
        return key;
    }

    public String getKeywords() {
        return keywords;
    }

    @Override
    public String id() {
        // Uses key alone, so two cells with the same key but different keywords share an id.
        return key;
    }

    @Override
    public String content() {
        return key;
    }

    @Override
    public MultiVH createViewHolder(View itemView, MultiSupport support) {
        return new MultiVH(itemView, support) {

            private final AppCompatTextView tvTitle = itemView.findViewById(R.id.atv_content);

            @Override
            public void bind(MultiCell cell, List<Object> payloads) {
                super.bind(cell, payloads);
                // Any other cell type is left unbound, keeping whatever text and click handling
                // the holder already had.
                if (cell instanceof SearchKeyCell) {
                    RxViews.clicks(itemView, 1000, view -> support.getOnclickListener()
                            .onCellClickListener
                                    (cell, 0));
                    String content = cell.content();
                    String key = ((SearchKeyCell) cell).getKeywords();
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder
                            (content);
                    // indexOf finds only the first match: for content "android studio" and
                    // keywords "studio", index is 8 and the span covers 8 to 14. If the keywords
                    // don't occur, the text is shown uncolored.
                    if (content.contains(key)) {
                        int index = content.indexOf(key);
                        // The span flag only matters if text is later inserted at its edges; this
                        // builder is not edited again, so the effect is simply coloring that
                        // range.
                        spannableStringBuilder
                                .setSpan(new ForegroundColorSpan
                                                (ContextCompat.getColor(itemView.getContext(), R
                                                        .color.rating)),
                                        index, index + key.length(), Spannable
                                                .SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    tvTitle.setText(spannableStringBuilder);
                }

            }
        };
    }

    @Override
    public int layoutResId() {
        return R.layout.cell_search_key;
    }

    @Override
    public int order() {
        return 0;
    }
}
