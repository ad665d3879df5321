/*
 * A serializable holder for one named threat: a name, an integer rating and five string lists.
 * Each list is created empty with the object and handed out by reference. Callers such as the scan
 * response parser fill the lists in place, since only name and rating have setters.
 */
package com.baidu.security.engine.scan.network;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ThreatInfo2 implements Serializable {
    private String name;
    private int rating;
    /**
     * The list getters return these live lists, so changes made through one getter are seen by
     * every holder of this object.
     */
    private List<String> risks = new ArrayList<String>();
    private List<String> privacies = new ArrayList<String>();
    private List<String> styles = new ArrayList<String>();
    private List<String> actions = new ArrayList<String>();
    private List<String> behaviors = new ArrayList<String>();

    public List<String> getStyles() {
        return styles;
    }

    public List<String> getActions() {
        return actions;
    }

    public List<String> getBehaviors() {
        return behaviors;
    }

    public String getName() {
        return name;
    }

    public int getRating() {
        return rating;
    }

    public List<String> getPrivacies() {
        return privacies;
    }

    public List<String> getRisks() {
        return risks;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BdeThreatInfo{");
        // A null name prints as empty text rather than "null". The list fields start non-null and
        // are never reassigned in this class.
        sb.append("name='").append(name != null ? name.toString() : "").append('\'');
        sb.append(", rating=").append(rating);
        sb.append(", privacies=").append(privacies != null ? privacies.toString() : "");
        sb.append(", risks=").append(risks != null ? risks.toString() : "");
        sb.append(", styles=").append(styles != null ? styles.toString() : "");
        sb.append(", actions=").append(actions != null ? actions.toString() : "");
        sb.append(", behaviors=").append(behaviors != null ? behaviors.toString() : "");
        sb.append('}');
        return sb.toString();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
