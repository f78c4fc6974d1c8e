/*
 * Holds one shared set of Paint objects for text, text background, stickers, their envelope
 * handles, doodle strokes and the clip frame, each created with anti-aliasing and bitmap
 * filtering. Getters return the same mutable instances, so a setter such as setTextSize changes
 * the paint for every caller; this is how TextStickerDrawer picks up the current text size and
 * color. Default colors are read from app resources when the class loads, so the application
 * instance must exist before first use. resetStore returns the text and doodle settings to these
 * defaults.
 */
package com.fenlavik.qaapp.image.edit.common;

import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IApplication;

/***
 * 스티커 , 그림판 등의 텍스트 , 스티커 , 그림 등을 그려주기 위한 리소스 관리
 *
 */

public class PaintStore {

    private static final int DEFAULT_TEXT_SIZE = 38;

    private static final int DEFAULT_TEXT_FORE_COLOR = IApplication.getInstance().getResources().getColor(R.color.pen_white);

    /**
     * Color int 0 is fully transparent, so by default text gets no visible background.
     */
    private static final int DEFAULT_TEXT_BACK_COLOR = 0;

    private static final int DEFAULT_STICKER_ENVELOPE_COLOR = IApplication.getInstance().getResources().getColor(R.color.pen_envelope);

    private static final int DEFAULT_DOODLE_COLOR = IApplication.getInstance().getResources().getColor(R.color.white);

    private static final int DEFAULT_DOODLE_WIDTH = 8;

    private static final int CLIP_DARK_COLOR = IApplication.getInstance().getResources().getColor(R.color.clip_dark_color);

    private static final int CLIP_SHADOW_COLOR = IApplication.getInstance().getResources().getColor(R.color.clip_shadow_color);

    private static PaintStore instance;

    private Paint mCommonPaint;

    private Paint mTextForePaint;

    private Paint mTextBackPaint;

    private Paint mStickerPaint;

    private Paint mStickerEnvelopePaint;

    private Paint mDoodlePaint;

    private Paint mClipCornerPaint;

    private Paint mClipFramePaint;

    private Paint mClipGridPaint;

    private Paint mClipBackgroundPaint;

    /**
     * Double-checked locking so the store is built once even if several threads ask at the same
     * time.
     */
    public static PaintStore getInstance() {
        if (instance == null) {
            synchronized (PaintStore.class) {
                if (instance == null) {
                    initStore();
                }
            }
        }
        return instance;
    }

    private static void initStore() {
        PaintStore lStore = new PaintStore();
        // The instance is published first and each paint is created after it; every init call sets
        // its own field, so their order among themselves does not matter.
        instance = lStore;
        lStore.initCommonPaint();
        lStore.initTextForePaint();
        lStore.initTextBackPaint();
        lStore.initStickerPaint();
        lStore.initStickerEnvelopePaint();
        lStore.initDoodlePaint();
        lStore.initClipCornerPaint();
        lStore.initClipFramePaint();
        lStore.initClipGridPaint();
        lStore.initClipBackgroundPaint();
    }

    /**
     * Only text size, text colors and doodle color go back to defaults; sticker, envelope and clip
     * paints are left as they are.
     */
    public void resetStore() {
        PaintStore lStore = instance;
        lStore.setTextSize(DEFAULT_TEXT_SIZE);
        lStore.setTextForeColor(DEFAULT_TEXT_FORE_COLOR);
        lStore.setTextBackColor(DEFAULT_TEXT_BACK_COLOR);
        lStore.setDoodleColor(DEFAULT_DOODLE_COLOR);
    }

