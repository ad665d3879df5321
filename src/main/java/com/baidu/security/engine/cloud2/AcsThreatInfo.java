/*
 * Holds one threat verdict as a serializable value: a name, a rating, and string lists of
 * privacies, risks, styles, actions and behaviors. The lists start empty and the setters swap in
 * the caller's list reference.
 */
package com.baidu.security.engine.cloud2;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AcsThreatInfo implements Serializable {
    private String name; // 病毒名字
    private int rating; // 级别
    /**
     * Each list starts as an empty ArrayList, so its getter returns a non-null list until a setter
     * passes null.
     */
    private List<String> privacies = new ArrayList<>();
    private List<String> risks = new ArrayList<>();
    private List<String> styles = new ArrayList<>();
    private List<String> actions = new ArrayList<>();
    private List<String> behaviors = new ArrayList<>(); // 取对应病毒的行为

    /**
     * Returns the stored list itself, so changes made by the caller change this object.
     */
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

    public List<String> getStyles() {
        return styles;
    }

    public List<String> getActions() {
        return actions;
    }

    /**
     * Each field is checked for null because the setters accept null. A null field prints as an
     * empty string instead of throwing.
     */
    @Override
    public String toString() {
        return "AcsThreatInfo{" +
                "name='" + (name != null ? name.toString() : "") + '\'' +
                ", rating=" + rating +
                ", privacies=" + (privacies != null ? privacies.toString() : "") +
                ", risks=" + (risks != null ? risks.toString() : "") +
                ", styles=" + (styles != null ? styles.toString() : "") +
                ", actions=" + (actions != null ? actions.toString() : "") +
                ", behaviors=" + (behaviors != null ? behaviors.toString() : "") +
                '}';
    }

    /**
     * Keeps the given reference without copying it, so this object and the caller share the same
     * list.
     */
    public void setBehaviors(List<String> behaviors) {
        this.behaviors = behaviors;
    }

    public void setPrivacies(List<String> privacies) {
        this.privacies = privacies;
    }

    public void setRisks(List<String> risks) {
        this.risks = risks;
    }

    public void setStyles(List<String> styles) {
        this.styles = styles;
    }

    public void setActions(List<String> actions) {
        this.actions = actions;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
