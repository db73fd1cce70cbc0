/*
 * Stores an uploaded upgrade package, verifies and unpacks it, and launches the external upgrade
 * command. An upload is copied into the origin package directory. processUpload then checks its
 * MD5, extracts only the package config to a temp directory to learn the version, and extracts the
 * whole archive into a directory named after that version. It then runs the subclass's
 * upgradeCheck and finally writes the version into the help file. upgrade later reads that help
 * file to report the version, and refuses to start while the updating flag file exists. Each step
 * returns a failed ReturnMsg instead of throwing.
 */
package com.telvirel.update.upload;

import com.telviRel.framework.vo.ReturnMsg;
import com.telvirel.update.UpdateConfig;
import com.telvirel.update.UpgradeConfig;
import com.telvirel.update.util.CmdUtil;
import com.telvirel.update.util.CommonUtils;
import com.telvirel.update.util.Zip4jUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

public abstract class BaseUpload {

    private static Logger _log = LoggerFactory.getLogger(BaseUpload.class);

    private String upgradeCommand;
    private UpdateConfig updateConfig;

    /**
     * Configuration is loaded once here, so every path used below is fixed for the life of the
     * instance.
     */
    public BaseUpload(String baseDir, String upgradeCommand) {
        updateConfig = UpdateConfig.load(baseDir);
        this.upgradeCommand = upgradeCommand;
    }

    /**
     * Throwing rejects the package. This runs after the archive is already extracted and before
     * the help file is updated, so a rejected package never becomes the version upgrade reports.
     */
    protected abstract void upgradeCheck(UpgradeConfig upgradeConfig, UpdateConfig updateConfig) throws Exception;

    public ReturnMsg upgrade() {
        if (updating()) {
            return ReturnMsg.consFail("升级服务运行中, 不允许重复运行");
        }
        try {
            // The command runs before the version is read, so if the help file is missing the
            // command has already run and the call still reports failure.
            CmdUtil.run(upgradeCommand);
            String version = getUpgradeVersion();
            _log.info("tf/upgrade 升级服务已启动，version = " + version);
            return ReturnMsg.consSuccess(version, "升级服务已启动, 版本号" + version);
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }
    }

    public ReturnMsg upload(String fileName, InputStream inputStream, String md5) {
        File zipFile = null;
        try {
            // only the base name, so the upload stays inside the package directory
            zipFile = new File(CommonUtils.pathJoin(updateConfig.getUpdatePathPackageOrigin(), FilenameUtils.getName(fileName)));
            // An existing file of the same name is replaced, so re-uploading a package overwrites
            // the earlier copy.
            if (zipFile.exists() && !zipFile.isDirectory()) {
                zipFile.delete();
            }
            zipFile.createNewFile();
            try (FileOutputStream outputStream = new FileOutputStream(zipFile)) {
                IOUtils.copy(inputStream, outputStream);
            }
            CommonUtils.setPermissions(zipFile);
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }
        // Processing uses the client's original name, not the stored base name, when looking for a
        // digest embedded in it.
        return processUpload(zipFile, fileName, md5);
    }

    public ReturnMsg upload(File file, String md5) {
        File zipFile = null;
        try {
            // Only the source file's name is kept, so a local file from any directory lands in the
            // origin package directory.
            zipFile = new File(CommonUtils.pathJoin(updateConfig.getUpdatePathPackageOrigin(), file.getName()));
            if (zipFile.exists() && !zipFile.isDirectory()) {
                zipFile.delete();
            }
            zipFile.createNewFile();
            FileUtils.copyFile(file, zipFile);
            CommonUtils.setPermissions(zipFile);
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }
        return processUpload(zipFile, file.getName(), md5);
    }

