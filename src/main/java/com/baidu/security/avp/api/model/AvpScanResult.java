/*
 * Holds one scanned item's outcome: level, two flags, threat details, path and the raw JSON reply.
 * The JSON string is the only part other methods derive data from: getMagicMd5 reads it and
 * setFilteredJson rewrites it in place, so reads after filtering see the rewritten text.
 */
package com.baidu.security.avp.api.model;

import com.baidu.security.avp.api.config.AvpConfig;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AvpScanResult implements Serializable {

    private int level;
    private boolean isStubbornVirus;
    private boolean isSampleWanted;
    /**
     * Starts empty rather than null, but setThreatInfos can replace it with null, which toString
     * guards against.
     */
    private List<AvpThreatInfo> threatInfos = new ArrayList<AvpThreatInfo>();
    private String path;
    private String jsonResult;

    public String getJsonResult() {
        return jsonResult;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Yields "" when no JSON is stored, when it fails to parse, or when the key is absent, since
     * optString defaults to the empty string.
     */
    public String getMagicMd5() {
        try {
            return null != jsonResult ? new JSONObject(jsonResult)
                    .optString("magic_md5") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getPath() {
        return path;
    }

    public List<AvpThreatInfo> getThreatInfos() {
        return threatInfos;
    }

    public boolean isSampleWanted() {
        return isSampleWanted;
    }

    public boolean isStubbornVirus() {
        return isStubbornVirus;
    }

    /**
     * Removes the ignored virus names from the JSON result and sets its rating.
     */
    public void setFilteredJson(int rating, List<String> ignorevirusName) {
        // Example: virus_name ["a","b"] with ignore list ["b"] becomes ["a"]; with both ignored
        // the key is removed. The rating is written either way. The ignore list must be non-null
        // whenever virus_name has entries, and nothing happens while no JSON is stored.
        try {
            if (null != jsonResult) {
                JSONObject jsoRtn = new JSONObject(jsonResult);

                JSONArray jsaTmp = jsoRtn.optJSONArray("virus_name");
                JSONArray jsaRet = new JSONArray();
                if (null != jsaTmp) {
                    for (int i = 0; i < jsaTmp.length(); ++i) {
                        String virusName = jsaTmp.getString(i);
                        if (!ignorevirusName.contains(virusName)) {
                            jsaRet.put(virusName);
                        }
                    }
                }

                // An empty array is not kept, so readers see the key missing rather than present
                // and empty.
                if (jsaRet.length() > 0) {
                    jsoRtn.put("virus_name", jsaRet);
                } else {
                    jsoRtn.remove("virus_name");
                }
                jsoRtn.put("rating", rating);
                // Assigned last, so a JSONException in any earlier step leaves the stored JSON
                // unchanged.
                jsonResult = jsoRtn.toString();
            }
        } catch (JSONException e) {
            if (AvpConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    public void setJsonResult(String jsonResult) {
        this.jsonResult = jsonResult;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSampleWanted(boolean sampleWanted) {
        isSampleWanted = sampleWanted;
    }

    public void setStubbornVirus(boolean stubbornVirus) {
        isStubbornVirus = stubbornVirus;
    }

    public void setThreatInfos(List<AvpThreatInfo> threatInfos) {
        this.threatInfos = threatInfos;
    }

    @Override
    public String toString() {
        return "AvpScanResult{" + "level=" + level + ", isStubbornVirus='"
                + isStubbornVirus + '\'' + ", isSampleWanted='" + isSampleWanted
                + '\'' + ", threatInfos="
                + (null != threatInfos ? threatInfos.toString() : "")
                + ", path='" + path + '\'' + ", jsonResult='" + jsonResult
                + '\'' + '}';
    }

}
