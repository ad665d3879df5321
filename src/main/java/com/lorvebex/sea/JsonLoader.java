/*
 * An xUtils HTTP loader that turns a response body or a cached text entry into a JSONObject. load
 * reads the whole stream into content, decoding it with the charset set by setParams (UTF-8 by
 * default). save2Cache then writes that same text to the disk cache, so it relies on load having
 * run first on the same instance.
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

import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class JsonLoader extends Loader<JSONObject> {


    public String charset = "UTF-8";
    public String content = null;

    @Override
    public JSONObject load(UriRequest request) throws Throwable {
        request.sendRequest();
        // The request must be sent before its input stream can be read.
        return load(request.getInputStream());
    }

    @Override
    public Loader<JSONObject> newInstance() {
        // Each request gets its own loader, so content and charset are not shared between
        // requests.
        return new JsonLoader();
    }

    @Override
    public void save2Cache(UriRequest request) {
        saveStringCache(request, content);
    }

    @Override
    public void setParams(final RequestParams params) {
        if (params != null) {
            String charset = params.getCharset();
            // An empty or missing charset in the params keeps the current value.
            if (!TextUtils.isEmpty(charset)) {
                this.charset = charset;
            }
        }
    }

    @Override
    public JSONObject loadFromCache(DiskCacheEntity cacheEntity) throws Throwable {
        // A null entry or empty cached text returns null instead of failing to parse.
        if (cacheEntity != null) {
            String json = cacheEntity.getTextContent();
            if (!TextUtils.isEmpty(json)) {
                return new JSONObject(json);
            }
        }
        return null;
    }

    public JSONObject load(InputStream in) throws Throwable {
        // content is kept as the raw text so save2Cache can store exactly what was parsed.
        content = IOUtil.readStr(in, charset);
        return new JSONObject(content);
    }
}
