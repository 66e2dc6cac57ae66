/*
 * Stores files, mainly map tiles, under one folder per cache instance, and tells a pluggable
 * ICachePolicy about each read and write; the same policy later picks which files to prune. The
 * folder stays null until setRootDirectory joins a root with the name given to the constructor,
 * and most operations do nothing until then. Tile files go into nested subfolders worked out from
 * the numbers in their names, and loadFile moves files left at the top level into that layout.
 * Pruning and forced cleaning walk the whole tree, and size adds up file lengths across it.
 */
package com.ixvatro.common.util.storage;

import android.os.SystemClock;

import com.ixvatro.common.util.MDVLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public abstract class ICache {
	public static final int ERROR_CODE_GENERIC_ERROR = 999;
	public static final int OWNERSHIP_SYSTEM = 0;
	public static final int OWNERSHIP_USER = 1;

	public static final String TYPE_GIS_DATA = "gis";
	public static final String TYPE_HYBRID = "hyb";
	public static final String TYPE_IT_LOS = "it_los";
	public static final String TYPE_MAP = "map";
	public static final String TYPE_NETPLAN = "netplan";
	public static final String TYPE_OSM = "osm";
	public static final String TYPE_OSM_INVERSE = "osm_inverse";
	public static final String TYPE_SATELLITE = "sat";
	public static final String TYPE_TOP = "top";
	// one per cache instance
	protected File directory = null;
	// SYSTEM, USER owned
	private int ownership = OWNERSHIP_SYSTEM;
	// there is a policy for every type of cache
	protected ICachePolicy policy = null;

	/**
	 * Folder name below the root; setRootDirectory appends it to the root path.
	 */
	private final String cacheDirectoryPart;

	public ICache(final String directory, final ICachePolicy policy,
			final int ownership) {
		this.cacheDirectoryPart = directory;
		this.policy = policy;
		this.ownership = ownership;
	}

	/**
	 * Does nothing before a root is set; otherwise prunes through the policy and logs how many
	 * milliseconds that took.
	 */
	public void cleanCache() {
		if (directory != null) {
			long begin = SystemClock.elapsedRealtime();
			cleanCache(directory);
			MDVLogger.v("BENCHMARK", "cleanCache took: "
					+ (SystemClock.elapsedRealtime() - begin));
		}
	}

	/**
	 * Only files chosen by the policy are removed; every folder is recursed into, whatever its
	 * own age, and its contents are filtered by the policy again.
	 */
	private void cleanCache(final File folder) {
		final List<File> filesToDelete = policy.filesToDelete(folder);
		final File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (final File file : files) {
			if (file.isDirectory()) {
				cleanCache(file);
			} else if (filesToDelete.contains(file) && file.exists()) {
				file.delete();
			}
		}
	}

	public void clear() {
		forceCleanCache();
	}

	@Override
	public boolean equals(final Object obj) {
		boolean result = true;
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (getClass() != obj.getClass()) {
			result = false;
		} else {
			final ICache other = (ICache) obj;
			if (cacheDirectoryPart == null) {
				if (other.cacheDirectoryPart != null) {
					result = false;
				}
			} else if (!cacheDirectoryPart.equals(other.cacheDirectoryPart)) {
				result = false;
			}
		}
		return result;
	}

	public void forceCleanCache() {
		if (directory != null) {
			forceCleanCache(directory);
		}
	}

	/**
	 * Deletes every file at any depth but leaves the folders in place; the policy is not
	 * consulted.
	 */
	private void forceCleanCache(final File folder) {
		final File[] filesToDelete = folder.listFiles();
		if (filesToDelete == null) {
			return;
		}
		for (final File file : filesToDelete) {
			if (file.isDirectory()) {
				forceCleanCache(file);
			} else if (file.exists()) {
				file.delete();
			}
		}
	}

	public File getDirectory() {
		return directory;
	}

	/**
	 * Expects a name of the form row_column_zoom; for "250_1234_12" the column folder is
	 * columns1200-1299 and the row folder is rows200-299, giving
	 * "/Zoomlevel12/columns1200-1299/column1234/rows200-299".
	 */
	protected String getDirectoryStructureOfTile(String filename) {
		String dir = "";
		try {
			String[] tileData = filename.split("_");
			int row = Integer.parseInt(tileData[0]);
			int column = Integer.parseInt(tileData[1]);
			int zoomlevel = Integer.parseInt(tileData[2]);

			int multiplier = column / 100;
			final String columnsDir = "columns" + ((multiplier + 1) * 100 - 100)
					+ "-" + ((multiplier + 1) * 100 - 1);
			multiplier = row / 100;
			final String rowsDir = "rows" + ((multiplier + 1) * 100 - 100)
					+ "-" + ((multiplier + 1) * 100 - 1);

			dir = "/Zoomlevel" + zoomlevel + "/" + columnsDir + "/column"
					+ column + "/" + rowsDir;
		} catch (NumberFormatException e) {

		}

		// Stays empty when one of the first three parts is not an integer, as with meta_data, so
		// such files sit directly in the cache folder.
		return dir;
	}

	public String getName() {
		return getClass().toString();
	}

	public int getOwnership() {
		return ownership;
	}

	public ICachePolicy getPolicy() {
		return policy;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((cacheDirectoryPart == null) ? 0 : cacheDirectoryPart
						.hashCode());
		return result;
	}

	/**
	 * Checks only the nested path, so a file still waiting at the top level for loadFile to move
	 * it counts as absent.
	 */
	public boolean inCache(String filename) {
		// use all the filesystem in order to get the filename
		File file = new File(directory + getDirectoryStructureOfTile(filename),
				filename);
		return file.exists();
	}

	public File[] listFiles() {
		return directory.listFiles();
	}

	public byte[] loadFile(File file) throws IOException {
		return loadFile(file.getName());
	}

	/**
	 * Returns null when no root is set or the file is missing; otherwise it returns the bytes of
	 * the nested copy and tells the policy about that file.
	 */
	public byte[] loadFile(String filename) throws IOException {
		byte[] result = null;
		long begin = SystemClock.elapsedRealtime();
		if (directory != null) {
			File fileDirectory = new File(directory.getPath()
					+ getDirectoryStructureOfTile(filename));
			File fileInRoot = new File(directory, filename);
			File fileInDirectories = new File(fileDirectory, filename);

			// migration code
			if (!fileInRoot.equals(fileInDirectories) && fileInRoot.exists()) {
				if (!fileInDirectories.exists()) {
					FileInputStream fis = new FileInputStream(fileInRoot);
					byte data[] = new byte[(int) fileInRoot.length()];
					fis.read(data);
					writeFile(filename, data);
					fis.close();
				}
				// delete the tile from the root
				fileInRoot.delete();
			}

			if (fileInDirectories.exists()) {
				FileInputStream fis = new FileInputStream(fileInDirectories);
				byte data[] = new byte[(int) fileInDirectories.length()];
				fis.read(data);
				MDVLogger.v(
						"TilesCache",
						getClass().getSimpleName() + "#loadFile: [" + filename
								+ "] size: " + data.length + " took: "
								+ (SystemClock.elapsedRealtime() - begin));
				result = data;
				fis.close();
				if (result != null) {
					// The policy is told about the subfolder path the data was read from.
					File finalFile = fileInDirectories;
					policy.updateFile(finalFile);
				}
			}

		}
				
		return result;
	}

	public void removeFile(String filename) throws IOException {
		if (directory != null) {
			String path = directory.getPath()
					+ getDirectoryStructureOfTile(filename);
			File newDir = new File(path);
			File file = new File(newDir, filename);
			file.delete();
		}
	}

	protected void removeFileFromDirStructure(String filename)
			throws IOException {
		if (directory != null) {
			String path = directory.getPath()
					+ getDirectoryStructureOfTile(filename);
			File newDir = new File(path);
			File file = new File(newDir, filename);
			file.delete();
		}
	}

	public void setOwnership(int ownership) {
		this.ownership = ownership;
	}

	public void setPolicy(ICachePolicy policy) {
		this.policy = policy;
	}

	/**
	 * For a root "root" and a folder name "map_tiles", the cache folder becomes "root/map_tiles";
	 * a null root turns every operation back into a no-op.
	 */
	public void setRootDirectory(final File rootDir) {
		if (rootDir == null) {
			directory = null;
		} else {
			directory = new File(rootDir + File.separator + cacheDirectoryPart);
		}
	}

	public long size() {
		return directory == null ? 0 : size(directory);
	}

	/**
	 * An unreadable folder adds 0 to the total rather than failing the sum.
	 */
	private long size(final File folder) {
		long result = 0;
		final File[] files = folder.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					result += size(files[i]);
				} else {
					result += files[i].length();
				}
			}
			return result;
		} else {
			return result;
		}
	}

	@Override
	public String toString() {
		return "Cache [directory=" + directory + ", policy=" + policy
				+ ", ownership=" + ownership + ", cacheDirectoryPart="
				+ cacheDirectoryPart + "]";
	}

	public void writeFile(String filename, byte[] data) throws IOException {
		writeFile(filename, data, true);
	}

	/**
	 * The meta_data file is always kept at the top level, and tile folders are created when they
	 * are first needed.
	 */
	protected void writeFile(String filename, byte[] data, boolean overwrite)
			throws IOException {
		if (directory != null) {

			File dir = directory;
			if (!filename.equals("meta_data")) {
				dir = new File(directory.getPath()
						+ getDirectoryStructureOfTile(filename));
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}

			File file = new File(dir, filename);
			// On an existing file that is not overwritten, this refreshes its timestamp; on a new
			// file it has no effect because the file does not exist yet.
			file.setLastModified(System.currentTimeMillis());
			if (!file.exists() || overwrite) {
				FileOutputStream out = new FileOutputStream(file);
				out.write(data, 0, data.length);
				out.close();
			}
			// The policy is told about the file even when its old content was kept.
			policy.updateFile(file);
		}
	}
}
