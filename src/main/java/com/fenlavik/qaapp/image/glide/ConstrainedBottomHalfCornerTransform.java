package com.fenlavik.qaapp.image.glide;

import android.content.Context;

/**
 * Center-crops to the target's box, so the image is constrained to the view's size rather than
 * keeping its own aspect, and rounds the bottom half (GlideEngine excepts the top two corners).
 */
public class ConstrainedBottomHalfCornerTransform extends CenterCropCornerTransform {

    /**
     * Its own ID keeps these cached results apart from CenterCropCornerTransform's, while the
     * drawing is the same.
     */
    private static final String ID = "ConstrainedBottomHalfCornerTransform";

    public ConstrainedBottomHalfCornerTransform(Context context, float radius) {
        super(context, radius);
    }

    @Override
    protected String getId() {
        return ID;
    }
}
