package com.ixvatro.common.util.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Selects files by last-modified time: everything older than 30 days is deleted, oldest first.
 */
public class FiFoCachePolicy implements ICachePolicy {


    /**
     * Holds both a {@link java.io.File} reference and the last time it was modified.
     */
    class Pair implements Comparable<Pair>
    {
        public File file;
        public long timestamp;

        public Pair(File file) {
            this.file = file;
            timestamp = file.lastModified();
        }

        @Override
        public int compareTo(Pair another) {
            long u = another.timestamp;
            return timestamp < u ? -1 : timestamp == u ? 0 : 1;
        }
    }


    /**
     * 24 * 30 * 3,600,000 ms = 2,592,000,000 ms, which is 30 days; the L suffix keeps the product
     * in long.
     */
    private static final long EXPIRATION_MAP_TILES_TRESHOLD = 24 * 30 * 3600000L; // 30 days

    
    /**
     * Compiles a list of child files that should be deleted, by means of a FiFo. Older files will be deleted.
     * Recent files will be either skipped or completely ignored.
     *
     * @param file -- root to be delegated the search.
     * @return a list of {@link java.io.File} files to be deleted, if any.
     */
    public List<File> filesToDelete(File file) {
        List<File> result = new ArrayList<File>();
        if ((file != null) && (file.exists())) {
            File[] files = file.listFiles();
            if (files != null) {
                Pair[] pairs = new Pair[files.length];
                for (int i = 0; i < files.length; i++) {
                    pairs[i] = new Pair(files[i]);
                }

                // sorting by timestamp
                Arrays.sort(pairs);

                // Because the pairs are sorted ascending, the first file that is not expired ends
                // the scan; every later file is newer.
                for (Pair p: pairs) {
                    if (p.timestamp + EXPIRATION_MAP_TILES_TRESHOLD < System.currentTimeMillis())
                        result.add(p.file);
                    else
                        break;
                }
            }
        }

        return result;
    }


    /**
     * Touching a file on use resets its age, so files in active use are never expired.
     */
    public void updateFile(File pFile) {
        if (pFile != null && pFile.exists()) {
        	pFile.setLastModified(System.currentTimeMillis());
        }
    }


}
