/*
 * Upgrades or rolls back an installation from the command line. A static initializer configures
 * log4j and loads one shared UpdateConfig that every method reads. For an upgrade, the package
 * directory is named by the help file. The configured directories are zipped and the database is
 * saved into one timestamped backup folder. The package's instructions are then applied, the
 * version file is rewritten, and backups beyond the limit are pruned. A rollback takes such a
 * backup folder, restores the directories and database from it, and may rewrite the stored
 * version.
 */
package com.telvirel.update;

import com.telvirel.update.util.CmdUtil;
import com.telvirel.update.util.CommonUtils;
import com.telvirel.update.util.Zip4jUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 升级主程序
 */
public class UpgradeMain {
	
	private static Logger _log = LoggerFactory.getLogger(UpgradeMain.class);
	
	/**
	 * Set once in the static block below; every other method reads its paths, commands and limits.
	 */
	private static UpdateConfig updateConfig = null;
	
	static {
		// When the base.dir system property is unset, a fixed default path is used and written
		// back to the property, so later reads of base.dir see the same value.
		String basePath = System.getProperty("base.dir");
		if(basePath==null){
			basePath = "D:/IdeaProjects/tf-update/update/";
			System.setProperty("base.dir", basePath);
		}
		PropertyConfigurator.configure(basePath + "/conf/log4j.properties");
		// 升级配置信息
		updateConfig = UpdateConfig.load(basePath);
	}
	
	/**
	 * Keeps the newest backup-limit entries of a directory and deletes the rest. A missing path, a
	 * non-directory, an empty directory, or one at or under the limit is left untouched.
	 */
	private static void cleanExcessiveFiles(String path) throws IOException{
		File d = new File(path);
		if(!d.exists() || !d.isDirectory()){
			return;
		}
		List<File> fs = Arrays.asList(d.listFiles());
		if(CollectionUtils.isEmpty(fs)){
			return;
		}
		if(fs.size()<=updateConfig.getBackUpFileLimit()){
			return;
		}
		// Sorts by last-modified time, newest first, so the entries to keep come first.
		Collections.sort(fs, (o1,o2) -> {
			if(o1.lastModified() < o2.lastModified()){
				return 1;
			}else if(o1.lastModified() == o2.lastModified()){
				return 0;
			}else{
				return -1;
			}
		});
		// With a limit of 3 and 5 entries, the entries at indexes 3 and 4 (the two oldest) are
		// force-deleted.
		for(int i=updateConfig.getBackUpFileLimit();i< fs.size();i++){
			FileUtils.forceDelete(fs.get(i));
		}
	}
	
	/**
	 * The first argument picks the command and defaults to "upgrade". "fallback" also needs the
	 * backup directory path as its second argument.
	 */
	public static void main(String[] args) {
		try {			
			String command = "upgrade";//默认为升级
			if (args.length > 0) {
				command = args[0];
			}
			// 升级
			if (command.equals("upgrade")) {
				// A failed upgrade exits with status 1 before any pruning, so old backups are
				// kept.
				if (!upgrade()) {
					System.exit(1);
				}
				// Pruning errors are only logged, so a finished upgrade still counts as a success.
				try {
					cleanExcessiveFiles(updateConfig.getBackUpPath());
					cleanExcessiveFiles(updateConfig.getUpdatePathPackageOrigin());
				} catch (Exception e) {
					_log.error(e.getMessage(), e);
				}
			}
			// 回退
			else if (command.equals("fallback")) {
				fallback(args[1]);
			}
			else {
				_log.warn("Main: command \"" + command + "\" does not exist.");
			}

		} catch (Exception e) {
			// 如果升级时发生异常不做任何处理,捕获后直接退出
			_log.error("an error occurred.",e);
			System.exit(1);
		}
	}
	
