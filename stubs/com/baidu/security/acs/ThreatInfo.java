/*
 * Stand-in for the threat record of Baidu's native ACS engine (libacs.so, which cannot be had). It runs no
 * native code: AcsNative fills it from the virus library it loaded, and the description tables below are
 * the ones the int values of a record index.
 */
package com.baidu.security.acs;

import java.util.Arrays;

public class ThreatInfo {
    /** Category numbers taken by {@link #getDescription(int)}. */
    static final int CATEGORY_RATING = 0;
    static final int CATEGORY_PRIVACY = 1;
    static final int CATEGORY_RISK = 2;
    static final int CATEGORY_STYLE = 3;
    static final int CATEGORY_ACTION = 4;
    static final int CATEGORY_BEHAVIOR = 5;

    private static final String[] RATINGS = {
            "未知", "安全", "低风险", "风险", "恶意"
    };
    private static final String[] PRIVACIES = {
            "读取联系人", "读取短信", "读取通话记录", "获取位置信息",
            "读取设备识别码", "上传已安装应用列表", "录音", "拍照或录像"
    };
    private static final String[] RISKS = {
            "恶意扣费", "隐私窃取", "远程控制", "恶意传播",
            "资费消耗", "系统破坏", "诱骗欺诈", "流氓行为"
    };
    private static final String[] STYLES = {
            "木马", "后门", "蠕虫", "间谍软件",
            "广告软件", "风险工具", "勒索软件", "提权工具"
    };
    private static final String[] ACTIONS = {
            "发送短信", "拨打电话", "联网上传数据", "静默下载",
            "静默安装应用", "激活设备管理器", "获取Root权限", "修改系统设置"
    };
    private static final String[] BEHAVIORS = {
            "开机自启动", "常驻后台", "弹出通知栏广告", "创建桌面快捷方式",
            "隐藏图标", "阻止卸载", "拦截短信", "加载动态代码"
    };

    public String name;
    public int rating;
    public int[] privacies;
    public int[] risks;
    public int[] styles;
    public int[] actions;
    public int[] behaviors;

    /**
     * The description table of a category (0 rating, 1 privacy, 2 risk, 3 style, 4 action, 5 behavior); the
     * values of the matching field index it. Null for an unknown category.
     */
    public static String[] getDescription(int category) {
        String[] table = table(category);
        return table == null ? null : table.clone();
    }

    /** Number of entries of a category's table; 0 for an unknown category. */
    static int descriptionCount(int category) {
        String[] table = table(category);
        return table == null ? 0 : table.length;
    }

    private static String[] table(int category) {
        switch (category) {
            case CATEGORY_RATING:
                return RATINGS;
            case CATEGORY_PRIVACY:
                return PRIVACIES;
            case CATEGORY_RISK:
                return RISKS;
            case CATEGORY_STYLE:
                return STYLES;
            case CATEGORY_ACTION:
                return ACTIONS;
            case CATEGORY_BEHAVIOR:
                return BEHAVIORS;
            default:
                return null;
        }
    }

    /** A copy whose arrays are not shared with this record. */
    ThreatInfo copy() {
        ThreatInfo info = new ThreatInfo();
        info.name = name;
        info.rating = rating;
        info.privacies = privacies == null ? null : privacies.clone();
        info.risks = risks == null ? null : risks.clone();
        info.styles = styles == null ? null : styles.clone();
        info.actions = actions == null ? null : actions.clone();
        info.behaviors = behaviors == null ? null : behaviors.clone();
        return info;
    }

    @Override
    public String toString() {
        return "ThreatInfo{name=" + name
                + ", rating=" + rating
                + ", privacies=" + Arrays.toString(privacies)
                + ", risks=" + Arrays.toString(risks)
                + ", styles=" + Arrays.toString(styles)
                + ", actions=" + Arrays.toString(actions)
                + ", behaviors=" + Arrays.toString(behaviors)
                + "}";
    }
}
