/*
 * Turns engine ThreatInfo objects into AcsThreatInfo. Numeric index arrays become lists of text,
 * looked up in static description tables. loadDescriptions fills the six tables from
 * ThreatInfo.getDescription, categories 0 to 5, and must run before toAcsThreatInfo. Until then
 * every index maps to an empty string. The tables are static, so one load serves all conversions
 * in the process.
 */
package com.baidu.security.engine.model;

import com.baidu.security.acs.ThreatInfo;
import com.baidu.security.engine.cloud2.AcsThreatInfo;
import com.baidu.security.engine.scan.config.EngineConfig;
import com.baidu.security.util.Logger;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ThreatInfoConverter implements Serializable {
    /**
     * Null until loadDescriptions runs, and null again afterwards if getDescription returns null
     * for that category.
     */
    private static String[] actionDescriptions;
    private static String[] behaviorDescriptions;
    private static String[] privacyDescriptions;
    private static String[] ratingDescriptions;
    private static String[] riskDescriptions;
    private static String[] styleDescriptions;

    /**
     * Overwrites all six tables on each call, so calling it again picks up the current
     * descriptions.
     */
    public static void loadDescriptions() {
        ratingDescriptions = ThreatInfo.getDescription(0);
        if (ratingDescriptions != null) {
            Logger.logInfo(EngineConfig.avpSdkName, "init sDescRating : " + ratingDescriptions.length + " : " + Arrays.asList(ratingDescriptions).toString());
        }
        privacyDescriptions = ThreatInfo.getDescription(1);
        if (privacyDescriptions != null) {
            Logger.logInfo(EngineConfig.avpSdkName, "init sDescPrivacy : " + privacyDescriptions.length + " : " + Arrays.asList(privacyDescriptions).toString());
        }
        riskDescriptions = ThreatInfo.getDescription(2);
        if (riskDescriptions != null) {
            Logger.logInfo(EngineConfig.avpSdkName, "init sDescRisk : " + riskDescriptions.length + " : " + Arrays.asList(riskDescriptions).toString());
        }
        styleDescriptions = ThreatInfo.getDescription(3);
        if (styleDescriptions != null) {
            Logger.logInfo(EngineConfig.avpSdkName, "init sDescStyle : " + styleDescriptions.length + " : " + Arrays.asList(styleDescriptions).toString());
        }
        actionDescriptions = ThreatInfo.getDescription(4);
        if (actionDescriptions != null) {
            Logger.logInfo(EngineConfig.avpSdkName, "init sDescAction : " + actionDescriptions.length + " : " + Arrays.asList(actionDescriptions).toString());
        }
        behaviorDescriptions = ThreatInfo.getDescription(5);
        if (behaviorDescriptions != null) {
            Logger.logInfo(EngineConfig.avpSdkName, "init sDescBehaviors : " + behaviorDescriptions.length + " : " + Arrays.asList(behaviorDescriptions).toString());
        }
    }

    /**
     * Copies name and rating as they are. Privacies, risks, styles, actions and behaviors go
     * through toDescriptionList with their category numbers 1 to 5.
     */
    public static AcsThreatInfo toAcsThreatInfo(ThreatInfo threatInfo) {
        Logger.logInfo(EngineConfig.avpSdkName, " threatInfo2AcsThreatInfo info : " + threatInfo.toString());
        AcsThreatInfo acsThreatInfo = new AcsThreatInfo();
        acsThreatInfo.setName(threatInfo.name);
        acsThreatInfo.setRating(threatInfo.rating);
        acsThreatInfo.setPrivacies(toDescriptionList(1, threatInfo.privacies));
        acsThreatInfo.setRisks(toDescriptionList(2, threatInfo.risks));
        acsThreatInfo.setStyles(toDescriptionList(3, threatInfo.styles));
        acsThreatInfo.setActions(toDescriptionList(4, threatInfo.actions));
        acsThreatInfo.setBehaviors(toDescriptionList(5, threatInfo.behaviors));
        return acsThreatInfo;
    }

    // Maps description indexes to their texts for the given category (1 privacy .. 5 behaviors)
    private static List<String> toDescriptionList(int type, int[] indexes) {
        String[] descriptions = null;
        // A null or empty index array returns null, not an empty list.
        if (indexes != null && indexes.length != 0) {
            Logger.logInfo(EngineConfig.avpSdkName, " arrayToList arr : " + Arrays.toString(indexes));
            ArrayList<String> list = new ArrayList<>();
            // A type outside 1 to 5 leaves descriptions null, so every index maps to "".
            if (type != 1) {
                if (type != 2) {
                    if (type != 3) {
                        if (type != 4) {
                            if (type == 5) {
                                descriptions = behaviorDescriptions;
                            }
                        } else {
                            descriptions = actionDescriptions;
                        }
                    } else {
                        descriptions = styleDescriptions;
                    }
                } else {
                    descriptions = riskDescriptions;
                }
            } else {
                descriptions = privacyDescriptions;
            }
            for (int index : indexes) {
                // Each index is used directly as a position in the table. For example, indexes [0,
                // 2] over a three-entry table give its first and third texts. An index at or
                // beyond the table length throws ArrayIndexOutOfBoundsException.
                list.add(descriptions != null && descriptions.length != 0 ? descriptions[index] : "");
            }
            return list;
        }
        return null;
    }
}
