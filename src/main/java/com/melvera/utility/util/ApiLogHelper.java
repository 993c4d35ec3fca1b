package com.melvera.utility.util;

import android.os.Environment;

import com.ralrevio.common.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helper class to collect API traces in background.
 * 
 * Log files are created in the public RalreVio folder of external storage as
 * RalreVio.yyyyMMdd.HHmmss.csv and old files are deleted automatically.
 * 
 */
public class ApiLogHelper {
	
	private static final Logger L = new Logger(ApiLogHelper.class);
	
	private static final String SD_FOLDER_NAME = "RalreVio";
	
	private static final int MAX_NUMBER_OF_SAVED_FILES = 3;
	private static final int API_LOG_CACHE_LENGTH = 1000;
	
	//
	// PUBLIC API
	//
	
	/**
	 * Starts background logging.
	 * 
	 * Clears old log files and starts caching log entries until stop() is called.
	 */
	public static void start() {
		start(API_LOG_CACHE_LENGTH);
	}
	
	/**
	 * Starts background logging.
	 * 
	 * Clears old log files and starts caching log entries until stop() is called.
	 * 
	 * @param cacheLength
	 *            The maximum number of log entries to cache.
	 */
	public static void start(int cacheLength) {
		L.d("start");
		// Old files are purged before caching starts. This leaves at most three, and stop() then
		// adds one, so four can exist.
		purgeOldLogFiles();
		Logger.startCaching(cacheLength);
	}
	
	/**
	 * Stops background logging and saves the log file.
	 */
	public static void stop() {
		L.d("stop");
		// The cache is written out before caching is stopped.
		saveLogFile();
		Logger.stopCaching();
	}
	
	private static File getLogFolder() {
		File extdir = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// The result of mkdirs is ignored. Callers get null only when storage is not mounted.
			extdir = Environment.getExternalStoragePublicDirectory(SD_FOLDER_NAME);
			extdir.mkdirs();
		} else {
			L.e("getLogFolder external storage not available");
		}
		return extdir;
	}
	
	public static File saveLogFile() {
		L.d("saveLogFile");
		
		File file;
		final List<Logger.CacheEntry> cache = Logger.getCache();
		
		// Returns null when there is nothing cached.
		if (cache == null || cache.size() == 0) {
			L.w("saveLogFile log cache not found");
			file = null;
		} else {
			final File dir = getLogFolder();
			if (dir != null) {
				Date now = new Date(System.currentTimeMillis());
				// The name has second resolution, so a second save within the same second replaces
				// the earlier file.
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.getDefault());
				final String timestamp = fmt.format(now);
				file = new File(dir, "RalreVio." + timestamp + ".csv");
				if (file.exists()) {
					file.delete();
				}
				BufferedOutputStream bos = null;
				try {
					bos = new BufferedOutputStream(new FileOutputStream(file));
					for (Logger.CacheEntry cacheEntry : cache) {
						String txt = cacheEntry.toString();
						// Uses the default charset, and no separator is added, so each entry's
						// text must carry its own line end.
						bos.write(txt.getBytes());
					}
					bos.close();
				} catch (Exception e) {
					L.e("prepareLogFile", e.getMessage());
					e.printStackTrace();
					// Returns null on any write failure; a partly written file may stay on disk.
					file = null;
				} finally {
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				L.e("saveLogFile external storage not available");
				file = null;
			}
		}
		
		return file;
	}
	
	public static File[] getAllLogFiles() {
		File logFiles[] = null;
		File logFolder = getLogFolder();
		if (logFolder != null) {
			logFiles = logFolder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if (filename.startsWith("RalreVio.") && filename.endsWith(".csv")) {
						return true;
					} else {
						return false;
					}
				}
			});
			if (logFiles != null) {
				// All names share one prefix and a fixed-width timestamp, so sorting by path puts
				// them oldest first.
				Arrays.sort(logFiles);
			} else {
				logFiles = new File[0];
			}
		} else {
			L.e("getAllLogFiles external storage not available");
			logFiles = new File[0];
		}
		return logFiles;
	}
	
	/**
	 * @return number of files purged
	 */
	public static int purgeOldLogFiles() {
		int filesDeletedCount = 0;
		L.d("purgeOldLogFiles");
		File logFiles[] = getAllLogFiles();
		// For example, with 5 files this is 2, so logFiles[0] and [1] are deleted. With 3 or fewer
		// it is at most 0 and nothing is deleted. Failed deletes are not counted.
		final int deleteOlderThanIndex = logFiles.length - MAX_NUMBER_OF_SAVED_FILES;
		for (int i = 0; i < deleteOlderThanIndex; i++) {
			File file = logFiles[i];
			if (file.delete()) {
				L.d("purgeOldLogFiles delete OK", file);
				filesDeletedCount++;
			} else {
				L.e("purgeOldLogFiles delete FAILED", file);
			}
		}
		return filesDeletedCount;
	}
}
