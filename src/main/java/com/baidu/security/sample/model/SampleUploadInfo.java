/*
 * Carries one queued sample between the database and the upload code. Its fields map one-to-one
 * onto the columns of the sample_wanted_info table.
 */
package com.baidu.security.sample.model;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SampleUploadInfo {
	
	/**
	 * Mirrors the table's _id. markAsUploaded finds the row with this value, so it stays 0 on
	 * objects that were never read from the database.
	 */
	private int id;
	private String sourcePathMd5;
	/**
	 * Kept as text, like the size below, because isSampleExist compares them as strings against
	 * the file's current lastModified and length.
	 */
	private String sourceFileTimestamp;
	private String sourceFileSize;
	/**
	 * Path of the backup copy, not of the original file. The upload and the request's MD5 are both
	 * taken from this path.
	 */
	private String backupFilePath;
	private String virusList;//以 , 分割
	/**
	 * Passed through as the request's device manager flag. Only the value 1 adds a parameter to
	 * the outgoing request.
	 */
	private int deviceAdminFlag;
	/**
	 * Written to is_upload by markAsUploaded. Setting it true before that call takes the row out
	 * of the pending queue.
	 */
	private boolean upload;

	public String getSourcePathMd5() {
		return sourcePathMd5;
	}


	public String getSourceFileTimestamp() {
		return sourceFileTimestamp;
	}


	public String getSourceFileSize() {
		return sourceFileSize;
	}


	public int getDeviceAdminFlag() {
		return deviceAdminFlag;
	}


	public String getVirusList() {
		return virusList;
	}


	public String getBackupFilePath() {
		return backupFilePath;
	}


	public int getId() {
		return id;
	}

	public boolean isUpload() {
		return upload;
	}

	@Override
	public String toString() {
		return "SampleUploadInfo{" +
				"id=" + id +
				", sourcePathMd5='" + sourcePathMd5 + '\'' +
				", sourceFileTimestamp='" + sourceFileTimestamp + '\'' +
				", sourceFileSize='" + sourceFileSize + '\'' +
				", backUpFilePath='" + backupFilePath + '\'' +
				", virusList='" + virusList + '\'' +
				", deviceAdminFlag=" + deviceAdminFlag +
				", isUpload=" + upload +
				'}';
	}

	public void setSourcePathMd5(String sourcePathMd5) {
		this.sourcePathMd5 = sourcePathMd5;
	}


	public void setSourceFileTimestamp(String sourceFileTimestamp) {
		this.sourceFileTimestamp = sourceFileTimestamp;
	}


	public void setSourceFileSize(String sourceFileSize) {
		this.sourceFileSize = sourceFileSize;
	}


	public void setVirusList(String virusList) {
		this.virusList = virusList;
	}


	public void setBackupFilePath(String backupFilePath) {
		this.backupFilePath = backupFilePath;
	}


	public void setDeviceAdminFlag(int deviceAdminFlag) {
		this.deviceAdminFlag = deviceAdminFlag;
	}


	public void setId(int id) {
		this.id = id;
	}

	public void setUpload(boolean upload) {
		this.upload = upload;
	}
}
