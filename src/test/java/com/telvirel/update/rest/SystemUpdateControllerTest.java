/*
 * Exercises the REST routes of the update service through MockMvc inside a full Spring Boot
 * context. Uploads go to /tfupdate/upload as a multipart file with an md5 parameter, while version
 * and upgrade are plain POSTs. The base folder is made once, before the context starts, and handed
 * over as tf.update.path. Each test then wipes it and installs v1.10.0 for site hz.
 */
package com.telvirel.update.rest;

import static com.telvirel.update.TestPackages.properties;
import static com.telvirel.update.TestPackages.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.telvirel.update.TestPackages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.util.DigestUtils;

@SpringBootTest
@AutoConfigureMockMvc
class SystemUpdateControllerTest {

    /**
     * Static because the static property source must fill it before Spring reads tf.update.path;
     * all tests share it.
     */
    private static File base;

    @Autowired
    private MockMvc mvc;

    @DynamicPropertySource
    static void baseDir(DynamicPropertyRegistry registry) throws IOException {
        base = Files.createTempDirectory("tfupdate").toFile();
        // No database lines are given, so the configuration holds no database backup settings.
        TestPackages.writeBase(base);
        registry.add("tf.update.path", base::getPath);
        // The command only touches upgrade-ran, which gives the tests a marker that an upgrade was
        // started.
        registry.add("tf.update.command", () -> "touch " + new File(base, "upgrade-ran"));
    }

    @BeforeEach
    void cleanBase() throws IOException {
        FileUtils.cleanDirectory(base);
        TestPackages.writeBase(base);
        // v1.10.0 makes v1.9.0 older by number, although v1.9.0 sorts later as text.
        FileUtils.write(new File(base, "soft_version.properties"), "module.grsx=grsx,v1.10.0\nlocal=hz\n", "utf-8");
    }

    private ResultActions upload(String name, byte[] zip, String md5) throws Exception {
        return mvc.perform(multipart("/tfupdate/upload").file(new MockMultipartFile("file", name, null, zip))
                .param("md5", md5));
    }

    private static byte[] zipBytes(String name, String... entries) throws IOException {
        return Files.readAllBytes(zip(new File(base, name), entries).toPath());
    }

    private byte[] goodPackage() throws IOException {
        return zipBytes("pkg.zip", "update.properties", properties("v1.10.1", "hz", "c,app/new.jar,$DEPLOY$/lib"),
                "app/new.jar", "new");
    }

    @Test
    void versionAnswersInstalledAndUploadedModules() throws Exception {
        // Before any upload, the answer holds no package version.
        mvc.perform(post("/tfupdate/upgrade/version"))
                .andExpect(jsonPath("$.data.currentVersion.modules['module.grsx']").value("grsx,v1.10.0"))
                .andExpect(jsonPath("$.data.packageVersion").isEmpty());
        upload("pkg.zip", goodPackage(), "").andExpect(jsonPath("$.success").value(true));
        mvc.perform(post("/tfupdate/upgrade/version"))
                .andExpect(jsonPath("$.data.currentVersion.local").value("hz"))
                .andExpect(jsonPath("$.data.packageVersion.modules['module.grsx']").value("grsx,v1.10.1"));
    }

    @Test
    void uploadUnpacksPackageChecksMd5() throws Exception {
        byte[] zip = goodPackage();
        // The file name carries the zip's own MD5 after pkg-d-. With an empty md5 parameter the
        // upload succeeds and answers the package version.
        upload("pkg-d-" + DigestUtils.md5DigestAsHex(zip) + ".zip", zip, "")
                .andExpect(jsonPath("$.success").value(true)).andExpect(jsonPath("$.data").value("v1.10.1"));
        assertTrue(new File(base, "package/v1.10.1/app/new.jar").isFile());
        // update_help holds the version of the last unpacked package.
        assertEquals("v1.10.1", FileUtils.readFileToString(new File(base, "package/update_help"), "utf-8"));

        // A non-empty md5 that differs from the zip's digest is refused.
        upload("pkg.zip", zip, "0123").andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.msg").value("升级包MD5值异常"));
    }

    @Test
    void upgradeRunsCommandUnlessUpdating() throws Exception {
        upload("pkg.zip", goodPackage(), "");
        // A successful upgrade answers the package version and runs tf.update.command.
        mvc.perform(post("/tfupdate/upgrade")).andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data").value("v1.10.1"));
        assertTrue(new File(base, "upgrade-ran").exists());

        new File(base, "upgrade-ran").delete();
        // An updating.dat file in base blocks the upgrade before the command runs.
        new File(base, "updating.dat").createNewFile();
        mvc.perform(post("/tfupdate/upgrade")).andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.msg").value("升级服务运行中, 不允许重复运行"));
        assertFalse(new File(base, "upgrade-ran").exists());
    }

    @Test
    void uploadRefusesOlderModuleOtherSiteNoConfigAndClimbingEntry() throws Exception {
        // v1.9.0 is older than v1.10.0: versions compare as numbers
        upload("old.zip", zipBytes("old.zip", "update.properties",
                properties("v1.9.0", "hz", "d,$DEPLOY$/x")), "")
                .andExpect(jsonPath("$.msg").value("系统版本高于升级包版本，无需升级"));
        // Site sh differs from the installed local hz, so the package is refused.
        upload("site.zip", zipBytes("site.zip", "update.properties",
                properties("v1.10.1", "sh", "d,$DEPLOY$/x")), "")
                .andExpect(jsonPath("$.msg").value("升级包适用现场错误"));
        // A zip without update.properties fails.
        upload("none.zip", zipBytes("none.zip", "a.txt", "a"), "")
                .andExpect(jsonPath("$.success").value(false));
        upload("climb.zip", zipBytes("climb.zip", "update.properties",
                properties("v1.10.1", "hz", "d,$DEPLOY$/x"), "a.txt", "a", "../../evil.txt", "evil"), "")
                .andExpect(jsonPath("$.msg").value("压缩文件中的文件路径不合法: ../../evil.txt"));
        // The climbing entry leaves nothing behind: not a.txt, which comes before it in the zip,
        // not evil.txt two levels up, and not update_help.
        assertFalse(new File(base, "package/v1.10.1/a.txt").exists());
        assertFalse(new File(base, "evil.txt").exists());
        assertFalse(new File(base, "package/update_help").exists());
    }
}
