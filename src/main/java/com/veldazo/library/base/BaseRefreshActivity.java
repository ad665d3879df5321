/*
 * Activity base for list pages with pull-to-refresh and paging. onCreate inflates and binds the
 * layout, wires an optional back button, then sets up the presenter and calls initData, initView
 * and loadData in that order. Subclasses load the page named by pageIndex and report back through
 * handleLoadSuccess or handleLoadError, which use RefreshPaging.
 */
package com.veldazo.library.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garveto.news.shangcai.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 带下拉刷新和分页加载的 Activity 基类
 */
@ModuleAnnotation("library")
public abstract class BaseRefreshActivity<T, P extends BasePresenter> extends AppCompatActivity implements BaseView {
    protected P presenter;
    protected SmartRefreshLayout refreshLayout;
    /**
     * A 1-based page number that loadData should request.
     */
    protected int pageIndex = 1;
    /**
     * 布局自带标题栏（tv_title）
     */
    protected boolean customTitleBar;
    private Unbinder unbinder;
    private ProgressDialog loadingDialog;

    public abstract int getLayoutId();

    public abstract void initPresenter();

    public void initData() {
    }

    public abstract void initView(Bundle savedInstanceState);

    protected abstract void loadData();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        unbinder = ButterKnife.bind(this);
        View back = findViewById(R.id.iv_back);
        if (back != null) {
            back.setOnClickListener(v -> finish());
        }
        // initPresenter must assign presenter; otherwise attachView throws a NullPointerException.
        initPresenter();
        presenter.attachView(this, this);
        initData();
        initView(savedInstanceState);
        loadData();
    }

    @Override
    protected void onDestroy() {
        unbinder.unbind();
        super.onDestroy();
    }

    public void setTitleText(String title) {
        // With customTitleBar set, the layout must contain tv_title, or this throws a
        // NullPointerException.
        if (customTitleBar) {
            ((TextView) findViewById(R.id.tv_title)).setText(title);
        } else {
            setTitle(title);
        }
    }

    public void initRefreshLayout(int refreshLayoutId) {
        refreshLayout = findViewById(refreshLayoutId);
        refreshLayout.setOnRefreshListener(layout -> refresh());
        refreshLayout.setOnLoadMoreListener(layout -> {
            // The page number is raised before loading, and handleLoadError lowers it again if
            // that page fails.
            pageIndex++;
            loadData();
        });
    }

    @Override
    public void refresh() {
        pageIndex = 1;
        loadData();
    }

    /**
     * initRefreshLayout must have run (for example in initView) before results arrive, since both
     * handlers use refreshLayout.
     */
    public void handleLoadSuccess(BaseQuickAdapter adapter, List<T> list) {
        RefreshPaging.showPage(refreshLayout, adapter, list, pageIndex);
    }

    public void handleLoadError(BaseQuickAdapter adapter, int code, String msg) {
        // Example: a failed load of page 3 leaves pageIndex at 2, so the next load-more asks for
        // page 3 again. A failed page 1 stays at 1.
        pageIndex = RefreshPaging.failPage(refreshLayout, pageIndex);
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    public void showLoading() {
        // Created on first use and then reused.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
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
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
