package com.fenlavik.qaapp.image.edit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.fenlavik.qaapp.image.edit.common.PaintStore;
import com.fenlavik.qaapp.image.edit.common.auto.AutoMoveRunnable;
import com.fenlavik.qaapp.image.edit.common.auto.AutoRunnerView;
import com.fenlavik.qaapp.image.edit.common.auto.AutoScaleRunnable;
import com.fenlavik.qaapp.image.edit.common.auto.interfaces.IAutoRunFinishListener;
import com.fenlavik.qaapp.image.edit.util.ClipHelper;

import java.util.Date;

/**
 * 이미지 프레임 자르기 처리를 위한 View
 *
 * [구성]
 * - 1) mBitmapWindow : mBitmapMatrix 에 대한 비트맵 사각 면을 의미
 * - 2) mClipWindow : 뷰의 clip 사각 면을 의미
 * - 3) mClipCorner : mClipWindow 를 둘러싼 모서리 사각 면을 의미
 * - 4) mClipCornerBound : mClipCorner 의 모서리들이 배치 가능한 범위를 의미
 *
 * [주요 기능]
 * - 확대/축소 및 이동: GestureDetector 및 ScaleGestureDetector 를 통한 이동이 이루어지며
 * - mClipCorner 이동: mAdjustingCorner 를 기준으로 mClipCorner 의 모서리 이동이 이루어지며
 * - 자동정렬: 손을 뗄 때 mTempMatrix 연산을 통한 자동정렬이 이루어진다.
 */
public class ClipView extends AutoRunnerView {

    /** 뷰 크기에 대한 배치 제약 사각 면의 비율 */
    private final static float PREASSIGNED_CONTRACT_RATIO = 0.82f;

    /** 모서리 터치 판정 영역 */
    private final static RectF CLIP_CORNER_TOUCH_AREA = new RectF(-50,-50,50,50);

    public interface OnEmptySpaceTouchDownListener {
        void onTouchDown();
    }

    private PaintStore mPaintStore = PaintStore.getInstance();

    /** 이미지에 부여할 행렬 */
    private Matrix mBitmapMatrix = new Matrix();

    /** 임시 행렬값 */
    private Matrix mTempMatrix = new Matrix();

    /** 뷰의 가로길이 */
    private float mWidth;

    /** 뷰의 세로길이 */
    private float mHeight;

    /** 제약 가로길이 */
    private float mConstraintWidth;

    /** 제약 세로길이 */
    private float mConstraintHeight;

    /** 비율 가로길이 */
    private float mFixedAspectX;

    /** 비율 세로길이 */
    private float mFixedAspectY;

    /** 비율 가로/세로 비율값 */
    private float mFixedAspectRatio;

    /** 뷰의 중심점 x 좌표 */
    private float mCenterX;

    /** 뷰의 중심점 y 좌표 */
    private float mCenterY;

    /** 이미지가 위치하는 사각 면*/
    private RectF mBitmapWindow;

    /** 배치 제약 사각 면 */
    private RectF mBitmapConstraint;

    /** Clip 사각 면 */
    private RectF mClipWindow;

    /** Clip 네 모서리를 포함하는 사각 면 */
    private RectF mClipCorner;

    /** 현재 조정 중인 Clip 모서리 이름 */
    private String mAdjustingCorner = "";

    /** 모서리의 가로 이동량 */
    private float mCornerDx;

    /** 모서리의 세로 이동량 */
    private float mCornerDy;

    /** Clip 모서리 조정 경계 */
    private Bound mClipCornerBound;

    /** 자르기 결과를 얻기 위한 원본 비트맵 */
    private Bitmap mBitmap;

    /** 확대/축소 기준점 x 좌표 */
    private float mPivotX;

    /** 확대/축소 기준점 y 좌표 */
    private float mPivotY;

    /** 고정 비율 모드 여부 */
    private boolean mFixedAspectMode = false;

    /** 이미지자르기 프레임 요소들을 보여줄것인지를 의미 */
    private boolean mShowClipWindow = false;

    /** Clip 사각 면이 이동/확대 연산중인 상태를 의미 */
    private boolean mTransformingClipWindow = false;

    /** 터치 다운 시의 이벤트 콜백 */
    private OnEmptySpaceTouchDownListener mOnEmptySpaceTouchDownListener;

    /** 스크롤 감지를 위한 GestureDetector */
    private GestureDetector mGestureDetector;

    /** Scale 연산 GestureDetector */
    private ScaleGestureDetector mScaleDetector;

    /** 고정 비율 모드 지정 */
    public void setFixedAspectMode(boolean mFixedAspectMode) {
        this.mFixedAspectMode = mFixedAspectMode;
    }

