/*
 * Runs the sample pipeline in three steps. markUpload backs up a flagged file and records it in
 * SampleWantedDao, skipping files already recorded. uploadSamples later sends every pending record
 * and marks the ones that succeed. verifySamples asks the server which file MD5s it wants. Each
 * network call sets a traffic tag first and clears it in a finally block.
 */
package com.baidu.security.sample.upload;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.baidu.security.core.AppContext;
import com.baidu.security.net.TrafficTagHelper;
import com.baidu.security.sample.database.SampleWantedDao;
import com.baidu.security.sample.config.SampleConfig;
import com.baidu.security.sample.model.SampleUploadInfo;
import com.baidu.security.sample.model.SampleVerifyInfo;
import com.baidu.security.sample.request.SampleUploadRequest;
import com.baidu.security.sample.request.SampleVerifyRequest;
import com.baidu.security.sample.request.SampleWantedClient;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SampleUploadManager {

    /**
     * These fields are overwritten on every call, so one manager should not run calls on several
     * threads at once.
     */
    private SampleVerifyRequest verifyRequest;
    private SampleWantedClient client;
    private SampleUploadRequest uploadRequest;

    /**
     * Returns null for null input. It returns an empty list when an I/O, network or interruption
     * error occurs, and otherwise returns the MD5s the server confirmed.
     */
    public List<String> verifySamples(List<SampleVerifyInfo> verifyInfos,int deviceManagerFlag) {
        List<String> results = new ArrayList<String>();
        if (verifyInfos == null) {
            return null;
        }

        try {
            TrafficTagHelper.setTrafficTag(131073);
            verifyRequest = new SampleVerifyRequest(verifyInfos,deviceManagerFlag);
            client = new SampleWantedClient();
            results = client.verifySamples(verifyRequest);
        } catch (InterruptedException e) {
            FileUtils.logException(e);
            // Sets the interrupt flag again after logging, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            FileUtils.logException(e);
        } catch (NetworkErrorException e) {
            FileUtils.logException(e);
        }finally{
            TrafficTagHelper.clearTrafficTag();
        }
        return results;
    }

    public void uploadSamples() {
        try {
            TrafficTagHelper.setTrafficTag(131074);

            SampleWantedDao dao = SampleWantedDao.getInstance();
            List<SampleUploadInfo> pendingSamples = dao.getPendingUploads();
            Logger.logInfo(SampleConfig.sdkName,"uploadSample samples : " + pendingSamples.size());
            // A record is skipped while the network is down, and a failed upload leaves is_upload
            // at 0, so the next uploadSamples call tries it again.
            for (SampleUploadInfo uploadItem : pendingSamples) {
                if (!NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
                    continue;
                }
                // Reverses the join done in markUpload: "A,B" becomes ["A","B"].
                String[] virusNameArray = uploadItem.getVirusList().split(",");
                List<String> virusList = new ArrayList<String>();
                for (String virusName : virusNameArray) {
                    virusList.add(virusName);
                }
                Logger.logInfo(SampleConfig.sdkName,"uploadSample item virusName : " + virusList.toString() + " ; " + uploadItem.toString());

                client = new SampleWantedClient();
                // Both the request and the upload use the backup path, because the original file
                // may have changed or been removed since it was queued.
                uploadRequest = new SampleUploadRequest(uploadItem.getBackupFilePath(), virusList,uploadItem.getDeviceAdminFlag());
                boolean isSuccess = client.uploadSample(uploadRequest, uploadItem.getBackupFilePath());
                Logger.logInfo(SampleConfig.sdkName,"uploadSample isSuccess " + isSuccess + " ; uploadItem " + uploadItem.toString());
                if (isSuccess) {
                    // The flag has to be set before markAsUploaded, because that call writes
                    // isUpload() into the state column.
                    uploadItem.setUpload(true);
                    dao.markAsUploaded(uploadItem);
                }
            }
        } finally {
            TrafficTagHelper.clearTrafficTag();
        }
    }

    public void markUpload(String filePath, List<String> virusNameList,int deviceManagerFlag) {
        SampleUploadInfo sampleUploadInfo;
        boolean isExist = false;
        // Files that no longer exist are ignored without being recorded.
        if (!new File(filePath).exists()) {
            Logger.logInfo(SampleConfig.sdkName,"markupload file :   " + filePath + " not exist ");
            return;
        }

        // The duplicate check uses the same path MD5, time and size that are stored below, so a
        // file that has not changed is queued only once.
        isExist = SampleWantedDao.getInstance().isSampleExist(filePath);
        Logger.logInfo(SampleConfig.sdkName,"markUpload item isExist : " + isExist);
        if (!isExist) {
            String backupFilePath = FileUtils.backupFile(filePath);
            // A row is written only when the backup produced a non-empty path, because uploads
            // read from that copy.
            if (!TextUtils.isEmpty(backupFilePath)) {
                sampleUploadInfo = new SampleUploadInfo();
                sampleUploadInfo.setSourcePathMd5(Md5Utils.md5String(filePath));
                // Size and time come from the original file, not the backup, so they match what
                // isSampleExist compares later.
                sampleUploadInfo.setSourceFileSize(new File(filePath).length() + "");
                sampleUploadInfo.setSourceFileTimestamp(new File(filePath).lastModified() + "");
                sampleUploadInfo.setBackupFilePath(backupFilePath);

                StringBuilder virusListBuilder = new StringBuilder();
                for (String virusName : virusNameList) {
                    virusListBuilder.append(virusName + ",");
                }
                // Removes the trailing comma, so ["A","B"] is stored as "A,B". An empty name list
                // leaves an empty builder, and deleteCharAt(-1) then throws.
                sampleUploadInfo.setVirusList(virusListBuilder.deleteCharAt(virusListBuilder.length() - 1).toString());
                sampleUploadInfo.setDeviceAdminFlag(deviceManagerFlag);
                Logger.logInfo(SampleConfig.sdkName,"insertSampleUploadInfo mSampleUploadInfo : " + sampleUploadInfo.toString());
                boolean result = SampleWantedDao.getInstance().insertSample(sampleUploadInfo);
                Logger.logInfo(SampleConfig.sdkName,"insertSampleUploadInfo result : " + result);
            }
        }

    }
}
