/*
 * Builds the filled rectangles that draw a frame just outside a width by height area, using
 * coordinates relative to its top-left corner. The frame is a hollow square at each corner joined
 * by four strokes. The returned 20 rects are four sides per corner box, clockwise from top-left,
 * then the left, top, right and bottom connectors.
 */
package com.fenlavik.qaapp.image.edit.util;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class StickerEnvelopeHelper {
    public static final float EDGE_OFFSET = 10;
    public static final float TOP_OFFSET = 8;
    public static final float STROKE_WIDTH = 2;
    public static final float GAP_SIZE = 6;

    public static List<RectF> getEdgeRectFs(int width, int height) {
        List<RectF> rectFList = new ArrayList<>();

        // The left boxes span x -20..-10 and the right boxes width+10..width+20. The top boxes
        // span y -18..-8 and the bottom boxes height+8..height+18. Every box is therefore 10 by
        // 10, since both GAP_SIZE + 4 and the literal 10 give that side.
        float leftStart = -EDGE_OFFSET - 10;
        float leftEnd = -EDGE_OFFSET;
        float rightStart = (float) width + EDGE_OFFSET;
        float rightEnd = rightStart + GAP_SIZE + 4;
        float topStart = -EDGE_OFFSET - TOP_OFFSET;
        float topEnd = -TOP_OFFSET;
        float bottomStart = (float) height + TOP_OFFSET;
        float bottomEnd = bottomStart + GAP_SIZE + 4;

        // Outline of the top-left corner box
        rectFList.add(new RectF(leftStart, topStart, leftEnd, topStart + STROKE_WIDTH));
        rectFList.add(new RectF(leftEnd - STROKE_WIDTH, topStart, leftEnd, topEnd));
        rectFList.add(new RectF(leftStart, topEnd - STROKE_WIDTH, leftEnd, topEnd));
        rectFList.add(new RectF(leftStart, topStart, leftStart + STROKE_WIDTH, topEnd));

        // Outline of the top-right corner box
        rectFList.add(new RectF(rightStart, topStart, rightEnd, topStart + STROKE_WIDTH));
        // rightStart + GAP_SIZE + STROKE_WIDTH equals rightEnd - STROKE_WIDTH, so this side is 2
        // wide. The same sum places the bottom sides of the bottom boxes.
        rectFList.add(new RectF(rightStart + GAP_SIZE + STROKE_WIDTH, topStart, rightEnd, topEnd));
        rectFList.add(new RectF(rightStart, topEnd - STROKE_WIDTH, rightEnd, topEnd));
        rectFList.add(new RectF(rightStart, topStart, rightStart + STROKE_WIDTH, topEnd));

        // Outline of the bottom-right corner box
        rectFList.add(new RectF(rightStart, bottomStart, rightEnd, bottomStart + STROKE_WIDTH));
        rectFList.add(new RectF(rightStart + GAP_SIZE + STROKE_WIDTH, bottomStart, rightEnd, bottomEnd));
        rectFList.add(new RectF(rightStart, bottomStart + GAP_SIZE + STROKE_WIDTH, rightEnd, bottomEnd));
        rectFList.add(new RectF(rightStart, bottomStart, rightStart + STROKE_WIDTH, bottomEnd));

        // Outline of the bottom-left corner box
        rectFList.add(new RectF(leftStart, bottomStart, leftEnd, bottomStart + STROKE_WIDTH));
        rectFList.add(new RectF(leftEnd - STROKE_WIDTH, bottomStart, leftEnd, bottomEnd));
        rectFList.add(new RectF(leftStart, bottomStart + GAP_SIZE + STROKE_WIDTH, leftEnd, bottomEnd));
        rectFList.add(new RectF(leftStart, bottomStart, leftStart + STROKE_WIDTH, bottomEnd));

        // Lines connecting the corner boxes
        float horizontalTop = topStart + 4;
        float horizontalLeft = leftEnd;
        float horizontalRight = rightStart;
        float verticalLeft = leftStart + 4;
        float verticalTop = topEnd;
        float verticalBottom = bottomStart;
        float rightCenter = rightStart + 3;
        float bottomCenter = bottomStart + 3;

        // Each connector is 2 wide and centred on the mid-line of the boxes it joins. They sit at
        // x -16..-14 and y -14..-12 near the origin, and at x width+14..width+16 and y
        // height+12..height+14 on the far sides. Each one spans only the gap between its boxes.
        rectFList.add(new RectF(verticalLeft, verticalTop, verticalLeft + STROKE_WIDTH, verticalBottom));
        rectFList.add(new RectF(horizontalLeft, horizontalTop, horizontalRight, horizontalTop + STROKE_WIDTH));
        rectFList.add(new RectF(rightCenter + 1, verticalTop, rightCenter + 3, verticalBottom));
        rectFList.add(new RectF(horizontalLeft, 1 + bottomCenter, horizontalRight, bottomCenter + 3));

        return rectFList;
    }
}
