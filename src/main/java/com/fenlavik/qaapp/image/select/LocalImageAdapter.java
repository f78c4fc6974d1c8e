/*
 * Grid adapter for picking local images: each path from an internal list is shown in a four-column
 * grid of square cells, and selected cells are dimmed by a mask and numbered by selection order.
 * Selection is a second ordered list capped at a maximum; ticker taps add or remove paths, and
 * because removal shifts later numbers, every selected cell is re-bound after each change.
 * setDataSource replaces both lists, replaceItemPathOnEdit swaps a path in place, and
 * changeTickedImageState applies selection changes made elsewhere, while listeners hear of ticks
 * and image taps.
 */
package com.fenlavik.qaapp.image.select;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.image.glide.GlideEngine;
import com.fenlavik.qaapp.image.select.view.CircleTickerView;
import com.fenlavik.qaapp.utils.AnimationUtil;
import com.fenlavik.qaapp.utils.MeasureHelper;
import com.fenlavik.qaapp.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地相册图片适配器
 */

public class LocalImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Target alpha of the mask over selected cells.
	 */
	private static final float MASK_ALPHA = 0.6f;
	public static final int GRID_COLUMN_NUM = 4;

	private Context mContext;
	private List<String> mImagePaths = new ArrayList<>();
	/**
	 * Order matters: a path's index + 1 is the number drawn on its ticker.
	 */
	private List<String> mTickedImagePaths = new ArrayList<>();
	/**
	 * Checked when tapping the ticker to add a pick.
	 */
	private int mMaxTickedNumber;

	private int mGridMargin;
	private int mGridSize;
	private MeasureHelper mMeasureHelper;

	public LocalImageAdapter(Context context, int maxTickedNumber) {
		mMeasureHelper = MeasureHelper.getInstance();
		mContext = context;
		mMaxTickedNumber = maxTickedNumber;
		mGridMargin = context.getResources().getDimensionPixelSize(R.dimen.h_album_list_margin);
		// 计算图片宽度，列之间的间距为 mGridMargin
		mGridSize = (mMeasureHelper.getScreenWidth() - mGridMargin * (GRID_COLUMN_NUM - 1)) / GRID_COLUMN_NUM;
		// Ids come from getItemId, which hashes the path.
		setHasStableIds(true);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.holder_local_image, parent, false);
		return new LocalImageHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		LocalImageHolder holder = (LocalImageHolder) viewHolder;

		//设置image view gridSIze与grid margin
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.mImageRl.getLayoutParams();
		layoutParams.width = layoutParams.height = mGridSize;
		layoutParams.bottomMargin = mGridMargin;
		// Every column but the last gets a right margin, e.g. positions 0 to 2 do and 3 does not,
		// so four cells and three gaps fill the width; with screen 1080 and margin 8 each cell is
		// (1080 - 24) / 4 = 264 px.
		if (position % GRID_COLUMN_NUM < GRID_COLUMN_NUM - 1) {
			layoutParams.rightMargin = mGridMargin;
		} else {
			layoutParams.rightMargin = 0;
		}
		holder.mImageRl.setLayoutParams(layoutParams);

		// load image base on image and width open cache
		holder.cache("image", mImagePaths.get(position), image -> GlideEngine.loadLocalImage(holder.mImageIv, image));

		String path = mImagePaths.get(position);
		// index is captured at bind time; the click handler relies on the re-bind after each
		// change to keep it current.
		int index = mTickedImagePaths.indexOf(path);
		if (index > -1) {
			holder.mTickerVi.tickIndex(index + 1);
			AnimationUtil.fadeIn(holder.mMaskIv, MASK_ALPHA);
		} else {
			holder.mTickerVi.tickNone();
			AnimationUtil.fadeOut(holder.mMaskIv, MASK_ALPHA, View.GONE);
		}

		// 点击编号或未选，切换选中状态
		holder.mTickerVi.setOnClickListener(v -> {
			if (index > -1) {
				// Removal shifts the numbers of later picks, so the freed cell and every
				// still-ticked cell are re-bound.
				if (mTickedImagePaths.remove(path)) {
					notifyItemChanged(position);
					for (int i = 0; i < mImagePaths.size(); i++) {
						if (mTickedImagePaths.contains(mImagePaths.get(i))) {
							notifyItemChanged(i);
						}
					}
					if (mOnImageTickedListener != null) {
						mOnImageTickedListener.onTicked(false);
					}
				}

			} else {
				// New picks go to the end, so only ticked cells need re-binding, the new one
				// included.
				if (mTickedImagePaths.size() < mMaxTickedNumber) {
					if (mTickedImagePaths.add(path)) {
						for (int i = 0; i < mImagePaths.size(); i++) {
							if (mTickedImagePaths.contains(mImagePaths.get(i))) {
								notifyItemChanged(i);
							}
						}
						if (mOnImageTickedListener != null) {
							mOnImageTickedListener.onTicked(true);
						}
					}
				} else {
					// At the cap, the tap only shows a toast and the selection is left as is.
					ToastUtil.toastShortMessage("选择图片不得超过" + mMaxTickedNumber + "张");
				}
			}
		});

		// 点击图片，回调给监听者
		holder.mImageIv.setOnClickListener(view -> {
			if (mOnImageClickListener != null) {
				// The live lists are passed, not copies, so the listener sees and can change
				// adapter state.
				mOnImageClickListener.onClicked(mImagePaths, mTickedImagePaths, mMaxTickedNumber, position);
			}
		});
	}

	@Override
	public int getItemCount() {
		return mImagePaths.size();
	}

	@Override
	public long getItemId(int position) {
		// The stable id is the path's hash code, so two paths with equal hashes share an id.
		return mImagePaths.get(position).hashCode();
	}

	/**
	 * Copies both given lists into the adapter's own and redraws everything; the order of
	 * tickedImages becomes the numbering.
	 */
	public void setDataSource(List<String> localImages, List<String> tickedImages) {
		mImagePaths.clear();
		mImagePaths.addAll(localImages);

		mTickedImagePaths.clear();
		mTickedImagePaths.addAll(tickedImages);

		notifyDataSetChanged();
	}

	/**
	 * Only the first match in each list is replaced, so ticked order and numbering stay as they
	 * were, and just the grid cell is redrawn. An unknown oldPath changes nothing.
	 */
	public void replaceItemPathOnEdit(String oldPath, String newPath) {
		int index1 = -1;
		for (int i = 0; i < mImagePaths.size(); i++) {
			if (oldPath.equals(mImagePaths.get(i))) {
				index1 = i;
				mImagePaths.set(i, newPath);
				break;
			}
		}

		for (int i = 0; i < mTickedImagePaths.size(); i++) {
			if (oldPath.equals(mTickedImagePaths.get(i))) {
				mTickedImagePaths.set(i, newPath);
				break;
			}
		}

		if (index1 > -1) {
			notifyItemChanged(index1);
		}
	}

	/**
	 * Returns true only when the selection really changed; false if path is not in the grid or is
	 * already in the asked state. Unlike ticker taps, it checks no maximum and calls no listener.
	 */
	public boolean changeTickedImageState(String path, boolean isTicked) {
		int pathIndex = mImagePaths.indexOf(path);
		if (pathIndex == -1) {
			return false;
		}

		if (isTicked) {
			if (!mTickedImagePaths.contains(path)) {
				if (mTickedImagePaths.add(path)) {
					for (int i = 0; i < mImagePaths.size(); i++) {
						if (mTickedImagePaths.contains(mImagePaths.get(i))) {
							notifyItemChanged(i);
						}
					}
					return true;
				}
			}

		} else {
			if (mTickedImagePaths.remove(path)) {
				notifyItemChanged(pathIndex);
				for (int i = 0; i < mImagePaths.size(); i++) {
					if (mTickedImagePaths.contains(mImagePaths.get(i))) {
						notifyItemChanged(i);
					}
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the internal list itself, so changes by callers alter the selection without
	 * notifying the adapter.
	 */
	public List<String> getTickedImagePaths() {
		return mTickedImagePaths;
	}

	private IOnImageTickedListener mOnImageTickedListener;

	public void setOnImageTickedListener(IOnImageTickedListener onImageTickedListener) {
		mOnImageTickedListener = onImageTickedListener;
	}

	private IOnImageClickListener mOnImageClickListener;

	public void setOnImageClickListener(IOnImageClickListener onImageClickListener) {
		mOnImageClickListener = onImageClickListener;
	}

	/**
	 * Looks up the cell's views once at creation so binding does not search the layout again.
	 */
	private class LocalImageHolder extends AbstractCacheHolder {
		private RelativeLayout mImageRl;
		private ImageView mImageIv;
		private ImageView mMaskIv;
		private CircleTickerView mTickerVi;

		private LocalImageHolder(View itemView) {
			super(itemView);
			mImageRl = (RelativeLayout) itemView.findViewById(R.id.image_rl);
			mImageIv = (ImageView) itemView.findViewById(R.id.image_iv);
			mMaskIv = (ImageView) itemView.findViewById(R.id.mask_iv);
			mTickerVi = (CircleTickerView) itemView.findViewById(R.id.ticker_vi);
		}
	}

	/**
	 * Called after a ticker tap adds (true) or removes (false) a pick.
	 */
	public interface IOnImageTickedListener {
		/**
		 * 图片选中状态修改回调
		 *
		 * @param isTicked 已选中
		 */
		void onTicked(boolean isTicked);
	}

	public interface IOnImageClickListener {

		/**
		 * 点击图片点击时回调
		 *
		 * @param localImages    全部图片
		 * @param tickedImages   选中的图片
		 * @param maxTickedCount 最大选中数量
		 * @param adapterIndex   点击的适配器下标
		 */
		void onClicked(List<String> localImages, List<String> tickedImages, int maxTickedCount, int adapterIndex);
	}
}
