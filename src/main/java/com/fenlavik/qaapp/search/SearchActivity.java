/*
 * Drives the search screen: an edit box, a search button and a history-and-hot grid, with one
 * fragment container (fl_content) that holds either a suggestion list or a tabbed result page.
 * Text edits request prefix suggestions and show them in a SearchKeyFragment. Submitting a keyword
 * by the keyboard action, the button, a grid cell or a suggestion goes through
 * displaySearchResult, which swaps in a SearchResultFragment. Back steps out in layers: first the
 * result page, then the visible suggestion list, then the activity. mSearchType carries the last
 * selected result tab from one result page to the next.
 */
package com.fenlavik.qaapp.search;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.list.multi.MultiCell;
import com.fenlavik.qaapp.common.view.list.multi.MultiSortAdapter;
import com.fenlavik.qaapp.common.view.list.multi.MultiSupport;
import com.fenlavik.qaapp.data.LocalDataProvider;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.search.base.SearchProvider;
import com.fenlavik.qaapp.search.cell.SearchContentCell;
import com.fenlavik.qaapp.search.cell.SearchKeyCell;
import com.fenlavik.qaapp.search.cell.SearchTitleCell;
import com.fenlavik.qaapp.utils.RxViews;
import com.fenlavik.qaapp.utils.ToastUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.SoftKeyboardListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two fragments are found by tag rather than kept in fields, so each method asks the fragment
 * manager which layer is currently on screen.
 */
public class SearchActivity extends IActivity {

    private static final String FRAGMENT_TAG_SEARCH_RESULT = "FRAGMENT_SEARCH_RESULT";
    private static final String FRAGMENT_TAG_SEARCH_KEY = "FRAGMENT_SEARCH_KEY";

    /**
     * Result types numbered 1 to 5; SearchResultFragment maps them to tab indexes 0 to 4.
     */
    public static final int SEARCH_TYPE_EXPERT = 1;
    public static final int SEARCH_TYPE_ARTICLE = 2;
    public static final int SEARCH_TYPE_VIDEO = 3;
    public static final int SEARCH_TYPE_VIDEO_ALBUM = 4;
    public static final int SEARCH_TYPE_MATERIAL = 5;

    /**
     * History and hot keywords are kept apart so updateSearchData can rebuild the grid whenever
     * either list changes.
     */
    private final List<String> mSearchHistory = new ArrayList<>();
    private final List<String> mSearchHot = new ArrayList<>();


    private AppCompatEditText mAetSearch;
    private AppCompatTextView mAtvSearch;

