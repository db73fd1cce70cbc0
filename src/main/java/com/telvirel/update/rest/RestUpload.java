/*
 * Upload pipeline for the REST endpoints whose pre-install step runs every IUpgradeCheck bean
 * found in the Spring context. It is a lazily created process-wide singleton, so the first
 * getInstance call fixes the base directory and command and later arguments are ignored.
 */
package com.telvirel.update.rest;

import com.telvirel.update.UpdateConfig;
import com.telvirel.update.UpgradeConfig;
import com.telvirel.update.helper.IUpgradeCheck;
import com.telvirel.update.upload.BaseUpload;
import com.telvirel.update.util.ApplicationContextHolder;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestUpload extends BaseUpload {

    private static Logger _log = LoggerFactory.getLogger(RestUpload.class);

    private static RestUpload restUpload;

    public static synchronized RestUpload getInstance(String baseDir,String upgradeCommand) {
        if (restUpload == null) {
            restUpload = new RestUpload(baseDir, upgradeCommand);
        }
        return restUpload;
    }

    private RestUpload(String baseDir, String upgradeCommand) {
        super(baseDir, upgradeCommand);
    }

    @Override
    protected void upgradeCheck(UpgradeConfig upgradeConfig, UpdateConfig updateConfig) throws Exception {
        // With no registered checks there is no validation. Otherwise the first check that throws
        // stops the loop, and its exception reaches BaseUpload, which turns the message into a
        // failed upload.
        Map<String, IUpgradeCheck> checkClassMap = ApplicationContextHolder.getBeanOfType(IUpgradeCheck.class);
        if (null == checkClassMap || checkClassMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, IUpgradeCheck> entry : checkClassMap.entrySet()) {
            _log.info("check class - " + entry.getKey());
            IUpgradeCheck upgradeCheck = entry.getValue();
            upgradeCheck.check(upgradeConfig, updateConfig);
        }
    }


}
