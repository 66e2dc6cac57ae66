/*
 * Keeps one process-wide manager for file caches on external storage. init(context) decides
 * whether caching is on and the card is mounted, sets or clears the app's directory, pushes it to
 * every registered cache and triggers cleanup. registerCache and deregisterCache maintain the
 * cache list, guarded by synchronizing on that list in most methods, and setExternalStoragePresent
 * updates the directory and notifies the listeners. getExternalCacheDir uses the context, so init
 * must run before anything that calls it. createCache is a static factory that maps provider names
 * to cache classes.
 */
package com.ixvatro.common.util.storage;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.efa.gis.GISDataCache;
import com.ixvatro.efa.gis.LinkedGISDataCache;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ExternalStorageManager {
    public interface ExternalStorageStateListener {
        public void onExternalStorageStatePresent(boolean present);
    }

    private static final String LOG_TAG = "ExternalStorageManager";
    /**
     * Decimal bytes; init forces cleaning when the summed sizes of all registered caches exceed
     * this.
     */
    private final static long MAX_CACHE_SIZE = 100000000; // 100MB

    private static ExternalStorageManager instance = null;
    /**
     * A synchronized set, whose iteration still needs the explicit lock taken in
     * setExternalStoragePresent.
     */
    Set<ExternalStorageStateListener> listeners = Collections.synchronizedSet(new HashSet<ExternalStorageManager.ExternalStorageStateListener>());
    private Context context;

    /**
     * A name outside the nine listed throws IllegalArgumentException; linked selects the Linked
     * variant of the same provider, and a null name throws NullPointerException from equals.
     */
    public static ICache createCache(String providerName, boolean linked)
    {
        ICache result = null;
        if (providerName.equals("map")) {
            result = linked ? new LinkedMapTilesCache() : new MapTilesCache();
        } else if (providerName.equals("sat")) {
            result = linked ? new LinkedSatMapTilesCache() : new SatMapTilesCache();
        } else if (providerName.equals("hyb")) {
            result = linked ? new LinkedHybridMapTilesCache() : new HybridMapTilesCache();
        } else if (providerName.equals("gis")) {
            result = linked ? new LinkedGISDataCache() : new GISDataCache();
        } else if (providerName.equals("osm")) {
            result = linked ? new LinkedOSMMapTilesCache() : new OSMMapTilesCache();
        } else if (providerName.equals("osm_inverse")) {
            result = linked ? new LinkedOSMInverseMapTilesCache() : new OSMInverseMapTilesCache();
        } else if (providerName.equals("it_los")) {
            result = linked ? new LinkedITLOSMapTilesCache() : new ITLOSMapTilesCache();
        } else if (providerName.equals("netplan")) {
            result = linked ? new LinkedNetPlanTilesCache() : new NetPlanTilesCache();
        } else if (providerName.equals("top")) {
            result = linked ? new LinkedTopMapTilesCache() : new TopMapTilesCache();
        }
        else{
            throw new IllegalArgumentException("Can't create an appropriate instance of ICache of type: " + providerName);
        }
        return result;
    }

    /**
     * Lazy creation is synchronized, so concurrent first calls still produce a single instance.
     */
    public static synchronized ExternalStorageManager getInstance() {
        if (instance == null) {
            instance = new ExternalStorageManager();
        }

        return instance;
    }

    private final List<ICache> caches = new ArrayList<ICache>();

    /**
     * A null value means external storage counts as absent, both for externalStoragePresent and
     * for caches given it as their root.
     */
    File externalCacheDir = null;

    public void addExternalStorageStateListener(ExternalStorageStateListener listener) {
        listeners.add(listener);
        // A new listener is told the current state at once.
        listener.onExternalStorageStatePresent(externalStoragePresent());
    }

    /**
     * Caching defaults to on when ProfileManager throws NullPointerException; a null preference,
     * or any value other than "true", turns it off.
     */
    private boolean cacheEnabled() {
        String cacheEnabled = "true";
        try {
            cacheEnabled = ProfileManager.getInstance().getAppPreference("AppCache.Enabled");
        } catch (NullPointerException ex) {
            Log.w(LOG_TAG, "Most likely ProfileManager isn't setup correctly");
        }

        return ((cacheEnabled != null) && (cacheEnabled.equals("true")));
    }

    private void cleanCaches() {
        // The no-argument Handler posts to the calling thread's Looper, so cleaning runs later on
        // that thread and this method returns right away.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (caches) {
                    for (ICache cache : caches) {
                        cache.cleanCache();
                    }
                }
            }
        });
    }

    public void clear(final IGenericProgressListener listener) {
        enforceCleaning(listener);
    }

    public void deregisterCache(ICache cache)
    {
        synchronized (caches) {
            Log.d(LOG_TAG, "Registering cache: " + cache.getClass());
            caches.remove(cache);
        }
    }

    private void enforceCleaning(final IGenericProgressListener listener) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (caches) {
                    for (ICache cache : caches) {
                        // Only caches whose ownership is 0 are force-cleaned; the others are left
                        // alone.
                        if (cache.getOwnership() == 0)
                        {
                            cache.forceCleanCache();
                        }
                    }

                    // The listener always gets true after the loop, and null is allowed, as in
                    // init.
                    if (listener != null)
                        listener.onFinished(true, null);
                }
            }
        });
    }

    public boolean externalStoragePresent() {
        return (externalCacheDir != null);
    }

    public double freeSpaceInGB() {
        // −1 signals that there is no external storage directory.
        double gigAvailable = -1;
        if (Environment.getExternalStorageDirectory() != null) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Both values are converted to double before multiplying, so 1,000,000 blocks of 4096
            // bytes give 4.096e9 (about 3.81 GB) instead of overflowing int.
            double bytesAvailable = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
            // One binary gigabyte equals 2^30 bytes
            gigAvailable = bytesAvailable / 1073741824.0;
        }

        return gigAvailable;
    }

    public double freeSpaceInMB() {
        double megAvailable = -1;
        if (Environment.getExternalStorageDirectory() != null) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            double bytesAvailable = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
            // One binary megabyte equals 2^20 bytes
            megAvailable = bytesAvailable / 1048576.0;
        }

        return megAvailable;
    }

    /**
     * Matches the exact class, not subclasses, returns the first match, and returns null when none
     * matches.
     */
    public ICache getCache(Class clazz)
    {
        synchronized (caches) {
            for(ICache cache : caches)
            {
                if(cache.getClass().equals(clazz)) {
                    return cache;
                }
            }
        }

        return null;
    }

    public File getExternalCacheDir()
    {
        // The folder named after the app package is created only when absent, and only then is
        // .nomedia added. A failure to create .nomedia is swallowed, and the directory is still
        // returned.
        File result = new File(Environment.getExternalStorageDirectory(), context.getPackageName());

        if (!result.exists()) {
            result.mkdirs();
            File nomedia = new File(result, ".nomedia");
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                // ignored
            }
        }

        return result;
    }

    public void init(Context context) {
        Log.d(LOG_TAG, "ExternalStorageManager#init");
        long begin = SystemClock.elapsedRealtime();
        this.context = context;
        // Caching needs both the preference switched on and storage mounted.
        if (cacheEnabled() && sdCardPresent()) {
            externalCacheDir = getExternalCacheDir();
            updateCachesParentDir();

            cleanCaches();

            // The size is measured at once, before the cleanup posted just above has run.
            if (totalCacheSize() > MAX_CACHE_SIZE) {
                enforceCleaning(null);
            }
        } else {
            // Caches receive null as root when caching is off or there is no card.
            externalCacheDir = null;
            updateCachesParentDir();
        }

        Log.d("BENCHMARK", "init took: " + (SystemClock.elapsedRealtime() - begin));
    }

    /**
     * Sets up the directory without adding the cache to the managed list.
     */
    public void initCache(ICache cache){
    	cache.setRootDirectory(externalCacheDir);
        File file = cache.getDirectory();
        if (file != null) {
            file.mkdirs();
        }
    }

    public boolean isCacheRegistered(Class<? extends ICache> clazz)
    {
        for (ICache cache : caches) {
            if (cache.getClass().equals(clazz)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Membership uses equals; when an equal cache is already registered, that earlier instance is
     * returned, so callers should keep the return value. A new cache is cleaned on its own thread,
     * so registering does not wait for it.
     */
    public ICache registerCache(ICache cache) {
    	
    	// The final copy is what the anonymous Runnable captures, since cache itself is reassigned
    	// in the else branch.
    	final ICache cleanCache = cache;
    	
        synchronized (caches) {
            if (!caches.contains(cache)) {
                Log.d(LOG_TAG, "Registering cache: " + cache.getClass());
                caches.add(cache);

                cache.setRootDirectory(externalCacheDir);

                File file = cache.getDirectory();
                if (file != null) {
                    file.mkdirs();
                }
                
                Thread t = new Thread(new Runnable() {
					public void run() {
	                	cleanCache.cleanCache();
					}
				});
                
                t.start();
                
            } else {
                Log.d(LOG_TAG, "Registering cache: " + cache.getClass() + " requested. But already in list, using existing reference instead");
                cache = caches.get(caches.indexOf(cache));
            }
            return cache;
        }
    }

    public void removeExternalStorageStateListener(ExternalStorageStateListener listener) {
        listeners.remove(listener);
    }

    private boolean sdCardPresent() {
        long beginSdCardPresent = SystemClock.elapsedRealtime();
        boolean result = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        Log.d(LOG_TAG, "sdCardPresent: " + (SystemClock.elapsedRealtime() - beginSdCardPresent));
        return result;
    }

    /**
     * Caches get the new root before any listener hears about the change.
     */
    public void setExternalStoragePresent(boolean present) {
        Log.d(LOG_TAG, "External storage present: " + present);
        if (present) {
            externalCacheDir = getExternalCacheDir();
        } else {
            externalCacheDir = null;
        }

        updateCachesParentDir();

        synchronized (listeners) {
            for (Iterator<ExternalStorageStateListener> iter = listeners.iterator(); iter.hasNext();) {
                ExternalStorageStateListener listener = iter.next();
                listener.onExternalStorageStatePresent(present);
            }
        }
    }

    /**
     * Uses decimal megabytes with truncating division: 1,999,999 bytes reports as 1.
     */
    public long size(boolean inMegaBytes) {
        long result = totalCacheSize();

        long sizeDivisor = inMegaBytes ? 1000000 : 1;
        return (result / sizeDivisor);
    }

    private long totalCacheSize() {
        long result = 0;
        synchronized (caches) {
            for (ICache cache : caches) {
                result += cache.size();
            }
        }
        return result;
    }

    private void updateCachesParentDir() {
        synchronized (caches) {
            for (ICache cache : caches) {
                cache.setRootDirectory(externalCacheDir);

                File file = cache.getDirectory();
                // mkdirs is attempted only for missing directories, and a failure is logged
                // without stopping the loop.
                if ((file != null) && (!file.exists())) {
                    boolean outcome = file.mkdirs();
                    if (!outcome) {
                        Log.e(LOG_TAG, "Couldn't create directory: " + file.getAbsolutePath());
                    }
                }
            }
        }
    }
}
