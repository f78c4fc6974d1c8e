/*
 * Single-entry editor for one experience line, used both to add a new entry and to rewrite an
 * existing one. It reads mode, position and text from the launching intent, shows the text in a
 * 50-word input, and on confirm returns the same three extras with the edited text through
 * RESULT_OK. It sends nothing to the server; the caller decides what to do with the result.
 */
package com.fenlavik.qaapp.user.home.performance;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.InputContentLayout;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;

public class AddPerformanceActivity extends IActivity {

    /**
     * Chooses only the title here; both values are echoed back unchanged in the result.
     */
    public static final int MODE_ADD = 1;
    public static final int MODE_WRITE = 2;
    private int mPerformanceMode;
    private int mPerformancePosition;
    private String mPerformanceText;
    private CustomTitleBar mCustomTitleBar;
    private InputContentLayout mInputContentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_performance);
        if (mFinishUponRecycled) {
            return;
        }
        // A launch without the extra is treated as an add.
        mPerformanceMode = getIntent().getIntExtra("performance_mode", MODE_ADD);
        // -1 when no position is supplied, as in the add case; the caller checks the range before
        // using it.
        mPerformancePosition = getIntent().getIntExtra("performance_position", -1);
        mPerformanceText = getIntent().getStringExtra("performance_text");
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        if (mPerformanceMode == MODE_ADD) {
            mCustomTitleBar.setTitle("添加经历");
        } else {
            mCustomTitleBar.setTitle("修改经历");
        }
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        mCustomTitleBar.setOnConfirmClickListener(this::onSubmitClick);
        mCustomTitleBar.setConfirmText("确认");
        mInputContentLayout = findViewById(R.id.input_content_layout);
        mInputContentLayout.setMaxWordsNumber(50);
        mInputContentLayout.setContentHint("示例：\n高考语文130分；\n考研数学140分；\n物理竞赛一等奖；\n3年家教辅导学生经历；\n...等等，每条不超过50字");
        // Prefills only non-empty text, so an add starts with the hint visible.
        if (!TextUtils.isEmpty(mPerformanceText)) {
            mInputContentLayout.initContent(mPerformanceText);
        }
        // Focus goes straight to the input so typing can begin at once.
        mInputContentLayout.getInputEdt().requestFocus();
    }

    public void onSubmitClick() {
        InputUtil.hideSoftInput(this, mInputContentLayout.getInputEdt(), null);
        // A signed-out user is sent to sign-in and no result is returned.
        if (!getSelf().isLogged()) {
            BackgroundTasks.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startNumberAuth();
                }
            }, 200);
            return;
        }
        String text = mInputContentLayout.getInputContent();
        if (TextUtils.isEmpty(text)) {
            ToastUtil.toastShortMessage("经历不能为空");
            return;
        }
        // Mode and position are returned with the text so the caller can match the edit to the row
        // that started it.
        Intent intent = new Intent();
        intent.putExtra("performance_mode", mPerformanceMode);
        intent.putExtra("performance_position", mPerformancePosition);
        intent.putExtra("performance_text", text);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDestroy() {
        // Both branches end in super.onDestroy; there is no receiver to release here.
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }
        super.onDestroy();
    }
}
