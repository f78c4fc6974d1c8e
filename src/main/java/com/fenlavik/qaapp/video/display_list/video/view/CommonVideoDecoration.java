package com.fenlavik.qaapp.video.display_list.video.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Spacing of the two-column video and album grids: every card gets the margin on its outer side
 * and half of it towards the other column, so the gap between columns equals the outer margins.
 * Full-span rows (the footer) get the margin on both sides.
 */
public class CommonVideoDecoration extends RecyclerView.ItemDecoration {

    private final int mMargin;

    public CommonVideoDecoration(Context context, int margin) {
        mMargin = margin;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Is -1 for a view with no adapter position. The check below then gives it no top margin.
        int position = parent.getChildAdapterPosition(view);
        // Views not laid out by a staggered grid get the same spacing as full-span rows.
        if (!(view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)) {
            outRect.set(mMargin, 0, mMargin, mMargin);
            return;
        }
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
        if (layoutParams.isFullSpan()) {
            outRect.set(mMargin, 0, mMargin, mMargin);
            return;
        }
        // E.g. a 12 px margin: left column 12 / 6, right column 6 / 12.
        if (layoutParams.getSpanIndex() == 0) {
            outRect.left = mMargin;
            outRect.right = mMargin / 2;
        } else {
            outRect.left = mMargin / 2;
            outRect.right = mMargin;
        }
        // The first row also gets a top margin, so the grid does not touch the view above it.
        outRect.top = position >= 0 && position < 2 ? mMargin : 0;
        outRect.bottom = mMargin;
    }
}
