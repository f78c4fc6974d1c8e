// Stand-in for the PhotoView SDK (com.github.chrisbanes.photoview), not the SDK itself: a small
// zoomable ImageView with the members the app calls, written for this project.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The drawable is fitted and centred in the view by a base matrix; the user's zoom, pan and
 * rotation live in a supplementary matrix applied on top of it, so they survive a drawable swap.
 * Pinch zooms about the fingers, a double tap toggles between fit and 2.5x about the tap, a drag
 * pans a zoomed image, and a single tap is a click.
 */
public class PhotoView extends AppCompatImageView {

    public interface OnScaleChangedListener {
        /**
         * scaleFactor is the change of this step (2 means twice as large as before), about the
         * focus point in view coordinates.
         */
        void onScaleChange(float scaleFactor, float focusX, float focusY);
    }

    /**
     * These are fixed here. PhotoView defaults to 1, 1.75 and 3, and setMinimumScale,
     * setMediumScale and setMaximumScale can change them.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2.5f;
    private static final float MAX_SCALE = 4f;

    private Matrix mBaseMatrix;
    private Matrix mSuppMatrix;
    private Matrix mDrawMatrix;
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private OnScaleChangedListener mOnScaleChangeListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBaseMatrix = new Matrix();
        mSuppMatrix = new Matrix();
        mDrawMatrix = new Matrix();
        // This stays MATRIX. PhotoView also takes other scale types, such as CENTER_CROP, through
        // setScaleType and lays the image out by them.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor) || factor <= 0) {
                    return false;
                }
                scaleBy(factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // This jumps straight to fit or 2.5x. PhotoView animates a double tap and steps
                // through its three levels, minimum to medium to maximum and back.
                float scale = getScale();
                float target = scale < MID_SCALE - 0.01f ? MID_SCALE : MIN_SCALE;
                scaleBy(target / scale, e.getX(), e.getY());
                return true;
            }

            // There is no onFling here, so a drag stops when the finger lifts, while PhotoView
            // carries a fling on.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                boolean atHorizontalEdge = checkBounds();
                applyMatrix();
                // At a horizontal edge the parent (e.g. a pager) may take the swipe over.
                if (atHorizontalEdge && Math.abs(distanceX) > Math.abs(distanceY)) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                }
                return true;
            }
        });
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        mOnScaleChangeListener = listener;
    }

    /**
     * Copies the supplementary matrix (zoom, pan and rotation on top of the fit) into matrix.
     */
    public void getSuppMatrix(Matrix matrix) {
        matrix.set(mSuppMatrix);
    }

    /**
     * Makes matrix the supplementary matrix over the current drawable's fit, so a zoom taken with
     * getSuppMatrix can be put back after setImageDrawable. False when there is nothing to show.
     */
    public boolean setDisplayMatrix(Matrix matrix) {
        if (matrix == null) {
            throw new IllegalArgumentException("Matrix cannot be null");
        }
        if (getDrawable() == null) {
            return false;
        }
        mSuppMatrix.set(matrix);
        checkBounds();
        applyMatrix();
        return true;
    }

    /**
     * Rotates the image by degrees (clockwise) about the centre of the view.
     */
    public void setRotationBy(float degrees) {
        mSuppMatrix.postRotate(degrees % 360, getWidth() / 2f, getHeight() / 2f);
        checkBounds();
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSuppMatrix != null) {
            updateBaseMatrix();
            checkBounds();
            applyMatrix();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null || mScaleDetector == null) {
            return super.onTouchEvent(event);
        }
        ViewParent parent = getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A zoomed image keeps the drag for itself; at fit size the parent may page.
                if (parent != null && getScale() > MIN_SCALE + 0.01f) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                break;
            default:
                break;
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * The current zoom of the supplementary matrix; 1 is the fitted size.
     */
    private float getScale() {
        mSuppMatrix.getValues(mValues);
        return (float) Math.sqrt(mValues[Matrix.MSCALE_X] * mValues[Matrix.MSCALE_X]
                + mValues[Matrix.MSKEW_Y] * mValues[Matrix.MSKEW_Y]);
    }

    /**
     * Scales by factor about (focusX, focusY), kept between the fit and MAX_SCALE, and tells the
     * listener the step actually applied.
     */
    private void scaleBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        float step = target / scale;
        if (Math.abs(step - 1f) < 0.0001f) {
            return;
        }
        mSuppMatrix.postScale(step, step, focusX, focusY);
        checkBounds();
        applyMatrix();
        if (mOnScaleChangeListener != null) {
            mOnScaleChangeListener.onScaleChange(step, focusX, focusY);
        }
    }

    private void resetMatrix() {
        if (mSuppMatrix == null) {
            // Called from the super constructor, before the matrices exist.
            return;
        }
        mSuppMatrix.reset();
        updateBaseMatrix();
        applyMatrix();
    }

    /**
     * Fit-centre: the largest scale that shows the whole drawable, centred in the view.
     */
    private void updateBaseMatrix() {
        mBaseMatrix.reset();
        Drawable drawable = getDrawable();
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        float scale = Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);
        mBaseMatrix.postScale(scale, scale);
        mBaseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2f,
                (viewHeight - drawableHeight * scale) / 2f);
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    private void applyMatrix() {
        if (mSuppMatrix == null) {
            return;
        }
        setImageMatrix(getDrawMatrix());
    }

    /**
     * Keeps the image on screen: a side smaller than the view is centred, a larger side may not
     * leave a gap at either edge. Returns true when the image touches a horizontal edge.
     */
    private boolean checkBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return true;
        }
        mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(mDisplayRect);
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float deltaX = 0;
        float deltaY = 0;
        boolean atHorizontalEdge;
        if (mDisplayRect.width() <= viewWidth) {
            deltaX = (viewWidth - mDisplayRect.width()) / 2f - mDisplayRect.left;
            atHorizontalEdge = true;
        } else if (mDisplayRect.left >= 0) {
            deltaX = -mDisplayRect.left;
            atHorizontalEdge = true;
        } else if (mDisplayRect.right <= viewWidth) {
            deltaX = viewWidth - mDisplayRect.right;
            atHorizontalEdge = true;
        } else {
            atHorizontalEdge = false;
        }
        if (mDisplayRect.height() <= viewHeight) {
            deltaY = (viewHeight - mDisplayRect.height()) / 2f - mDisplayRect.top;
        } else if (mDisplayRect.top > 0) {
            deltaY = -mDisplayRect.top;
        } else if (mDisplayRect.bottom < viewHeight) {
            deltaY = viewHeight - mDisplayRect.bottom;
        }
        mSuppMatrix.postTranslate(deltaX, deltaY);
        return atHorizontalEdge;
    }
}
