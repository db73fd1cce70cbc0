/*
 * Reads the update tool's settings from a properties file under a base directory and holds them in
 * a mutable bean. The static load method is the entry point: it reads the file, copies each key
 * into a new instance through the setters, and fills in defaults for the optional keys. The
 * derived getters at the end build working paths by appending fixed suffixes to the package path
 * or the base path. Those getters therefore need load, or the matching setters, to have run first.
 */
package com.telvirel.update;

import java.io.File;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateConfig {

	private static Logger _log = LoggerFactory.getLogger(UpdateConfig.class);

	/**
	 * Used only when backup.file.limit is absent. A value given in the file is taken as is, with
	 * no range check, so zero or a negative number is kept.
	 */
	private static final int defaultBackupFileLimit = 7;

	/**
	 * Returns null instead of throwing in three cases: on Windows, when baseDir is blank, or when
	 * the file cannot be read. Callers must null-check the result.
	 */
	public static UpdateConfig load(String baseDir) {
		if (SystemUtils.IS_OS_WINDOWS || StringUtils.isBlank(baseDir)) {
			return null;
		}

		Configuration properties = null;
		try {
			// The path is built by plain concatenation, so baseDir should have no trailing
			// separator; for example, "/opt/app" resolves to "/opt/app/conf/update.conf".
			properties = new Configurations().properties(new File(baseDir + file_update_conf));
		} catch (ConfigurationException e) {
			_log.error(e.getMessage(), e);
			return null;
		}

		UpdateConfig result = new UpdateConfig();
		// The base directory is kept so that getUpdatingFile can build paths from it later.
		result.setUpdatePathBase(baseDir);

		result.setUpdatePathDeploy(properties.getString(KEY_UPDATE_PATH_DEPLOY));
		result.setUpdatePathPackage(properties.getString(KEY_UPDATE_PATH_PACKAGE));
		result.setUpdateSQLCommand(properties.getString(KEY_UPDATE_COMMAND_SQL));

		result.setBackUpPath(properties.getString(KEY_BACKUP_PATH));
		// containsKey is checked first so that the default of 7 applies only when the key is
		// missing entirely.
		if (properties.containsKey(KEY_BACKUP_FILE_LIMIT)) {
			result.setBackUpFileLimit(properties.getInt(KEY_BACKUP_FILE_LIMIT));
		} else {
			result.setBackUpFileLimit(defaultBackupFileLimit);
		}

		// Only the exact string "1" turns on the project backup; "true", "yes" or a missing key
		// all leave it false.
		result.setNeedBackUpProject(StringUtils.equals("1", properties.getString(KEY_BACKUP_PROJECT_NEED)));
		// Entries are separated by semicolons; for example, "bin;conf" gives two entries. Unlike
		// the optional keys below, this value is split with no presence check, so load expects the
		// key to be in the file.
		result.setBackUpProjectContent(properties.getString(KEY_BACKUP_PROJECT_CONTENT).split(";"));

		result.setNeedBackUpDatabase(StringUtils.equals("1", properties.getString(KEY_BACKUP_DATABASE_NEED)));
		result.setBackUpDatabaseCommand(properties.getString(KEY_BACKUP_DATABASE_COMMAND));

		// These two keys are optional, and their fields stay null when the keys are absent.
		if (properties.containsKey(KEY_BACKUP_DATABASE_TYPE)) {
			result.setBackUpDatabaseType(properties.getString(KEY_BACKUP_DATABASE_TYPE));
		}
		if (properties.containsKey(KEY_RESTORE_DATABASE_COMMAND)) {
			result.setRestoreDatabaseCommand(properties.getString(KEY_RESTORE_DATABASE_COMMAND));
		}
		return result;
	}

	/**
	 * This suffix carries its own leading slash because it is joined to baseDir by concatenation.
	 */
	private static String file_update_conf = "/conf/update.conf";
	private static String KEY_UPDATE_PATH_DEPLOY = "base.path.deploy";
	private static String KEY_UPDATE_PATH_PACKAGE = "update.path.package";
	private static String KEY_UPDATE_COMMAND_SQL = "update.command.sql";

	private static String KEY_BACKUP_PATH = "backup.path";
	private static String KEY_BACKUP_FILE_LIMIT = "backup.file.limit";
	private static String KEY_BACKUP_PROJECT_NEED = "backup.project.need";
	private static String KEY_BACKUP_PROJECT_CONTENT = "backup.project.content";
	private static String KEY_BACKUP_DATABASE_NEED = "backup.database.need";
	private static String KEY_BACKUP_DATABASE_COMMAND = "backup.database.command";
	private static String KEY_BACKUP_DATABASE_TYPE = "backup.database.type";
	private static String KEY_RESTORE_DATABASE_COMMAND = "restore.database.command";

	/**
	 * The suffixes below are appended to updatePathPackage or updatePathBase by the derived
	 * getters at the end of the class.
	 */
	private static String file_update_help = "/update_help";
	private static String file_updating = "/updating.dat";
	private static String path_package_temp = "/temp/";
	private static String path_package_origin = "/origin/";
	private String updatePathBase;
	private String updatePathDeploy;
	private String updatePathPackage;
	private String updateSQLCommand;

	private String backUpPath;
	private int backUpFileLimit;
	private boolean needBackUpProject;
	/**
	 * Holds the split form of backup.project.content, in the order the entries appear in the file.
	 */
	private String[] backUpProjectContent;
	private boolean needBackUpDatabase;
	private String backUpDatabaseCommand;
	private String backUpDatabaseType;
	private String restoreDatabaseCommand;

	public String getRestoreDatabaseCommand() {
		return restoreDatabaseCommand;
	}

	public void setRestoreDatabaseCommand(String restoreDatabaseCommand) {
		this.restoreDatabaseCommand = restoreDatabaseCommand;
	}

	public String getBackUpDatabaseType() {
		return backUpDatabaseType;
	}

	public void setBackUpDatabaseType(String backUpDatabaseType) {
		this.backUpDatabaseType = backUpDatabaseType;
	}

	public String getBackUpDatabaseCommand() {
		return backUpDatabaseCommand;
	}

	public void setBackUpDatabaseCommand(String backUpDatabaseCommand) {
		this.backUpDatabaseCommand = backUpDatabaseCommand;
	}

	public String getBackUpPath() {
		return backUpPath;
	}

	public void setBackUpPath(String backUpPath) {
		this.backUpPath = backUpPath;
	}

	public int getBackUpFileLimit() {
		return backUpFileLimit;
	}

	public void setBackUpFileLimit(int backUpFileLimit) {
		this.backUpFileLimit = backUpFileLimit;
	}

	public boolean needBackUpProject() {
		return needBackUpProject;
	}

	public void setNeedBackUpProject(boolean needBackUpProject) {
		this.needBackUpProject = needBackUpProject;
	}

	public String[] getBackUpProjectContent() {
		return backUpProjectContent;
	}

	public void setBackUpProjectContent(String[] backUpProjectContent) {
		this.backUpProjectContent = backUpProjectContent;
	}

	public boolean needBackUpDatabase() {
		return needBackUpDatabase;
	}

	public void setNeedBackUpDatabase(boolean needBackUpDatabase) {
		this.needBackUpDatabase = needBackUpDatabase;
	}

	public String getUpdateSQLCommand() {
		return updateSQLCommand;
	}

	public void setUpdateSQLCommand(String updateSQLCommand) {
		this.updateSQLCommand = updateSQLCommand;
	}

	public String getUpdatePathBase() {
		return updatePathBase;
	}

	public void setUpdatePathBase(String updatePathBase) {
		this.updatePathBase = updatePathBase;
	}

	public String getUpdatePathDeploy() {
		return updatePathDeploy;
	}

	public void setUpdatePathDeploy(String updatePathDeploy) {
		this.updatePathDeploy = updatePathDeploy;
	}

	public String getUpdatePathPackage() {
		return updatePathPackage;
	}

	public void setUpdatePathPackage(String updatePathPackage) {
		this.updatePathPackage = updatePathPackage;
	}

	/**
	 * For example, a package path of "/data/pkg" gives "/data/pkg/update_help".
	 */
	public String getUpdateHelpFile() {
		return updatePathPackage + file_update_help;
	}

	/**
	 * For example, "/data/pkg" gives "/data/pkg/temp/". The trailing slash lets callers append
	 * file names directly.
	 */
	public String getUpdatePathPackageTemp() {
		return updatePathPackage + path_package_temp;
	}

	public String getUpdatePathPackageOrigin() {
		return updatePathPackage + path_package_origin;
	}

	/**
	 * Built from the base directory, not the package path, with File.separator placed before the
	 * suffix.
	 */
	public String getUpdatingFile() {
		return updatePathBase + File.separator + file_updating;
	}

}
