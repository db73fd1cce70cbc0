/*
 * Describes one update package loaded from its own properties file: a version label and a list of
 * content entries, each split on commas into an array. load reads the file and keeps the whole
 * Configuration so that getString can look up other keys later. Before splitting the content
 * value, load replaces a placeholder in it with the deploy path taken from an UpdateConfig. valid
 * reports whether both the version and the content are present.
 */
package com.telvirel.update;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeConfig {

	private static Logger _log = LoggerFactory.getLogger(UpgradeConfig.class);

	private String version;
	/**
	 * Holds one array per semicolon-separated entry of update.content, containing that entry's
	 * comma-separated parts.
	 */
	private List<String[]> content;
	private Configuration configurations;
	private UpdateVersion updateVersion;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<String[]> getContent() {
		return content;
	}

	public void setContent(List<String[]> content) {
		this.content = content;
	}

	public Configuration getConfigurations() {
		return configurations;
	}

	public void setConfigurations(Configuration configurations) {
		this.configurations = configurations;
	}

	public UpdateVersion getUpdateVersion() {
		return updateVersion;
	}

	public void setUpdateVersion(UpdateVersion updateVersion) {
		this.updateVersion = updateVersion;
	}

	/**
	 * True only when version is non-blank and content has at least one entry.
	 */
	public boolean valid() {
		return StringUtils.isNotBlank(version) && CollectionUtils.isNotEmpty(content);
	}

	public static String UPGRADE_CONFIG_FILE = "update.properties";
	private static String key_update_version = "update.version";
	private static String key_update_content = "update.content";
	/**
	 * This placeholder in update.content is replaced by UpdateConfig.getUpdatePathDeploy() before
	 * splitting.
	 */
	private static String charsec_update_$deploy$ = "$DEPLOY$";

	/**
	 * Errors from reading the file propagate to the caller, unlike UpdateConfig.load, which
	 * returns null.
	 */
	public static UpgradeConfig load(String file, UpdateConfig updateConfig) throws Exception {

		Configuration properties = new Configurations().properties(new File(file));

		UpgradeConfig result = new UpgradeConfig();
		result.setConfigurations(properties);
		String version = properties.getString(key_update_version);
		if (StringUtils.isBlank(version)) {
			// A missing or blank version falls back to the current local time as fourteen digits,
			// year through second.
			version = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		}
		result.setVersion(version);
		_log.info("update.version=" + properties.getString(key_update_version));

		List<String[]> content = new ArrayList<String[]>();
		// For example, with deploy path "/srv", the value "$DEPLOY$/a.jar,lib;b.sql" becomes two
		// entries: ["/srv/a.jar","lib"] and ["b.sql"].
		String[] array = properties.getString(key_update_content)
				.replace(charsec_update_$deploy$, updateConfig.getUpdatePathDeploy()).split(";");
		_log.info("update.content:");
		for (String entry : array) {
			_log.info(entry);
			content.add(entry.split(","));
		}

		result.setContent(content);
		result.setUpdateVersion(new UpdateVersion(new File(file)));
		return result;
	}

	/**
	 * Returns null for an absent key, checked with containsKey before the value is read.
	 */
	public String getString(String key) {
		if (getConfigurations().containsKey(key)) {
			return getConfigurations().getString(key);
		}
		return null;
	}

}
