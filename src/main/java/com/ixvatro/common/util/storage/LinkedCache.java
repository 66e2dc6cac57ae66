/*
 * Adds reference tracking to ICache: a table maps each filename to a "/"-joined list of ids that
 * use it, and a file is deleted only after its last id is removed. The table is saved as the text
 * form of the map in the top-level meta_data file after each change, and setRootDirectory reads it
 * back with fromString. For that reason setRootDirectory must run before anything else, or a later
 * save overwrites the stored links. Pruning skips any file that still has ids.
 */
package com.ixvatro.common.util.storage;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

// Behavior like Unix symbolic links
// Used in order to keep track of files that are referenced by
// ids
// If a file is written, the number of references goes up,
// if it is removed, the number goes down
// if no more references, the file will be deleted
public class LinkedCache extends ICache {
	@SuppressWarnings("serial")
	public class MetaHashMap extends ConcurrentHashMap<String, String> {
		/**
		 * Reads an int count followed by that many UTF key and value pairs, the layout toByte
		 * writes; if reading fails, the entries read so far stay in the map.
		 */
		public void fromByte(final byte[] data) {
			try {
				final ByteArrayInputStream bis = new ByteArrayInputStream(data);
				final ObjectInputStream ois = new ObjectInputStream(bis);
				final int elements = ois.readInt(); // save size
				for (int i = 0; i < elements; i++) { // read and save each
														// value
					final String key = ois.readUTF();
					final String value = ois.readUTF();
					put(key, value);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Parses the map's toString text: "{a=1/2, b=3}" splits into "", "a", "1/2", "b", "3", so
		 * pairs start at index 1; "/" is not a delimiter, so id lists stay whole.
		 */
		public void fromString(final byte[] data) {
			final String s = new String(data);
			final Pattern p = Pattern.compile("[\\{\\}\\=\\, ]++"); // pre-compile
																	// regex
			final String[] split = p.split(s);
			for (int i = 1; i < split.length; i += 2) {
				put(split[i], split[i + 1]);
			}

		}

		/**
		 * Returns an empty array if writing fails.
		 */
		public byte[] toByte() {
			try {
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				final ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeInt(size()); // write size
				for (final Map.Entry<String, String> entry : entrySet()) {
					oos.writeUTF(entry.getKey()); // write each element
													// individually
					oos.writeUTF(entry.getValue());
				}
				oos.flush();
				return bos.toByteArray();
			} catch (final IOException e) {
				e.printStackTrace();
				return new byte[0];
			}
		}
	}

	private static final String LOG_TAG = "LinkedCache";
	private static final String META_FILENAME = "meta_data";

	// metadata containing fileSystemLinks
	MetaHashMap fileSystemLinks = new MetaHashMap();

	private final String SEPARATOR = "/";

	public LinkedCache(final String directory) {
		super(directory, new FiFoCachePolicy(), OWNERSHIP_USER);
	}

	@Override
	public synchronized void cleanCache() {
		if (directory != null) {
			final List<File> filesToDelete = policy.filesToDelete(directory);
			Log.v(LOG_TAG, "##possible canditates: " + filesToDelete.size());
			int deletedFiles = 0;
			for (final File file : filesToDelete) {
				final String links = fileSystemLinks.get(file.getName());
				if ((links == null) || (links.length() == 0)) {
					fileSystemLinks.remove(file.getName());
					file.delete();
					++deletedFiles;
				}
			}
			Log.v(LOG_TAG, "##deleted files: " + deletedFiles);

			try {
				if (!fileSystemLinks.isEmpty()) {
					final byte[] metaContent = fileSystemLinks.toString()
							.getBytes();
					super.writeFile(META_FILENAME, metaContent);
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void clear() {
		if (directory != null) {
			final File[] files = directory.listFiles();
			if (files != null) {
				for (final File file : files) {
					file.delete();
				}
			}
			fileSystemLinks.clear();
		}
	}

	@Override
	public void forceCleanCache() {
	}

	public MetaHashMap getFileSystemLinks() {
		return fileSystemLinks;
	}

	/**
	 * Ids must match exactly: with "12/7", id "7" matches but "1" does not.
	 */
	public boolean hasLink(final String tile, final String id) {
		final boolean result = false;
		final String idsKey = fileSystemLinks.get(tile);
		if (idsKey != null) {
			final String[] references = idsKey.split(SEPARATOR);
			for (final String reference : references) {
				if (reference.equals(id)) {
					return true;
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Adds the links in memory first and saves the table once at the end, rather than once per
	 * link.
	 */
	public void increaseLinkCount(final String id, final Set<String> links)
			throws IOException {
		Log.d("LinkedCache", "LinkedCache#increaseLinkCount...");
		long begin = SystemClock.elapsedRealtime();
		for (final String link : links) {
			increaseLinkCountNonPersistent(id, link);
		}
		Log.v("LinkedCache", "write meta file...");
		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
		Log.v("LinkedCache", "write meta file...");
		Log.d("BENCHMARK", "LinkedMapTilesCache#increaseLinkCount(Set) took"
				+ (SystemClock.elapsedRealtime() - begin) + "#set: "
				+ links.size());
		Log.d("LinkedCache", "LinkedCache#increaseLinkCount done");
	}

	public void increaseLinkCount(final String id, final String filename)
			throws IOException {
		Log.d("LinkedCache", "Increasing link id: " + id + " filename: "
				+ filename);
		increaseLinkCountNonPersistent(id, filename);
		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
	}

	/**
	 * Adds no duplicates: "3/5" with id 5 stays "3/5", and with id 8 it becomes "3/5/8". Nothing
	 * is saved here.
	 */
	protected void increaseLinkCountNonPersistent(final String id,
			final String filename) {
		String references = fileSystemLinks.get(filename);
		if (references != null) {
			final String[] split = references.split(SEPARATOR);
			boolean alreadyIn = false;
			for (int i = 0; i < split.length; i++) {
				if (split[i].equals(id)) {
					alreadyIn = true;
					break;
				}
			}
			if (!alreadyIn) {
				references += SEPARATOR + id;
			}
		} else {
			references = id;
		}
		fileSystemLinks.put(filename, references);
	}

	/**
	 * Drops the id from every entry, so "3/5/8" without 5 is rebuilt as "3/8"; entries left with
	 * no ids are removed together with their files. The concurrent map lets entries be removed
	 * while the loop is still going through it.
	 */
	public void removeAllFiles(final String id) throws IOException {
		long begin = System.currentTimeMillis();
		Log.d("LinkedCache", "Removing all files of id: " + id);
		final String ids = id;
		final StringBuffer sb = new StringBuffer();
		for (final Map.Entry<String, String> entry : fileSystemLinks.entrySet()) {
			final String[] links = entry.getValue().split(SEPARATOR);
			// set them to NULL
			for (int i = 0; i < links.length; i++) {
				if (links[i].equals(ids)) {
					links[i] = null;
				}
			}
			sb.delete(0, sb.length());
			// combine them
			for (final String link : links) {
				if (link != null) {
					sb.append(link).append(SEPARATOR);
				}
			}
			String value = sb.toString();
			if (value.length() > 0) {
				if (value.endsWith(SEPARATOR)) {
					value = value.substring(0, value.length() - 1);
				}
				fileSystemLinks.put(entry.getKey(), value);
			} else {
				// the file as no users, delete
				fileSystemLinks.remove(entry.getKey());
				super.removeFile(entry.getKey());
				this.removeFileFromDirStructure(entry.getKey());

			}
		}
		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
		Log.d("BENCHMARK",
				"LinkedMapTilesCache#removeAllFiles took: "
						+ (System.currentTimeMillis() - begin));
	}

	/**
	 * Removes every copy of the id from the file's list and deletes the file once the list is
	 * empty.
	 */
	public void removeFile(final String id, final String filename)
			throws IOException {
		String references = fileSystemLinks.get(filename);
		if (references != null) {
			final String[] split = references.split(SEPARATOR);
			references = "";
			for (final String part : split) {
				if (!part.equals(id)) {
					references += part + SEPARATOR;
				}
			}
			if (references.endsWith(SEPARATOR)) {
				references = references.substring(0, references.length() - 1);
			}

			if (references.length() == 0) {
				// delete file
				removeFileFromDirStructure(filename);
				fileSystemLinks.remove(filename);
			} else {
				fileSystemLinks.put(filename, references);
			}
		} else {
			// A file with no entry in the table is deleted outright.
			removeFileFromDirStructure(filename);
		}
		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
	}

	@Override
	public void setRootDirectory(final File rootDir) {
		super.setRootDirectory(rootDir);
		try {
			final byte[] data = super.loadFile(META_FILENAME);
			if (data != null) {
				fileSystemLinks.fromString(data);
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike increaseLinkCount, this appends the id without a duplicate check, so writing id 3
	 * twice gives "3/3"; removeFile later drops both copies.
	 */
	public void writeFile(final String id, final String filename,
			final byte[] data) throws IOException {
		writeFile(filename, data);
		String references = fileSystemLinks.get(filename);
		if (references == null) {
			references = id;
		} else {
			references += SEPARATOR + id;
		}
		fileSystemLinks.put(filename, references);
		super.writeFile(META_FILENAME, fileSystemLinks.toString().getBytes());
	}

}
