/*
 * Lets the user pick interest tags from a server-supplied category list and then either submit
 * them or skip to the main screen. The full category data loads once into mCats on the first
 * window focus. updateDataSource flattens it into mDataSource, filtered by the search keyword. A
 * 4-column grid shows that list, with each category header spanning a whole row. Clicks toggle
 * tags into mSelectedTabs, up to 30. Confirm sends the selected IDs, and both confirm and ignore
 * end at MainActivity.
 */
package com.fenlavik.qaapp.chat.option_tab.list;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.option_tab.base.OptionTab;
import com.fenlavik.qaapp.chat.option_tab.base.OptionTabCat;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.common.view.pop.PopNumberAuthWindow;
import com.fenlavik.qaapp.data.LocalDataProvider;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.utils.RxViews;
import com.fenlavik.qaapp.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关联標簽界面
 * **/

public class AssociateTabsActivity extends IActivity{

    private AppCompatEditText mAetSearch;//搜索输入框
    private RecyclerView mRecyclerView;
    private CollideLoadingView mStillLoadingView;
    private PopNumberAuthWindow mPopNumberAuthWindow;

    private TextView mIgnoreTv;//忽略
    private TextView mConfirmTv;//确认选中的标签

    /**
     * The complete, unfiltered category data; it is the source for every rebuild of mDataSource.
     */
    private List<OptionTabCat> mCats=new ArrayList<>();
    private String mKeywords;

    private OptionTabAdapter mAdapter;
    /**
     * The flattened list shown by the adapter: a header entry followed by its visible tags, in
     * turn for each category. The adapter and the span lookup both read it.
     */
    private List<OptionTab> mDataSource =new ArrayList<>();
    /**
     * Holds the tag instances taken from mDataSource when they were selected, so their selected
     * flag stays in sync with what the grid shows.
     */
    private List<OptionTab> mSelectedTabs =new ArrayList<>();

    private ChatProvider mChatProvider;