    /***
     * 일반적인 그리기 할 수 있는 타입들을 정의 한다.
     */
    private void initCommonPaint() {
        mCommonPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /***
     * 글씨 쓰기에 쓰일 Paint 객체를 기본값으로 생성한다.
     */
    private void initTextForePaint() {
        mTextForePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mTextForePaint.setTextSize(DEFAULT_TEXT_SIZE);
        mTextForePaint.setColor(DEFAULT_TEXT_FORE_COLOR);
    }

    /***
     * 글씨 배경에 쓰일 Paint 객체를 기본값으로 생성한다.
     */
    private void initTextBackPaint() {
        mTextBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mTextBackPaint.setColor(DEFAULT_TEXT_BACK_COLOR);
        mTextBackPaint.setStyle(Paint.Style.FILL);
    }

    private void initStickerPaint() {
        mStickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    private void initStickerEnvelopePaint() {
        mStickerEnvelopePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        mStickerEnvelopePaint.setColor(DEFAULT_STICKER_ENVELOPE_COLOR);
        mStickerEnvelopePaint.setStyle(Paint.Style.FILL);
    }

    private void initDoodlePaint() {
        mDoodlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mDoodlePaint.setColor(DEFAULT_DOODLE_COLOR);
        mDoodlePaint.setStyle(Paint.Style.STROKE);
        mDoodlePaint.setStrokeWidth(DEFAULT_DOODLE_WIDTH);
        // The corner radius equals the stroke width, 8, which together with round caps and joins
        // softens sharp turns in a drawn path.
        mDoodlePaint.setPathEffect(new CornerPathEffect(DEFAULT_DOODLE_WIDTH));
        mDoodlePaint.setStrokeCap(Paint.Cap.ROUND);
        mDoodlePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    private void initClipCornerPaint() {
        mClipCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mClipCornerPaint.setColor(CLIP_DARK_COLOR);
        mClipCornerPaint.setStyle(Paint.Style.FILL);
    }

    private void initClipFramePaint() {
        mClipFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mClipFramePaint.setColor(CLIP_SHADOW_COLOR);
        mClipFramePaint.setStyle(Paint.Style.FILL);
        // Alpha is applied after the color because setColor would replace it; 180 of 255 leaves
        // the frame about 70% opaque.
        mClipFramePaint.setAlpha(180);
    }

    private void initClipGridPaint() {
        mClipGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mClipGridPaint.setColor(CLIP_DARK_COLOR);
        mClipGridPaint.setStyle(Paint.Style.STROKE);
        // Grid lines are drawn as 20-pixel dashes with 20-pixel gaps, starting at phase 0.
        mClipGridPaint.setPathEffect(new DashPathEffect(new float[]{20, 20}, 0));
    }

    private void initClipBackgroundPaint() {
        mClipBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mClipBackgroundPaint.setColor(0xFF000000);
        // Black at alpha 210 covers whatever lies under it at about 82% opacity.
        mClipBackgroundPaint.setAlpha(210);
        mClipBackgroundPaint.setStyle(Paint.Style.FILL);
    }

    public Paint getCommonPaint() {
        return mCommonPaint;
    }

    public Paint getTextForePaint() {
        return mTextForePaint;
    }

    public Paint getTextBackPaint() {
        return mTextBackPaint;
    }

    public Paint getStickerPaint() {
        return mStickerPaint;
    }

    public Paint getStickerEnvelopePaint() {
        return mStickerEnvelopePaint;
    }

    public Paint getDoodlePaint() {
        return mDoodlePaint;
    }

    public Paint getClipCornerPaint() {
        return mClipCornerPaint;
    }

    public Paint getClipFramePaint() {
        return mClipFramePaint;
    }

    public Paint getClipGridPaint() {
        return mClipGridPaint;
    }

    public Paint getClipBackgroundPaint() {
        return mClipBackgroundPaint;
    }

    /**
     * Affects only the fore paint; TextStickerDrawer reads its metrics again before each split and
     * each bitmap.
     */
    public void setTextSize(int aTextSize) {
        mTextForePaint.setTextSize(aTextSize);
    }

    public void setTextForeColor(int aTextColor) {
        mTextForePaint.setColor(aTextColor);
    }

    public void setTextBackColor(int aTextBackColor) {
        mTextBackPaint.setColor(aTextBackColor);
    }

    public int getDoodleColor() {
        return mDoodlePaint.getColor();
    }

    public void setDoodleColor(int aColor) {
        mDoodlePaint.setColor(aColor);
    }

    public int getDoodleWidth() {
        // Returns the constant, not the doodle paint's current stroke width.
        return DEFAULT_DOODLE_WIDTH;
    }
}
