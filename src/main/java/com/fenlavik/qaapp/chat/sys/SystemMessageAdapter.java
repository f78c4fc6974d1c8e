/*
 * Shows system messages in a RecyclerView, with one extra footer row after the messages that
 * reflects the paging state. setDataSource and appendData fill the backing list. getItemCount then
 * reports one row per message plus the footer, and onBindViewHolder draws each row. startLoad sets
 * mLoading, redraws the footer and asks the load handler for more. mLoading stays set until
 * setDataSource or appendData clears it. Taps on a sender face or on a highlighted span in the
 * detail text go to the click listener, along with the message and its adapter position.
 */
package com.fenlavik.qaapp.chat.sys;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.common.view.list.CommonFooterHolder;
import com.fenlavik.qaapp.oss.download.impl.SystemMessageImageDownloader;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected boolean mEmptyFooted;//展示空footer
    protected boolean mExhausted;//分页结束
    protected boolean mLoading;//加载中
    /**
     * The two view-type codes only need to differ: onCreateViewHolder tests for FOOTER_TYPE alone,
     * so any other value builds a message holder.
     */
    protected static final int FOOTER_TYPE = 16;
    protected static final int ITEM_TYPE = 72;
    protected IOnSystemMessageDataSizeChangedListener mOnSystemMessageDataSizeChangedListener;
    private ILoadSystemMessageHandler mLoadSystemMessageHandler;
    private IOnSystemMessageClickListener mOnSystemMessageClickListener;
    protected RecyclerView mRecyclerView;

    /**
     * Never reassigned, only cleared and refilled; getDataSource hands out this same list.
     */
    protected List<SystemMessage> mDataSource = new ArrayList<>();
    protected Context mContext;
    protected IActivity mActivity;

    /**
     * The context must implement IActivity or the cast throws ClassCastException. Stable ids make
     * getItemId the row identity, so message IDs must be unique.
     */
    public SystemMessageAdapter(Context context) {
        mContext = context;
        mActivity = (IActivity) context;
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FOOTER_TYPE) {
            View root = LayoutInflater.from(mContext).inflate(R.layout.holder_common_footer, parent, false);
            return new CommonFooterHolder(root);
        } else {
            View root = LayoutInflater.from(mContext).inflate(R.layout.holder_system_message, parent, false);
            return new SystemMessageHolder(root);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer gets the empty-footer flag, both paging flags and the message count, so it
        // can pick what to show.
        if (holder instanceof CommonFooterHolder) {
            CommonFooterHolder commonFooterHolder = (CommonFooterHolder) holder;
            commonFooterHolder.setEmptyFooted(mEmptyFooted);
            commonFooterHolder.bind(mLoading, mExhausted, mDataSource.size());
        } else if (holder instanceof SystemMessageHolder) {
            SystemMessageHolder systemMessageHolder = (SystemMessageHolder) holder;
            // Because the footer is always the last row, every earlier position is a direct index
            // into mDataSource.
            SystemMessage message = mDataSource.get(position);
            systemMessageHolder.mRootLl.setTag(message);
            // The lambda keeps the message and position from this bind; a tap reports those values
            // until the row is bound again.
            systemMessageHolder.mFaceIv.setOnClickListener(v->{
                if (mOnSystemMessageClickListener != null){
                    mOnSystemMessageClickListener.onUserClick(message,position);
                }
            });
            // Conversation type 101 shows the sender face in place of the title; every other type
            // shows the title and hides the face.
            if (message.getConversationType() == 101){
                systemMessageHolder.mTitleTv.setVisibility(View.GONE);
                systemMessageHolder.mFaceIv.setVisibility(View.VISIBLE);
                systemMessageHolder.cache("image", message.getFaceUrl(), (key)->
                        new UserFaceDownloader(mActivity, key)
                                .applyImageIv(systemMessageHolder.mFaceIv)
                                .run());
            }else{
                systemMessageHolder.mTitleTv.setText(message.getTitle());
                systemMessageHolder.mTitleTv.setVisibility(View.VISIBLE);
                systemMessageHolder.mFaceIv.setVisibility(View.GONE);
            }
            systemMessageHolder.mTitleTv.setText(message.getTitle());
            systemMessageHolder.mTimeTv.setText(message.getSendTime());
            // getRefExtras must not return null, since size() is called on it directly.
            List<SystemMessageRef> refList = message.getRefExtras();
            if (refList.size() == 0){//没有高亮
                systemMessageHolder.mDetailTv.setText(message.getDetail());
            }else{
                SpannableString spannableString = new SpannableString(message.getDetail());
                for(SystemMessageRef ref : refList){//遍历找到所有高亮内容
                    // A range is used only when start is at least zero and below end. For example,
                    // with detail "Hello world", a ref of 6 to 11 highlights "world", while 5 to 5
                    // is skipped. An end past the text length makes setSpan throw.
                    if (ref.getHighlightStart() >= 0 && ref.getHighlightStart() < ref.getHighlightEnd()){
                        spannableString.setSpan(new ClickableSpan() {
                            //设置高亮颜色，去掉下划线和粗体
                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.setColor(mActivity.getResources().getColor(R.color.system_ref));
                                ds.setUnderlineText(false);
                                ds.setFakeBoldText(false);
                            }
                            //当该ClickableSpan被TextView点击时就会触发onClick()方法
                            @Override
                            public void onClick(View widget) {
                                if (mOnSystemMessageClickListener != null){
                                    mOnSystemMessageClickListener.onRefClick(message,position,ref);
                                }
                            }
                        }, ref.getHighlightStart(), ref.getHighlightEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                systemMessageHolder.mDetailTv.setText(spannableString);
                // Without LinkMovementMethod the TextView does not route touches to ClickableSpan,
                // so onRefClick would never fire.
                systemMessageHolder.mDetailTv.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // A null or empty URL hides the image view, so a recycled row does not keep another
            // message's picture visible.
            if (TextUtils.isEmpty(message.getImageUrl())){
                systemMessageHolder.mImageIv.setVisibility(View.GONE);
            }else{
                systemMessageHolder.mImageIv.setVisibility(View.VISIBLE);
                systemMessageHolder.cache("image", message.getImageUrl(), (key)->
                        new SystemMessageImageDownloader(mActivity, key)
                                .applyImageIv(systemMessageHolder.mImageIv)
                                .run());
            }
        }
    }

    @Override
    public int getItemCount() {
        // Three messages give four rows, with the footer at position 3. An empty list gives zero
        // rows, so no footer is shown either.
        if (mDataSource != null && mDataSource.size() > 0) {
            return mDataSource.size() + 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer; with zero rows the list never asks for a type.
        if (position == getItemCount() - 1) {
            return FOOTER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    @Override
    public long getItemId(int position) {
        if (position == getItemCount() - 1) {
            // The footer uses -1 as its id, so message IDs must never be -1 or they would clash
            // with it under stable ids.
            return -1;
        }
        return mDataSource.get(position).getMessageID();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * 加载更多数据
     */
    public void startLoad() {
        // Repeated calls while loading, or after paging has ended, do nothing. With no handler
        // set, paging is marked finished and the footer is redrawn to show it.
        if (!mLoading && !mExhausted) {
            if (mLoadSystemMessageHandler != null) {
                // mLoading is set before loadMore runs, so a startLoad call made from inside
                // loadMore is ignored by the guard above.
                mLoading = true;
                notifyItemChanged(getItemCount() - 1);
                mLoadSystemMessageHandler.loadMore();
            } else {
                mExhausted = true;
                notifyItemChanged(getItemCount() - 1);
            }
        }
    }

    /**
     * 修改是否显示空footer
     */
    public void setEmptyFooted(boolean emptyFooted) {
        // Sends no notification; the new value shows at the next footer bind.
        mEmptyFooted = emptyFooted;
    }

    /**
     * 没有更多数据
     */
    public boolean isExhausted() {
        return mExhausted;
    }

    /**
     * 更改分页加载状态
     */
    public void setExhausted(boolean exhausted) {
        // Also sends no notification; the flag is read by the next startLoad and the next footer
        // bind.
        mExhausted = exhausted;
    }

    /**
     * 设置数据
     */
    public void setDataSource(List<SystemMessage> data, boolean justChangeSize) {
        // Clearing mLoading lets the next startLoad through. notifyDataSetChanged redraws every
        // row, the footer included. The size listener is told only when justChangeSize is true.
        mLoading = false;//关闭
        mDataSource.clear();
        mDataSource.addAll(data);
        notifyDataSetChanged();
        if (justChangeSize && mOnSystemMessageDataSizeChangedListener != null) {
            mOnSystemMessageDataSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * 在末尾追加数据
     */
    public void appendData(List<SystemMessage> data) {
        // Suppose three messages are shown, giving four rows with the footer at 3, and two are
        // appended. Rows 3 and 4 are then inserted, and the footer moves to 5.
        int startPosition = mDataSource.size();
        mDataSource.addAll(startPosition, data);
        mLoading = false;//关闭
        // When the list was empty, the footer row appears together with the new messages.
        notifyItemRangeInserted(startPosition, data.size() + (startPosition == 0 && !data.isEmpty() ? 1 : 0));
        // In that example this rebinds rows 3 to 5, so the new rows and the footer pick up the
        // cleared mLoading flag.
        notifyItemRangeChanged(startPosition, getItemCount() - startPosition);
        notifyItemChanged(getItemCount() - 1);
        // Unlike setDataSource, this always reports the new message count, even when nothing was
        // appended.
        if (mOnSystemMessageDataSizeChangedListener != null) {
            mOnSystemMessageDataSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * 获取当前数据源
     */
    public List<SystemMessage> getDataSource() {
        // Changing the returned list directly sends no notification to the RecyclerView.
        return mDataSource;
    }

    public void setOnSystemMessageDataSizeChangedListener(IOnSystemMessageDataSizeChangedListener onSystemMessageDataSizeChangedListener) {
        mOnSystemMessageDataSizeChangedListener = onSystemMessageDataSizeChangedListener;
    }

    public void setLoadSystemMessageHandler(ILoadSystemMessageHandler loadSystemMessageHandler) {
        mLoadSystemMessageHandler = loadSystemMessageHandler;
    }

    public void setOnSystemMessageClickListener(IOnSystemMessageClickListener onSystemMessageClickListener) {
        mOnSystemMessageClickListener = onSystemMessageClickListener;
    }

    /**
     * Called only from startLoad, after mLoading is set. Results are expected back through
     * setDataSource or appendData, which clear that flag.
     */
    public interface ILoadSystemMessageHandler {
        void loadMore();
    }

    /**
     * The size given counts messages only, not the footer row.
     */
    public interface IOnSystemMessageDataSizeChangedListener {
        void onSizeChanged(int size);
    }

    /**
     * onUserClick comes from the face image and onRefClick from a highlighted span. Both report
     * the position from the most recent bind.
     */
    public interface IOnSystemMessageClickListener{
        void onUserClick(SystemMessage systemMessage,int position);
        void onRefClick(SystemMessage systemMessage,int position,SystemMessageRef ref);
    }

    /**
     * Looks up its views once by id; the cache call used in binding comes from
     * AbstractCacheHolder.
     */
    public static class SystemMessageHolder extends AbstractCacheHolder {

        public LinearLayout mRootLl;
        public ImageView mFaceIv;
        public TextView mTitleTv;
        public TextView mTimeTv;
        public TextView mDetailTv;
        public ImageView mImageIv;

        public SystemMessageHolder(View root) {
            super(root);
            mRootLl = root.findViewById(R.id.root_ll);
            mFaceIv = root.findViewById(R.id.face_iv);
            mTitleTv = root.findViewById(R.id.title_tv);
            mTimeTv = root.findViewById(R.id.time_tv);
            mDetailTv = root.findViewById(R.id.detail_tv);
            mImageIv = root.findViewById(R.id.image_iv);
        }
    }
}
