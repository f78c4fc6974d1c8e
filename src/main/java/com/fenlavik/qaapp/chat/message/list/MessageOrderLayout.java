/*
 * Shows an order inside a chat message as a card. setOrder fills in the price, icon, name and
 * order number, then calls displayOrderStatus. That method chooses which of the pay, refund and
 * favour buttons to show, and in which state, from the order's flags and whether the viewer is the
 * buyer or the seller. Button taps pass the current order to a single registered listener. The
 * host context must implement IActivity, which supplies the resources and the current user.
 */
package com.fenlavik.qaapp.chat.message.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.commerce.base.Order;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.utils.FileIconUtil;
import com.fenlavik.qaapp.utils.RMBUtil;

public class MessageOrderLayout extends LinearLayout {
    private IActivity mActivity;
    private TextView mActionTv;
    private TextView mPriceTv;
    private ImageView mIconIv;
    private TextView mNameTv;
    private TextView mOrderNoTv;
    private TextView mFavourTv;
    private TextView mPayTv;
    private TextView mRefundTv;
    private IOnMessageOrderLayoutClickListener mOnMessageOrderLayoutClickListener;

    /**
     * The order last passed to setOrder; it is null until then, and the button listeners read it
     * at the moment of each tap.
     */
    private Order mOrder;

    public MessageOrderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public MessageOrderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MessageOrderLayout(Context context) {
        super(context);

        init();
    }

    private void init() {
        // Inflating with this view as parent attaches the card's children here, so the
        // findViewById calls below search among them.
        inflate(getContext(), R.layout.layout_message_order, this);

        // The cast means that creating this view in a context that is not an IActivity throws
        // ClassCastException.
        mActivity = (IActivity)getContext();

        mActionTv = findViewById(R.id.action_tv);
        mPriceTv = findViewById(R.id.price_tv);
        mIconIv = findViewById(R.id.icon_iv);
        mNameTv = findViewById(R.id.name_tv);
        mOrderNoTv = findViewById(R.id.order_no_tv);
        mFavourTv = findViewById(R.id.favour_tv);
        // The listeners read mOrder when tapped, not when registered, so they always pass the
        // currently bound order; with no listener registered, a tap does nothing.
        mFavourTv.setOnClickListener(view -> {
            if (mOnMessageOrderLayoutClickListener != null) {
                mOnMessageOrderLayoutClickListener.onFavourClick(mOrder);
            }
        });
        mPayTv = findViewById(R.id.pay_tv);
        mPayTv.setOnClickListener(view -> {
            if (mOnMessageOrderLayoutClickListener != null) {
                mOnMessageOrderLayoutClickListener.onPayClick(mOrder);
            }
        });
        mRefundTv = findViewById(R.id.refund_tv);
        mRefundTv.setOnClickListener(view -> {
            if (mOnMessageOrderLayoutClickListener != null) {
                mOnMessageOrderLayoutClickListener.onRefundClick(mOrder);
            }
        });
    }

    public void setOrderTitle(String actionTxt) {
        mActionTv.setText(actionTxt);
    }

    public void setOrder(Order order) {
        mOrder = order;

        // RMBUtil converts the price, and a currency suffix is appended.
        String priceTxt = RMBUtil.getHuiDaBiAmountByPrice(mOrder.getPrice()) + "币";
        mPriceTv.setText(priceTxt);

        // Order type 1 shows the assistance icon and name; any other type shows a file-type icon
        // and the material name.
        if (mOrder.getOrderType() == 1) {
            mIconIv.setBackgroundResource(R.drawable.icon_assistance);
            mNameTv.setText(mOrder.getAssistanceName());
        } else {
            mIconIv.setBackgroundResource(FileIconUtil.getFileIconResID(mOrder.getFileType()));
            mNameTv.setText(mOrder.getMaterialName());
        }

        // TextUtils.isEmpty treats null like an empty string, so a missing order number hides the
        // row instead of showing a bare label.
        if (TextUtils.isEmpty(order.getOrderNo())) {
            mOrderNoTv.setVisibility(View.GONE);
        } else {
            String tradeNo = "订单号：" + order.getOrderNo();
            mOrderNoTv.setText(tradeNo);
            mOrderNoTv.setVisibility(View.VISIBLE);
        }

        displayOrderStatus();
    }

