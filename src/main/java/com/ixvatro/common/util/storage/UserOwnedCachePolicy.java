/*
 * Policy that never offers a file for deletion and ignores reads and writes, so pruning with it
 * removes nothing.
 */
package com.ixvatro.common.util.storage;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class UserOwnedCachePolicy implements ICachePolicy {
	@Override
	public List<File> filesToDelete(final File directory) {
		return Collections.emptyList();
	}

	@Override
	public void updateFile(final File file) {
	}
}
