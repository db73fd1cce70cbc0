/*
 * Tests the command-line upgrade end to end. Each test rebuilds a base folder with a deploy tree
 * and installed version v1.0.0, and uploads a package through StaticUpload. It then runs
 * UpgradeMain as a child process with upgrade or fallback and checks files, logs and exit codes.
 * The @TempDir field is static, so all tests share one folder, and the @BeforeEach cleaning keeps
 * them apart.
 */
package com.telvirel.update;

import static com.telvirel.update.TestPackages.properties;
import static com.telvirel.update.TestPackages.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.telviRel.framework.vo.ReturnMsg;
import com.telvirel.update.upload.StaticUpload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** UpgradeMain runs in a JVM of its own: it reads base.dir once and may call System.exit. */
class UpgradeMainTest {

    @TempDir
    static File base;

    private static final String COMMAND_DB = "backup.database.need=1\nbackup.database.command=echo dump > @SQLFILE\n"
            + "restore.database.command=cp @SQLFILE @/restored.sql";

    @BeforeEach
    void cleanBase() throws IOException {
        FileUtils.cleanDirectory(base);
        TestPackages.writeBase(base, COMMAND_DB);
        for (String name : new String[] {"logs/app1.log", "logs/app2.log", "logs/other.log", "logs/keep.txt", "lib/old.jar", "tmp/cache.dat"}) {
            FileUtils.write(new File(base, "deploy/" + name), name, "utf-8");
        }
        // The installed version is below the v1.0.1 package, so uploads are accepted and backup
        // names end in -v1.0.0.
        write("soft_version.properties", "module.grsx=grsx,v1.0.0\n");
    }

    private static StaticUpload staticUpload() {
        // The upgrade command only touches upgrade-ran, so starting an upgrade leaves a marker
        // instead of launching UpgradeMain.
        return StaticUpload.getInstance(base.getPath(), "touch " + new File(base, "upgrade-ran"));
    }

    private static void write(String name, String content) throws IOException {
        FileUtils.write(new File(base, name), content, "utf-8");
    }

    private static String read(String name) throws IOException {
        return FileUtils.readFileToString(new File(base, name), "utf-8");
    }

    private static File packageV101() throws IOException {
        // Steps are separated by semicolons. The tests expect the c step to place app/new.jar in
        // deploy/lib, the s step to go through update.command.sql, and the e step to run each line
        // of cmds.txt. The seq line floods stderr, and the line ending in # must not create
        // e-skipped.
        return zip(new File(base, "pkg-v1.0.1.zip"),
                "update.properties", properties("v1.0.1", "hz",
                        "d,$DEPLOY$/logs/app*.log;d,$DEPLOY$/none/app*.log;d,$DEPLOY$/tmp/*;c,app/new.jar,$DEPLOY$/lib;s,sql/update.sql;e,cmds.txt"),
                "app/new.jar", "new", "sql/update.sql", "select 1;",
                "cmds.txt", "seq 30000 >&2\ntouch " + base + "/e-ran\ntouch " + base + "/e-skipped #\n");
    }

    private static int runMain(String... args) throws Exception {
        // Starts the same java binary with the test's class path, passes the base folder as the
        // base.dir system property, and adds the command words as program arguments.
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dbase.dir=" + base, "-cp", System.getProperty("java.class.path"), UpgradeMain.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // redirectError after inheritIO overrides only stderr: normal output still reaches the
        // console, while error text goes to main.err under base.
        Process main = new ProcessBuilder(cmd).inheritIO().redirectError(new File(base, "main.err")).start();
        if (!main.waitFor(1, TimeUnit.MINUTES)) {
            main.destroyForcibly();
            fail("UpgradeMain hangs");
        }
        return main.exitValue();
    }

    /** Uploads the v1.0.1 package, upgrades to it and answers the backup folder. */
    private static File upgrade() throws Exception {
        assertTrue(staticUpload().upload(packageV101(), null).isSuccess());
        assertEquals(0, runMain("upgrade"));
        File[] backups = new File(base, "backup").listFiles();
        // backup.file.limit=1 from writeBase lets a successful upgrade leave only its own backup.
        assertEquals(1, backups.length);
        return backups[0];
    }

