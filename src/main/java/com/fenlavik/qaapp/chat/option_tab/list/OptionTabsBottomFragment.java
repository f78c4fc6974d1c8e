/*
 * Presents option tabs grouped by category in an expanded bottom sheet, with a search box that
 * narrows the list. updateDataSource flattens the categories given at construction into
 * mDataSource, with each header entry followed by its tabs. That list is then copied into an
 * OptionTabAdapter shown on a four-column grid. The first fill happens in onViewCreated with no
 * keywords, and each text change or search key press stores new keywords, rebuilds the list,
 * rebinds the adapter and stretches the sheet.
 */
package com.fenlavik.qaapp.chat.option_tab.list;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.option_tab.base.OptionTab;
import com.fenlavik.qaapp.chat.option_tab.base.OptionTabCat;
import com.fenlavik.qaapp.utils.RxViews;

import java.util.ArrayList;
import java.util.List;

public class OptionTabsBottomFragment extends BottomSheetDialogFragment {

    private OptionTabAdapter mAdapter;
    /**
     * Read at click time, so it may be set before or after the view is created.
     */
    private OptionTabAdapter.IOnOptionTabClickListener mOnOptionTabClickListener;
    /**
     * Stored trimmed and lowercased; null or empty means no filtering.
     */
    private String mKeywords;

    /**
     * Rebuilt in place by updateDataSource. The span lookup reads this list while the adapter
     * holds its own copy, so both must be refreshed together.
     */
    private List<OptionTab> mDataSource = new ArrayList<>();
    private List<OptionTabCat> mCats;

    /**
     * Used when the platform recreates the sheet. The categories are not saved in a Bundle, so a
     * recreated sheet shows no categories.
     */
    public OptionTabsBottomFragment() {
        this(new ArrayList<>());
    }

    /**
     * The categories are kept by reference and read on every filter pass.
     */
    public OptionTabsBottomFragment(List<OptionTabCat> cats) {
        mCats = cats;
    }

    /**
     * Runs each time the sheet becomes visible, so it opens fully expanded rather than at its peek
     * height.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Expand the sheet
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        if (dialog != null) {
            BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_option_tabs_bottom, container, false);

        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        int spanCount = 4;
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), spanCount);
        // A tab takes one of the four spans, so four tabs fit on a row, while a header takes all
        // four and always starts its own row; positions past the end get 0.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (mDataSource == null || mDataSource.size() <= position) {
                    return 0;
                }
                if (mDataSource.get(position).getTabType() == 1) {
                    return 1;
                }
                return 4;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new OptionTabAdapter(requireContext());
        // Forwards through the fragment's field at click time, so a listener set later is still
        // used.
        mAdapter.setOnOptionTabClickListener((tab, position) -> {
            if (mOnOptionTabClickListener != null) {
                mOnOptionTabClickListener.onOptionTabClick(tab, position);
            }
        });
        recyclerView.setAdapter(mAdapter);

        AppCompatEditText aetSearch = root.findViewById(R.id.aet_search);
        aetSearch.clearFocus();
        //  Updates the chat options for newly added keyword into the search box.
        RxViews.textChangeWatcher(aetSearch, 300, editable -> {
            // Both the watcher and the editor action run the same sequence. updateDataSource must
            // come first because setDataSource copies mDataSource as it stands, and resize then
            // gives the sheet full height.
            mKeywords = editable != null ? editable.toString().trim().toLowerCase() : "";

            updateDataSource();
            mAdapter.setDataSource(mDataSource);
            resize();
        });
        //  Updates the chat options for newly searched keyword.
        aetSearch.setOnEditorActionListener((textView, actionID, keyEvent) -> {
            // Any other editor action returns false so the platform keeps its default handling; a
            // search action or an Enter key event runs the filter and returns true to consume it.
            if (!(actionID == EditorInfo.IME_ACTION_SEARCH ||
                    (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                return false;
            }

            mKeywords = textView.getText() != null ? textView.getText().toString().trim().toLowerCase() : "";

            updateDataSource();
            mAdapter.setDataSource(mDataSource);
            resize();

            return true;
        });

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the grid with all categories, since mKeywords is still null here and
        // TextUtils.isEmpty treats null as empty.
        updateDataSource();
        mAdapter.setDataSource(mDataSource);
    }

    @Override
    public int getTheme() {
        return R.style.OptionTabDialogStyle;
    }

    private void updateDataSource() {
        mDataSource.clear();
        //  Filter the categories and tabs by keywords
        for (OptionTabCat cat : mCats) {
            // Matching ignores case because both the keywords and the names are lowercased.
            // Example: the keywords "pay" with a category "Billing" holding "Payment" and "Refund"
            // fail this check, the scan below finds "Payment", and the result is the Billing
            // header followed by Payment only. A category whose own name contained "pay" would
            // keep all its tabs.
            if (TextUtils.isEmpty(mKeywords) || cat.getCatName().toLowerCase().contains(mKeywords)) {
                //  if the category title contains keywords, then the entire category will be added
                mDataSource.add(new OptionTab(cat.getCatID(), cat.getCatName(), 2));
                mDataSource.addAll(cat.getTabList());
            } else {
                // Scans first, so a header is added only when at least one tab will follow it.
                boolean isIncluded = false;
                //  Check if a certain subcategory contains keywords, add it if it contains.
                for (OptionTab item : cat.getTabList()) {
                    if (TextUtils.isEmpty(mKeywords) || (item.getTabName().toLowerCase().contains(mKeywords))) {
                        isIncluded = true;
                        break;
                    }
                }
                if (isIncluded) {
                    mDataSource.add(new OptionTab(cat.getCatID(), cat.getCatName(), 2));
                    //  Add subcategories and questions that meet the criteria
                    for (OptionTab item : cat.getTabList()) {
                        if (TextUtils.isEmpty(mKeywords) || item.getTabName().toLowerCase().contains(mKeywords)) {
                            mDataSource.add(item);
                        }
                    }
                }
            }
        }
    }

    public void resize() {
        // Does nothing before the dialog exists.
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        if (dialog != null) {
            //  This is the View of the material design bottom sheet, whose ID is design_bottom_sheet.
            View bottomSheetView = dialog.findViewById(com.fenlavik.qaapp.R.id.design_bottom_sheet);
            if (bottomSheetView != null) {
                //  Stretch the sheet to full height
                bottomSheetView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                // Setting the params back on the view requests a new layout, which changing the
                // height field alone does not.
                bottomSheetView.setLayoutParams(bottomSheetView.getLayoutParams());
            }
            //  Expand the sheet
            BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    public void setOnOptionTabClickListener(OptionTabAdapter.IOnOptionTabClickListener listener) {
        mOnOptionTabClickListener = listener;
    }
}
