/*
 * Lays out SelectSquareImageLayout cells in rows of mColumnSize and keeps them in step with
 * mSelectedImagePaths: cells 0 to n-1 show the n selected images, cell n is ready while n is below
 * the limit, and any later cells are awaiting. limit must be called first, because it sets the
 * maximum and builds the first row; until then the cell list is empty. Three entry points change
 * the grid: onImagesChanged takes a whole new list, while onImageAdded and onImageRemoved (also
 * fired by a cell's remove button) change one image. Each of them adds or drops rows as the count
 * changes. Tapping a filled cell opens PreviewAlbumActivity for a result.
 */
package com.fenlavik.qaapp.image.select.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.image.select.PreviewAlbumActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectSquareImageListLayout extends LinearLayout {

    /**
     * Cells in row-major order across all rows, so cell i displays mSelectedImagePaths.get(i).
     */
    private List<SelectSquareImageLayout> mSelectSquareImageLayouts = new ArrayList<>();
    /**
     * getSelectedImagePaths returns this list itself. preview casts it to ArrayList, which holds
     * because it is created as one here.
     */
    private List<String> mSelectedImagePaths = new ArrayList<>();

    private LinearLayout mListLayout;

    private int mColumnSize = 3;
    /**
     * Number of rows currently in mListLayout. It always equals the cell count divided by
     * mColumnSize.
     */
    private int mRowSize = 0;
    /**
     * -1 until limit is called.
     */
    private int mMaxSelectedImageNumber = -1;
    private int mImageGap;

    private IOnListImageRemovedListener mOnListImageRemovedListener;

    public interface IOnListImageRemovedListener {
        void onImageRemoved();
    }

    public SelectSquareImageListLayout(Context context) {
        super(context);
        init();
    }

    public SelectSquareImageListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectSquareImageListLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_square_image_select_list, this);
        mListLayout = findViewById(R.id.list_layout);
        mImageGap = getContext().getResources().getDimensionPixelOffset(R.dimen.h_custom_select_image_gap);
    }

    /**
     * Discards every row and path, then builds one row whose first cell is ready and whose other
     * cells are awaiting.
     */
    public void limit(int maxSelectedImageNumber) {
        mMaxSelectedImageNumber = maxSelectedImageNumber;
        mSelectSquareImageLayouts.clear();
        mSelectedImagePaths.clear();
        mListLayout.removeAllViews();
        mRowSize = 0;
        addRow();
        mSelectSquareImageLayouts.get(0).setReady();
    }

    private void addRow() {
        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(HORIZONTAL);
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Only rows after the first get a top gap. Likewise, only cells after the first in a row
        // get a left gap.
        if (mRowSize > 0) {
            rowParams.topMargin = mImageGap;
        }
        rowLayout.setLayoutParams(rowParams);

        for (int i = 0; i < mColumnSize; i++) {
            SelectSquareImageLayout squareImageLayout = new SelectSquareImageLayout(getContext());
            // A width of 0 with weight 1 splits the row width equally among the cells.
            LayoutParams imageParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
            if (i > 0) {
                imageParams.leftMargin = mImageGap;
            }
            squareImageLayout.setLayoutParams(imageParams);
            squareImageLayout.setOnImageClickedListener(() -> {
                // The position is looked up on every tap instead of using i, because i is only the
                // column within this row. Only cells holding an image open the preview.
                int index = mSelectSquareImageLayouts.indexOf(squareImageLayout);
                if (index < mSelectedImagePaths.size()) {
                    preview(index);
                }
            });
            squareImageLayout.setOnImageRemovedListener(() -> {
                int index = mSelectSquareImageLayouts.indexOf(squareImageLayout);
                onImageRemoved(index);
            });
            squareImageLayout.setAwaiting();
            mSelectSquareImageLayouts.add(squareImageLayout);
            rowLayout.addView(squareImageLayout);
        }
        mListLayout.addView(rowLayout);
        mRowSize++;
    }

    public void onImagesChanged(List<String> imagePaths) {
        int originalSize = mSelectedImagePaths.size();
        int newSize = imagePaths.size();
        int minSize = Math.min(originalSize, newSize);
        // Over the shared prefix, only cells whose path differs by equals are reloaded.
        for (int i = 0; i < minSize; i++) {
            if (!mSelectedImagePaths.get(i).equals(imagePaths.get(i))) {
                mSelectSquareImageLayouts.get(i).setImage(imagePaths.get(i));
            }
        }

        // Cells needed: the images, plus one ready cell while below the limit. With a limit of 9,
        // 4 images need 5 cells and 9 images need 9.
        int necessarySize = newSize < mMaxSelectedImageNumber ? newSize + 1 : newSize;
        if (originalSize > newSize) {
            // Drops trailing rows while the rows before them still cover the need. With 3 columns,
            // a limit of 9, and 5 images shrinking to 2: 3 cells are needed and there are 2 rows;
            // (2-1)*3 = 3 >= 3 removes one row, then 0 >= 3 stops.
            while ((mRowSize - 1) * mColumnSize >= necessarySize) {
                mListLayout.removeViewAt(mRowSize - 1);
                for (int i = 0; i < mColumnSize; i++) {
                    mSelectSquareImageLayouts.remove(mSelectSquareImageLayouts.size() - 1);
                }
                mRowSize--;
            }
            // Cell minSize, which here equals the new count, becomes the ready cell. The cells
            // after it are reset so no stale images remain.
            mSelectSquareImageLayouts.get(minSize).setReady();

            for (int i = minSize + 1; i < mSelectSquareImageLayouts.size(); i++) {
                mSelectSquareImageLayouts.get(i).setAwaiting();
            }
        } else if (originalSize < newSize) {
            // With 3 columns, a limit of 9, and 0 images growing to 4: 5 cells are needed, 1 row
            // gives 3 < 5, so one row is added to make 6. Cells 0 to 3 get images and cell 4 is
            // ready.
            while (mRowSize * mColumnSize < necessarySize) {
                addRow();
            }
            for (int i = originalSize; i < newSize; i++) {
                mSelectSquareImageLayouts.get(i).setImage(imagePaths.get(i));
            }
            if (newSize < mMaxSelectedImageNumber) {
                mSelectSquareImageLayouts.get(newSize).setReady();
            }
        }
        // The paths are copied in, so later changes to the caller's list do not reach this grid.
        mSelectedImagePaths.clear();
        mSelectedImagePaths.addAll(imagePaths);
    }

    /**
     * Shifts every later image one cell left by reloading each cell with the next path. The old
     * last filled cell becomes ready, and the old ready cell, if any, becomes awaiting. At most
     * one trailing row is dropped per call. With 3 columns and 3 images in 2 rows, removing one
     * leaves 2 images; 2+1 <= 3 drops the second row.
     */
    public void onImageRemoved(int index) {
        int originalSize = mSelectedImagePaths.size();
        for (int i = index; i < originalSize - 1; i++) {
            mSelectSquareImageLayouts.get(i).setImage(mSelectedImagePaths.get(i + 1));
        }
        mSelectSquareImageLayouts.get(originalSize - 1).setReady();
        if (originalSize < mSelectSquareImageLayouts.size()) {
            mSelectSquareImageLayouts.get(originalSize).setAwaiting();
        }
        // The path is removed only after the loop, because the loop reads the old positions i+1.
        mSelectedImagePaths.remove(index);
        if (mSelectedImagePaths.size() + 1 <= (mRowSize - 1) * mColumnSize) {
            mListLayout.removeViewAt(mRowSize - 1);
            for (int i = 0; i < mColumnSize; i++) {
                mSelectSquareImageLayouts.remove(mSelectSquareImageLayouts.size() - 1);
            }
            mRowSize--;
        }
        // The listener hears about the removal after the grid and the list are updated, whether a
        // remove button or a direct call started it.
        if (null != mOnListImageRemovedListener) {
            mOnListImageRemovedListener.onImageRemoved();
        }
    }

    public void onImageAdded(String path) {
        // The cell at the current count must exist, because it is the ready cell the grid keeps.
        int index = mSelectedImagePaths.size();
        mSelectSquareImageLayouts.get(index).setImage(path);
        mSelectedImagePaths.add(path);
        // With 3 columns and a limit of 9, adding the 3rd image needs 4 cells, so a row is added
        // and cell 3 becomes ready. Adding the 9th needs exactly the 9 cells already present.
        int necessarySize = index + 1 < mMaxSelectedImageNumber ? index + 2 : index + 1;
        if (necessarySize > mRowSize * mColumnSize) {
            addRow();
        }
        // No ready cell is set once the limit is reached.
        if (index + 1 < necessarySize) {
            mSelectSquareImageLayouts.get(index + 1).setReady();
        }
    }

    public List<String> getSelectedImagePaths() {
        return mSelectedImagePaths;
    }

    /**
     * Sends the same selected list as both the full list and the ticked list, with the tapped
     * index as the start position. The intent is built with the application instance and launched
     * through the hosting activity, which must be an IActivity.
     */
    private void preview(int index) {
        Intent intent = new Intent(IApplication.getInstance(), PreviewAlbumActivity.class);
        intent.putExtra("image_path_list", (ArrayList<String>) mSelectedImagePaths);
        intent.putExtra("ticked_image_path_list", (ArrayList<String>) mSelectedImagePaths);
        intent.putExtra("album_preview_mode", 5);
        intent.putExtra("album_action", 58);
        intent.putExtra("max_image_number", mMaxSelectedImageNumber);
        intent.putExtra("current_image_index", index);
        ((IActivity) getContext()).startActivityForResult(intent, 2);
    }

    public void setOnListImageRemovedListener(IOnListImageRemovedListener listener) {
        mOnListImageRemovedListener = listener;
    }


}
