/*
 * A single square cell of an image picker with three looks: ready (outer background and add
 * button), showing an image (a rounded, center-cropped load through GlideEngine plus a remove
 * button), and awaiting (blank). Taps on the image and on the remove button go to optional
 * listeners, and the add button asks the hosting activity to check image permission. The cell
 * keeps the shown path both in mImagePath and as the view tag. Both are reset to "" and null when
 * no image is shown. The view's context must be an IActivity.
 */
package com.fenlavik.qaapp.image.select.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.rect.SquareLayout;
import com.fenlavik.qaapp.image.glide.GlideEngine;

public class SelectSquareImageLayout extends RelativeLayout {
    private SquareLayout mSquareLayout;

    private ImageView mImageIv;
    private ImageButton mAddIb;
    private ImageButton mRemoveIb;

    private String mImagePath;

    private float mRadius;

    private IOnImageRemovedListener mOnImageRemovedListener;

    private IOnImageClickedListener mOnImageClickedListener;

    private IActivity mActivity;

    public interface IOnImageRemovedListener {
        void onImageRemoved();
    }

    public interface IOnImageClickedListener {
        void onClick();
    }

    public SelectSquareImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SelectSquareImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectSquareImageLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_select_square_image, this);
        // The cast throws ClassCastException if the view is built with a context that does not
        // implement IActivity.
        mActivity = (IActivity) getContext();
        mSquareLayout = findViewById(R.id.square_layout);
        mImageIv = findViewById(R.id.image_iv);
        // The listener is read at click time, so it can be set after construction. Taps are
        // dropped while no listener is set.
        mImageIv.setOnClickListener(view -> {
            if (null != mOnImageClickedListener) {
                mOnImageClickedListener.onClick();
            }
        });
        mAddIb = findViewById(R.id.add_ib);
        mAddIb.setOnClickListener(view -> mActivity.checkImagePermission());
        mRemoveIb = findViewById(R.id.remove_ib);
        mRemoveIb.setOnClickListener(view -> {
            if (null != mOnImageRemovedListener) {
                mOnImageRemovedListener.onImageRemoved();
            }
        });
        // The corner radius is read once as a pixel offset and reused for every image this cell
        // loads.
        mRadius = mActivity.getResources().getDimensionPixelOffset(R.dimen.h_insert_image_corner_radius);
    }

    /**
     * Ready state: an empty slot that offers the add button. setImageResource(0) drops any bitmap
     * still held from an earlier image.
     */
    public void setReady() {
        setTag(null);
        mImagePath = "";
        mSquareLayout.setBackgroundResource(R.drawable.bg_insert_image_outer);
        mImageIv.setImageResource(0);
        mImageIv.setVisibility(View.INVISIBLE);
        mAddIb.setVisibility(View.VISIBLE);
        mRemoveIb.setVisibility(View.INVISIBLE);
    }

    /**
     * The tag mirrors the path, so code holding only the view can find its image. The background
     * is removed so the loaded image fills the square.
     */
    public void setImage(String imagePath) {
        setTag(imagePath);
        mImagePath = imagePath;
        mSquareLayout.setBackgroundResource(0);
        GlideEngine.loadCenterCropCornerImage(mImageIv, imagePath, mRadius);
        mImageIv.setVisibility(View.VISIBLE);
        mAddIb.setVisibility(View.INVISIBLE);
        mRemoveIb.setVisibility(View.VISIBLE);
    }

    /**
     * Awaiting state: no background, image or buttons, so the cell looks blank. The list layout
     * keeps slots beyond the ready one in this state.
     */
    public void setAwaiting() {
        setTag(null);
        mImagePath = "";
        mSquareLayout.setBackgroundResource(0);
        mImageIv.setImageResource(0);
        mImageIv.setVisibility(View.INVISIBLE);
        mAddIb.setVisibility(View.INVISIBLE);
        mRemoveIb.setVisibility(View.INVISIBLE);
    }

    public String getImagePath() {
        return mImagePath;
    }

    /**
     * Cancels any pending Glide request for the image view and frees what it loaded. Visibility,
     * tag and path stay as they are.
     */
    public void clear() {
        Glide.with(getContext()).clear(mImageIv);
    }

    public void setOnImageRemovedListener(IOnImageRemovedListener listener) {
        mOnImageRemovedListener = listener;
    }


    public void setOnImageClickedListener(IOnImageClickedListener listener) {
        mOnImageClickedListener = listener;
    }
}
