/*
 * Lets the user pick tags grouped in categories, with a search box that filters them and a
 * coloured summary line of the picks. The category list is fetched when the window gains focus
 * while the inherited mEnter flag is set. updateDataSource flattens it into mDataSource: header
 * entries built with type 2, followed by tag entries of type 1. That list fills a four-column
 * grid. Taps toggle tags in mSelectedTabs within the mode's minimum and maximum, and selected tags
 * are matched by id rather than by object. On confirm, publish mode hands the selection back as an
 * activity result, while the modify modes send the chosen ids to the server and close only on
 * success.
 */
package com.fenlavik.qaapp.chat.option_tab.list;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.option_tab.base.OptionTab;
import com.fenlavik.qaapp.chat.option_tab.base.OptionTabCat;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.common.view.pop.PopNumberAuthWindow;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.utils.RxViews;
import com.fenlavik.qaapp.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectTabsActivity extends IActivity {

    /**
     * 词条的最小数量和最大数量
     */
    private int mMinNum;
    private int mMaxNum;

    /**
     * 标签的选择模式
     * 默认发布话题的最少0个最多10个
     */
    public static final int MODE_PUBLISH_ARTICLE = 1;

    /**
     * 设置兴趣的至少1个最多30个
     */
    public static final int MODE_MODIFY_INTEREST = MODE_PUBLISH_ARTICLE + 1;

    /**
     * 设置擅长领域的至少1个最多30个
     */
    public static final int MODE_MODIFY_EXPERTISE = MODE_MODIFY_INTEREST + 1;
    /**
     * Read from the "tabs_mode" extra in onCreate; any value other than MODE_PUBLISH_ARTICLE gets
     * the 1–30 limits, and only the two modify modes reach the server on confirm.
     */
    private int mTabsMode = MODE_PUBLISH_ARTICLE;

    private ChatProvider mChatProvider;

    // 返回按钮
    private ImageView mBackIv;

    // 已选标签结果
    private TextView mResultTv;

    // 确认按钮
    private TextView mConfirmTv;

    // 加载指示器
    private CollideLoadingView mStillLoadingView;

    // 标签分类数据源
    private List<OptionTabCat> mCats = new ArrayList<>();

    // 当前数据源
    private List<OptionTab> mDataSource = new ArrayList<>();

    // 选中的标签
    private List<OptionTab> mSelectedTabs = new ArrayList<>();

    /**
     * RecyclerView
     */
    private RecyclerView mRecyclerView;
    /**
     * Gets mDataSource passed again after every rebuild, and reports taps back through
     * onTabClicked with the tapped item and its position.
     */
    private OptionTabAdapter mAdapter;

    /**
     * 搜索功能
     */
    // 关键字
    private String mKeywords;

    // 搜索框
    private AppCompatEditText mAetSearch;

    // 号码认证窗口
    private PopNumberAuthWindow mPopNumberAuthWindow;

    public SelectTabsActivity() {
        mChatProvider = ChatProvider.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tabs);
        // When the inherited mFinishUponRecycled flag is set, setup stops right after the layout
        // is set, so no extras are read and no views are bound.
        if (mFinishUponRecycled) {
            return;
        }
        // The caller's current selection arrives as a serialized list whose objects are not the
        // ones later built from the loaded categories, which is why every comparison below goes by
        // tag id. A missing extra gives an empty selection.
        mSelectedTabs = (ArrayList<OptionTab>)
                getIntent().getSerializableExtra("tabs");
        if (mSelectedTabs == null) {
            mSelectedTabs = new ArrayList<>();
        }
        // Any mode other than publishing, including an unknown value, gets the 1–30 range.
        mTabsMode = getIntent().getIntExtra("tabs_mode", MODE_PUBLISH_ARTICLE);
        // 至多选择10个词条
        if (mTabsMode == MODE_PUBLISH_ARTICLE) {
            mMinNum = 0; // 允许不选择标签直接发布动态
            mMaxNum = 10;
        } else {
            mMinNum = 1;
            mMaxNum = 30;
        }
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        // 1、返回按钮
        mBackIv = findViewById(R.id.back_iv);
        mBackIv.setOnClickListener(view -> finish());
        // 2、显示已选标签结果
        mResultTv = findViewById(R.id.result_tv);
        // Runs before the list loads, so the summary already reflects the selection passed in by
        // the caller.
        updateSelectedTabsResult();
        // 3、确认按钮
        mConfirmTv = findViewById(R.id.confirm_tv);
        mConfirmTv.setOnClickListener(view -> {
            // The empty check only matters in modes with a minimum of 1; publishing may confirm
            // with nothing selected.
            if (mMinNum > 0 && mSelectedTabs.size() == 0) {
                ToastUtil.toastShortMessage("请至少选择1个标签");
                return;
            }
            // Publishing returns the selection without any request, while the modify modes save
            // first and leave only after the server reports success.
            if (mTabsMode == MODE_PUBLISH_ARTICLE) {
                Intent intent = new Intent();
                intent.putExtra("tabs", (ArrayList<OptionTab>) mSelectedTabs);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                associateTabs();
            }
        });
        // 4、加载指示器
        mStillLoadingView = findViewById(R.id.still_loading_view);
        // 5、标签列表
        mRecyclerView = findViewById(R.id.recyclerView);
        // 一行四个item
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        // Item的占用比例：分类占一整行，标签占1/4的位置
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions past the end of the list get 0 spans. Tag cells (type 1) take one of
                // the four columns, and any other entry, such as a category header, fills a whole
                // row. A category with 6 tags therefore lays out as a header row, a row of 4 and a
                // row of 2.
                if (mDataSource == null || mDataSource.size() <= position) {
                    return 0;
                }
                if (mDataSource.get(position).getTabType() == 1) {
                    return 1;
                } else {
                    return 4;
                }
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new OptionTabAdapter(this);
        mAdapter.setOnOptionTabClickListener(this::onTabClicked);
        mRecyclerView.setAdapter(mAdapter);
        // 添加监听器
        mAetSearch = findViewById(R.id.aet_search);
        // 防止进入时输入框被自动聚焦
        mAetSearch.clearFocus();
        // Each text change lowercases and trims the text, rebuilds the filtered list and hands it
        // to the adapter; null text means no filter.
        RxViews.textChangeWatcher(mAetSearch, 300L,
                s -> {
                    mKeywords = s != null ? s.toString().trim().toLowerCase() : "";
                    updateDataSource();
                    mAdapter.setDataSource(mDataSource);
                });
        // The search key or Enter applies the same filter at once; returning true consumes the
        // action, and other actions fall through to default handling.
        mAetSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event != null
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                mKeywords = v.getText() != null
                        ? v.getText().toString().trim().toLowerCase() : "";
                updateDataSource();
                mAdapter.setDataSource(mDataSource);
                return true;
            }
            return false;
        });
        // 创建号码认证窗口
        mPopNumberAuthWindow = new PopNumberAuthWindow(this);
    }

    /**
     * 页面获得焦点时加载记录
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // mEnter is cleared after the first load. The success path appends to mCats without
        // clearing it, so a second load would list every category twice.
        if (hasFocus && mEnter) {
            loadCategorizedTabList();
            mEnter = false;
        }
    }

    private void loadCategorizedTabList() {
        startStillLoading();
        mChatProvider.loadCategorizedTabList(this, new IHttpCallBack() {

            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                endStillLoading();
                // Each element of the data array becomes one category with its tags. The rebuild
                // uses the current keywords, so text typed before the response arrives is already
                // applied.
                JSONArray array = jsonObject.getJSONArray("data");
                OptionTabCat cat;
                for (int i = 0; i < array.length(); ++i) {
                    cat = new OptionTabCat()
                            .deserialize(array.getJSONObject(i));
                    mCats.add(cat);
                }
                updateDataSource();
                mAdapter.setDataSource(mDataSource);
            }

            @Override
            public void onError(int errCode, String message) {
                // On error only the indicator is hidden, and the grid keeps whatever it showed
                // before.
                endStillLoading();
            }
        });
    }

    /**
     * Toggles a tag by id. Both the tapped item and the stored selection object get their flag
     * changed, because the selection may hold the caller's copies rather than the grid's own
     * objects.
     */
    private void onTabClicked(OptionTab tab, int position) {
        int id = tab.getTabID();
        boolean matched = false;
        // 1、从已选标签中找出同id标签，如果存在则从已选结果中移除
        for (OptionTab _tab : mSelectedTabs) {
            // Selection entries whose type is not 1 are skipped when looking for a match.
            if (_tab.getTabType() != 1) {
                continue;
            }
            if (_tab.getTabID() == id) {
                // 取消选中状态
                _tab.setSelected(false);
                tab.setSelected(false);
                // 从已选标签中移除
                mSelectedTabs.remove(_tab);
                matched = true;
                break;
            }
        }
        // 2、如果已选标签中没有找到id标签则添加到已选标签中
        if (!matched) {
            // 如果超过了最大标签数，则禁止再添加
            if (mSelectedTabs.size() >= mMaxNum) {
                ToastUtil.toastShortMessage("最多选择" + mMaxNum + "个标签");
                return;
            }
            // 从数据源中找出同id标签
            OptionTab _tab = null;
            // The selection stores the matching mDataSource entry found by id, so later toggles
            // use the grid's own object; if no visible entry matches, nothing is added.
            for (OptionTab e : mDataSource) {
                if (e.getTabType() != 1) {
                    continue;
                }
                if (e.getTabID() == id) {
                    _tab = e;
                    break;
                }
            }
            if (_tab != null) {
                // 更新items数据
                _tab.setSelected(true);
                tab.setSelected(true);
                // 添加到已选中的列表
                mSelectedTabs.add(_tab);
            }
        }
        // 3、更新选中项的界面，刷新选中标签结果
        mAdapter.notifyItemChanged(position);
        updateSelectedTabsResult();
    }

    /**
     * 更新mDataSource，通过在mCats的基础上添加或删除分类，以实现搜索功能
     */
    private void updateDataSource() {
        // Rebuilt from mCats on every call. A category whose name contains the keywords is shown
        // whole; otherwise it appears only if some tag name matches, and then with just those
        // tags. A null or empty keyword shows everything. For keyword "ja", a category "Java"
        // keeps all its tags, while a category "Lang" holding "Java" and "Go" shows its header and
        // "Java" only.
        mDataSource.clear();
        for (OptionTabCat cat : mCats) {
            // 非检索模式或分类名匹配：显示整个分类
            if (TextUtils.isEmpty(mKeywords)
                    || cat.getCatName()
                    .toLowerCase()
                    .contains(mKeywords)) {
                // Headers are fresh entries made from the category with type 2, so the span lookup
                // gives them a full row.
                mDataSource.add(new OptionTab(cat.getCatID(), cat.getCatName(), 2));
                mDataSource.addAll(cat.getTabList());
                continue;
            }
            // 检索模式：只显示名称匹配的标签
            boolean match = false;
            // Matching ignores case because both sides are lowercased; this first pass only
            // decides whether the header is needed.
            for (OptionTab _tab : cat.getTabList()) {
                if (_tab.getTabName()
                        .toLowerCase()
                        .contains(mKeywords)) {
                    match = true;
                    break;
                }
            }
            if (match) {
                mDataSource.add(new OptionTab(cat.getCatID(), cat.getCatName(), 2));
                for (OptionTab _tab : cat.getTabList()) {
                    if (_tab.getTabName()
                            .toLowerCase()
                            .contains(mKeywords)) {
                        mDataSource.add(_tab);
                    }
                }
            }
        }
        // 复原界面item的选中状态
        for (OptionTab tab : mDataSource) {
            // Flags are restored by id because selection objects may not be the grid's own. They
            // are only set here, never cleared.
            if (tab.getTabType() != 1) {
                continue;
            }
            for (OptionTab selectedTab : mSelectedTabs) {
                if (tab.getTabID() == selectedTab.getTabID()) {
                    tab.setSelected(true);
                    break;
                }
            }
        }
    }

    /**
     * 更新选中的标签结果
     */
    private void updateSelectedTabsResult() {
        // With nothing picked, a red prompt shows the mode's range, for example "请选择0 ~ 10个标签"
        // when publishing.
        if (mSelectedTabs.size() == 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("请选择")
                    .append(mMinNum)
                    .append(" ~ ")
                    .append(mMaxNum)
                    .append("个标签");
            mResultTv.setText(builder.toString());
            mResultTv.setTextColor(getResources().getColor(R.color.neg_red));
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("已选择")
                    .append(mSelectedTabs.size())
                    .append("个标签：");
            // index marks where the names begin, so the count prefix and the names get different
            // colours. For two tags A and B, the text is the 8-character prefix followed by "A，B",
            // and the prefix colour covers 0–8.
            int index = builder.length();
            // 1、添加标签
            for (OptionTab tab : mSelectedTabs) {
                builder.append(tab.getTabName())
                        .append("，");
            }
            // 2、删除最后一个逗号
            builder.deleteCharAt(builder.length() - 1);
            // 3、颜色染色
            SpannableString spannableString = new SpannableString(builder);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.theme_2)),
                    0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.select_tabs_result)),
                    index, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mResultTv.setText(spannableString);
        }
    }

    /**
     * 关联标签到用户或擅长回答问题
     */
    private void associateTabs() {
        // 1、记录选中的标签id
        JSONArray jsonArray = new JSONArray();
        // Every tab of every category is walked, so selected tabs hidden by the search filter are
        // sent too; before the list has loaded, the selection itself is walked. Only type 1
        // entries whose id is in the selection are sent. The break stops a duplicate in the
        // selection from adding the id twice. Because the loop runs backwards, ids come out in
        // reverse list order.
        List<OptionTab> allTabs = new ArrayList<>();
        for (OptionTabCat cat : mCats) {
            allTabs.addAll(cat.getTabList());
        }
        if (allTabs.isEmpty()) {
            allTabs.addAll(mSelectedTabs);
        }
        for (int i = allTabs.size() - 1; i >= 0; --i) {
            OptionTab tab = allTabs.get(i);
            if (tab.getTabType() == 2) {
                continue;
            }
            for (OptionTab _tab : mSelectedTabs) {
                if (tab.getTabID() == _tab.getTabID()) {
                    jsonArray.put(tab.getTabID());
                    break;
                }
            }
        }
        // The ids go as a JSON array string, such as "[12,5]", together with their count.
        String jsonStr = jsonArray.toString();
        // Success dismisses the window, reports RESULT_OK without data and closes. On error the
        // window is dismissed and the screen stays open, so confirm can be pressed again.
        IHttpCallBack callBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                mPopNumberAuthWindow.dismiss();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(int errCode, String message) {
                mPopNumberAuthWindow.dismiss();
            }
        };
        // 2、根据不同模式请求不同的接口
        if (mTabsMode == MODE_MODIFY_INTEREST) {
            // 展示窗口
            mPopNumberAuthWindow.show();
            // 保存兴趣标签
            mChatProvider.associateTabsWithUser(this, 1, jsonStr, jsonArray.length(), callBack);
        }
        // Separate checks: exactly one matches for each modify mode, and any other mode value
        // sends nothing.
        if (mTabsMode == MODE_MODIFY_EXPERTISE) {
            // 展示窗口
            mPopNumberAuthWindow.show();
            // 保存擅长领域标签
            mChatProvider.associateTabsWithAnswerExpert(this, jsonStr, jsonArray.length(), callBack);
        }
    }

    // 开始加载进度条第一次动画
    private void startStillLoading() {
        // Fades the indicator in over 200 ms and starts its own animation only once the fade ends.
        ObjectAnimator animIn = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 0f, 1f);
        animIn.setInterpolator(new DecelerateInterpolator());
        animIn.setDuration(200);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(animIn);
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mStillLoadingView.startAnimate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animSet.start();
    }

    // 结束进度条
    private void endStillLoading() {
        // Fades out over 300 ms, then stops and resets the indicator's animation once it is fully
        // transparent.
        ObjectAnimator animOut = ObjectAnimator.ofFloat(mStillLoadingView, "alpha", 1f, 0f);
        animOut.setInterpolator(new DecelerateInterpolator());
        animOut.setDuration(300);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(animOut);
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mStillLoadingView.stopAnimate();
                mStillLoadingView.reset();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animSet.start();
    }
}
