/*
 * Hosts the image editor's bottom controls, all inflated from one layout: a function row (text,
 * emotion, pen, clip), a colour palette row, a pen shape row and a clip confirm row. One onClick
 * handles taps by view id. Each selection sets a current view, runs a change method that compares
 * it with the last one to restyle icons and apply colours, and then records it as last. Applied
 * colours go to the EditText and to PaintStore, and the host EditActivity is told to start or stop
 * text, face, doodle and clip modes. The public modifyText and show/hide methods let callers load
 * an existing text's colours and toggle rows around text drawing.
 */
package com.fenlavik.qaapp.image.edit.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.image.edit.EditActivity;
import com.fenlavik.qaapp.image.edit.common.PaintStore;

/**
 * 编辑界面上的编辑层
 */
public class EditorLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Text input whose colour and background follow the palette. It is dereferenced without a null
     * check in changeColorState, changeEditorState and modifyText, so setEdt must run before any
     * of them.
     */
    private EditText mEdt;

    ///////////////////////////////////////////////////////////////////////////
    // 变量
    ///////////////////////////////////////////////////////////////////////////
    private EditActivity mActivity;
    /**
     * Receives each applied text fore, text back and doodle colour, written alongside this view's
     * own mCurrent fields.
     */
    private PaintStore mPaintStore = PaintStore.getInstance();

    ///////////////////////////////////////////////////////////////////////////
    // 常量
    ///////////////////////////////////////////////////////////////////////////

    public void setEdt(EditText edt) {
        mEdt = edt;
        // The input starts on the black background drawable, whatever mCurrentTextBack holds
        // (transparent after initAttrs).
        mEdt.setBackgroundResource(R.drawable.bg_edittext_black);
    }

    /**
     * Palette modes held in mColorType, which choose the target a tapped swatch recolours. They
     * are only compared with each other; the pen branch passes 88 literally, which equals
     * LINE_FORE_COLOR.
     */
    private static final int TEXT_FORE_COLOR = 23;
    private static final int TEXT_BACK_COLOR = 35;
    private static final int LINE_FORE_COLOR = 88;
    /**
     * Swatch side lengths in pixels: the selected swatch is sized mSelSize and the one it replaces
     * goes back to mNorSize.
     */
    private int mNorSize;
    private int mSelSize;
    /**
     * Palette colours, loaded once in initAttrs; transparent is the literal 0.
     */
    private int mTransparent;
    private int mWhite;
    private int mBlack;
    private int mRed;
    private int mOrange;
    private int mGreen;
    private int mBlue;
    private int mPurple;
    private int mPink;
    /**
     * Current palette mode. The colour button toggles only between the two text modes, and opening
     * the pen editor switches to the line mode.
     */
    private int mColorType = TEXT_FORE_COLOR;
    /**
     * Last colour applied per target. Text fore starts white and text back transparent. Line fore
     * stays 0 until a text-to-pen switch or a swatch tap in line mode sets it.
     */
    private int mCurrentTextFore;
    private int mCurrentTextBack;
    private int mCurrentLineFore;
    private int mMainTheme;
    ///////////////////////////////////////////////////////////////////////////
    // 控件
    ///////////////////////////////////////////////////////////////////////////
    private Button mColorBtn;

    /**
     * Each swatch's parent has to be a RelativeLayout, since its layout params are cast to
     * RelativeLayout.LayoutParams when it is resized.
     */
    private LinearLayout mColorLl;
    private ImageView mWhiteIv;
    private ImageView mTransparentIv;
    private ImageView mBlackIv;
    private ImageView mRedIv;
    private ImageView mOrangeIv;
    private ImageView mGreenIv;
    private ImageView mBlueIv;
    private ImageView mPurpleIv;
    private ImageView mPinkIv;

    /**
     * Shown while the pen editor is open and hidden when it closes or another editor takes over.
     */
    private LinearLayout mShapeLl;
    private ImageView mCurveIv;
    private ImageView mStraightIv;
    private ImageView mArrowIv;
    private ImageView mRectIv;
    private ImageView mCircleIv;

    /**
     * Hidden during clipping and text drawing, shown again afterwards.
     */
    private LinearLayout mFunctionLl;
    private ImageView mTextIv;
    private ImageView mEmotionIv;
    private ImageView mPenIv;
    private ImageView mClipIv;

    /**
     * Shown in place of the function row while clipping.
     */
    private LinearLayout mClipLl;

    /**
     * Selection pairs. onClick sets the current one, calls the matching change method, which
     * compares it with the last one to decide what to restyle, then copies current into last, so a
     * repeated tap does nothing.
     */
    private ImageView mCurrentEditor;
    private ImageView mLastEditor;
    private ImageView mCurrentShape;
    private ImageView mLastShape;
    private ImageView mLastColor;
    private ImageView mCurrentColor;

    public EditorLayout(Context context) {
        super(context);
        init();
    }

    public EditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The cast means this view only works when created with an EditActivity context; any other
        // context throws ClassCastException.
        mActivity = (EditActivity) getContext();
        // Children must be inflated before initView looks them up with findViewById.
        inflate(getContext(), R.layout.layout_editor, this);
        initAttrs();
        initView();
    }

    private void initAttrs() {
        Resources resources = getContext().getResources();
        mNorSize = resources.getDimensionPixelSize(R.dimen.h_pop_edit_image_color_size_nor);
        mSelSize = resources.getDimensionPixelSize(R.dimen.h_pop_edit_image_color_size_sel);

        mTransparent = 0;
        mWhite = resources.getColor(R.color.pen_white);
        mBlack = resources.getColor(R.color.pen_black);
        mRed = resources.getColor(R.color.pen_red);
        mOrange = resources.getColor(R.color.pen_orange);
        mGreen = resources.getColor(R.color.pen_green);
        mBlue = resources.getColor(R.color.pen_blue);
        mPurple = resources.getColor(R.color.pen_purple);
        mPink = resources.getColor(R.color.pen_pink);
        mCurrentTextFore = mWhite;
        mCurrentTextBack = mTransparent;
        mMainTheme = resources.getColor(R.color.theme_2);
    }

    private void initView() {
        mColorLl = findViewById(R.id.color_ll);
        mShapeLl = findViewById(R.id.shape_ll);
        mClipLl = findViewById(R.id.clip_ll);
        mFunctionLl = findViewById(R.id.function_ll);

        mColorBtn = findViewById(R.id.color_btn);

        // White starts as both the current and the last swatch, matching mCurrentTextFore =
        // mWhite, so a first tap on white is ignored by changeColorState.
        mLastColor = mWhiteIv = findViewById(R.id.white_iv);
        mCurrentColor = mWhiteIv;
        mTransparentIv = findViewById(R.id.transparent_iv);
        mBlackIv = findViewById(R.id.black_iv);
        mRedIv = findViewById(R.id.red_iv);
        mOrangeIv = findViewById(R.id.orange_iv);
        mGreenIv = findViewById(R.id.green_iv);
        mBlueIv = findViewById(R.id.blue_iv);
        mPurpleIv = findViewById(R.id.purple_iv);
        mPinkIv = findViewById(R.id.pink_iv);

        mCurveIv = findViewById(R.id.curve_iv);
        mStraightIv = findViewById(R.id.straight_iv);
        mArrowIv = findViewById(R.id.arrow_iv);
        mRectIv = findViewById(R.id.rect_iv);
        mCircleIv = findViewById(R.id.circle_iv);

        // Curve starts as both current and last shape, so changeShapeState always has a non-null
        // mLastShape to restyle.
        mLastShape = mCurveIv = findViewById(R.id.curve_iv);
        mCurrentShape = mCurveIv;
        mStraightIv = findViewById(R.id.straight_iv);
        mArrowIv = findViewById(R.id.arrow_iv);
        mRectIv = findViewById(R.id.rect_iv);
        mCircleIv = findViewById(R.id.circle_iv);

        mTextIv = findViewById(R.id.text_iv);
        mEmotionIv = findViewById(R.id.emotion_iv);
        mPenIv = findViewById(R.id.pen_iv);
        mClipIv = findViewById(R.id.clip_iv);
    }

    @Override
    public void onClick(View v) {
        // Each selection branch runs set-current, change, set-last. Setting last first would make
        // the change methods compare a view with itself and return early.
        switch (v.getId()) {
            case R.id.white_rl:
                mCurrentColor = mWhiteIv;
                changeColorState(mWhite);
                mLastColor = mWhiteIv;
                break;
            case R.id.transparent_rl:
                mCurrentColor = mTransparentIv;
                changeColorState(mTransparent);
                mLastColor = mTransparentIv;
                break;
            case R.id.black_rl:
                mCurrentColor = mBlackIv;
                changeColorState(mBlack);
                mLastColor = mBlackIv;
                break;
            case R.id.red_rl:
                mCurrentColor = mRedIv;
                changeColorState(mRed);
                mLastColor = mRedIv;
                break;
            case R.id.orange_rl:
                mCurrentColor = mOrangeIv;
                changeColorState(mOrange);
                mLastColor = mOrangeIv;
                break;
            case R.id.green_rl:
                mCurrentColor = mGreenIv;
                changeColorState(mGreen);
                mLastColor = mGreenIv;
                break;
            case R.id.blue_rl:
                mCurrentColor = mBlueIv;
                changeColorState(mBlue);
                mLastColor = mBlueIv;
                break;
            case R.id.purple_rl:
                mCurrentColor = mPurpleIv;
                changeColorState(mPurple);
                mLastColor = mPurpleIv;
                break;
            case R.id.pink_rl:
                mCurrentColor = mPinkIv;
                changeColorState(mPink);
                mLastColor = mPinkIv;
                break;
            case R.id.color_btn_rl:
                // Toggles only between text fore and text back; in line mode the button tap leaves
                // the mode unchanged.
                if (mColorType == TEXT_FORE_COLOR) {
                    changeColorType(TEXT_BACK_COLOR);
                } else if (mColorType == TEXT_BACK_COLOR) {
                    changeColorType(TEXT_FORE_COLOR);
                }
                break;
            case R.id.curve_rl:
                mCurrentShape = mCurveIv;
                // The shape codes passed here reach EditActivity.changeDoodleType only when the
                // shape actually changes.
                changeShapeState(111);
                mLastShape = mCurveIv;
                break;
            case R.id.straight_rl:
                mCurrentShape = mStraightIv;
                changeShapeState(222);
                mLastShape = mStraightIv;
                break;
            case R.id.arrow_rl:
                mCurrentShape = mArrowIv;
                changeShapeState(333);
                mLastShape = mArrowIv;
                break;
            case R.id.rect_rl:
                mCurrentShape = mRectIv;
                changeShapeState(444);
                mLastShape = mRectIv;
                break;
            case R.id.circle_rl:
                mCurrentShape = mCircleIv;
                changeShapeState(555);
                mLastShape = mCircleIv;
                break;
            case R.id.text_iv:
                mCurrentEditor = mTextIv;
                changeEditorState();
                mLastEditor = mTextIv;
                // onTextEditorClicked posts its work, so changeColorType and the visible palette
                // row below take effect before startDrawText runs 50 ms later.
                onTextEditorClicked();
                changeColorType(TEXT_FORE_COLOR);
                mColorLl.setVisibility(VISIBLE);
                break;
            case R.id.emotion_iv:
                mCurrentEditor = mEmotionIv;
                changeEditorState();
                mLastEditor = mEmotionIv;
                onEmotionEditorClicked();
                break;
            case R.id.pen_iv:
                // A second tap on the open pen closes doodling. Clearing mLastColor lets the next
                // swatch tap pass changeColorState's equality check, and mLastEditor stays on the
                // pen.
                if (mCurrentEditor == mPenIv) {
                    mCurrentEditor = null;
                    mLastColor = null;
                    mPenIv.setBackgroundResource(R.drawable.pen_nor);
                    mColorLl.setVisibility(GONE);
                    mShapeLl.setVisibility(GONE);
                    mActivity.endDrawDoodle();
                } else {
                    mCurrentEditor = mPenIv;
                    changeEditorState();
                    mLastEditor = mPenIv;
                    // 88 is LINE_FORE_COLOR, so swatch taps now recolour the doodle line and the
                    // button shows L.
                    changeColorType(88);
                    mPenIv.setBackgroundResource(R.drawable.pen_sel);
                    mColorLl.setVisibility(VISIBLE);
                    mShapeLl.setVisibility(VISIBLE);
                    mActivity.startDrawDoodle();
                    // 111 is the same value the curve case passes. Entering the pen resets the
                    // doodle type and the highlighted shape to the curve.
                    mActivity.changeDoodleType(111);
                    // changeShapeState returns early when curve was already the last shape, which
                    // is why the doodle type is also set directly above.
                    mCurrentShape = mCurveIv;
                    changeShapeState(111);
                    mLastShape = mCurveIv;
                }
                break;
            case R.id.clip_iv:
                mCurrentEditor = mClipIv;
                changeEditorState();
                mLastEditor = mClipIv;
                // Swaps the function row for the clip row; the clip row's revert and save buttons
                // swap them back.
                hideFunctionLlBeforeClipping();
                mActivity.startClip();
                break;
            case R.id.clip_revert_tv:
                onClipRevertClicked();
                break;
            case R.id.clip_save_tv:
                onClipSaveClicked();
                break;
            case R.id.edit_revert_tv:
                mActivity.onEditRevertClicked();
                break;
            case R.id.edit_save_tv:
                mActivity.onEditSaveClicked();
                break;
            default:
                break;
        }
    }


    private void changeEditorState() {
        // Nothing to hand over on the first editor choice, on a repeat tap of the same editor, or
        // when the previous editor is the same view.
        if (mLastEditor == null || mLastEditor == mCurrentEditor) {
            return;
        }
        // Hands state from the previous editor to the new one: colour carried between text and
        // pen, rows hidden and icons reset.
        switch (mLastEditor.getId()) {
            case R.id.text_iv: // 上一个编辑框是文本编辑框
                // 填充画笔中对应该类型的画笔
                if (mColorType == TEXT_FORE_COLOR) {
                    // Example: in text-fore mode with red chosen, tapping the pen copies red into
                    // mCurrentLineFore and the doodle colour.
                    mCurrentLineFore = mCurrentTextFore;
                    mPaintStore.setDoodleColor(mCurrentLineFore);
                }
                if (mColorType == TEXT_BACK_COLOR) {
                    mCurrentLineFore = mCurrentTextBack;
                    mPaintStore.setDoodleColor(mCurrentLineFore);
                }
                // 如果当前编辑框不是涂鸦框那么需要隐藏掉涂鸦框下面的widget
                if (mCurrentEditor != mPenIv) {
                    mColorLl.setVisibility(GONE);
                }
                break;
            case R.id.pen_iv: // 上一个编辑框是涂鸦编辑框
                // Leaving the pen for another editor stops doodling here, because the pen branch
                // in onClick only ends it when the pen itself is tapped again.
                mActivity.endDrawDoodle();
                mPenIv.setBackgroundResource(R.drawable.pen_nor);
                mShapeLl.setVisibility(GONE);
                // 填充画笔中的前景色
                if (mColorType == LINE_FORE_COLOR) {
                    // The mode is still LINE_FORE_COLOR at this point, so the line colour becomes
                    // the text colour; the text branch of onClick switches the mode to
                    // TEXT_FORE_COLOR after this returns.
                    mCurrentTextFore = mCurrentLineFore;
                    mPaintStore.setTextForeColor(mCurrentTextFore);
                    mEdt.setTextColor(mCurrentLineFore);
                }
                // 如果当前编辑框不是文本编辑框那么需要隐藏掉文本编辑下面的widget
                if (mCurrentEditor != mTextIv) {
                    mColorLl.setVisibility(GONE);
                }
                break;
            case R.id.clip_iv: // 上一个编辑框是剪切编辑框
                mClipIv.setBackgroundResource(R.drawable.clip_nor);
                break;
            default:
                break;
        }

    }

    /**
     * 改变颜色的状态
     *
     * @param currentColor
     */
    private void changeColorState(int currentColor) {
        // Runs only when the tapped swatch differs from the last one; a null mLastColor, as after
        // the pen is closed, always passes.
        if (mLastColor == mCurrentColor) {
            return;
        }
        // Exactly one of the three branches applies, picked by mColorType. Example: white selected
        // in text-back mode, tap red, and mCurrentTextBack becomes red and the input gets the red
        // drawable from getCurrentTextBack.
        if (mColorType == TEXT_FORE_COLOR) {
            mCurrentTextFore = currentColor;
            mEdt.setTextColor(currentColor);
            mPaintStore.setTextForeColor(currentColor);
        }
        if (mColorType == TEXT_BACK_COLOR) {
            mCurrentTextBack = currentColor;
            mEdt.setBackgroundResource(getCurrentTextBack(currentColor));
            mPaintStore.setTextBackColor(currentColor);
        }
        if (mColorType == LINE_FORE_COLOR) {
            mCurrentLineFore = currentColor;
            mPaintStore.setDoodleColor(currentColor);
        }
        // Shrinks the old swatch to mNorSize and grows the new one to mSelSize; setLayoutParams is
        // called so the new size is laid out.
        if (mLastColor != null) {
            RelativeLayout.LayoutParams lastColorLayoutParams = (RelativeLayout.LayoutParams) mLastColor.getLayoutParams();
            lastColorLayoutParams.width = mNorSize;
            lastColorLayoutParams.height = mNorSize;
            mLastColor.setLayoutParams(lastColorLayoutParams);
        }
        if (mCurrentColor != null) {
            RelativeLayout.LayoutParams currentColorLayoutParams = (RelativeLayout.LayoutParams) mCurrentColor.getLayoutParams();
            currentColorLayoutParams.width = mSelSize;
            currentColorLayoutParams.height = mSelSize;
            mCurrentColor.setLayoutParams(currentColorLayoutParams);
        }
    }

    /**
     * 改变颜色的类型
     *
     * @param resultColorType
     */
    private void changeColorType(int resultColorType) {
        // Updates only the mode and the button's look; swatch highlights and applied colours are
        // untouched.
        mColorType = resultColorType;
        switch (mColorType) {
            case TEXT_FORE_COLOR:
                // Both text modes show T, told apart by background and text colour; line mode
                // shows L on the text-fore background.
                mColorBtn.setBackgroundResource(R.drawable.bg_edit_image_color_btn_text_fore);
                mColorBtn.setTextColor(mWhite);
                mColorBtn.setText("T");
                break;
            case TEXT_BACK_COLOR:
                mColorBtn.setBackgroundResource(R.drawable.bg_edit_image_color_btn_text_bg);
                mColorBtn.setTextColor(mMainTheme);
                mColorBtn.setText("T");
                break;
            case LINE_FORE_COLOR:
                mColorBtn.setBackgroundResource(R.drawable.bg_edit_image_color_btn_text_fore);
                mColorBtn.setTextColor(mWhite);
                mColorBtn.setText("L");
                break;
            default:
                break;
        }
    }

    private int getCurrentTextBack(int currentColor) {
        // Maps a palette colour to its EditText background drawable by equality with the loaded
        // colours, checked in this order; a colour outside the palette yields 0.
        int textBgResourcesId = 0;
        if (currentColor == mTransparent) {
            textBgResourcesId = R.drawable.bg_edittext_transparent;
        } else if (currentColor == mWhite) {
            textBgResourcesId = R.drawable.bg_edittext_white;
        } else if (currentColor == mBlack) {
            textBgResourcesId = R.drawable.bg_edittext_black;
        } else if (currentColor == mRed) {
            textBgResourcesId = R.drawable.bg_edittext_red;
        } else if (currentColor == mOrange) {
            textBgResourcesId = R.drawable.bg_edittext_orange;
        } else if (currentColor == mGreen) {
            textBgResourcesId = R.drawable.bg_edittext_green;
        } else if (currentColor == mBlue) {
            textBgResourcesId = R.drawable.bg_edittext_blue;
        } else if (currentColor == mPurple) {
            textBgResourcesId = R.drawable.bg_edittext_purple;
        } else if (currentColor == mPink) {
            textBgResourcesId = R.drawable.bg_edittext_pink;
        }
        return textBgResourcesId;
    }

    /**
     * Reverse lookup from a colour to its swatch, in the same order as getCurrentTextBack; returns
     * null for a colour outside the palette.
     */
    private ImageView getColorIv(int currentColor) {
        ImageView imageView = null;
        if (currentColor == mTransparent) {
            imageView = mTransparentIv;
        } else if (currentColor == mWhite) {
            imageView = mWhiteIv;
        } else if (currentColor == mBlack) {
            imageView = mBlackIv;
        } else if (currentColor == mRed) {
            imageView = mRedIv;
        } else if (currentColor == mOrange) {
            imageView = mOrangeIv;
        } else if (currentColor == mGreen) {
            imageView = mGreenIv;
        } else if (currentColor == mBlue) {
            imageView = mBlueIv;
        } else if (currentColor == mPurple) {
            imageView = mPurpleIv;
        } else if (currentColor == mPink) {
            imageView = mPinkIv;
        }
        return imageView;
    }

    /**
     * 改变画笔的形状
     *
     * @param doodleType
     */
    private void changeShapeState(int doodleType) {
        // Same current-versus-last guard as changeColorState; the activity is told the new type
        // only when the shape really changes.
        if (mLastShape == mCurrentShape) {
            return;
        }
        mActivity.changeDoodleType(doodleType);
        // Resets the previous shape icon to its nor drawable, then marks the current one with its
        // sel drawable.
        switch (mLastShape.getId()) {
            case R.id.curve_iv:
                mCurveIv.setBackgroundResource(R.drawable.curve_nor);
                break;
            case R.id.straight_iv:
                mStraightIv.setBackgroundResource(R.drawable.straight_nor);
                break;
            case R.id.arrow_iv:
                mArrowIv.setBackgroundResource(R.drawable.arrow_nor);
                break;
            case R.id.rect_iv:
                mRectIv.setBackgroundResource(R.drawable.rect_nor);
                break;
            case R.id.circle_iv:
                mCircleIv.setBackgroundResource(R.drawable.circle_nor);
                break;
            default:
                break;
        }
        switch (mCurrentShape.getId()) {
            case R.id.curve_iv:
                mCurveIv.setBackgroundResource(R.drawable.curve_sel);
                break;
            case R.id.straight_iv:
                mStraightIv.setBackgroundResource(R.drawable.straight_sel);
                break;
            case R.id.arrow_iv:
                mArrowIv.setBackgroundResource(R.drawable.arrow_sel);
                break;
            case R.id.rect_iv:
                mRectIv.setBackgroundResource(R.drawable.rect_sel);
                break;
            case R.id.circle_iv:
                mCircleIv.setBackgroundResource(R.drawable.circle_sel);
                break;
            default:
                break;
        }
    }

    public void modifyText(String textString, int currentTextFore, int currentTextBack) {
        // Marks text as both current and last editor, so a later switch to another editor runs the
        // text hand-over in changeEditorState.
        mCurrentEditor = mTextIv;
        mLastEditor = mTextIv;
        // A fore colour outside the palette gives null. Highlights then stay as they were, and
        // mCurrentColor and mLastColor both become null, so the next swatch tap resizes only the
        // tapped swatch.
        ImageView currentColorIv = getColorIv(currentTextFore);
        if (currentColorIv != null && mLastColor != currentColorIv) {
            if (mLastColor != null) {
                RelativeLayout.LayoutParams lastColorLayoutParams = (RelativeLayout.LayoutParams) mLastColor.getLayoutParams();
                lastColorLayoutParams.width = mNorSize;
                lastColorLayoutParams.height = mNorSize;
                mLastColor.setLayoutParams(lastColorLayoutParams);
            }
            RelativeLayout.LayoutParams currentColorLayoutParams = (RelativeLayout.LayoutParams) currentColorIv.getLayoutParams();
            currentColorLayoutParams.width = mSelSize;
            currentColorLayoutParams.height = mSelSize;
            currentColorIv.setLayoutParams(currentColorLayoutParams);
        }
        mCurrentColor = currentColorIv;
        mLastColor = currentColorIv;
        mCurrentTextFore = currentTextFore;
        mCurrentTextBack = currentTextBack;
        // Always reopens in text-fore mode, whatever mode was active before.
        changeColorType(TEXT_FORE_COLOR);
        mPaintStore.setTextForeColor(currentTextFore);
        mPaintStore.setTextBackColor(currentTextBack);
        mColorLl.setVisibility(VISIBLE);
        mEdt.setText(textString);
        mEdt.setTextColor(currentTextFore);
        // A back colour outside the palette makes getCurrentTextBack return 0, which clears the
        // input's background.
        mEdt.setBackgroundResource(getCurrentTextBack(currentTextBack));
    }

    /**
     * Returns the last text colours applied by a swatch tap, an editor hand-over or modifyText.
     */
    public int getCurrentTextFore() {
        return mCurrentTextFore;
    }

    public int getCurrentTextBack() {
        return mCurrentTextBack;
    }

    /**
     * 当点击文本编辑按钮时
     */
    private void onTextEditorClicked() {
        mTextIv.setBackgroundResource(R.drawable.text_sel);
        // The icon stays on its sel drawable for 50 ms, then reverts and the activity starts text
        // drawing.
        postDelayed(() -> {
            mTextIv.setBackgroundResource(R.drawable.text_nor);
            mActivity.startDrawText();
        }, 50L);
    }

    /**
     * 当点击表情编辑按钮时
     */
    private void onEmotionEditorClicked() {
        mEmotionIv.setBackgroundResource(R.drawable.emotion_sel);
        // Same 50 ms sel-then-nor sequence as the text icon, ending in face drawing.
        postDelayed(() -> {
            mEmotionIv.setBackgroundResource(R.drawable.emotion_nor);
            mActivity.startDrawFace();
        }, 50L);
    }

    /**
     * 当点击恢复剪切编辑按钮时
     */
    private void onClipRevertClicked() {
        // The rows swap back before the activity reverts the clip.
        showFunctionLlAfterClipping();
        mActivity.revertClip();
    }

    /**
     * 当点击保存剪切编辑按钮时
     */
    private void onClipSaveClicked() {
        // The rows swap back before the activity saves the clip.
        showFunctionLlAfterClipping();
        mActivity.saveClip();
    }

    /**
     * 文本绘制完成后显示功能布局，恢复颜色布局的下边距并隐藏颜色布局
     */
    public void showFunctionLlAfterDrawingText() {
        mFunctionLl.setVisibility(VISIBLE);
        // LayoutParams here is LinearLayout's, so the palette row's parent must be a LinearLayout;
        // the dimen restores the margin that hideFunctionLlBeforeDrawingText sets to 0.
        LayoutParams colorLlLayoutParams = (LayoutParams) mColorLl.getLayoutParams();
        colorLlLayoutParams.bottomMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.h_pop_edit_image_color_bottom);
        mColorLl.setLayoutParams(colorLlLayoutParams);
        mColorLl.setVisibility(GONE);
    }

    /**
     * 文本绘制之前隐藏功能布局
     */
    public void hideFunctionLlBeforeDrawingText() {
        // Zeroes the palette row's bottom margin while the function row is gone; the palette row's
        // visibility is left as it is.
        mFunctionLl.setVisibility(GONE);
        LayoutParams colorLlLayoutParams = (LayoutParams) mColorLl.getLayoutParams();
        colorLlLayoutParams.bottomMargin = 0;
        mColorLl.setLayoutParams(colorLlLayoutParams);
    }

    private void showFunctionLlAfterClipping() {
        // Reverses hideFunctionLlBeforeClipping.
        mFunctionLl.setVisibility(VISIBLE);
        mClipLl.setVisibility(GONE);
    }

    private void hideFunctionLlBeforeClipping() {
        mFunctionLl.setVisibility(GONE);
        mClipLl.setVisibility(VISIBLE);
    }
}
