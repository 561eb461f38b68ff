/*
 * Base for the app's fragments: each lifecycle callback writes a state log line, and onResume and
 * onPause report page start and end to the analytics agent under the class name. View creation is
 * delegated to inflaterView, and the new view is then bound and passed to initData and initWidget.
 */
package com.eltevel.wechat.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltevel.common.AnnotateUtil;
import com.eltevel.common.KJLoger;
import com.umeng.analytics.MobclickAgent;

/**
 * Fragment基类
 */
public abstract class BaseFragment extends Fragment {




    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KJLoger.state(this.getClass().getName(),"---------onCreate ");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        KJLoger.state(this.getClass().getName(),"---------onViewCreated ");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        KJLoger.state(this.getClass().getName(),"---------onActivityCreated ");
    }

    @Override
    public void onStart() {
        super.onStart();
        KJLoger.state(this.getClass().getName(),"---------onStart ");
    }

    /**
     * Page start here and page end in onPause are paired by the same class name, so each visible
     * period is reported as one page view.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        KJLoger.state(this.getClass().getName(),"---------onResume ");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        KJLoger.state(this.getClass().getName(),"---------onPause ");
    }

    @Override
    public void onStop() {
        super.onStop();
        KJLoger.state(this.getClass().getName(),"---------onStop ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KJLoger.state(this.getClass().getName(),"---------onDestroy ");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        KJLoger.state(this.getClass().getName(),"---------onAttach ");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        KJLoger.state(this.getClass().getName(),"---------onDetach ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        KJLoger.state(this.getClass().getName(),"---------onDestroyView ");
    }

    /**
     * Order matters: views are bound before initData and initWidget run, so both can use the bound
     * fields; the subclass's view is returned unchanged.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        KJLoger.state(this.getClass().getName(),"---------onCreateView ");
        View view = inflaterView(inflater, container, savedInstanceState);
        AnnotateUtil.initBindView(this, view);
        initData();
        initWidget(view);
        return view;
    }

    /**
     * 映射视图
     */
    @CheckResult @NonNull protected abstract View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * 初始化数据
     */
    protected void initData(){
    }

    /**
     * 初始化组件
     */
    protected void initWidget(View root){
    }
}
