/*
 * Loads vector map features for a rectangular region by splitting it into square tiles, each
 * identified by a key built from the zoom level and snapped coordinates. Each tile is served from
 * in-memory area and street lists if present, otherwise decoded from a stored binary file,
 * otherwise queued as a GISVectorJSONRequest. Queued requests run one after another:
 * loadGISObjects starts the first and onResponseReceived starts each next one. Objects arriving
 * through onContentUpdate join the per-key lists without duplicates. A response notifies the
 * listener and saves the tile to storage, and updateKey keeps only the 16 most recently used keys
 * in memory.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.json.GISVectorJSONRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class GISObjectManager implements LiveUpdateListener, IHttpListener {
    private static final int MAX_ZOOMLEVEL = 99;
    private static final int MIN_ZOOMLEVEL = 0;
    /**
     * Per-tile lists keyed by getDataKey; the map is locked before the inner list.
     */
    private final HashMap<String,ArrayList<Area>> areaCache = new HashMap<String,ArrayList<Area>>();
    /**
     * Keys in order of last use, oldest first; updateKey evicts from this list.
     */
    private final List<String> cacheHistory = new LinkedList<String>();
    /**
     * Pending tile requests, started one after another from the head.
     */
    private final ArrayList<GISVectorJSONRequest> requests = new ArrayList<GISVectorJSONRequest>();
    private final HashMap<String,ArrayList<Street>> streetCache = new HashMap<String,ArrayList<Street>>();

    private GISObjectUpdateListener listener;
    private int zoomlevel;
    private ICache gisStorage;

    /**
     * Snaps the coordinates down to the tile grid by integer division and builds "zoom_y_x". For
     * example, x 12345.6 and y 5678 at zoom 14 give "14_5000_12000". Division truncates toward
     * zero, so -1500 snaps to -1000.
     */
    public static String getDataKey(Odv ref, int zoomlevel) {
        int x = (int)ref.getCoordX();
        x = (x / getDiscreetStepForZoomlevle(zoomlevel))*getDiscreetStepForZoomlevle(zoomlevel);
        int y = (int)ref.getCoordY();
        y = (y / getDiscreetStepForZoomlevle(zoomlevel))*getDiscreetStepForZoomlevle(zoomlevel);
        return zoomlevel+"_"+y+"_"+x;
    }

    /**
     * Returns 1000 for every zoom level, so tile size does not vary with zoom.
     */
    protected static int getDiscreetStepForZoomlevle(int zoomlevel) {
        return 1000;
    }

    public GISObjectManager(String mapName) {
        gisStorage = new GISDataCache(mapName);
        if (gisStorage!=null) {
            gisStorage = ExternalStorageManager.getInstance().registerCache(gisStorage);
            ExternalStorageManager.getInstance().initCache(gisStorage);
        }
    }

    /**
     * Returns true only when the area was added; an area with the same ID and name already under
     * the key is skipped. containsArea takes the same two locks again, which reentrant Java
     * monitors allow.
     */
    protected boolean addArea(String key, Area area) {
        synchronized (areaCache) {
            ArrayList<Area> areas = areaCache.get(key);
            if (areas==null) {
                areas = new ArrayList<Area>();
                areaCache.put(key,areas);
            }
            synchronized (areas) {
                if (!containsArea(key,area)) {
                    areas.add(area);
                    return true;
                }
                return false;
            }
        }
    }

    protected synchronized boolean addStreet(String key, Street street)  {
        synchronized (streetCache) {
            ArrayList<Street> streets = streetCache.get(key);
            if (streets==null) {
                streets = new ArrayList<Street>();
                streetCache.put(key,streets);
            }
            synchronized (streets) {
                if (!containsStreet(key,street)) {
                    streets.add(street);
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Matches on both ID and name, unlike GISObject.equals, which compares IDs only.
     */
    protected boolean containsArea(String key, GISObject obj) {
        synchronized (areaCache) {
            ArrayList<Area> areas = areaCache.get(key);
            if (areas==null || areas.size()==0)
                return false;
            synchronized (areas) {
                for (int i=areas.size()-1; i>=0; i--) {
                    GISObject e = areas.get(i);
                    if (obj.getID().equals(e.getID()) && obj.getName().equals(e.getName()))
                        return true;
                }
                return false;
            }
        }
    }

    protected boolean containsStreet(String key, GISObject obj) {
        synchronized (streetCache) {
            ArrayList<Street> streets = streetCache.get(key);
            if (streets==null || streets.size()==0)
                return false;
            synchronized (streets) {
                for (int i=streets.size()-1; i>=0; i--) {
                    GISObject e = streets.get(i);
                    if (obj.getID().equals(e.getID()) && obj.getName().equals(e.getName()))
                        return true;
                }
                return false;
            }
        }
    }

    /**
     * Turns "14_5000_12000" into "14/5000/14_5000_12000.bin", grouping files by zoom and row.
     */
    protected String getFilePathForKey(String key) {
        String[] parts = key.split("_");
        return parts[0]+"/"+parts[1]+"/"+key+".bin";
    }

    public ArrayList<GISObject> getObjects() {


        return null;
    }

    /**
     * Returns the center of each tile that touches the rectangle. The lower corner is snapped down
     * and the upper one is snapped down and pushed one step further. With step 1000, x1 1200 and
     * x2 3700 span 1000 to 4000, giving three columns centered at 1500, 2500 and 3500. Reads the
     * zoomlevel field, so loadGISObjects sets it first.
     */
    protected ArrayList<Odv> getRequestCenters(double x1, double y1, double x2, double y2) {
        ArrayList<Odv> centers = new ArrayList<Odv>();
        int discreetStep = getDiscreetStepForZoomlevle(zoomlevel);

        x1 = normalize(x1);
        y1 = normalize(y1);
        x2 = normalize(x2)+discreetStep;
        y2 = normalize(y2)+discreetStep;

        int stepsX = (int)((x2-x1) / discreetStep);
        int stepsY = (int)((y2-y1) / discreetStep);

        for (int i=0; i<stepsX; i++)
            for (int j=0; j<stepsY; j++) {
                Odv c = new Odv();
                c.setCoords(x1+(discreetStep/2)+(discreetStep*i),y1+(discreetStep/2)+(discreetStep*j));
                centers.add(c);
            }


        return centers;
    }

    /**
     * Clearing requests drops any tiles still queued from an earlier call; a request already
     * started stays running.
     */
    public void loadGISObjects(double x1, double y1, double x2, double y2, int zoomlevel, GISObjectUpdateListener l) {
        listener = l;
        this.zoomlevel = zoomlevel;
        requests.clear();

        // Walks down from the requested zoom level to the nearest lower level that has a
        // configured class string, and stays null if none does.
        String lineDrawClasses = null;
        int zi = zoomlevel;
        while (lineDrawClasses==null && zi>=MIN_ZOOMLEVEL) {
            lineDrawClasses = AppConfig.getInstance().Map_GIS_Line_DrawClasses[zi];
            zi--;
        }
        String areaDrawClasses = null;
        zi = zoomlevel;
        while (areaDrawClasses==null && zi>=MIN_ZOOMLEVEL) {
            areaDrawClasses = AppConfig.getInstance().Map_GIS_Area_DrawClasses[zi];
            zi--;
        }

        ArrayList<Odv> centers = getRequestCenters(x1,y1,x2,y2);
        for (Odv center : centers) {
            String key = getDataKey(center, zoomlevel);
            String filename = getFilePathForKey(key);

            // Memory is used only when both an area and a street list exist for the key; otherwise
            // the tile comes from storage or the network.
            if (this.listener!=null && areaCache.containsKey(key) && streetCache.containsKey(key)) {
                ArrayList<Area> areas = areaCache.get(key);
                synchronized (areas) {
                    this.listener.onNewAreaObjects(areas);
                }
                ArrayList<Street> streets = streetCache.get(key);
                synchronized (streets) {
                    this.listener.onNewLineObjects(streets);
                }

            }
            else if (gisStorage.inCache(filename)) {
                try {
                    long begin = System.currentTimeMillis();
                    byte[] data = gisStorage.loadFile(filename);
                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                    try {
                        GISObject obj;
                        // Each decoded object goes through onContentUpdate with the key as
                        // request, just as network content does; the loop stops at the first null.
                        do {
                            obj = GISObject.readObject(bytes);
                            if (obj!=null)
                                onContentUpdate(key,obj);
                        } while (obj!=null);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    notifyListenersAboutObjects(key);

                    MDVLogger.v("GIS"," GIS deserilization took "+(System.currentTimeMillis()-begin)+"ms.");

                }
                catch (Exception e) {
                    e.printStackTrace();
                    try {
                        gisStorage.removeFile(filename);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

            }
            else {
                int discreetStep = getDiscreetStepForZoomlevle(this.zoomlevel);
                // The request covers exactly the tile around the center, half a step in each
                // direction.
                GISVectorJSONRequest request = new GISVectorJSONRequest(key,center.getCoordX()-discreetStep/2,center.getCoordY()-discreetStep/2,center.getCoordX()+discreetStep/2,center.getCoordY()+discreetStep/2, lineDrawClasses,areaDrawClasses,this);
                request.setLiveListener(this);
                requests.add(request);
            }

            // Every tile of the region is marked as recently used, including tiles still waiting
            // for the network.
            updateKey(key);
        }

        // Starts only the first queued request; the rest start one by one in onResponseReceived.
        if (requests.size()>0) {
            GISVectorJSONRequest request = requests.remove(0);
            request.start();
        }
    }

    /**
     * mx and my are half the width and height of the region around center.
     */
    public void loadGISObjects(Odv center, double mx, double my, int zoomlevel, GISObjectUpdateListener l) {
        double x1 = center.getCoordX() - mx;
        double y1 = center.getCoordY() - my;
        double x2 = center.getCoordX() + mx;
        double y2 = center.getCoordY() + my;
        loadGISObjects(x1,y1,x2,y2,zoomlevel,l);
    }

    protected double normalize(double x) {
        return (double)(int)(x/getDiscreetStepForZoomlevle(zoomlevel)) * getDiscreetStepForZoomlevle(zoomlevel);
    }

    /**
     * Either list may be null when no object of that kind exists for the key, and the listener
     * receives it as is.
     */
    protected void notifyListenersAboutObjects(String key) {
        ArrayList<Area> areas = areaCache.get(key);
        ArrayList<Street> streets = streetCache.get(key);
        if (this.listener!=null) {
            this.listener.onNewAreaObjects(areas);
            this.listener.onNewLineObjects(streets);
        }
    }

    @Override
    public void onAborted(HttpRequest request) {
    }

    @Override
    public void onContentUpdate(Object request, Object contentdata) {
        if (contentdata instanceof Street) {
            String key = (String)request;
            Street street = (Street)contentdata;
            addStreet(key,street);
        }
        else if (contentdata instanceof Area) {
            String key = (String)request;
            Area area = (Area)contentdata;
            addArea(key,area);
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {
    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        if (request instanceof GISVectorJSONRequest) {
            GISVectorJSONRequest gisRequest = (GISVectorJSONRequest)request;
            String key = gisRequest.getKey();

            notifyListenersAboutObjects(key);

            // Save data
            try {
                ArrayList<Area> areas = areaCache.get(key);
                ArrayList<Street> streets = streetCache.get(key);

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int i;
                for (i=0; areas!=null && i<areas.size(); i++) {
                    Area area = areas.get(i);
                    area.toBytes(bytes);
                }
                for (i=0; streets!=null && i<streets.size(); i++) {
                    Street street = streets.get(i);
                    street.toBytes(bytes);
                }

                String filePath = getFilePathForKey(key);

                gisStorage.writeFile(filePath,bytes.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }


            // On open GIS requests remaining -> start next
            if (requests.size()>0) {
                GISVectorJSONRequest newRequest = requests.remove(0);
                newRequest.start();
            }
        }
    }

    /**
     * Moves the key to the end of the history, then evicts from the front until 16 keys remain,
     * removing each evicted tile's lists from both caches; stored files stay in place.
     */
    protected void updateKey(String key)     {
        if (cacheHistory.contains(key))
            cacheHistory.remove(key);
        cacheHistory.add(key);

        while (cacheHistory.size()>16) {
            String oldKey = cacheHistory.get(0);
            areaCache.remove(oldKey);
            streetCache.remove(oldKey);
            cacheHistory.remove(oldKey);
        }

    }

    /**
     * Callbacks receive the cached lists themselves, and either argument may be null.
     */
    public interface GISObjectUpdateListener {
        public void onNewLineObjects(ArrayList<Street> streets);
        public void onNewAreaObjects(ArrayList<Area> areas);
    }
}
