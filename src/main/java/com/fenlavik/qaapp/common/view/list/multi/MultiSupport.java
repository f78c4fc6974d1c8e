/*
 * Bundles what item holders share: the click listener, a Glide RequestManager bound to the given
 * context, and the context itself. It also holds an input listener, which stays null until
 * setInputListener is called. The adapter passes one instance to every holder it creates.
 */
package com.fenlavik.qaapp.common.view.list.multi;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * description:列表支持库
 */
public class MultiSupport {
    /**
     * 输入监听
     */
    private MultiInputListener inputListener;

    /**
     * 点击监听
     */
    private MultiClickListener onclickListener;

    /**
     * Glide图片加载
     */
    private RequestManager glide;

    /**
     * 上下文
     */
    private Context context;

    private MultiSupport() {
    }

    public MultiSupport(Context context, MultiClickListener onclickListener) {
        this.onclickListener = onclickListener;
        // Glide.with ties image requests made through this manager to the lifecycle of that
        // context.
        glide = Glide.with(context);
        this.context = context;
    }

    public void setInputListener(MultiInputListener inputListener){
        this.inputListener=inputListener;
    }


    public MultiInputListener getInputListener() {
        return inputListener;
    }

    public MultiClickListener getOnclickListener() {
        return onclickListener;
    }

    public RequestManager getGlide() {
        return glide;
    }

    public Context getContext() {
        return context;
    }

}
