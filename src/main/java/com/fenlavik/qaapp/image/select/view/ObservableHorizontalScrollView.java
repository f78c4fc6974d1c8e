/*
 * Forwards each scroll change to one optional listener after the base HorizontalScrollView has
 * handled it, so outside code can react to scrolling.
 */
package com.fenlavik.qaapp.image.select.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView {

    private ObservableScrollListener mObservableScrollListener;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base handling runs before the listener is told.
        super.onScrollChanged(l, t, oldl, oldt);
        if (null != mObservableScrollListener) {
            mObservableScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Only one listener is kept. Setting another replaces it, and null stops the callbacks.
     */
    public void setObservableScrollListener(ObservableScrollListener observableScrollListener) {
        this.mObservableScrollListener = observableScrollListener;
    }

    /**
     * The values come straight from onScrollChanged: l and t are the new scroll offsets, and oldl
     * and oldt are the previous ones.
     */
    public interface ObservableScrollListener {
        void onScrollChanged(ObservableHorizontalScrollView scrollView, int l, int t, int oldl, int oldt);
    }
}
