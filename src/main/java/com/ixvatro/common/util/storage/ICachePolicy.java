/*
 * Picks the files in a folder that can be pruned and is told about each file that is read or
 * written.
 */
package com.ixvatro.common.util.storage;

import java.io.File;
import java.util.List;

public interface ICachePolicy {
	public List<File> filesToDelete(final File directory);
	public void updateFile(final File file);
}
