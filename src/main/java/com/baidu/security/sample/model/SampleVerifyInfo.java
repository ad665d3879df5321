/*
 * Describes one file for the server's wanted check. Each virus name in it becomes its own entry in
 * the verify request's JSON, and all of those entries share this file's MD5 and length.
 */
package com.baidu.security.sample.model;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SampleVerifyInfo {

	public List<String> getVirusNames() {
		return virusNames;
	}

	public String getMagicMd5() {
		return magicMd5;
	}

	public String getFileLength() {
		return fileLength;
	}

	/**
	 * Starts as an empty list, so an info object with no names set adds no entries to the request,
	 * rather than failing.
	 */
	private List<String> virusNames = new ArrayList<String>();
	private String magicMd5;
	private String fileLength;


	@Override
	public String toString() {
		return "SampleVerifyInfo{" +
				"virusNames=" + virusNames.toString() +
				", magicMd5='" + magicMd5 + '\'' +
				", fileLenth='" + fileLength + '\'' +
				'}';
	}

	public void setVirusNames(List<String> virusNames) {
		this.virusNames = virusNames;
	}

	public void setFileLength(String fileLength) {
		this.fileLength = fileLength;
	}

	public void setMagicMd5(String magicMd5) {
		this.magicMd5 = magicMd5;
	}

}
