// Stand-in for the AR library's object list (com.vellelin.android.world.VellelinObjectList): the
// library is not served anywhere. The objects of one type in a world.
package com.vellelin.android.world;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class VellelinObjectList implements Iterable<VellelinObject> {

    private final CopyOnWriteArrayList<VellelinObject> objects = new CopyOnWriteArrayList<VellelinObject>();

    void add(VellelinObject object) {
        objects.add(object);
    }

    boolean remove(VellelinObject object) {
        return objects.remove(object);
    }

    public int size() {
        return objects.size();
    }

    @Override
    public Iterator<VellelinObject> iterator() {
        return objects.iterator();
    }
}