    private ReturnMsg processUpload(File zipFile, String originalFileName, String md5) {
        //校验MD5
        try {
            String inMd5 = "";
            if (StringUtils.isNotBlank(md5)) {
                inMd5 = md5;
            } else if (originalFileName.indexOf("-d-") != -1) {
                inMd5 = originalFileName.substring(originalFileName.lastIndexOf("-d-") + 3,
                        originalFileName.lastIndexOf("."));
            }
            if (StringUtils.isNotBlank(inMd5)) {
                _log.info("inMd5=" + inMd5);
                String fileMd5;
                try (FileInputStream fileInputStream = new FileInputStream(zipFile)) {
                    fileMd5 = DigestUtils.md5DigestAsHex(fileInputStream);
                }
                _log.info("fileMd5=" + fileMd5);
                // md5DigestAsHex produces lowercase hex and the comparison is case-sensitive, so a
                // digest supplied in uppercase is rejected.
                if (!StringUtils.equals(inMd5, fileMd5)) {
                    _log.error("升级包MD5值异常");
                    return ReturnMsg.consFail("升级包MD5值异常");
                }
            }
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }

        //解压,读取升级包配置文件
        UpgradeConfig upgradeConfig = null;
        try {
            // Extracting only the config file first reveals the version, which names the final
            // directory, without unpacking the whole archive into an unknown place.
            Zip4jUtil.unzip(UpgradeConfig.UPGRADE_CONFIG_FILE, zipFile, updateConfig.getUpdatePathPackageTemp(), "<ZIP_PASSWORD>");
            CommonUtils.setPermissions(updateConfig.getUpdatePathPackageTemp());
            upgradeConfig = UpgradeConfig.load(CommonUtils.pathJoin(updateConfig.getUpdatePathPackageTemp(),
                    UpgradeConfig.UPGRADE_CONFIG_FILE), updateConfig);
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }
        // A null or invalid config stops the upload before anything is extracted into the package
        // directory.
        if (null == upgradeConfig || !upgradeConfig.valid()) {
            _log.error("配置文件错误");
            return ReturnMsg.consFail("配置文件错误");
        }

        //解压
        try {
            String versionDir = CommonUtils.pathJoin(updateConfig.getUpdatePathPackage(),
                    upgradeConfig.getVersion());
            // The version comes from inside the package, so a value such as '../other' that
            // resolves outside the package directory is refused.
            if (!isInsideDir(new File(updateConfig.getUpdatePathPackage()), new File(versionDir))) {
                _log.error("配置文件错误");
                return ReturnMsg.consFail("配置文件错误");
            }
            Zip4jUtil.unzip(zipFile, versionDir, "<ZIP_PASSWORD>");
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }

        //检查版本
        try {
            upgradeCheck(upgradeConfig, updateConfig);
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }
        //升级版本号记录到help文件
        try {
            logHelp(upgradeConfig.getVersion());
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return ReturnMsg.consFail(e.getMessage());
        }

        _log.info("tfupdate/upload success, path = " + CommonUtils.pathJoin(updateConfig.getUpdatePathPackage(), upgradeConfig.getVersion()));
        return ReturnMsg.consSuccess(upgradeConfig.getVersion(),
                "上传成功,升级包版本号" + upgradeConfig.getVersion());
    }

    /**
     * Canonical paths resolve '..' and symbolic links, and Path.startsWith compares whole name
     * elements. So '/pkg/1.0' is inside '/pkg' but '/pkg2' is not, and the base directory itself
     * also counts as inside.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        return target.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
    }

    /**
     * Replaces the help file with exactly the version text and no newline, which getUpgradeVersion
     * and SystemUpdateHelper read back verbatim.
     */
    private void logHelp(String msg) throws IOException {
        File file = new File(updateConfig.getUpdateHelpFile());
        if (file.exists() && !file.isDirectory()) {
            file.delete();
        }
        file.createNewFile();
        FileUtils.write(file, msg, "utf-8", false);
        CommonUtils.setPermissions(file);
    }

    private boolean updating() {
        //升级标志
        File f = new File(updateConfig.getUpdatingFile());
        if (!f.exists() || f.isDirectory()) {
            return false;
        }
        return true;
    }

    private String getUpgradeVersion() throws Exception {
        File f = new File(updateConfig.getUpdateHelpFile());
        if (!f.exists() || f.isDirectory()) {
            throw new Exception("升级文件不存在");
        }
        try {
            return FileUtils.readFileToString(f, "utf-8");
        } catch (IOException e) {
            throw new Exception("读取文件错误");
        }
    }
}
