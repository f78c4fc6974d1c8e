/*
 * Holds one sticker's name, drawable resource ID and decoded bitmap. All three are set in the
 * constructor and have no setters.
 */
package com.fenlavik.qaapp.image.edit.face;

import android.graphics.Bitmap;

/**
 * 一枚贴图表情：名称、资源 ID 和贴到图片上的位图
 */
public class FaceInfo {

    private String name;
    private int resID;
    private Bitmap icon;

    public FaceInfo(String name, int resID, Bitmap icon) {
        this.name = name;
        this.resID = resID;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public int getResID() {
        return resID;
    }

    public Bitmap getIcon() {
        return icon;
    }
}
