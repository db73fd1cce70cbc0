/*
 * Serves the update REST endpoints under tfupdate. The upload endpoint stores a package zip and
 * checks its MD5. It then extracts only the config entry to a temp directory and validates the
 * resulting UpgradeConfig, extracts the whole package into a directory named after that version,
 * and runs every IUpgradeCheck bean. Finally it writes the version to the help file. The upgrade
 * endpoint refuses while the updating marker file exists, runs the configured command, and reports
 * the version read back from that help file. The help file is the link between the two endpoints,
 * so upgrade can only report a version after an upload has succeeded.
 */
package com.telvirel.update;

import com.telviRel.framework.vo.ReturnMsg;
import com.telvirel.update.helper.IUpgradeCheck;
import com.telvirel.update.helper.SystemUpdateHelper;
import com.telvirel.update.util.ApplicationContextHolder;
import com.telvirel.update.util.CmdUtil;
import com.telvirel.update.util.CommonUtils;
import com.telvirel.update.util.Zip4jUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.DigestUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("tfupdate")
public class SystemUpdateController {

    private static Logger _log = LoggerFactory.getLogger(SystemUpdateController.class);

    /**
     * Shell command launched by the upgrade endpoint; it is an empty string when the property is
     * unset.
     */
    @Value("${tf.update.command:}")
    private String upgradeCommand;

    public static void main(String[] args) throws IOException {
    }

    /**
     * Paths shared by every endpoint. This stays null until init runs, so the handlers rely on the
     * bean being fully constructed.
     */
    private UpdateConfig updateConfig = null;

    @Resource
    private SystemUpdateHelper systemUpdateHelper;

    @PostConstruct
    private void init() {
        // Reuses the helper's loaded config object instead of loading a second copy, so both
        // classes resolve the same directories and files.
        updateConfig = systemUpdateHelper.getUpdateConfig();
    }

    /**
     * 获取系统版本信息
     * <p>
     * => modules 子模块版本号
     * => local 适用现场
     *
     * @return
     */
    @RequestMapping("/upgrade/version")
    public ReturnMsg version() {
        try {
            // Returns the helper's map holding currentVersion and packageVersion. Any read or
            // parse failure comes back as a failure message rather than an HTTP error.
            return ReturnMsg.consSuccess(systemUpdateHelper.getSoftVersion(), "获取升级包版本");
        } catch (Exception e) {
            return ReturnMsg.consFail(e.getMessage());
        }
    }

    /**
     * 升级检查
     * <p>
     * Map<String, IUpgradeCheck> checkClassMap
     * keys-----------------------------value
     * class name                      check class
     * <p>
     * for (...) {
     * check class.check()
     * }
     *
     * @param upgradeConfig
     * @param updateConfig
     * @throws Exception
     */
    private void upgradeCheck(UpgradeConfig upgradeConfig, UpdateConfig updateConfig) throws Exception {
        // Collects every bean implementing IUpgradeCheck, keyed by bean name, so a new check only
        // has to be registered as a bean.
        Map<String, IUpgradeCheck> checkClassMap = ApplicationContextHolder.getBeanOfType(IUpgradeCheck.class);
        // With no registered checks, the package passes without any checking.
        if (checkClassMap == null || checkClassMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, IUpgradeCheck> entry : checkClassMap.entrySet()) {
            _log.info("check class - " + entry.getKey());
            IUpgradeCheck upgradeCheck = entry.getValue();
            // A check rejects a package by throwing. The first exception ends the loop and
            // propagates to upload, which returns its message.
            upgradeCheck.check(upgradeConfig, updateConfig);

        }
    }


    /**
     * 开始升级
     *
     * @return
     */
    @PostMapping("/upgrade")
    public ReturnMsg upgrade() {
        // The updating marker file stops a second launch while one is already in progress.
        if (systemUpdateHelper.updating()) {
            return ReturnMsg.consFail("升级服务运行中, 不允许重复运行");
        }
        try {
            // The version is read only after the command has been started, from the help file
            // written by a successful upload. If that file is missing, the command has already run
            // but the response still reports failure.
            CmdUtil.run(upgradeCommand);
            String version = systemUpdateHelper.getUpgradeVersion();
            _log.info("tf/upgrade 升级服务已启动，version = " + version);
            return ReturnMsg.consSuccess(version, "升级服务已启动, 版本号" + version);
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }
    }