	/**
	 * Restores from a backup folder made by upgrade: unzips its zip into a temp subfolder,
	 * replaces each configured directory, restores the database, then may rewrite the stored
	 * module version.
	 */
	public static void fallback(String backdir) throws IOException,
			ZipException {
		// The folder name is the last segment after "/", and the zip and .db files inside are
		// named after it.
		String dirName = backdir.substring(backdir.lastIndexOf("/") + 1);
		String tempDir = CommonUtils.pathJoin(backdir, "temp");
		try{
			_log.info("fallback backup content start ...");
			String zipFile = CommonUtils.pathJoin(backdir, dirName) + ".zip";
			Zip4jUtil.unzip(new File(zipFile), tempDir, null);
			String[] backupContent = updateConfig.getBackUpProjectContent();
			for (String destDir : backupContent) {
				// Matches how zip names its entries: each source directory sits in the archive
				// under its own last path segment.
				String dest = destDir.substring(destDir.lastIndexOf("/") + 1);
				String srcDir = CommonUtils.pathJoin(tempDir, dest);
				_log.info("srcDir : " + srcDir);
				_log.info("destDir : " + destDir);
				// The target is deleted first so files added after the backup do not survive the
				// restore.
				deleteQuietly(new File(destDir));
				FileUtils.copyDirectory(new File(srcDir), new File(destDir));
			}
			_log.info("fallback backup content end .");

			_log.info("restore database start ...");
			String sqlFile = CommonUtils.pathJoin(backdir, dirName) + ".db";
			// Type "3" treats the database as a single file whose path is held in the
			// backup-command setting, so restoring means copying the .db file back over it.
			if (StringUtils.equals(updateConfig.getBackUpDatabaseType(), "3")) {
				deleteQuietly(new File(updateConfig.getBackUpDatabaseCommand()));
				FileUtils.copyFile(new File(sqlFile),
						new File(updateConfig.getBackUpDatabaseCommand()));
				CommonUtils.setPermissions(updateConfig.getBackUpDatabaseCommand());
			} else {
				// Other types run the configured restore command, with @SQLFILE replaced by the
				// .db path.
				String cmd = updateConfig.getRestoreDatabaseCommand().replace(
						"@SQLFILE", sqlFile);
				_log.info("restore database, sqlcmd : " + cmd);
				CmdUtil.run(cmd);
			}
			_log.info("restore database end .");

			// Only folder names containing "-v" carry a version to store. Otherwise, or when the
			// version file is missing, the method returns after the restore.
			if (dirName.indexOf("-v") == -1) {
				return;
			} else {
				String versionFile = CommonUtils.pathJoin(
						updateConfig.getUpdatePathBase(),
						UpdateVersion.version_file);
				File f = new File(versionFile);
				if (f.exists() && f.isFile()) {
					try {
						PropertiesConfiguration props =new Configurations().properties(versionFile);
						if (props.containsKey("module.grsx")) {
							// Keeps the module part before the first comma and swaps in the
							// version. For a folder ending "-v1.2" with module.grsx "grsx,1.0",
							// the value becomes "grsx,v1.2", since substring starts just after the
							// "-".
							String module = String.valueOf(props.getProperty("module.grsx")).split(",")[0];
							String version = dirName.substring(dirName.lastIndexOf("-v") + 1);
							String moduleAndVersion = module + "," + version;
							props.setProperty("module.grsx", moduleAndVersion);
							try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(versionFile), "utf-8")) {
								props.write(writer);
							}
						}
					} catch (ConfigurationException e) {
						_log.warn("stored version error.", e);
					}
				} else {
					return;
				}
			}
		
		}finally{
			// Runs on every exit path, including early returns and exceptions, so the unzipped
			// temp copy is always removed.
			deleteQuietly(new File(tempDir));
		}
	}
	

	/**
	 * Logs a failed delete instead of throwing, so a missing target does not stop the rollback.
	 */
	private static void deleteQuietly(File file){
		try{
			FileUtils.forceDelete(file);
		}catch(Exception e){
			_log.warn("forceDelete warning.",e);
		}
	}

	/**
	 * Returns false when the help file is missing or any step throws. The help file's text is the
	 * name of the package subdirectory to apply.
	 */
	private static boolean upgrade() {
		File f = new File(updateConfig.getUpdateHelpFile());
		if (f.exists() && !f.isDirectory()) {
			try {
				_log.info("upgrade - start ...");
				// The backup folder name is a 14-digit yyyyMMddHHmmss stamp plus the stored
				// version, such as the stamp followed by "-1.2".
				String dirName = new SimpleDateFormat("yyyyMMddHHmmss")
						.format(new Date()) + getStoredVersion();

				// Backups run before any instruction is applied, so they capture the pre-upgrade
				// state.
				backUpProject(dirName);
				backUpDatabase(dirName);

				String version = FileUtils.readFileToString(f, "utf-8");
				String fromBase = CommonUtils.pathJoin(updateConfig.getUpdatePathPackage(), version);

				UpgradeConfig upgradeConfig = UpgradeConfig.load(fromBase
						+ "/" + UpgradeConfig.UPGRADE_CONFIG_FILE,
						updateConfig);

				List<String> cmds = null;
				// Each row is handled by its first field: d deletes, c copies, s runs SQL, e names
				// a command file. Unknown types are ignored.
				for (String[] strArray : upgradeConfig.getContent()) {
					String type = strArray[0];
					switch (type) {
					case "d":
						String dPath = strArray[1];
						// A single star in the file name acts as a wildcard within one directory.
						// For "app*.jar", s1 is "app" and s2 is ".jar", and matching files are
						// deleted. For "app*", s2 stays empty, so every file starting with "app"
						// matches.
						if (dPath.indexOf("*") != -1) {
							String dDirectory = dPath.substring(0,
									dPath.lastIndexOf("/"));
							String dFile = dPath.substring(dPath
									.lastIndexOf("/") + 1);
							// TODO: 更好的实现方法：1。使用apache io提供的其它方案2。使用正则式
							String s1 = dFile.split("\\*", -1)[0], s2 = "";
							if (!dFile.endsWith("*")) {
								s2 = dFile.split("\\*")[1];
							}
							File[] files = new File(dDirectory).listFiles();
							for (File file : files != null ? files : new File[0]) {
								if (file.isFile() && file.getName().startsWith(s1) && file.getName().endsWith(s2)) {
									FileUtils.deleteQuietly(file);
								}
							}
						} else {
							FileUtils.deleteQuietly(new File(dPath));
						}
						_log.info("--d,file/dir : " + dPath);
						break;
					case "c":
						String strFrom = CommonUtils.pathJoin(fromBase, strArray[1]);
						File from = new File(strFrom);
						String strTo = strArray[2];
						File to = new File(strTo);
						// A directory source is copied into the target as a subdirectory, while a
						// file source is copied into the target directory.
						if (from.isDirectory()) {
							_log.info("--c,directory: from=" + strFrom
									+ ", to=" + strTo);
							FileUtils.copyDirectoryToDirectory(from, to);
						}
						if (from.isFile()) {
							_log.info("--c,file     : from=" + strFrom
									+ ", to=" + strTo);
							FileUtils.copyFileToDirectory(from, to);
						}
						break;
					case "s":
						// Runs the update-SQL command with @SQLFILE replaced by the script's path
						// inside the package.
						String sqlFile = CommonUtils.pathJoin(fromBase, strArray[1]);
						String cmd = updateConfig.getUpdateSQLCommand()
								.replace("@SQLFILE", sqlFile);
						_log.info("--s,    sqlcmd   : " + cmd);
						CmdUtil.run(cmd);
						break;
					case "e":
						String eFile = CommonUtils.pathJoin(fromBase, strArray[1]);
						// Only the last e row's file is kept. Its commands run after all other
						// rows.
						cmds = FileUtils.readLines(new File(eFile));
						break;
					default:
						break;
					}
				}

				if (cmds != null) {
					for (String e : cmds) {
						// Lines ending in "#" are skipped.
						if (!e.endsWith("#")) {
							_log.info("--e,       cmd   : " + e);
							String ret = CmdUtil.run(e);
							_log.info("        result   : " + ret);
						}
					}
				}

				_log.info("upgrade - update soft_version ...");
				// The version file is updated only after every instruction succeeds.
				storeSoftVersion( upgradeConfig.getUpdateVersion());

				_log.info("upgrade - clear temp ...");
				// The applied package and the help file are removed, so a second run without a new
				// help file fails at the existence check.
				FileUtils.deleteDirectory(new File(fromBase));
				f.delete();
				_log.info("upgrade - end .");
				return true;
			} catch (Exception e) {
				_log.error(e.getMessage(), e);
				return false;
			}
		} else {
			_log.error("升级文件不存在");
			return false;
		}
	}

	/**
	 * Returns "-" plus the part after the first comma of module.grsx. For "grsx,1.2" that is
	 * "-1.2". A missing file, missing key or read error gives "".
	 */
	private static String getStoredVersion()  {
		
		String versionFile = CommonUtils.pathJoin(
				updateConfig.getUpdatePathBase(), UpdateVersion.version_file);
		File f = new File(versionFile);
		if (f.exists() && f.isFile()) {
			try {
				PropertiesConfiguration props =new Configurations().properties(versionFile);
				if (!props.containsKey("module.grsx")) {
					return "";
				}
				String result = String.valueOf(props.getProperty("module.grsx")).split(",")[1];
				return "-" + result;
			} catch (ConfigurationException e) {
				_log.warn("get stored version warning.",e);
				return "";
			} 
		} else {
			return "";
		}
	}

	/**
	 * Skipped unless there is a non-empty module map or a non-empty local value. Blank module
	 * values are not written, and the file is created with permissions set when absent.
	 */
	private static void storeSoftVersion(UpdateVersion updateVersion) throws IOException, ConfigurationException {

		if (updateVersion.getModules() != null
				&& !updateVersion.getModules().isEmpty()
				|| !StringUtils.isEmpty(updateVersion.getLocal())) {

			String versionFile = CommonUtils.pathJoin(
					updateConfig.getUpdatePathBase(), UpdateVersion.version_file);
			File f = new File(versionFile);
			if (!f.exists() || !f.isFile()) {
				f.createNewFile();
				CommonUtils.setPermissions(f);
			}

			PropertiesConfiguration props = new Configurations().properties(versionFile);
			for (Map.Entry<String, String> entry : updateVersion.getModules()
					.entrySet()) {
				if (StringUtils.isNotBlank(entry.getValue())) {
					props.setProperty(entry.getKey(), entry.getValue());
				}
			}
			if (StringUtils.isNotBlank(updateVersion.getLocal())) {
				props.setProperty(UpdateVersion.key_local,
						updateVersion.getLocal());
			}
			try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(versionFile), "utf-8")) {
				props.write(writer);
			}
		}
	}

	/**
	 * Zips only the configured directories that currently exist into a zip named after the backup
	 * folder.
	 */
	private static void backUpProject(String dirName) throws IOException {
		if (!updateConfig.needBackUpProject()) {
			return;
		}
		_log.info("backUpProject start ...");
		String backDir = updateConfig.getBackUpPath() + "/" + dirName;
		_log.info("backup todir = " + backDir);
		CommonUtils.mkPermittedDirs(backDir);
		
		List<String> backList=new ArrayList<>();
		for(String srcDir:updateConfig.getBackUpProjectContent()){
			if(new File(srcDir).exists()){
				backList.add(srcDir);
			}
		}
		zip(backList.toArray(new String[backList.size()]), backDir + "/" + dirName + ".zip");
		CommonUtils.setPermissions(backDir + "/" + dirName + ".zip");
		_log.info("backUpProject end .");
	}

	private static void backUpDatabase(String dirName) throws IOException {
		if (!updateConfig.needBackUpDatabase()) {
			return;
		}
		_log.info("backUpDatabase start ...");
		String backDir = updateConfig.getBackUpPath() + "/" + dirName;
		CommonUtils.mkPermittedDirs(backDir);
		String sqlFile = backDir + "/" + dirName + ".db";
		if (StringUtils.equals(updateConfig.getBackUpDatabaseType(), "3")) {
			FileUtils.copyFile(new File(updateConfig.getBackUpDatabaseCommand()), new File(sqlFile));
			CommonUtils.setPermissions(sqlFile);
		} else {
			String cmd = updateConfig.getBackUpDatabaseCommand().replace(
					"@SQLFILE", sqlFile);
			CmdUtil.run(cmd);
			CommonUtils.setPermissions(sqlFile);
		}
		_log.info("backUpDatabase end .");
	}

	/**
	 * Writes one zip containing every source tree. Entry names are relative to each source's
	 * parent, so "/opt/app/lib/a.jar" is stored as "lib/a.jar".
	 */
	private static void zip(String[] srcDirs, String targetFile)
			throws IOException {

		try (OutputStream fos = new FileOutputStream(targetFile);
				OutputStream bos = new BufferedOutputStream(fos);
				ArchiveOutputStream aos = new ZipArchiveOutputStream(bos);) {
			for (String srcDir : srcDirs) {
				final Path dirPath = Paths.get(srcDir);
				Files.walkFileTree(dirPath, new SimpleFileVisitor<Path>() {

					// An entry is added for every directory, including empty ones, so the full
					// tree is recreated on unzip.
					@Override
					public FileVisitResult preVisitDirectory(Path dir,
							BasicFileAttributes attrs) throws IOException {
						ArchiveEntry entry = new ZipArchiveEntry(dir.toFile(),
								dirPath.getParent().relativize(dir).toString());
						aos.putArchiveEntry(entry);
						aos.closeArchiveEntry();
						return super.preVisitDirectory(dir, attrs);
					}

					@Override
					public FileVisitResult visitFile(Path file,
							BasicFileAttributes attrs) throws IOException {
						// Each file's bytes are streamed into its entry before the entry is
						// closed.
						ArchiveEntry entry = new ZipArchiveEntry(file.toFile(),
								dirPath.getParent().relativize(file).toString());
						aos.putArchiveEntry(entry);
						try (FileInputStream in = new FileInputStream(file.toFile())) {
							IOUtils.copy(in, aos);
						}
						aos.closeArchiveEntry();
						return super.visitFile(file, attrs);
					}
				});
			}

		}
	}

}
