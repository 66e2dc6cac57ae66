package com.ixvatro.common.util;

import android.os.SystemClock;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.tiles.TileFileSystemProvider;
import com.ixvatro.common.util.storage.LinkedCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a ZIP into targetPath as tmp.zip, then extracts it there; the same object is the HTTP
 * listener for its own request.
 */
public class ZIPFetcher implements IHttpListener {
	
	private static final String TAG = "ZIPFetcher";

	private static final int BUFFER_SIZE = 8192;
	
	private String zipLocationURL;
	private String targetPath;
	private boolean abortDownloading = false;
	private ZIPFetcherListener listener;
	
	private TileFileSystemProvider tileProvider;
	private String referenceID;
	
	public interface ZIPFetcherListener {
		void downloadProgressUpdate(int totalKBytesDownloaded);
		void downloadFinished();
		void unzipFinished();
	}
	
	public ZIPFetcher(String zipLocationURL, String targetPath) {
		this.zipLocationURL = zipLocationURL;
		this.targetPath = targetPath;
	}

	public ZIPFetcher(String zipLocationURL, String targetPath,
			TileFileSystemProvider tileFS, String referenceID) {
		this(zipLocationURL, targetPath);
		this.tileProvider = tileFS;
		this.referenceID = referenceID;
	}

