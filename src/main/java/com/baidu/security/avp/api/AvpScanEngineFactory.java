/*
 * Builds one shared scan-engine instance from a properties config and hands it to a listener.
 * createAVPScanEngine picks the config source (the Base64 argument, then the cached string, then
 * the assets file) and copies its keys into AvpSdkPreference and AvpConfig. It checks that an
 * engine path and an implementation class name exist, then calls createAvpEngine. That method
 * reads the static config_* fields, re-extracts native libraries when the host version code
 * changed, and loads the named class through a loader chosen by run type. The result goes to the
 * listener, and the engine is kept statically so later calls return it at once.
 */
package com.baidu.security.avp.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.security.avp.api.config.AvpConfig;
import com.baidu.security.avp.api.scheduler.AlarmScheduler;
import com.baidu.security.avp.api.util.AvpLog;
import com.baidu.security.avp.api.util.HostVersion;
import com.baidu.security.avp.api.util.NativeLibUnzipper;
import com.baidu.security.avp.api.pref.AvpSdkPreference;
import com.wangsu.muf.plugin.ModuleAnnotation;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Properties;

/**
 * <pre>
 * 获得扫描引擎SDK的指定对象类
 * 1. 通过配置文件决定是否是debug版, appKey等信息
 * 2. 通过配置文件决定加载的引擎实现类以及类加载方式(动态/静态)
 * </pre>
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AvpScanEngineFactory {

  /** 配置文件中的debug开关 */
  private static final String KEY_DEBUGABLE = "debugable";

  /** key和sec key配置 */
  private static final String KEY_APPKEY_AVSCAN = "appkey_avscan";
  private static final String KEY_SECKEY_AVSCAN = "seckey_avscan";

  /** 是否使用cec云端接口 */
  private static final String KEY_AVP_CLOUD_USE_CEC = "avp_cloudscan_use_cec";

  // 云端服务地址
  private static final String KEY_DOMAIN_ALL = "domain_all";

  // 这个是配置文件的名字
  private static final String AVP_CONFIG_FILENAME = "avp_config.properties";

  // 扫描引擎实现类的类名, 类名中包含版本类型(标准版/企业版)
  private static final String KEY_AVP_SCANENGINE_IMPL = "avp_scan_engine_impl";

  // 运行类型, 动态加载还是静态打包到应用里
  private static final String KEY_AVP_RUNTYPE = "avp_runtype";

  /**
   * Set by createAVPScanEngine from the loaded config. Preferences get a trimmed copy, but this
   * field keeps the untrimmed text.
   */
  static private String config_avp_cloud_use_cec = null; // 是否使用cec接口
  static private String config_avp_runtype = null;
  /**
   * Read by createAvpEngine as the fully qualified name passed to loadClass, so it must be set
   * before that call.
   */
  static private String config_avp_scanengine_impl = null; // 扫描引擎实现类的类名
  /**
   * Replaced on each engine creation. When the run type is neither dynamic nor static it keeps its
   * previous value, which is null on the first attempt.
   */
  static private ClassLoader classLoader = null;

  // 加载出的扫描引擎实现类
  static private Class scanEngineClazz = null;
  /**
   * Non-null only after a successful reflective construction. Once it is set, createAVPScanEngine
   * skips all config work and reports this instance.
   */
  private static IAvpScanEngine engine = null;

  private static String config_avp_sdk_vname = null; // 当前sdk版本名称
  /**
   * Stays 0, the int default, until a config supplies avp_sdk_vcode. An unparseable value sets it
   * to 1.
   */
  private static int config_avp_sdk_vcode; // 当前sdk版本号
  private static final String KEY_AVP_SDK_VNAME = "avp_sdk_vname";
  private static final String KEY_AVP_SDK_VCODE = "avp_sdk_vcode"; // 版本号, int值

  /**
   * 获取扫描引擎实例对象
   * @param context 应用上下文
   * @param avpConfigParam Base64编码的配置内容, 为空时使用缓存的配置, 缓存也为空时读取assets中的配置文件
   * @param listener 获取扫描引擎对象的监听回调
   */
  public static synchronized void createAVPScanEngine
  (Context context, String avpConfigParam, IAvpScanEngineFactoryListener listener) {

    // Start is reported on every call, including the fast path where the engine already exists.
    if (listener != null) {
      listener.onAvpSdkLoadingStart();
    }

    if (engine == null) {
      // The cache classes build their database helpers from AppContext.getContext, so it is
      // initialized here before anything else.
      com.baidu.security.core.AppContext.init(context);
      Properties config = new Properties();
      AvpSdkPreference avpSdkPreference = new AvpSdkPreference(context);

      InputStream inStream = null;
      try {
        // Precedence: a non-empty argument, then the cached config string, then the assets file.
        if (TextUtils.isEmpty(avpConfigParam)) {
          avpConfigParam = avpSdkPreference.getAvpConfigStrCache(); // 获取缓存avpConfig
        }

        if (!TextUtils.isEmpty(avpConfigParam)) {
          byte[] configBytes = Base64.decode(avpConfigParam.getBytes(), Base64.NO_WRAP);
          // Base64.decode throws IllegalArgumentException on bad input, so only a string that
          // decodes is cached. It is cached before the properties are parsed.
          avpSdkPreference.setAvpConfigStrCache(avpConfigParam); // 能解码才缓存新的avpConfig
          inStream = new ByteArrayInputStream(configBytes);
        } else {
          inStream = context.getAssets().open(AVP_CONFIG_FILENAME);
        }

        config.load(inStream); // properties 文件

      } catch (IOException | IllegalArgumentException e) {
        // Decode, asset-open and parse failures all end here. The engine stays null, so a later
        // call can try again.
        NativeLibUnzipper.printIfDebug(e);

        if (listener != null) {
          listener.onAvpSdkLoadingFail();
        }

        return;

      } finally {
        // Runs on both the success path and the early return above.
        NativeLibUnzipper.closeQuietly(inStream); // 关闭IO流
      }

      String debugable = config.getProperty(KEY_DEBUGABLE);
      // Only the exact, case-sensitive string "true" turns debug on. "TRUE", a missing key or any
      // other value turns it off.
      if (!TextUtils.isEmpty(debugable) && "true".equals(debugable)) {
        AvpConfig.debug = true;
      } else {
        AvpConfig.debug = false;
      }

      avpSdkPreference.setDegbugable(AvpConfig.debug);
      AvpLog.log("avpsdk", "AvpScanEngineFactory debug : " + debugable
              + " ; AvpFeatureConfig.DEBUG : " + AvpConfig.debug);
      AvpLog.log("avpsdk", "AvpScanEngineFactory avpConfigParam : " + avpConfigParam);

      avpSdkPreference.setAppkeyAvscan(config.getProperty(KEY_APPKEY_AVSCAN));
      avpSdkPreference.setSeckeyAvscan(config.getProperty(KEY_SECKEY_AVSCAN));

      // 未配置时使用默认地址
      String    serverDomain   = config.getProperty(KEY_DOMAIN_ALL);
      // A missing or empty domain_all falls back to AvpConfig.cloudUrl. The chosen value goes into
      // both AvpConfig.serverUrl and preferences.
      if (TextUtils.isEmpty(serverDomain)) {
        serverDomain = AvpConfig.cloudUrl;
      }

      AvpConfig.serverUrl = serverDomain;
      avpSdkPreference.setServerDomain(serverDomain);

      config_avp_cloud_use_cec = config.getProperty(KEY_AVP_CLOUD_USE_CEC);
      // Trimmed so stray spaces in the properties file don't change the stored value. A missing
      // key is stored as null.
      avpSdkPreference.setCloudInfoAlgorithm(config_avp_cloud_use_cec == null ? null : config_avp_cloud_use_cec.trim());

      // 运行类型, 动态还是静态, 决定了采用何种类加载机制
      config_avp_runtype = config.getProperty(KEY_AVP_RUNTYPE);
      avpSdkPreference.setAvpRuntype(config_avp_runtype);

      AvpLog.log("avpsdk", "AvpScanEngineFactory runType : " + avpSdkPreference.getAvpRuntype());

      // 静态运行模式下, 引擎就在应用自身的apk中, 从中解压native库
      if ("static".equals(config_avp_runtype)) {
        // In static mode the engine ships inside the app's own APK. That APK path becomes the SDK
        // path, and its native libraries are extracted into the private avpSdkDir.
        avpSdkPreference.setCurrentAvpSdkPath(context.getApplicationInfo().sourceDir);

        AvpLog.log("avpsdk", "AvpScanEngineFactory runType static, currentAvpSdkPath : "
                + avpSdkPreference.getCurrentAvpSdkPath());

        NativeLibUnzipper.unzipNativeLibs
                (avpSdkPreference.getCurrentAvpSdkPath(),
                        context.getDir("avpSdkDir", Context.MODE_PRIVATE).getAbsolutePath());
      }

      AvpLog.log("avpsdk", "AvpScanEngineFactory currentAvpSdkPath : "
              + avpSdkPreference.getCurrentAvpSdkPath());

      // Other run types rely on a path already stored in preferences. With none stored, loading
      // fails before any class loading.
      if (TextUtils.isEmpty(avpSdkPreference.getCurrentAvpSdkPath())) {
        if (listener != null) {
          listener.onAvpSdkLoadingFail();
        }
        return;
      }

      config_avp_scanengine_impl = config.getProperty(KEY_AVP_SCANENGINE_IMPL);

      // Without an implementation class name there is nothing to load, so loading fails here.
      if (TextUtils.isEmpty(config_avp_scanengine_impl)) {
        if (listener != null) {
          listener.onAvpSdkLoadingFail();
        }
        return;
      }

      // 根据实现类的类名确定版本类型
      if (config_avp_scanengine_impl.toLowerCase()
              .contains("Standard".toLowerCase())) {
        // Matching is case-insensitive and Standard is tested first, so a name containing both
        // words counts as standard. A name with neither word leaves the stored edition type
        // unchanged.
        avpSdkPreference.setAvpEditionType("standard_edition");
      } else if (config_avp_scanengine_impl.toLowerCase().contains(
              "Enterprise".toLowerCase())) {
        avpSdkPreference.setAvpEditionType("enterprise_edition");
      }

      // sdk版本名称和版本号, 版本号无法解析时记为1
      config_avp_sdk_vname = config.getProperty(KEY_AVP_SDK_VNAME);
      String  tmpSdkVcode = config.getProperty(KEY_AVP_SDK_VCODE);
      // A missing avp_sdk_vcode leaves the field at its previous value. For example, "12" gives 12
      // and "v12" gives 1.
      if (!TextUtils.isEmpty(tmpSdkVcode)) {
        try {
          config_avp_sdk_vcode = Integer.parseInt(tmpSdkVcode);
        } catch (NumberFormatException e) {
          config_avp_sdk_vcode = 1;
          NativeLibUnzipper.printIfDebug(e);
        }
      }

      // Must come after the config_* fields above are assigned, because createAvpEngine reads
      // them.
      createAvpEngine(context, listener);
    } else {
      if (listener != null) {
        listener.onAvpSdkLoadingSuccess(engine);
      }
    }
  }

  /**
   * 创建具体的AvpEngine对象，并通过回调返回结果
   * @param context 应用上下文
   * @param listener 创建引擎动作的结果回调
   */
  private static void createAvpEngine(Context context, IAvpScanEngineFactoryListener listener) {

    AvpLog.log("avpsdk", AvpScanEngineFactory.class.getName() + " createAvpEngine");

    AvpSdkPreference avpSdkPreference = new AvpSdkPreference(context);
    String currentPluginPath = avpSdkPreference.getCurrentAvpSdkPath();

    Boolean isAvpSdkInit = avpSdkPreference.getIsAvpSdkInit(); // 判断avpsdk是否初始化

    AvpLog.log("avpsdk", "createAvpEngine isAvpSdkInit : " + isAvpSdkInit
            + " , currentPluginPath : " + currentPluginPath);

    // Version name, version code and host version code are written only on this first
    // initialization. Later configs carrying new SDK version values do not overwrite them here.
    if (!isAvpSdkInit) {
      // 记录sdk版本
      avpSdkPreference.setSdkVName(config_avp_sdk_vname);
      avpSdkPreference.setSdkVCode(config_avp_sdk_vcode);

      // 设置初始化flag 为true
      avpSdkPreference.setIsAvpSdkInit(true);

      // 记录宿主应用的versionCode
      avpSdkPreference.setPluginHostVersionCode(HostVersion.getVersionCode(context));
    } else {
      AvpLog.log("avpsdk", "createAvpEngine avpsdk already , fast forward");
    }

    // 宿主应用versionCode变化(升级或覆盖安装)时, 重新解压native库
    int hostVCode = avpSdkPreference.getPluginHostVersionCode();
    AvpLog.log("avpsdk", "checkAppCoverInstall hostVCode : " + hostVCode
            + " , last hostVCode : " + HostVersion.getVersionCode(context));

    // First initialization has just stored the current host code, so this branch runs only when
    // the host version code changed since it was recorded, for example stored 10 and now 11. The
    // libraries are then re-extracted from the plugin path and the new code saved.
    if (HostVersion.getVersionCode(context) != hostVCode) {
      AvpLog.log("avpsdk", " app reinstall, versionCode change, unzip all so");

      NativeLibUnzipper.unzipNativeLibs(
              currentPluginPath, context.getDir("avpSdkDir", Context.MODE_PRIVATE).getAbsolutePath());

      // 写入新的hostVCode
      avpSdkPreference.setPluginHostVersionCode(HostVersion.getVersionCode(context));
    }

    AvpLog.log("avpsdk", "createAvpEngine config_avp_scanengine_impl : "
            + config_avp_scanengine_impl + " , currentPluginPath : " + currentPluginPath
            + " , runType : " + avpSdkPreference.getAvpRuntype());

    try {

      // Dynamic mode loads the file at currentPluginPath with DexClassLoader, using avpSdkDir as
      // the optimized-dex directory and the app's loader as parent. Static mode reuses this
      // class's own loader because the engine is packaged in the app.
      if ("dynamic".equals(avpSdkPreference.getAvpRuntype())) {
        // 创建ClassLoader
        classLoader
                = new DexClassLoader(currentPluginPath, context.getDir("avpSdkDir", Context.MODE_PRIVATE)
                .getAbsolutePath(), null, context.getClassLoader());
      } else if ("static".equals(avpSdkPreference.getAvpRuntype())) {
        classLoader= AvpScanEngineFactory.class.getClassLoader();
      }


      // 反射创建引擎对象
      scanEngineClazz = classLoader.loadClass(config_avp_scanengine_impl);
      // getConstructor finds only a public constructor taking exactly a Context. A missing
      // constructor, a throwing constructor, or a class that is not an IAvpScanEngine lands in the
      // catch below.
      Constructor cons = scanEngineClazz.getConstructor(Context.class);
      // Passing the application Context keeps the long-lived static engine from holding a
      // shorter-lived Context.
      engine = (IAvpScanEngine) cons.newInstance(context.getApplicationContext());

      // 返回扫描引擎对象
      if (listener != null) {
        // The static field is set before the callback, so a call made from inside the callback
        // takes the fast path.
        listener.onAvpSdkLoadingSuccess(engine);
      }

      // 如果引擎类型是企业版, 开启类库升级定时器
      if ("enterprise_edition".equals(avpSdkPreference.getAvpEditionType())) {
        AvpLog.log("avpsdk", "ENTERPRISE_EDITION, do acs lib update alarm !!! ");
        // Only the enterprise edition schedules the library update event, 10800000 ms (3 × 60 × 60
        // × 1000), that is three hours from now.
        AlarmScheduler.scheduleEvent
                (context, "update_local_scan_library",
                        System.currentTimeMillis() + 10800000L);
      }
    } catch (Exception e) {
      // Class-loading and reflection failures are reported through the listener's fail callback.
      NativeLibUnzipper.printIfDebug(e);

      if (listener != null) {
        listener.onAvpSdkLoadingFail();
      }
    }
  }
}
