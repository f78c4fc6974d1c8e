/*
 * Collects a post title, one column and an optional list of tabs, then creates the post through
 * ChatProvider and opens it. Columns load in onCreate and again when the picker is opened with
 * none loaded; tabs come back from SelectTabsActivity through onActivityResult. Publishing checks
 * login, the in-flight flag mNetworkLoading, the title and the column, in that order. It hides the
 * keyboard and sends the request from the keyboard's hide callback, and clears the flag on success
 * or error.
 */
package com.fenlavik.qaapp.chat.article_group;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.article_group.column.Column;
import com.fenlavik.qaapp.chat.article_group.column.OptionColumnsBottomFragment;
import com.fenlavik.qaapp.chat.article_group.info.BrowseArticleGroupActivity;
import com.fenlavik.qaapp.chat.option_tab.base.OptionTab;
import com.fenlavik.qaapp.chat.option_tab.list.SelectTabsActivity;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.InputContentLayout;
import com.fenlavik.qaapp.common.view.LineControllerView;
import com.fenlavik.qaapp.common.view.pop.PopLoadingWindow;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.SoftKeyboardListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发布帖子: a title, one column and up to ten tabs. The tabs are picked in SelectTabsActivity
 * (publish mode, which returns them without a server call). A created post opens at once.
 */
public class CreateArticleGroupActivity extends IActivity {
    /**
     * Matched in onActivityResult to accept the picker's result.
     */
    private static final int REQUEST_SELECT_TABS = 91;

    private ChatProvider mChatProvider = ChatProvider.getInstance();

    private CustomTitleBar mCustomTitleBar;
    private InputContentLayout mInputContentLayout;
    private LineControllerView mColumnLcv;
    private LineControllerView mTabsLcv;
    private PopLoadingWindow mPopLoadingWindow;