    public AssociateTabsActivity(){
        mChatProvider=ChatProvider.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_associate_tabs);
        // When the inherited mFinishUponRecycled flag is set, view setup is skipped entirely.
        if(mFinishUponRecycled)return;
        initView();
    }

    @Override
    protected void initView(){
        super.initView();
        //忽略
        mIgnoreTv=findViewById(R.id.ignore_tv);
        // Records the skip locally, then opens the main screen and finishes, so this screen is not
        // left on the back stack.
        mIgnoreTv.setOnClickListener(v -> {
            LocalDataProvider.getInstance().updateHasIgnoredTabs();
            startActivity(new Intent(IApplication.getInstance(),MainActivity.class));
            finish();
        });

            mConfirmTv = this.findViewById(R.id.confirm_tv);
            mConfirmTv.setOnClickListener(v -> {
                // Submitting with nothing selected is blocked here, before any request is sent.
                if (mSelectedTabs.size() == 0) {
                    ToastUtil.toastShortMessage("请至少选择一个标签");
                    return;
                }
                JSONArray jsonArray = new JSONArray();
                // Walks all tags of every category in reverse, so IDs are emitted in reverse display
                // order, including selected tags hidden by the search filter.
                List<OptionTab> allTabs = new ArrayList<>();
                for (OptionTabCat optionTabCat : mCats) {
                    allTabs.addAll(optionTabCat.getTabList());
                }
                for (int i = allTabs.size() - 1; i >= 0; --i) {
                    OptionTab optionTab = allTabs.get(i);
                    //跳过分类，只处理标签
                    if (optionTab.getTabType() == OptionTab.TYPE_OF_CAT) {
                        continue;
                    }
                    // Tags are matched to the selection by ID rather than by instance.
                    for (OptionTab selectedTab : mSelectedTabs) {
                        if (optionTab.getTabID() == selectedTab.getTabID()) {
                            jsonArray.put(optionTab.getTabID());
                            break;
                        }
                    }
                }
                // The result is a JSON array text of integer IDs, for example "[12,7]".
                String selectedTabsStr = jsonArray.toString();
                //关联标签,成功跳转到首页
                mPopNumberAuthWindow.show();
                // The count passed is the number of IDs actually put in the array.
                mChatProvider.associateTabsWithUser(this, 0, selectedTabsStr,
                        jsonArray.length(), new IHttpCallBack() {
                            @Override
                            public void onSuccess(JSONObject serverData) throws Exception {
                                mPopNumberAuthWindow.dismiss();
                                // Success sets the same local flag as the ignore button, so either
                                // way out of this screen records it.
                                LocalDataProvider.getInstance().updateHasIgnoredTabs();
                                Intent intent = new Intent(IApplication.getInstance(), MainActivity.class);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                // On failure only the popup is closed; the selection is kept, so
                                // the user can press confirm again.
                                mPopNumberAuthWindow.dismiss();
                            }
                        });
            });


            mStillLoadingView = findViewById(R.id.still_loading_view);
            this.mRecyclerView = this.findViewById(R.id.recyclerView);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A position outside the current list gets span 0, which avoids an
                    // IndexOutOfBounds exception while the list is being replaced.
                    if (mDataSource == null || mDataSource.size() <= position) {
                        return 0;
                    }
                    final OptionTab userTab = mDataSource.get(position);
                    //小标签占1格 分类占整行
                    return userTab.getTabType() == OptionTab.TYPE_OF_TAB ? 1 : 4;
                }
            });
            this.mRecyclerView.setLayoutManager(gridLayoutManager);
            mAdapter = new OptionTabAdapter(this);
            // Every tag click goes to onTabClicked, which owns the selection state.
            mAdapter.setOnOptionTabClickListener(this::onTabClicked);
            this.mRecyclerView.setAdapter(mAdapter);
            mAetSearch = this.findViewById(R.id.aet_search);
            mAetSearch.clearFocus();
            //输入监听
            RxViews.textChangeWatcher(mAetSearch, 300L, editable -> {
                mKeywords = editable == null ? "" : editable.toString().trim().toLowerCase();
                updateDataSource();
                mAdapter.setDataSource(mDataSource);
            });
            //键盘监听
            mAetSearch.setOnEditorActionListener((v, actionId, event) -> {
                // The search action or the Enter key applies the filter at once without waiting
                // for the debounce. Returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    mKeywords = v.getText() == null ? "" : v.getText().toString().trim().toLowerCase();
                    updateDataSource();
                    mAdapter.setDataSource(mDataSource);
                    return true;
                }
                return false;
            });

        // Created after the views; the confirm handler depends on it being set before any click.
        mPopNumberAuthWindow =new PopNumberAuthWindow(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // mEnter limits loading to the first focus gain. mCats is only appended to, so a second
        // load would duplicate every category.
        if(hasFocus&&mEnter){
            loadCategorizedTabList();
            mEnter=false;
        }
    }

    //拉取全部标签列表
    private void loadCategorizedTabList(){
        //加载中
        startStillLoading();
        mChatProvider.loadCategorizedTabList(this,new IHttpCallBack(){

            @Override
            public void onSuccess(JSONObject serverData) throws Exception {
                //请求成功标志结束加载
                endStillLoading();
                // Loading is ended before parsing, so the loading view fades out even if this
                // parsing throws. The response must carry a "data" array of category objects.
                JSONArray catArray = serverData.getJSONArray("data");
                for(int index=0;index<catArray.length();++index){
                    OptionTabCat optionTabCat = new OptionTabCat().deserialize(catArray.getJSONObject(index));
                    mCats.add(optionTabCat);
                }

                // Uses the current mKeywords, so a search typed while the request was running is
                // still applied.
                updateDataSource();
                mAdapter.setDataSource(mDataSource);
            }

            @Override
            public void onError(int errorCode, String msg) {
                endStillLoading();
            }
        });
    }

    /**
     * Toggles one tag. The method first looks for the clicked ID in the selection and removes it
     * if found. Otherwise it adds the matching tag instance from mDataSource, as long as fewer
     * than 30 are selected. Because removal is tried first, deselecting still works at the limit.
     */
    private void onTabClicked(OptionTab clickedTab, int position) {
        int tabId = clickedTab.getTabID();
        boolean bRemoved = false;
        for (OptionTab selectedTab : mSelectedTabs) {
            if (selectedTab.getTabType() != OptionTab.TYPE_OF_TAB) {
                continue;
            }
            if (selectedTab.getTabID() == tabId) {
                bRemoved = true;
                selectedTab.setSelected(false);
                clickedTab.setSelected(false);
                mSelectedTabs.remove(selectedTab);
                // Leaving the loop right after remove keeps the for-each iterator from throwing
                // ConcurrentModificationException.
                break;
            }
        }
        if (!bRemoved) {
            //最多选择30个标签
            if (mSelectedTabs.size() >= 30) {
                ToastUtil.toastShortMessage("最多选择30个标签");
                return;
            }
            for (OptionTab dataSourceTab : mDataSource) {
                if (dataSourceTab.getTabType() != OptionTab.TYPE_OF_TAB) {
                    continue;
                }
                if (dataSourceTab.getTabID() == tabId) {
                    dataSourceTab.setSelected(true);
                    clickedTab.setSelected(true);
                    mSelectedTabs.add(dataSourceTab);
                    break;
                }
            }
        }
        // Only the clicked cell is redrawn, since no other position changes.
        mAdapter.notifyItemChanged(position);
    }

    /**
     * Rebuilds mDataSource from mCats. A category whose name contains the keyword contributes its
     * header and all of its tags. Otherwise it contributes its header and only the matching tags,
     * and only when at least one tag matches. Example: with the keyword "ja", a category "Japan"
     * shows every tag, while "Code" with tags "Java" and "Go" shows its header and "Java". Header
     * entries are created anew on each rebuild.
     */
    private void updateDataSource(){
        mDataSource.clear();
        for(OptionTabCat optionTabCat : mCats){
            if(TextUtils.isEmpty(mKeywords)||optionTabCat.getCatName().toLowerCase().contains(mKeywords)){
                mDataSource.add(new OptionTab(optionTabCat.getCatID(),optionTabCat.getCatName(),OptionTab.TYPE_OF_CAT));
                mDataSource.addAll(optionTabCat.getTabList());
                continue;
            }
            boolean bShouldAdd = false;
            for (OptionTab tab : optionTabCat.getTabList()){
                if(TextUtils.isEmpty(mKeywords) || tab.getTabName().toLowerCase().contains(mKeywords)){
                    bShouldAdd = true;
                    break;
                }
            }
            if(bShouldAdd){
                mDataSource.add(new OptionTab(optionTabCat.getCatID(),optionTabCat.getCatName(),OptionTab.TYPE_OF_CAT));
                for(OptionTab tab : optionTabCat.getTabList()){
                    if(!TextUtils.isEmpty(mKeywords)&&!tab.getTabName().toLowerCase().contains(mKeywords)){
                        continue;
                    }
                    mDataSource.add(tab);
                }
            }
        }
    }

    /**
     * Fades the loading view in over 200 ms and starts its own animation only after the fade ends.
     */
    private void startStillLoading(){
        ObjectAnimator alphaAnimator= ObjectAnimator.ofFloat(mStillLoadingView,"alpha",0f,1f);
        alphaAnimator.setInterpolator(new DecelerateInterpolator());
        alphaAnimator.setDuration(200);
        AnimatorSet animatorSet=new AnimatorSet();
        animatorSet.play(alphaAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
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
        animatorSet.start();
    }

    /**
     * Fades the loading view out over 300 ms, then stops and resets its animation so the next
     * start begins fresh.
     */
    private void endStillLoading(){
        ObjectAnimator alphaAnimator= ObjectAnimator.ofFloat(mStillLoadingView,"alpha",1f,0f);
        alphaAnimator.setInterpolator(new DecelerateInterpolator());
        alphaAnimator.setDuration(300);
        AnimatorSet animatorSet=new AnimatorSet();
        animatorSet.play(alphaAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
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
        animatorSet.start();
    }
}
