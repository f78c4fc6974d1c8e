/*
 * Shows a list of orders in a RecyclerView, with a footer row after the last order that reflects
 * loading and end-of-list state. The list type given at construction decides three things: whose
 * face and nickname appear, whether the hidden price line shows, and whether the bottom action bar
 * with its pay, refund and favour buttons shows. Paging works as a loop: startLoad sets the
 * loading flag and calls ILoadOrderHandler.loadMore, and setDataSource or appendData later clears
 * that flag. Every insert, remove and update turns a data index into an adapter position through
 * getPositionFromIndex, then reports the new size to the size listener.
 */
package com.fenlavik.qaapp.commerce.order;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.commerce.base.Order;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.common.view.list.CommonFooterHolder;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;
import com.fenlavik.qaapp.utils.FileIconUtil;
import com.fenlavik.qaapp.utils.RMBUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type for order rows. FOOTER_TYPE is the other type; getItemViewType returns one or the
     * other, so the two values only need to differ.
     */
    public static final int ITEM_TYPE = 0x48;
    public static final int FOOTER_TYPE = 0x10;

    protected Context mContext;
    protected IActivity mActivity;
    protected RecyclerView mRecyclerView;

    /**
     * Set by startLoad and cleared by setDataSource and appendData, so a second loadMore is not
     * started while one is pending.
     */
    protected boolean mLoading;
    /**
     * Once true, startLoad does nothing until setExhausted(false) is called.
     */
    protected boolean mExhausted;
    /**
     * Passed to the footer on each bind; setEmptyFooted does not notify, so the change shows on
     * the next footer rebind.
     */
    protected boolean mEmptyFooted;
    /**
     * Always a list the adapter owns: setDataSource copies into it instead of keeping the caller's
     * list.
     */
    protected List<Order> mDataSource = new ArrayList<>();
    protected IOnOrderSizeChangedListener mOnOrderSizeChangedListener;
    private ILoadOrderHandler mLoadOrderHandler;
    private IOnOrderClickListener mOnOrderClickListener;
    /**
     * Values 3 and 4 also appear: they show the hidden price line and hide the bottom action bar,
     * while 1 and 2 do the reverse.
     */
    protected int mListType = 1; /* 1为作为买家看到的列表（对方是卖家）, 2为作为卖家看到的列表（对方是买家） */

    public OrderAdapter(Context context, int listType) {
        mContext = context;
        // The context must implement IActivity, or this cast throws ClassCastException; mActivity
        // supplies resources and the current user for the buyer and seller checks.
        mActivity = (IActivity) context;
        // Stable ids come from getItemId, which uses the order id for rows and -1 for the footer.
        setHasStableIds(true);
        mListType = listType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FOOTER_TYPE) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.holder_common_footer, parent, false);
            return new CommonFooterHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.holder_order, parent, false);
            return new OrderHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer gets the data size so it can draw its state; with no orders there is no
        // footer, because getItemCount returns 0.
        if (holder instanceof CommonFooterHolder) {
            CommonFooterHolder footerHolder = (CommonFooterHolder) holder;
            footerHolder.setEmptyFooted(mEmptyFooted);
            footerHolder.bind(mLoading, mExhausted, mDataSource.size());
        } else if (holder instanceof OrderHolder) {
            OrderHolder orderHolder = (OrderHolder) holder;
            // The adapter position is used directly as the data index; this holds because
            // getPositionFromIndex is the identity and the footer sits after every order.
            final Order order = mDataSource.get(position);
            orderHolder.mRootLl.setTag(order);

            /* bind face && nickname */
            if (mListType == 1) {
                // List 1 shows the seller's face and name; every other list type, including 3 and
                // 4, shows the buyer's. The callback builds a UserFaceDownloader for the id it
                // receives and runs it into mFaceIv.
                orderHolder.cache("face", order.getSellerFaceUrl(), (id) -> {
                    UserFaceDownloader downloader = new UserFaceDownloader(mActivity, id);
                    downloader.applyImageIv(orderHolder.mFaceIv).run();
                });
                orderHolder.mNicknameTv.setText(order.getSellerNickname());
            } else {
                orderHolder.cache("face", order.getBuyerFaceUrl(), (id) -> {
                    UserFaceDownloader downloader = new UserFaceDownloader(mActivity, id);
                    downloader.applyImageIv(orderHolder.mFaceIv).run();
                });
                orderHolder.mNicknameTv.setText(order.getBuyerNickname());
            }
            // Face and nickname share one handler, and like the other click lambdas it captures
            // the position at bind time; the notifyItemRangeChanged calls after inserts and
            // removes rebind rows so these captured positions stay current.
            orderHolder.mFaceIv.setOnClickListener((v) -> {
                if (mOnOrderClickListener != null) {
                    mOnOrderClickListener.onUserClick(order, position);
                }
            });
            orderHolder.mNicknameTv.setOnClickListener((v) -> {
                if (mOnOrderClickListener != null) {
                    mOnOrderClickListener.onUserClick(order, position);
                }
            });

            /* time */
            orderHolder.mTimeTv.setText(order.getCreateTime());

            /* hidden price tip */
            if (mListType == 3 || mListType == 4) {
                // Worked spans: "[已好评] " is six characters, so 0..5 colours the bracketed tag, and
                // the second span runs from the space to the end; with an amount text of "12",
                // content is "[已好评] 12币", length 9, spans 0-5 and 5-9.
                if (order.isFavoured()) {
                    String content = "[已好评] " + RMBUtil.getHuiDaBiAmountByPrice(order.getPrice()) + "币";
                    SpannableString styledText = new SpannableString(content);
                    styledText.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.theme_2)), 0, 5, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    styledText.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.price)), 5, content.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    orderHolder.mHiddenPriceTv.setText(styledText);
                } else {
                    // The colour is set on the view here because this branch has no spans, and a
                    // recycled holder would otherwise keep whatever colour it had before.
                    String content = RMBUtil.getHuiDaBiAmountByPrice(order.getPrice()) + "币";
                    orderHolder.mHiddenPriceTv.setText(content);
                    orderHolder.mHiddenPriceTv.setTextColor(mActivity.getResources().getColor(R.color.price));
                }
                orderHolder.mHiddenPriceTv.setVisibility(View.VISIBLE);
            } else {
                orderHolder.mHiddenPriceTv.setVisibility(View.GONE);
            }

            /* icon && item name */
            if (order.getOrderType() == 1) {
                orderHolder.mIconIv.setBackgroundResource(R.drawable.icon_assistance);
                orderHolder.mItemNameTv.setText(order.getAssistanceName());
            } else {
                orderHolder.mIconIv.setBackgroundResource(FileIconUtil.getFileIconResID(order.getFileType()));
                orderHolder.mItemNameTv.setText(order.getMaterialName());
            }

            /* order no */
            if (TextUtils.isEmpty(order.getOrderNo())) {
                orderHolder.mOrderNoTv.setVisibility(View.GONE);
            } else {
                String orderNoTip = "订单号：" + order.getOrderNo();
                orderHolder.mOrderNoTv.setText(orderNoTip);
                orderHolder.mOrderNoTv.setVisibility(View.VISIBLE);
            }

            /* actions bottom rl */
            if (mListType == 1 || mListType == 2) { /* show only in list 1 and list 2 */
                orderHolder.mBottomRl.setVisibility(View.VISIBLE);

                /* price */
                if (mListType == 1) { /* in list 1 */
                    String priceTip = "支付：" + RMBUtil.getHuiDaBiAmountByPrice(order.getPrice()) + "币";
                    orderHolder.mPriceTv.setText(priceTip);
                } else if (mListType == 2) { /* in list 2 */
                    // The seller-side label is chosen in order: refunded wins over paid, and an
                    // order that is neither reads as waiting for payment.
                    String earningsTip = "等待付款";
                    if (order.isRefunded()) {
                        earningsTip = "已退款";
                    } else if (order.isPaid()) {
                        earningsTip = "收益：" + RMBUtil.getRMBYuan(order.getEarnings());
                    }
                    orderHolder.mPriceTv.setText(earningsTip);
                }

                /* pay */
                orderHolder.mPayTv.setOnClickListener((v) -> {
                    if (mOnOrderClickListener != null) {
                        mOnOrderClickListener.onPayClick(order, position);
                    }
                });

                /* refund */
                orderHolder.mRefundTv.setOnClickListener((v) -> {
                    if (mOnOrderClickListener != null) {
                        mOnOrderClickListener.onRefundClick(order, position);
                    }
                });

                /* favour */
                orderHolder.mFavourTv.setOnClickListener((v) -> {
                    if (mOnOrderClickListener != null) {
                        mOnOrderClickListener.onFavourClick(order, position);
                    }
                });

                /* pay status */
                if (order.isPaid()) {
                    orderHolder.mPayTv.setVisibility(View.VISIBLE);
                    orderHolder.mPayTv.setText("已付款");
                    orderHolder.mPayTv.setTextColor(mActivity.getResources().getColor(R.color.theme_2));
                    orderHolder.mPayTv.setBackgroundResource(R.drawable.bg_message_order_action_paid);
                } else if (mListType == 1
                        && order.getBuyerID() == mActivity.getSelf().getUserID()
                        && !order.isRefunded()) { /* 只有作为买家才展示去付款 */
                    orderHolder.mPayTv.setVisibility(View.VISIBLE);
                    orderHolder.mPayTv.setText("去付款");
                    orderHolder.mPayTv.setTextColor(mActivity.getResources().getColor(R.color.white));
                    orderHolder.mPayTv.setBackgroundResource(R.drawable.bg_message_order_action_pay);
                } else {
                    orderHolder.mPayTv.setVisibility(View.GONE);
                }

                /* refund status */
                if (order.isRefunded()) {
                    orderHolder.mRefundTv.setVisibility(View.VISIBLE);
                    orderHolder.mRefundTv.setText("已退款");
                    orderHolder.mRefundTv.setTextColor(mActivity.getResources().getColor(R.color.neg_red));
                    orderHolder.mRefundTv.setBackgroundResource(R.drawable.bg_message_order_action_refunded);
                } else if (mListType == 2
                        && order.getSellerID() == mActivity.getSelf().getUserID()
                        && !order.isPaid()) { /* 只有作为卖家才展示去退款 */
                    orderHolder.mRefundTv.setVisibility(View.VISIBLE);
                    orderHolder.mRefundTv.setText("去退款");
                    orderHolder.mRefundTv.setTextColor(mActivity.getResources().getColor(R.color.white));
                    orderHolder.mRefundTv.setBackgroundResource(R.drawable.bg_message_order_action_refund);
                } else {
                    orderHolder.mRefundTv.setVisibility(View.GONE);
                }

                /* favour status */
                if (order.isFavoured()) {
                    orderHolder.mFavourTv.setVisibility(View.VISIBLE);
                    orderHolder.mFavourTv.setText("已好评");
                    orderHolder.mFavourTv.setTextColor(mActivity.getResources().getColor(R.color.rating));
                    orderHolder.mFavourTv.setBackgroundResource(R.drawable.bg_message_order_action_favoured);
                } else if (mListType == 1
                        && order.getBuyerID() == mActivity.getSelf().getUserID()) { /* 只有作为买家才展示给好评 */
                    orderHolder.mFavourTv.setVisibility(View.VISIBLE);
                    orderHolder.mFavourTv.setText("给好评");
                    orderHolder.mFavourTv.setTextColor(mActivity.getResources().getColor(R.color.white));
                    orderHolder.mFavourTv.setBackgroundResource(R.drawable.bg_message_order_action_favour);
                } else {
                    orderHolder.mFavourTv.setVisibility(View.GONE);
                }
            } else {
                orderHolder.mBottomRl.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // An empty list yields 0, with no footer; n orders yield n + 1. For example, 3 orders give
        // 4 positions, with the footer at 3.
        return mDataSource == null || mDataSource.size() <= 0 ? 0 : mDataSource.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer whenever the list is non-empty.
        return position == getItemCount() - 1 ? FOOTER_TYPE : ITEM_TYPE;
    }

    @Override
    public long getItemId(int position) {
        // -1 marks the footer, so with stable ids, order ids must be unique among the rows and
        // must differ from -1.
        if (position == getItemCount() - 1) {
            return -1;
        } else {
            return mDataSource.get(position).getOrderID();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // insertItem scrolls through this reference, so those calls need the adapter attached
        // first.
        mRecyclerView = recyclerView;
    }

    /**
     * Does nothing while a load is pending or after exhaustion. Setting the flag and refreshing
     * the footer before loadMore lets the footer show loading even if the handler answers
     * synchronously.
     */
    public void startLoad() {
        if (!mLoading && !mExhausted) {
            if (mLoadOrderHandler != null) {
                mLoading = true;
                /* update footer ui */
                notifyItemChanged(getItemCount() - 1);
                /* update data */
                mLoadOrderHandler.loadMore();
            } else { /* set exhausted if handler is null */
                // With no handler nothing more can arrive, so the list is marked finished and the
                // footer redrawn.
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

    /**
     * Like setEmptyFooted, this does not notify, so the footer shows the new state only when it is
     * rebound.
     */
    public void setExhausted(boolean exhausted) {
        mExhausted = exhausted;
    }

    /**
     * Replaces all rows and clears the loading flag. showNoSize decides whether the size listener
     * hears about it.
     */
    public void setDataSource(List<Order> data, boolean showNoSize) {
        mLoading = false;
        mDataSource.clear();
        mDataSource.addAll(data);
        notifyDataSetChanged();
        if (showNoSize) {
            if (mOnOrderSizeChangedListener != null) {
                mOnOrderSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        }
    }

    /**
     * Removes from the caller's list every order whose id is already shown. Walking backward keeps
     * removals from shifting entries not yet checked, and the cost is the new count times the
     * existing count.
     */
    public void appendData(List<Order> data) {
        /* remove duplicates */
        for (int i = data.size() - 1; i >= 0; i--) {
            for (Order order : mDataSource) {
                if (order.getOrderID() == data.get(i).getOrderID()) {
                    data.remove(i);
                    break;
                }
            }
        }

        int positionStart = mDataSource.size();
        mDataSource.addAll(positionStart, data);
        mLoading = false;
        int indexStart = getPositionFromIndex(positionStart);
        // When the list was empty, the footer appears too, so one extra position is inserted. For
        // example, 0 existing and 5 new insert 6 positions; 10 existing and 2 new after dedup
        // insert 2 at position 10.
        notifyItemRangeInserted(indexStart, data.size() + (positionStart == 0 && !data.isEmpty() ? 1 : 0));
        // Rebinds from the first new row through the footer: with 10 existing and 2 new, 12 - 10 =
        // 2 rows are rebound, and the footer is refreshed separately below.
        notifyItemRangeChanged(indexStart, getItemCount() - positionStart);
        /* update footer ui */
        notifyItemChanged(getItemCount() - 1);

        if (mOnOrderSizeChangedListener != null) {
            mOnOrderSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * Ignores an order whose id is already present. Otherwise it prepends, inserts 2 positions
     * (row plus footer) when this is the first order, and rebinds every row so captured positions
     * shift by one.
     */
    public void insertItem(Order order) {
        /* whether order exists already in dataSource */
        for (Order existingOrder : mDataSource) {
            if (existingOrder.getOrderID() == order.getOrderID()) {
                return;
            }
        }
        mDataSource.add(0, order);
        int indexStart = getPositionFromIndex(0);
        notifyItemRangeInserted(indexStart, mDataSource.size() == 1 ? 2 : 1);
        notifyItemRangeChanged(indexStart, mDataSource.size());
        mRecyclerView.scrollToPosition(indexStart);

        if (mOnOrderSizeChangedListener != null) {
            mOnOrderSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * Unlike the single-argument insertItem, this one does no duplicate check. With reverse true
     * it prepends and scrolls to the top; otherwise it appends.
     */
    public void insertItem(Order item, boolean reverse) {
        if (reverse) {
            mDataSource.add(0, item);
            int indexStart = getPositionFromIndex(0);
            notifyItemRangeInserted(indexStart, mDataSource.size() == 1 ? 2 : 1);
            notifyItemRangeChanged(indexStart, mDataSource.size());
            mRecyclerView.scrollToPosition(indexStart);

            if (mOnOrderSizeChangedListener != null) {
                mOnOrderSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        } else {
            mDataSource.add(item);
            int indexStart = getPositionFromIndex(mDataSource.size() - 1);
            notifyItemRangeInserted(indexStart, mDataSource.size() == 1 ? 2 : 1);
            // Covers the new row and the footer after it. For example, with 4 orders after the
            // add, positions 3 and 4 are rebound and the scroll goes to 4, the footer.
            notifyItemRangeChanged(indexStart, 2);
            mRecyclerView.scrollToPosition(indexStart + 1);

            if (mOnOrderSizeChangedListener != null) {
                mOnOrderSizeChangedListener.onSizeChanged(mDataSource.size());
            }
        }
    }

    /**
     * Takes a data index, not an adapter position.
     */
    public void updateItem(int position) {
        notifyItemChanged(getPositionFromIndex(position));
    }

    /**
     * Removes only the first order with a matching id, and does nothing if none matches.
     */
    public void removeItem(long itemID) {
        for (int i = 0; i < mDataSource.size(); i++) {
            if (mDataSource.get(i).getOrderID() == itemID) {
                mDataSource.remove(i);
                int indexStart = getPositionFromIndex(i);
                // When the last order goes, the footer goes too, because getItemCount drops to 0,
                // so two positions are removed.
                notifyItemRangeRemoved(indexStart, mDataSource.isEmpty() ? 2 : 1);
                // Rebinds the rows that moved up. For example, removing index 1 from 5 orders
                // leaves 4 and rebinds positions 1 to 3, not the footer.
                notifyItemRangeChanged(indexStart, mDataSource.size() - i);
                if (mOnOrderSizeChangedListener != null) {
                    mOnOrderSizeChangedListener.onSizeChanged(mDataSource.size());
                }
                return;
            }
        }
    }

    /**
     * Returns the live list; changes made through it are not notified.
     */
    public List<Order> getDataSource() {
        return mDataSource;
    }

    public void setOnOrderSizeChangedListener(IOnOrderSizeChangedListener listener) {
        mOnOrderSizeChangedListener = listener;
    }

    public void setLoadOrderHandler(ILoadOrderHandler handler) {
        mLoadOrderHandler = handler;
    }

    public void setOnOrderClickListener(IOnOrderClickListener listener) {
        mOnOrderClickListener = listener;
    }

    /**
     * The identity mapping: data index i is adapter position i. The notify calls pass through
     * here, but onBindViewHolder and getItemId index the list directly and rely on this identity.
     */
    public int getPositionFromIndex(int index) {
        return index;
    }

    /**
     * Receives the order count after a set, append, insert or remove.
     */
    public interface IOnOrderSizeChangedListener {
        void onSizeChanged(int size);
    }

    /**
     * Called by startLoad to fetch the next page, which should come back through appendData or
     * setDataSource.
     */
    public interface ILoadOrderHandler {
        void loadMore();
    }

    /**
     * Each callback gets the bound order and its adapter position at bind time.
     */
    public interface IOnOrderClickListener {
        void onUserClick(Order order, int position);
        void onPayClick(Order order, int position);
        void onRefundClick(Order order, int position);
        void onFavourClick(Order order, int position);
    }

    /**
     * Row holder for one order; the bind code fills all its views and rewrites them on each bind.
     */
    public static class OrderHolder extends AbstractCacheHolder {

        public LinearLayout mRootLl;
        public ImageView mFaceIv;
        public TextView mNicknameTv;
        public TextView mTimeTv;
        public TextView mHiddenPriceTv;
        public ImageView mIconIv;
        public TextView mItemNameTv;
        public TextView mOrderNoTv;
        public RelativeLayout mBottomRl;
        public TextView mPriceTv;
        public TextView mPayTv;
        public TextView mRefundTv;
        public TextView mFavourTv;

        /**
         * Looks up each child view once, so binding does not search the layout again.
         */
        public OrderHolder(@NonNull View itemView) {
            super(itemView);
            mRootLl = itemView.findViewById(R.id.root_ll);
            mFaceIv = itemView.findViewById(R.id.face_iv);
            mNicknameTv = itemView.findViewById(R.id.nickname_tv);
            mTimeTv = itemView.findViewById(R.id.time_tv);
            mHiddenPriceTv = itemView.findViewById(R.id.hidden_price_tv);
            mIconIv = itemView.findViewById(R.id.icon_iv);
            mItemNameTv = itemView.findViewById(R.id.item_name_tv);
            mOrderNoTv = itemView.findViewById(R.id.order_no_tv);
            mBottomRl = itemView.findViewById(R.id.bottom_rl);
            mPriceTv = itemView.findViewById(R.id.price_tv);
            mPayTv = itemView.findViewById(R.id.pay_tv);
            mRefundTv = itemView.findViewById(R.id.refund_tv);
            mFavourTv = itemView.findViewById(R.id.favour_tv);
        }
    }
}
