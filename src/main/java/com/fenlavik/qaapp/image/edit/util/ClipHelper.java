/*
 * Builds the geometry of an overlay on an axis-aligned rectangle given as left, top, right and
 * bottom: grid lines as {x0, y0, x1, y1} segments, four edge bands and eight corner arms as RectF,
 * plus a linear scale interpolation. Each geometry method has one overload that uses the constants
 * below and one that takes the sizes as arguments. No state is kept, and every call returns a new
 * list. The grid is inset by half a band, so its outer lines run down the middle of the bands
 * getFrameRects returns for the same rectangle.
 */
package com.fenlavik.qaapp.image.edit.util;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class ClipHelper {
    public static final float CORNER_LENGTH = 60;
    public static final float CORNER_THICKNESS = 12;

    /**
     * The grid methods return GRID_SIZE + 1 lines in each direction, so 4 horizontal and 4
     * vertical.
     */
    public static final int GRID_SIZE = 3;

    /**
     * Returns the horizontal lines top to bottom, then the vertical lines left to right. They are
     * spread over the span minus 12 and start 6 in. For a 0..312 square the horizontal lines sit
     * at y 6, 106, 206 and 306, and each runs from x 6 to 306.
     */
    public static List<float[]> getGridLines(float left, float top, float right, float bottom) {
        List<float[]> lineList = new ArrayList<>();

        float gridWidth = right - left;
        float gridHeight = bottom - top;
        float lineInterval = 12;

        for (int i = 0; i < GRID_SIZE + 1; ++i) {
            float gridTop = top + CORNER_THICKNESS / 2 + (float) i * (gridHeight - CORNER_THICKNESS) / (float) GRID_SIZE;
            float gridLeft = left + lineInterval / 2;
            float gridRight = right - lineInterval / 2;

            lineList.add(new float[] {gridLeft, gridTop, gridRight, gridTop});
        }

        for (int i = 0; i < GRID_SIZE + 1; ++i) {
            float gridTop = top + lineInterval / 2;
            float gridBottom = bottom - lineInterval / 2;
            float gridLeft = left + CORNER_THICKNESS / 2 + (float) i * (gridWidth - CORNER_THICKNESS) / (float) GRID_SIZE;

            lineList.add(new float[] {gridLeft, gridTop, gridLeft, gridBottom});
        }

        return lineList;
    }

    /**
     * Returns the top, right, bottom and left bands in that order. The horizontal bands span the
     * full width and the vertical bands the full height, so each corner square is covered twice.
     * If the rectangle is narrower than two thicknesses, opposite bands overlap.
     */
    public static List<RectF> getFrameRects(float left, float top, float right, float bottom) {
        List<RectF> rectFList = new ArrayList<>();

        float horizontalTop = top;
        float horizontalBottom = horizontalTop + CORNER_THICKNESS;
        float horizontalLeft = left;
        float horizontalRight = right;

        rectFList.add(new RectF(horizontalLeft, horizontalTop, horizontalRight, horizontalBottom));

        float verticalLeft = right - CORNER_THICKNESS;
        float verticalRight = right;
        float verticalTop = top;
        float verticalBottom = bottom;

        rectFList.add(new RectF(verticalLeft, verticalTop, verticalRight, verticalBottom));

        horizontalTop = bottom - CORNER_THICKNESS;
        horizontalBottom = bottom;
        horizontalLeft = left;
        horizontalRight = right;

        rectFList.add(new RectF(horizontalLeft, horizontalTop, horizontalRight, horizontalBottom));

        verticalLeft = left;
        verticalRight = left + CORNER_THICKNESS;
        verticalTop = top;
        verticalBottom = bottom;

        rectFList.add(new RectF(verticalLeft, verticalTop, verticalRight, verticalBottom));

        return rectFList;
    }

    /**
     * Returns two arms per corner, horizontal then vertical, in the order top-left, top-right,
     * bottom-right, bottom-left. The two arms of a corner overlap in a square of CORNER_THICKNESS.
     */
    public static List<RectF> getCornerRects(float left, float top, float right, float bottom) {
        List<RectF> rectFList = new ArrayList<>();

        rectFList.add(new RectF(left, top, left + CORNER_LENGTH, top + CORNER_THICKNESS));
        rectFList.add(new RectF(left, top, left + CORNER_THICKNESS, top + CORNER_LENGTH));
        rectFList.add(new RectF(right - CORNER_LENGTH, top, right, top + CORNER_THICKNESS));
        rectFList.add(new RectF(right - CORNER_THICKNESS, top, right, top + CORNER_LENGTH));
        rectFList.add(new RectF(right - CORNER_LENGTH, bottom - CORNER_THICKNESS, right, bottom));
        rectFList.add(new RectF(right - CORNER_THICKNESS, bottom - CORNER_LENGTH, right, bottom));
        rectFList.add(new RectF(left, bottom - CORNER_THICKNESS, left + CORNER_LENGTH, bottom));
        rectFList.add(new RectF(left, bottom - CORNER_LENGTH, left + CORNER_THICKNESS, bottom));

        return rectFList;
    }

    /**
     * internalValue is both the end inset and the amount taken off the span before it is split
     * into GRID_SIZE parts. A value of 0 puts the outer lines exactly on the rectangle edges.
     */
    public static List<float[]> getGridLines(float left, float top, float right, float bottom, float internalValue) {
        List<float[]> lineList = new ArrayList<>();

        float gridWidth = right - left;
        float gridHeight = bottom - top;
        float lineInterval = internalValue;

        for (int i = 0; i < GRID_SIZE + 1; ++i) {
            float gridTop = top + lineInterval / 2 + (float) i * (gridHeight - lineInterval) / (float) GRID_SIZE;
            float gridLeft = left + lineInterval / 2;
            float gridRight = right - lineInterval / 2;

            lineList.add(new float[] {gridLeft, gridTop, gridRight, gridTop});
        }

        for (int i = 0; i < GRID_SIZE + 1; ++i) {
            float gridTop = top + lineInterval / 2;
            float gridBottom = bottom - lineInterval / 2;
            float gridLeft = left + lineInterval / 2 + (float) i * (gridWidth - lineInterval) / (float) GRID_SIZE;

            lineList.add(new float[] {gridLeft, gridTop, gridLeft, gridBottom});
        }

        return lineList;
    }

    /**
     * Same band order and corner overlap as the four-argument version, with frameWidth in place of
     * CORNER_THICKNESS.
     */
    public static List<RectF> getFrameRects(float left, float top, float right, float bottom, float frameWidth) {
        List<RectF> rectFList = new ArrayList<>();

        float horizontalTop = top;
        float horizontalBottom = horizontalTop + frameWidth;
        float horizontalLeft = left;
        float horizontalRight = right;

        rectFList.add(new RectF(horizontalLeft, horizontalTop, horizontalRight, horizontalBottom));

        float verticalLeft = right - frameWidth;
        float verticalRight = right;
        float verticalTop = top;
        float verticalBottom = bottom;

        rectFList.add(new RectF(verticalLeft, verticalTop, verticalRight, verticalBottom));

        horizontalTop = bottom - frameWidth;
        horizontalBottom = bottom;
        horizontalLeft = left;
        horizontalRight = right;

        rectFList.add(new RectF(horizontalLeft, horizontalTop, horizontalRight, horizontalBottom));

        verticalLeft = left;
        verticalRight = left + frameWidth;
        verticalTop = top;
        verticalBottom = bottom;

        rectFList.add(new RectF(verticalLeft, verticalTop, verticalRight, verticalBottom));

        return rectFList;
    }

    /**
     * The arms are not clipped, so a cornerLength over half a side makes arms from neighbouring
     * corners overlap.
     */
    public static List<RectF> getCornerRects(float left, float top, float right, float bottom, float cornerLength, float cornerThickness) {
        List<RectF> rectFList = new ArrayList<>();

        rectFList.add(new RectF(left, top, left + cornerLength, top + cornerThickness));
        rectFList.add(new RectF(left, top, left + cornerThickness, top + cornerLength));
        rectFList.add(new RectF(right - cornerLength, top, right, top + cornerThickness));
        rectFList.add(new RectF(right - cornerThickness, top, right, top + cornerLength));
        rectFList.add(new RectF(right - cornerLength, bottom - cornerThickness, right, bottom));
        rectFList.add(new RectF(right - cornerThickness, bottom - cornerLength, right, bottom));
        rectFList.add(new RectF(left, bottom - cornerThickness, left + cornerLength, bottom));
        rectFList.add(new RectF(left, bottom - cornerLength, left + cornerThickness, bottom));

        return rectFList;
    }

    /**
     * Runs from scaleFrom at elapsedTime 0 to scaleTo at elapsedTime equal to duration, with no
     * clamping. For example, 1 to 2 over 200 at elapsed 50 gives 1.25. A zero duration gives
     * infinity or NaN and throws no exception.
     */
    public static float getScale(float scaleFrom, float scaleTo, float duration, float elapsedTime) {
        return scaleFrom + (scaleTo - scaleFrom) * elapsedTime / duration;
    }
}
