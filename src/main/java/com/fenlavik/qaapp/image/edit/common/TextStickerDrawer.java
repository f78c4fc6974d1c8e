/*
 * Lays out a text string into lines and draws them into a new bitmap over a rounded background.
 * setText first splits at each newline, then wraps each piece by measured width against the limit
 * from setMaxDrawnLineLengthPermitted, recording the widest piece that fit. getTextBitmap then
 * sizes the bitmap from that width, the line count, the font height and the paddings. It is a
 * shared singleton holding per-call state, so setMaxDrawnLineLengthPermitted, setText and
 * getTextBitmap must run in that order for one text before it is used for another. Paints and font
 * metrics are fetched from PaintStore on each call.
 */
package com.fenlavik.qaapp.image.edit.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/***
 * 스티커 텍스트 , 혹은 텍스트 그리기 Util 클래스
 *
 */

public class TextStickerDrawer {

    private static TextStickerDrawer helper;

    private List<String> mLines;

    private float mMaxDrawnLineLengthPermitted;

    /**
     * Widest measured line that fit within the limit since the last setText; it sets the bitmap
     * width.
     */
    private float mMaxDrawnLineLength;

    /**
     * Line pitch: ascent plus descent, both as positive distances.
     */
    private float mPaintFontHeight;

    private float mPaintFontDescent;

    private float mPaintFontAscent;

    private Paint mTextPaint;

    private Paint mTextBackPaint;

    /**
     * Paddings and corner radius stay 0 until setTextDimen is called.
     */
    private int mTextHorizontalPadding;

    private int mTextVerticalPadding;

    private int mTextRadius;

    private int mTextBitmapWidth;

    private int mTextBitmapHeight;

    private String mText;

    public static TextStickerDrawer getInstance() {
        if (helper == null) {
            synchronized (TextStickerDrawer.class) {
                if (helper == null) {
                    initStickerHelper();
                }
            }
        }
        return helper;
    }

    private static void initStickerHelper() {
        TextStickerDrawer lHelper = new TextStickerDrawer();
        helper = lHelper;
    }

    private void getTextPaint() {
        mTextPaint = PaintStore.getInstance().getTextForePaint();
        // Paint.ascent() is negative because it lies above the baseline, so it is negated to get a
        // positive distance.
        mPaintFontAscent = -mTextPaint.ascent();
        mPaintFontDescent = mTextPaint.descent();
        mPaintFontHeight = mPaintFontAscent + mPaintFontDescent;
    }

    private void getTextBackPaint() {
        mTextBackPaint = PaintStore.getInstance().getTextBackPaint();
    }

    public void setTextDimen(int aTextHorizontalpaddint, int aTextVerticalPadding, int aTextRadius) {
        mTextHorizontalPadding = aTextHorizontalpaddint;
        mTextVerticalPadding = aTextVerticalPadding;
        mTextRadius = aTextRadius;
    }

    public void setMaxDrawnLineLengthPermitted(float aGivenLength) {
        mMaxDrawnLineLengthPermitted = aGivenLength;
    }

    public void setText(String aText) {
        getTextPaint();
        mText = aText;
        // Reset so the width reflects only this text.
        mMaxDrawnLineLength = 0;
        initLines();
    }

    private void initLines() {
        List<String> lLines = splitByManualLineShift(mText);
        mLines = new ArrayList<String>();
        for (String lLine : lLines) {
            List<String> lLLines = splitDrawnLines(lLine);
            mLines.addAll(lLLines);
        }
    }

