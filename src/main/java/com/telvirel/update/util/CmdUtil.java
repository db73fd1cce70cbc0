/*
 * Runs external commands on non-Windows hosts, either returning stdout as one string or sending
 * both output streams to the log. Both public paths end in static synchronized methods on the
 * class, so at most one command started here runs at a time, and each call waits for the process
 * to exit before returning.
 */
package com.telvirel.update.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdUtil {

    private static Logger _log = LoggerFactory.getLogger(CmdUtil.class);

    /**
     * Wraps cmd as /bin/sh -c, so the shell handles any pipes, redirects or globs in it. The full
     * command text is logged first.
     */
    public static String run(String cmd) {
        _log.info("shell : " + cmd);
        String[] cmdarray = { "/bin/sh", "-c", cmd };
        return run(cmdarray);
    }

    /**
     * Returns stdout with line breaks dropped: output "a\nb\n" gives "ab"; stderr goes on to this
     * process's stderr, so it can't fill up and block the command. On Windows nothing runs
     * and "" is returned. Exceptions are logged, not thrown, and the return is "" unless reading
     * had finished first.
     */
    public static synchronized String run(String[] cmdarray) {
        if (SystemUtils.IS_OS_WINDOWS) {
            return "";
        }

        Process p = null;
        String result = "";
        BufferedReader br = null;
        try {
            p = new ProcessBuilder(cmdarray).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
            // waitFor comes after stdout has been read to its end, so the child never stalls on a
            // full pipe while this thread waits. Its exit code is discarded.
            p.waitFor();
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
            return result;
        } finally {
            try {
                IOUtils.closeQuietly(br);
            } finally {
                if (p != null) {
                    // destroy runs on every path. This ends a child that is still running if
                    // reading or waiting threw.
                    p.destroy();
                }
            }
        }

        return result;
    }

    /**
     * Unlike run, nothing is returned: stdout lines are logged at info and stderr lines at error.
     * A failed start, or an interrupted join or wait, is thrown to the caller, and the exit code
     * is only logged.
     */
    public static synchronized void exec(String[] cmdarray) throws Exception {
        if (SystemUtils.IS_OS_WINDOWS) {
            return;
        }

        StringBuffer errLog = new StringBuffer();
        Process process = Runtime.getRuntime().exec(cmdarray);

        BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        BufferedReader errorStreamReader = new BufferedReader(
                new InputStreamReader(process.getErrorStream(), "UTF-8"));

        // 分别读取标准输出和错误输出，避免缓冲区写满导致进程阻塞
        Thread std = new Thread(() -> {
            try {
                String line = null;
                while ((line = inputStreamReader.readLine()) != null) {
                    _log.info(line);
                }
            } catch (Exception e) {
                _log.error(e.getMessage(), e);
            }
        });
        Thread err = new Thread(() -> {
            try {
                String line = null;
                while ((line = errorStreamReader.readLine()) != null) {
                    errLog.append(line);
                    _log.error(line);
                }
            } catch (Exception e) {
                _log.error(e.getMessage(), e);
            }
        });

        std.start();
        err.start();
        // Joining both reader threads before waitFor means every output line is logged before the
        // exit value.
        std.join();
        err.join();

        int ret = process.waitFor();
        _log.info("process exit value = " + ret);
    }

}
