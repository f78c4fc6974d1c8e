/*
 * Hosts the image editor. It loads a raw image by path, lets the user add text stickers, doodles
 * and face stickers on a DrawView, crops in place with a ClipView, and reports the final image
 * path. initView decodes and compresses the file on a worker thread into a temp PNG that becomes
 * the DrawView's base image. The public start/end and click methods are entry points for callers
 * outside this class. mEverDrawn and mEverClipped pick between the two save paths in
 * onEditSaveClicked.
 */
package com.fenlavik.qaapp.image.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.image.edit.attach.sticker.TextSticker;
import com.fenlavik.qaapp.image.edit.common.PaintStore;
import com.fenlavik.qaapp.image.edit.common.TextStickerDrawer;
import com.fenlavik.qaapp.image.edit.face.FaceFragment;
import com.fenlavik.qaapp.image.edit.face.FaceInfo;
import com.fenlavik.qaapp.image.edit.widget.ClipView;
import com.fenlavik.qaapp.image.edit.widget.DrawView;
import com.fenlavik.qaapp.image.edit.widget.EditorLayout;
import com.fenlavik.qaapp.oss.upload.util.NativeUtil;
import com.fenlavik.qaapp.utils.AnimationUtil;
import com.fenlavik.qaapp.utils.Constants;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.SoftKeyboardListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片编辑界面
 */
public class EditActivity extends IActivity implements View.OnClickListener {


    //*************************************************************************************************
    // static
    //*************************************************************************************************
    private static final int BOTTOM_ALPHA = 200;

    //*************************************************************************************************
    // variable
    //*************************************************************************************************
    private DrawView mDrawVi;
    /**
     * mCompressedPath and mCompressedBitmap are assigned on the loading worker thread and read
     * later on the UI thread by save and onDestroy.
     */
    private String mRawImagePath;
    private String mCompressedPath;
    private Bitmap mCompressedBitmap;

    /**
     * Bottom function panel. It is given the text EditText, and every click handled by this
     * activity is forwarded to it.
     */
    private EditorLayout mEditor;

    private ClipView mClipVi;

    private LinearLayout mFailLl;
    private ImageView mLoadingIv;
    private TextView mLoadingTv;
    private Animation mRotateAnim;
    private boolean mRotating;

    private LinearLayout mTextEdtLl;
    private EditText mTextEdt;
    /**
     * Its measured width sets the wrap width for a new text sticker.
     */
    private EditText mPlaceholderEdt;
    private Button mCancelBtn;
    private Button mConfirmBtn;
    private RelativeLayout mFaceRl;
    private FaceFragment mFaceFragment;


    private boolean mKeyboardOpened;
    /**
     * 文字编辑框的左右内边距
     */
    private int mEdtPaddingHor;
    /**
     * The padding and radius values are read from dimension resources in initAttrs and handed to
     * TextStickerDrawer.
     */
    private int mEdtPaddingVer;
    /**
     * 文字编辑框四个角的圆角数值
     */
    private int mEdtRadius;

    /**
     * True from startDrawText until endDrawText. While it is set, taps on empty space do not
     * toggle the editor panel.
     */
    private boolean mDrawingText;
    /**
     * 默认为空，修改时不为空
     */
    private TextSticker mModifyingTextSticker;

    /**
     * 是否编辑过
     */
    private boolean mEverDrawn;
    /**
     * 是否裁剪过
     */
    private boolean mEverClipped;

    //*************************************************************************************************
    // override
    //*************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        // When the inherited mFinishUponRecycled flag is set, no extras are read and no views are
        // set up.
        if (mFinishUponRecycled) {
            return;
        }

        // 图片路径
        mRawImagePath = getIntent().getStringExtra("raw_image_path");

