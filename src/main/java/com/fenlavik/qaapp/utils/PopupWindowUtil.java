/*
 * Places a popup on the roomier side of the touch point within its parent.
 */
package com.fenlavik.qaapp.utils;

public class PopupWindowUtil {

    public static float getShowLocationX(float pwWidth, float pwParentWidth, float eventX) {
        float localX;
        // A touch in the left half starts the popup 10 to the right of it; otherwise the popup's
        // right edge sits 10 to the left of it.
        if (eventX < pwParentWidth / 2) {
            localX = eventX + 10; //显示在right
        } else {
            localX = eventX - pwWidth - 10; //显示在left
        }

        return localX;
    }

    public static float getShowLocationY(float popupHeight, float parent, float downY) {
        // PopupWindow在y轴方向上应该滑倒的坐标的位置
        //如果在屏幕的上方，则方向向屏幕的下方
        float locationY;
        // The vertical split works the same way but with no margin: in the upper half the popup
        // opens below the touch, and in the lower half it ends at the touch.
        if (downY < parent / 2) {
            locationY = downY;
        } else {
            locationY = downY - popupHeight;
        }

        return locationY;
    }
}
