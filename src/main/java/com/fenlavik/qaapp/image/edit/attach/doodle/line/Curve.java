/*
 * Freehand stroke: the path starts at the touch point, each onMove point is added to it as a
 * straight segment, and the path is drawn as it is. On onEnd, the area the stroke covers is built
 * once as a Region by uniting copies of the path shifted across a square grid of offsets. Hit
 * tests then check that Region.
 */
package com.fenlavik.qaapp.image.edit.attach.doodle.line;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.fenlavik.qaapp.image.edit.attach.doodle.Doodle;
import com.fenlavik.qaapp.image.edit.util.DoodleHelper;

public class Curve extends Doodle {
    private Path mSpine = new Path();
    private Region mCoverage;

    public Curve(float startX, float startY, int color) {
        super(startX, startY, color);
        mSpine.moveTo(startX, startY);
    }

    @Override
    protected void drawShape(Canvas canvas, Paint doodlePaint) {
        canvas.drawPath(mSpine, doodlePaint);
    }

    @Override
    public void onMove(float endX, float endY) {
        mSpine.lineTo(endX, endY);
    }

    @Override
    protected boolean isContained(float x, float y) {
        return DoodleHelper.isContained(mCoverage, x, y);
    }

    @Override
    public void onEnd(float endX, float endY) {
        super.onEnd(endX, endY);
        // The coverage is built only here, so isContained relies on onEnd having run first.
        mCoverage = computeCoverage(mSpine, mWidth);
    }

    /**
     * 创建脊椎(骨架)Path所覆盖区域对应的Region。
     */
    private Region computeCoverage(Path spine, int strokeRadius) {
        Region result = new Region();
        //对脊椎进行多次叠加形成Region。
        for (int dx = -strokeRadius; dx < strokeRadius; dx++) {
            for (int dy = -strokeRadius; dy < strokeRadius; dy++) {
                // Each offset writes into a new target, so the spine itself is never moved.
                Path target = new Path();
                //偏移Path。
                spine.offset(dx, dy, target);
                //与之前的Region做并集操作。
                result.op(computePathRegion(target), Region.Op.UNION);
            }
        }
        return result;
    }

    /**
     * 从Path中得到Region。
     */
    private static Region computePathRegion(Path path) {
        //得到Path的最大矩形。
        RectF fRect = new RectF();
        path.computeBounds(fRect, true);

        //必须对浮点矩形取整。
        Rect rect = new Rect();
        fRect.roundOut(rect);

        //利用浮点矩形的取整矩形和Path，取得Region。
        Region region = new Region();
        // setPath keeps only the part of the path that lies inside the clip region. Rounding the
        // bounds outward makes the clip fully contain the path.
        region.setPath(path, new Region(rect));
        return region;
    }

}
