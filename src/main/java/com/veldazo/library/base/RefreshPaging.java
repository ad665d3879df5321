/*
 * Paging rules shared by the refresh Activity and Fragment bases. showPage applies a loaded page
 * and ends the refresh or load-more. failPage ends it as failed and returns the page number to
 * keep.
 */
package com.veldazo.library.base;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页规则，刷新 Activity 和 Fragment 共用
 */
@ModuleAnnotation("library")
final class RefreshPaging {

    private RefreshPaging() {
    }

    /**
     * 第一页替换数据，后面的页追加；空页表示没有更多
     */
    @SuppressWarnings("unchecked")
    static void showPage(SmartRefreshLayout refreshLayout, BaseQuickAdapter adapter, List<?> list, int pageIndex) {
        if (list == null) {
            // A null result counts as an empty page. On page 1 it clears the list; on a later page
            // it means there is no more data.
            list = new ArrayList<>();
        }
        if (pageIndex == 1) {
            adapter.setNewData(list);
            refreshLayout.finishRefresh();
        } else if (list.isEmpty()) {
            refreshLayout.finishLoadMoreWithNoMoreData();
        } else {
            adapter.addData(list);
            refreshLayout.finishLoadMore();
        }
    }

    /**
     * 加载失败：结束刷新或加载更多，返回应停留的页码
     */
    static int failPage(SmartRefreshLayout refreshLayout, int pageIndex) {
        if (pageIndex > 1) {
            refreshLayout.finishLoadMore(false);
            return pageIndex - 1;
        }
        refreshLayout.finishRefresh(false);
        return pageIndex;
    }
}
