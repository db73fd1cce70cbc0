/*
 * Rejects an uploaded package by throwing an Exception whose message becomes the upload's failure
 * text. It reads the installed version file under the update base path, compares each module the
 * package shares with the installation, then compares the site field. A missing version file, or
 * an empty module map on either side, skips every check and accepts the package. As a Spring
 * component it can be among the beans RestUpload looks up by type.
 */
package com.telvirel.update.rest;

import com.telvirel.update.UpdateConfig;
import com.telvirel.update.UpdateVersion;
import com.telvirel.update.UpgradeConfig;
import com.telvirel.update.helper.IUpgradeCheck;
import com.telvirel.update.util.CommonUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultUpgradeCheck implements IUpgradeCheck {

    private static final Logger log = LoggerFactory.getLogger(DefaultUpgradeCheck.class);

    @Override
    public void check(UpgradeConfig upgradeConfig, UpdateConfig updateConfig) throws Exception {
        log.info("default check");
        File cFile = new File(CommonUtils.pathJoin(updateConfig.getUpdatePathBase(), UpdateVersion.version_file));
        if (!cFile.exists() || !cFile.isFile()) {
            return;
        }
        UpdateVersion currentVersion = new UpdateVersion(cFile);
        //升级包版本号
        UpdateVersion packageVersion = upgradeConfig.getUpdateVersion();
        if (isEmpty(currentVersion.getModules()) || isEmpty(packageVersion.getModules())) {
            return;
        }
        //检查模块
        for (Map.Entry<String, String> entry : packageVersion.getModules().entrySet()) {
            if (currentVersion.getModules().containsKey(entry.getKey())) {
                String[] ps = entry.getValue().split(",");
                String[] cs = currentVersion.getModules().get(entry.getKey()).split(",");
                // Module values are comma-separated and only the second field is compared, so
                // 'core,2.1' gives '2.1'. Any negative result aborts the upload. A value with no
                // comma throws ArrayIndexOutOfBoundsException, which also fails the upload.
                if (CommonUtils.compareSoftVersion(ps[1], cs[1]) < 0) {
                    error("系统版本高于升级包版本，无需升级");
                }
            }
        }
        log.info("check version success");
        //地区
        if (StringUtils.isBlank(currentVersion.getLocal())) {
            return;
        }
        if (!StringUtils.equals(currentVersion.getLocal(), packageVersion.getLocal())) {
            error("升级包适用现场错误");
        }
        log.info("check local success");

    }

    private void error(String error) throws Exception {
        throw new Exception(error);
    }

    private boolean isEmpty(Map map) {
        return null == map || map.isEmpty();
    }
}
