package com.telvirel.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/** Base dirs and upgrade packages for the tests. */
public class TestPackages {

    /** Writes <base>/conf/update.conf, its paths under base, with the given database lines. */
    public static void writeBase(File base, String... databaseLines) throws IOException {
        // Every @/ becomes base/ below; the SQL command copies the package's SQL file to
        // sql-ran.sql so tests can read what ran.
        String conf = "base.path.deploy=@/deploy\nupdate.path.package=@/package\n"
                + "update.command.sql=cp @SQLFILE @/sql-ran.sql\nbackup.path=@/backup\nbackup.file.limit=1\n"
                + "backup.project.need=1\nbackup.project.content=@/deploy\n" + String.join("\n", databaseLines);
        FileUtils.write(new File(base, "conf/update.conf"), conf.replace("@/", base.getPath() + "/"), "utf-8");
        // The source path is resolved against the working directory, so tests must run from the
        // project root.
        FileUtils.copyFile(new File("update/conf/log4j.properties"), new File(base, "conf/log4j.properties"));
        new File(base, "package/origin").mkdirs();
        new File(base, "backup").mkdirs();
    }

    /** Writes a zip of name/content pairs. */
    public static File zip(File target, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            // entries alternate name and content; an odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return target;
    }

    /** update.properties of a package of the grsx module at the given version and site. */
    public static String properties(String version, String local, String content) {
        // The module entry carries the package version, so v1.0.1 gives module.grsx=grsx,v1.0.1.
        return "update.version=" + version + "\nupdate.content=" + content + "\nmodule.grsx=grsx," + version
                + "\nlocal=" + local + "\n";
    }
}
