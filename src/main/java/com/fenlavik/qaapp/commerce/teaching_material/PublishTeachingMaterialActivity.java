/*
 * Lets the user publish a teaching-material item: they enter a name and a price and pick up to
 * nine preview images. The price is reparsed on every edit into mPrice, in fen (hundredths).
 * Clicking publish validates the inputs and, after a confirm dialog, uploads the images through
 * MultipleOssImageUploader with this activity as listener. The upload callbacks fill mImageList in
 * success order, and the end callback calls publish(), which sends name, image JSON and price
 * through CommerceProvider. mPublishing guards the whole flow against repeat clicks, and each
 * failure path clears it.
 */
package com.fenlavik.qaapp.commerce.teaching_material;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.message.base.ImageInfo;
import com.fenlavik.qaapp.commerce.CommerceProvider;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.UncommonLoadingLayout;
import com.fenlavik.qaapp.http.ErrorHandler;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.image.edit.EditActivity;
import com.fenlavik.qaapp.image.select.SelectAlbumActivity;
import com.fenlavik.qaapp.image.select.view.SelectSquareImageListLayout;
import com.fenlavik.qaapp.oss.upload.MultipleOssImageUploader;
import com.fenlavik.qaapp.oss.view.UploadProgressLayout;
import com.fenlavik.qaapp.user.finance.view.DecimalInputFilter;
import com.fenlavik.qaapp.utils.AnimationUtil;
import com.fenlavik.qaapp.utils.RMBUtil;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发布资料
 */
