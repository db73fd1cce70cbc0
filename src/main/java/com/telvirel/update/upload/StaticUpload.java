/*
 * Upload pipeline whose pre-install step is always StaticUpgradeCheck, independent of any Spring
 * beans. It is a lazily created singleton, so only the arguments of the first getInstance call
 * take effect.
 */
package com.telvirel.update.upload;

import com.telvirel.update.UpdateConfig;
import com.telvirel.update.UpgradeConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticUpload extends BaseUpload {

    private static Logger _log = LoggerFactory.getLogger(StaticUpload.class);

    private static StaticUpload staticUpload;

    public static synchronized StaticUpload getInstance(String baseDir, String upgradeCommand) {
        if (staticUpload == null) {
            staticUpload = new StaticUpload(baseDir, upgradeCommand);
        }
        return staticUpload;
    }

    private StaticUpload(String baseDir, String upgradeCommand) {
        super(baseDir, upgradeCommand);
    }

    @Override
    protected void upgradeCheck(UpgradeConfig upgradeConfig, UpdateConfig updateConfig) throws Exception {
        // A fresh check object is made per call; it holds no state between uploads.
        new StaticUpgradeCheck().check(upgradeConfig, updateConfig);
    }
}
