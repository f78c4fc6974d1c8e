/*
 * Shows the user's list of experiences and lets them enter an editing mode to reorder, rewrite,
 * remove or add entries. The whole list is then submitted as one JSON array. mPerformanceList is a
 * working copy; displayPerformances rebuilds every row from it and tags each row with its index.
 * Adds and rewrites go through AddPerformanceActivity with request codes 62 and 63 and come back
 * in onActivityResult. mEditing selects the confirm button's role, and mSubmitting blocks a repeat
 * submit while a request is pending.
 */
package com.fenlavik.qaapp.user.home.performance;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.broadcast.PhoneLoginReceiver;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.pop.PopActionDialog;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.ToastUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditPerformancesActivity extends IActivity {

    private CustomTitleBar mCustomTitleBar;
    /**
     * Once the list reaches this size, the add row and hint are hidden and an add tap only shows a
     * toast.
     */
    private int mMaxNum = 6;
    private LinearLayout mPerformancesLl;
    private RelativeLayout mAddRl;
    private TextView mHinTv;
    private List<User.Info.Performance> mPerformanceList;
    /**
     * False: the confirm button reads edit and row actions are hidden. True: it reads submit and
     * the actions are shown.
     */
    private boolean mEditing = false;
    private boolean mSubmitting = false;
    private UserProvider mUserProvider = UserProvider.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_performances);
        if (mFinishUponRecycled) {
            return;
        }
        registerPhoneLoginReceiver();
        // getPerformanceList parses a fresh list from the stored JSON, so removes, swaps and edits
        // reach the profile only through a successful submit.
        mPerformanceList = getSelf().getInfo().getPerformanceList();
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("我的经历");
        mCustomTitleBar.setOnConfirmClickListener(() -> {
            // A signed-out user is sent to sign-in, whichever mode the screen is in.
            if (!getSelf().isLogged()) {
                startNumberAuth();
                return;
            }
            if (mEditing) {
                // mSubmitting is set just before the request and cleared in both callbacks, so
                // repeated confirms cannot start a second request.
                if (mSubmitting) return;
                mPopActionDialog.show("确认提交修改后的经历吗？", "确认", getResources().getColor(R.color.theme_2),
                        new PopActionDialog.IOnConfirmClickListener() {
                            @Override
                            public void onConfirmClick() {
                                mSubmitting = true;
                                modifyPerformances();
                            }
                        });
            } else {
                // The first tap only enters edit mode: it relabels the button and reveals the
                // actions on the rows already built, without rebuilding them.
                mEditing = true;
                checkEditStatus();
                modifyPerformanceActionStatus();
            }
        });
        mPerformancesLl = findViewById(R.id.performances_ll);
        mHinTv = findViewById(R.id.hint_tv);
        mAddRl = findViewById(R.id.add_rl);
        mAddRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getSelf().isLogged()) {
                    startNumberAuth();
                    return;
                }
                // For example, with 6 entries and mMaxNum 6, the toast shows and
                // AddPerformanceActivity is not opened.
                if (mPerformanceList.size() >= mMaxNum) {
                    ToastUtil.toastShortMessage("最多添加" + mMaxNum + "条经历");
                    return;
                }
                Intent intent = new Intent(IApplication.getInstance(), AddPerformanceActivity.class);
                intent.putExtra("performance_mode", AddPerformanceActivity.MODE_ADD);
                // Request code 62 marks an add; onActivityResult appends the returned text.
                startActivityForResult(intent, 62);
            }
        });
        // Rows are built before checkEditStatus, which reads the list size to choose the button
        // state.
        displayPerformances();
        checkEditStatus();
    }

    private void displayPerformances() {
        // Rebuilds everything after each change, so each row's tag always equals its current index
        // in mPerformanceList.
        mPerformancesLl.removeAllViews();
        for (int i = 0; i < mPerformanceList.size(); ++i) {
            final EditPerformanceLayout layout = new EditPerformanceLayout(this);
            layout.setTag(i);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setPerformance(mPerformanceList.get(i).text);
            // The first item can only move down; the others move up
            layout.setActionUpText(i > 0 ? "上移" : "下移");
            if (mEditing) {
                layout.enableAction();
            } else {
                layout.disableAction();
            }
            layout.setOnEditPerformanceClickListener(new EditPerformanceLayout.IOnEditPerformanceClickListener() {
                @Override
                public void onWriteClick() {
                    // The position comes from the tag, which stays valid because every remove and
                    // swap triggers a full rebuild.
                    int position = (int) layout.getTag();
                    Intent intent = new Intent(IApplication.getInstance(), AddPerformanceActivity.class);
                    intent.putExtra("performance_mode", AddPerformanceActivity.MODE_WRITE);
                    intent.putExtra("performance_position", position);
                    intent.putExtra("performance_text", layout.getPerformance());
                    // Request code 63 marks a rewrite; the position extra lets onActivityResult
                    // update the right entry.
                    startActivityForResult(intent, 63);
                }

                @Override
                public void onRemoveClick() {
                    int position = (int) layout.getTag();
                    // Removes by index from the working list only; the next line rebuilds the rows
                    // so the later tags shift down by one.
                    mPerformanceList.remove(position);
                    displayPerformances();
                    checkEditStatus();
                }

                @Override
                public void onUpClick() {
                    int position = (int) layout.getTag();
                    // For example, tapping row 0 swaps 0 and 1, moving it down, and tapping row 3
                    // swaps 2 and 3. With a single entry, swap(0, 1) fails the bounds check and
                    // nothing moves.
                    if (position == 0) {
                        swapPerformance(0, 1);
                    } else {
                        swapPerformance(position - 1, position);
                    }
                    displayPerformances();
                    checkEditStatus();
                }
            });
            mPerformancesLl.addView(layout);
        }
        if (mPerformanceList.size() >= mMaxNum) {
            mAddRl.setVisibility(View.GONE);
            mHinTv.setVisibility(View.GONE);
        } else {
            mAddRl.setVisibility(View.VISIBLE);
            mHinTv.setVisibility(View.VISIBLE);
        }
    }

    private void swapPerformance(int position1, int position2) {
        // Out-of-range positions are ignored silently rather than throwing.
        if (position1 < 0 || position1 >= mPerformanceList.size() ||
                position2 < 0 || position2 >= mPerformanceList.size()) {
            return;
        }
        User.Info.Performance temp = mPerformanceList.get(position1);
        User.Info.Performance performance2 = mPerformanceList.get(position2);
        mPerformanceList.set(position1, performance2);
        mPerformanceList.set(position2, temp);
    }

    /**
     * While editing, submit stays enabled even after every entry is removed, so an empty list can
     * be submitted. Outside editing, an empty list disables the button and clears its label.
     */
    private void checkEditStatus() {
        if (mEditing) {
            mCustomTitleBar.enableConfirm();
            mCustomTitleBar.setConfirmText("提交");
            mCustomTitleBar.setConfirmTextColor(getResources().getColor(R.color.neg_red));
        } else {
            if (mPerformanceList.size() > 0) {
                mCustomTitleBar.enableConfirm();
                mCustomTitleBar.setConfirmText("编辑");
                mCustomTitleBar.setConfirmTextColor(getResources().getColor(R.color.theme_2));
            } else {
                mCustomTitleBar.disableConfirm();
                mCustomTitleBar.setConfirmText("");
            }
        }
    }

    /**
     * Each entry is serialized in list order into one array, and its string form is sent as the
     * full replacement list.
     */
    private void modifyPerformances() {
        JSONArray performanceArray = new JSONArray();
        for (User.Info.Performance performance : mPerformanceList) {
            performanceArray.put(performance.serialize());
        }
        mUserProvider.modifyPerformances(this, performanceArray.toString(), new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                // Flags and button state are reset before finishing, so nothing stays stuck in
                // submitting.
                mSubmitting = false;
                mEditing = false;
                checkEditStatus();
                modifyPerformanceActionStatus();
                ToastUtil.toastShortMessage("修改成功");
                finish();
            }

            @Override
            public void onError(int code, String error) {
                // On failure the screen stays in edit mode with the working list untouched, so the
                // user can retry.
                mSubmitting = false;
                ToastUtil.toastShortMessage("修改失败");
            }
        });
    }

    /**
     * Toggles the action strips on the existing rows in place; it assumes every child of
     * mPerformancesLl is an EditPerformanceLayout.
     */
    private void modifyPerformanceActionStatus() {
        for (int i = 0; i < mPerformancesLl.getChildCount(); ++i) {
            EditPerformanceLayout layout = (EditPerformanceLayout) mPerformancesLl.getChildAt(i);
            if (mEditing) {
                layout.enableAction();
            } else {
                layout.disableAction();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled AddPerformanceActivity returns no data and changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 62 && data != null) {
                String performance = data.getStringExtra("performance_text");
                if (!TextUtils.isEmpty(performance)) {
                    User.Info.Performance performanceObj = new User.Info.Performance();
                    performanceObj.text = performance;
                    // The new entry is appended at the end. Rows are rebuilt while mEditing may
                    // still be false, so modifyPerformanceActionStatus then shows the actions and
                    // checkEditStatus switches the button to submit.
                    mPerformanceList.add(performanceObj);
                    displayPerformances();
                    mEditing = true;
                    modifyPerformanceActionStatus();
                    checkEditStatus();
                }
            }
            if (requestCode == 63 && data != null) {
                int position = data.getIntExtra("performance_position", -1);
                String performance = data.getStringExtra("performance_text");
                // The default -1 and any index beyond either the list or the rows are rejected.
                if (position >= 0 && position < mPerformanceList.size() && position < mPerformancesLl.getChildCount()) {
                    if (!TextUtils.isEmpty(performance)) {
                        // Updates the entry and its row in place; no rebuild is needed because the
                        // order and tags are unchanged.
                        mPerformanceList.get(position).text = performance;
                        EditPerformanceLayout layout = (EditPerformanceLayout) mPerformancesLl.getChildAt(position);
                        layout.setPerformance(performance);
                    }
                }
            }
        }
    }

    public void onPhoneLogin() {
        // Reloads the list from the profile after sign-in, discarding unsubmitted local changes;
        // mEditing keeps its current value.
        mPerformanceList = getSelf().getInfo().getPerformanceList();
        displayPerformances();
        checkEditStatus();
    }

    @Override
    public void onDestroy() {
        // Skips unregistering when onCreate returned early without registering the receiver.
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }
        unregisterPhoneLoginReceiver();
        super.onDestroy();
    }

    private PhoneLoginReceiver mPhoneLoginReceiver;

    private void registerPhoneLoginReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PhoneLogin");
        mPhoneLoginReceiver = new PhoneLoginReceiver();
        // From API 33 on, the flags overload is used with the value noted below; older versions
        // use the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            // 4 = Context.RECEIVER_NOT_EXPORTED
            registerReceiver(mPhoneLoginReceiver, intentFilter, 4);
        } else {
            registerReceiver(mPhoneLoginReceiver, intentFilter);
        }
    }

    /**
     * Paired with registerPhoneLoginReceiver and reached only on the path where registration
     * happened.
     */
    private void unregisterPhoneLoginReceiver() {
        unregisterReceiver(mPhoneLoginReceiver);
    }
}