    public Bitmap getTextBitmap() {

        getTextPaint();
        getTextBackPaint();
        // Example: a widest line of 150.7 with horizontal padding 10 gives width 170; font height
        // 44.5, 3 lines and vertical padding 8 give height 149. Empty text yields no lines, so
        // with zero padding both sizes are 0, which Bitmap.createBitmap does not accept.
        mTextBitmapWidth = (int) (mMaxDrawnLineLength + 2 * mTextHorizontalPadding);
        mTextBitmapHeight = (int) (mPaintFontHeight * mLines.size() + 2 * mTextVerticalPadding);

        Bitmap lTextBitmap = Bitmap.createBitmap(mTextBitmapWidth, mTextBitmapHeight, Bitmap.Config.ARGB_8888);
        // Every pixel starts transparent, so areas outside the rounded corners show through.
        for (int i = 0; i < lTextBitmap.getWidth(); i++) {
            for (int j = 0; j < lTextBitmap.getHeight(); j++) {
                lTextBitmap.setPixel(i, j, 0x00000000);
            }
        }

        Canvas extendCanvas = new Canvas(lTextBitmap);
        extendCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        RectF extendRect = new RectF(0, 0, lTextBitmap.getWidth(),
                lTextBitmap.getHeight());
        extendCanvas.drawRoundRect(extendRect, mTextRadius, mTextRadius, mTextBackPaint);
        for (int linePosition = 0; linePosition < mLines.size(); ++linePosition) {
            // Baselines step by the font height from padding plus ascent: with padding 8, ascent
            // 35 and height 44, the lines sit at y 43, 87 and 131.
            extendCanvas.drawText(
                    mLines.get(linePosition),
                    mTextHorizontalPadding,
                    (int) (mTextVerticalPadding + mPaintFontAscent
                            + linePosition * mPaintFontHeight), mTextPaint);
        }

        return lTextBitmap;
    }

    private List<String> splitByManualLineShift(String aTextToSplit) {

        List<String> lLines = new ArrayList<String>();
        // "a\nb" gives [a, b]; "a\n" gives [a], since a trailing empty piece is not added;
        // "a\n\nb" keeps the empty middle piece.
        int lLineShiftSymbolIndex = aTextToSplit.indexOf("\n");
        if (lLineShiftSymbolIndex == -1) {
            lLines.add(aTextToSplit);
            return lLines;
        }

        int lLastLinePos = 0;
        while (lLineShiftSymbolIndex != -1) {
            String lLine = aTextToSplit.substring(lLastLinePos, lLineShiftSymbolIndex);
            lLines.add(lLine);
            lLastLinePos = lLineShiftSymbolIndex + 1;
            lLineShiftSymbolIndex = aTextToSplit.indexOf("\n", lLastLinePos);
        }
        if (lLastLinePos < aTextToSplit.length()) {
            String lLastLine = aTextToSplit.substring(lLastLinePos);
            lLines.add(lLastLine);
        }
        return lLines;
    }

    /**
     * Greedy wrap by characters: the end grows one character at a time, and the first piece that
     * is too wide is cut back by one character, which then starts the next line. With every
     * character 10 wide and a limit of 25, "abcd" becomes [ab, cd]. An empty piece yields no
     * lines.
     */
    private List<String> splitDrawnLines(String aText) {
        List<String> lLines = new ArrayList<String>();
        int lLineToDrawStart = 0;
        int lLineToDrawEnd = 0;
        while (true) {
            lLineToDrawEnd = Math.min(lLineToDrawEnd + 1, aText.length());
            // Ends once every character has been placed on a line.
            if (lLineToDrawStart >= aText.length()) {
                break;
            }
            while (lLineToDrawEnd <= aText.length()) {
                String lLine = aText.substring(lLineToDrawStart, lLineToDrawEnd);
                float lLineLength = mTextPaint.measureText(lLine);
                if (lLineLength <= mMaxDrawnLineLengthPermitted) {
                    // Only widths that fit are recorded, so the recorded width never exceeds the
                    // limit.
                    mMaxDrawnLineLength = Math.max(mMaxDrawnLineLength, lLineLength);
                    lLineToDrawEnd++;
                    if (lLineToDrawEnd <= aText.length()) {
                        continue;
                    }
                    lLine = aText.substring(lLineToDrawStart);
                    lLines.add(lLine);
                    // Setting start to the length makes the outer check stop the loop on the next
                    // pass.
                    lLineToDrawStart = aText.length();
                } else {
                    lLines.add(aText.substring(lLineToDrawStart, lLineToDrawEnd - 1));
                    // 넘친 글자는 다음 줄의 첫 글자가 된다.
                    lLineToDrawStart = lLineToDrawEnd - 1;
                }
                break;
            }
        }
        return lLines;
    }

}