    /**
     * 上传文件并验证
     *
     * @param file
     * @param md5
     * @return
     */
    @PostMapping("/upload")
    public ReturnMsg upload(@RequestParam("file") MultipartFile file,
                            @RequestParam(value = "md5", required = false, defaultValue = "") String md5) {
        // getName drops any directory part sent by the client, so the stored file lands directly
        // in the origin package directory.
        String originalFileName = FilenameUtils.getName(file.getOriginalFilename());

        /**
         * 上传文件
         */
        File zipFile = null;
        try {
            zipFile = new File(CommonUtils.pathJoin(updateConfig.getUpdatePathPackageOrigin(), originalFileName));
            // A previous upload with the same name is deleted first, so the new content replaces
            // it.
            if (zipFile.exists() && !zipFile.isDirectory()) {
                zipFile.delete();
            }

            zipFile.createNewFile();
            file.transferTo(zipFile);
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }


        /**
         * 验证MD5
         */
        try {
            String inMd5 = "";
            // An explicit md5 parameter takes precedence; otherwise the digest is taken from the
            // file name.
            if (StringUtils.isNotBlank(md5)) {
                inMd5 = md5;
            } else if (originalFileName.indexOf("-d-") != -1) {
                // Example: pkg-d-abc123.zip yields abc123, the text between the last -d- and the
                // last dot. A name whose last dot comes before -d- throws here and is reported by
                // the catch below.
                inMd5 = originalFileName.substring(originalFileName.lastIndexOf("-d-") + 3, originalFileName.lastIndexOf("."));
            }

            // When neither source supplies a digest, the integrity check is skipped.
            if (StringUtils.isNotBlank(inMd5)) {
                _log.info("inMd5=" + inMd5);
                String fileMd5;
                try (FileInputStream zipIn = new FileInputStream(zipFile)) {
                    fileMd5 = DigestUtils.md5DigestAsHex(zipIn);
                }
                _log.info("fileMd5=" + fileMd5);
                // The comparison is case-sensitive, and md5DigestAsHex produces lowercase hex, so
                // an uppercase digest is rejected.
                if (!StringUtils.equals(inMd5, fileMd5)) {
                    _log.error("升级包MD5值异常");
                    return ReturnMsg.consFail("升级包MD5值异常");
                }
            }

        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }


        /**
         * 加载升级包配置文件，验证升级包合法性
         */
        UpgradeConfig upgradeConfig = null;
        try{
            // Only the config entry is extracted at this point, into the temp directory, so the
            // package can be rejected before a full extraction.
            Zip4jUtil.unzip(UpgradeConfig.UPGRADE_CONFIG_FILE, zipFile, updateConfig.getUpdatePathPackageTemp(), "ZIP_PASSWORD_PLACEHOLDER");
            upgradeConfig = UpgradeConfig.load(CommonUtils.pathJoin(updateConfig.getUpdatePathPackageTemp(),UpgradeConfig.UPGRADE_CONFIG_FILE),updateConfig);
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }

        // Either a null load result or a failed valid() check rejects the package.
        if(upgradeConfig == null || !upgradeConfig.valid()) {
            _log.error("配置文件错误");
            return ReturnMsg.consFail("配置文件错误");
        }


        /**
         * 升级包解压
         */
        try{
            // The target directory is named after the version in the package's own config, which
            // is the same path SystemUpdateHelper.getUpgradeConfig later reads back.
            Zip4jUtil.unzip(zipFile, CommonUtils.pathJoin(updateConfig.getUpdatePathPackage(), upgradeConfig.getVersion()), "ZIP_PASSWORD_PLACEHOLDER");
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }


        /**
         *  升级检查
         */
        try {
            // Checks run after full extraction. If one rejects the package, the extracted files
            // remain, but the help file keeps its previous version.
            upgradeCheck(upgradeConfig, updateConfig);
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }


        /**
         * 更新升级记录文件
         */
        try {
            // Written last, so the help file names a new version only after every earlier step has
            // succeeded.
            logHelp(upgradeConfig.getVersion());
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }

        _log.info("tfupdate/upload success, path = " + CommonUtils.pathJoin(updateConfig.getUpdatePathPackage(), upgradeConfig.getVersion()));
        return ReturnMsg.consSuccess(upgradeConfig.getVersion(), "上传成功,升级包版本号" + upgradeConfig.getVersion());
    }

    /**
     * 升级记录文件
     *
     * @param msg
     * @throws IOException
     */
    private void logHelp(String msg) throws IOException {
        // The help file holds nothing but the version string, which
        // SystemUpdateHelper.getUpgradeVersion reads back verbatim.
        File file = new File(updateConfig.getUpdateHelpFile());
        if (file.exists() && !file.isDirectory()) {
            file.delete();
        }
        file.createNewFile();
        FileUtils.write(file, msg, "utf-8", false);
    }

}
