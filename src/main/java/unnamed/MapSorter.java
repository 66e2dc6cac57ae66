/*
 * Returns a copy of a map whose iteration order follows its values, sorted by ValueComparator.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MapSorter {

    /**
     * Named values for the sortDirection argument: ascending is true and descending is false.
     */
    public static boolean ascending = true;
    public static boolean descending = false;

    public static Map sortByValue(Map map, boolean sortDirection) {
        List list = new LinkedList(map.entrySet());
        Collections.sort(list, new ValueComparator(sortDirection));

        Map result = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Keys and values are cast to String, and the LinkedHashMap keeps the sorted order.
            result.put((String) entry.getKey(), (String) entry.getValue());
        }
        return result;
    }
}
