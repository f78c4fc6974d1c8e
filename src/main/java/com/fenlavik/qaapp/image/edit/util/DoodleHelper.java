/*
 * Independent static helpers for region hit-testing and for distances between points and lines.
 */
package com.fenlavik.qaapp.image.edit.util;

import android.graphics.Region;

public class DoodleHelper {
    /**
     * Checks the four integer points half a unit off (x, y) on each axis and returns on the first
     * hit. The casts truncate toward zero, so x 10.3 tests columns 9 and 10.
     */
    public static boolean isContained(Region region, float x, float y) {
        if (region.contains((int) (x - 0.5f), (int) (y - 0.5f))) {
            return true;
        }
        if (region.contains((int) (x - 0.5f), (int) (y + 0.5f))) {
            return true;
        }
        if (region.contains((int) (x + 0.5f), (int) (y + 0.5f))) {
            return true;
        }
        if (region.contains((int) (x + 0.5f), (int) (y - 0.5f))) {
            return true;
        }

        return false;
    }

    public static float calculateDistance(float pointX0, float pointY0, float pointX1, float pointY1) {
        float deltaX = pointX0 - pointX1;
        float deltaY = pointY0 - pointY1;

        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Measures to the infinite line through both endpoints, not to the segment, and equal
     * endpoints take the vertical branch. Otherwise it uses |A*x + B*y + C| / sqrt(A² + B²). For
     * line (0,0)-(4,4) and point (4,0) that gives 16 / 5.66 ≈ 2.83.
     */
    public static float calculatePointLineDistance(float pointX, float pointY, float lineX0, float lineY0, float lineX1, float lineY1) {
        if (lineX0 == lineX1) {
            return Math.abs(pointX - lineX0);
        }

        if (lineY0 == lineY1) {
            return Math.abs(pointY - lineY0);
        }

        double lineLength = Math.sqrt((lineY1 - lineY0) * (lineY1 - lineY0) + (lineX0 - lineX1) * (lineX0 - lineX1));

        return (float) (Math.abs((lineY1 - lineY0) * pointX + (lineX0 - lineX1) * pointY + (lineX1 * lineY0 - lineX0 * lineY1)) / lineLength);
    }
}
