/*
 * Reads update paths and version state from the filesystem for the controller and the checks. At
 * startup it loads UpdateConfig from the configured base path. Later calls read the help file for
 * the staged package version, load that package's UpgradeConfig from its version-named directory,
 * parse the installed version file, and test for the updating marker file. No state is kept beyond
 * the loaded config.
 */
package com.telvirel.update.helper;

import com.telvirel.update.UpdateConfig;
import com.telvirel.update.UpdateVersion;
import com.telvirel.update.UpgradeConfig;
import com.telvirel.update.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 系统升级工具类
 *
 */
@Service
public class SystemUpdateHelper {

    private static Logger _log = LoggerFactory.getLogger(SystemUpdateHelper.class);

    /**
     * Base directory passed to UpdateConfig.load; it is an empty string when the property is
     * absent.
     */
    @Value("${tf.update.path:}")
    private String baseDir;

    private UpdateConfig updateConfig;

    @PostConstruct
    private void init() {
        updateConfig = UpdateConfig.load(baseDir);
    }

    /**
     * 获取升级配置信息
     *
     * @return
     */
    public UpdateConfig getUpdateConfig() {
        return updateConfig;
    }

    /**
     * 获取升级包配置信息
     * @return
     */
    public UpgradeConfig getUpgradeConfig() throws Exception {

        String version = this.getUpgradeVersion();
        String fromBase = CommonUtils.pathJoin(updateConfig.getUpdatePathPackage(), version);
        // This path mirrors the upload's extraction target: package directory, then version, then
        // config file. It fails through getUpgradeVersion when no upload has written the help
        // file.
        return UpgradeConfig.load(fromBase + "/" + UpgradeConfig.UPGRADE_CONFIG_FILE, updateConfig);

    }
    /**
     * 获取升级包版本号
     *
     * @return
     */
    public String getUpgradeVersion() throws Exception{
        File f = new File(updateConfig.getUpdateHelpFile());
        if (f.exists() && !f.isDirectory()) {
            try {
                // Returned untrimmed, so it matches exactly what the controller's logHelp wrote.
                return FileUtils.readFileToString(f, "utf-8");
            } catch (IOException e) {
                throw new Exception("读取文件错误");
            }
        } else {
            throw new Exception("升级文件不存在");
        }
    }

    /**
     * 获取系统版本信息
     *
     * @return
     */
    public Map<String, UpdateVersion> getSoftVersion() throws Exception {
        File cFile = new File(CommonUtils.pathJoin(updateConfig.getUpdatePathBase(), UpdateVersion.version_file));
        // Unlike DefaultUpgradeCheck, this read of the installed version file has no existence
        // test before it.
        UpdateVersion currentVersion = new UpdateVersion(cFile);

        UpdateVersion packageVersion = null;
        File f = new File(updateConfig.getUpdateHelpFile());
        // packageVersion stays null until an upload has written the help file, so callers receive
        // a null map entry in that case.
        if (f.exists() && f.isFile()) {
            packageVersion = getUpgradeConfig().getUpdateVersion();
        }

        Map<String, UpdateVersion> result = new HashMap<>();
        result.put("currentVersion", currentVersion);
        result.put("packageVersion", packageVersion);

        return result;
    }

    /**
     * 是否正在升级
     *
     * @return
     */
    public boolean updating() {
        File f = new File(updateConfig.getUpdatingFile());
        // Only the marker file's existence matters and its content is never read; a directory with
        // that name counts as not updating.
        if (f.exists() && !f.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }
}
