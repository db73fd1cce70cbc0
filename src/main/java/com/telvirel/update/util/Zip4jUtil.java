/*
 * Extracts a whole zip archive, or a single entry, into a directory that is emptied or created
 * first. newZipFile prepares that directory and opens the archive. It reads entry names as UTF-8
 * or GBK, chosen by testing them, and sets the password only when the archive is encrypted. Every
 * entry path that will be written is checked to resolve inside the directory before extraction
 * starts.
 */
package com.telvirel.update.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Zip4jUtil {
    private static Logger _log = LoggerFactory.getLogger(Zip4jUtil.class);
    public static final String DEFAULT_PASSWORD = "CHANGE_ME";

    /**
     * 清空目标目录后，将压缩文件全部解压到该目录。
     *
     * @param zipFile
     * @param toDir
     * @param password 压缩文件加密时使用的密码
     * @throws ZipException
     * @throws IOException
     */
    public static void unzip(File zipFile, String toDir, String password) throws ZipException, IOException {
        // The directory is already cleared when the checks run, so a rejected archive still leaves
        // it empty. All checks finish before extractAll, so one bad entry stops the whole
        // extraction.
        ZipFile zFile = newZipFile(zipFile, toDir, password);
        for (Object header : zFile.getFileHeaders()) {
            checkEntryPath(toDir, ((FileHeader) header).getFileName());
        }
        // 解压缩所有文件
        zFile.extractAll(toDir);
    }

    /**
     * 清空目标目录后，从压缩文件中解压指定文件到该目录。
     *
     * @param fileName
     * @param zipFile
     * @param toDir
     * @param password 压缩文件加密时使用的密码
     * @throws ZipException
     * @throws IOException
     */
    public static void unzip(String fileName, File zipFile, String toDir, String password)
            throws ZipException, IOException {
        ZipFile zFile = newZipFile(zipFile, toDir, password);
        checkEntryPath(toDir, fileName);
        // 解压缩指定文件
        zFile.extractFile(fileName, toDir);
    }

    /**
     * Example: toDir /data/out with entry ../x resolves to /data/x, which lies outside, so a
     * ZipException is thrown. Path.startsWith compares whole name elements, so /data/outside is
     * not treated as being under /data/out.
     */
    private static void checkEntryPath(String toDir, String entryName) throws ZipException, IOException {
        File baseDir = new File(toDir).getCanonicalFile();
        File target = new File(baseDir, entryName).getCanonicalFile();
        if (!target.toPath().startsWith(baseDir.toPath())) {
            throw new ZipException("压缩文件中的文件路径不合法: " + entryName);
        }
    }

    private static ZipFile newZipFile(File zipFile, String toDir, String passwd) throws ZipException, IOException {
        // 清空解压目录
        File zipDir = new File(toDir);
        if (zipDir.exists() && zipDir.isDirectory()) {
            FileUtils.cleanDirectory(zipDir);
        } else {
            zipDir.mkdirs();
        }

        String fileNameCharset = getFileNameCharset(zipFile);
        _log.info("压缩文件中，文件名字符编码为" + fileNameCharset);
        ZipFile zFile = new ZipFile(zipFile);
        zFile.setFileNameCharset(fileNameCharset);

        if (!zFile.isValidZipFile()) {
            throw new ZipException("压缩文件不合法,可能被损坏.");
        }
        if (zFile.isEncrypted()) {
            // An encrypted archive needs a non-null password, or toCharArray throws a
            // NullPointerException.
            zFile.setPassword(passwd.toCharArray());
        }
        return zFile;
    }

    /**
     * Opens the archive separately, only to read its names as UTF-8. If the GBK test rejects any
     * name, GBK is used instead. An archive with no entries stays UTF-8.
     */
    private static String getFileNameCharset(File zipFile) throws ZipException {
        String fileNameCharset = "utf-8";
        ZipFile zFile = new ZipFile(zipFile);
        zFile.setFileNameCharset(fileNameCharset);
        // 为了判断是否乱码文件
        if (isGarbled(zFile.getFileHeaders())) {
            fileNameCharset = "GBK";
        }
        return fileNameCharset;
    }

    // 判断文件名是否出现乱码
    private static boolean isGarbled(List<FileHeader> fileHeaderList) {
        // Returns true at the first name the GBK encoder cannot encode, and false for an empty
        // list.
        for (FileHeader fileHeader : fileHeaderList) {
            boolean canEncode = Charset.forName("GBK").newEncoder().canEncode(fileHeader.getFileName());
            if (!canEncode) {
                return true;
            }
        }
        return false;
    }

}
