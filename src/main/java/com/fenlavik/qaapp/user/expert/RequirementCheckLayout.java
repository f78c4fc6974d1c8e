/*
 * Compound row that shows one requirement as a status icon, a description and an action label.
 * Each constructor calls init, which inflates the row layout into this LinearLayout, binds the
 * three children and forwards taps on the action label to an optional listener. setStatus swaps
 * the icon and shows the action label only while the requirement is unmet.
 */
package com.fenlavik.qaapp.user.expert;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;

public class RequirementCheckLayout extends LinearLayout {
    /**
     * Callback for taps on the action label, and only there.
     */
    public interface IOnRequirementActionClickListener {
        void onActionClick();
    }

    private ImageView mStatusIv;
    private TextView mRequirementTv;
    private TextView mActionTv;

    private IOnRequirementActionClickListener mOnRequirementActionClickListener;

    public RequirementCheckLayout(Context context) {
        super(context);
        init();
    }

    public RequirementCheckLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RequirementCheckLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // This view is passed as the root, so the inflated children attach to it directly and the
        // findViewById calls below resolve them.
        inflate(getContext(), R.layout.layout_requirement_check, this);

        mStatusIv = findViewById(R.id.status_iv);
        mRequirementTv = findViewById(R.id.requirement_tv);
        mActionTv = findViewById(R.id.action_tv);

        mActionTv.setOnClickListener(view -> {
            // The listener is checked at click time, so it can be set or replaced at any point;
            // with none set, taps are ignored.
            if (mOnRequirementActionClickListener != null) {
                mOnRequirementActionClickListener.onActionClick();
            }
        });
    }

    public void setActionName(String actionName) {
        mActionTv.setText(actionName);
    }

    public void setStatus(String requirementDesp, boolean met) {
        mRequirementTv.setText(requirementDesp);
        setStatus(met);
    }

    /**
     * Met gives the met drawable and a GONE action label, which takes no space. Unmet shows the
     * label so the user can act. The icon is set as a background, not as the image source.
     */
    public void setStatus(boolean met) {
        if (met) {
            mStatusIv.setBackgroundResource(R.drawable.requirement_met);
            mActionTv.setVisibility(GONE);
        } else {
            mStatusIv.setBackgroundResource(R.drawable.requirement_unmet);
            mActionTv.setVisibility(VISIBLE);
        }
    }

    /**
     * Passing null makes later action taps do nothing.
     */
    public void setOnRequirementActionClickListener(IOnRequirementActionClickListener onRequirementActionClickListener) {
        mOnRequirementActionClickListener = onRequirementActionClickListener;
    }
}
