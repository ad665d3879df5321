/*
 * Stand-in for the IJiaMi security SDK's threat bean, which is not public: the fields its callers read and write.
 */
package com.ijm.security.bean;

import java.util.ArrayList;
import java.util.List;

public class DangerActionBean {
    public int virusLevel;
    public String riskName;
    public String description;
    public List<String> virusTypes;
    public List<String> risks;

    public void setVirusTypes(List<String> virusTypes) {
        this.virusTypes = virusTypes;
    }

    /** The behaviours, actions, privacies and styles of a threat, as one list of risks. */
    public void setRisks(List<String> behaviors, List<String> actions, List<String> privacies, List<String> styles) {
        risks = new ArrayList<>();
        for (List<String> part : java.util.Arrays.asList(behaviors, actions, privacies, styles)) {
            if (part != null) {
                risks.addAll(part);
            }
        }
    }
}
