/*
 * A single renewal tile inflated from layout_renew_option that shows a RenewOption's days and
 * price text. setRenewOption stores the option for getRenewOption and fills the text. setSel
 * switches between the selected and normal look on its own, without touching the stored option.
 */
package com.fenlavik.qaapp.user.finance.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.user.finance.base.RenewOption;

public class RenewOptionLayout extends RelativeLayout {

    private LinearLayout mRootLl;
    private TextView mDaysTv;
    private TextView mPriceTv;

    /**
     * Stays null until setRenewOption is called, so getRenewOption returns null for a tile that
     * was never filled.
     */
    private RenewOption mRenewOption =  null;

    public RenewOptionLayout(Context context) {
        super(context);
        init();
    }

    public RenewOptionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RenewOptionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from each constructor so the child views are found before any setter. The ids root_ll,
     * days_tv and price_tv must exist in the layout.
     */
    private void init() {
        inflate(getContext(), R.layout.layout_renew_option, this);

        mRootLl = (LinearLayout) findViewById(R.id.root_ll);
        mDaysTv = (TextView) findViewById(R.id.days_tv);
        mPriceTv = (TextView) findViewById(R.id.price_tv);
    }

    /**
     * The option is stored before its text is read, so a null option is kept and then throws when
     * getDaysDesc is called.
     */
    public void setRenewOption(RenewOption renewOption) {
        mRenewOption = renewOption;
        mDaysTv.setText(renewOption.getDaysDesc());
        mPriceTv.setText(renewOption.getPriceDesc());
    }

    /**
     * The price colour differs between states (white when selected, renew_amount otherwise), while
     * the days text stays bold in both.
     */
    public void setSel(boolean isSel) {
        if (isSel) {
            mRootLl.setBackgroundResource(R.drawable.bg_renew_sel);
            mDaysTv.setTextColor(getContext().getResources().getColor(R.color.white));
            mDaysTv.setTypeface(Typeface.DEFAULT_BOLD);
            mPriceTv.setTextColor(getContext().getResources().getColor(R.color.white));
        } else {
            mRootLl.setBackgroundResource(R.drawable.bg_renew_nor);
            mDaysTv.setTextColor(getContext().getResources().getColor(R.color.dark_text));
            mDaysTv.setTypeface(Typeface.DEFAULT_BOLD);
            mPriceTv.setTextColor(getContext().getResources().getColor(R.color.renew_amount));
        }
    }

    public RenewOption getRenewOption() {
        return mRenewOption;
    }
}
