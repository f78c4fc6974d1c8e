/*
 * A square thumbnail with an overlay image that marks it as ticked. The thumbnail comes either
 * from a URL through GlideEngine or from an object name through RectImageDownloader.
 */
package com.fenlavik.qaapp.image.select.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.image.glide.GlideEngine;
import com.fenlavik.qaapp.oss.download.impl.RectImageDownloader;

public class SquareTickerView extends LinearLayout {

    private ImageView mImageIv;
    private ImageView mOuterIv;

    public SquareTickerView(Context context) {
        super(context);
        init();
    }

    public SquareTickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SquareTickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_square_ticker, this);
        mImageIv = findViewById(R.id.image_iv);
        mOuterIv = findViewById(R.id.outer_iv);
    }

    /**
     * INVISIBLE keeps the overlay's space, so the layout does not shift when the overlay is
     * toggled.
     */
    public void setTicked(boolean ticked) {
        if (ticked) {
            mOuterIv.setVisibility(VISIBLE);
        } else {
            mOuterIv.setVisibility(INVISIBLE);
        }
    }

    /**
     * Loads from a URL straight into the thumbnail view through GlideEngine.
     */
    public void setImage(String url) {
        GlideEngine.loadImage(mImageIv, url);
    }

    /**
     * Builds a RectImageDownloader from the hosting activity, which must be an IActivity, and the
     * object name. It is pointed at mImageIv, and run starts the load.
     */
    public void setImage(String objectName, String bucketName) {
        new RectImageDownloader(
                (IActivity) getContext(), objectName)
                .applyImageIv(mImageIv)
                .run();
    }
}
