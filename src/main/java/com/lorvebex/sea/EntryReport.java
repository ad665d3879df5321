/*
 * Report payload holding key/value Entry pairs beside BaseReport's fields. The list is created
 * empty, and its reference cannot be replaced.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class EntryReport extends BaseReport {
    public final List<Entry> entries = new ArrayList<>();

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static class Entry {
        public String key;
        public String value;
    }
}
