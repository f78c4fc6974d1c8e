/*
 * Runs StaggeredGridLayoutManager's layout pass but catches an IndexOutOfBoundsException, logs it
 * and drops the rest of that pass. It also turns off predictive item animations.
 */
package com.fenlavik.qaapp.common.view.list;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * StaggeredGridLayoutManager that logs and skips a layout pass meeting an inconsistent adapter
 * instead of crashing, like CustomLinearLayoutManager.
 */
public class CustomStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    private static final String TAG = "CustomStaggeredGridLM";

    public CustomStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "onLayoutChildren: " + e.getMessage());
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // With false, RecyclerView does not ask this manager for a pre-layout pass, so item
        // changes get only simple appear and disappear animations.
        return false;
    }
}
