/*
 * Pairs a vulnerability id with a name; ordering, equality and hashing all use only the id.
 */
package com.baidu.security.avp.api.model;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AvpVulnRisk implements Comparable {
    private int vulnId;
    private String name;

    public AvpVulnRisk(String name, int vulnId) {
        this.name = name;
        this.vulnId = vulnId;
    }

    /**
     * Ascending by id: comparing id 3 with id 7 gives 3 - 7 = -4. A non-AvpVulnRisk argument
     * throws ClassCastException.
     */
    public int compareTo(Object obj) {
        return vulnId - ((AvpVulnRisk)obj).vulnId;
    }

    /**
     * The name is ignored, so two risks with the same id but different names are equal.
     */
    public boolean equals(Object obj) {
        return ((obj instanceof AvpVulnRisk)
                && vulnId == ((AvpVulnRisk)obj).vulnId);
    }

    public int hashCode() {
        return vulnId;
    }

    public String getName() {
        return name;
    }

    public int getVulnId() {
        return vulnId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVulnId(int vulnId) {
        this.vulnId = vulnId;
    }
}
