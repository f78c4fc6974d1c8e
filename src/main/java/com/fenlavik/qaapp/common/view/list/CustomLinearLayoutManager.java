package com.fenlavik.qaapp.common.view.list;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical LinearLayoutManager for lists whose data source is replaced or appended from network
 * callbacks: a layout pass that meets an inconsistent adapter ("Inconsistency detected") is logged
 * and skipped instead of crashing, and predictive animations are off.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "CustomLinearLayoutManager";

    /**
     * Vertical with no reverse layout, from LinearLayoutManager's defaults.
     */
    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only IndexOutOfBoundsException is swallowed; other exceptions still propagate. A
            // skipped pass leaves the list as it was until the next layout.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "onLayoutChildren: " + e.getMessage());
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // With false, RecyclerView skips the pre-layout pass that predictive item animations need.
        return false;
    }
}
