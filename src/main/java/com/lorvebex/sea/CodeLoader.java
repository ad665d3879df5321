/*
 * An xUtils loader whose result is only the HTTP status code. load(UriRequest) sends the request
 * and returns the response code, the stream overload returns a fixed 100, and nothing is cached,
 * so loadFromCache always gives null.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;
import org.xutils.cache.DiskCacheEntity;
import org.xutils.http.loader.Loader;
import org.xutils.http.request.UriRequest;

import java.io.InputStream;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CodeLoader extends Loader<Integer> {
    @Override
    public Loader<Integer> newInstance() {
        return new CodeLoader();
    }

    public Integer load(InputStream in) throws Throwable {
        return 100;
    }

    @Override
    public Integer load(UriRequest request) throws Throwable {
        request.sendRequest();
        return request.getResponseCode();
    }

    @Override
    public void save2Cache(UriRequest request) {

    }

    @Override
    public Integer loadFromCache(DiskCacheEntity cacheEntity) {
        return null;
    }
}
