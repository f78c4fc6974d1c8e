/*
 * Inflates the review bar into itself and wires its approve and reject labels to one listener.
 * Every constructor runs the same init, and a click before any listener is set does nothing.
 */
package com.fenlavik.qaapp.video.display_list.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;

/**
 * 审核栏：“通过”和“驳回”两个选项，点击后交给监听器处理（合集详情页和待审核视频播放页使用）
 */
public class ReviewLayout extends LinearLayout {

    /**
     * May be null; it can be set or replaced at any time because the click lambdas read it when
     * clicked, not when wired.
     */
    private IOnReviewChoiceItemListener mOnReviewChoiceItemListener;

    public ReviewLayout(Context context) {
        super(context);
        init(context);
    }

    public ReviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReviewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot true makes this view the parent of the inflated children, so findViewById
        // below finds them on itself.
        LayoutInflater.from(context).inflate(R.layout.layout_review, this, true);

        TextView approveTv = findViewById(R.id.approve_tv);
        approveTv.setOnClickListener(v -> {
            if (mOnReviewChoiceItemListener != null) {
                mOnReviewChoiceItemListener.onApproveClick();
            }
        });

        TextView rejectTv = findViewById(R.id.reject_tv);
        rejectTv.setOnClickListener(v -> {
            if (mOnReviewChoiceItemListener != null) {
                mOnReviewChoiceItemListener.onRejectClick();
            }
        });
    }

    public void setOnReviewChoiceItemListener(IOnReviewChoiceItemListener listener) {
        mOnReviewChoiceItemListener = listener;
    }

    public interface IOnReviewChoiceItemListener {

        void onApproveClick();

        void onRejectClick();
    }
}
