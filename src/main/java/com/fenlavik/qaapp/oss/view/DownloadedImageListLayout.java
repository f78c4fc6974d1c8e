/*
 * Lays out a grid of DownloadedImageLayout cells and starts each one downloading its image. layout
 * builds, trims or rebuilds rows so there are enough cells for the image and column counts, hides
 * spare cells and wires clicks. download then feeds the images to the first cells in order.
 * mRowSize and mDownloadedImageLayouts together record the grid built so far and carry it between
 * calls.
 */
package com.fenlavik.qaapp.oss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.fenlavik.qaapp.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadedImageListLayout extends LinearLayout {

    protected int mImageGap;
    protected int mColumnSize;
    protected List<String> mImages;
    protected LinearLayout mListLayout;
    protected int mRowSize;

    /**
     * All cells in row-major order, so a cell's index here matches the index of its image.
     */
    protected List<DownloadedImageLayout> mDownloadedImageLayouts = new ArrayList<>();

    public DownloadedImageListLayout(Context context) {
        super(context);
        init();
    }

    public DownloadedImageListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DownloadedImageListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.layout_list_image_download, this);

        mListLayout = (LinearLayout) findViewById(R.id.list_layout);

        mImageGap = getContext().getResources().getDimensionPixelOffset(R.dimen.h_custom_select_image_gap);
    }

    /**
     * Needs column above zero. layout makes or reuses the cells before image i goes to cell i, and
     * it turns on the progress overlay of each used cell.
     */
    public void download(List<String> images, int column) {
        mImages = images;
        mColumnSize = column;

        layout(mImages.size(), mColumnSize);

        for (int i = 0; i < images.size(); i++) {
            mDownloadedImageLayouts.get(i).layoutImage(images.get(i));
        }
    }

    public void layout(int imageSize, int columnSize) {
        // Ceiling of imageSize over columnSize: 5 images in 3 columns give 4 / 3 + 1 = 2 rows.
        // With no images this still yields one row, and the loop below hides all of its cells.
        int rowSize = (imageSize - 1) / columnSize + 1;

        // Rows built for a different column count are dropped and rebuilt below.
        if (mRowSize > 0 && mDownloadedImageLayouts.size() != mRowSize * columnSize) {
            mListLayout.removeViews(0, mRowSize);
            mDownloadedImageLayouts.clear();
            mRowSize = 0;
        }

        if (mRowSize > rowSize) {
            mListLayout.removeViews(rowSize, mRowSize - rowSize);

            int firstRemainImageIndex = (mRowSize - rowSize) * columnSize;

            mDownloadedImageLayouts.subList(mDownloadedImageLayouts.size() - firstRemainImageIndex, mDownloadedImageLayouts.size()).clear();
        } else if (mRowSize < rowSize) {
            // Adds only the missing rows after the ones kept, and every row after the first gets a
            // top gap.
            for (int i = mRowSize; i < rowSize; i++) {
                LinearLayout rowLayout = new LinearLayout(getContext());
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                if (i > 0) {
                    rowLayoutParams.topMargin = mImageGap;
                }
                rowLayout.setLayoutParams(rowLayoutParams);

                for (int k = 0; k < columnSize; k++) {
                    DownloadedImageLayout downloadedImageLayout = new DownloadedImageLayout(getContext());

                    // Width 0 with weight 1 gives each cell in a row an equal share of the width.
                    // Cells after the first get a left gap.
                    LinearLayout.LayoutParams downloadedImageLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                    if (k > 0) {
                        downloadedImageLayoutParams.leftMargin = mImageGap;
                    }

                    downloadedImageLayout.setLayoutParams(downloadedImageLayoutParams);
                    mDownloadedImageLayouts.add(downloadedImageLayout);
                    rowLayout.addView(downloadedImageLayout);
                }

                mListLayout.addView(rowLayout);
            }
        }

        for (int i = 0; i < mDownloadedImageLayouts.size(); i++) {
            final DownloadedImageLayout layout = mDownloadedImageLayouts.get(i);
            if (i < imageSize) {
                layout.setVisibility(VISIBLE);
                layout.useProgress();
                layout.setOnDownloadedImageClickListener(new DownloadedImageLayout.IOnDownloadedImageClickListener() {
                    @Override
                    public void onImageClick(String imagePath) {
                        if (mOnDownloadedImageListClickListener != null) {
                            // Looked up at click time, which gives the cell's position in the
                            // grid.
                            int index = mDownloadedImageLayouts.indexOf(layout);
                            mOnDownloadedImageListClickListener.onClick(imagePath, index);
                        }
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the spare cell's space, so the cells in a
                // part-filled last row keep the same width and the columns stay aligned.
                layout.setVisibility(INVISIBLE);
            }
        }

        // Stored last, because the rebuild and trim checks in the next call compare against this
        // count.
        mRowSize = rowSize;
    }

    protected IOnDownloadedImageListClickListener mOnDownloadedImageListClickListener;

    public void setOnDownloadedImageListClickListener(IOnDownloadedImageListClickListener listener) {
        mOnDownloadedImageListClickListener = listener;
    }

    public interface IOnDownloadedImageListClickListener {
        void onClick(String imagePath, int index);
    }
}
