/*
 * Logging helper gated by a debug switch, with a tag and message formatter.
 */
package com.baidu.security.avp.api.util;

import com.baidu.security.avp.api.config.AvpConfig;
import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AvpLog {

	/**
	 * Copied once when the class loads, so setting AvpConfig.debug afterwards does not change it.
	 */
	private static boolean debugEnabled = AvpConfig.debug;

	public static void log(String tag, String msg) {
		if (debugEnabled) {
			tag = format(tag, msg);
		}
	}

	
	private static final String format(String tag, String msg) {
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(tag).append("] ").append(msg);
		return sb.toString();
	}

}