        // initAttrs runs after the views exist. It resets the shared PaintStore singleton, so
        // styles from an earlier editing session do not carry over.
        initView();
        initNormalLayout();
        initAttrs();
    }

    @Override
    protected void initView() {
        super.initView();

        mDrawVi = findViewById(R.id.draw_vi);

        mFailLl = findViewById(R.id.fail_ll);
        // The empty listener still consumes taps, so the editor underneath cannot be used while
        // the overlay shows.
        mFailLl.setOnClickListener(v -> {
            // 拦截点击事件
        });
        mLoadingIv = findViewById(R.id.loading_iv);
        mLoadingTv = findViewById(R.id.loading_tv);

        // A null path fails here at once; a file that cannot be decoded is found on the worker
        // thread and shows the same failure panel.
        if (mRawImagePath != null) {
            mFailLl.setVisibility(View.VISIBLE);
            mLoadingIv.setVisibility(View.VISIBLE);
            startRotate();
            mLoadingTv.setVisibility(View.VISIBLE);
            mLoadingTv.setText("正在加载图片");

            new Thread(() -> {
                mCompressedPath = Constants.TEMP_IMAGE_DIR + File.separator + System.currentTimeMillis() + "_edit_compressed.png";
                // Decoding happens on this worker thread as well, so a large file does not block
                // the UI.
                Bitmap rawBitmap = BitmapFactory.decodeFile(mRawImagePath);
                if (rawBitmap == null) {
                    // The overlay stays visible with only the failure text, and mCompressedBitmap
                    // stays null.
                    runOnUiThread(() -> {
                        endRotate();
                        mLoadingIv.setVisibility(View.GONE);
                        mLoadingTv.setText("图片加载失败，请重新选择");
                    });
                    return;
                }
                mCompressedBitmap = NativeUtil.compressBitmapWithoutRecycle(rawBitmap, mCompressedPath);

                // The views are updated through runOnUiThread. rawBitmap is recycled only after
                // the compressed copy is shown, and the isRecycled check allows for it having been
                // recycled already.
                runOnUiThread(() -> {
                    mFailLl.setVisibility(View.GONE);
                    endRotate();
                    mLoadingIv.setVisibility(View.GONE);
                    mDrawVi.setImageBitmap(mCompressedBitmap);

                    if (!rawBitmap.isRecycled()) {
                        rawBitmap.recycle();
                    }
                });
            }).start();
        } else {
            mFailLl.setVisibility(View.VISIBLE);
            mLoadingIv.setVisibility(View.GONE);
            mLoadingTv.setVisibility(View.VISIBLE);
            mLoadingTv.setText("图片加载失败，请重新选择");
        }

        mTextEdtLl = findViewById(R.id.text_edt_ll);
        // Tapping the text bar brings the keyboard back and, once it is shown, moves the cursor
        // after any existing text.
        mTextEdtLl.setOnClickListener(v -> InputUtil.showSoftInput(this, mTextEdt, new SoftKeyboardListener() {
            @Override
            public void onShow() {
                Editable editable = mTextEdt.getText();
                if (editable != null) {
                    String content = editable.toString();
                    mTextEdt.setSelection(content.length());
                }
            }

            @Override
            public void onHide() {

            }
        }));
        mTextEdt = findViewById(R.id.text_edt);
        mEditor = findViewById(R.id.editor);
        mEditor.getBackground().setAlpha(BOTTOM_ALPHA);
        mEditor.setEdt(mTextEdt);
        mEditor.setTag(1);
        mPlaceholderEdt = findViewById(R.id.placeholder_edt);
        mCancelBtn = findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(v -> endDrawText());
        mConfirmBtn = findViewById(R.id.confirm_btn);
        // The same button handles both new and modified text. endDrawText then clears
        // mModifyingTextSticker, so the next confirm adds a sticker rather than replacing one.
        mConfirmBtn.setOnClickListener(view -> {
            // 最大可用编辑框宽度 = 占位编辑框宽度 - 左右两侧的 padding
            int maxWidth = mPlaceholderEdt.getMeasuredWidth() - mEdtPaddingHor * 2;

            // 文字内容
            String text = mTextEdt.getText().toString();
            // Empty text keeps the bar open and only shows a toast. Whitespace-only text passes
            // this check.
            if (text.length() == 0) {
                ToastUtil.toastShortMessage("输入文字");
                return;
            }

            if (mModifyingTextSticker != null) {
                // 如果要修改的文字存在，则先将原来的文字移除
                mDrawVi.removeAttachment(mModifyingTextSticker);
            }

            // 添加文字贴纸
            mDrawVi.addTextSticker(text, maxWidth,
                    mEditor.getCurrentTextFore(), mEditor.getCurrentTextBack());
            // 绘制完成开始隐藏键盘动画
            endDrawText();
        });

        mFaceRl = findViewById(R.id.face_rl);

        mClipVi = findViewById(R.id.clip_vi);
        // Touching empty space in the clip view toggles the editor panel, unless text is being
        // written.
        mClipVi.setOnEmptySpaceTouchDownListener(this::animateInOrOutEditor);
    }

    private void initAttrs() {
        mEdtPaddingHor = getResources().getDimensionPixelSize(R.dimen.w_edt_padding_hor);
        mEdtPaddingVer = getResources().getDimensionPixelSize(R.dimen.h_edt_padding_ver);
        mEdtRadius = getResources().getDimensionPixelSize(R.dimen.h_edt_radius);

        // 重置样式
        PaintStore.getInstance().resetStore();
        // getDimensionPixelOffset truncates the dimension to whole pixels.
        PaintStore.getInstance().setTextSize(getResources().getDimensionPixelOffset(R.dimen.text_size_16));

        // Sets the sticker padding and corner radius on the shared TextStickerDrawer singleton.
        TextStickerDrawer.getInstance().setTextDimen(mEdtPaddingHor, mEdtPaddingVer, mEdtRadius);
    }

    @Override
    protected boolean isDarkStatusBar() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycled only once the screen is gone, so the edit view never draws a recycled bitmap.
        if (mCompressedBitmap != null && !mCompressedBitmap.isRecycled()) {
            mCompressedBitmap.recycle();
        }
    }

    //*************************************************************************************************
    // public method
    //*************************************************************************************************
    /**
     * 开始书写文字
     */
    public void startDrawText() {
        // The flag blocks animateInOrOutEditor while the text bar and keyboard are up. The onShow
        // callback runs once the keyboard appears and puts the cursor at the end of whatever text
        // the field then holds.
        mDrawingText = true;
        // 显示文字编辑栏
        AnimationUtil.bottomIn(mTextEdtLl);
        // 显示软键盘
        InputUtil.showSoftInput(this, mTextEdt, new SoftKeyboardListener() {
            @Override
            public void onShow() {
                Editable editable = mTextEdt.getText();
                if (editable != null) {
                    String content = editable.toString();
                    mTextEdt.setSelection(content.length());
                }
            }

            @Override
            public void onHide() {

            }
        });
    }

    /**
     * 结束书写文字
     */
    public void endDrawText() {
        // Clearing the sticker reference and the text means the next session starts empty. The
        // function panel is shown again only after the keyboard reports that it is hidden.
        mDrawingText = false;
        mModifyingTextSticker = null;
        mTextEdt.setText("");
        // 隐藏文字编辑栏
        AnimationUtil.bottomOut(mTextEdtLl, View.GONE);
        // 隐藏软键盘
        InputUtil.hideSoftInput(this, mTextEdt, new SoftKeyboardListener() {
            @Override
            public void onHide() {
                // 显示功能区
                mEditor.showFunctionLlAfterDrawingText();
            }

            @Override
            public void onShow() {

            }
        });
    }

    /**
     * 修改指定的文字贴纸
     */
    public void modifyText(TextSticker modifyingTextSticker, String text, int finalFore, int finalBack) {
        // 记录要修改的文字贴纸
        mModifyingTextSticker = modifyingTextSticker;
        // 开始书写文字
        startDrawText();
        // The sticker must be recorded before this point, because the confirm button reads
        // mModifyingTextSticker to remove the old sticker.
        mEditor.modifyText(text, finalFore, finalBack);
    }

    /**
     * 开始涂鸦
     */
    public void startDrawDoodle() {
        mDrawVi.setDrawingDoodle(true);
    }

    /**
     * 结束涂鸦
     */
    public void endDrawDoodle() {
        mDrawVi.setDrawingDoodle(false);
    }

    /**
     * 改变涂鸦类型
     */
    public void changeDoodleType(int doodleType) {
        mDrawVi.setDrawingDoodleType(doodleType);
    }

    /**
     * 开始贴图
     */
    public void startDrawFace() {
        // The fragment and its listener are built on the first call and reused; each face tap adds
        // a sticker with that face's icon. commitAllowingStateLoss lets the replace run even after
        // state has been saved.
        mDrawVi.setDrawingFace(true);

        if (mFaceFragment == null) {
            mFaceFragment = new FaceFragment();
            mFaceFragment.setListener(new FaceFragment.OnFaceClickListener() {
                @Override
                public void onEmojiClick(FaceInfo faceInfo) {
                    // 添加一枚贴纸
                    mDrawVi.addFaceSticker(faceInfo.getIcon());
                }

                @Override
                public void onEmojiDelete() {

                }
            });
        }
        AnimationUtil.bottomIn(mFaceRl);
        getSupportFragmentManager().beginTransaction().replace(R.id.face_rl, mFaceFragment).commitAllowingStateLoss();
    }

    /**
     * 结束贴图
     */
    public void endDrawFace() {
        mDrawVi.setDrawingFace(false);
        AnimationUtil.bottomOut(mFaceRl, View.GONE);
    }

    /**
     * 开始裁剪
     */
    public void startClip() {
        // 将绘制的所有贴纸转换为图片
        Bitmap combinationBitmap = mDrawVi.getCombination();
        // 显示到裁剪视图中
        mClipVi.setImageBitmap(combinationBitmap);
    }

    /**
     * 恢复裁剪
     */
    public void revertClip() {
        mClipVi.reset();
    }

    /**
     * 保存裁剪
     */
    public void saveClip() {
        // 得到裁剪结果
        Bitmap clippedBitmap = mClipVi.getExtraction();
        // 将结果进行显示
        mDrawVi.reset(clippedBitmap);
        // The clip view is reset only after its extraction has gone to DrawView, leaving it ready
        // for another crop.
        mClipVi.reset();

        // This forces the save path that writes a new file, even if no attachments remain.
        mEverClipped = true;
    }

    /**
     * 点击撤销
     */
    public void onEditRevertClicked() {
        // 如果还有贴纸可以撤销，则撤销上一个贴纸，否则关闭界面
        if (mDrawVi.removeLatestAttachment()) {
            // Undoing the last remaining attachment clears mEverDrawn. When nothing is left to
            // undo, the screen closes with the default RESULT_CANCELED.
            if (mDrawVi.getAttachmentCount() == 0) {
                mEverDrawn = false;
            }
        } else {
            finish();
        }
    }

    /**
     * 点击保存
     */
    public void onEditSaveClicked() {
        // 编辑图片没有进行过编辑和裁剪，直接返回
        if (!mEverDrawn && !mEverClipped) {
            // With no drawing and no clipping, the compressed temp image is returned as the edit
            // result and no broadcast is sent.
            // 将压缩后的图片路径通过 Intent 参数回调给被编辑图片界面
            Intent intent = new Intent();
            intent.putExtra("edited_image_path", mCompressedPath);
            setResult(Activity.RESULT_OK, intent);
            finish();

            return;
        }

        // From here the whole edit is flattened and written on the UI thread as a timestamped PNG
        // in the temp directory.
        startAwaiting();

        // 获取被编辑图片上所有的子控件进行融合，得到编辑好的图片
        Bitmap editedBitmap = mDrawVi.getCombination();
        String editedPath = Constants.TEMP_IMAGE_DIR + File.separator + "edited_image_" + System.currentTimeMillis() + ".png";

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(editedPath);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            // The quality value is ignored for the lossless PNG format.
            editedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutputStream);

            bufferedOutputStream.flush();
            bufferedOutputStream.close();

            // The broadcast and the result are sent only after the scan completes. The broadcast
            // extras use the keys AddEditedImageReceiver reads, while the result carries only the
            // edited path.
            MediaScannerConnection.scanFile(this, new String[]{editedPath},
                    new String[]{".png"}, (path, uri) -> {
                        // The scan callback can arrive off the UI thread, so stopAwaiting is
                        // posted, while sendBroadcast, setResult and finish are called directly.
                        runOnUiThread(() -> stopAwaiting());

                        Intent intent = new Intent("AddEditedImage");
                        // 将被编辑图片路径通过广播进行回调
                        intent.putExtra("raw_image_path", mRawImagePath);
                        // 将编辑后图片路径通过广播进行回调
                        intent.putExtra("edited_image_path", editedPath);
                        // 发送上面配置的广播
                        sendBroadcast(intent);

                        // 将编辑后的图片路径通过 Intent 参数回调给被编辑图片界面
                        intent = new Intent();
                        intent.putExtra("edited_image_path", editedPath);
                        setResult(Activity.RESULT_OK, intent);

                        // 关闭当前界面
                        finish();
                    });
        } catch (Exception e) {
            // Any failure while writing leaves the screen open with no result set.
            e.printStackTrace();
            stopAwaiting();
        }
    }

    /**
     * 点击非编辑控件，弹出或收起功能布局
     */
    public void animateInOrOutEditor() {
        if (!mDrawingText) {
            AnimationUtil.animateBottom(mEditor, View.GONE);
        }
    }

    /**
     * Set by callers outside this class. onEditRevertClicked clears it when the last attachment is
     * undone, and onEditSaveClicked reads it.
     */
    public void setEverDrawn(boolean everDrawn) {
        mEverDrawn = everDrawn;
    }

    //*************************************************************************************************
    // override - listener
    //*************************************************************************************************
    @Override
    public void onClick(View v) {
        // Each click received through this listener is passed unchanged to the editor layout.
        mEditor.onClick(v);
    }

    //*************************************************************************************************
    // override - soft keyboard
    //*************************************************************************************************
    @Override
    protected void onSoftKeyboardOpened(int keyboardHeight) {
        super.onSoftKeyboardOpened(keyboardHeight);

        // Setting the bottom margin to the keyboard height keeps the panel just above the
        // keyboard, and closing the keyboard restores 0. The cast requires the editor's parent to
        // be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEditor.getLayoutParams();
        params.bottomMargin = keyboardHeight;
        mEditor.setLayoutParams(params);
    }

    @Override
    protected void onSoftKeyboardClosed(int keyboardHeight) {
        super.onSoftKeyboardClosed(keyboardHeight);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEditor.getLayoutParams();
        params.bottomMargin = 0;
        mEditor.setLayoutParams(params);
    }

    //*************************************************************************************************
    // private method
    //*************************************************************************************************


    /**
     * 开始加载旋转动画
     */
    public void startRotate() {
        // Calls made while the spinner is already turning are ignored, so it does not jump back to
        // 0 degrees.
        if (mRotating) {
            return;
        }

        if (mRotateAnim == null) {
            // One full turn about the view's centre every 1000 ms, repeated forever at constant
            // speed.
            mRotateAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            mRotateAnim.setDuration(1_000);
            mRotateAnim.setRepeatCount(Animation.INFINITE);
            mRotateAnim.setInterpolator(new LinearInterpolator());
            mRotateAnim.setFillAfter(true);
        }

        mLoadingIv.startAnimation(mRotateAnim);

        mRotating = true;
    }

    /**
     * 结束加载旋转动画
     */
    public void endRotate() {
        // Cancelling alone would leave the last frame drawn because of setFillAfter, so the
        // animation is cleared and dropped, and startRotate builds a new one next time.
        if (mRotateAnim != null) {
            mRotateAnim.cancel();
        }
        mLoadingIv.clearAnimation();
        mLoadingIv.invalidate();
        mRotateAnim = null;

        mRotating = false;
    }

    private void startAwaiting() {

    }

    private void stopAwaiting() {

    }
}