public class PublishTeachingMaterialActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;
    private TextView mNameHintTv;
    private EditText mNameEdt;
    private EditText mPriceEdt;
    private TextView mPriceHintTv;
    private TextView mPublishTv;
    private RelativeLayout mPublishRl;
    private SelectSquareImageListLayout mSelectImageListLayout;
    private UploadProgressLayout mUploadProgressLayout;
    private UncommonLoadingLayout mUncommonLoadingLayout;

    /**
     * Prices are kept in fen, so 1 * 100 = 100 is the floor for 1.0 and 50000 * 100 = 5,000,000
     * the ceiling; both checkInputAmount and the click handler compare against these.
     */
    private int mMinPrice = 1 * 100 * 1; // 最少 1.0
    private int mMaxPrice = 50000 * 100 * 1; // 最多 50000.0
    /**
     * Set from the trimmed name field only when a click passes the empty-name check; publish()
     * reads it later, after all uploads finish.
     */
    private String mFilename = null;
    /**
     * Holds the last in-range price in fen. checkInputAmount resets it to 0 for empty,
     * out-of-range or unparsable input, and 0 always fails the minimum check at click time.
     */
    private int mPrice = 0; // 单位为分

    // 上传完所有图片之后，把图片信息保存起来，为发布做准备
    private List<ImageInfo> mImageList = new ArrayList<>();

    // 标记是否已经在发布流程中，避免被多次点击
    private boolean mPublishing = false;

    /**
     * Used only by publish() to send the final request.
     */
    private CommerceProvider mCommerceProvider = CommerceProvider.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_teaching_material);
        // 防止系统恢复
        if (mFinishUponRecycled) {
            return;
        }
        // Set before initView so the prefix exists before any upload can start; it embeds the
        // current user's ID.
        mImageOssKeyPrefix = "image/material/Material_" + getSelf().getUserID() + "_";
        initView();
        initNormalLayout();
    }

    @Override
    protected void initView() {
        super.initView();

        mCustomTitleBar = (CustomTitleBar) findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("发布资料");

        // 名称
        mNameEdt = (EditText) findViewById(R.id.name_edt);
        mNameEdt.requestFocus();
        // Caps the name at 60 characters, matching the hint text.
        mNameEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        mNameEdt.setHint("不超过60个字");

        mNameHintTv = (TextView) findViewById(R.id.name_hint_tv);
        mNameHintTv.setText("填写资料名称时请带上文件的后缀名，例如\"讲义.pdf\"，\"课程.mp4\"等" +
                "（不需要区分字母大小写）；如果是文件夹则不需要。");

        // 售价
        mPriceEdt = (EditText) findViewById(R.id.price_edt);
        mPriceEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reparses the price, so mPrice stays in step with the field; the click
                // handler reads mPrice, not the text.
                checkInputAmount();
            }
        });
        mPriceEdt.setHint("请填写 1.0 ~ 50000.0 之间的数字");

        // Derives the integer-digit limit from the fen ceiling: log10(5,000,000) ≈ 6.70, floor
        // gives 6, minus 1 gives 5, which is enough digits for 50000.
        int maxIntegralLength = (int)Math.floor(Math.log10((double)mMaxPrice)) - 1;
        mPriceEdt.setFilters(new InputFilter[]{new DecimalInputFilter(maxIntegralLength, 1)});

        mPriceHintTv = (TextView) findViewById(R.id.price_hint_tv);
        // Run once on the empty field so the hint starts in its red "fill in a price" state and
        // mPrice starts at 0.
        checkInputAmount();

        mPublishTv = (TextView) findViewById(R.id.publish_tv);
        mPublishRl = (RelativeLayout) findViewById(R.id.publish_rl);
        mPublishRl.setOnClickListener(v -> {

            // Blocks repeat clicks from the moment the confirm action sets the flag until an
            // upload failure, a serialization failure or the server reply clears it.
            if (mPublishing) {
                return;
            }

            // 是否已达上限，个人限额为20个
            if (getSelf().getInfo().materialCount >= 20) {
                ToastUtil.toastShortMessage("最多只能发布20个资料");
                return;
            }

            // 名称
            mFilename = mNameEdt.getText().toString().trim();
            // TextUtils.isEmpty runs after trim, so a name of only spaces is rejected too.
            if (TextUtils.isEmpty(mFilename)) {
                ToastUtil.toastShortMessage("资料名称不能为空");
                return;
            }

            // 预览图
            List<String> imagePaths = mSelectImageListLayout.getSelectedImagePaths();
            if (imagePaths.size() == 0) {
                ToastUtil.toastShortMessage("请至少提供1张预览图");
                return;
            }

            // 售价
            if (mPrice < mMinPrice) {
                ToastUtil.toastShortMessage("价格不能低于 " + RMBUtil.getHuiDaBiAmountByPrice(mMinPrice)
                        + " 回答币");
                return;
            }
            if (mPrice > mMaxPrice) {
                ToastUtil.toastShortMessage("价格不能超过 " + RMBUtil.getHuiDaBiAmountByPrice(mMaxPrice)
                        + " 回答币");
                return;
            }

            // Both fields may hold focus, so the keyboard is hidden from each before the dialog
            // appears.
            InputUtil.hideSoftInput(this, mNameEdt, null);
            InputUtil.hideSoftInput(this, mPriceEdt, null);

            mPopActionDialog.show("确认发布此资料吗？", "确认",
                    getResources().getColor(R.color.theme_2),
                    () -> {
                        // The flag is set only on confirm, so cancelling the dialog leaves the
                        // button clickable.
                        mPublishing = true;
                        uploadMaterialImages();
                    });
        });

        // 图片列表布局
        mSelectImageListLayout = (SelectSquareImageListLayout) findViewById(R.id.image_layout);
        // Nine matches the max_image_number passed to the album picker in startSelectAlbum.
        mSelectImageListLayout.limit(9);
        mSelectImageListLayout.setOnListImageRemovedListener(() -> {
            // Keeps the inherited mTickedImagePaths equal to the layout's current selection, so
            // the album reopens with the remaining images ticked; the layout is hidden once it
            // becomes empty.
            mTickedImagePaths.clear();
            mTickedImagePaths.addAll(mSelectImageListLayout.getSelectedImagePaths());
            if (mTickedImagePaths.size() == 0) {
                mSelectImageListLayout.setVisibility(View.INVISIBLE);
            } else {
                mSelectImageListLayout.setVisibility(View.VISIBLE);
            }
        });

        mUploadProgressLayout = (UploadProgressLayout) findViewById(R.id.upload_progress_layout);
        mUncommonLoadingLayout = (UncommonLoadingLayout) findViewById(R.id.uncommon_loading_layout);
    }

    // 开始上传
    protected void uploadMaterialImages() {
        // The loading animation starts before the uploader runs, so the button shows a spinner
        // from the first callback onward.
        startPublishAnim();
        AnimationUtil.fadeIn(mUploadProgressLayout);
        mUploadProgressLayout.setTextProgress("正在准备上传");
        List<String> imagePaths = mSelectImageListLayout.getSelectedImagePaths();
        List<String> keys = new ArrayList<>();
        for (int index = 0; index < imagePaths.size(); ++index) {
            // Each key reads the clock again; keys made in the same millisecond still differ by
            // index.
            keys.add(generateImageOssKey(System.currentTimeMillis(), index));
        }
        // Passing this as listener hands control to the callbacks below: start clears mImageList,
        // each success appends, failure resets the flow, and end calls publish().
        new MultipleOssImageUploader(this, imagePaths, keys)
                .setOnMultipleImageUploadListener(this)
                .run();
    }

    // 检查是否有打开图片库/系统相机的权限
    @Override
    public void checkImagePermission() {
        // The keyboard is hidden before the permission flow so it does not stay over the picker.
        InputUtil.hideSoftInput(this, mNameEdt, null);
        InputUtil.hideSoftInput(this, mPriceEdt, null);
        super.checkImagePermission();
    }

    // 从相册选择
    @Override
    public void startSelectAlbum() {
        Intent intent = new Intent(IApplication.getInstance(), SelectAlbumActivity.class);
        intent.putExtra("album_nav", 66);
        intent.putExtra("album_action", 57);
        intent.putExtra("max_image_number", 9);
        intent.putExtra("image_type", -1);
        // The cast means mTickedImagePaths must be an ArrayList at runtime, or this throws
        // ClassCastException.
        intent.putExtra("ticked_image_path_list",
                (ArrayList<String>) mTickedImagePaths);
        startActivityForResult(intent, 2);
    }

    // 重写父类方法，目的是能够支持发布预览图的编辑
    @Override
    protected void onPhotoCaptured(String path) {
        super.onPhotoCaptured(path);

        // A captured photo is not added here; it goes to EditActivity first.
        Intent intent = new Intent(IApplication.getInstance(), EditActivity.class);
        intent.putExtra("raw_image_path", path);
        intent.putExtra("image_type", -1);
        startActivityForResult(intent, 4);
    }

    // 重写父类方法，目的是能够支持发布预览图的编辑及修改
    @Override
    protected void onAlbumSelected(List<String> imagePathList) {
        super.onAlbumSelected(imagePathList);

        // A null or empty result leaves the current selection and tick list unchanged.
        if (imagePathList == null || imagePathList.size() == 0) {
            return;
        }
        mSelectImageListLayout.onImagesChanged(imagePathList);
        mTickedImagePaths.clear();
        // Resyncs the tick list after the layout absorbs the new paths; the same
        // resync-and-visibility step follows each image callback below.
        mTickedImagePaths.addAll(mSelectImageListLayout.getSelectedImagePaths());
        if (mTickedImagePaths.size() == 0) {
            mSelectImageListLayout.setVisibility(View.INVISIBLE);
        } else {
            mSelectImageListLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onAlbumClipped(String croppedImagePath) {
        super.onAlbumClipped(croppedImagePath);
        // A null crop result changes nothing.
        if (croppedImagePath == null) {
            return;
        }
        mSelectImageListLayout.onImageAdded(croppedImagePath);
        mTickedImagePaths.clear();
        mTickedImagePaths.addAll(mSelectImageListLayout.getSelectedImagePaths());
        if (mTickedImagePaths.size() == 0) {
            mSelectImageListLayout.setVisibility(View.INVISIBLE);
        } else {
            mSelectImageListLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPhotoEdited(String path) {
        super.onPhotoEdited(path);
        // The edited image is added to the layout before the tick list is resynced from it.
        mSelectImageListLayout.onImageAdded(path);
        mTickedImagePaths.clear();
        mTickedImagePaths.addAll(mSelectImageListLayout.getSelectedImagePaths());
        if (mTickedImagePaths.size() == 0) {
            mSelectImageListLayout.setVisibility(View.INVISIBLE);
        } else {
            mSelectImageListLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPhotoClipped(String path) {
        super.onPhotoClipped(path);
        mSelectImageListLayout.onImageAdded(path);
        mTickedImagePaths.clear();
        mTickedImagePaths.addAll(mSelectImageListLayout.getSelectedImagePaths());
        if (mTickedImagePaths.size() == 0) {
            mSelectImageListLayout.setVisibility(View.INVISIBLE);
        } else {
            mSelectImageListLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMultipleUploadStart(int totalCount) {
        super.onMultipleUploadStart(totalCount);
        // Clearing at start means a retry after failure does not carry images over from an earlier
        // attempt.
        mImageList.clear();
    }

    @Override
    public void onMultipleUploadProgress(int index, int totalCount, long progress, long maxProgress) {
        super.onMultipleUploadProgress(index, totalCount, progress, maxProgress);
        // The uploader indexes from 0, so index + 1 gives a 1-based count for display, e.g. index
        // 0 of 3 shows as 1 of 3.
        mUploadProgressLayout.setImageProgress(index + 1, totalCount, progress, maxProgress);
    }

    @Override
    public void onMultipleUploadSuccess(int index, int totalCount, String url,
                                        int width, int height) {
        super.onMultipleUploadSuccess(index, totalCount, url, width, height);

        setNetworkLoading(false);
        // Images are appended in the order their success callbacks arrive, and publish() sends
        // them in that order.
        mImageList.add(new ImageInfo(url, width, height));
    }

    @Override
    public void onMultipleUploadFail() {
        super.onMultipleUploadFail();

        setNetworkLoading(false);
        ToastUtil.toastShortMessage("上传失败");
        AnimationUtil.fadeOut(mUploadProgressLayout, View.GONE);
        endPublishAnim();
        // Clearing the flag lets the user press publish again, which uploads every image anew.
        mPublishing = false;
    }

    @Override
    public void onMultipleUploadEnd() {
        super.onMultipleUploadEnd();
        setNetworkLoading(false);
        mUploadProgressLayout.setTextProgress("预览图已上传");
        // Runs once all uploads have reported, using mImageList, the mFilename saved at click time
        // and the current mPrice.
        publish();
    }

    // 开始发布网络请求
    private void publish() {
        JSONArray array = new JSONArray();
        try {
            for (ImageInfo info : mImageList) {
                // Each ImageInfo is serialized into one JSONArray, which is sent as a single
                // string.
                array.put(info.serialize());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On a serialization error the UI and the publishing flag are reset the same way as an
            // upload failure, and the error is reported through ErrorHandler.
            AnimationUtil.fadeOut(mUploadProgressLayout, View.GONE);
            endPublishAnim();
            mPublishing = false;
            ErrorHandler.getInstance().handle(666, "上传失败，图片解析异常");
            return;
        }
        mCommerceProvider.publishTeachingMaterial(this, mFilename, array.toString(), mPrice, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                mPublishing = false;
                ToastUtil.toastShortMessage("发布成功");
                AnimationUtil.fadeOut(mUploadProgressLayout, View.GONE);
                endPublishAnim();
                // RESULT_OK tells the starting screen the material was published before this
                // screen closes.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(int errNo, String errMsg) {
                // On error the inputs stay filled so the user can retry; a retry uploads the
                // images again.
                mPublishing = false;
                ToastUtil.toastShortMessage("发布失败");
                AnimationUtil.fadeOut(mUploadProgressLayout, View.GONE);
                endPublishAnim();
            }
        });
    }

    private void startPublishAnim() {
        // Sets the inherited loading flag while the flow runs; endPublishAnim clears it on every
        // exit path.
        mNetworkLoading = true;
        mPublishTv.setVisibility(View.GONE);
        mUncommonLoadingLayout.setVisibility(View.VISIBLE);
        mUncommonLoadingLayout.startAnimate();
    }

    private void endPublishAnim() {
        mNetworkLoading = false;
        mPublishTv.setVisibility(View.VISIBLE);
        mUncommonLoadingLayout.setVisibility(View.GONE);
        mUncommonLoadingLayout.endAnimate();
    }

    // 检查输入的售价，实时更新UI
    private void checkInputAmount() {
        try {
            String strFen = mPriceEdt.getText().toString();
            if (TextUtils.isEmpty(strFen)) {
                // An empty field zeroes mPrice so a stale valid price cannot be published.
                mPrice = 0;
                mPriceHintTv.setText("请填写价格");
                mPriceHintTv.setTextColor(getResources().getColor(R.color.neg_red));
                return;
            }
            // getInputAmount returns 0 for text it cannot parse, so such input falls into the "not
            // below" branch.
            int inputFen = getInputAmount(strFen);
            if (inputFen < mMinPrice) {
                String retStr = "价格不能低于 " + RMBUtil.getHuiDaBiAmountByPrice(mMinPrice) + " 回答币";
                mPriceHintTv.setText(retStr);
                mPriceHintTv.setTextColor(getResources().getColor(R.color.neg_red));
                mPrice = 0;
            } else if (inputFen > mMaxPrice) {
                String retStr = "价格不能超过 " + RMBUtil.getHuiDaBiAmountByPrice(mMaxPrice) + " 回答币";
                mPriceHintTv.setText(retStr);
                mPriceHintTv.setTextColor(getResources().getColor(R.color.neg_red));
                mPrice = 0;
            } else {
                // Parses again and stores the result; the value equals inputFen.
                mPrice = getInputAmount(strFen);
                String retStr = "当前价格为 " + RMBUtil.getHuiDaBiAmountByPrice(mPrice) + " 回答币";
                mPriceHintTv.setText(retStr);
                mPriceHintTv.setTextColor(getResources().getColor(R.color.theme_2));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while updating the hint also leaves mPrice at 0.
            mPriceHintTv.setText("非法的价格");
            mPriceHintTv.setTextColor(getResources().getColor(R.color.neg_red));
            mPrice = 0;
        }
    }

    // 将 EditText 中输入的金额转为 int 类型，以分为单位
    private int getInputAmount(String strFen) {
        try {
            int retFen = 0;
            int dotIndex = strFen.indexOf(".");
            // 有效数在两位小数以内
            if (dotIndex >= 0) {
                // Accepts at most two digits after the point: "1.234" has dotIndex 1, below 5 - 3
                // = 2, so retFen stays 0.
                if (dotIndex >= strFen.length() - 3) {
                    // 先算整数部分，再算小数部分
                    int YuanValue = 0;
                    if (dotIndex != 0) {
                        // A leading point such as ".5" skips the integer part, leaving YuanValue
                        // at 0.
                        YuanValue = Integer.parseInt(strFen.substring(0, dotIndex)) * 100;
                    }
                    int JiaoValue = 0;
                    if (dotIndex != strFen.length() - 1) {
                        // A trailing point such as "12." skips the decimal part, giving 1200.
                        JiaoValue = Integer.parseInt(strFen.substring(dotIndex + 1));
                    }
                    if (dotIndex == strFen.length() - 2) {
                        // One decimal digit is tenths of a yuan: "12.5" gives 1200 + 5 * 10 =
                        // 1250.
                        JiaoValue *= 10;
                    }
                    if (dotIndex == strFen.length() - 3) {
                        // Two decimal digits are already fen: "12.05" gives 1200 + 5 = 1205.
                        JiaoValue *= 1;
                    }
                    retFen = YuanValue + JiaoValue;
                }
            } else { // 完全没有小数点
                // No point means whole yuan: "30" gives 3000.
                retFen = Integer.parseInt(strFen) * 100;
            }
            return retFen;
        } catch (Exception e) {
            // Non-numeric text or an integer too large for parseInt lands here, and the method
            // returns 0.
            e.printStackTrace();
        }
        return 0;
    }
}
