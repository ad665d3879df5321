/*
 * Pairs a scan name with an integer id and an enabled flag. Identity rests on id alone: equals,
 * hashCode and compareTo all use it, so items with the same id but different names are equal.
 */
package com.baidu.security.engine.result;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ScanItem implements Comparable {
    private int id;
    private String name;
    private boolean enabled = false;

    public ScanItem(String scanName, int scanId) {
        this(scanName, scanId, false);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Orders by ascending id: id 3 against id 7 gives -4. Throws ClassCastException for a
     * non-ScanItem argument.
     */
    public int compareTo(Object other) {
        return this.id - ((ScanItem) other).id;
    }

    public boolean equals(Object other) {
        if (!(other instanceof ScanItem)) {
            return false;
        }
        return this.id == ((ScanItem) other).id;
    }

    public int hashCode() {
        return this.id;
    }

    public int getId() {
        return this.id;
    }

    public ScanItem(String scanName, int scanId, boolean enabled) {
        this.name = scanName;
        this.id = scanId;
        this.enabled = enabled;
    }
}
