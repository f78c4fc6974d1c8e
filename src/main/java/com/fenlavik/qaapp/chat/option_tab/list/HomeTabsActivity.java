/*
 * Shows the user's followed-interest or expertise tags, chosen by the "tabs_type" intent extra. On
 * the first window focus it requests the matching list, renders each category as one styled text
 * line, and shows the total tag count. The modify button passes the loaded tags to
 * SelectTabsActivity, and an OK result triggers a full reload.
 */
package com.fenlavik.qaapp.chat.option_tab.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.option_tab.base.OptionTab;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首頁兴趣或者擅长领域标签列表
 * **/

public class HomeTabsActivity extends IActivity {

    /**
     * Values for the "tabs_type" extra. Any value other than TYPE_INTEREST takes the expertise
     * branches for the title, the request and the selection mode.
     */
    public static final int TYPE_INTEREST=60;
    public static final int TYPE_EXPERTISE=70;

    private CustomTitleBar mCustomTitleBar;
    private LinearLayout mMainLl;
    private TextView mCountTv;
    private LinearLayout mTabsLl;
    private TextView mModifyTv;

    private CollideLoadingView mLoadLv;

    private int mTabsType=TYPE_INTEREST;
    /**
     * Collects only child tags, never headers, across all categories; it is cleared before every
     * load.
     */
    private List<OptionTab> mCurrentTabs =new ArrayList<>();//当前标签列表

    private ChatProvider mChatProvider;

