/*
 * Shows one line of upload status text: a formatted image or audio progress line, or any text the
 * caller supplies.
 */
package com.fenlavik.qaapp.oss.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;

public class UploadProgressLayout extends RelativeLayout {

    private TextView mProgressTv;

    public UploadProgressLayout(Context context) {
        super(context);
        init();
    }

    public UploadProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UploadProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_upload_progress, this);

        mProgressTv = (TextView) findViewById(R.id.progress_tv);
    }

    public void setImageProgress(int imageIndex, int imageCount, float currentSize, float totalSize) {
        // The percent is truncated toward zero after scaling, so 512 of 2048 gives 25 and 2047 of
        // 2048 gives 99, not 100. The index and count are printed as given.
        String text = "正在上传图片(" + imageIndex + "/" + imageCount + ")：" + (int) (currentSize * 100 / totalSize) + "%";
        mProgressTv.setText(text);
    }

    public void setAudioProgress(int audioIndex, int audioCount, float currentSize, float totalSize) {
        // Same format as setImageProgress, used for audio uploads.
        String text = "正在上传语音(" + audioIndex + "/" + audioCount + ")：" + (int) (currentSize * 100 / totalSize) + "%";
        mProgressTv.setText(text);
    }

    public void setTextProgress(String text) {
        mProgressTv.setText(text);
    }
}