    private MultiSortAdapter mAdapter;
    /**
     * Holds the type of the last selected result tab; it starts from the launching intent and is
     * updated from the tab listener in displaySearchResult.
     */
    private int mSearchType = SEARCH_TYPE_EXPERT;
    /**
     * The last non-empty suggestion list; it is reused when the edit box regains focus, without a
     * new request. It stays null until the first suggestions arrive, and SearchKeyFragment treats
     * null as an empty list.
     */
    private ArrayList<String> mLatestSearchKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Skips all view setup when the inherited flag is set; the layout is still applied first.
        if (mFinishUponRecycled) {
            return;
        }
        // The caller may preselect a result tab with "search_type"; if it is missing, the expert
        // tab is used.
        mSearchType = getIntent().getIntExtra("search_type", SEARCH_TYPE_EXPERT);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mAetSearch = findViewById(R.id.aet_search);
        mAetSearch.requestFocus();
        // Blank or whitespace-only text hides the suggestion list; any other text asks the server
        // for prefix suggestions.
        RxViews.textChangeWatcher(mAetSearch, 300, text -> {
            if (text != null && text.toString().trim().length() > 0) {
                doSearch(text.toString());
            } else {
                hideKeyFragment();
            }
        });
        mAetSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Both the IME search action and a hardware Enter key submit. The event is consumed
            // even when the text is blank, so an empty submit does nothing.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (v.getText() != null && v.getText().toString().trim().length() > 0) {
                    displaySearchResult(v.getText().toString());
                }
                return true;
            }
            return false;
        });

        // Tapping back into the edit box while results are shown leaves the result page and
        // returns to editing. The cursor moves to the end and the cached suggestions are shown
        // again.
        mAetSearch.setOnFocusChangeListener((v, hasFocus) -> {
            Fragment existFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SEARCH_RESULT);
            if (hasFocus && existFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(existFragment).commitAllowingStateLoss();
                mAtvSearch.setVisibility(View.VISIBLE);
                if (mAetSearch.getText() != null && mAetSearch.getText().length() > 0) {
                    mAetSearch.setSelection(mAetSearch.getText().length());
                    displaySearchKey(mLatestSearchKeys, true);
                }
            }
        });
        mAtvSearch = findViewById(R.id.atv_search);
        // An empty box shows a toast asking for a keyword rather than starting a search.
        RxViews.clicks(mAtvSearch, 1000, v -> {
            Editable text = mAetSearch.getText();
            if (text != null && text.toString().trim().length() > 0) {
                displaySearchResult(text.toString());
            } else {
                ToastUtil.toastShortMessage("请输入搜索关键词");
            }
        });
        // The on-screen back arrow uses the same layered handling as the system back key, and
        // falls through to the dispatcher only when no layer was closed.
        RxViews.clicks(findViewById(R.id.back_iv), 1000, v -> {
            boolean handled = handleBackPress();
            if (!handled) {
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        RecyclerView rv = findViewById(R.id.rv_history);
        // SearchKeyCell and SearchContentCell clicks both start a search with the cell text. A
        // SearchTitleCell click asks for confirmation and then clears the stored history and the
        // in-memory copy.
        mAdapter = new MultiSortAdapter(new MultiSupport(this, (cell, position) -> {
            if (cell instanceof SearchKeyCell) {
                displaySearchResult(cell.content());
            }
            if (cell instanceof SearchTitleCell) {
                mPopActionDialog.show("确定要删除历史记录？", "确定", getResources().getColor(R.color.neg_red), () -> {
                    LocalDataProvider.getInstance().clearSearchHistory();
                    mSearchHistory.clear();
                    updateSearchData();
                });
            }
            if (cell instanceof SearchContentCell) {
                displaySearchResult(cell.content());
            }
        }));

        // Two columns: title cells take the full width (span 2), and keyword cells sit two per
        // row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the adapter's current list, so the span follows any replaceAll from
                // updateSearchData.
                MultiCell cell = (MultiCell) mAdapter.getList().get(position);
                return cell instanceof SearchTitleCell ? 2 : 1;
            }
        });
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(mAdapter);
        initData();
    }

    private void initData() {
        // An empty stored history leaves mSearchHistory as it was. Otherwise the stored order is
        // reversed before display.
        List<String> history = LocalDataProvider.getInstance().getSearchHistory();
        if (history.size() > 0) {
            mSearchHistory.clear();
            Collections.reverse(history);
            mSearchHistory.addAll(history);
        }
        loadHotSearch();
    }

    /**
     * Fetches the hot keywords for the current user. On success with err_code 0 they replace
     * mSearchHot; a missing "data" array leaves the grid untouched.
     */
    private void loadHotSearch() {
        SearchProvider.getInstance().loadMostSearchedKeywordList(
                this, getSelf().getUserID(), new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject js) throws Exception {
                        if (js.optInt("err_code") == 0) {
                            JSONArray array = js.optJSONArray("data");
                            if (array == null) {
                                return;
                            }
                            List<String> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                list.add(array.getString(i));
                            }

                            mSearchHot.clear();
                            mSearchHot.addAll(list);
                            updateSearchData();
                        }
                    }

                    @Override
                    public void onError(int err_code, String err_msg) {
                        // A failed request still rebuilds the grid, so the history section appears
                        // even when the hot list cannot be loaded.
                        updateSearchData();
                    }
                }
        );
    }

    /**
     * Builds one flat cell list: a title followed by its keywords, for each non-empty section. For
     * example, 3 history and 2 hot keywords give 7 cells: title, three history cells over two
     * rows, title, then two hot cells in one row. When both lists are empty, the grid is cleared.
     */
    private void updateSearchData() {
        List<MultiCell> data = new ArrayList<>();
        if (mSearchHistory.size() > 0) {
            data.add(new SearchTitleCell("搜索历史"));
            for (String key : mSearchHistory) {
                data.add(new SearchContentCell(SearchContentCell.TYPE.HISTORY, key));
            }
        }
        if (mSearchHot.size() > 0) {
            data.add(new SearchTitleCell("热门搜索"));
            for (String key : mSearchHot) {
                data.add(new SearchContentCell(SearchContentCell.TYPE.HOT, key));
            }
        }
        mAdapter.replaceAll(data);
    }

    /**
     * Requests prefix suggestions for the raw, untrimmed text. A non-empty answer is cached and
     * shown, and an empty answer hides the suggestion list. An error only shows the server
     * message.
     */
    private void doSearch(String keyword) {
        SearchProvider.getInstance().loadPrefixKeywordList(
                this, getSelf().getUserID(), keyword, new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) throws Exception {
                        if (jsonObject.optInt("err_code") == 0) {
                            JSONArray jsonArray = jsonObject.optJSONArray("data");
                            if (jsonArray != null && jsonArray.length() != 0) {
                                ArrayList<String> dataList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    dataList.add(jsonArray.getString(i));
                                }
                                mLatestSearchKeys = dataList;
                                // editOnly is false here, so a suggestion reply that arrives while
                                // a result page is found does not replace it.
                                displaySearchKey(dataList, false);
                            } else {
                                hideKeyFragment();
                            }
                        }
                    }

                    @Override
                    public void onError(int err_code, String err_msg) {
                        ToastUtil.toastShortMessage(err_msg);
                    }
                }
        );
    }

    private void hideKeyFragment() {
        Fragment keyFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SEARCH_KEY);
        if (keyFragment != null) {
            getSupportFragmentManager().beginTransaction().hide(keyFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Shows the suggestion layer in fl_content. With editOnly false, an existing result page wins
     * and nothing changes; with true, that page is removed first. The trimmed edit text goes with
     * the keys to each SearchKeyCell. An existing suggestion fragment is shown and refilled.
     * Otherwise a new one is created from arguments and replaces whatever the container holds.
     */
    private void displaySearchKey(ArrayList<String> keys, boolean editOnly) {
        Fragment resultFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SEARCH_RESULT);
        if (resultFragment != null) {
            if (!editOnly) {
                return;
            }
            getSupportFragmentManager().beginTransaction().remove(resultFragment).commitAllowingStateLoss();
        }

        String keyword = "";
        Editable text = mAetSearch.getText();
        if (text != null && text.toString().trim().length() > 0) {
            keyword = text.toString().trim();
        }

        Fragment keyFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SEARCH_KEY);
        if (keyFragment != null) {
            getSupportFragmentManager().beginTransaction().show(keyFragment).commitAllowingStateLoss();
            // The instanceof check keeps a fragment found under this tag from being cast blindly.
            if (keyFragment instanceof SearchKeyFragment) {
                ((SearchKeyFragment) keyFragment).updates(keyword, keys);
            }
        } else {
            // The click callback sends a chosen suggestion straight into displaySearchResult.
            keyFragment = new SearchKeyFragment(this::displaySearchResult);
            Bundle args = new Bundle();
            args.putStringArrayList("search_keys", keys);
            args.putString("keyword", keyword);
            keyFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, keyFragment, FRAGMENT_TAG_SEARCH_KEY).commitAllowingStateLoss();
        }
    }


    /**
     * Submits a keyword: it fills the box, stores it in local history, hides the keyboard and
     * clears focus so that a later tap fires the focus listener. It also hides the search button,
     * replaces fl_content with a new result page and records the keyword on the server without a
     * callback.
     */
    private void displaySearchResult(String keyword) {
        // Setting the text also reaches the change watcher from initView. Any suggestions it
        // brings back are not shown while the result page is found, because of the editOnly false
        // path.
        mAetSearch.setText(keyword);
        LocalDataProvider.getInstance().putSearchHistory(keyword);
        InputUtil.hideSoftInput(this, mAetSearch, null);
        mAetSearch.clearFocus();
        mAtvSearch.setVisibility(View.GONE);
        // the listener reports the selected tab index
        Fragment resultFragment = new SearchResultFragment(type -> {
            // The listener reports a tab position, not a type. Position n maps to type n + 1, so
            // tab 2 becomes SEARCH_TYPE_VIDEO (3), and any position outside 1 to 4 falls back to
            // the expert type.
            switch (type) {
                case 1:
                    mSearchType = SEARCH_TYPE_ARTICLE;
                    break;
                case 2:
                    mSearchType = SEARCH_TYPE_VIDEO;
                    break;
                case 3:
                    mSearchType = SEARCH_TYPE_VIDEO_ALBUM;
                    break;
                case 4:
                    mSearchType = SEARCH_TYPE_MATERIAL;
                    break;
                default:
                    mSearchType = SEARCH_TYPE_EXPERT;
                    break;
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("keyword", keyword);
        // Passes the last chosen type so the new result page opens on the same tab as the previous
        // one.
        bundle.putInt("search_type", mSearchType);
        resultFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, resultFragment, FRAGMENT_TAG_SEARCH_RESULT).commitAllowingStateLoss();
        SearchProvider.getInstance().recordSearchKeyword(this, keyword, null);
    }

    @Override
    public void onBackPressed() {
        boolean handled = handleBackPress();
        if (handled) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Returns true when it closed a layer. A result page is removed first. Otherwise a visible
     * suggestion list is hidden and the keyboard closed. With neither shown, it returns false so
     * the caller performs the normal back action.
     */
    private boolean handleBackPress() {
        Fragment resultFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SEARCH_RESULT);
        if (resultFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(resultFragment).commitAllowingStateLoss();
            Editable text = mAetSearch.getText();
            // When the box still holds text, the keyboard is reopened. Once it shows, focus
            // returns and suggestions for that text are fetched again, bringing the suggestion
            // layer back.
            if (text != null && text.toString().trim().length() > 0) {
                InputUtil.showSoftInput(this, mAetSearch, new SoftKeyboardListener() {
                    @Override
                    public void onShow() {
                        mAetSearch.requestFocus();
                        doSearch(text.toString());
                    }

                    @Override
                    public void onHide() {

                    }
                });
            }
            // Reloads history so the keyword just searched can appear in the grid, and requests
            // the hot list again.
            initData();
            mAtvSearch.setVisibility(View.VISIBLE);
            return true;
        }

        Fragment keyFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SEARCH_KEY);
        // A hidden suggestion fragment still exists under its tag, so visibility is checked as
        // well. Without that check, every back press would be consumed.
        if (keyFragment != null && keyFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(keyFragment).commitAllowingStateLoss();
            mAetSearch.clearFocus();
            InputUtil.hideSoftInput(this, mAetSearch, null);
            return true;
        }
        return false;
    }
}
