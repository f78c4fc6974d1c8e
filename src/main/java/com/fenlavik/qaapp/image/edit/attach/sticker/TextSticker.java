/*
 * Turns a string into a bitmap through the shared TextStickerDrawer and places it as a Sticker,
 * keeping the text and two color ints beside it. copyGraphics copies the position, pivot and
 * geometry of another sticker into this one.
 */
package com.fenlavik.qaapp.image.edit.attach.sticker;

import android.graphics.Bitmap;

import com.fenlavik.qaapp.image.edit.common.TextStickerDrawer;

/***
 * 스티커 텍스트, 텍스트 붙이기
 *
 */

public class TextSticker extends Sticker {

    private String mText;

    private int mFore;

    private int mBack;

    public TextSticker(String aText, float aMaxDrawnLineWidth, float aViewWidth,
                       float aViewHeight, int aFore, int aBack) {
        // The null bitmap makes the superclass skip its setup; the real setup follows once the
        // text bitmap exists.
        super(null, aViewWidth, aViewHeight);
        Bitmap lTextBitmap = getTextBitmap(aText, aMaxDrawnLineWidth);
        initGraphics(lTextBitmap, aViewWidth, aViewHeight);
        mText = aText;
        mFore = aFore;
        mBack = aBack;
    }

    private Bitmap getTextBitmap(String aText, float aMaxDrawnLineWidth) {
        TextStickerDrawer lHelper = TextStickerDrawer.getInstance();
        // The limit must be set before setText, because setText wraps the lines against it.
        lHelper.setMaxDrawnLineLengthPermitted(aMaxDrawnLineWidth);
        lHelper.setText(aText);
        return lHelper.getTextBitmap();
    }

    public String getText() {
        return mText;
    }

    public void setText(String aText) {
        mText = aText;
    }

    public int getFore() {
        return mFore;
    }

    public int getBack() {
        return mBack;
    }

    /**
     * Writes into this sticker's existing objects, so its bitmap must have been non-null at
     * construction; the envelope list ends up holding the same RectF instances as the source.
     */
    public void copyGraphics(Sticker aTextSticker) {
        mTransform.set(aTextSticker.mTransform);
        mInvertedTransform.set(aTextSticker.mInvertedTransform);
        mCenterX = aTextSticker.mCenterX;
        mCenterY = aTextSticker.mCenterY;
        mBitmapBoundary.set(aTextSticker.mBitmapBoundary);
        mBitmapRect.set(aTextSticker.mBitmapRect);
        mEnvelopeRects.clear();
        mEnvelopeRects.addAll(aTextSticker.mEnvelopeRects);
    }
}
