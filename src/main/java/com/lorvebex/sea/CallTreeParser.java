/*
 * Parses a JSON document whose "callTree" value is either one method object or an array of them
 * into a flat list of NamedValue entries. Each method object needs methodName, returnType,
 * recursion and a callees array. parseMethodNode recurses into the callees and adds each node to
 * nodes before its children, so the list is in depth-first pre-order.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CallTreeParser {
    /**
     * Filled in visit order; it keeps whatever was added before a parse error.
     */
    public List<NamedValue> nodes = new ArrayList<>();

    public CallTreeParser(String s) {
        try {
            JSONObject temp = new JSONObject(s);
            // The value is read as text and its first character picks array or object handling;
            // any other start leaves nodes empty.
            if (temp.getString("callTree").startsWith("[")) {
                this.parseRootArray(temp.getJSONArray("callTree"), null);
            } else if (temp.getString("callTree").startsWith("{")) {
                this.parseMethodNode(temp.getJSONObject("callTree"), null);
            }

            return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only for a null item; a callee that lacks methodName, returnType, recursion or
     * callees throws.
     */
    public ProcessNode parseMethodNode(JSONObject item, NamedValue parent) {
        NamedValue current;
        try {
            if (item == null) {
                return null;
            } else {

                String methodName = item.getString("methodName");
                String returnType = item.getString("returnType");
                boolean recursion = item.getBoolean("recursion");
                current = new NamedValue(methodName, returnType, recursion);
                this.nodes.add(current);
                JSONArray callees = item.getJSONArray("callees");

                List children = new ArrayList();
                for (int i = 0; i < callees.length(); ++i) {
                   JSONObject callee =  callees.getJSONObject(i);
                   ProcessNode node =  parseMethodNode(callee, current);
                   children.add(node);

                }

                return new ProcessNode(null, current, children);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public void parseRootArray(JSONArray array, NamedValue parent) {
        try {
            if (null == array) {
                return;
            }

            NamedValue previous = null;
            for (int i = 0; i < array.length(); ++i) {
                JSONObject item = array.getJSONObject(i);
                previous = this.parseMethodNode(item, previous).parent;
            }

        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Throws any Throwable without a checked declaration; the RuntimeException return type only
     * lets callers write "throw sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
