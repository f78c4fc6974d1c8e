/*
 * Wraps view callbacks (clicks, text edits and scrolling to a list's end) as RxJava Observables
 * that are throttled and delivered on the Android main thread. Each OnSubscribe registers its
 * listener in its constructor, which runs when Observable.create is called. It stores the
 * subscriber passed to call() in a field, and the listener forwards every event to that field.
 * Because of subscribeOn(Schedulers.io()), call() runs on an io thread, and observeOn moves each
 * action back to the main thread.
 */
package com.fenlavik.qaapp.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Desc: RxViews工具类
 */

public class RxViews {

    /**
     * throttleFirst passes the first click and drops any others within interval milliseconds, so a
     * quick double tap runs action1 once.
     */
    public static void clicks(View view, long interval, Action1<View> action1) {
        Observable.create(new ClickOnSubscribe(view))
                .throttleFirst(interval, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.
                mainThread()).subscribe(action1);
    }

    /**
     * throttleWithTimeout emits only the latest Editable once timeout milliseconds pass with no
     * further change, so fast typing of "abc" yields a single call.
     */
    public static void textChangeWatcher(EditText editText, long timeout, Action1<Editable> action1) {
        Observable.create(new TextChangeSubscribe(editText))
                .throttleWithTimeout(timeout, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(action1);
    }

    /**
     * Scroll callbacks at the end arrive many times in a row, and the fixed 500 ms throttleFirst
     * turns them into at most one load request per half second.
     */
    public static void onListLoadMore(RecyclerView recyclerView, Action1<RecyclerView> action1) {
        Observable.create(new RecyclerviewLoadMoreSubscribe(recyclerView)).
                throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(action1);
    }

    private static class ClickOnSubscribe implements Observable.OnSubscribe<View> {
        private Subscriber<? super View> mSubscribe;

        private ClickOnSubscribe(View view) {
            // setOnClickListener replaces any click listener the view already had.
            view.setOnClickListener(v -> mSubscribe.onNext(v));

        }

        @Override
        public void call(Subscriber<? super View> subscriber) {
            mSubscribe = subscriber;
        }
    }

    private static class TextChangeSubscribe implements Observable.OnSubscribe<Editable> {
        private Subscriber<? super Editable> mEditableSubscriber;

        private TextChangeSubscribe(EditText editText) {
            // addTextChangedListener adds a watcher rather than replacing one, so each
            // textChangeWatcher call on the same EditText stacks another watcher.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    mEditableSubscriber.onNext(s);
                }
            });
        }

        @Override
        public void call(Subscriber<? super Editable> subscriber) {
            mEditableSubscriber = subscriber;
        }
    }

    private static class RecyclerviewLoadMoreSubscribe implements Observable
            .OnSubscribe<RecyclerView> {
        private Subscriber<? super RecyclerView> mSubscriber;

        private RecyclerviewLoadMoreSubscribe(RecyclerView recyclerView) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    //这里只考虑了线性的 如果Recyclerview是其他形式的，请 自行扩展
                    RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                    if (manager instanceof LinearLayoutManager) {
                        // Only a LinearLayoutManager is checked, so other layout managers never
                        // emit. The end is reached once the visible children plus the first
                        // visible position reach the item count: with 10 items, first visible
                        // position 6 and 4 children shown, 4 + 6 >= 10 emits.
                        int visibleItemCount = manager.getChildCount();
                        int totalItemCount = manager.getItemCount();
                        //查看的是正数第几个可见的item的position
                        int firstVisibleItemPosition = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();

                        //已经滚到底部了
                        if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                            mSubscriber.onNext(recyclerView);
                        }
                    }
                }
            });
        }

        @Override
        public void call(Subscriber<? super RecyclerView> subscriber) {
            mSubscriber = subscriber;
        }
    }
}
