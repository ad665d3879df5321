/*
 * Turns an HTTP response body into a byte array by sending the request and reading its whole input
 * stream into memory. It takes no part in disk caching: the cache read returns null and nothing is
 * saved.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;
import org.xutils.cache.DiskCacheEntity;
import org.xutils.common.util.IOUtil;
import org.xutils.http.loader.Loader;
import org.xutils.http.request.UriRequest;

import java.io.InputStream;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ByteArrayLoader extends Loader<byte[] > {
    @Override
    public Loader<byte[]> newInstance() {
        // A new loader is returned on each call, so no state is shared between requests.
        return new ByteArrayLoader();
    }

    public ByteArrayLoader() {
    }

    public byte[] load(InputStream in) throws Throwable {
        return IOUtil.readBytes(in);
    }

    @Override
    public byte[] load(UriRequest request) throws Throwable {
        // The request must be sent before its input stream can be read.
        request.sendRequest();

        return load(request.getInputStream());
    }

    @Override
    public byte[] loadFromCache(DiskCacheEntity cacheEntity) throws Throwable {
        return null;
    }

    @Override
    public void save2Cache(UriRequest request) {
    }
}
