/*
 * Stand-in for the IJiaMi security SDK's app bean, which is not public: the fields its callers read and write.
 */
package com.ijm.security.bean;

import java.util.List;

public class BaseInfoAPP {
    public String appName;
    public String sha1;
    public String appPath;
    public String packageName;
    public String apkMd5;
    public int appLevel;
    public boolean isStubbornVirus;
    public boolean isDanger;
    public List<String> appPermissions;
    public List<DangerActionBean> dangerActionStores;
}
