/*
 * Lets the user tick up to a caller-given number of images from two sources: device storage,
 * loaded through FileUtil, and three app image folders, scanned on the spot. The storage list
 * arrives through a callback that posts a message to AlbumHandler, which then fills
 * LocalImageAdapter. Both path lists and the shared ticked list are kept in step: every tick
 * change refreshes the ticked list and moves ticked paths to the front of the list not on screen.
 * Confirming re-encodes the ticked images into the temp folder and returns the new paths. Preview
 * and crop screens run for a result, and a successful result is passed straight back to this
 * screen's caller.
 */
package com.fenlavik.qaapp.image.select;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.pop.PopLoadingWindow;
import com.fenlavik.qaapp.image.broadcast.AddEditedImageReceiver;
import com.fenlavik.qaapp.image.broadcast.ChangeImageTickedStateReceiver;
import com.fenlavik.qaapp.image.edit.ClipActivity;
import com.fenlavik.qaapp.oss.upload.util.NativeUtil;
import com.fenlavik.qaapp.utils.Constants;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.file.FileUtil;
import com.fenlavik.qaapp.utils.file.IFile;
import com.fenlavik.qaapp.utils.file.ILoadFileCallBack;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectAlbumActivity extends IActivity {

    /**
     * Action codes arrive in the "album_action" extra; they pick the confirm button label and the
     * loading text, and ACTION_RECONFIRM leaves the confirm button untouched.
     */
    public static final int ACTION_UPLOAD = 0x39;
    public static final int ACTION_RECONFIRM = 0x3A;
    public static final int ACTION_SEND_MESSAGE = 0x3B;

    /**
     * Caps the size of each source list and is also the RecyclerView's off-screen view cache size.
     */
    public static final int PICTURE_NUM_LIMIT = 200;

    /**
     * Navigation modes from the "album_nav" extra: NAV_PREVIEW shows confirm and preview buttons,
     * while NAV_CLIP hides confirm and crops the first ticked image.
     */
    public static final int NAV_PREVIEW = 0x42;
    public static final int NAV_CLIP = 0x4D;

    private int mAlbumNav;
    private int mAlbumAction;
    private int mImageType;
    private int mMaxImageNumber;

    private PopLoadingWindow mPopLoadingWindow;

    private ImageView mQuitIv;
    private TextView mStorageTv;
    private TextView mAppDataTv;
    private TextView mConfirmTv;
    private TextView mActionTv;
    private RecyclerView mImageRv;

    private LocalImageAdapter mAdapter;
    private AlbumHandler mAlbumHandler;

    private AddEditedImageReceiver mAddEditedImageReceiver;
    private ChangeImageTickedStateReceiver mChangeImageTickedStateReceiver;

    /**
     * Paths from shared storage; filled only when the FileUtil callback succeeds, so it stays
     * empty until then.
     */
    private List<String> mStorageImagePaths = new ArrayList<>();
    private List<String> mAppDataImagePaths = new ArrayList<>();

    /**
     * Tracks which list the adapter is showing; it starts on storage, and switchAlbumDir compares
     * against it to skip redundant switches.
     */
    private int mCurrentImageDir = IMAGE_DIR_STORAGE;

    private static final int IMAGE_DIR_STORAGE = 0x11;

    private static final int IMAGE_DIR_APP_DATA = 0x13;

    /**
     * Message code used to hand the loaded storage list from the FileUtil callback to
     * AlbumHandler.
     */
    private static final int INIT_ALBUM_IMAGES = 0x0C;

    public SelectAlbumActivity() {
        // The Handler is built in the constructor, so it binds to the Looper of the thread that
        // creates the activity.
        mAlbumHandler = new AlbumHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_album);

        // When this flag is set the screen stops before any receiver is registered, which is why
        // onDestroy checks the same flag before unregistering.
        if(mFinishUponRecycled) {
            return;
        }

        // 注册广播
        registerAddNewEditedImageReceiver();
        registerChangeImageTickedStateReceiver();

        // 数据初始化
        mAlbumNav = getIntent().getIntExtra("album_nav", NAV_PREVIEW);
        mAlbumAction = getIntent().getIntExtra("album_action", ACTION_UPLOAD);
        mMaxImageNumber = getIntent().getIntExtra("max_image_number", 1);
        mTickedImagePaths = (ArrayList<String>) getIntent().getSerializableExtra("ticked_image_path_list");
        mImageType = getIntent().getIntExtra("image_type", 1);

        initView();
    }

    @Override
    protected void initView() {
        super.initView();

        // 设置点击事件
        mQuitIv = findViewById(R.id.quit_iv);
        mQuitIv.setOnClickListener(view -> finish());

        mStorageTv = findViewById(R.id.storage_tv);
        mStorageTv.setOnClickListener(view -> switchAlbumDir(IMAGE_DIR_STORAGE));

        mAppDataTv = findViewById(R.id.app_data_tv);
        mAppDataTv.setOnClickListener(view -> switchAlbumDir(IMAGE_DIR_APP_DATA));

        mConfirmTv = findViewById(R.id.confirm_tv);

        mActionTv = findViewById(R.id.action_tv);

        // 初始化RecyclerView
        mImageRv = findViewById(R.id.image_rv);
        // Four columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        mImageRv.setLayoutManager(layoutManager);

        mAdapter = new LocalImageAdapter(this, mMaxImageNumber);
        mAdapter.setOnImageTickedListener(ticked -> {
            onImageTickedStateChange();
            setConfirmState();
            setActionState();
        });
        // Tapping an image opens the preview screen on the full list at the tapped index; request
        // code and preview mode depend on the navigation mode so onActivityResult can pass the
        // result up.
        mAdapter.setOnImageClickListener((imagePathList, tickedImagePathList, maxImageNumber, currentImageIndex) -> {
            Intent previewIntent = new Intent(IApplication.getInstance(), PreviewAlbumActivity.class);
            previewIntent.putExtra("image_path_list", (ArrayList<String>) imagePathList);
            previewIntent.putExtra("ticked_image_path_list", (ArrayList<String>) tickedImagePathList);
            previewIntent.putExtra("album_action", mAlbumAction);
            previewIntent.putExtra("image_type", mImageType);
            previewIntent.putExtra("max_image_number", maxImageNumber);
            previewIntent.putExtra("current_image_index", currentImageIndex);

            if(mAlbumNav != NAV_CLIP) {
                previewIntent.putExtra("album_preview_mode", 1);
                startActivityForResult(previewIntent, 6);
            } else {
                previewIntent.putExtra("album_preview_mode", 4);
                startActivityForResult(previewIntent, 7);
            }
        });
        mImageRv.setAdapter(mAdapter);
        mImageRv.setItemViewCacheSize(PICTURE_NUM_LIMIT);
        // No item animator, so tick changes redraw items without the default change animation.
        mImageRv.setItemAnimator(null);

        // 配置按钮
        switch (mAlbumNav) {
            case NAV_PREVIEW:
                mConfirmTv.setVisibility(View.VISIBLE);
                // With nothing ticked, the button just closes the screen and sets no result.
                mConfirmTv.setOnClickListener(view -> {
                    if(mAdapter.getTickedImagePaths().size() > 0) {
                        checkCompressBeforeFinish(mAdapter.getTickedImagePaths());
                    } else {
                        finish();
                    }
                });
                // setOnClickListener makes a view clickable again, so the enabled state has to be
                // re-applied after the listener is set.
                setConfirmState();

                mActionTv.setText("预览");
                // Preview starts at index 0 and shows only the ticked images, using one list both
                // as the images to show and as the ticked set.
                mActionTv.setOnClickListener(view -> {
                    Intent previewIntent = new Intent(IApplication.getInstance(), PreviewAlbumActivity.class);
                    previewIntent.putExtra("image_path_list", (ArrayList<String>) mAdapter.getTickedImagePaths());
                    previewIntent.putExtra("ticked_image_path_list", (ArrayList<String>) mAdapter.getTickedImagePaths());
                    previewIntent.putExtra("album_preview_mode", 1);
                    previewIntent.putExtra("album_action", mAlbumAction);
                    previewIntent.putExtra("max_image_number", mMaxImageNumber);
                    previewIntent.putExtra("current_image_index", 0);
                    startActivityForResult(previewIntent, 6);
                });
                setActionState();
                break;
            case NAV_CLIP:
                mConfirmTv.setVisibility(View.GONE);

                mActionTv.setText("裁剪");
                mActionTv.setOnClickListener(view -> {
                    // Reading index 0 relies on the action button only being clickable while at
                    // least one image is ticked, which setActionState keeps true.
                    String rawImagePath = mAdapter.getTickedImagePaths().get(0);
                    if(rawImagePath.endsWith("gif")) {
                        ToastUtil.toastShortMessage("gif格式图片无法作为头像");
                        return;
                    }

                    Intent clipIntent = new Intent(IApplication.getInstance(), ClipActivity.class);
                    clipIntent.putExtra("raw_image_path", rawImagePath);
                    clipIntent.putExtra("image_type", mImageType);

                    startActivityForResult(clipIntent, 7);
                });
                setActionState();
                break;
            default:
                break;
        }

        // 初始化popup window
        mPopLoadingWindow = new PopLoadingWindow(this);

        // App folders are read on the calling thread before the storage load starts; the adapter
        // gets no data until AlbumHandler runs.
        initAppDataImages();

        loadPublicImageFiles();
    }

    /**
     * Adds every entry of the three app image folders, skipping any folder that is missing, is not
     * a directory or cannot be listed, then sorts and trims the result.
     */
    private void initAppDataImages() {
        File timImageDir = new File(Constants.TIM_IMAGE_DIR);
        if (timImageDir.exists() && timImageDir.isDirectory()) {
            File[] timImageFiles = timImageDir.listFiles();
            if (timImageFiles != null) {
                for (File file : timImageFiles) {
                    mAppDataImagePaths.add(file.getAbsolutePath());
                }
            }
        }

        File ossImageDir = new File(Constants.OSS_IMAGE_DIR);
        if(ossImageDir.exists() && ossImageDir.isDirectory()) {
            File[] ossImageFiles = ossImageDir.listFiles();
            if (ossImageFiles != null) {
                for (File file : ossImageFiles) {
                    mAppDataImagePaths.add(file.getAbsolutePath());
                }
            }
        }

        File tempImageDir = new File(Constants.TEMP_IMAGE_DIR);
        if(tempImageDir.exists() && tempImageDir.isDirectory()) {
            File[] tempImageFiles = tempImageDir.listFiles();
            if (tempImageFiles != null) {
                for (File file : tempImageFiles) {
                    mAppDataImagePaths.add(file.getAbsolutePath());
                }
            }
        }

        // 降序
        Collections.sort(mAppDataImagePaths, (o1, o2) -> {
            File f1 = new File(o1);
            File f2 = new File(o2);

            return -Long.compare(f1.lastModified(), f2.lastModified());
        });

        // Drops every entry from index 200 on in place, so a list of 250 keeps its 200 newest
        // files.
        if(mAppDataImagePaths.size() > PICTURE_NUM_LIMIT) {
            mAppDataImagePaths.subList(PICTURE_NUM_LIMIT, mAppDataImagePaths.size()).clear();
        }

        // Runs after the trim, so ticked paths are put at the front even if they were cut from the
        // list.
        moveTickedToFront(mAppDataImagePaths, mTickedImagePaths);
    }

    private void loadPublicImageFiles() {
        // On success the storage list is replaced, reordered around the ticked paths and then
        // handed to AlbumHandler, which sets it on the adapter on the handler's thread.
        FileUtil.loadPublicImageFiles(this, PICTURE_NUM_LIMIT, new ILoadFileCallBack() {
            @Override
            public void onSuccess(List<IFile> fileList) {
                // 列表拷贝
                mStorageImagePaths.clear();
                mStorageImagePaths.addAll(FileUtil.getFilePaths(fileList));

                moveTickedToFront(mStorageImagePaths, mTickedImagePaths);

                Message msg = new Message();
                msg.what = INIT_ALBUM_IMAGES;
                mAlbumHandler.sendMessage(msg);
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Removes each ticked path found in the list, then inserts the whole ticked list at index 0 in
     * ticked order: with list [a, b, c] and ticked [c, a], the result is [c, a, b].
     */
    private void moveTickedToFront(List<String> totalImagePaths, List<String> tickedImagePaths) {
        List<String> reverseCheckedPaths = new ArrayList<>();
        for(String path : tickedImagePaths) {
            if(totalImagePaths.contains(path)) {
                reverseCheckedPaths.add(path);
            }
        }
        totalImagePaths.removeAll(reverseCheckedPaths);
        totalImagePaths.addAll(0, tickedImagePaths);
    }


    /**
     * Copies the adapter's ticked set into the shared list, then reorders only the list that is
     * not on screen, so the visible grid does not move under the user.
     */
    private void onImageTickedStateChange() {
        mTickedImagePaths.clear();
        mTickedImagePaths.addAll(mAdapter.getTickedImagePaths());

        if(mCurrentImageDir == IMAGE_DIR_STORAGE) {
            moveTickedToFront(mAppDataImagePaths, mTickedImagePaths);
        } else {
            moveTickedToFront(mStorageImagePaths, mTickedImagePaths);
        }
    }

    /**
     * Label format is word(ticked/max), so with ACTION_UPLOAD, three ticked and a max of nine it
     * reads 确认(3/9); zero ticked greys the button out and makes it unclickable.
     */
    private void setConfirmState() {
        if(mAlbumAction == ACTION_RECONFIRM) {
            return;
        }

        int checkedNumber = mTickedImagePaths.size();

        String confirmText;
        if(mAlbumAction == ACTION_UPLOAD) {
            confirmText = "确认" + "(" + checkedNumber + "/" + mMaxImageNumber + ")";
        } else if(mAlbumAction == ACTION_SEND_MESSAGE) {
            confirmText = "发送" + "(" + checkedNumber + "/" + mMaxImageNumber + ")";
        } else {
            confirmText = "选择" + "(" + checkedNumber + "/" + mMaxImageNumber + ")";
        }

        mConfirmTv.setText(confirmText);

        if(checkedNumber == 0) {
            disableConfirm();
        } else {
            enableConfirm();
        }
    }


    /**
     * Clickable state matters here because the confirm click listener itself does not check the
     * ticked count.
     */
    private void enableConfirm() {
        mConfirmTv.setBackgroundResource(R.drawable.bg_confirm_album_enabled);
        mConfirmTv.setTextColor(Color.WHITE);
        mConfirmTv.setClickable(true);
    }

    private void disableConfirm() {
        mConfirmTv.setBackgroundResource(R.drawable.bg_confirm_album_disabled);
        mConfirmTv.setTextColor(getResources().getColor(R.color.album_action_disabled));
        mConfirmTv.setClickable(false);
    }

    private void setActionState() {
        // Counts as zero until the adapter exists; otherwise the button state follows the size of
        // the shared ticked list.
        int checkedNumber = mAdapter != null ? mTickedImagePaths.size() : 0;
        if(checkedNumber == 0) {
            mActionTv.setTextColor(getResources().getColor(R.color.album_action_disabled));
            mActionTv.setClickable(false);
        } else {
            mActionTv.setTextColor(Color.WHITE);
            mActionTv.setClickable(true);
        }
    }

    /**
     * Swaps the highlighted tab and points the adapter at the other list with the same ticked
     * list, then refreshes both buttons.
     */
    private void switchAlbumDir(int albumDir) {
        if(albumDir == mCurrentImageDir) {
            return;
        }

        if(albumDir == IMAGE_DIR_STORAGE) {
            mStorageTv.setBackgroundResource(R.drawable.bg_album_category);
            mStorageTv.setTextColor(Color.WHITE);

            mAppDataTv.setBackgroundResource(0);
            mAppDataTv.setTextColor(getResources().getColor(R.color.album_category));

            mAdapter.setDataSource(mStorageImagePaths, mTickedImagePaths);
        } else {
            mAppDataTv.setBackgroundResource(R.drawable.bg_album_category);
            mAppDataTv.setTextColor(Color.WHITE);

            mStorageTv.setBackgroundResource(0);
            mStorageTv.setTextColor(getResources().getColor(R.color.album_category));

            mAdapter.setDataSource(mAppDataImagePaths, mTickedImagePaths);
        }

        mCurrentImageDir = albumDir;

        setConfirmState();
        setActionState();
    }

    /**
     * Replaces the raw path with the edited one: only the first match in each source list, every
     * match in the ticked list, and then in the adapter's own items.
     */
    public void addNewEditedImage(String rawImagePath, String editedImagePath) {
        for(int i = 0; i < mStorageImagePaths.size(); i++) {
            if(rawImagePath.equals(mStorageImagePaths.get(i))) {
                mStorageImagePaths.set(i, editedImagePath);
                break;
            }
        }

        for(int i = 0; i < mAppDataImagePaths.size(); i++) {
            if(rawImagePath.equals(mAppDataImagePaths.get(i))) {
                mAppDataImagePaths.set(i, editedImagePath);
                break;
            }
        }

        for(int i = 0; i < mTickedImagePaths.size(); i++) {
            if(rawImagePath.equals(mTickedImagePaths.get(i))) {
                mTickedImagePaths.set(i, editedImagePath);
            }
        }

        mAdapter.replaceItemPathOnEdit(rawImagePath, editedImagePath);
    }

    /**
     * If the adapter reports that nothing changed, the lists and buttons are left as they are.
     */
    public void changeTickedImageState(String imagePath, boolean ticked) {
        if(!mAdapter.changeTickedImageState(imagePath, ticked)) {
            return;
        }

        // 更新
        mTickedImagePaths.clear();
        mTickedImagePaths.addAll(mAdapter.getTickedImagePaths());

        if(mCurrentImageDir == IMAGE_DIR_STORAGE) {
            moveTickedToFront(mAppDataImagePaths, mTickedImagePaths);
        } else {
            moveTickedToFront(mStorageImagePaths, mTickedImagePaths);
        }

        setConfirmState();
        setActionState();
    }

    /**
     * Every ticked image that decodes is re-encoded into TEMP_IMAGE_DIR on a worker thread; files
     * that cannot be decoded are skipped. The
     * caller receives the new paths in the original order, never the original files.
     */
    public void checkCompressBeforeFinish(List<String> tickedPaths) {
        // Only ACTION_SEND_MESSAGE shows the sending text; every other action shows the uploading
        // text.
        String loadingText = mAlbumAction == SelectAlbumActivity.ACTION_SEND_MESSAGE ? "正在发送" : "正在上传";
        mPopLoadingWindow.displayLoadingText(loadingText);
        mPopLoadingWindow.startLoading();
        mPopLoadingWindow.show();

        // Decoding and encoding run off the UI thread so the loading popup stays responsive.
        new Thread(() -> {
            ArrayList<String> compressedPaths = new ArrayList<>();
            for(String oldPath : tickedPaths) {
                Bitmap oldBitmap = BitmapFactory.decodeFile(oldPath);
                if(oldBitmap == null) {
                    continue;
                }
                // Each output name is the current time in milliseconds plus a fixed suffix, placed
                // in the temp image folder.
                String newPath = Constants.TEMP_IMAGE_DIR + File.separator + System.currentTimeMillis() + "_check_compressed.png";
                NativeUtil.compressBitmap(oldBitmap, newPath);
                // Recycling releases the decoded pixels straight away rather than holding every
                // full bitmap until the loop ends.
                if(!oldBitmap.isRecycled()) {
                    oldBitmap.recycle();
                }
                compressedPaths.add(newPath);
            }

            // Setting the result, finishing and dismissing the popup are posted back to the UI
            // thread, since they touch the activity and its window.
            runOnUiThread(() -> {
                Intent intent = new Intent();
                intent.putExtra("ticked_image_path_list", compressedPaths);
                setResult(RESULT_OK, intent);
                finish();
                if(mPopLoadingWindow != null) {
                    mPopLoadingWindow.dismiss();
                }
            });
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 6: 预览, 7: 裁剪
        if(resultCode == RESULT_OK && (requestCode == 6 || requestCode == 7)) {
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Receivers were never registered on this path, so unregistering them would throw.
        if(mFinishUponRecycled) {
            super.onDestroy();
            return;
        }

        // 注销广播
        unregisterAddNewEditedImageReceiver();
        unregisterChangeImageTickedStateReceiver();

        super.onDestroy();
    }

    @Override
    protected boolean isDarkStatusBar() {
        return true;
    }

    /**
     * RECEIVER_NOT_EXPORTED limits delivery of this action to broadcasts sent from within the app.
     */
    private void registerAddNewEditedImageReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("AddEditedImage");
        mAddEditedImageReceiver = new AddEditedImageReceiver();
        ContextCompat.registerReceiver(this, mAddEditedImageReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterAddNewEditedImageReceiver() {
        unregisterReceiver(mAddEditedImageReceiver);
    }

    /**
     * Registered only for the "ChangeTickedImageState" action.
     */
    private void registerChangeImageTickedStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ChangeTickedImageState");
        mChangeImageTickedStateReceiver = new ChangeImageTickedStateReceiver();
        ContextCompat.registerReceiver(this, mChangeImageTickedStateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterChangeImageTickedStateReceiver() {
        unregisterReceiver(mChangeImageTickedStateReceiver);
    }

    /**
     * Static with a weak reference, so a queued message does not keep a finished activity alive; a
     * message that arrives after the activity is collected is dropped.
     */
    private static class AlbumHandler extends Handler {
        WeakReference<SelectAlbumActivity> mSelectAlbumActivityWeakReference;

        private AlbumHandler(SelectAlbumActivity selectAlbumActivity) {
            mSelectAlbumActivityWeakReference = new WeakReference<>(selectAlbumActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            SelectAlbumActivity selectAlbumActivity = mSelectAlbumActivityWeakReference.get();
            if(selectAlbumActivity == null) {
                return;
            }

            if(msg.what == INIT_ALBUM_IMAGES) {
                // The adapter is given the storage list here even if the user has switched to the
                // app folder tab in the meantime.
                selectAlbumActivity.mAdapter.setDataSource(selectAlbumActivity.mStorageImagePaths, selectAlbumActivity.mTickedImagePaths);
            }
        }
    }
}
