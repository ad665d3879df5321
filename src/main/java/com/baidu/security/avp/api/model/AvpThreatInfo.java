/*
 * Serializable value object describing one detected threat: a name, an integer rating, five string
 * lists and a description, reachable from AvpScanResult through its threat list.
 */
package com.baidu.security.avp.api.model;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AvpThreatInfo implements Serializable {

    private String name;

    private int rating;

    /**
     * All five list fields start as empty ArrayLists, and their getters return the stored list
     * itself, so callers that add to it change this object.
     */
    private List<String> privacies = new ArrayList<String>();

    private List<String> risks = new ArrayList<String>();

    private List<String> styles = new ArrayList<String>();

    private List<String> actions = new ArrayList<String>();

    private List<String> behaviors = new ArrayList<String>();

    private String description;

    public List<String> getActions() {
        return actions;
    }

    public List<String> getBehaviors() {
        return behaviors;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public List<String> getPrivacies() {
        return privacies;
    }

    public int getRating() {
        return rating;
    }

    public List<String> getRisks() {
        return risks;
    }

    public List<String> getStyles() {
        return styles;
    }

    /**
     * Like the other list setters, stores the given list as is, including null, replacing the
     * default empty list.
     */
    public void setActions(List<String> actions) {
        this.actions = actions;
    }

    public void setBehaviors(List<String> behaviors) {
        this.behaviors = behaviors;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrivacies(List<String> privacies) {
        this.privacies = privacies;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setRisks(List<String> risks) {
        this.risks = risks;
    }

    public void setStyles(List<String> styles) {
        this.styles = styles;
    }

    @Override
    public String toString() {
        // Each object field prints as "" when null, so the output never fails on an unset field;
        // rating, a primitive, prints directly and is 0 if never set.
        return "AvpThreatInfo{" + "name='"
                + (null != name ? name.toString() : "") + '\'' + ", rating="
                + rating + ", privacies="
                + (null != privacies ? privacies.toString() : "") + ", risks="
                + (null != risks ? risks.toString() : "") + ", styles="
                + (null != styles ? styles.toString() : "") + ", actions="
                + (null != actions ? actions.toString() : "") + ", behaviors="
                + (null != behaviors ? behaviors.toString() : "")
                + ", description='"
                + (null != description ? description.toString() : "") + '\''
                + '}';
    }

}
