/*
 * Exposes the update service over HTTP under tfupdate: it reports installed and package versions,
 * accepts a package upload and starts the upgrade. Upload and upgrade go through the shared
 * RestUpload singleton. That singleton is built once after injection from the configured path and
 * command, which default to empty strings when the properties are absent. Version lookup goes
 * through SystemUpdateHelper, which loads its own configuration from the same path.
 */
package com.telvirel.update.rest;

import com.telviRel.framework.vo.ReturnMsg;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("tfupdate")
public class SystemUpdateController {

    private static Logger _log = LoggerFactory.getLogger(SystemUpdateController.class);

    @Value("${tf.update.command:}")
    private String upgradeCommand;
    @Value("${tf.update.path:}")
    private String baseDir;

    private RestUpload restUpload = null;
    @Resource
    private SystemUpdateHelper systemUpdateHelper;

    @PostConstruct
    private void init() {
        restUpload = RestUpload.getInstance(baseDir, upgradeCommand);
    }

    @RequestMapping("/upgrade/version")
    public ReturnMsg version() {
        try {
            // Any failure, such as a missing help file, is returned as a failed message carrying
            // the exception text rather than as an HTTP error.
            return ReturnMsg.consSuccess(systemUpdateHelper.getSoftVersion(), "获取升级包版本");
        } catch (Exception e) {
            return ReturnMsg.consFail(e.getMessage());
        }
    }

    @PostMapping("/upgrade")
    public ReturnMsg upgrade() {
        return restUpload.upgrade();
    }

    @PostMapping("/upload")
    public ReturnMsg upload(@RequestParam("file") MultipartFile file,
                            @RequestParam(value = "md5", required = false, defaultValue = "") String md5) throws IOException {
        return restUpload.upload(file.getOriginalFilename(), file.getInputStream(), md5);
    }

}
