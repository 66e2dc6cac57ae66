package com.ixvatro.common.gpx;

import android.content.Context;
import android.graphics.RectF;

import com.ixvatro.common.gpx.basic.GPX;
import com.ixvatro.common.gpx.basic.GPXTrack;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.LinkedHybridMapTilesCache;
import com.ixvatro.common.util.storage.LinkedMapTilesCache;
import com.ixvatro.common.util.storage.LinkedSatMapTilesCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps imported GPX data as files under <external files dir>/gpx/import plus an in-memory list.
 * The list must match those files, so the methods that change both are synchronized.
 */
public class GPXManager {
    private final Context context;

    private final GPXFileWriter gpxWriter;

    private File baseDir;

    private File importDir;

    private final List<GPX> importedGPXFiles = new ArrayList<>();

    /**
     * A label is cut only when it is longer than this, and it is then cut to this length plus one,
     * so 26 characters with the default.
     */
    public static int MAX_FILENAME_LENGTH = 25;

    public GPXManager(Context context) {
        this.context = context;
        gpxWriter = new GPXFileWriter();
        prepare();
    }

    /**
     * Deletes all files found inside of a directory (does not recurse down the tree).
     *
     * @param dir the directory to empty of files
     * @return true if every file could be deleted, false otherwise
     */
    protected synchronized boolean clearDirectory(File dir){
        if (!dir.isDirectory()){
            return false;
        }
        boolean result = true;
        // listFiles() returns null on an I/O error, which would throw here. Only plain deletes are
        // done, so a non-empty subdirectory makes the result false.
        for (File file : dir.listFiles()){
            if (!file.delete()){
                result = false;
            }
        }
        return result;
    }

