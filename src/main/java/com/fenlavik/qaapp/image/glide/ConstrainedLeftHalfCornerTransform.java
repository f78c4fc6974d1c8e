package com.fenlavik.qaapp.image.glide;

import android.content.Context;

/**
 * Center-crops to the target's box, so the image is constrained to the view's size rather than
 * keeping its own aspect, and rounds the left half (GlideEngine excepts the two right corners).
 */
public class ConstrainedLeftHalfCornerTransform extends CenterCropCornerTransform {

    /**
     * Each subclass returns its own ID, so this transform and the top-half one stay distinct
     * through getId().
     */
    private static final String ID = "ConstrainedLeftHalfCornerTransform";

    public ConstrainedLeftHalfCornerTransform(Context context, float radius) {
        super(context, radius);
    }

    @Override
    protected String getId() {
        return ID;
    }
}
