/*
 * A single deposit tile inflated from layout_deposit_option. It shows either a given DepositOption
 * (TYPE_QUANTITY) or a fixed prompt entry with no option attached (TYPE_SELECT). getType and
 * getDepositOption tell the caller which content is shown. The selected look is applied separately
 * through setSel, so changing the content does not change the highlight.
 */
package com.fenlavik.qaapp.user.finance.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.user.finance.base.DepositOption;

public class DepositOptionLayout extends RelativeLayout {

    /**
     * Values returned by getType. A new tile starts as TYPE_QUANTITY with no option until a setter
     * is called.
     */
    public static final int TYPE_QUANTITY = 1;
    public static final int TYPE_SELECT   = 2;

    private int mType = TYPE_QUANTITY;

    private LinearLayout mRootLl;
    private TextView mQuantityTv;
    private TextView mPriceTv;

    private DepositOption mDepositOption = null;

    public DepositOptionLayout(Context context) {
        super(context);
        init();
    }

    public DepositOptionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DepositOptionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each constructor ends here, so the child views exist before any setter runs. The three ids
     * must be present in layout_deposit_option, or the later setters throw on null views.
     */
    private void init() {
        inflate(getContext(), R.layout.layout_deposit_option, this);

        mRootLl = (LinearLayout) findViewById(R.id.root_ll);
        mQuantityTv = (TextView) findViewById(R.id.quantity_tv);
        mPriceTv = (TextView) findViewById(R.id.price_tv);
    }

    /**
     * Switches back to option mode; a null option throws when its descriptions are read.
     */
    public void setDepositOption(DepositOption depositOption) {
        mType = TYPE_QUANTITY;
        mDepositOption = depositOption;
        mQuantityTv.setText(depositOption.getQuantityDesc());
        mPriceTv.setText(depositOption.getPriceDesc());
    }

    public void setSelectContent() {
        mType = TYPE_SELECT;
        // Cleared so getDepositOption returns null while the prompt is shown, matching TYPE_SELECT
        // from getType.
        mDepositOption = null;
        mQuantityTv.setText("其它数量");
        mPriceTv.setText("点击选择");
    }

    /**
     * Each branch sets the background, both text colours and the typeface, so repeated calls with
     * either value leave a consistent look.
     */
    public void setSel(boolean isSel) {
        if (isSel) {
            mRootLl.setBackgroundResource(R.drawable.bg_deposit_sel);
            mQuantityTv.setTextColor(getContext().getResources().getColor(R.color.white));
            mQuantityTv.setTypeface(Typeface.DEFAULT_BOLD);
            mPriceTv.setTextColor(getContext().getResources().getColor(R.color.white));
        } else {
            mRootLl.setBackgroundResource(R.drawable.bg_deposit_nor);
            mQuantityTv.setTextColor(getContext().getResources().getColor(R.color.dark_text));
            mQuantityTv.setTypeface(Typeface.DEFAULT_BOLD);
            mPriceTv.setTextColor(getContext().getResources().getColor(R.color.deposit_price));
        }
    }

    public int getType() {
        return mType;
    }

    public DepositOption getDepositOption() {
        return mDepositOption;
    }
}
