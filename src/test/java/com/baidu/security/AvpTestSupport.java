package com.baidu.security;

import android.app.Application;
import android.net.Uri;

import com.baidu.security.avp.api.AvpScanEngineFactory;
import com.baidu.security.stub.AvpCloudServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/** Starts the stand-in AVP cloud where the engine settings point, and gives the engines a fresh process. */
public final class AvpTestSupport {
    private AvpTestSupport() {
    }

    public static AvpCloudServer startCloud(Application app) throws Exception {
        Properties config = new Properties();
        try (InputStream in = app.getAssets().open("avp_config.properties")) {
            config.load(in);
        }
        AvpCloudServer cloud = new AvpCloudServer();
        cloud.start(Uri.parse(config.getProperty("domain_all")).getPort());
        return cloud;
    }

    /**
     * Robolectric gives every test a new app in the same JVM; the engines' singletons are dropped so that they
     * start as in a fresh process, and the app gets the native library folder a device always gives it.
     */
    public static void freshProcess(Application app) throws Exception {
        String[] singletons = {"com.baidu.security.engine.scan.acs.AcsEngine", "com.baidu.security.engine.bde.BdeEngine",
                "com.baidu.security.policy.SecurityManager", "com.baidu.security.engine.vuln.VulnScanEngine",
                "com.baidu.security.engine.cloud.cache.CloudCache", "com.baidu.security.engine.scan.cache.ScanCache",
                "com.baidu.security.engine.scan.cache.BdeCache", "com.baidu.security.sample.database.SampleWantedDao",
                "com.baidu.security.avp.cache.ReplayCache", "com.baidu.security.avp.cache.ThrowableCache",
                "com.lorvebex.sea.ScanController"};
        for (String name : singletons) {
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field engine = AvpScanEngineFactory.class.getDeclaredField("engine");
        engine.setAccessible(true);
        engine.set(null, null);
        app.getApplicationInfo().nativeLibraryDir = new File(app.getDataDir(), "lib/x86_64").getPath();
    }
}