    @Test
    void upgradeBacksUpAppliesPackageAndCleans() throws Exception {
        // An old backup and an old origin zip, aged by setting their modification time to 0, which
        // the upgrade is expected to clear out.
        File oldBackup = new File(base, "backup/20000101000000-v0.9.0");
        oldBackup.mkdirs();
        oldBackup.setLastModified(0);
        write("package/origin/old.zip", "");
        new File(base, "package/origin/old.zip").setLastModified(0);

        File backup = upgrade();
        String name = backup.getName();
        // Backup folders are named by fourteen digits and the version being replaced, and hold
        // files of that name ending in .zip and .db.
        assertTrue(name.matches("\\d{14}-v1\\.0\\.0"), name);
        assertTrue(new File(backup, name + ".zip").isFile());
        assertEquals("dump", read("backup/" + name + "/" + name + ".db").trim());
        // the * delete takes only app*.log, a lone * all files of its folder, and a missing folder is passed by
        assertFalse(new File(base, "deploy/logs/app1.log").exists());
        assertFalse(new File(base, "deploy/logs/app2.log").exists());
        assertTrue(new File(base, "deploy/logs/other.log").exists());
        assertTrue(new File(base, "deploy/logs/keep.txt").exists());
        assertFalse(new File(base, "deploy/tmp/cache.dat").exists());
        assertEquals("new", read("deploy/lib/new.jar"));
        assertEquals("select 1;", read("sql-ran.sql"));
        assertTrue(new File(base, "e-ran").exists());
        assertFalse(new File(base, "e-skipped").exists());
        UpdateVersion installed = new UpdateVersion(new File(base, "soft_version.properties"));
        assertEquals("grsx,v1.0.1", installed.getModules().get("module.grsx"));
        assertEquals("hz", installed.getLocal());
        // After upgrading, the unpacked package and update_help are gone, and origin keeps only
        // the uploaded zip.
        assertFalse(new File(base, "package/v1.0.1").exists());
        assertFalse(new File(base, "package/update_help").exists());
        assertEquals(Arrays.asList("pkg-v1.0.1.zip"), Arrays.asList(new File(base, "package/origin").list()));
    }

    @Test
    void fallbackRestoresContentDatabaseAndVersion() throws Exception {
        File backup = upgrade();
        // fallback takes the backup folder's path. The deleted logs come back, the copied jar
        // goes, the restore command runs and the version file returns to v1.0.0.
        assertEquals(0, runMain("fallback", backup.getPath()));
        assertTrue(new File(base, "deploy/logs/app1.log").exists());
        assertFalse(new File(base, "deploy/lib/new.jar").exists());
        assertEquals("dump", read("restored.sql").trim());
        assertEquals("grsx,v1.0.0", new UpdateVersion(new File(base, "soft_version.properties")).getModules().get("module.grsx"));
    }

    @Test
    void mainWarnsOnUnknownCommandAndFailsOnErrors() throws Exception {
        // An unknown command still exits 0 and only writes a warning to logs/upgrade.log, while
        // fallback from a missing folder exits 1.
        assertEquals(0, runMain("bogus"));
        assertTrue(read("logs/upgrade.log").contains("Main: command \"bogus\" does not exist."));
        assertEquals(1, runMain("fallback", new File(base, "backup/none").getPath()));
        // a failed step ends the upgrade with 1 and keeps the older backups
        File oldBackup = new File(base, "backup/20000101000000-v0.9.0");
        oldBackup.mkdirs();
        oldBackup.setLastModified(0);
        // The package's only step names missing.txt, which the zip lacks, so the upgrade fails.
        assertTrue(staticUpload().upload(zip(new File(base, "pkg.zip"), "update.properties",
                properties("v1.0.1", "hz", "e,missing.txt")), null).isSuccess());
        assertEquals(1, runMain("upgrade"));
        assertTrue(oldBackup.exists());
    }

    @Test
    void fileDatabaseIsCopiedOnBackupAndFallback() throws Exception {
        // Rewrites update.conf with backup.database.type=3, where the command names a data file.
        // The test expects that file to be copied into the backup and copied back on fallback.
        TestPackages.writeBase(base, "backup.database.need=1\nbackup.database.type=3\nbackup.database.command=@/data.db");
        write("data.db", "before");
        File backup = upgrade();
        write("data.db", "after");
        assertEquals(0, runMain("fallback", backup.getPath()));
        assertEquals("before", read("data.db"));
    }

    @Test
    void staticUploadChecksPackagesAndStartsUpgrade() throws Exception {
        File pkg = packageV101();
        // Lowercase hex MD5 of the whole zip; with a matching value the upload unpacks into
        // package/v1.0.1.
        String md5 = org.springframework.util.DigestUtils.md5DigestAsHex(FileUtils.readFileToByteArray(pkg));
        ReturnMsg uploaded = staticUpload().upload(pkg, md5);
        assertEquals("v1.0.1", uploaded.getData());
        assertTrue(new File(base, "package/v1.0.1/cmds.txt").isFile());

        // Raising the installed version to v1.0.2 makes the same package too old, so the stream
        // overload with an empty md5 is refused. The upgrade still reports v1.0.1 from the earlier
        // upload.
        write("soft_version.properties", "module.grsx=grsx,v1.0.2\n");
        try (FileInputStream in = new FileInputStream(pkg)) {
            assertEquals("系统版本高于升级包版本，无需升级", staticUpload().upload("pkg.zip", in, "").getMsg());
        }
        ReturnMsg started = staticUpload().upgrade();
        assertEquals("v1.0.1", started.getData());
        assertTrue(new File(base, "upgrade-ran").exists());
    }
}
