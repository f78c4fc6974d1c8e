/*
 * Lets the user type a price for one of three selling actions, checks it on every keystroke and,
 * after a confirm dialog, sends it to CommerceProvider. onCreate reads the mode, the minimum, the
 * price and the item, assistance or material ids from the intent extras, then initView wires the
 * input so each text change runs checkInputAmount. checkInputAmount parses the text into
 * hundredths with getInputAmount and leaves mPrice at the in-range value or at 0. onConfirmClick
 * checks mPrice against the bounds again and issues the request for the current mode, with
 * startConfirm and endConfirm around it; on success it sets a result and finishes.
 */
package com.fenlavik.qaapp.commerce.teaching_material;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.commerce.CommerceProvider;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.UncommonLoadingLayout;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.finance.view.DecimalInputFilter;
import com.fenlavik.qaapp.utils.RMBUtil;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;

import org.json.JSONObject;

public class EditPriceActivity extends IActivity {

    //设置价格的模式
    public static final int MODE_PUBLISH_TEACHING_ASSISTANCE = 1;//发布辅导服务
    public static final int MODE_MODIFY_TEACHING_ASSISTANCE = 2;//修改辅导服务
    public static final int MODE_MODIFY_TEACHING_MATERIAL = 3;//修改资料

    private CustomTitleBar mCustomTitleBar;
    private EditText mInputEdt;
    private TextView mHintInputTv;
    private RelativeLayout mPriceConfirmRl;
    private TextView mPriceConfirmTv;
    private UncommonLoadingLayout mUncommonLoadingLayout;

    /**
     * Bounds are in hundredths of the typed amount, because getInputAmount multiplies by 100. So
     * 100 means 1.00 and 5000000 means 50000.00.
     */
    private int mMinPrice = 100;
    private int mMaxPrice = 5000000;
    /**
     * Zero is the default when the extra is absent and matches no mode. The title then reads as
     * modify, displayConfirmText sets no text and confirming sends nothing.
     */
    private int mPriceMode = 0;
    /**
     * Holds the last in-range amount from the input. It is 0 whenever the text is empty, out of
     * range or unparsable, so the confirm checks reject it.
     */
    private int mPrice = 0;

    private long mItemID = -1L;
    private String mItemName = null;
    private long mAssistanceID = -1L;
    private long mMaterialID = -1L;
    private String mMaterialName = "";


