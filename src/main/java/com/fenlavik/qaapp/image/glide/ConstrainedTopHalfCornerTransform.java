package com.fenlavik.qaapp.image.glide;

import android.content.Context;

/**
 * Center-crops to the target's box, so the image is constrained to the view's size rather than
 * keeping its own aspect, and rounds the top half (GlideEngine excepts the bottom two corners).
 */
public class ConstrainedTopHalfCornerTransform extends CenterCropCornerTransform {

    /**
     * Each subclass returns its own ID, so this transform and the left-half one stay distinct
     * through getId().
     */
    private static final String ID = "ConstrainedTopHalfCornerTransform";

    public ConstrainedTopHalfCornerTransform(Context context, float radius) {
        super(context, radius);
    }

    @Override
    protected String getId() {
        return ID;
    }
}
