/*
 * Base type for items drawn on a canvas that can answer whether a point hits them.
 */
package com.fenlavik.qaapp.image.edit.attach;

import android.graphics.Canvas;

public abstract class Attachment {

    public abstract void draw(Canvas canvas);

    public abstract void drawOnSelected(Canvas canvas);

    public abstract boolean contains(float x, float y);

}
