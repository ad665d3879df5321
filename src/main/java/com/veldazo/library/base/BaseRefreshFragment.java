/*
 * Fragment version of the refresh base. onCreateView inflates and binds the layout, sets up the
 * presenter with the fragment's context, and runs initData, initView and loadData before returning
 * the root view. Paging follows the same RefreshPaging rules, with pageIndex changed by refresh,
 * load-more and handleLoadError.
 */
package com.veldazo.library.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 带下拉刷新和分页加载的 Fragment 基类
 */
@ModuleAnnotation("library")
public abstract class BaseRefreshFragment<T, P extends BasePresenter> extends Fragment implements BaseView {
    protected P presenter;
    protected SmartRefreshLayout refreshLayout;
    protected int pageIndex = 1;
    /**
     * initRefreshLayout searches this view, so it must be called after onCreateView.
     */
    private View rootView;
    private Unbinder unbinder;
    private ProgressDialog loadingDialog;

    public abstract int getLayoutId();

    public abstract void initPresenter();

    public void initData() {
    }

    public abstract void initView(Bundle savedInstanceState);

    protected abstract void loadData();

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, rootView);
        initPresenter();
        presenter.attachView(this, getContext());
        initData();
        initView(savedInstanceState);
        // This runs every time the view is recreated, for example on return from the back stack,
        // while pageIndex keeps its old value.
        loadData();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    public void initRefreshLayout(int refreshLayoutId) {
        refreshLayout = rootView.findViewById(refreshLayoutId);
        refreshLayout.setOnRefreshListener(layout -> refresh());
        refreshLayout.setOnLoadMoreListener(layout -> {
            pageIndex++;
            loadData();
        });
    }

    @Override
    public void refresh() {
        pageIndex = 1;
        loadData();
    }

    public void setLoadMoreEnabled(boolean enabled) {
        // refreshLayout stays null until initRefreshLayout is called, so that must come first.
        refreshLayout.setEnableLoadMore(enabled);
    }

    public void handleLoadSuccess(BaseQuickAdapter adapter, List<T> list) {
        RefreshPaging.showPage(refreshLayout, adapter, list, pageIndex);
    }

    public void handleLoadError(BaseQuickAdapter adapter, int code, String msg) {
        // A failed page n above 1 falls back to n-1; a failed page 1 stays at 1.
        pageIndex = RefreshPaging.failPage(refreshLayout, pageIndex);
    }

    @Override
    public void showLoading() {
        if (loadingDialog == null) {
            // getContext is null when the fragment is detached, so this needs an attached
            // fragment.
            loadingDialog = new ProgressDialog(getContext());
        }
        loadingDialog.show();
    }

    @Override
    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