    /** 비율지정 */
    public void setAspect(float x, float y) {
        this.mFixedAspectX = x;
        this.mFixedAspectY = y;
        // A y of zero gives an infinite or NaN ratio, which then breaks the constraint sizing in
        // setImageBitmap.
        this.mFixedAspectRatio = mFixedAspectX / mFixedAspectY;
    }

    public void setOnEmptySpaceTouchDownListener(OnEmptySpaceTouchDownListener listener) {
        this.mOnEmptySpaceTouchDownListener = listener;
    }

    public ClipView(Context context) {
        super(context);
        init();
    }

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        initViewAttrs();
        initActionDetector();
    }

    private void initViewAttrs() {
        setScaleType(ImageView.ScaleType.MATRIX);
        setBackgroundColor(Color.BLACK);
        setVisibility(View.INVISIBLE);
    }


    /**
     * GestureDetector 초기화
     */
    private void initActionDetector() {
        mGestureDetector = new GestureDetector(getContext(), new GestureListener(), null, true);
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    /**
     *
     * @method onMeasure
     * 뷰의 너비, 높이, 중심점을 초기화한다.
     *
     * @param widthMeasureSpec Defined parameter
     * @param heightMeasureSpec Defined parameter
     * @return void
     */
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mConstraintWidth = mWidth * PREASSIGNED_CONTRACT_RATIO;
        mConstraintHeight = mHeight * PREASSIGNED_CONTRACT_RATIO;
        mCenterX = mPivotX = mWidth / 2.0f;
        mCenterY = mPivotY = mHeight / 2.0f;
    }

    /**
     *
     * @method resetClipWindow
     * mClipCorner 기준으로 mClipWindow 를 초기화한다.
     *
     * @param void
     * @return void
     */
    private void resetClipWindow() {
        if (mClipWindow == null) mClipWindow = new RectF();
        // mClipCorner is always mClipWindow grown by 12 px on each side; this and resetClipCorner
        // rebuild one from the other and must use the same margin.
        mClipWindow.left = mClipCorner.left + 12;
        mClipWindow.top = mClipCorner.top + 12;
        mClipWindow.right = mClipCorner.right - 12;
        mClipWindow.bottom = mClipCorner.bottom - 12;
    }

    /**
     *
     * @method resetClipCorner
     * mClipWindow 의 확장 RectF 영역으로 mClipCorner 를 초기화한다.
     *
     * @param void
     * @return void
     */
    private void resetClipCorner() {
        if (mClipCorner == null) mClipCorner = new RectF();
        mClipCorner.left = mClipWindow.left - 12;
        mClipCorner.top = mClipWindow.top - 12;
        mClipCorner.right = mClipWindow.right + 12;
        mClipCorner.bottom = mClipWindow.bottom + 12;
    }

    /**
     *
     * @method resetClipBound
     * mClipCorner 조정범위 mClipCornerBound 을 리셋한다.
     *
     * @param void
     * @return void
     */
    private void resetClipBound() {
        if (mClipCornerBound == null) mClipCornerBound = new Bound();
        // Outer corner limits are the intersection of the constraint box and the image, widened by
        // the 12 px corner margin; inner limits keep the corner rectangle at least 120 px across
        // so opposite corners never cross. This must be recomputed after every change to
        // mClipCorner or mBitmapWindow, because the limits depend on both.
        mClipCornerBound.minLeft = Math.max(mBitmapConstraint.left, mBitmapWindow.left) - 12;
        mClipCornerBound.maxLeft = mClipCorner.right - 120;
        mClipCornerBound.minRight = mClipCorner.left + 120;
        mClipCornerBound.maxRight = Math.min(mBitmapConstraint.right, mBitmapWindow.right) + 12;
        mClipCornerBound.minTop = Math.max(mBitmapConstraint.top, mBitmapWindow.top) - 12;
        mClipCornerBound.maxTop = mClipCorner.bottom - 120;
        mClipCornerBound.minBottom = mClipCorner.top + 120;
        mClipCornerBound.maxBottom = Math.min(mBitmapConstraint.bottom, mBitmapWindow.bottom) + 12;
    }

    /**
     *
     * @method onDraw
     *
     * 1) ClipForeground 를 그린다.
     * 2) ClipBackground 를 그린다.
     *
     * @param canvas
     * @return void
     */
    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!mShowClipWindow) return;
        drawClipForeground(canvas);

        drawClipBackground(canvas);
    }

    /**
     *
     * @method drawClipForeground
     * ClipSquare 를 drawing 한다.
     *
     * @param canvas
     * @return void
     */
    private void drawClipForeground(Canvas canvas) {
        canvas.save();
        for (RectF frameRect : ClipHelper.getFrameRects(mClipCorner.left, mClipCorner.top, mClipCorner.right, mClipCorner.bottom))
            canvas.drawRect(frameRect, mPaintStore.getClipFramePaint());

        for (float[] gridLine : ClipHelper.getGridLines(mClipCorner.left, mClipCorner.top, mClipCorner.right, mClipCorner.bottom))
            canvas.drawLine(gridLine[0], gridLine[1], gridLine[2], gridLine[3], mPaintStore.getClipGridPaint());

        for (RectF cornerRect : ClipHelper.getCornerRects(mClipCorner.left, mClipCorner.top, mClipCorner.right, mClipCorner.bottom))
            canvas.drawRoundRect(cornerRect, 6, 6, mPaintStore.getClipCornerPaint());

        canvas.restore();
    }

    /**
     *
     * @method drawClipBackground
     * ClipSquare 를 제외한 사각 면 부분을 배경 paint 로 채운다.
     *
     * @param canvas
     * @return void
     */
    private void drawClipBackground(Canvas canvas) {
        // Four bands (top, bottom, left, right) cover everything outside mClipCorner without
        // overlapping, so a translucent paint is not applied twice.
        canvas.drawRect(new RectF(0, 0, mWidth, mClipCorner.top), mPaintStore.getClipBackgroundPaint());
        canvas.drawRect(new RectF(0, mClipCorner.bottom, mWidth, mHeight), mPaintStore.getClipBackgroundPaint());
        canvas.drawRect(new RectF(0, mClipCorner.top, mClipCorner.left, mClipCorner.bottom), mPaintStore.getClipBackgroundPaint());
        canvas.drawRect(new RectF(mClipCorner.right, mClipCorner.top, mWidth, mClipCorner.bottom), mPaintStore.getClipBackgroundPaint());
    }

    /**
     *
     * @method getExtraction
     * 현재 화면에 그려진 이미지에서 사용자가 선택한 영역을 잘라낸다.
     *
     * @param void
     * @return 선택 영역의 비트맵
     */
    public Bitmap getExtraction() {
        // The visible image is rendered at view size with the current matrix, and the frame is
        // then cut from that render in view pixels, so the output size follows the screen size,
        // not the source bitmap.
        Bitmap sourceBitmap = Bitmap.createBitmap((int) mWidth, (int) mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sourceBitmap);
        canvas.save();
        canvas.drawBitmap(mBitmap, getImageMatrix(), mPaintStore.getCommonPaint());
        canvas.restore();

        return Bitmap.createBitmap
            (
                sourceBitmap,
                (int) (mClipWindow.left + 0.5f),
                (int) (mClipWindow.top + 0.5f),
                (int) (mClipWindow.right - mClipWindow.left + 0.5f),
                (int) (mClipWindow.bottom - mClipWindow.top + 0.5f)
            );

    }

    /**
     * 이미지의 초기위치 및 확대/축소비율을 알맞게 계산해(Translate 로 center 이동, Scale 로 자동 알맞게 확대) 애니매이션처리한다.
     * 제약 사각 면과 비트맵 크기로 RectF mClipWindow 를 초기화한다.
     * Scale 애니매이션 Init & Run & FinishCallback 처리를 실행한다.
     *
     * @method setImageBitmap
     * @param bitmap
     * @return void
     */
    @Override public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // Delayed so that onMeasure has set mWidth, mHeight and the centre before the rectangles
        // are built from them.
        postDelayed(() -> {
            float intrinsicBitmapWidth = bitmap.getWidth();
            float intrinsicBitmapHeight = bitmap.getHeight();

            // 사각 클립프레임의 너비 및 길이는 제약조건 규칙을 만족하도록 재설정한다.
            if (mFixedAspectMode)
                if (mConstraintWidth / mConstraintHeight < mFixedAspectRatio)
                    mConstraintHeight = mConstraintWidth / mFixedAspectRatio;
                else
                    mConstraintWidth = mConstraintHeight * mFixedAspectRatio;

            float widthToFitRatio = mConstraintWidth / intrinsicBitmapWidth;
            float heightToFitRatio = mConstraintHeight / intrinsicBitmapHeight;
            // Fixed aspect mode uses the larger ratio so the image covers the whole fixed-ratio
            // frame; free mode uses the smaller one so the whole image fits in the frame.
            float fitScale = mFixedAspectMode ? Math.max(widthToFitRatio, heightToFitRatio) : Math.min(widthToFitRatio, heightToFitRatio);

            // mBitmapConstraint 이미지 배치 경계면 설정하기
            float constraintLeft = (mWidth  - mConstraintWidth) / 2;
            float constraintTop = (mHeight - mConstraintHeight) / 2;
            float constraintRight = (mWidth  + mConstraintWidth) / 2;
            float constraintBottom = (mHeight + mConstraintHeight) / 2;
            mBitmapConstraint = new RectF(constraintLeft, constraintTop, constraintRight, constraintBottom);

            // mBitmapWindow 비트맵 경계면 설정하기
            mBitmapWindow = new RectF(
                    mCenterX - intrinsicBitmapWidth / 2.0f,
                    mCenterY - intrinsicBitmapHeight / 2.0f,
                    mCenterX + intrinsicBitmapWidth / 2.0f,
                    mCenterY + intrinsicBitmapHeight / 2.0f
            );

            // mClipWindow 비트맵 자르기 경계면 설정
            mClipWindow = mFixedAspectMode
                    ? new RectF(constraintLeft, constraintTop, constraintRight, constraintBottom)
                    : new RectF(mCenterX - intrinsicBitmapWidth * fitScale / 2.0f,
                    mCenterY - intrinsicBitmapHeight * fitScale / 2.0f,
                    mCenterX + intrinsicBitmapWidth * fitScale / 2.0f,
                    mCenterY + intrinsicBitmapHeight * fitScale / 2.0f);

            // 종속 사각 형들을 초기화
            resetClipCorner();
            resetClipBound();

            // 이미지를 mBitmapMatrix 배치한다.
            mBitmapMatrix.postTranslate(
                    mCenterX - intrinsicBitmapWidth / 2.0f,
                    mCenterY - intrinsicBitmapHeight / 2.0f);
            setImageMatrix(mBitmapMatrix);

            // Bitmap 을 화면에 지정
            super.setImageBitmap(bitmap);

            setVisibility(View.VISIBLE);

            // The image starts at scale 1 centred in the view and animates to fitScale; the frame
            // is drawn only after this finishes, because mShowClipWindow stays false until then.
            AutoScaleRunnable mainRunnable =
                new AutoScaleRunnable
                    (this, 1f, fitScale, mPivotX, mPivotY, new Date().getTime(), 200);

            mainRunnable.setAutoRunFinishListener(finishTime -> {
                mShowClipWindow = true;
                invalidate();
            });

            post(mainRunnable);

        }, 100);
    }

    /**
     * ClipView 를 초기상태로 복원한다.
     */
    public void reset() {
        setVisibility(View.INVISIBLE);
        // The bitmap is recycled here, so a caller must not reuse it after reset, and
        // setImageBitmap must be called again before getExtraction.
        mBitmap.recycle();
        super.setImageBitmap(null);
        mBitmapMatrix = new Matrix();
        mTempMatrix = new Matrix();
        mAdjustingCorner = "";
        mShowClipWindow = false;
        mTransformingClipWindow = false;
    }

    /**
     *
     * @method onTouchEvent
     * 터치 이벤트에 따라 알맞은 동작을 수행한다.
     * 손을 뗀 경우 자동정렬 등 커스텀 이동연산을 수행한다.
     * 모서리를 선택한 경우 mClipCorner 의 모서리 이동을 수행한다.
     * 두손가락 이상 탭이 감지된 경우 중심점 pivot 의 변경을 수행한다.
     * 일반 처리는 GestureDetector 와 ScaleGestureDetector 에 위임한다.
     *
     * @param motionEvent onTouchEvent 핸들러에 전달되는 MotionEvent
     * @return boolean
     */
    @Override public boolean onTouchEvent(MotionEvent motionEvent) {

        //>--
        // ACTION_DOWN
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

            if (mOnEmptySpaceTouchDownListener != null)
                mOnEmptySpaceTouchDownListener.onTouchDown();

            // A touch counts as on a corner when it lies within 50 px of that corner on both axes;
            // corners are tested in the order left-top, right-top, right-bottom, left-bottom, so
            // where touch areas overlap on a small frame the earlier corner wins. A miss clears
            // the corner so scrolls move the image instead.
            if (CLIP_CORNER_TOUCH_AREA.contains(motionEvent.getX() - mClipCorner.left, motionEvent.getY() - mClipCorner.top))
                mAdjustingCorner = "LeftTop";
            else if (CLIP_CORNER_TOUCH_AREA.contains(motionEvent.getX() - mClipCorner.right, motionEvent.getY() - mClipCorner.top))
                mAdjustingCorner = "RightTop";
            else if (CLIP_CORNER_TOUCH_AREA.contains(motionEvent.getX() - mClipCorner.right , motionEvent.getY() - mClipCorner.bottom))
                mAdjustingCorner = "RightBottom";
            else if (CLIP_CORNER_TOUCH_AREA.contains(motionEvent.getX() - mClipCorner.left, motionEvent.getY() - mClipCorner.bottom))
                mAdjustingCorner = "LeftBottom";
            else
                mAdjustingCorner = "";

            //>--
        // ACTION_UP
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

            // UP 이벤트 발생후 알맞은 자동 이동방식을 처리한다.
            long recentTime = new Date().getTime();
            mAdjustingCorner = "";

            // 자르기 제약 사각면을 만족시키기 위한 확대/축소시 필요한 Scale factor 를 구한다.
            float diffLeftRightRatio = mConstraintWidth / getWidth(mClipWindow);
            float diffTopBottomRatio = mConstraintHeight / getHeight(mClipWindow);

            float diffCenterX = getCenterX(mClipWindow);
            float diffCenterY = getCenterY(mClipWindow);

            // 이미지 프레임의 크기가 자르기 제약 경계면을 만족하도록 자동 처리한다.
            if (gt(diffLeftRightRatio, 1.0f) && gt(diffTopBottomRatio, 1.0f)) {
                // While this flag is set, postScale and postTranslate also move mClipWindow, so
                // the frame follows the image during the animations; the move animation's finish
                // listener clears it.
                mTransformingClipWindow = true;
                // The smaller ratio is used so the enlarged frame fits the constraint box on both
                // axes. Example: constraint 820x820, frame 410x205, ratios 2 and 4, scale by 2 to
                // 820x410.
                float sameRatio = Math.min(diffLeftRightRatio, diffTopBottomRatio);

                // mTempMatrix 을 이용하여 RectF mClipWindow 을 확대한다.
                mTempMatrix.reset();
                float tempScale = getCurrentScale();
                mTempMatrix.postScale(sameRatio, sameRatio, diffCenterX, diffCenterY);
                RectF rectOfResultScale = new RectF();
                mTempMatrix.mapRect(rectOfResultScale, mClipWindow);

                // Scaling 애니매이션을 생성한다.
                AutoScaleRunnable scaleAnimation =
                    new AutoScaleRunnable
                        (this, tempScale, tempScale * sameRatio, diffCenterX, diffCenterY, recentTime, 100);

                // 확대된 Clip 사각 면이 뷰 중앙에 오도록 이동량을 구한다.
                float diffMoveX = mCenterX - getCenterX(rectOfResultScale);
                float diffMoveY = mCenterY - getCenterY(rectOfResultScale);

                // mTempMatrix 에 이동 변환을 추가한다.
                mTempMatrix.postTranslate(diffMoveX, diffMoveY);
                RectF rectOfResultTranslate = new RectF();
                mTempMatrix.mapRect(rectOfResultTranslate, mClipWindow);

                // 이동 애니매이션을 생성한다.
                AutoMoveRunnable translateAnimation = new AutoMoveRunnable(this, diffMoveX, diffMoveY, 100);

                // Scaling 애니매이션 완료시 이동 애니매이션을 수행시키도록 콜백 부착한다.
                scaleAnimation.setAutoRunFinishListener(finishTime -> {
                    translateAnimation.setStartTime(finishTime);
                    translateAnimation.setAutoRunFinishListener(new IAutoRunFinishListener() {

                        @Override
                        public void onFinish(long finishTime) {
                            mTransformingClipWindow = false;
                        }
                    });
                    post(translateAnimation);
                });

                // Scaling 애니매이션을 구동시킨다.
                post(scaleAnimation);

                // Clip 사각 면이 중앙에 있으면 이미지가 Clip 사각 면을 채우도록 보정한다.
            } else if (!neq(diffCenterX, mCenterX) && !neq(diffCenterY, mCenterY)) {

                // 이미지 비트맵 사각 창에서 이미지 자르기 사각 창을 벗어난 부분이 존재하면 애니매이션 translate 보정해준다.
                float widthRatio = getWidth(mClipWindow) / getWidth(mBitmapWindow);
                float heightRatio = getHeight(mClipWindow) / getHeight(mBitmapWindow);
                float biggerRatio = Math.max(widthRatio, heightRatio);

                // mTempMatrix 을 이용하여 RectF mBitmapWindow 을 확대한다.
                float tempScale = getCurrentScale();
                mTempMatrix.reset();
                // The image is only scaled up when the frame is larger than the image on some
                // axis; with biggerRatio ≤ 1 mTempMatrix stays identity and scaleRect equals
                // mBitmapWindow.
                if (gt(biggerRatio, 1.0f)) mTempMatrix.postScale(biggerRatio, biggerRatio, mPivotX, mPivotY);
                RectF scaleRect = new RectF();
                mTempMatrix.mapRect(scaleRect, mBitmapWindow);

                // 애니매이션 Translate 보정값들 구하기
                float diffTranslateLeft = mClipWindow.left < scaleRect.left ? scaleRect.left - mClipWindow.left : 0;
                float diffTranslateRight = mClipWindow.right > scaleRect.right ? mClipWindow.right - scaleRect.right : 0;
                float diffTranslateUp =  mClipWindow.top < scaleRect.top ? scaleRect.top - mClipWindow.top : 0;
                float diffTranslateDown = mClipWindow.bottom > scaleRect.bottom ? mClipWindow.bottom - scaleRect.bottom : 0;

                // 애니매이션 Translate 보정값들 확정하기
                float diffTranslateX = diffTranslateLeft > diffTranslateRight ? -diffTranslateLeft : diffTranslateRight;
                float diffTranslateY = diffTranslateUp > diffTranslateDown ? -diffTranslateUp : diffTranslateDown;

                AutoScaleRunnable scaleAnimation =
                    new AutoScaleRunnable
                        (this, tempScale, tempScale * biggerRatio, mPivotX, mPivotY, recentTime, 100);
                AutoMoveRunnable moveAnimation = new AutoMoveRunnable(this, diffTranslateX, diffTranslateY, 100);

                if (gt(biggerRatio, 1.0f)) {
                    scaleAnimation.setAutoRunFinishListener(finishTime -> {
                        moveAnimation.setStartTime(finishTime);
                        post(moveAnimation);
                    });
                    // Scaling 애니매이션을 구동시킨다.
                    post(scaleAnimation);

                } else if (diffTranslateX != 0 || diffTranslateY != 0) {
                    moveAnimation.setStartTime(recentTime);
                    post(moveAnimation);
                }

            // Clip 사각 면을 뷰 중앙으로 이동시킨다.
            } else {

                mTransformingClipWindow = true;
                // mTempMatrix 을 이용하여 RectF mClipWindow 이동한다.
                mTempMatrix.reset();
                float translateX = mCenterX - diffCenterX;
                float translateY = mCenterY - diffCenterY;
                mTempMatrix.postTranslate(translateX, translateY);
                RectF resultTranslateRect = new RectF();
                mTempMatrix.mapRect(resultTranslateRect, mClipWindow);

                // Translate 애니매이션을 구동시키고 완료시 mTransformingClipWindow 를 false 처리한다.
                AutoMoveRunnable mainRunnable =
                    new AutoMoveRunnable
                        (this, translateX, translateY, recentTime, 100);

                mainRunnable.setAutoRunFinishListener(finishTime -> mTransformingClipWindow = false);

                post(mainRunnable);
            }
        }

        // 두손가락 이상 탭시 Scale pivot 을 두 손가락의 중점으로 갱신한다.
        if (motionEvent.getPointerCount() > 1) {
            float firstEventX = motionEvent.getX(0);
            float firstEventY = motionEvent.getY(0);
            float secondEventX = motionEvent.getX(1);
            float secondEventY = motionEvent.getY(1);
            mPivotX = (firstEventX + secondEventX) / 2;
            mPivotY = (firstEventY + secondEventY) / 2;
        }

        // 일반 제스처 처리는 detector 에 위임한다.
        mGestureDetector.onTouchEvent(motionEvent);
        mScaleDetector.onTouchEvent(motionEvent);
        return true;
    }

    /**
     * 이미지의 현재 배율을 가져온다.
     * @method getCurrentScale
     * @return float 현재 scale factor
     */
    private float getCurrentScale() {
        // Scale is the length of the first column of the matrix, so it also holds if the matrix
        // ever carries a rotation.
        return (float) Math.sqrt(Math.pow(getMatrixValue(0), 2) + Math.pow(getMatrixValue(3), 2));
    }

    /**
     * Matrix 값 반환
     */
    private float getMatrixValue(int valueIndex) {
        float[] matrixValues = new float[9];
        mBitmapMatrix.getValues(matrixValues);
        return matrixValues[valueIndex];
    }

    /**
     *
     * @method postTranslate
     * Translate 를 수행한다.
     * - 모서리 조정 중이면 mClipCorner 를 이동한다.
     * - mBitmapWindow 에 변환행렬값을 동일하게 적용한다.
     *
     * @param diffX
     * @param diffY
     * @return void
     */
    @Override public void postTranslate(float diffX, float diffY) {
        if (diffX != 0 || diffY != 0) {

            // 이미지 비트맵 프레임 조정 case
            // Left top 모서리 조정
            if (mAdjustingCorner.equals("LeftTop")) {
                recalculateCornerDelta(
                    calculateCornerLeftChange(mClipCorner, mClipCornerBound, diffX),
                    calculateCornerTopChange(mClipCorner, mClipCornerBound, diffY)
                );

                mClipCorner.left += mCornerDx;
                mClipCorner.top += mCornerDy;
                resetClipWindow();
                resetClipBound();
            }

            // Right top 모서리 조정
            if (mAdjustingCorner.equals("RightTop")) {
                recalculateCornerDelta(
                    calculateCornerRightChange(mClipCorner, mClipCornerBound, diffX),
                    calculateCornerTopChange(mClipCorner, mClipCornerBound, diffY)
                );

                mClipCorner.right += mCornerDx;
                mClipCorner.top += mCornerDy;
                resetClipWindow();
                resetClipBound();
            }

            // Right bottom 모서리 조정
            if (mAdjustingCorner.equals("RightBottom")) {
                recalculateCornerDelta(
                    calculateCornerRightChange(mClipCorner, mClipCornerBound, diffX),
                    calculateCornerBottomChange(mClipCorner, mClipCornerBound, diffY)
                );

                mClipCorner.right += mCornerDx;
                mClipCorner.bottom += mCornerDy;
                resetClipWindow();
                resetClipBound();
            }

            // Left bottom 모서리 조정
            if (mAdjustingCorner.equals("LeftBottom")) {
                recalculateCornerDelta(
                    calculateCornerLeftChange(mClipCorner, mClipCornerBound, diffX),
                    calculateCornerBottomChange(mClipCorner, mClipCornerBound, diffY)
                );

                mClipCorner.left += mCornerDx;
                mClipCorner.bottom += mCornerDy;
                resetClipWindow();
                resetClipBound();
            }

            // 일반적인 matrix 수행 case
            if (mAdjustingCorner.equals("")) {
                // BitmapMatrix 에 변환행렬값을 적용한다.
                mBitmapMatrix.postTranslate(diffX, diffY);
                setImageMatrix(mBitmapMatrix);

                // mTempMatrix 을 이용하여 RectF mClipWindow 나 mBitmapWindow 이동한다.
                mTempMatrix.reset();
                mTempMatrix.postTranslate(diffX, diffY);
                mTempMatrix.mapRect(mBitmapWindow);

                // The frame moves with the image only during the auto-alignment animations; at
                // other times the frame stays fixed while the image moves under it.
                if (mTransformingClipWindow) {
                    mTempMatrix.mapRect(mClipWindow);
                    resetClipCorner();
                }
                resetClipBound();
            }
        }
    }

    /**
     *
     * @method postScale
     * Scale 을 수행한다.
     * - mBitmapWindow 에 변환행렬값을 동일하게 적용한다.
     *
     * @param scaleFactor
     * @param pivotX
     * @param pivotY
     * @return void
     */
    @Override public void postScale(float scaleFactor, float pivotX, float pivotY) {
        if (scaleFactor != 0) {
            // BitmapMatrix 에 변환행렬값을 적용한다.
            mBitmapMatrix.postScale(scaleFactor, scaleFactor, pivotX, pivotY);
            setImageMatrix(mBitmapMatrix);

            // mTempMatrix 을 이용하여 RectF mClipWindow 나 mBitmapWindow 확대/축소 수행한다.
            mTempMatrix.reset();
            mTempMatrix.postScale(scaleFactor, scaleFactor, pivotX, pivotY);
            mTempMatrix.mapRect(mBitmapWindow);

            if (mTransformingClipWindow) {
                mTempMatrix.mapRect(mClipWindow);
                resetClipCorner();
            }
            resetClipBound();

        }
    }

    private float calculateCornerLeftChange(RectF corner, Bound bound, float horizontalDiff) {
        // Positive moves are capped by the distance to the max limit and negative ones by the
        // distance to the min limit, so the edge never leaves the bound. Example: left 100,
        // maxLeft 130, diff 50 gives 30.
        return horizontalDiff >= 0
                ? Math.min(horizontalDiff, bound.maxLeft - corner.left) : -Math.min(-horizontalDiff, corner.left - bound.minLeft);
    }

    private float calculateCornerRightChange(RectF corner, Bound bound, float horizontalDiff) {
        return horizontalDiff >= 0
                ? Math.min(horizontalDiff, bound.maxRight - corner.right) : -Math.min(-horizontalDiff, corner.right - bound.minRight);
    }

    private float calculateCornerTopChange(RectF corner, Bound bound, float verticalDiff) {
        return verticalDiff >= 0
                ? Math.min(verticalDiff, bound.maxTop - corner.top) : -Math.min(-verticalDiff, corner.top - bound.minTop);
    }

    private float calculateCornerBottomChange(RectF corner, Bound bound, float verticalDiff) {
        return verticalDiff >= 0
                ? Math.min(verticalDiff, bound.maxBottom - corner.bottom) : -Math.min(-verticalDiff, corner.bottom - bound.minBottom);
    }

    /**
     * 모서리를 끄는 기본적인 case 에는 normal dcX, dcY 처리한다.
     * Fixed aspect 모드 사용시 이동 dcX, dcY 값을 재계산한다.
     *
     * @method recalculateCornerDelta
     * @param normalDiffX
     * @param normalDiffY
     * @return void
     */
    private void recalculateCornerDelta(float normalDiffX, float normalDiffY) {
        if (!mFixedAspectMode) {
            mCornerDx = normalDiffX;
            mCornerDy = normalDiffY;

        } else if (mAdjustingCorner.equals("LeftTop") && normalDiffX * normalDiffY <= 0) {
            mCornerDx = 0;
            mCornerDy = 0;

        } else if (mAdjustingCorner.equals("RightTop") && normalDiffX * normalDiffY >= 0) {
            mCornerDx = 0;
            mCornerDy = 0;

        } else if (mAdjustingCorner.equals("RightBottom") && normalDiffX * normalDiffY <= 0) {
            mCornerDx = 0;
            mCornerDy = 0;

        } else if (mAdjustingCorner.equals("LeftBottom") && normalDiffX * normalDiffY >= 0) {
            mCornerDx = 0;
            mCornerDy = 0;

        } else if (Math.abs(normalDiffX) / Math.abs(normalDiffY) < mFixedAspectRatio) {
            mCornerDx = normalDiffX;
            mCornerDy = normalDiffY / Math.abs(normalDiffY) * (Math.abs(normalDiffX) / mFixedAspectRatio);

        } else {
            mCornerDx = normalDiffX / Math.abs(normalDiffX) * (Math.abs(normalDiffY) * mFixedAspectRatio);
            mCornerDy = normalDiffY;
        }
    }

    /**
     * 사각 면의 너비를 구해서 가져온다.
     * @method getWidth
     * @param mRect
     * @return float
     */
    private float getWidth(RectF mRect) {
        return mRect.right - mRect.left;
    }

    /**
     * 사각 면의 높이를 구해서 가져온다.
     * @method getHeight
     * @param mRect
     * @return float
     */
    private float getHeight(RectF mRect) {
        return mRect.bottom - mRect.top;
    }

    /**
     * 사각 면의 x 중점을 구해서 가져온다.
     * @method getCenterX
     * @param mRect
     * @return float
     */
    private float getCenterX(RectF mRect) {
        return  (mRect.left + mRect.right) / 2.0f;
    }

    /**
     * 사각 면의 y 중점을 구해서 가져온다.
     * @method getCenterY
     * @param mRect
     * @return float
     */
    private float getCenterY(RectF mRect) {
        return  (mRect.top + mRect.bottom) / 2.0f;
    }

    /**
     * 0.01 오차 범위를 허용하는 근사 부등 비교를 수행한다.
     * @method neq
     * @param source
     * @param compare
     * @return boolean
     */
    private boolean neq(float source, float compare) {
        return Math.abs(source - compare) > 0.01;
    }

    /**
     * 비교를 수행한다.
     * 값 근사처리의 편의성을 위해 thresholdRatio 상수값을 적용한다.
     *
     * @method gt
     * @param firstDelta
     * @param secondDelta
     * @return boolean
     */
    private boolean gt(float firstDelta, float secondDelta) {
        double thresholdRatio = 0.0001;
        // A margin of 0.0001 stops rounding noise from counting as strictly greater.
        return firstDelta > secondDelta + thresholdRatio;
    }

    /**
     * Clip 네모서리(mClipCorner)의 조정 가능 범위를 담는 클래스
     **/
    class Bound {
        float minLeft;
        float maxLeft;
        float minRight;
        float maxRight;
        float minTop;
        float maxTop;
        float minBottom;
        float maxBottom;
    }

    /**
     * 스크롤 이벤트로 이동을 수행하는 CallBack 클래스
     **/
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector gives distances as the previous position minus the current one, so
            // they are negated to move with the finger.
            postTranslate(-distanceX, -distanceY);
            invalidate();
            return true;
        }
    }

    /**
     * 안드로이드 Scaling 이벤트 감지용 CallBack 클래스
     *
     **/
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            postScale(scaleGestureDetector.getScaleFactor(), mPivotX, mPivotY);
            invalidate();
            return true;
        }
    }

}
