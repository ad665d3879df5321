/*
 * Process-wide holder of the URL rule list, created on first access of Holder.INSTANCE. The
 * copy-on-write list lets readers iterate while another thread adds or replaces rules.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 服务器下发的 URL 规则
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AppCache {
    public final Collection<UrlRule> urlRules = new CopyOnWriteArrayList<>();

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static class Holder {
        public static final AppCache INSTANCE = new AppCache();
    }
}
