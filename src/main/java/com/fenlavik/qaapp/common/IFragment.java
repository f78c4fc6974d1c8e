/*
 * Subclasses give only a layout resource and may override two hooks. The base class inflates that
 * layout into mBaseView and calls initView before the view is returned to the framework. It calls
 * onViewInit later, once the framework reports the view created, so onViewInit can use views found
 * in initView.
 */
package com.fenlavik.qaapp.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * 页面 Fragment 基类：onCreateView 按 getFragmentLayoutId 加载 mBaseView 并调用 initView，
 * 视图创建完成后调用 onViewInit。mActivity 是承载它的 IActivity。
 */
public abstract class IFragment extends Fragment {

    /**
     * Stays null when the host context is not an IActivity, so subclasses hosted elsewhere must
     * check before use.
     */
    protected IActivity mActivity;

    protected View mBaseView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof IActivity) {
            mActivity = (IActivity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mBaseView = inflater.inflate(getFragmentLayoutId(), container, false);
        initView();
        return mBaseView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewInit();
    }

    protected abstract int getFragmentLayoutId();

    // 查找并设置视图
    protected void initView() {
    }

    // 视图创建完成后加载数据
    protected void onViewInit() {
    }
}
