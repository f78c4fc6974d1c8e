/*
 * Shows a list of Speaker rows in a RecyclerView, followed by one footer row that renders loading
 * and exhausted state; the footer exists only while the list is non-empty. A row shows a letter
 * header when its first letter differs from the row above, so callers are expected to supply the
 * list already sorted by Speaker.compareTo. Paging works in steps: startLoad sets mLoading and
 * calls ILoadSpeakerHandler.loadMore, and the handler later delivers results through appendData or
 * setDataSource, which clear mLoading. Every mutation notifies ranges that include the footer and
 * reports the new size to the size listener.
 */
package com.fenlavik.qaapp.chat.article_group.speaker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.common.view.list.CommonFooterHolder;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;

import java.util.ArrayList;
import java.util.List;

public class SpeakerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * onCreateViewHolder treats any type other than FOOTER_TYPE as a speaker row.
     */
    public static final int ITEM_TYPE = 72;
    public static final int FOOTER_TYPE = 16;
    protected Context mContext;
    protected IActivity mActivity;
    protected RecyclerView mRecyclerView;
    protected IOnSpeakerSizeChangedListener mOnSpeakerSizeChangedListener;
    /**
     * List index and adapter position coincide, and the footer sits at position
     * mDataSource.size().
     */
    protected List<Speaker> mDataSource = new ArrayList<>();
    protected boolean mLoading;
    protected boolean mExhausted;
    protected boolean mEmptyFooted;
    private IOnSpeakerClickListener mOnSpeakerClickListener;
    private ILoadSpeakerHandler mLoadSpeakerHandler;

    /**
     * The cast throws if the context does not implement IActivity. Stable ids rely on getItemId,
     * which returns speaker ids for rows and -1 for the footer.
     */
    public SpeakerAdapter(Context context) {
        mContext = context;
        mActivity = (IActivity) context;
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FOOTER_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_common_footer, parent, false);
            return new CommonFooterHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_speaker, parent, false);
            return new SpeakerHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommonFooterHolder) {
            CommonFooterHolder footerHolder = (CommonFooterHolder) holder;
            footerHolder.setEmptyFooted(mEmptyFooted);
            // The footer receives the current size along with the loading and exhausted flags.
            footerHolder.bind(mLoading, mExhausted, mDataSource.size());
            return;
        }

        if (holder instanceof SpeakerHolder) {
            SpeakerHolder speakerHolder = (SpeakerHolder) holder;
            Speaker speaker = mDataSource.get(position);
            speakerHolder.mRootLl.setTag(speaker);
            // The click reports the position captured at bind time, which is why the insert and
            // remove methods rebind the rows that follow.
            speakerHolder.mRootLl.setOnClickListener(v -> {
                if (mOnSpeakerClickListener != null) {
                    mOnSpeakerClickListener.onRootClick(speaker, position);
                }
            });

            // A header is shown on the first row and wherever the letter changes. For letters A,
            // A, B, headers appear at positions 0 and 2.
            boolean showTitle = false;
            if (position == 0) {
                showTitle = true;
            } else {
                Speaker preStudent = mDataSource.get(position - 1);
                if (!speaker.getFirstLetter().equals(preStudent.getFirstLetter())) {
                    showTitle = true;
                }
            }
            if (showTitle) {
                speakerHolder.mTitleTv.setText(speaker.getFirstLetter());
                speakerHolder.mTitleTv.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lpParam = (LinearLayout.LayoutParams) speakerHolder.mTitleTv.getLayoutParams();
                // The topmost header gets no top margin, and later headers are spaced by a
                // dimension resource to separate the groups.
                if (position == 0) {
                    lpParam.topMargin = 0;
                } else {
                    lpParam.topMargin = mActivity.getResources().getDimensionPixelOffset(R.dimen.h_holder_student_padding_ver);
                }
                speakerHolder.mTitleTv.setLayoutParams(lpParam);
            } else {
                speakerHolder.mTitleTv.setVisibility(View.GONE);
            }
            // Passes the face URL under the key "face" together with a loader that runs a
            // UserFaceDownloader into mFaceIv.
            speakerHolder.cache("face", speaker.getFaceUrl(),
                    faceUrl -> new UserFaceDownloader(mActivity, faceUrl).
                            applyImageIv(speakerHolder.mFaceIv).run());

            speakerHolder.mNameTv.setText(speaker.getNickname());
            return;
        }
    }

    @Override
    public int getItemCount() {
        // Three speakers give 4 items (3 rows plus the footer), and an empty list gives 0, so no
        // footer is shown.
        return mDataSource != null &&
                mDataSource.size() > 0 ? mDataSource.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return FOOTER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    /**
     * Footer gets -1; rows use speakerID.
     */
    @Override
    public long getItemId(int position) {
        if (position == getItemCount() - 1) {
            return -1;
        } else {
            return mDataSource.get(position).getSpeakerID();
        }
    }

    /**
     * Identity mapping, and every index-to-position conversion in this class goes through this one
     * method.
     */
    public int getPositionFromIndex(int index) {
        return index;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * At most one request runs at a time, and none after exhaustion. Without a handler the list is
     * marked exhausted instead. Either way the footer is rebound to show the new state.
     */
    public void startLoad() {
        if (!mLoading && !mExhausted) {
            if (mLoadSpeakerHandler != null) {
                mLoading = true;
                notifyItemChanged(getItemCount() - 1);
                mLoadSpeakerHandler.loadMore();
            } else {
                mExhausted = true;
                notifyItemChanged(getItemCount() - 1);
            }
        }
    }

    public void setEmptyFooted(boolean emptyFooted) {
        mEmptyFooted = emptyFooted;
    }

    public boolean isExhausted() {
        return mExhausted;
    }

    public void setExhausted(boolean exhausted) {
        mExhausted = exhausted;
    }

    /**
     * Replaces the whole list and ends loading. The size listener is called only when sizeChanged
     * is true.
     */
    public void setDataSource(List<Speaker> dataSources, boolean sizeChanged) {
        mLoading = false;
        mDataSource.clear();
        mDataSource.addAll(dataSources);
        notifyDataSetChanged();
        if (sizeChanged) {
            if (mOnSpeakerSizeChangedListener != null) {
                mOnSpeakerSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        }
    }

    /**
     * The caller's list is modified: entries whose id already exists are removed from it. The loop
     * runs backwards so that removing index i does not shift entries not yet checked.
     */
    public void appendData(List<Speaker> speakers) {
        //排除id相同的对象
        for (int i = speakers.size() - 1; i >= 0; i--) {
            Speaker newOne = speakers.get(i);
            for (Speaker oldOne : mDataSource) {
                if (oldOne.getSpeakerID() == newOne.getSpeakerID()) {
                    speakers.remove(i);
                    break;
                }
            }
        }
        int startIndex = mDataSource.size();
        mDataSource.addAll(startIndex, speakers);
        mLoading = false;
        int startPos = getPositionFromIndex(startIndex);
        // When the list was empty, the footer appears as well, so one extra item is inserted. For
        // example, 0 existing plus 3 new inserts 4 at position 0, while 5 existing plus 3 new
        // inserts 3 at position 5.
        notifyItemRangeInserted(startPos, startIndex == 0 && speakers.size() > 0 ? speakers.size() + 1 : speakers.size());
        // Rebinds from the first new row through the footer so header visibility and footer state
        // are recomputed.
        notifyItemRangeChanged(startPos, getItemCount() - startIndex);
        notifyItemChanged(getItemCount() - 1);

        if (mOnSpeakerSizeChangedListener != null) {
            mOnSpeakerSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * Does nothing if the id is already present. Inserting into an empty list also adds the
     * footer, hence 2. Every row is rebound because the old first row may lose its header.
     * mRecyclerView must already be attached, or the scroll call fails.
     */
    public void insertItem(Speaker speaker) { // 插入到首个
        for (Speaker one : mDataSource) {
            if (one.getSpeakerID() == speaker.getSpeakerID()) {
                return;
            }
        }

        mDataSource.add(0, speaker);
        int startPos = getPositionFromIndex(0);
        notifyItemRangeInserted(startPos, mDataSource.size() == 1 ? 2 : 1);
        notifyItemRangeChanged(startPos, mDataSource.size());

        mRecyclerView.scrollToPosition(startPos);

        if (mOnSpeakerSizeChangedListener != null) {
            mOnSpeakerSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * Unlike the single-argument overload, this one has no duplicate-id check.
     */
    public void insertItem(Speaker speaker, boolean isFromTop) {
        if (isFromTop) {
            mDataSource.add(0, speaker);
            int startPos = getPositionFromIndex(0);
            notifyItemRangeInserted(startPos, mDataSource.size() == 1 ? 2 : 1);
            notifyItemRangeChanged(startPos, mDataSource.size());

            mRecyclerView.scrollToPosition(startPos);

            if (mOnSpeakerSizeChangedListener != null) {
                mOnSpeakerSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        } else {
            mDataSource.add(speaker);
            int startPos = getPositionFromIndex(mDataSource.size() - 1);
            notifyItemRangeInserted(startPos, mDataSource.size() == 1 ? 2 : 1);
            // Rebinds the new row and the footer that follows it.
            notifyItemRangeChanged(startPos, 2);

            // Scrolls to the footer position just below the new row.
            mRecyclerView.scrollToPosition(startPos + 1);

            if (mOnSpeakerSizeChangedListener != null) {
                mOnSpeakerSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        }
    }

    public void updateItem(int index) {
        notifyItemChanged(getPositionFromIndex(index));
    }


    /**
     * Only the first row with a matching id is removed. When that empties the list, the footer
     * goes too, hence 2. The rows after it are rebound so the next row can regain its header.
     */
    public void removeItem(long speakerID) {
        for (int i = 0; i < mDataSource.size(); i++) {
            if (mDataSource.get(i).getSpeakerID() == speakerID) {
                mDataSource.remove(i);
                int startPos = getPositionFromIndex(i);
                notifyItemRangeRemoved(startPos, mDataSource.isEmpty() ? 2 : 1);
                notifyItemRangeChanged(startPos, mDataSource.size() - i);

                if (mOnSpeakerSizeChangedListener != null) {
                    mOnSpeakerSizeChangedListener.onSizeChanged(mDataSource.size());
                }
                break;
            }
        }
    }

    /**
     * Returns the live list, so changes made through it skip all notifications.
     */
    public List<Speaker> getDataSource() {
        return mDataSource;
    }

    public void setOnSpeakerSizeChangedListener(IOnSpeakerSizeChangedListener onSpeakerSizeChangedListener) {
        mOnSpeakerSizeChangedListener = onSpeakerSizeChangedListener;
    }

    public void setLoadSpeakerHandler(ILoadSpeakerHandler loadSpeakerHandler) {
        mLoadSpeakerHandler = loadSpeakerHandler;
    }

    public void setOnSpeakerClickListener(IOnSpeakerClickListener listener) {
        mOnSpeakerClickListener = listener;
    }

    public interface IOnSpeakerSizeChangedListener {
        void onSizeChanged(int size);
    }

    public interface ILoadSpeakerHandler {
        void loadMore();
    }

    public interface IOnSpeakerClickListener {
        void onRootClick(Speaker student, int position);
    }

    /**
     * View references are looked up once, when the holder is created, and reused on every bind.
     */
    public static class SpeakerHolder extends AbstractCacheHolder {
        public LinearLayout mRootLl;
        public TextView mTitleTv;
        public ImageView mFaceIv;
        public TextView mNameTv;

        public SpeakerHolder(View itemView) {
            super(itemView);
            mRootLl = itemView.findViewById(R.id.root_ll);
            mTitleTv = itemView.findViewById(R.id.title_tv);
            mFaceIv = itemView.findViewById(R.id.face_iv);
            mNameTv = itemView.findViewById(R.id.name_tv);
        }
    }
}