    private List<Column> mColumnList = new ArrayList<>();
    private Column mColumn = null;
    /**
     * An ArrayList so it can be passed to the picker as a Serializable extra; replaced whole by
     * each result.
     */
    private ArrayList<OptionTab> mSelectedTabs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_article_group);
        // When mFinishUponRecycled is set, no view is bound and no columns are requested.
        if (mFinishUponRecycled) {
            return;
        }
        initView();
        loadColumnList();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.setTitle("发布帖子");
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setConfirmText("发布");
        mCustomTitleBar.setConfirmTextColor(getResources().getColorStateList(R.color.text_confirm_selector));
        mCustomTitleBar.setOnConfirmClickListener(this::onPublishClick);

        mInputContentLayout = findViewById(R.id.input_content_layout);
        // Titles are capped at 60 characters by the input view.
        mInputContentLayout.setMaxWordsNumber(60);
        mInputContentLayout.setContentHint("请输入帖子标题，写清楚你的问题或话题");
        mInputContentLayout.initContent("");

        mColumnLcv = findViewById(R.id.column_lcv);
        mColumnLcv.setName("栏目");
        mColumnLcv.setContent("请选择");
        mColumnLcv.setOnNextListener(this::displayColumnFragment);

        mTabsLcv = findViewById(R.id.tabs_lcv);
        mTabsLcv.setName("标签");
        mTabsLcv.setContent("选填，最多10个");
        mTabsLcv.setOnNextListener(() -> {
            Intent intent = new Intent(IApplication.getInstance(), SelectTabsActivity.class);
            intent.putExtra("tabs_mode", SelectTabsActivity.MODE_PUBLISH_ARTICLE);
            // The current selection is sent, so the picker opens with it.
            intent.putExtra("tabs", mSelectedTabs);
            startActivityForResult(intent, REQUEST_SELECT_TABS);
        });

        mPopLoadingWindow = new PopLoadingWindow(this);
    }

    /**
     * The feed's columns, without the catch-all one, since a post belongs to a real column.
     */
    private void loadColumnList() {
        mChatProvider.loadColumnList(this, 0, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                // Cleared first, so a repeated load from displayColumnFragment does not duplicate
                // columns.
                mColumnList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Column column = new Column().deserialize(jsonArray.getJSONObject(i));
                    if (column.getColumnName().contains("全部")) {
                        continue;
                    }
                    mColumnList.add(column);
                }
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
    }

    private void displayColumnFragment() {
        // With no columns yet the picker does not open; the load is retried and the user must tap
        // again.
        if (mColumnList.size() == 0) {
            ToastUtil.toastShortMessage("栏目加载中，请稍后");
            loadColumnList();
            return;
        }
        OptionColumnsBottomFragment fragment = new OptionColumnsBottomFragment(mColumnList);
        fragment.show(getSupportFragmentManager(), "OPTION_COLUMN");
        fragment.setOnOptionColumnClickListener((column, position) -> {
            // The chosen column is kept for onPublishClick, which refuses to publish while it is
            // null.
            mColumn = column;
            mColumnLcv.setContent(column.getColumnName());
            fragment.dismissAllowingStateLoss();
        });
    }

    private void displaySelectedTabs() {
        if (mSelectedTabs.size() == 0) {
            mTabsLcv.setContent("选填，最多10个");
            return;
        }
        // Joins names with "、", so tabs A and B show as "A、B".
        StringBuilder sb = new StringBuilder();
        for (OptionTab tab : mSelectedTabs) {
            if (sb.length() > 0) {
                sb.append("、");
            }
            sb.append(tab.getTabName());
        }
        mTabsLcv.setContent(sb.toString());
    }

    private void onPublishClick() {
        // A guest is sent to sign in and nothing is published.
        if (!getSelf().getAccount().logged) {
            startNumberAuth();
            return;
        }
        // Set before the keyboard is hidden, so a second tap during the hide or the request is
        // ignored.
        if (mNetworkLoading) {
            return;
        }
        String title = mInputContentLayout.getInputContent();
        // A title of only spaces is rejected, and the trimmed title is the one sent.
        if (TextUtils.isEmpty(title) || title.trim().length() == 0) {
            ToastUtil.toastShortMessage("帖子标题不能为空");
            return;
        }
        if (mColumn == null) {
            ToastUtil.toastShortMessage("请选择栏目");
            return;
        }
        mNetworkLoading = true;
        // The request is sent only from onHide, once the keyboard is gone.
        InputUtil.hideSoftInput(this, mInputContentLayout.getInputEdt(), new SoftKeyboardListener() {
            @Override
            public void onHide() {
                publish(title.trim());
            }

            @Override
            public void onShow() {
            }
        });
    }

    private void publish(String title) {
        // Tab ids go as a JSON array string, e.g. tabs 3 and 7 give "[3,7]"; with no tabs it is
        // "[]".
        JSONArray tabIds = new JSONArray();
        for (OptionTab tab : mSelectedTabs) {
            tabIds.put(tab.getTabID());
        }
        mPopLoadingWindow.displayLoadingText("正在发布");
        mPopLoadingWindow.startLoading();
        mPopLoadingWindow.show();
        // Both the column id and its name are sent.
        mChatProvider.createArticleGroup(this, title, mColumn.getColumnID(), mColumn.getColumnName(), tabIds.toString(),
                new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) throws Exception {
                        mNetworkLoading = false;
                        mPopLoadingWindow.endLoading();
                        mPopLoadingWindow.dismiss();
                        ToastUtil.toastShortMessage("发布成功");
                        // A missing group_id gives -1, and any id not above 0 opens nothing; the
                        // screen finishes either way.
                        long groupID = response.optLong("group_id", -1);
                        if (groupID > 0) {
                            Intent intent = new Intent(IApplication.getInstance(), BrowseArticleGroupActivity.class);
                            intent.putExtra("group_id", groupID);
                            startActivity(intent);
                        }
                        finish();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // On error the screen stays with its input, and the cleared flag allows
                        // publishing again.
                        mNetworkLoading = false;
                        mPopLoadingWindow.endLoading();
                        mPopLoadingWindow.dismiss();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_TABS && resultCode == RESULT_OK && data != null) {
            // A null extra becomes an empty list; a cancelled picker leaves the selection as it
            // was.
            ArrayList<OptionTab> tabs = (ArrayList<OptionTab>) data.getSerializableExtra("tabs");
            mSelectedTabs = tabs != null ? tabs : new ArrayList<>();
            displaySelectedTabs();
        }
    }
}
