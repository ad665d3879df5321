/*
 * Static helpers that read device and environment values for reports, most of them returning
 * strings: CPU load sampled twice from /proc/stat, battery level, memory, network type, ABI, IP
 * address, device id and IMEI. It also has yes/no checks for root, emulator and mock location.
 * Each method reads system services, Build fields or /proc files by itself, and the only fields
 * the methods write are cpuUsage, the last CPU figure, and deviceId, the cached cloud id. Most
 * methods catch failures and return a fallback value instead of throwing.
 */
package com.lorvebex.sea;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ijm.drisk.NativeTool;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class DeviceInfo {
    public static String reservedInfo = null;
    public static String reservedText = "";
    public static String reservedLabel = "";
    // 最后一次计算出的cpu占用
    public static String cpuUsage = "";

    /**
     * Samples /proc/stat twice and returns the busy share between the two samples as a
     * whole-number percent string, which is also stored in cpuUsage. Example: totals of 1000 then
     * 1200 and idle of 400 then 480 give busy times of 600 then 720, so (720-600)/(1200-1000) =
     * 0.6, reported as "60".
     */
    public static String getCpuUsage() {
        // 记录计算结果
        double cpu_result_array[] = { 0, 0 };

        // cpu total and cpu idle info in two sampling
        long cpu_total_value[] = { 0, 0 };
        long cpu_idle_value[] = { 0, 0 };

        // Matches only numbers that follow a space, so the digit in a per-core label such as cpu0
        // is not counted.
        Pattern p = Pattern.compile(" [0-9]+");
        // 第一次读取时统计到的cpu行数，第二次最多读取同样多的行
        int firstLineCount = 0;
        for (int run_cnt = 0; run_cnt < 2; ++run_cnt) {
            cpu_result_array[run_cnt] = 0;
            cpu_total_value[run_cnt] = 0;
            cpu_idle_value[run_cnt] = 0;
            // 查找CPU信息 :
            BufferedReader reader = null;

            int lineCount = 0;
            try {
                FileReader fr = new FileReader("/proc/stat");
                reader = new BufferedReader(fr, 8192);
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // The first pass reads every line. The second pass stops once it has seen as
                    // many cpu lines as the first, which works because the cpu lines come first in
                    // /proc/stat.
                    if (run_cnt == 0 || lineCount < firstLineCount) {
                        // Sums both the aggregate cpu line and the per-core lines, so each core's
                        // time is counted twice; the busy ratio stays the same.
                        if (line.toLowerCase().startsWith("cpu")) {
                            ++lineCount;
                            Matcher m = p.matcher(line);
                            // 把所有数字取出来
                            int ii = 0;
                            while (m.find()) {
                                // 统计。
                                try {
                                    long value = Long.parseLong(m.group(0).trim());
                                    cpu_total_value[run_cnt] += value;
                                    // The fourth number on a cpu line is the idle time.
                                    if (ii == 3){
                                        cpu_idle_value[run_cnt] += value;
                                    }
                                    ++ii;
                                } catch (NumberFormatException e) { e.printStackTrace();}
                            }
                        }
                    }
                    else {
                        break;
                    }
                    // In the first pass it sleeps 50 ms after every line, including non-cpu lines,
                    // so the gap between the two samples grows with the file's length.
                    // firstLineCount ends up as the number of cpu lines.
                    if (run_cnt == 0){ try {Thread.sleep(50); } catch (InterruptedException e) {} firstLineCount = lineCount; }
                }


            } catch (IOException e) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {}
                }
            }
        }

        // Zero totals, such as from an unreadable file, or two identical samples give -1, which
        // the clamp below turns into 10.
        if (cpu_total_value[0] <= 0 || cpu_total_value[1] <= 0 || cpu_total_value[0] == cpu_total_value[1]) {
            cpu_result_array[1] = -1;
        }
        else
            cpu_result_array[1] = ((cpu_total_value[1] - cpu_idle_value[1]) - (cpu_total_value[0] - cpu_idle_value[0])) * 1.0 / (cpu_total_value[1] - cpu_total_value[0]);

        cpu_result_array[1] *= 100;

        // 避免计算结果不准确
        if (cpu_result_array[1] < 1 ) {
            cpu_result_array[1] = 10;
        } else if (cpu_result_array[1] >= 100) {
            cpu_result_array[1] = 90;
        }
        cpuUsage = String.format("%.0f", cpu_result_array[1]);
        return cpuUsage;
    }

    /**
     * Reads the sticky battery-changed broadcast by registering a null receiver and returns level
     * as a percent of scale. For example, level 45 with scale 100 gives "45". A zero scale or any
     * exception gives "0".
     */
    public static String getBatteryLevel(Context context) {
        int batteryPercentage = 0;
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, filter);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            if (scale == 0) {
                return "0";
            }
            batteryPercentage = (level * 100) / scale;
        } catch (Exception e) {
            batteryPercentage = 0;
        }
        return String.valueOf(batteryPercentage);
    }
    /**
     * Below Android M, permissions are granted at install time, so it returns true without
     * checking.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true when the device release is numerically below str, comparing the dot-separated
     * parts in order; equal strings give false. Example: str "9.1" against release "9" ties on the
     * first part, then the extra 1 in str gives true, while "10" against "10.0.1" gives false. A
     * non-numeric part makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static boolean isOsVersionBelow(String str)
    {
        String str2 = Build.VERSION.RELEASE;

        int i = 0;
        if (str.equals(str2))
            i = 0;
        else
        {
            String[] str1 = str.split("\\.");
            String[] str2_os = str2.split("\\.");
            int length_min = Math.min(str1.length, str2_os.length);
            int j=0;
            for (j = 0; j < length_min; j++) {
                // A positive i means str is larger at the first part that differs.
                i = Integer.parseInt(str1[j]) - Integer.parseInt(str2_os[j]);
                if (i != 0)
                    break;
            }
            // On a tie over the shared parts, j starts at the shorter length. A nonzero extra part
            // in str means below; a nonzero extra part in the release, or all-zero extras, means
            // not below.
            if (i == 0){
                for (j = j; j < str1.length; j++) {
                    if (Integer.parseInt(str1[j]) > 0)
                        return true;
                }
                for (j = j; j < str2_os.length; j++) {
                    if (Integer.parseInt(str2_os[j]) > 0)
                        return false;
                }
                return false;
            }
            else if (i > 0)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Returns the primary ABI: SUPPORTED_ABIS[0] from Lollipop on, otherwise CPU_ABI. It falls
     * back to CPU_ABI2 when that value is empty or "none", and finally to the literal "none".
     */
    public static  String getCpuAbi() {
        String cpuAbi = Build.CPU_ABI;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        {
            String[] SupportedABIS= Build.SUPPORTED_ABIS;
            if (SupportedABIS!=null&&SupportedABIS.length>0)
            {
                cpuAbi=SupportedABIS[0];
            }
        }
        if (TextUtils.isEmpty(cpuAbi)|| "none".equals(cpuAbi)) {
            cpuAbi= Build.CPU_ABI2;
            if (TextUtils.isEmpty(cpuAbi)) {
                cpuAbi = "none";
            }
        }

        return cpuAbi;
    }
    /**
     * Pairs each label with the numeric state that getNetworkType switches on; the CDMA constant
     * labels every 2G subtype, not only CDMA ones.
     */
    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static enum  NetworkType{
        WIFI("wifi",1),
        CDMA("2G",2),
        UMTS("3G",3),
        LTE("4G",4),
        UNKOWN("当前网络未连接上",5);

        private int state;
        private String type;

        NetworkType(String type, int state){
            this.state=state;
            this.type=type;
        }
    }
    /**
     * Classifies the active network in two steps: the connection type and mobile subtype pick a
     * state code, then the code picks the label. No active network, a type other than WiFi or
     * mobile, or an exception all give the unknown label.
     */
    public static String getNetworkType(Context context){
        int state=NetworkType.UNKOWN.state;
        String type=NetworkType.UNKOWN.type;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            if (activeNetwork == null) {
                state = NetworkType.UNKOWN.state;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                // wifi网络
                state = NetworkType.WIFI.state;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // 手机网络
                switch (activeNetwork.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        state = NetworkType.CDMA.state;
                        break;


                    case TelephonyManager.NETWORK_TYPE_EVDO_A: // 电信的3G
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        state = NetworkType.UMTS.state;
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        state = NetworkType.LTE.state;
                        break;
                    // Subtypes not listed above, including newer ones, are reported as 4G.
                    default:
                        state = NetworkType.LTE.state;
                }
            }
        } catch (Exception e) {
        }

        switch (state){
            case 1:
                type=NetworkType.WIFI.type;
                break;
            case 2:
                type=NetworkType.CDMA.type;
                break;
            case 3:
                type=NetworkType.UMTS.type;
                break;
            case 4:
                type=NetworkType.LTE.type;
                break;
            case 5:
                type=NetworkType.UNKOWN.type;
                break;
            default:
                type=NetworkType.UNKOWN.type;
                break;
        }
        return type;

    }




    /**
     * The cache is filled only from a non-empty cloud id. The SdkDeviceIdStore fallback is
     * returned without being stored here, so it is fetched again on each call.
     */
    public static String deviceId;
    /**
     * 获取设备id，优先使用阿里云id并缓存
     */
    public static String getDeviceId(Context context) {
        if (!TextUtils.isEmpty(deviceId)){
            return deviceId;
        }
        //获取阿里云id
        String aliDeviceID= WxgzHelper.getInstance().getAliDeviceID();
        boolean empty=aliDeviceID.isEmpty();
        if (!empty){
            deviceId=aliDeviceID;
            return deviceId;
        }
        return SdkDeviceIdStore.getSdkDeviceId(context);
    }

    /**
     * 获取ip地址
     */
    public static InetAddress getLocalIpAddress() {
        // Scans the interfaces in enumeration order and returns the first non-loopback address
        // whose text has no colon, which skips IPv6. Returns null when none is found or the
        // interfaces cannot be listed.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress.getHostAddress().indexOf(":")==-1)) {
                        return inetAddress;
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }
    /**
     * 获取内存大小
     */
    public static String getTotalMemory(){
        // Reads the first line of /proc/meminfo and returns a byte count. For "MemTotal:  3825000
        // kB" the split gives 3825000, which is multiplied by 1024. Without whitespace the
        // stripped digits are used as they are, and a read failure returns "1".
        String str1 = "/proc/meminfo";// 系统内存信息文件
        String str2;
        long memory_size=1;
        try {
            FileReader localFileReader = new FileReader(str1);
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
            str2 = localBufferedReader.readLine();
            String[] arrayOfString = str2.split("\\s+");
            if (arrayOfString.length > 1){
                // The 1024L makes the multiplication long, so large kB values do not overflow int.
                memory_size = Integer.valueOf(arrayOfString[1]).intValue() * 1024L;
            }
            else {
                String strMemory = str2.replace("kB", "").replace("MemTotal:", "").trim();
                memory_size = Integer.valueOf(strMemory).intValue();
            }
            localBufferedReader.close();
        }
        catch (IOException e){
            memory_size=1;
        }

        return "" + memory_size;
    }
    /**
     * 获取手机可用内存的百分比
     * @param context
     * @return
     */
    public static String getMemoryUsagePercent(Context context) {
        // Example: availMem of 1.5 GB over totalMem of 4 GB is 37.5, which the "#0" pattern rounds
        // to "38". Any exception leaves the result null.
        String usedPercent=null;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);
            //获取总内存
            double totalMem;
            // 低版本不支持totalMem，需要解析/proc/meminfo
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                totalMem = Double.parseDouble(getTotalMemory());
            } else {
                totalMem = info.totalMem;
            }

            double availableMem = info.availMem;
            // 可用内存（availableMem）/总内存（totalMem）
            double percent = (availableMem / (totalMem))*100;
            DecimalFormat decimalFormat = new DecimalFormat("#0");
            usedPercent=decimalFormat.format(percent);
        } catch (Exception e) {
        }
        return usedPercent;
    }


    /**
     * 获取IMEI码
     * @param context
     * @return
     */
    public static String getImei(Context context)
    {
        // Stays empty when READ_PHONE_STATE is missing, the telephony service is absent, or the
        // call throws.
        String srcInfo = "";
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE))
        {
            try
            {
                TelephonyManager localOb = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (null != localOb)
                {
                    srcInfo = localOb.getDeviceId();
                }

            }
            catch (Exception localException)
            {
            }
        }
        return srcInfo;
    }

    /**
     * A nonzero result from NativeTool.isRoot() returns true at once. Otherwise it runs which su
     * and treats any output line as root. The child process is destroyed on every path, and any
     * Throwable, such as which not being found, counts as not rooted.
     */
    public static boolean isRooted() {
        //通过native方法进行判断
        if (NativeTool.isRoot() == 0){
            Process process = null;
            try {
                //java去尝试执行linux的which指令去寻找su命令的位置，如果找到表示设备已经root
                process = Runtime.getRuntime().exec(new String[]{"which", "su"});
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                if (in.readLine() != null) {
                    SafeUtils.destroyProcess(process);
                    return true;
                } else {
                    //说明没有root
                    SafeUtils.destroyProcess(process);
                    return false;
                }
            } catch (Throwable t) {
                //说明没有root
                SafeUtils.destroyProcess(process);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true for a placeholder serial before Android O, or for any Build or operator-name
     * marker. Only when none of these match and the WiFi scan holds exactly one result does the
     * CPU decide: an x86 ABI or the presence of /system/lib/libhoudini.so.
     */
    public static boolean isEmulator(Context context) {
        // 依据 Build 信息判断
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if ("unknown".equalsIgnoreCase(Build.SERIAL) || "android".equalsIgnoreCase(Build.SERIAL)) {
                return true;
            }
        }

        List<ScanResult> scanResults = null;
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            scanResults = wm.getScanResults();
        } catch (Exception e) { }
        // A failed scan leaves the list null, which counts as not having exactly one result.
        boolean scan_result = (scanResults!=null && scanResults.size() == 1);

        boolean isEmulator = false;
        if (    Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT)
                || ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName().toLowerCase().equals("android")){
            isEmulator = true;
        }

        // Build 信息未命中时，wifi扫描结果只有一个再依据cpu架构判断
        if(!isEmulator && scan_result == true){
            String cpu="";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cpu=Build.SUPPORTED_ABIS[0];
                for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {
                    // Logs every supported ABI; only the first one is tested.
                    DebugLog.log("Hello", "cpu:" + Build.SUPPORTED_ABIS[i]);
                }
            }else{
                cpu=Build.CPU_ABI;
            }
            boolean cpu_result = false;
            cpu_result = cpu.contains("x86") || cpu.contains("X86");
            cpu_result = cpu_result || (new File("/system/lib/libhoudini.so").exists());
            isEmulator = cpu_result;
        }
        DebugLog.log("Nihao", "isEmulator:" + isEmulator);
        return isEmulator;
    }

    /**
     * From Android M on, addTestProvider throws SecurityException unless this app is the selected
     * mock location app, so reaching the return means it can inject locations. Older versions read
     * the ALLOW_MOCK_LOCATION setting instead. Runtime exceptions other than SecurityException are
     * not caught.
     */
    public static boolean isMockLocationEnabled(Context context){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // 获取gps位置提供者的信息
                LocationProvider mockProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
                if (mockProvider != null) {
                    // 按gps位置提供者的参数添加测试提供者
                    locationManager.addTestProvider(
                            mockProvider.getName(),
                            mockProvider.requiresNetwork(),
                            mockProvider.requiresSatellite(),
                            mockProvider.requiresCell(),
                            mockProvider.hasMonetaryCost(),
                            mockProvider.supportsAltitude(),
                            mockProvider.supportsSpeed(),
                            mockProvider.supportsBearing(),
                            mockProvider.getPowerRequirement(),
                            mockProvider.getAccuracy());
                } else {
                    // 使用默认参数添加测试提供者
                    locationManager.addTestProvider(
                            LocationManager.GPS_PROVIDER,
                            true,
                            true,
                            false,
                            false,
                            true,
                            true,
                            true,
                            Criteria.POWER_HIGH,
                            Criteria.ACCURACY_FINE);
                }

                // 启动模拟位置提供者
                locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);

                // 设置模拟位置提供者的状态为可用
                locationManager.setTestProviderStatus(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());

                // 能添加即说明本应用可模拟位置；移除测试提供者，真实的 GPS 定位不被覆盖，下次检测也能再添加
                locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
                return true;
            } catch (SecurityException e) {
            }

        }else {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0;
        }
        // Reached only after a SecurityException on Android M or later.
        return false;
    }

}