    /**
     * Public so callers can refresh the buttons after an order's flags change, without rebinding.
     * Every branch sets visibility explicitly, so a reused card never shows buttons left over from
     * a previous order.
     */
    public void displayOrderStatus() {
        if (mOrder == null) {
            return;
        }

        // paid
        if (mOrder.isPaid()) {
            mPayTv.setVisibility(View.VISIBLE);
            mPayTv.setText("已付款");
            mPayTv.setTextColor(mActivity.getResources().getColor(R.color.theme_2));
            mPayTv.setBackgroundResource(R.drawable.bg_message_order_action_paid);
        } else if (mOrder.getBuyerID() == mActivity.getSelf().getUserID()
                && !mOrder.isRefunded())
        {
            // Example: an unpaid, unrefunded order seen by its buyer, who is not the seller, shows
            // the pay action and the favour action, while the refund button stays hidden.
            mPayTv.setVisibility(View.VISIBLE);
            mPayTv.setText("去付款");
            mPayTv.setTextColor(mActivity.getResources().getColor(R.color.white));
            mPayTv.setBackgroundResource(R.drawable.bg_message_order_action_pay);
        } else {
            mPayTv.setVisibility(View.GONE);
        }

        // refund
        if (mOrder.isRefunded()) {
            mRefundTv.setVisibility(View.VISIBLE);
            mRefundTv.setText("已退款");
            mRefundTv.setTextColor(mActivity.getResources().getColor(R.color.neg_red));
            mRefundTv.setBackgroundResource(R.drawable.bg_message_order_action_refunded);
        } else if (mOrder.getSellerID() == mActivity.getSelf().getUserID()
                && !mOrder.isPaid())
        {
            // The refund action appears only to the seller, and only while the order is neither
            // paid nor refunded.
            mRefundTv.setVisibility(View.VISIBLE);
            mRefundTv.setText("去退款");
            mRefundTv.setTextColor(mActivity.getResources().getColor(R.color.white));
            mRefundTv.setBackgroundResource(R.drawable.bg_message_order_action_refund);
        } else {
            mRefundTv.setVisibility(View.GONE);
        }

        // favour
        if (mOrder.isFavoured()) {
            mFavourTv.setVisibility(View.VISIBLE);
            mFavourTv.setText("已好评");
            mFavourTv.setTextColor(mActivity.getResources().getColor(R.color.rating));
            mFavourTv.setBackgroundResource(R.drawable.bg_message_order_action_favoured);
        } else if (mOrder.getBuyerID() == mActivity.getSelf().getUserID()) {
            // The favour action depends only on the viewer being the buyer, not on whether the
            // order is paid.
            mFavourTv.setVisibility(View.VISIBLE);
            mFavourTv.setText("给好评");
            mFavourTv.setTextColor(mActivity.getResources().getColor(R.color.white));
            mFavourTv.setBackgroundResource(R.drawable.bg_message_order_action_favour);
        } else {
            mFavourTv.setVisibility(View.GONE);
        }
    }

    public void setOnMessageOrderLayoutClickListener(IOnMessageOrderLayoutClickListener onMessageOrderLayoutClickListener) {
        mOnMessageOrderLayoutClickListener = onMessageOrderLayoutClickListener;
    }

    public interface IOnMessageOrderLayoutClickListener {
        /**
         * Each callback receives the order bound at tap time, which is null if the button is
         * tapped before setOrder.
         */
        void onFavourClick(Order order);
        void onPayClick(Order order);
        void onRefundClick(Order order);
    }
}
