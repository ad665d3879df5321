/*
 * Serializable description of one threat matched to a scanned file: a name, an integer rating and
 * five string lists. The lists start empty and their getters return the lists themselves, so
 * CloudScanClient fills them by clearing and adding through the getters. There are no list
 * setters.
 */
package com.baidu.security.engine.cloud.scan2;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CloudThreatInfo implements Serializable {
    private String name;

    /**
     * Stays 0 until set; the parser sets it from the rating text of the matching virus entry.
     */
    private int rating;

    /**
     * None of the five lists is reassigned in this class, so their getters never return null.
     */
    private List<String> risks = new ArrayList<>();

    private List<String> privacies = new ArrayList<>();

    private List<String> styles = new ArrayList<>();

    private List<String> actions = new ArrayList<>();

    private List<String> behaviors = new ArrayList<>();

    public List<String> getStyles() {
        return this.styles;
    }

    public List<String> getActions() {
        return this.actions;
    }

    public List<String> getBehaviors() {
        return this.behaviors;
    }

    public String getName() {
        return this.name;
    }

    public int getRating() {
        return this.rating;
    }

    public List<String> getPrivacies() {
        return this.privacies;
    }

    public List<String> getRisks() {
        return this.risks;
    }

    @Override
    public String toString() {
        // A null name or list prints as empty text rather than null; the lists are printed with
        // List.toString, for example [a, b].
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CloudThreatInfo{");
        stringBuilder.append("name='");
        String text = this.name;
        if (text != null) {
            text = this.name.toString();
        } else {
            text = "";
        }
        stringBuilder.append(text);
        stringBuilder.append('\'');
        stringBuilder.append(", rating=");
        stringBuilder.append(this.rating);
        stringBuilder.append('\'');
        stringBuilder.append(", privacies=");
        if (this.privacies != null) {
            text = this.privacies.toString();
        } else {
            text = "";
        }
        stringBuilder.append(text);
        stringBuilder.append(", risks=");
        if (this.risks != null) {
            text = this.risks.toString();
        } else {
            text = "";
        }
        stringBuilder.append(text);
        stringBuilder.append(", styles=");
        if (this.styles != null) {
            text = this.styles.toString();
        } else {
            text = "";
        }
        stringBuilder.append(text);
        stringBuilder.append(", actions=");
        if (this.actions != null) {
            text = this.actions.toString();
        } else {
            text = "";
        }
        stringBuilder.append(text);
        stringBuilder.append(", behaviors=");
        if (this.behaviors != null) {
            text = this.behaviors.toString();
        } else {
            text = "";
        }
        stringBuilder.append(text);
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    public void setName(String s) {
        this.name = s;
    }

    public void setRating(int i) {
        this.rating = i;
    }
}
