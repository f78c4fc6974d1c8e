/*
 * Shows the columns handed to the constructor as a four-wide grid inside a bottom sheet that opens
 * fully expanded. A tap on a cell goes from the adapter's listener to the fragment's listener and
 * from there to the caller. The adapter copies the list when the view is created, so changes the
 * caller makes to its list after that do not appear in an open sheet.
 */
package com.fenlavik.qaapp.chat.article_group.column;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fenlavik.qaapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet listing the post columns as a grid; a tap reports the column to the listener, which
 * decides whether to close the sheet.
 */
public class OptionColumnsBottomFragment extends BottomSheetDialogFragment {

    /**
     * The caller's list, kept by reference until onCreateView copies it into the adapter; null for
     * a sheet built with the no-argument constructor.
     */
    private List<Column> mColumns;
    private IOnOptionColumnClickListener mOnOptionColumnClickListener;

    /**
     * Used when the platform recreates the sheet. The columns are kept by reference and not saved
     * in a Bundle, so a recreated sheet shows no columns.
     */
    public OptionColumnsBottomFragment() {
    }

    public OptionColumnsBottomFragment(List<Column> columns) {
        mColumns = columns;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog can return null, and in that case nothing is expanded. STATE_EXPANDED opens
        // the sheet at full height rather than at its peek height.
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        if (dialog != null) {
            BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_option_columns_bottom, container, false);

        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        // Four columns per row, so six columns, for example, fill one row and half of a second.
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 4));
        ColumnAdapter adapter = new ColumnAdapter(requireContext(), mColumns);
        // The listener is looked up at tap time, so one set after show() is still used.
        adapter.setOnOptionColumnClickListener((column, position) -> {
            if (mOnOptionColumnClickListener != null) {
                mOnOptionColumnClickListener.onOptionColumnClick(column, position);
            }
        });
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public int getTheme() {
        return R.style.OptionTabDialogStyle;
    }

    public void setOnOptionColumnClickListener(IOnOptionColumnClickListener listener) {
        mOnOptionColumnClickListener = listener;
    }

    public interface IOnOptionColumnClickListener {
        void onOptionColumnClick(Column column, int position);
    }

    /**
     * One cell per column, drawn like an option tab.
     */
    public static class ColumnAdapter extends RecyclerView.Adapter<ColumnAdapter.ColumnHolder> {
        private Context mContext;
        /**
         * The adapter's own copy of the columns; a null list gives an empty grid instead of
         * failing.
         */
        private List<Column> mDataSource = new ArrayList<>();
        private IOnOptionColumnClickListener mListener;

        public ColumnAdapter(Context context, List<Column> columns) {
            mContext = context;
            if (columns != null) {
                mDataSource.addAll(columns);
            }
        }

        @NonNull
        @Override
        public ColumnHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Reuses the option tab cell layout, so ColumnHolder depends on that layout's root_rl
            // and tab_tv ids.
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_option_tab, parent, false);
            return new ColumnHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ColumnHolder holder, int position) {
            Column column = mDataSource.get(position);
            holder.mTabTv.setText(column.getColumnName());
            // Every cell gets the same text colour and background, so nothing marks a column as
            // chosen.
            holder.mTabTv.setTextColor(mContext.getResources().getColor(R.color.dark_text));
            holder.mRootRl.setBackgroundResource(R.drawable.bg_cell_main_option_tag);
            // The handler captures the position at bind time. That stays correct because
            // mDataSource is filled only in the constructor and never changes afterwards.
            holder.mRootRl.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onOptionColumnClick(column, position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataSource.size();
        }

        public void setOnOptionColumnClickListener(IOnOptionColumnClickListener listener) {
            mListener = listener;
        }

        public static class ColumnHolder extends RecyclerView.ViewHolder {
            public RelativeLayout mRootRl;
            public TextView mTabTv;

            public ColumnHolder(View itemView) {
                super(itemView);
                mRootRl = itemView.findViewById(R.id.root_rl);
                mTabTv = itemView.findViewById(R.id.tab_tv);
            }
        }
    }
}