    private CommerceProvider mCommerceProvider = CommerceProvider.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_price);

        // When the inherited flag is set, the extras are not read and no views are wired; only the
        // layout has been set.
        if (mFinishUponRecycled) {
            return;
        }

        mPriceMode = getIntent().getIntExtra("price_mode", 0);
        mMinPrice = getIntent().getIntExtra("min_price", 100);
        // A caller-supplied minimum can raise the floor but never lower it below 100; a missing
        // extra also gives 100.
        mMinPrice = Math.max(mMinPrice, 100);
        // initView calls checkInputAmount, which overwrites this on every path from the input
        // text, so this value does not outlive onCreate.
        mPrice = getIntent().getIntExtra("price", 0);

        mItemID = getIntent().getLongExtra("item_id", -1);
        mItemName = getIntent().getStringExtra("item_name");
        mAssistanceID = getIntent().getLongExtra("assistance_id", -1);

        mMaterialID = getIntent().getLongExtra("material_id", -1);
        mMaterialName = getIntent().getStringExtra("material_name");


        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        if (mPriceMode == MODE_PUBLISH_TEACHING_ASSISTANCE) {
            mCustomTitleBar.setTitle("设置价格");
        } else {
            mCustomTitleBar.setTitle("修改价格");
        }


        mInputEdt = findViewById(R.id.input_edt);
        mInputEdt.requestFocus();
        mInputEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including edits made by the input filter, so mPrice and the
                // hint always follow the current text.
                checkInputAmount();
            }
        });


        // Integer division drops the minimum's fraction, so a minimum of 150 shows as "1.0". The
        // upper figure is a literal equal to mMaxPrice / 100.
        String hint = "请填写 " + (mMinPrice / 100) + ".0" + " ~ " + 50000 + ".0" + " 之间的数字";
        mInputEdt.setHint(hint);

        //最大位数
        int maxDecimalDigitsNum = (int) (Math.floor(Math.log10(mMaxPrice)) - 1);
        // With mMaxPrice at 5000000, floor(log10) is 6, so the first filter argument is 5.
        // setFilters replaces any filters the layout gave the field.
        mInputEdt.setFilters(new InputFilter[]{new DecimalInputFilter(maxDecimalDigitsNum, 1)});


        mHintInputTv = findViewById(R.id.hint_input_tv);

        // Runs once before any typing, so the hint shows the fill-in prompt and mPrice starts at 0
        // when the field is empty.
        checkInputAmount();

        mPriceConfirmRl = findViewById(R.id.price_confirm_rl);
        mPriceConfirmRl.setOnClickListener(view -> {
            onConfirmClick();
        });


        mPriceConfirmTv = findViewById(R.id.price_confirm_tv);
        displayConfirmText();


        mUncommonLoadingLayout = findViewById(R.id.uncommon_loading_layout);

    }

    private void onConfirmClick() {
        // Login is checked before anything else. A logged-out user is sent to startNumberAuth and
        // nothing else happens.
        if (!getSelf().getAccount().logged) {
            startNumberAuth();
            return;
        }

        // Taps are ignored while a request started by startConfirm is pending, so one dialog
        // confirmation cannot be sent twice.
        if (mNetworkLoading) {
            return;
        }

        // mPrice is 0 after any invalid input and mMinPrice is at least 100, so this check also
        // catches empty or unparsable text.
        if (this.mPrice < mMinPrice) {
            ToastUtil.toastShortMessage("价格不能低于 " + RMBUtil.getHuiDaBiAmountByPrice(mMinPrice) + " 回答币");
            return;
        }

        if (this.mPrice > mMaxPrice) {
            ToastUtil.toastShortMessage("价格不能超过 " + RMBUtil.getHuiDaBiAmountByPrice(mMaxPrice) + " 回答币");
            return;
        }


        // The keyboard is hidden only after the bounds pass, so a rejected tap leaves the user
        // typing.
        InputUtil.hideSoftInput(this, mInputEdt, null);

        // At most one of the three blocks runs because the modes differ. The request is sent only
        // from the dialog's confirm action, not on the tap itself.
        if (mPriceMode == MODE_PUBLISH_TEACHING_ASSISTANCE) {//设置价格并开通服务
            mPopActionDialog.show(
                    "确定开通服务" + mItemName + "，并设置价格为 " + RMBUtil.getHuiDaBiAmountByPrice(mPrice) + " 回答币吗？",
                    "确定",
                    getResources().getColor(R.color.theme_2),
                    () -> {
                        startConfirm();
                        mCommerceProvider.publishTeachingAssistance(
                                EditPriceActivity.this,
                                mItemID,
                                mItemName,
                                mPrice,
                                new IHttpCallBack() {
                                    @Override
                                    public void onSuccess(JSONObject result) throws Exception {
                                        ToastUtil.toastShortMessage("开通成功");
                                        endConfirm();
                                        // Publishing returns RESULT_OK with no data, while the two
                                        // modify modes return the id and the new price.
                                        setResult(RESULT_OK);
                                        finish();
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        ToastUtil.toastShortMessage(errorMessage);
                                        endConfirm();
                                    }
                                }
                        );
                    });
        }


        if (mPriceMode == MODE_MODIFY_TEACHING_ASSISTANCE) {//修改服务
            mPopActionDialog.show(
                    "确定修改服务" + mItemName + "的价格为 " + RMBUtil.getHuiDaBiAmountByPrice(mPrice) + " 回答币吗？",
                    "确定",
                    getResources().getColor(R.color.theme_2),
                    () -> {
                        startConfirm();
                        mCommerceProvider.modifyTeachingAssistancePrice(
                                EditPriceActivity.this,
                                mAssistanceID,
                                mPrice,
                                new IHttpCallBack() {
                                    @Override
                                    public void onSuccess(JSONObject result) throws Exception {
                                        ToastUtil.toastShortMessage("修改成功");
                                        endConfirm();

                                        // The caller gets back the same assistance id it passed in
                                        // and the new price in hundredths.
                                        Intent intent = new Intent();
                                        intent.putExtra("assistance_id", mAssistanceID);
                                        intent.putExtra("price", mPrice);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        ToastUtil.toastShortMessage(errorMessage);
                                        endConfirm();
                                    }
                                }
                        );
                    });
        }


        if (mPriceMode == MODE_MODIFY_TEACHING_MATERIAL) {//修改资料
            mPopActionDialog.show(
                    "确定修改资料" + mMaterialName + "的价格为 " + RMBUtil.getHuiDaBiAmountByPrice(mPrice) + " 回答币吗？",
                    "确定",
                    getResources().getColor(R.color.theme_2),
                    () -> {
                        startConfirm();
                        mCommerceProvider.modifyTeachingMaterialPrice(
                                EditPriceActivity.this,
                                mMaterialID,
                                mPrice,
                                new IHttpCallBack() {
                                    @Override
                                    public void onSuccess(JSONObject result) throws Exception {
                                        ToastUtil.toastShortMessage("修改成功");
                                        endConfirm();

                                        // Mirrors the assistance result but keys the id as
                                        // material_id.
                                        Intent intent = new Intent();
                                        intent.putExtra("material_id", mMaterialID);
                                        intent.putExtra("price", mPrice);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        ToastUtil.toastShortMessage(errorMessage);
                                        endConfirm();
                                    }
                                }
                        );
                    });
        }

    }

    /**
     * Called again by startConfirm and endConfirm so the text stays right when the view is shown
     * again.
     */
    private void displayConfirmText() {
        if (this.mPriceMode == MODE_PUBLISH_TEACHING_ASSISTANCE) {
            mPriceConfirmTv.setText("确认并开通服务");
        }
        if (this.mPriceMode == MODE_MODIFY_TEACHING_ASSISTANCE || this.mPriceMode == MODE_MODIFY_TEACHING_MATERIAL) {
            mPriceConfirmTv.setText("提交修改");
        }
    }

    /**
     * Turns the current text into mPrice and a coloured hint. Bounds are inclusive: at a minimum
     * of 100, input "1" gives 100 and is accepted, while "0.99" gives 99 and is rejected.
     */
    private void checkInputAmount() {
        try {
            String inputString = mInputEdt.getText().toString();
            if (TextUtils.isEmpty(inputString)) {
                this.mPrice = 0;
                mHintInputTv.setText("请填写价格");
                mHintInputTv.setTextColor(getResources().getColor(R.color.neg_red));
                return;
            }

            int price = getInputAmount(inputString);

            // Over-long fractions and unparsable text come back from getInputAmount as 0, so they
            // show the below-minimum message, not the invalid one.
            if (price < mMinPrice) {
                String s = "价格不能低于 " + RMBUtil.getHuiDaBiAmountByPrice(mMinPrice) + " 回答币";
                mHintInputTv.setText(s);
                mHintInputTv.setTextColor(getResources().getColor(R.color.neg_red));
                this.mPrice = 0;
            } else if (price > mMaxPrice) {
                String s = "价格不能超过 " + RMBUtil.getHuiDaBiAmountByPrice(mMaxPrice) + " 回答币";
                mHintInputTv.setText(s);
                mHintInputTv.setTextColor(getResources().getColor(R.color.neg_red));
                this.mPrice = 0;
            } else {
                // Parses the same string a second time; the result equals price.
                mPrice = getInputAmount(inputString);
                String s = "当前价格为 " + RMBUtil.getHuiDaBiAmountByPrice(mPrice) + " 回答币";
                mHintInputTv.setText(s);
                mHintInputTv.setTextColor(getResources().getColor(R.color.theme_2));
            }


        } catch (Exception e) {
            // Any exception while reading the text or building the message marks the input invalid
            // and zeroes mPrice.
            e.printStackTrace();
            mHintInputTv.setText("非法的价格");
            mHintInputTv.setTextColor(getResources().getColor(R.color.neg_red));
            this.mPrice = 0;
        }
    }

    /**
     * Converts a decimal string into hundredths without floating point. The text is split at the
     * first point, the integer part is multiplied by 100 and up to two fraction digits are added
     * as hundredths.
     */
    private int getInputAmount(String inputString) {
        int inputAmount = 0;
        try {

            int index = inputString.indexOf(".");

            if (index < 0) {//没有小数点
                inputAmount = Integer.parseInt(inputString) * 100;
            } else {
                int calNum = 0;
                int decimalNum = 0;

                // The point sits more than three places from the end, meaning over two fraction
                // digits. For "12.345" the index is 2, below 6 - 3 = 3, so the result is 0.
                if (index < inputString.length() - 3) {//超过2位小数
                    inputAmount = 0;//越位
                } else {
                    // A leading point gives an integer part of 0, so ".5" gives 0 + 5 * 10 = 50.
                    if (index == 0) {
                        calNum = 0;
                    } else {
                        calNum = Integer.parseInt(inputString.substring(0, index)) * 100;
                    }

                    // A trailing point adds no fraction, so "12." gives 1200.
                    if (index == inputString.length() - 1) {
                        decimalNum = 0;
                    } else {
                        decimalNum = Integer.parseInt(inputString.substring(index + 1));
                    }

                    // A single fraction digit means tenths, so "12.5" gives 1200 + 50 = 1250. Two
                    // digits are used as they are, so "12.34" gives 1234.
                    if (index == inputString.length() - 2) {//1位小数
                        decimalNum = decimalNum * 10;
                    }

                    inputAmount = calNum + decimalNum;
                }
            }


        } catch (Exception e) {
            // Parse failures give 0, such as letters, a second point or an integer part too large
            // for int.
            e.printStackTrace();
            inputAmount = 0;
        }
        return inputAmount;
    }


    /**
     * Sets the busy flag that onConfirmClick checks and swaps the confirm text for the loading
     * animation.
     */
    private void startConfirm() {
        mNetworkLoading = true;
        mPriceConfirmTv.setVisibility(View.GONE);
        displayConfirmText();
        mUncommonLoadingLayout.setVisibility(View.VISIBLE);
        mUncommonLoadingLayout.startAnimate();
    }

    /**
     * Both callbacks call this, so after an error the user can edit the price and confirm again.
     */
    private void endConfirm() {
        mNetworkLoading = false;
        mPriceConfirmTv.setVisibility(View.VISIBLE);
        displayConfirmText();
        mUncommonLoadingLayout.setVisibility(View.GONE);
        mUncommonLoadingLayout.endAnimate();
    }

}
