/*
 * Shows experts as rows with one footer row after them, keyed by user id as stable ids. The caller
 * fills the list with setDataSource or adds a page with appendData; startLoad asks the load
 * handler for more and marks the adapter as loading until one of those calls arrives. The footer
 * is drawn from the loading and exhausted flags and the list size, and it is refreshed whenever
 * those change. The size listener hears about new sizes after appends, and after replacements only
 * when the caller says the size changed.
 */
package com.fenlavik.qaapp.chat.answer_expert.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.answer_expert.base.AnswerExpert;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.common.view.list.CommonFooterHolder;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;
import com.fenlavik.qaapp.utils.NumberCountUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per expert plus a trailing footer row, shown only while the list is non-empty.
 */
public class AnswerExpertAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The two values only need to differ; getItemViewType picks the footer by position alone.
     */
    protected static final int FOOTER_TYPE = 16;
    protected static final int ITEM_TYPE = 72;

    protected Context mContext;
    protected IActivity mActivity;
    protected List<AnswerExpert> mDataSource = new ArrayList<>();
    /**
     * mLoading is true from startLoad until setDataSource or appendData clears it; mExhausted is
     * set by the caller, or by startLoad when no handler is attached.
     */
    protected boolean mLoading;
    protected boolean mExhausted;
    protected boolean mEmptyFooted;

    private ILoadAnswerExpertHandler mLoadAnswerExpertHandler;
    private IOnAnswerExpertClickListener mOnAnswerExpertClickListener;
    private IOnAnswerExpertSizeChangedListener mOnAnswerExpertSizeChangedListener;

    public AnswerExpertAdapter(Context context) {
        mContext = context;
        // The context has to be an IActivity, otherwise this cast throws; face downloads go
        // through that activity.
        mActivity = (IActivity) context;
        // Stable ids depend on getItemId returning a distinct value per row, which is why
        // appendData drops experts already in the list.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FOOTER_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_common_footer, parent, false);
            return new CommonFooterHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.holder_answer_expert, parent, false);
            return new AnswerExpertHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommonFooterHolder) {
            CommonFooterHolder footerHolder = (CommonFooterHolder) holder;
            footerHolder.setEmptyFooted(mEmptyFooted);
            footerHolder.bind(mLoading, mExhausted, mDataSource.size());
            return;
        }

        if (holder instanceof AnswerExpertHolder) {
            AnswerExpertHolder expertHolder = (AnswerExpertHolder) holder;
            // Reached only for positions before the footer, so position is always a valid index
            // here.
            AnswerExpert expert = mDataSource.get(position);
            expertHolder.mRootLl.setTag(expert);
            // The listener is rebuilt on each bind and reports the expert together with the
            // position it was bound at.
            expertHolder.mRootLl.setOnClickListener(v -> {
                if (mOnAnswerExpertClickListener != null) {
                    mOnAnswerExpertClickListener.onAnswerExpertClick(expert, position);
                }
            });

            expertHolder.cache("face", expert.getFaceUrl(),
                    faceUrl -> new UserFaceDownloader(mActivity, faceUrl)
                            .applyImageIv(expertHolder.mFaceIv).run());
            expertHolder.mNameTv.setText(expert.getNickname());

            // 1 busy, 2 resting, otherwise idle, the same codes as the user's own status.
            if (expert.getCurrentStatus() == 1) {
                expertHolder.mStatusIv.setBackgroundResource(R.drawable.expert_busy);
            } else if (expert.getCurrentStatus() == 2) {
                expertHolder.mStatusIv.setBackgroundResource(R.drawable.expert_rest);
            } else {
                expertHolder.mStatusIv.setBackgroundResource(R.drawable.expert_idle);
            }
            expertHolder.mStatusTv.setText(expert.getCurrentStatusDesc());

            // School and major are joined when both are present: "A" and "B" give "A · B", only a
            // major "B" gives "B", and both empty hides the line.
            String school = expert.getSchool();
            if (!TextUtils.isEmpty(expert.getMajor())) {
                school = TextUtils.isEmpty(school) ? expert.getMajor() : school + " · " + expert.getMajor();
            }
            expertHolder.mSchoolTv.setText(school);
            expertHolder.mSchoolTv.setVisibility(TextUtils.isEmpty(school) ? View.GONE : View.VISIBLE);

            expertHolder.mTabsTv.setText(expert.getTabNames());
            expertHolder.mTabsTv.setVisibility(expert.getTabList().size() == 0 ? View.GONE : View.VISIBLE);

            expertHolder.mIntroTv.setText(expert.getIntroduction());
            expertHolder.mIntroTv.setVisibility(TextUtils.isEmpty(expert.getIntroduction()) ? View.GONE : View.VISIBLE);

            expertHolder.mFollowerTv.setText(NumberCountUtil.formatCount(expert.getFollowerCount()) + " 关注");
            expertHolder.mActiveTv.setText(expert.getLastActiveTime());
        }
    }

    @Override
    public int getItemCount() {
        // Three experts give 4 rows with the footer at position 3; an empty list gives 0, so no
        // footer is shown at all.
        return mDataSource != null && mDataSource.size() > 0 ? mDataSource.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row is always the footer, since getItemCount adds exactly one row after the
        // experts.
        if (position == getItemCount() - 1) {
            return FOOTER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    @Override
    public long getItemId(int position) {
        if (position == getItemCount() - 1) {
            // The footer has no user, so it gets the fixed id -1.
            return -1;
        }
        return mDataSource.get(position).getUserID();
    }

    public void startLoad() {
        // Does nothing while a load is pending or after the end is reached. Without a handler
        // there is nothing that could load more, so the list is marked exhausted at once and the
        // footer stops showing a loading state.
        if (!mLoading && !mExhausted) {
            if (mLoadAnswerExpertHandler != null) {
                mLoading = true;
                notifyItemChanged(getItemCount() - 1);
                mLoadAnswerExpertHandler.loadMore();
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

    public void setDataSource(List<AnswerExpert> data, boolean sizeChanged) {
        // Replacing the list also ends any pending load; the size listener is told only when the
        // caller passes sizeChanged.
        mLoading = false;
        mDataSource.clear();
        mDataSource.addAll(data);
        notifyDataSetChanged();
        if (sizeChanged && mOnAnswerExpertSizeChangedListener != null) {
            mOnAnswerExpertSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    public void appendData(List<AnswerExpert> data) {
        // An expert already shown is dropped from the page, so stable ids stay unique.
        for (int i = data.size() - 1; i >= 0; i--) {
            for (AnswerExpert old : mDataSource) {
                if (old.getUserID() == data.get(i).getUserID()) {
                    data.remove(i);
                    break;
                }
            }
        }
        int startPosition = mDataSource.size();
        mDataSource.addAll(data);
        mLoading = false;
        // When the list was empty, the footer row appears along with the page, so one more row is
        // inserted: 5 new experts into an empty list insert 6 rows at 0, while 5 after 10 existing
        // insert 5 at 10. If every expert was a duplicate, nothing is inserted.
        notifyItemRangeInserted(startPosition, data.size() + (startPosition == 0 && !data.isEmpty() ? 1 : 0));
        // Rebinds the footer so it shows the cleared loading state and the new size.
        notifyItemChanged(getItemCount() - 1);
        // Unlike setDataSource, appendData always tells the listener, even when every expert was
        // dropped and the size is unchanged.
        if (mOnAnswerExpertSizeChangedListener != null) {
            mOnAnswerExpertSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    public List<AnswerExpert> getDataSource() {
        return mDataSource;
    }

    public void setLoadAnswerExpertHandler(ILoadAnswerExpertHandler loadAnswerExpertHandler) {
        mLoadAnswerExpertHandler = loadAnswerExpertHandler;
    }

    public void setOnAnswerExpertClickListener(IOnAnswerExpertClickListener onAnswerExpertClickListener) {
        mOnAnswerExpertClickListener = onAnswerExpertClickListener;
    }

    public void setOnAnswerExpertSizeChangedListener(IOnAnswerExpertSizeChangedListener onAnswerExpertSizeChangedListener) {
        mOnAnswerExpertSizeChangedListener = onAnswerExpertSizeChangedListener;
    }

    public interface ILoadAnswerExpertHandler {
        void loadMore();
    }

    public interface IOnAnswerExpertClickListener {
        void onAnswerExpertClick(AnswerExpert expert, int position);
    }

    public interface IOnAnswerExpertSizeChangedListener {
        void onSizeChanged(int size);
    }

    /**
     * Holds the views of one expert row, looked up once when the holder is created so binding only
     * sets their content.
     */
    public static class AnswerExpertHolder extends AbstractCacheHolder {
        public LinearLayout mRootLl;
        public ImageView mFaceIv;
        public TextView mNameTv;
        public ImageView mStatusIv;
        public TextView mStatusTv;
        public TextView mSchoolTv;
        public TextView mTabsTv;
        public TextView mIntroTv;
        public TextView mFollowerTv;
        public TextView mActiveTv;

        public AnswerExpertHolder(View itemView) {
            super(itemView);
            mRootLl = itemView.findViewById(R.id.root_ll);
            mFaceIv = itemView.findViewById(R.id.face_iv);
            mNameTv = itemView.findViewById(R.id.name_tv);
            mStatusIv = itemView.findViewById(R.id.status_iv);
            mStatusTv = itemView.findViewById(R.id.status_tv);
            mSchoolTv = itemView.findViewById(R.id.school_tv);
            mTabsTv = itemView.findViewById(R.id.tabs_tv);
            mIntroTv = itemView.findViewById(R.id.intro_tv);
            mFollowerTv = itemView.findViewById(R.id.follower_tv);
            mActiveTv = itemView.findViewById(R.id.active_tv);
        }
    }
}
