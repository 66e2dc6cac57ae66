package com.ixvatro.offline.odvSuggest;

import android.content.Context;
import android.content.res.AssetManager;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps an Inverse Index of all stop/odv names.
 */
public class IndexList implements Runnable
{
    private String filterText    = "";
    private String[] filterWords;

    private final String namePattern   = "<1>, <2>";
    private boolean shouldAbort        = false;
    private volatile Thread searchThread = null;
    private HashMap index              = null;
    private boolean isFullyLoaded      = false;
    private OdvSuggestListener listener = null;
    private final Context context;
    private final String dataDir;


    private final ArrayList shownEntries = new ArrayList();
    private final HashMap<Integer, Integer> stopRating = new HashMap();

    public IndexList(Context context, String dataDir, OdvSuggestListener listener)
    {
        this.context = context;
        this.dataDir = dataDir;
        this.listener = listener;
    }

    public void fill()
    {
        this.index = this.loadNgramFile(this.index, this.dataDir + "index.efaoffline");
        if (this.index!=null) System.out.println("Loaded "+ this.index.size() + " entries in the index list.");
    }

    public void fillInBackground()
    {
        this.isFullyLoaded = false;
        Thread th = new Thread(new BackgroundLoader());
        th.start();
    }

    public String getFilterText()
    {
        return this.filterText;
    }

    public Object getListEntryData(int index)
    {
        return this.shownEntries.size() > 0 && index < this.shownEntries.size() ? (Odv)this.shownEntries.get(index) : null;
    }

    /**
     * @param rating number of trigram hits per stop id
     * @return the best rated stop ids (an empty list if there are none)
     */
    private ArrayList<Integer> getSorted(java.util.HashMap<Integer, Integer> rating)
    {
        /*
         * Ranking is very simple. Stops with more trifix hits are better and
         * are preferred. The second best list is only added if both lists
         * are small enough.
         */
        int bestRating =0;
        java.util.ArrayList<Integer> bestRated = new java.util.ArrayList();

        int bestRest=0;
        java.util.ArrayList<Integer> noBestRated = new java.util.ArrayList();

        // Counts are not bounded by any fixed cap: the first-place list keeps every id with the
        // top count, and the second-place list keeps every id with the next lower count.
        Object[] stopIDs = rating.keySet().toArray();

        for (int i=0; i<stopIDs.length; i++)
        {
            Integer stopID = (Integer)stopIDs[i];
            Integer quality = rating.get(stopID);

            //the current element is better than we've seen before ...
            if (quality > bestRating)
            {
                // The old first place drops to second place, and the old second place is
                // discarded.
                bestRest = bestRating;
                noBestRated = bestRated;
                
                bestRating = quality;
                bestRated = new ArrayList();
                bestRated.add(stopID);
            }
            else
            {
                //oh, still as good as what we've seen ...
                if (quality == bestRating)
                {
                    bestRated.add(stopID);   
                }
                else
                {
                    //not best, but maybe good enough to keep
                    if (quality > bestRest)
                    {
                        bestRest = quality;
                        noBestRated.clear();
                        noBestRated.add(stopID);
                    }
                    else
                    {
                        //again as good as second place
                        if (quality == bestRest)
                        {
                            noBestRated.add(stopID);
                        }
                    }
                }
            }
        }

        //one more thing: maybe if the first place is nearly empty, then we should add list 2 ...
        if (bestRated.size() < 5 && noBestRated.size() < 20)
        {
            bestRated.addAll(noBestRated);            
        }
        
        return bestRated;
    }