    public HomeTabsActivity(){
        mChatProvider=ChatProvider.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_tabs);
        if(mFinishUponRecycled)return;
        // When the extra is missing, the screen defaults to interest tags.
        mTabsType=getIntent().getIntExtra("tabs_type",HomeTabsActivity.TYPE_INTEREST);
        initView();
    }

    @Override
    protected void initView(){
        super.initView();
        mCustomTitleBar=findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        if(mTabsType==TYPE_INTEREST){
            mCustomTitleBar.setTitle("我关注的");
        }else{
            mCustomTitleBar.setTitle("擅长领域");
        }

        mMainLl=findViewById(R.id.main_ll);
        // The content stays hidden until a load succeeds, so the count and rows never show
        // half-built.
        mMainLl.setVisibility(View.INVISIBLE);
        //个数
        mCountTv=findViewById(R.id.count_tv);
        //标签列表
        mTabsLl=findViewById(R.id.tabs_ll);
        mLoadLv=findViewById(R.id.load_lv);

        //修改标签
        mModifyTv=findViewById(R.id.modify_tv);
        mModifyTv.setOnClickListener(v->{
            //修改标签
            Intent intent=new Intent(IApplication.getInstance(), SelectTabsActivity.class);
            // The cast holds because the field is always an ArrayList, which makes it Serializable
            // together with OptionTab.
            intent.putExtra("tabs",(ArrayList<OptionTab>)mCurrentTabs);
            if(mTabsType==TYPE_INTEREST){
                intent.putExtra("tabs_mode",2);
            }else{
                intent.putExtra("tabs_mode",3);
            }
            // Request code 53 is matched in onActivityResult to trigger a reload.
            startActivityForResult(intent,53);
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // mEnter limits the automatic load to the first focus gain.
        if(hasFocus&&mEnter){
            //拉取标签列表
            loadHomeTabs();
            mEnter=false;
        }
    }

    private void loadHomeTabs(){
        IHttpCallBack iHttpCallBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject serverData) throws Exception {
                // Old rows are removed first, so a reload replaces the content instead of
                // appending to it.
                mTabsLl.removeAllViews();
                JSONArray   catArray=serverData.getJSONArray("data");
                int tabCount=0;//总数计算
                for(int index=0;index<catArray.length();++index){
                    List<OptionTab> optionTabs =new ArrayList<>();
                    JSONObject jsonObject = catArray.getJSONObject(index);
                    // Each category must carry "cat_id", "cat_name" and "tab_list"; the getters
                    // throw when one is missing.
                    int catID=jsonObject.getInt("cat_id");
                    String catName =jsonObject.getString("cat_name");
                    // The header goes first because getExpertiseTextView treats element 0 as the
                    // category label.
                    optionTabs.add(new OptionTab(catID,catName,OptionTab.TYPE_OF_CAT));
                    JSONArray tabArray =jsonObject.getJSONArray("tab_list");
                    // The count adds up the raw tab_list lengths. Example: categories holding 3
                    // and 0 tags give "共3个标签".
                    tabCount+=tabArray.length();
                    for(int j=0;j<tabArray.length();++j){
                        OptionTab optionTab =new OptionTab().deserialize(tabArray.getJSONObject(j));
                        optionTabs.add(optionTab);
                        mCurrentTabs.add(optionTab);
                    }
                    //显示大分类及其关联的小标签
                    mTabsLl.addView(getExpertiseTextView(optionTabs));
                }
                //总共这么多标签
                String tabsCountStr = "共"+tabCount+"个标签";
                mCountTv.setText(tabsCountStr);
                // The button reads as "add" when there are no tags and as "modify" otherwise.
                if(tabCount==0){
                    mModifyTv.setText("添加");
                }else{
                    mModifyTv.setText("修改");
                }
                mMainLl.setVisibility(View.VISIBLE);
                endGetTabs();
            }

            @Override
            public void onError(int errorCode, String msg) {
                // On error the loader is hidden but the content area stays invisible.
                endGetTabs();
            }
        };
        // Clearing happens before the request, so tags from a previous load are not carried over.
        mCurrentTabs.clear();
        mMainLl.setVisibility(View.INVISIBLE);
        startGetTabs();
        if(mTabsType==TYPE_INTEREST){
            //关注的标签列表
            mChatProvider.loadInterestTabList(this,iHttpCallBack);
        }else{
            //擅长领域列表
            mChatProvider.loadExpertiseTabList(this,iHttpCallBack);
        }
    }



    /**
     * Builds one line, "Category：tagA，tagB". The cursor marks the end of the label and colon; that
     * part is dark and bold, and the rest uses the tag color. Example: "Tech" with "Java" and "Go"
     * gives "Tech：Java，Go" with the cursor at 5. The list must not be empty, because element 0 is
     * read.
     */
    private TextView getExpertiseTextView(List<OptionTab> tabs){
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = this.getResources().getDimensionPixelOffset(R.dimen.h_home_balance_top);
        textView.setLayoutParams(layoutParams);
        textView.setLineSpacing(0, 1.4f);
        textView.setIncludeFontPadding(false);
        // The size is taken in pixels from a dimension resource, so it is applied without further
        // scaling.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelOffset(R.dimen.text_size_13));

        StringBuilder sb = new StringBuilder(tabs.get(0).getTabName()).append("：");
        int cursor = sb.length();
        for(int i = 1 ; i < tabs.size() ; ++i){
            sb.append(tabs.get(i).getTabName()).append("，");
        }
        // Drops the trailing comma; with no tags the colon is kept.
        if(tabs.size() > 1){
            sb.deleteCharAt(sb.length() - 1);
        }

        SpannableString spannableString = new SpannableString(sb);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_text)),0,cursor,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD),0,cursor,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // When a category has no tags, the cursor equals the length, and this span has zero
        // length.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.option_tab_label_fore)),cursor,sb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);

        return textView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 53 reloads; a cancelled edit leaves the current display as
        // it is.
        if(resultCode== Activity.RESULT_OK&&requestCode== 53){
            //重新拉取标签
            loadHomeTabs();
        }
    }

    /**
     * Shows the animated loader and sets the inherited network-loading state; endGetTabs reverses
     * both.
     */
    private void startGetTabs(){
        setNetworkLoading(true);
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
    }

    private void endGetTabs(){
        setNetworkLoading(false);
        mLoadLv.setVisibility(View.GONE);
        mLoadLv.stopAnimate();
    }

}