	@Override
	public void onAborted(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// The download and extraction both run inside this callback, so whichever thread delivers
		// the response does all the file I/O.
		long start = SystemClock.elapsedRealtime();
		InputStream content = request.getInputStream();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(targetPath + "/tmp.zip");
		    byte[] tmp = new byte[BUFFER_SIZE];
		    int bytes = 0;
		    int totalBytesRead = 0;
		    int j = 0;
		    // abortDownloading is checked after each read, so an abort stops at the next chunk of
		    // up to 8192 bytes.
		    while ((bytes = content.read(tmp)) > 0 && !abortDownloading) {
		    	fos.write(tmp, 0, bytes);
		    	totalBytesRead += bytes;
		    	// Progress fires once per 50 chunks rather than per chunk; with full 8192-byte
		    	// reads that is about every 400 KB, e.g. 409600 bytes reports 400.
		    	if (j >= 50 && listener != null) {
		    		j = 0;
			    	listener.downloadProgressUpdate(totalBytesRead / 1024);
		    	}
		    	j++;
		    }
		    // Closed here so the file is complete before downloadFinished; the second close in
		    // finally is then a no-op.
		    fos.close();
		    if (listener != null && !abortDownloading) {
		    	listener.downloadFinished();
		    }
		} catch (FileNotFoundException e) {
			MDVLogger.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			MDVLogger.e(TAG, e.getMessage(), e);
		} catch (Exception e) {
			MDVLogger.e(TAG, e.getMessage(), e);
		} finally {
			// Restores the 30 s default that startFetching raised to 10 minutes; this is a static
			// field, so it affects every HttpGetRequest meanwhile.
			HttpGetRequest.CONNECTION_TIMEOUT = 30 * 1000;
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			if (content != null) {
				try {
					content.close();
				} catch (IOException e) {
				}
			}
		}
		long finish = SystemClock.elapsedRealtime();
		MDVLogger.v(TAG, "ZIP Download took " + (finish - start) + "ms.");
		try {
			// Runs even if the download threw, in which case tmp.zip may be partial or absent and
			// extractAll throws IOException, logged below.
			if (!abortDownloading) {
				// Keeps sub-directories, keeps file extensions and deletes tmp.zip afterwards.
				extractAll(targetPath + "/tmp.zip", targetPath, true, false);
			}
		} catch (IOException e) {
			MDVLogger.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Call this method to start the download & unzip process
	 */
	public void startFetching() {
		// Static and shared: every HttpGetRequest started before onResponseReceived resets it also
		// gets the 10-minute timeout.
		HttpGetRequest.CONNECTION_TIMEOUT = 600000;
		HttpGetRequest.request(zipLocationURL, this);
	}
	
    /**
     * Copies only the current entry; ZipInputStream returns -1 at the entry's end, not the
     * archive's. An existing file at filePath is overwritten.
     */
    private void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath), BUFFER_SIZE);
        byte[] bytesIn = new byte[BUFFER_SIZE];
        while (true) {
        	int read = zipIn.read(bytesIn);
        	if (read == -1) {
        		break;
        	}
            bos.write(bytesIn, 0, read);
        }
        bos.close();		
    }

    /**
     * Extracts all files to the root of targetPath, regardless whether they're saved in some sub-directory on the ZIP
     * 
     * @param zipFilePath will be deleted if deleteZIP == true
     * @param useFileExtensions if true use the original file extension, otherwise cut it from the file name
     * @throws IOException
     */
	public void extractAllFilesToRoot(String zipFilePath, String destDirectory, boolean deleteZIP, boolean useFileExtensions) throws IOException {
		long start = SystemClock.elapsedRealtime();
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            // mkdir creates only the last level, so a missing parent leaves destDirectory absent
            // and the first write fails.
            destDir.mkdir();
        }
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
        ZipEntry entry = zipIn.getNextEntry();
        // iterates over entries in the zip file
        while (entry != null) {
            if (!entry.isDirectory()) {
            	// Only the last path segment is kept, so entries with the same name in different
            	// folders overwrite each other; the last one wins.
            	String[] entryNames = entry.getName().split("/");
            	String fileName = entryNames[entryNames.length - 1];
            	String filePath = null;
            	if (!useFileExtensions) {
            		// Cuts at the first dot, so "a.b.png" becomes "a"; a name without a dot is kept
            		// whole.
            		if (fileName.indexOf(".") >= 0) {
            			fileName = fileName.substring(0, fileName.indexOf("."));
            		}
            		filePath = destDirectory + File.separator + fileName;
            	} else {
            		filePath = destDirectory + File.separator + fileName;
            	}
            	// Even a bare name can escape, e.g. "..", so the canonical check is still needed.
            	if (isWithinDirectory(destDirectory, filePath)) {
            		// if the entry is a file, extracts it
            		extractFile(zipIn, filePath);
            	} else {
            		MDVLogger.e(TAG, "Skipping ZIP entry outside of target directory: " + entry.getName());
            	}
            }
            // Each entry must be closed before getNextEntry so skipped or partly read data is
            // discarded.
            zipIn.closeEntry();
            entry = zipIn.getNextEntry();
        }
        zipIn.close();
        if (deleteZIP) {
        	File file = new File(zipFilePath);
        	// The delete result is ignored; a failed delete leaves the ZIP in place.
        	file.delete();
        }
        MDVLogger.d(TAG, "Unzipping took " + (SystemClock.elapsedRealtime() - start) + "ms.");
        if (listener != null) {
        	listener.unzipFinished();
        }
	}
	
	/**
	 * Extract all the files to file path given in the ZIP entry
	 * 
	 * @param zipFilePath will be deleted if deleteZIP == true
	 * @param useFileExtensions if true use the original file extension, otherwise cut it from the file name
	 * @throws IOException
	 */
    public void extractAll(String zipFilePath, String destDirectory, boolean deleteZIP, boolean useFileExtensions) throws IOException {
		long start = SystemClock.elapsedRealtime();
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdir();
        }
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
        ZipEntry entry = zipIn.getNextEntry();
        Set<String> files = new HashSet<String>();
        // iterates over entries in the zip file
        while (entry != null) {
            // The entry name keeps its folders; isWithinDirectory rejects names that resolve
            // outside destDirectory, such as ones with "..".
            String filePath = destDirectory + File.separator + entry.getName();
            if (!entry.isDirectory() && !useFileExtensions) {
            	// lastIndexOf over the whole path: an extensionless file in a dotted folder is cut
            	// inside the folder name, and a path with no dot at all is kept whole.
            	int dotIndex = filePath.lastIndexOf(".");
            	if (dotIndex >= 0) {
            		filePath = filePath.substring(0, dotIndex);
            	}
            }
            if (!isWithinDirectory(destDirectory, filePath)) {
            	MDVLogger.e(TAG, "Skipping ZIP entry outside of target directory: " + entry.getName());
            } else if (!entry.isDirectory()) {
                // if the entry is a file, extracts it
                extractFile(zipIn, filePath);
                // if the tileprovider is using the LinkedCache add all of the zipped files to the list
                if (tileProvider != null && tileProvider.getTilesCache() instanceof LinkedCache) {
                	String[] entryNames = entry.getName().split("/");
                	String fileName = entryNames[entryNames.length - 1];
                	if (fileName.indexOf(".") >= 0) {
                		fileName = fileName.substring(0, fileName.indexOf("."));
                	}
                	files.add(fileName);
                }
            } else {
                // if the entry is a directory, make the directory
                File dir = new File(filePath);
                dir.mkdirs();
            }
            zipIn.closeEntry();
            entry = zipIn.getNextEntry();
        }
        zipIn.close();
        if (deleteZIP) {
        	File file = new File(zipFilePath);
        	file.delete();
        }
        // Link counts are raised only after all entries are extracted; an exception earlier skips
        // this and unzipFinished.
        if (!files.isEmpty()) {
        	((LinkedCache) tileProvider.getTilesCache()).increaseLinkCount(referenceID, files);
        }
        long duration = SystemClock.elapsedRealtime() - start;
        MDVLogger.d(TAG, "Unzipping took " + (SystemClock.elapsedRealtime() - start) + "ms.");
        if (listener != null) {
        	listener.unzipFinished();
        }
    }
	
	private static boolean isWithinDirectory(String destDirectory, String filePath) throws IOException {
		// Canonical paths resolve ".." and symlinks; the separator is appended so "/data/x" does
		// not match "/data/xy".
		String base = new File(destDirectory + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		String target = new File(filePath).getCanonicalPath();
		// The second test accepts the directory itself, e.g. an entry "./".
		return target.startsWith(base) || (target + File.separator).equals(base);
	}

	public void abortDownload() {
		// Takes effect only while the response is being read; the request itself is not cancelled.
		abortDownloading = true;
	}
	
	public void setZIPFetcherListener(ZIPFetcherListener listener) {
		this.listener = listener;
	}

}