    private HashMap<String, ArrayList<Integer>> loadNgramFile(HashMap<String, ArrayList<Integer>> index, String filename)
    {
		InputStream in = null;
		byte[] buffer = new byte[50000];
		try
		{
			AssetManager assets = context.getAssets();
			in = assets.open(filename);

			int pos =0;
			int lastValidPos = 0;
			int end = Math.max(in.read(buffer,0,buffer.length), 0);

			// The file starts with a 4-byte key count, used only to presize the map.
			int indexKeyCount = (int)DataConverter.getInstance().getDWORD(buffer, pos);
			pos += 4;
			lastValidPos = pos;

			if (index==null) index = new HashMap(indexKeyCount,100);

			while (true)
			{
				try
				{
					// Each entry is a one-byte key length, the key bytes, a 2-byte stop count and
					// 4 bytes per stop id. For example, a key of 3 bytes with 2 stops takes
					// 1+3+2+8 = 14 bytes.
					int strLength = buffer[pos++]; //I know i know - I shouldn't go negative ...
					String key = new String(buffer, pos, strLength, DataManager.DATA_ENCODING);
					pos += strLength;

					ArrayList stopList = new ArrayList();

					int stopListLength = DataConverter.getInstance().getWORD(buffer, pos); pos += 2;

					for (int j=0; j<stopListLength; j++)
					{
						int stopID = (int)DataConverter.getInstance().getDWORD(buffer, pos);
						pos += 4;

						stopList.add(new Integer(stopID));
					}

					if (pos > end) throw new IndexOutOfBoundsException();
					index.put(key, stopList);
					
					// Marks the end of the last entry that was fully parsed, so a partial entry at
					// the buffer end can be read again.
					lastValidPos = pos;
				}
				catch (Exception ex)
				{
                    // Reading past the end of the loaded data throws, and that ends the current chunk. The
                    // unparsed tail is moved to the front and the freed space is refilled from the
                    // stream.
                    if (lastValidPos == 0 && pos != 0)
                    {
                        System.out.println("We're in trouble: One of the data entries is larger than the read buffer!");
                    }
                    
					// If no entry fits in a freshly loaded buffer, nothing can be moved and the
					// loop stops here.
					if (lastValidPos == 0 && end == buffer.length) break;
					pos = lastValidPos;
                    for (int i=pos; i<end; i++) buffer[i-pos] = buffer[i];
                    end -= pos;

                    // This fills only the space freed by the shift, so the buffer again holds one
                    // contiguous slice of the file.
                    int read = in.read(buffer, end, buffer.length - end);
                    if (read < 0)
                    {
                        //we didn't get any new data: That means we're really at the end of the file!
                        break;
                    }
                    end += read;

                    //we got some data: this is going to work ...
					pos =0;
                    lastValidPos = 0;
				}
			}    		
		}
		catch(Exception ex)
		{
            ex.printStackTrace();
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e) { }
			}
		}

        return index;
    }

    /**
     * Trims and uppercases the text and replaces ",", "(" and ")" by spaces.
     * @param text the text to normalize
     * @return the normalized text
     */
    protected String normalizeText(String text)
    {
        // Only one pass over double spaces is made, so runs of three or more spaces can still
        // leave a double space.
        return text.trim().toUpperCase()
                    .replace(",", " ")
                    .replace("(", " ")
                    .replace(")", " ")
                    .replace("  ", " ");
    }

    /**
     * May be called to release the (potentially very large) stop index list. Remember to refill the list before a new search,
     * otherwise search results will be empty.
     */
    public void releaseMemory()
    {
        if (index != null) index.clear();
        this.isFullyLoaded = false;
    }

    public void resetList()
    {
        this.filterText = "";
        this.shownEntries.clear();
    }

    /**
     * Waits for the background loader to finish and then does the real search.
     */
    public void run()
    {
        // This clears the abort flag set by setFilterText; older search threads stop at their
        // next check because they are no longer the newest search thread.
        this.shouldAbort = false;
        
        try
        {
            //Wait for things to be ready ...
            while (!this.isAborted() && !DataManager.getInstance().isReadyForUse())
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }

            // isFullyLoaded is set only by BackgroundLoader, so a search waits here until
            // fillInBackground has been called and the load has finished.
            while (!this.isAborted() && !this.isFullyLoaded)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }

            if (!this.isAborted())
            {
                //Let's work!
                long begin = System.currentTimeMillis();

                ArrayList<Integer> matches = this.searchTrifix(this.filterText);
                System.out.println("Found " + matches.size() + " matches in " + (System.currentTimeMillis() - begin) + "ms.");

                // The error is reported once, and the filter text is passed along so the listener
                // can tell which search it belongs to.
                if (matches.size() == 0 && this.listener!=null) this.listener.onOdvSuggestError(this.filterText, "Error_NoOdvsFound");

                for (int i = 0; i < matches.size(); i++)
                {
                    if (this.isAborted()) return;
                    Integer stopID = matches.get(i);

                    Stop stop = DataManager.getInstance().getStop(stopID);
                    Odv odv = new Odv();
                    odv.setAsStop(stop.name, stop.id + "");
                    odv.setCoords(stop.realX,stop.realY);

                    Place p = DataManager.getInstance().getPlace(stop.placeId);
                    odv.setPlaceName(p.name);

                    //When an odv is selected from this list, we won't save it in our locations profile
                    odv.getTags().add("DONT_SAVE_IN_PROFILE");

                    if (this.listener!=null) this.listener.onOdvSuggestNewMatch(this.filterText, odv);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private boolean isAborted()
    {
        return this.shouldAbort || Thread.currentThread() != this.searchThread;
    }

    protected synchronized ArrayList<Integer> searchTrifix(String filterText)
    {
        stopRating.clear();

        //Split the filter by words and search them in the index list
        for (int i=0; i<this.filterWords.length; i++)
        {
            String word = this.filterWords[i];

            //Word beginning
            word = "_"+word;

            for (int j=0; j<word.length()-2; j++)
            {
                String trigram = word.substring(j, j+3);

                ArrayList<Integer> list = (ArrayList<Integer>)this.index.get(trigram);
                if (list!=null)
                {
                    for (int k=0; k<list.size(); k++)
                    {
                        Integer stopID = list.get(k);

                        //And now we compute a ranking of the places in which we were successful ...
                        Integer rating = stopRating.get(stopID);
                        // A stop's rating is the number of query trigrams found in its posting
                        // list, summed over all filter words.
                        if (rating==null) rating = new Integer(0);

                        rating = new Integer(rating+1);

                        stopRating.put(stopID, rating);
                    }
                }

                if (this.isAborted()) return null;
            }
        }

        //happy ranking - here we go!
        ArrayList<Integer> matches = this.getSorted(stopRating);

        return matches;
    }

    public void setFilterText(String filterText)
    {
        String normalized = this.normalizeText(filterText);
        this.filterWords = normalized.split(" ");
        this.shownEntries.clear();
        // Signals any running search to stop before the new filter text is installed.
        this.shouldAbort = true;
        this.filterText = normalized;

        System.out.println("[IndexList] Searching with filter text '" + normalized + "'.");

        // Filters shorter than two characters do not start a search, so no results or errors are
        // reported for them.
        if (this.filterText.length()>=2)
        {
            Thread th = new Thread(this);
            th.setPriority(Thread.MIN_PRIORITY);
            this.searchThread = th;
            th.start();
        }
    }

    private class BackgroundLoader implements Runnable
    {
        public void run()
        {
            IndexList.this.fill();
            IndexList.this.isFullyLoaded = true;
        }
    }
}
