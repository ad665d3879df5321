/*
 * xUtils HTTP loader that turns a response body, or cached text, into a JSONArray.
 * load(UriRequest) sends the request and reads the stream in the current charset. It keeps the raw
 * text so that save2Cache stores exactly what was read.
 */
package com.lorvebex.sea;

import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import org.xutils.cache.DiskCacheEntity;
import org.xutils.common.util.IOUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.loader.Loader;
import org.xutils.http.request.UriRequest;

import java.io.InputStream;

import org.json.JSONArray;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class JsonArrayLoader extends Loader<JSONArray> {
    public String charset = "UTF-8";
    public String text = null;

    @Override
    public Loader<JSONArray> newInstance() {
        // Returns a loader with the default UTF-8 charset and no text, so nothing from this
        // instance carries over.
        return new JsonArrayLoader();
    }

    @Override
    public void save2Cache(UriRequest request) {
        // Stores the text from the most recent load. Before any load that text is still null.
        saveStringCache(request, text);
    }

    @Override
    public void setParams(RequestParams params) {
        if (params != null) {
            String bodyCharset = params.getCharset();
            // A missing or empty request charset leaves the default UTF-8 in place.
            if (!TextUtils.isEmpty(bodyCharset)) {
                charset = bodyCharset;
            }
        }
    }

    @Override
    public JSONArray loadFromCache(DiskCacheEntity cacheEntity) throws Throwable {
        // A missing entry or empty text yields null instead of an exception, while malformed text
        // throws from the JSONArray constructor.
        if (cacheEntity != null) {
            String json = cacheEntity.getTextContent();
            if (!TextUtils.isEmpty(json)) {
                return new JSONArray(json);
            }
        }
        return null;
    }

    public JSONArray load(InputStream in) throws Throwable {
        // The text is stored before parsing, so a body that fails to parse still stays in the
        // field.
        text = IOUtil.readStr(in, charset);
        return new JSONArray(text);
    }

    @Override
    public JSONArray load(UriRequest request) throws Throwable {
        request.sendRequest();
        return load(request.getInputStream());
    }
}
