/*
 * Static helpers that build paths, open file permissions to all users, create directory chains
 * with those permissions and order version strings by their numeric parts.
 */
package com.telvirel.update.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;

public class CommonUtils {

    /**
     * 拼接路径，多余的分隔符被去掉
     */
    public static String pathJoin(String... paths) {
        // Needs at least one argument; Paths normalises repeated and trailing separators, so
        // pathJoin("/a/", "/b") gives /a/b.
        return Paths.get(paths[0], Arrays.copyOfRange(paths, 1, paths.length)).toString();
    }

    public static void setPermissions(String path) {
        setPermissions(new File(path));
    }

    /**
     * 所有用户可读写（目录可进入），升级服务与升级程序可能以不同用户运行
     */
    public static void setPermissions(File file) {
        file.setReadable(true, false);
        file.setWritable(true, false);
        if (file.isDirectory()) {
            file.setExecutable(true, false);
            for (File child : file.listFiles()) {
                setPermissions(child);
            }
        }
    }

    /**
     * 创建目录，新建的每一级目录都设置同样的权限
     */
    public static void mkPermittedDirs(String path) throws IOException {
        File dir = new File(path).getAbsoluteFile();
        if (dir.isDirectory()) {
            return;
        }
        // Creating the parents first means mkdir only ever makes one level. For /a/b/c with only
        // /a present, /a/b is made and opened before /a/b/c. Levels that already exist keep their
        // permissions. Working on the absolute path makes the recursion end at a root, which is a
        // directory.
        mkPermittedDirs(dir.getParent());
        if (!dir.mkdir()) {
            throw new IOException("创建目录失败: " + dir);
        }
        setPermissions(dir);
    }

    /**
     * 比较版本号（如 v1.2.10），逐段按数字比较：a 旧于、等于、新于 b 时返回负数、0、正数
     */
    public static int compareSoftVersion(String a, String b) {
        // Leading non-digits are dropped, then any run of non-digits separates the parts. v1.10.0
        // gives 1,10,0 and beats v1.9.0 at the second part, where a text comparison would not.
        String[] as = a.replaceFirst("^\\D+", "").split("\\D+");
        String[] bs = b.replaceFirst("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int c = Long.compare(versionPart(as, i), versionPart(bs, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        // Missing or empty parts count as 0, so v1.0 equals v1.0.0.
        return i < parts.length && !parts[i].isEmpty() ? Long.parseLong(parts[i]) : 0;
    }
}
