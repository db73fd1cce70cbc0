/*
 * Parses a properties file into module entries and a site value. Each module.* key is kept
 * unchanged, with its whole value as one string; for example module.grsx maps to grsx,v1.0.1. All
 * parsing happens in the constructor, and the getters only hand back what it stored.
 */
package com.telvirel.update;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * 版本信息：模块版本（module.* = 模块名,版本号）与适用现场（local）。
 * 读取系统版本文件或升级包的 update.properties；文件不存在时没有模块、没有现场。
 */
public class UpdateVersion {

    public static String version_file = "soft_version.properties";
    public static String key_local = "local";
    private static String key_module_prefix = "module.";

    /**
     * A LinkedHashMap keeps the keys in the order the configuration iterates them.
     */
    private Map<String, String> modules = new LinkedHashMap<>();
    private String local;

    public UpdateVersion(File file) throws ConfigurationException {
        // A directory or an absent path counts as no file: modules stays empty and local stays
        // null.
        if (!file.isFile()) {
            return;
        }
        Configuration properties = new Configurations().properties(file);
        for (Iterator<String> keys = properties.getKeys(); keys.hasNext();) {
            String key = keys.next();
            if (key.startsWith(key_module_prefix)) {
                modules.put(key, properties.getString(key));
            }
        }
        local = properties.getString(key_local);
    }

    public Map<String, String> getModules() {
        return modules;
    }

    public String getLocal() {
        return local;
    }
}
