/*
 * Shows a swipeable full-screen preview of local images, one PreviewAlbumFragment per path, and
 * adds controls that depend on the preview mode. In edit and reconfirm modes the user can tick
 * images up to a limit. The ticked path list, the circle ticker and a horizontal strip of
 * SquareTickerView thumbnails are kept in step as pages change and thumbnails are tapped, and
 * every tick change is broadcast. Confirming compresses the ticked images on a worker thread and
 * returns the temporary paths as the activity result, while a successful clip result is passed
 * straight back to the caller. A receiver for "AddEditedImage" lives from onCreate to onDestroy.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.IFragment;
import com.fenlavik.qaapp.common.view.CustomViewPager;
import com.fenlavik.qaapp.common.view.pop.PopLoadingWindow;
import com.fenlavik.qaapp.image.broadcast.AddEditedImageReceiver;
import com.fenlavik.qaapp.image.edit.ClipActivity;
import com.fenlavik.qaapp.image.edit.EditActivity;
import com.fenlavik.qaapp.image.select.view.CircleTickerView;
import com.fenlavik.qaapp.image.select.view.ObservableHorizontalScrollView;
import com.fenlavik.qaapp.image.select.view.SquareTickerView;
import com.fenlavik.qaapp.oss.upload.util.NativeUtil;
import com.fenlavik.qaapp.utils.AnimationUtil;
import com.fenlavik.qaapp.utils.Constants;
import com.fenlavik.qaapp.utils.ImageUtil;
import com.fenlavik.qaapp.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewAlbumActivity extends IActivity {

    /**
     * Preview mode constants read from the album_preview_mode extra. Edit and reconfirm show
     * ticking and confirm, clip shows a clip action, and plain shows download and rotate buttons;
     * any other value hides the confirm label and the bottom bar.
     */
    public static final int PREVIEW_EDIT = 1;

    public static final int PREVIEW_RECONFIRM = 2;

    public static final int PREVIEW_CLIP = 4;

    public static final int PREVIEW_PLAIN = 5;

    /**
     * Local path for each page, in pager order. The same index addresses mFragments and
     * mImageUrls, and addNewEditedImage can replace an entry in place.
     */
    private List<String> mImagePaths;

    /**
     * Optional remote URLs parallel to mImagePaths. When the list is non-empty, initView reads it
     * by the same index as mImagePaths, so it must be at least as long.
     */
    private List<String> mImageUrls;

    /**
     * Page currently shown. It starts from the current_image_index extra and is updated in
     * onPageSelected; the index, ticker and edit or clip actions all read it.
     */
    private int mCurrentImageIndex;

    private List<PreviewAlbumFragment> mFragments = new ArrayList<>();

    private int mImageType;

    private int mNavMode;

    private RelativeLayout mTitleRl;

    private ImageView mReturnIv;

    private TextView mIndexTv;

    private RelativeLayout mBottomRl;

    private TextView mConfirmTv;

    private RelativeLayout mActionRl;

    private TextView mActionTv;

    private RelativeLayout mTickedRl;

    private ObservableHorizontalScrollView mTickedSv;

    private LinearLayout mTickedLl;

    private LinearLayout mTickerLl;

    private CircleTickerView mTickerVi;

    private TextView mTickTv;

    /**
     * Strip thumbnail highlighted for the current page. It is paired with mCurrentTickedImagePath,
     * and both are null when the current page is not ticked.
     */
    private SquareTickerView mCurrentSquareTickerView;

    private String mCurrentTickedImagePath;

    private CustomViewPager mViewPager;

    private PreviewAlbumFragmentAdapter mAdapter;

    /**
     * This default is replaced in onCreate, where a missing extra gives PREVIEW_EDIT rather than
     * PREVIEW_PLAIN.
     */
    private int mAlbumPreviewMode = PREVIEW_PLAIN;

    /**
     * Action type from the intent. The values 57 and 59 choose the confirm label in
     * setConfirmState and the loading text in checkCompressBeforeFinish; any other value uses the
     * fallback label.
     */
    private int mAlbumActionType = 57;

    /**
     * Ticking limit, checked only when a new tick is added in clickUpdateTickState.
     */
    private int mMaxImageNumber;

    private int mTickedImageRightMargin;

    /**
     * Alpha on the 0–255 scale, applied to the title, action and ticked-strip backgrounds so they
     * stay partly transparent over the image.
     */
    private static final int BOTTOM_ALPHA = 200;

    /**
     * Horizontal scroll offset of the ticked strip, recorded by its scroll listener.
     * smoothScrollToPosition uses it to turn child positions into visible positions. It is only
     * updated in edit and reconfirm modes.
     */
    private int mScrollX;

    private AddEditedImageReceiver mAddEditedImageReceiver;

    private PopLoadingWindow mPopLoadingWindow;

    private AppCompatImageView mAivDownload;

    private AppCompatImageView mAivRotateLeft;

    private AppCompatImageView mAivRotateRight;

    private LinearLayout mLlOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_album);

        // When the base class flags this instance as recycled, all setup is skipped. onDestroy
        // tests the same flag, so it never unregisters the receiver that was not registered here.
        if (mFinishUponRecycled) {
            return;
        }

        registerAddNewEditedImageReceiver();

        // The casts assume ArrayList extras. The path and ticked lists must be present, because
        // initView indexes and iterates them without null checks; the URL list may be absent.
        mImagePaths = (ArrayList<String>) getIntent().getSerializableExtra("image_path_list");
        mImageUrls = (ArrayList<String>) getIntent().getSerializableExtra("image_url_list");
        mTickedImagePaths = (ArrayList<String>) getIntent().getSerializableExtra("ticked_image_path_list");
        mAlbumPreviewMode = getIntent().getIntExtra("album_preview_mode", PREVIEW_EDIT);
        mAlbumActionType = getIntent().getIntExtra("album_action", 57);
        mImageType = getIntent().getIntExtra("image_type", 1);
        mMaxImageNumber = getIntent().getIntExtra("max_image_number", 1);
        mCurrentImageIndex = getIntent().getIntExtra("current_image_index", 0);
        mNavMode = getIntent().getIntExtra("nav_mode", 0);
        // Pixel gap placed to the right of each strip thumbnail in addTickedImage.
        mTickedImageRightMargin = this.getResources().getDimensionPixelOffset(R.dimen.w_ticked_item_gap);

        initView();
    }

    @Override
    protected boolean isDarkStatusBar() {
        return true;
    }

    @Override
    protected void initView() {
        super.initView();

        // initialize top title
        mTitleRl = (RelativeLayout) this.findViewById(R.id.title_rl);
        mTitleRl.getBackground().setAlpha(BOTTOM_ALPHA);
        mTitleRl.setVisibility(View.VISIBLE);
        mTitleRl.setTag(1);

        mReturnIv = (ImageView) this.findViewById(R.id.return_iv);
        mReturnIv.setOnClickListener(view ->  finish());

        mIndexTv = (TextView) this.findViewById(R.id.index_tv);
        // Needs mImagePaths and mCurrentImageIndex, which is why onCreate reads the extras before
        // calling initView.
        setIndexState();

        mConfirmTv = (TextView) this.findViewById(R.id.confirm_tv);

        // initialize bottom options
        mBottomRl = (RelativeLayout) this.findViewById(R.id.bottom_rl);
        mActionRl = (RelativeLayout) this.findViewById(R.id.action_rl);
        mActionRl.getBackground().setAlpha(BOTTOM_ALPHA);
        mActionTv = (TextView) this.findViewById(R.id.action_tv);

        mTickedRl = (RelativeLayout) this.findViewById(R.id.ticked_rl);
        mTickedRl.getBackground().setAlpha(BOTTOM_ALPHA);
        mTickedSv = (ObservableHorizontalScrollView) this.findViewById(R.id.ticked_sv);
        mTickedLl = (LinearLayout) this.findViewById(R.id.ticked_ll);
        mTickerLl = (LinearLayout) this.findViewById(R.id.ticker_ll);
        mTickerVi = (CircleTickerView) this.findViewById(R.id.ticker_vi);
        mTickTv = (TextView) this.findViewById(R.id.tick_tv);

        mLlOptions = (LinearLayout) this.findViewById(R.id.ll_image_options);
        mAivDownload = (AppCompatImageView) this.findViewById(R.id.aiv_download);
        mAivRotateLeft = (AppCompatImageView) this.findViewById(R.id.aiv_rotate_left);
        mAivRotateRight = (AppCompatImageView) this.findViewById(R.id.aiv_rotate_right);

        mAivDownload.getBackground().setAlpha(150);
        mAivDownload.setOnClickListener(view -> {
            // Uses the pager's own position, and passes a URL only when the URL list exists and
            // covers that index; otherwise the URL argument is null.
            int index = mViewPager.getCurrentItem();
            // save bitmap to gallery
            String url = (mImageUrls != null && index < mImageUrls.size()) ? mImageUrls.get(index) : null;
            ImageUtil.saveBitmap2Gallery2(this, mImagePaths.get(index), url);
        });

        mAivRotateLeft.getBackground().setAlpha(150);
        mAivRotateLeft.setOnClickListener(view -> {
            // Rotates the page being shown through its fragment; the two buttons turn it by 90
            // degrees in opposite directions.
            IFragment fragment = mAdapter.getItem(mViewPager.getCurrentItem());
            if (fragment instanceof PreviewAlbumFragment) {
                ((PreviewAlbumFragment) fragment).rotate(-90.0F);
            }
        });
        mAivRotateRight.getBackground().setAlpha(150);
        mAivRotateRight.setOnClickListener(view -> {
            IFragment fragment = mAdapter.getItem(mViewPager.getCurrentItem());
            if (fragment instanceof PreviewAlbumFragment) {
                ((PreviewAlbumFragment) fragment).rotate(90.0F);
            }
        });

        switch(mAlbumPreviewMode) {
            case PREVIEW_EDIT:
            case PREVIEW_RECONFIRM:
                mConfirmTv.setVisibility(View.VISIBLE);
                // The confirm label hands the live ticked list to background compression, so its
                // final contents are what gets returned.
                mConfirmTv.setOnClickListener(view -> checkCompressBeforeFinish(mTickedImagePaths));
                setConfirmState();

                mBottomRl.setVisibility(View.VISIBLE);
                mBottomRl.setTag(1);

                // initialize actions
                mActionTv.setText("编辑");
                mActionTv.setOnClickListener(v -> {
                    // Reads the page index kept by onPageSelected. The gif check is a
                    // case-sensitive suffix test, so a name ending in "GIF" is not caught.
                    String sourcePath = mImagePaths.get(mCurrentImageIndex);
                    if (sourcePath.endsWith("gif")) {
                        ToastUtil.toastShortMessage("gif格式图片无法作为头像");
                        return;
                    }

                    Intent intent = new Intent(IApplication.getInstance(), EditActivity.class);
                    intent.putExtra("raw_image_path", sourcePath);
                    startActivity(intent);
                });

                // initialize image selection state
                mTickedSv.setObservableScrollListener((scrollView, l, t, oldl, oldt) -> mScrollX = l);

                // Builds the strip from the incoming ticked list and marks the thumbnail for the
                // starting page. It runs before the pager exists, so it relies on
                // mCurrentImageIndex from the intent.
                initTickedImageState();

                mTickerVi.setOnClickListener(v -> clickUpdateTickState());
                mTickTv.setOnClickListener(v -> clickUpdateTickState());

                // initialize ticker state
                setTickerState();
                break;

            case PREVIEW_CLIP:
                mConfirmTv.setVisibility(View.GONE);

                mTickedRl.setVisibility(View.GONE);
                mTickerLl.setVisibility(View.GONE);

                // initialize actions
                mActionTv.setText("裁剪");
                mActionTv.setOnClickListener(v -> {
                    String sourcePath = mImagePaths.get(mCurrentImageIndex);
                    if (sourcePath.endsWith("gif")) {
                        ToastUtil.toastShortMessage("gif格式图片无法作为头像");
                        return;
                    }

                    // clip image
                    Intent intent = new Intent(IApplication.getInstance(), ClipActivity.class);
                    intent.putExtra("raw_image_path", sourcePath);
                    intent.putExtra("image_type", mImageType);
                    // Request code 7 is the one onActivityResult treats as a finished clip.
                    startActivityForResult(intent, 7);
                });
                break;

            case PREVIEW_PLAIN:
                mConfirmTv.setVisibility(View.GONE);
                mBottomRl.setVisibility(View.GONE);

                // Plain mode shows the download and rotate buttons; in the other modes this view
                // keeps the visibility set by its layout.
                mLlOptions.setVisibility(View.VISIBLE);
                break;

            default:
                mConfirmTv.setVisibility(View.GONE);
                mBottomRl.setVisibility(View.GONE);
                break;
        }

        // With URLs present, each fragment gets its path and the matching URL. A positive nav mode
        // is passed on, and otherwise the constructor without it is used.
        if (mImageUrls != null && mImageUrls.size() != 0) {
            for (int i = 0; i < mImagePaths.size(); i++) {
                if (mNavMode > 0) {
                    mFragments.add(new PreviewAlbumFragment(mImagePaths.get(i),
                            mImageUrls.get(i), mNavMode));
                } else {
                    mFragments.add(new PreviewAlbumFragment(mImagePaths.get(i), mImageUrls.get(i)));
                }
            }
        } else {
            for (String path : mImagePaths) {
                if (mNavMode > 0) {
                    mFragments.add(new PreviewAlbumFragment(path, mNavMode));
                } else {
                    mFragments.add(new PreviewAlbumFragment(path));
                }
            }
        }

        mViewPager = (CustomViewPager) this.findViewById(R.id.view_pager);
        mAdapter = new PreviewAlbumFragmentAdapter(getSupportFragmentManager(), mFragments);
        mViewPager.setAdapter(mAdapter);
        // Keeps up to five pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the page being left is told it is no longer visible, and only when the
                // stored index is a valid fragment index.
                if (mCurrentImageIndex != position &&
                        mCurrentImageIndex >= 0 && mCurrentImageIndex < mFragments.size()) {
                    mFragments.get(mCurrentImageIndex).onUserInvisible();
                }
                // The index must be updated before the three refreshes below, since each reads
                // mCurrentImageIndex.
                mCurrentImageIndex = position;
                setIndexState();
                setTickerState();
                scrollUpdateTickState();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Jumps without animation to the starting page requested by the caller.
        mViewPager.setCurrentItem(mCurrentImageIndex, false);

        mPopLoadingWindow = new PopLoadingWindow(this);
    }

    private void setIndexState() {
        // Shown one-based; for example, index 2 of five images displays "3/5".
        String index_txt = (mCurrentImageIndex + 1) + "/" + mImagePaths.size();
        mIndexTv.setText(index_txt);
    }

    private void setConfirmState() {
        // The label pairs the ticked count with the limit, so 2 ticked out of 9 shows "(2/9)"
        // after the action-dependent word.
        int selected = mTickedImagePaths.size();

        String confirm_txt = "选择(" + selected + "/" + mMaxImageNumber + ")";
        if (mAlbumActionType == 57) {
            confirm_txt = "确认(" + selected + "/" + mMaxImageNumber + ")";
        } else if (mAlbumActionType == 59) {
            confirm_txt = "发送(" + selected + "/" + mMaxImageNumber + ")";
        }
        mConfirmTv.setText(confirm_txt);

        // An empty selection disables the button only in edit mode; reconfirm keeps it enabled so
        // an empty list can still be returned.
        if (selected == 0) {
            // 对于二次确认编辑，可以直接从新上传图片
            if (mAlbumPreviewMode == PREVIEW_EDIT) {
                disableConfirm();
            } else {
                enableConfirm();
            }
        } else {
            enableConfirm();
        }
    }

    private void enableConfirm() {
        mConfirmTv.setBackgroundResource(R.drawable.bg_confirm_album_enabled);
        mConfirmTv.setTextColor(Color.WHITE);
        // Clickability is toggled together with the look, so a disabled label ignores taps.
        mConfirmTv.setClickable(true);
    }

    private void disableConfirm() {
        mConfirmTv.setBackgroundResource(R.drawable.bg_confirm_album_disabled);
        mConfirmTv.setTextColor(getResources().getColor(R.color.album_action_disabled));
        mConfirmTv.setClickable(false);
    }

    private void setTickerState() {
        String currentImagePath = mImagePaths.get(mCurrentImageIndex);
        // Membership is an exact string comparison against the ticked list.
        boolean tickerState = mTickedImagePaths.contains(currentImagePath);
        mTickerVi.setTickedState(tickerState);
        mTickerVi.setClickable(true);
    }

    private void initTickedImageState() {
        if (mTickedImagePaths.size() == 0) {
            mTickedRl.setVisibility(View.GONE);
        } else {
            mTickedRl.setVisibility(View.VISIBLE);
            for (String path : mTickedImagePaths) {
                // Each ticked path gets a thumbnail, and only the one equal to the current page's
                // path starts highlighted and becomes the current pair.
                boolean expression = path.equals(mImagePaths.get(mCurrentImageIndex));
                SquareTickerView squareTickerView = addTickedImage(path, expression);
                if (expression) {
                    mCurrentTickedImagePath = path;
                    mCurrentSquareTickerView = squareTickerView;
                }
            }
        }
    }

    private SquareTickerView addTickedImage(String path, boolean ticked) {
        SquareTickerView squareTickerView = new SquareTickerView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = mTickedImageRightMargin;
        squareTickerView.setLayoutParams(params);
        squareTickerView.setImage(path);
        squareTickerView.setTicked(ticked);
        // The tag carries the path; the click handler and scrollUpdateTickState match thumbnails
        // by it, and addNewEditedImage rewrites it.
        squareTickerView.setTag(path);
        squareTickerView.setOnClickListener(v -> {
            String imagePath = (String) v.getTag();
            // Tapping the thumbnail already highlighted does nothing.
            if (imagePath.equals(mCurrentTickedImagePath)) {
                return;
            }
            if (mCurrentSquareTickerView != null) {
                mCurrentSquareTickerView.setTicked(false);
            }
            mCurrentSquareTickerView = (SquareTickerView) v;
            mCurrentSquareTickerView.setTicked(true);
            mCurrentTickedImagePath = imagePath;
            // A path found in the pager moves the pager there, which runs onPageSelected and
            // re-syncs the highlight. A path not found only changes the highlight.
            int index = mImagePaths.indexOf(imagePath);
            if (index > -1) {
                mViewPager.setCurrentItem(index, false);
            }
        });
        mTickedLl.addView(squareTickerView);
        return squareTickerView;
    }

    /**
     * Toggles the tick of the current page. Unticking is decided by matching
     * mCurrentTickedImagePath, which scrollUpdateTickState sets whenever a strip thumbnail carries
     * this page's path.
     */
    private void clickUpdateTickState() {
        String currentImagePath = mImagePaths.get(mCurrentImageIndex);
        if (currentImagePath.equals(mCurrentTickedImagePath)) {
            // Removes the thumbnail and the path together, so the strip's child order keeps
            // matching the list order.
            mTickedLl.removeView(mCurrentSquareTickerView);
            mTickedImagePaths.remove(currentImagePath);

            mCurrentSquareTickerView = null;
            mCurrentTickedImagePath = null;

            mTickerVi.setTickedState(false);

            if (mTickedImagePaths.size() == 0) {
                mTickedRl.setVisibility(View.GONE);
            }

            // Broadcasts the path and its new state under "ChangeTickedImageState" so listeners
            // outside this screen can update their own selection.
            Intent intent = new Intent("ChangeTickedImageState");
            intent.putExtra("ticked_image_path", currentImagePath);
            intent.putExtra("ticked_state", false);
            sendBroadcast(intent);
        } else {
            // Enforces the limit; with a limit of 9 and 9 already ticked, the toast is shown and
            // nothing changes.
            if (mTickedImagePaths.size() < mMaxImageNumber) {
                mTickedImagePaths.add(currentImagePath);

                mCurrentSquareTickerView = addTickedImage(currentImagePath, true);
                mCurrentTickedImagePath = currentImagePath;
                mTickerVi.setTickedState(true);

                if (mTickedImagePaths.size() > 0) {
                    mTickedRl.setVisibility(View.VISIBLE);
                }

                // The new thumbnail was appended last, so the last list index is also its strip
                // position.
                smoothScrollToPosition(mTickedImagePaths.size() - 1);

                Intent intent = new Intent("ChangeTickedImageState");
                intent.putExtra("ticked_image_path", currentImagePath);
                intent.putExtra("ticked_state", true);
                sendBroadcast(intent);
            } else {
                ToastUtil.toastShortMessage("选择图片不得超过" + mMaxImageNumber + "张");
            }
        }

        // Refreshes the confirm count and enablement after every branch, including a rejected add.
        setConfirmState();
    }

    private void scrollUpdateTickState() {
        // Runs on each page change. It highlights the strip thumbnail whose tag equals the current
        // path, clears every other highlight, and resets the current pair when none matches.
        String currentImagePath = mImagePaths.get(mCurrentImageIndex);
        // match ticked images
        boolean flag = false;
        for (int i = 0; i < mTickedLl.getChildCount(); i++) {
            SquareTickerView lastSquareTickerView = (SquareTickerView) mTickedLl.getChildAt(i);
            if (currentImagePath.equals((String)lastSquareTickerView.getTag())) {
                flag = true;
                lastSquareTickerView.setTicked(true);
                mCurrentSquareTickerView = lastSquareTickerView;
                mCurrentTickedImagePath = currentImagePath;
            } else {
                lastSquareTickerView.setTicked(false);
            }
        }
        if (!flag) {
            mCurrentSquareTickerView = null;
            mCurrentTickedImagePath = null;
        }

        if (mCurrentTickedImagePath != null) {
            // The list index is used as a strip child index, which holds because paths and
            // thumbnails are always added and removed together.
            int index = mTickedImagePaths.indexOf(mCurrentTickedImagePath);
            smoothScrollToPosition(index);
        }
    }

    private void smoothScrollToPosition(int index) {
        // Indexes outside the strip are ignored. The work runs 300 ms later, after the view has
        // had a chance to lay out a newly added thumbnail.
        if (index >= 0 && index < mTickedLl.getChildCount()) {
            mTickedSv.postDelayed(() -> {
                // Aims at the right-hand neighbour when one exists. For example, with index 3 of
                // six children, child 4's right edge and child 2's left edge are brought into
                // view.
                int rightIndex = index;
                if (rightIndex < mTickedLl.getChildCount() - 1) {
                    rightIndex = index + 1;
                }
                View rightView = mTickedLl.getChildAt(rightIndex);
                if (rightView != null) {
                    // The child's right edge is moved into the scroll view's parent coordinates by
                    // adding its left. Subtracting mScrollX gives the on-screen position, and any
                    // overflow past the scroll view's right edge is scrolled by that amount.
                    int rightViewRight = mTickedSv.getLeft() + rightView.getRight();
                    int rightScrollViewRight = mTickedSv.getRight();
                    if (rightViewRight - mScrollX > rightScrollViewRight) {
                        mTickedSv.smoothScrollBy(rightViewRight - mScrollX - rightScrollViewRight, 0);
                    }

                    int leftIndex = index;
                    if (leftIndex > 0) {
                        leftIndex = index - 1;
                    }
                    View leftView = mTickedLl.getChildAt(leftIndex);
                    // The left neighbour's edge is in content coordinates, so a negative value
                    // after subtracting mScrollX means it is cut off, and the view scrolls left by
                    // exactly that much.
                    int leftViewLeft = leftView.getLeft();
                    if (leftViewLeft - mScrollX < 0) {
                        mTickedSv.smoothScrollBy(leftViewLeft - mScrollX, 0);
                    }
                }
            }, 300);
        }
    }

    /**
     * Replaces the current page's path with an edited one, and does nothing when the path is
     * unchanged. Only the first matching ticked entry is updated, and the strip thumbnail only
     * when it is the current one.
     */
    public void addNewEditedImage(String path) {
        String oldPath = mImagePaths.get(mCurrentImageIndex);
        if (oldPath.equals(path)) {
            return;
        } else {
            mImagePaths.set(mCurrentImageIndex, path);
        }

        for (int i = 0; i < mTickedImagePaths.size(); i++) {
            if (oldPath.equals(mTickedImagePaths.get(i))) {
                mTickedImagePaths.set(i, path);
                break;
            }
        }

        if (oldPath.equals(mCurrentTickedImagePath) && mCurrentSquareTickerView != null) {
            mCurrentSquareTickerView.setImage(path);
            mCurrentSquareTickerView.setTag(path);
            mCurrentTickedImagePath = path;
        }

        // update image fragment
        PreviewAlbumFragment fragment = new PreviewAlbumFragment(path);
        mFragments.set(mCurrentImageIndex, fragment);
        // Tells the adapter that the fragment list has changed so the pager can show the new
        // fragment for the current page.
        mAdapter.notifyDataSetChanged();
    }

    public void animateInOrOutTitleBar() {
        AnimationUtil.animateTop(mTitleRl);
    }

    public void animateInOrOutBottom() {
        // Plain mode has no bottom bar to animate, since initView hid it.
        if (mAlbumPreviewMode == PREVIEW_PLAIN) {
            return;
        }
        AnimationUtil.animateBottom(mBottomRl, View.GONE);
    }

    /**
     * Shows a loading popup, then on a new thread decodes each ticked path and compresses it to a
     * PNG in the temporary image directory, named after the current millisecond. Files that do not
     * decode are left out, so the returned list can be shorter than the input.
     */
    public void checkCompressBeforeFinish(List<String> tickedImagePaths) {
        String text = mAlbumActionType == 59 ?
                "正在发送" : "正在上传";
        mPopLoadingWindow.displayLoadingText(text);
        mPopLoadingWindow.startLoading();
        mPopLoadingWindow.show();

        new Thread(() -> {
            List<String> list = new ArrayList<>();
            for (String path : tickedImagePaths) {
                // decodeFile returns null for a file it cannot decode; such a file is skipped.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap == null) {
                    continue;
                }
                String tempPath = Constants.TEMP_IMAGE_DIR + File.separator + System.currentTimeMillis() + "_check_compressed.png";
                NativeUtil.compressBitmap(bitmap, tempPath);
                // The bitmap is recycled after compression so that every decoded image's pixel
                // memory is released before the next file is read.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                list.add(tempPath);
            }

            // The result, finish and dismissal go back to the UI thread, because views and
            // activity state are changed there.
            runOnUiThread(() -> {
                // return activity result
                Intent intent = new Intent();
                // The result reuses the same key under which the ticked list arrived in the
                // intent.
                intent.putExtra("ticked_image_path_list", (ArrayList<String>)list);
                this.setResult(RESULT_OK, intent);
                this.finish();

                if (mPopLoadingWindow != null) {
                    mPopLoadingWindow.dismiss();
                }
            });

        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 7 is forwarded and closes this screen; every other
        // result goes to the base class.
        if (resultCode == RESULT_OK && requestCode == 7) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // A recycled instance never registered the receiver, so it only runs the base teardown.
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }

        unregisterAddNewEditedImageReceiver();

        super.onDestroy();
    }

    private void registerAddNewEditedImageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("AddEditedImage");
        mAddEditedImageReceiver = new AddEditedImageReceiver();
        // From API 33 on, a runtime receiver must state whether it is exported; not exported
        // limits delivery to broadcasts sent from within the app.
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(mAddEditedImageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mAddEditedImageReceiver, filter);
        }
    }

    private void unregisterAddNewEditedImageReceiver() {

        // Pairs with registerAddNewEditedImageReceiver in onCreate, and uses the same receiver
        // instance stored there.
        this.unregisterReceiver(mAddEditedImageReceiver);
    }
}
