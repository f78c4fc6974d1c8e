/*
 * Draws an image inline with text and reserves line space for it. getSize rewrites the line's font
 * metrics so the image is centred a quarter of the font height above the baseline. draw then moves
 * the canvas to a vertical position chosen by the span's alignment and paints the drawable there.
 */
package com.fenlavik.qaapp.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CustomImageSpan extends ImageSpan {
    public CustomImageSpan(Context context, Bitmap bitmap, int verticalAlignment) {
        super(context, bitmap, verticalAlignment);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Drawable d = getDrawable();
        canvas.save(); //锁画布(为了保存之前的画布状态)

        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // By default the drawable's bottom meets the line bottom; baseline alignment then lifts it
        // by the font descent.
        int transY = (bottom - d.getBounds().bottom);// 默认是ALIGN_BOTTOM模式

        if (mVerticalAlignment == ALIGN_BASELINE) { //基线
            transY -= fm.descent;
        } else if (mVerticalAlignment == ALIGN_CENTER) { //文字中间
            // Centres the drawable on the midpoint between ascent and descent around baseline y;
            // e.g. y=100, ascent=-30, descent=8 gives a midpoint of 89, so a 40-pixel-high
            // drawable starts at 69.
            transY = (y + fm.descent + y + fm.ascent) / 2 - d.getBounds().bottom / 2;
        }

        canvas.translate(x, transY); //改变画布
        d.draw(canvas);
        canvas.restore();//恢复之前保存的画布状态
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            // 以基线上方四分之一字高为中心放置图片
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int halfDrHeight = (rect.bottom - rect.top) / 2;
            int quarterFontHeight = fontHeight / 4;
            int descent = halfDrHeight - quarterFontHeight;

            // Half the image plus a quarter of the font height goes above the baseline; e.g. font
            // height 40 and image height 60 give ascent -40 and descent 20, so the image's centre
            // sits 10 pixels above the baseline.
            fm.ascent = -(halfDrHeight + quarterFontHeight);
            fm.top = fm.ascent;
            fm.bottom = descent;
            fm.descent = fm.bottom;
        }

        // The advance width is the right edge of the drawable bounds.
        return rect.right;
    }
}