    public synchronized boolean deleteImportedGPXFile(GPX gpx) {
        // The filename is stored without its extension; ".gpx" is appended wherever the file is
        // resolved.
        File file = new File(importDir, gpx.getFilename()+".gpx");
        if(file.exists()) {
            file.delete();
            importedGPXFiles.remove(gpx);

            try {
                //Also remove the cached map tiles
                ICache mapTilesCache = ExternalStorageManager.getInstance().getCache(LinkedMapTilesCache.class);
                if(mapTilesCache != null && mapTilesCache instanceof LinkedMapTilesCache) {
                    LinkedMapTilesCache linkedCache = (LinkedMapTilesCache) mapTilesCache;
                    // The tile caches key their files by the String hashCode of the GPX filename.
                    // Renaming a GPX orphans its cached tiles, because the new name has a
                    // different key.
                    linkedCache.removeAllFiles(String.valueOf(gpx.getFilename().hashCode()));
                }

                ICache satTilesCache = ExternalStorageManager.getInstance().getCache(LinkedSatMapTilesCache.class);
                if(satTilesCache != null && satTilesCache instanceof LinkedSatMapTilesCache) {
                    LinkedSatMapTilesCache linkedCache = (LinkedSatMapTilesCache) satTilesCache;
                    linkedCache.removeAllFiles(String.valueOf(gpx.getFilename().hashCode()));
                }

                ICache hybridTilesCache = ExternalStorageManager.getInstance().getCache(LinkedHybridMapTilesCache.class);
                if(hybridTilesCache != null && hybridTilesCache instanceof LinkedHybridMapTilesCache) {
                    LinkedHybridMapTilesCache linkedCache = (LinkedHybridMapTilesCache) hybridTilesCache;
                    linkedCache.removeAllFiles(String.valueOf(gpx.getFilename().hashCode()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }
        return false;
    }

    /**
     * Returns the live internal list, not a copy, so callers see later changes and iterating it
     * races with the synchronized mutators.
     */
    public synchronized List<GPX> getImportedGPXFiles() {
        return importedGPXFiles;
    }

    public synchronized List<GPX> importGPXFile(InputStream is, RectF boundingBox) throws GPXException {

        long start = System.currentTimeMillis();

        GPXFileParser parser = new GPXFileParser(true, boundingBox);
        parser.parseGPX(HttpRequest.readStreamToArray(is));

        long end = System.currentTimeMillis();
        MDVLogger.d("GPX", "GPX parsing took " + (end - start) + "ms");

        // The empty-result check comes before the bounding box check, so unparseable input reports
        // code 2 rather than code 1.
        if(parser.getGPXList() == null || parser.getGPXList().size() == 0) {
            throw new GPXException(2, "GPX Track could not be parsed");
        }

        if(!parser.isGPXTrackInBoundingBox()) {
            throw new GPXException(1, "GPX Track is out of the legal boundingbox");
        }

        long writeStart = System.currentTimeMillis();

        for(GPX gpx : parser.getGPXList()) {
            //We need to link these to some file
            GPXTrack trk = gpx.getTracks().get(0);
            String label = gpx.getLabelOfTrack(trk);
            if(label == null) {
                label = "track";
            }
            if(label.length() > MAX_FILENAME_LENGTH) {
                label = label.substring(0,MAX_FILENAME_LENGTH+1);
            }
            // Replaces path separators, dots and spaces with underscores and drops quotes, commas
            // and semicolons. The result serves as both the file name and the cache key.
            label = label.replace(".", "_").replace(" ","_").replace("/", "_").replace("\\", "_").replace("\"", "").replace("'", "").replace(",", "").replace(";","");

            gpx.setFilename(label);

            //make sure this file does not exist
            File gpxFile = new File(importDir, gpx.getFilename() + ".gpx");

            int c = 1;
            String suffix = "";
            while(gpxFile.exists()) {
                // Strips the previous "_n" suffix before adding the next, so "Tour", "Tour_1",
                // "Tour_2" are tried in turn instead of building "Tour_1_2".
                String filenameWithoutSuffix = gpx.getFilename().substring(0, gpx.getFilename().length() - suffix.length());
                suffix = "_"+c;
                gpx.setFilename(filenameWithoutSuffix + suffix);
                gpxFile = new File(importDir, gpx.getFilename() + ".gpx");
                c++;
            }

            // The write result is ignored: a GPX is still added to the list even if writing
            // failed.
            gpxWriter.writeToFile(gpx, gpxFile);
        }
        long writeEnd = System.currentTimeMillis();
        MDVLogger.d("GPX", "GPX writing took " + (writeEnd - writeStart) + "ms");

        List<GPX> newGPXList = parser.getGPXList();
        importedGPXFiles.addAll(newGPXList);

        return newGPXList;
    }

    /**
     * Splits at the first dot, so "a.b.gpx" is treated as extension "b.gpx" and skipped. Names
     * without a dot throw inside the try and are dropped. A null list from an unreadable directory
     * is not handled.
     */
    public List<String> listImportedGPXFilenames() {
        String[] fileNames = importDir.list();
        List<String> fileNamesWithoutExtension = new ArrayList<>(fileNames.length);
        for(int i = 0; i < fileNames.length; i++) {
            try {
                int dotIndex = fileNames[i].indexOf(".");
                String fileName = fileNames[i].substring(0, dotIndex);
                String ext = fileNames[i].substring(dotIndex + 1);
                if ("gpx".equalsIgnoreCase(ext)) {
                    fileNamesWithoutExtension.add(fileName);
                }
            } catch (Exception e) {
                //Ugly - but for some index issues we just dont add
            }
        }

        return fileNamesWithoutExtension;
    }



    private void prepare() {
        // getExternalFilesDir can return null when external storage is unavailable; the directory
        // then resolves relative to "gpx".
        baseDir = new File(context.getExternalFilesDir(null), "gpx");
        if(!baseDir.exists()) {
            baseDir.mkdirs();
        }

        importDir = new File(baseDir, "import");
        if(!importDir.exists()) {
            importDir.mkdirs();
        }
    }


    /**
     * Just a loader, part 2 of a 2step loading process
     * The first step of initializing this manager is quick
     * and should be done in the main GUI thread.
     * To run 'reload' within the GUI thread may not be a
     * very good idea (depends on the installation size)
     * so callers should call this reload method in a thread instead.
     *
     * Use reloadImportedGPXFilesAsync() to do reloading in a new thread
     */
    public synchronized void reloadImportedGPXFiles() {
        File[] gpxFiles = importDir.listFiles();
        importedGPXFiles.clear();
        for(File file : gpxFiles) {
            try {
                InputStream is = new FileInputStream(file);
                GPXFileParser parser = new GPXFileParser();
                parser.parseGPX(HttpRequest.readStreamToArray(is));

                // Uses the last dot, unlike listImportedGPXFilenames. A file without a dot makes n
                // -1 and throws StringIndexOutOfBoundsException, which is not caught.
                int n = file.getName().lastIndexOf(".");
                String fileName = file.getName().substring(0,n);

                for(GPX gpx : parser.getGPXList()) {
                    gpx.setFilename(fileName);
                    importedGPXFiles.add(gpx);
                }
                // The stream is closed only on success; a parse failure leaves it open.
                is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GPXException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * See reloadImportedGPXFiles() for more information.
     * This method provides an async reload, creating a thread
     * and finally triggering a listener. The listener might be called
     * from within the new thread and not from the GUI thread.
     */
    public void reloadImportedGPXFilesAsync(final TrackLoaderListener listener) {
        // Runs on a new thread each call. The listener fires on that thread, after
        // reloadImportedGPXFiles has released the lock.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                reloadImportedGPXFiles();
                if(listener != null) {
                    listener.onTracksLoaded();
                }
            }
        });
        t.start();
    }


    /**
     * Saves a GPX instance to disk, overwriting it
     * if a filename already exists
     *
     * Not much error handling for now
     */
    public synchronized void saveImportedGPX(GPX gpx) {
        File file = new File(importDir, gpx.getFilename() + ".gpx");
        if(file.exists()) {
            file.delete();
            // remove relies on GPX equality; when equals is not overridden, a different instance
            // with the same filename stays in the list, and add leaves two entries.
            importedGPXFiles.remove(gpx);
        }
        File gpxFile = new File(importDir, gpx.getFilename() + ".gpx");
        gpxWriter.writeToFile(gpx, gpxFile);
        importedGPXFiles.add(gpx);
    }


    public interface TrackLoaderListener {
        public void onTracksLoaded();
    }
}
