/*
 * RecyclerView adapter that shows a list of videos, one ShortVideoLayout per holder, and pages in
 * more videos when the list is scrolled either way. Binding sets the size info, applies the video
 * and queues the cover load. Recycling clears the cover, and detaching stops playback. The two
 * scroll-load methods share one mLoading flag and call a registered handler. setDataSource,
 * appendData2Tail and appendData2Head clear that flag when results arrive, so only one load runs
 * at a time.
 */
package com.fenlavik.qaapp.video.play_list.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.image.glide.GlideEngine;
import com.fenlavik.qaapp.video.base.Video;

import java.util.ArrayList;
import java.util.List;

public class ShortVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context mContext;
	private ShortVideoLayout.IOnShortVideoClickListener mOnHDShortVideoClickListener;
	private List<Video> mDataSource = new ArrayList<>();
	private boolean mLoading;
	private boolean mDownExhausted;
	private boolean mUpExhausted;
	private IScrollDownVideoLoadHandler mScrollDownVideoLoadHandler;
	private IScrollUpVideoLoadHandler mScrollUpVideoLoadHandler;

	public ShortVideoAdapter(Context context,
	                         ShortVideoLayout.IOnShortVideoClickListener onHDShortVideoClickListener) {
		mContext = context;
		mOnHDShortVideoClickListener = onHDShortVideoClickListener;
		// Item ids come from getVideoID, so the append methods drop incoming videos whose id is
		// already in the list.
		setHasStableIds(true);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.holder_short_video, parent, false);
		return new ShortVideoHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		ShortVideoHolder holder = (ShortVideoHolder) viewHolder;
		Video video = mDataSource.get(position);
		holder.mRootLl.setTag(video);
		holder.mShortVideoLayout.setVideoSizeInfo(video.getWidth(), video.getHeight());
		// The cover load is posted to run after this bind returns, and a blank cover URL skips it.
		holder.mShortVideoLayout.post(() -> {
			if (!TextUtils.isEmpty(video.getCoverUrl())) {
				holder.cache("video_cover", video.getCoverUrl(), ov -> GlideEngine.loadVideoCover(holder.mShortVideoLayout.getCoverIv(), video.getCoverUrl()));
			}
		});
		holder.mShortVideoLayout.applyVideo(video, position);
		holder.mShortVideoLayout.setOnShortVideoClickListener(mOnHDShortVideoClickListener);
	}

	@Override
	public int getItemCount() {
		return (mDataSource == null || mDataSource.isEmpty() ? 0 : mDataSource.size());
	}

	@Override
	public long getItemId(int position) {
		// A position outside the list, or a null list, reports NO_ID rather than throwing.
		if (position < 0 || mDataSource == null || position >= mDataSource.size()) {
			return RecyclerView.NO_ID;
		}
		return mDataSource.get(position).getVideoID();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);

	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);
		ShortVideoHolder holder1 = (ShortVideoHolder) holder;
		// Clears the cover image of a holder that is about to be reused, so it does not keep the
		// previous video's cover.
		GlideEngine.clear(holder1.mShortVideoLayout.getCoverIv());
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		ShortVideoHolder targetHolder = (ShortVideoHolder) holder;
		// Stops playback once an item leaves the window, so off-screen items do not keep playing.
		targetHolder.mShortVideoLayout.stopForPlaying();
	}

	public void startScrollDownVideoLoad() {
		// Returns if any load is running, in either direction. mLoading is cleared only by
		// setDataSource or the append methods, so a failed load must still call one of them or no
		// later load will start.
		if (mLoading || mDownExhausted) {
			return;
		}
		if (mScrollDownVideoLoadHandler != null) {
			mLoading = true;
			mScrollDownVideoLoadHandler.loadMoreInScrollingDown();
		} else {
			// With no handler registered, this direction is marked exhausted and stays so until
			// setDownExhausted(false) is called.
			mDownExhausted = true;
		}
	}

	public void startScrollUpVideoLoad() {
		if (mLoading || mUpExhausted) {
			return;
		}
		if (mScrollUpVideoLoadHandler != null) {
			mLoading = true;
			mScrollUpVideoLoadHandler.loadMoreInScrollingUp();
		} else {
			mUpExhausted = true;
		}
	}

	public boolean isLoading() {
		return mLoading;
	}

	public void setDownExhausted(boolean value) {
		mDownExhausted = value;
	}

	public void setUpExhausted(boolean value) {
		mUpExhausted = value;
	}

	public void setDataSource(List<Video> videos) {
		mLoading = false;
		mDataSource.clear();
		mDataSource.addAll(videos);
		notifyDataSetChanged();
	}

	public void appendData2Tail(List<Video> videos) {
		// Runs backwards so that removing index i does not shift entries not yet checked. This
		// changes the caller's list. Example: existing ids {1,2} and incoming [2,3] leave [3],
		// which is inserted at position 2.
		for (int i = videos.size() - 1; i >= 0; --i) {
			Video video = videos.get(i);
			for (Video other : mDataSource) {
				if (other.getVideoID() == video.getVideoID()) {
					videos.remove(i);
					break;
				}
			}
		}
		int pos = mDataSource.size();
		mDataSource.addAll(pos, videos);
		mLoading = false;
		// Uses the size taken before the add, which getPositionFromIndex returns unchanged, as the
		// first inserted position.
		notifyItemRangeInserted(getPositionFromIndex(pos), videos.size());
	}

	public void appendData2Head(final List<Video> videos) {
		for (int i = videos.size() - 1; i >= 0; --i) {
			Video video = videos.get(i);
			for (Video other : mDataSource) {
				if (other.getVideoID() == video.getVideoID()) {
					videos.remove(i);
					break;
				}
			}
		}
		// Inserting at index 0 shifts every existing position up by the number of videos added.
		mDataSource.addAll(0, videos);
		mLoading = false;
		notifyItemRangeInserted(0, videos.size());
	}

	public List<Video> getDataSource() {
		return mDataSource;
	}

	public void setScrollDownVideoLoadHandler(IScrollDownVideoLoadHandler handler) {
		mScrollDownVideoLoadHandler = handler;
	}

	public void setScrollUpVideoLoadHandler(IScrollUpVideoLoadHandler handler) {
		mScrollUpVideoLoadHandler = handler;
	}

	public int getPositionFromIndex(int index) {
		return index;
	}

	public static class ShortVideoHolder extends AbstractCacheHolder {

		public LinearLayout         mRootLl;
		public ShortVideoLayout mShortVideoLayout;

		public ShortVideoHolder(final View view) {
			super(view);
			mRootLl = view.findViewById(R.id.root_ll);
			mShortVideoLayout = view.findViewById(R.id.short_video_layout);
		}
	}

	public interface IScrollDownVideoLoadHandler {
		void loadMoreInScrollingDown();
	}

	public interface IScrollUpVideoLoadHandler {
		void loadMoreInScrollingUp();
	}

}
