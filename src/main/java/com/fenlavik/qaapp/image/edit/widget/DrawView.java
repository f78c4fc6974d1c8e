/*
 * Shows a photo scaled to fit and centred in the view, with an ordered list of attachments
 * (doodles and stickers) drawn over it. A touch does one of three things, depending on the mode:
 * it starts and extends a doodle of the chosen type, it ends face-sticker mode, or it hit-tests
 * attachments from the top down to select one. Once a sticker is selected, the gesture, scale and
 * rotation detectors move, scale and rotate it. setImageBitmap must run before getCombination or
 * postScale, because it builds the image matrix and the crop rectangle that both use. The owning
 * EditActivity is told when something is drawn, and it is asked to toggle its editor or open text
 * editing.
 */
package com.fenlavik.qaapp.image.edit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.fenlavik.qaapp.image.edit.EditActivity;
import com.fenlavik.qaapp.image.edit.attach.Attachment;
import com.fenlavik.qaapp.image.edit.attach.doodle.Doodle;
import com.fenlavik.qaapp.image.edit.attach.doodle.line.Curve;
import com.fenlavik.qaapp.image.edit.attach.doodle.line.StraightLine;
import com.fenlavik.qaapp.image.edit.attach.doodle.shape.Arrow;
import com.fenlavik.qaapp.image.edit.attach.doodle.shape.StrokeCircle;
import com.fenlavik.qaapp.image.edit.attach.doodle.shape.StrokeRect;
import com.fenlavik.qaapp.image.edit.attach.sticker.Sticker;
import com.fenlavik.qaapp.image.edit.attach.sticker.TextSticker;
import com.fenlavik.qaapp.image.edit.common.PaintStore;
import com.fenlavik.qaapp.image.edit.common.auto.AutoRunnerView;
import com.yalantis.ucrop.util.RotationGestureDetector;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends AutoRunnerView {

    /**
     * init casts the view's context to EditActivity, so the view must be created inside that
     * activity or construction throws ClassCastException.
     */
    private EditActivity mActivity;
    // 涂鸦
    private int drawingDoodleType;
    /**
     * Each ACTION_DOWN reads only one mode: doodle mode wins over face mode, and with neither set
     * a touch selects an attachment.
     */
    private boolean isDrawingDoodle, isDrawingFace;

    // 手势检测器
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private RotationGestureDetector mRotateDetector;

    // 画笔工厂
    private PaintStore mPaintStore = PaintStore.getInstance();

    // 附属图片
    private List<Attachment> mAttachments = new ArrayList<>();
    /**
     * The attachment that touch gestures act on; while it is null, drags, pinches and rotations
     * change nothing.
     */
    private Attachment mSelectedAttachment;

    // 手指是否触摸
    private boolean isTouched;

    // 主图参数
    private Bitmap mBitmap;
    private Matrix mBitmapMatrix;
    /**
     * View-space rectangle covered by the fitted image, computed in setImageBitmap and used by
     * getCombination to crop away the empty bars around the image.
     */
    private Rect mBitmapRect;

    // 宽高
    private float mWidth, mHeight;
    // 缩放点
    private float mPivotX, mPivotY;

    public DrawView(Context context) {
        super(context);
        init();
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mActivity = (EditActivity) getContext();
        initActionDetector();
    }

    // 初始化手势检测器
    private void initActionDetector() {
        this.setScaleType(ImageView.ScaleType.MATRIX);
        mGestureDetector = new GestureDetector(getContext(), new GestureListener(), null, true);
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mRotateDetector = new RotationGestureDetector(new RotateListener());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Cached so that setImageBitmap, new stickers and getCombination size themselves to the
        // view.
        this.mWidth = getMeasuredWidth();
        this.mHeight = getMeasuredHeight();
        this.mPivotX = mWidth / 2;
        this.mPivotY = mHeight / 2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // ImageView draws the main image through the matrix. Attachments go on top in list order,
        // then the selected one's selection decoration, so the decoration is never covered.
        super.onDraw(canvas);
        // 绘图工程
        for (Attachment attachment : mAttachments) {
            attachment.draw(canvas);
        }
        if (mSelectedAttachment != null) {
            mSelectedAttachment.drawOnSelected(canvas);
        }

        // 有选中且没有触摸，则一秒后取消选中
        postDelayed(() -> {
            if (mSelectedAttachment != null && !isTouched) {
                mSelectedAttachment = null;
                invalidate();
            }
        }, 1000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so a second finger's pointer-down or pointer-up matches no case
        // here. Those events still reach the multi-touch block and the detectors below.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                if (isDrawingDoodle) {
                    if (mSelectedAttachment instanceof Doodle) {
                        ((Doodle) mSelectedAttachment).onMove(event.getX(), event.getY());
                    }
                    invalidate();
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                isTouched = true;

                // In doodle mode each press creates a new doodle and selects it, so the following
                // MOVE and UP events feed it.
                if (isDrawingDoodle) {
                    addDoodle(event.getX(), event.getY());
                } else if (isDrawingFace) {
                    mActivity.endDrawFace();
                } else {
                    Attachment attachment = selectTopAttachment(event);
                    if (attachment != null) {
                        // Touching the already selected attachment leaves the order alone. A
                        // different attachment is moved to the end of the list, so it draws last
                        // and wins later hit-tests.
                        if (attachment != mSelectedAttachment) {
                            // 置顶
                            sortAttachments(attachment);
                            mSelectedAttachment = attachment;
                        }
                        invalidate();
                    } else {
                        // 显隐编辑框
                        mActivity.animateInOrOutEditor();
                        mSelectedAttachment = null;
                    }
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                isTouched = false;

                if (isDrawingDoodle) {
                    if (mSelectedAttachment instanceof Doodle) {
                        ((Doodle) mSelectedAttachment).onEnd(event.getX(), event.getY());
                    }
                    invalidate();
                }

                break;
            }

        }

        if (mSelectedAttachment instanceof Sticker) {
            Sticker sticker = (Sticker) mSelectedAttachment;
            // 多点触控
            if (event.getPointerCount() > 1) {
                float x1 = event.getX(0);
                float y1 = event.getY(0);
                float x2 = event.getX(1);
                float y2 = event.getY(1);
                if (sticker.contains(x1, y1) || sticker.contains(x2, y2)) {
                    sticker.setCenterX((x1 + x2) / 2);
                    sticker.setCenterY((y1 + y2) / 2);
                }
            }
        }

        // All three detectors see every event, but their listeners only act on a selected Sticker,
        // so doodles are never moved, scaled or rotated.
        mGestureDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        mRotateDetector.onTouchEvent(event);

        // Returning true keeps the rest of the gesture stream (MOVE, UP) coming to this view.
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Stored at once so that reset and getCombination see the new image. The matrix and
        // display wait for the posted runnable, which reads mWidth and mHeight as they stand when
        // it runs.
        this.mBitmap = bitmap;

        // 设置矩阵，居中展示
        postDelayed(() -> {
            // 绝对居中
            setVisibility(VISIBLE);
            mBitmapMatrix = new Matrix();

            float viewWidth = mWidth;
            float viewHeight = mHeight;
            float viewCenterX = viewWidth / 2;
            float viewCenterY = viewHeight / 2;
            float bitmapWidth = bitmap.getWidth();
            float bitmapHeight = bitmap.getHeight();

            // 移动
            mBitmapMatrix.postTranslate(
                    viewCenterX - bitmapWidth / 2,
                    viewCenterY - bitmapHeight / 2
            );
            // 缩放
            float scaleWidth = viewWidth / bitmapWidth;
            float scaleHeight = viewHeight / bitmapHeight;
            // Fit inside: the smaller ratio wins. Example: a 1080x1920 view with a 2000x1000 image
            // gives scaleWidth 0.54 and scaleHeight 1.92, so scale is 0.54.
            float scale = Math.min(scaleWidth, scaleHeight);
            if (scaleWidth < scaleHeight) {
                // Width-limited case: the image spans the full width, and its scaled half-height
                // sets top and bottom. In the example the half-height is 270 around centre 960, so
                // the rect is (0,690,1080,1230). Adding 0.5f rounds the value before the int cast.
                float halfBitmapHeight = bitmapHeight * scaleWidth / 2;
                mBitmapRect = new Rect(
                        0, (int) (viewCenterY - halfBitmapHeight + 0.5f),
                        (int) mWidth, (int) (halfBitmapHeight + viewCenterY + 0.5f));
            } else {
                // Height-limited case mirrors the above: the image spans the full height, and the
                // scaled half-width sets left and right.
                float halfBitmapWidth = bitmapWidth * scaleHeight / 2;
                mBitmapRect = new Rect(
                        (int) (viewCenterX - halfBitmapWidth + 0.5f), 0,
                        (int) (halfBitmapWidth + viewCenterX + 0.5f), (int) mHeight);
            }
            mBitmapMatrix.postScale(scale, scale, viewCenterX, viewCenterY);

            setImageMatrix(mBitmapMatrix);
            super.setImageBitmap(bitmap);
        }, 100);
    }

    public void reset(Bitmap bitmap) {
        // Recycles the previous image, so mBitmap must already be set by an earlier
        // setImageBitmap.
        this.mBitmap.recycle();
        super.setImageBitmap(null);

        // Replaces the list and returns selection and all modes to their defaults. 111 maps to
        // Curve in addDoodle.
        mAttachments = new ArrayList<>();
        mSelectedAttachment = null;

        // 默认曲线
        drawingDoodleType = 111;
        isDrawingDoodle = false;
        isDrawingFace = false;
        isTouched = false;

        setImageBitmap(bitmap);
    }

    public void addTextSticker(String text, float textSize, int fore, int back) {
        // The sticker is sized against the view and selected at once, so the next gestures move
        // it.
        mSelectedAttachment = new TextSticker(text, textSize, mWidth, mHeight, fore, back);
        TextSticker sticker = (TextSticker) mSelectedAttachment;
        // 添加
        mAttachments.add(sticker);
        // 标记已绘制
        mActivity.setEverDrawn(true);
        invalidate();
    }

    public void replaceTextSticker(String text, float textSize, int fore, int back, TextSticker oldSticker) {
        TextSticker newSticker = new TextSticker(text, textSize, mWidth, mHeight, fore, back);
        // The new sticker takes its graphics state from oldSticker through copyGraphics, then
        // becomes selected and is added on top.
        newSticker.copyGraphics(oldSticker);
        mSelectedAttachment = newSticker;
        mAttachments.add(newSticker);
        mActivity.setEverDrawn(true);
        invalidate();
    }

    public void addFaceSticker(Bitmap bitmap) {
        mSelectedAttachment = new Sticker(bitmap, mWidth, mHeight);
        Sticker sticker = (Sticker) mSelectedAttachment;
        mAttachments.add(sticker);
        // Adding a face sticker also ends face mode in the activity.
        mActivity.endDrawFace();
        mActivity.setEverDrawn(true);
        invalidate();
    }

    public void addFaceSticker(String filePath) {
        addFaceSticker(BitmapFactory.decodeFile(filePath));
    }

    // 添加涂写路线
    private void addDoodle(float x, float y) {
        // Each case starts its shape at the touch point in the current doodle colour from
        // PaintStore.
        switch (drawingDoodleType) {
            case 111: {
                mSelectedAttachment = new Curve(x, y, mPaintStore.getDoodleColor());
                break;
            }
            case 222: {
                mSelectedAttachment = new StraightLine(x, y, mPaintStore.getDoodleColor());
                break;
            }
            case 333: {
                mSelectedAttachment = new Arrow(x, y, mPaintStore.getDoodleColor());
                break;
            }
            case 444: {
                mSelectedAttachment = new StrokeRect(x, y, mPaintStore.getDoodleColor());
                break;
            }
            case 555: {
                mSelectedAttachment = new StrokeCircle(x, y, mPaintStore.getDoodleColor());
                break;
            }
        }
        // The doodle is added on top and started at the same point, so the first MOVE already has
        // a start to extend from.
        mAttachments.add(mSelectedAttachment);
        ((Doodle) mSelectedAttachment).onStart(x, y);
        // 标记已绘制
        mActivity.setEverDrawn(true);
        invalidate();
    }

    // 置顶Attachment
    private void sortAttachments(Attachment attachment) {
        // Removing and then adding moves an existing attachment to the end of the list, i.e. to
        // the top, and the list still holds it once.
        mAttachments.remove(attachment);
        mAttachments.add(attachment);
    }

    // 选中顶层Attachment
    private Attachment selectTopAttachment(MotionEvent event) {
        if (mAttachments.size() == 0) {
            return null;
        }
        // Scans from the end, so when attachments overlap, the topmost one under the finger wins.
        for (int i = mAttachments.size() - 1; i >= 0; i--) {
            if (mAttachments.get(i).contains(event.getX(), event.getY())) {
                return mAttachments.get(i);
            }
        }
        return null;
    }

    // 移除Attachment
    public void removeAttachment(Attachment attachment) {
        mAttachments.remove(attachment);
        invalidate();
    }

    // 后退一步
    public boolean removeLatestAttachment() {
        if (mAttachments.size() > 0) {
            // Removes the last list entry. That is the attachment most recently added or most
            // recently brought to the top, not necessarily the newest one.
            mAttachments.remove(mAttachments.size() - 1);
            invalidate();
            return true;
        }
        return false;
    }

    // Attachment数量
    public int getAttachmentCount() {
        return mAttachments.size();
    }

    public void setDrawingDoodle(boolean drawingDoodle) {
        isDrawingDoodle = drawingDoodle;
    }

    public void setDrawingFace(boolean drawingFace) {
        isDrawingFace = drawingFace;
    }

    public void setDrawingDoodleType(int drawingDoodleType) {
        this.drawingDoodleType = drawingDoodleType;
    }

    // 获取合成的图片
    public Bitmap getCombination() {
        // Composes at view size: the image is drawn with its current display matrix, attachments
        // are drawn in list order, and the result is cropped to mBitmapRect. With the rect
        // (0,690,1080,1230) from the example, the output is 1080x540.
        Bitmap bitmap = Bitmap.createBitmap((int) mWidth, (int) mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();

        // 绘制图片
        canvas.drawBitmap(mBitmap, mBitmapMatrix, mPaintStore.getCommonPaint());
        canvas.restore();

        // 绘制Attachment
        for (Attachment attachment : mAttachments) {
            attachment.draw(canvas);
        }

        return Bitmap.createBitmap(bitmap,
                mBitmapRect.left, mBitmapRect.top,
                mBitmapRect.right - mBitmapRect.left,
                mBitmapRect.bottom - mBitmapRect.top
        );
    }

    @Override
    public void postScale(float scale, float centerX, float centerY) {
        // Scales the main image matrix about the given point and applies it; mBitmapRect keeps the
        // values set in setImageBitmap.
        mBitmapMatrix.postScale(scale, scale, centerX, centerY);
        setImageMatrix(mBitmapMatrix);
    }

    @Override
    public void postTranslate(float dx, float dy) {}

    // 手势检测器
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Scroll distances are the old position minus the new one, so they are negated to make the
         * sticker follow the finger.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // 移动类
            if (mSelectedAttachment instanceof Sticker) {
                ((Sticker) mSelectedAttachment).postTranslate(-distanceX, -distanceY);
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap on a selected text sticker passes its text and colours to the
            // activity's editor.
            if (mSelectedAttachment instanceof TextSticker) {
                // 弹出编辑框
                TextSticker sticker = (TextSticker) mSelectedAttachment;
                mActivity.modifyText(sticker, sticker.getText(), sticker.getFore(), sticker.getBack());
            }
            return true;
        }
    }

    // 缩放监听器
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The scale factor is the ratio since the previous scale event, so each call applies
            // on top of the last.
            if (mSelectedAttachment instanceof Sticker) {
                ((Sticker) mSelectedAttachment).postScale(detector.getScaleFactor());
                invalidate();
            }
            return true;
        }
    }

    // 旋转监听器
    private class RotateListener extends RotationGestureDetector.SimpleOnRotationGestureListener {
        @Override
        public boolean onRotation(RotationGestureDetector rotationDetector) {
            // Rotates the selected sticker by the angle the rotation detector reports for this
            // event.
            if (mSelectedAttachment instanceof Sticker) {
                ((Sticker) mSelectedAttachment).postRotate(rotationDetector.getAngle());
                invalidate();
            }
            return true;
        }
    }
}
