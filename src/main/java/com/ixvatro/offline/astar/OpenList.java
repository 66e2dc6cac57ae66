/*
 * Priority queue of search nodes kept in an ArrayList sorted by ascending f, next to a HashMap
 * from getKey to node that find, contains and decreaseKey use for lookup. enqueue picks a start
 * index with a halving probe and then scans linearly, inserting before the first node with a
 * larger f, so nodes with equal f leave in insertion order. popMin takes index 0.
 */
package com.ixvatro.offline.astar;

import java.util.ArrayList;
import java.util.HashMap;

public class OpenList {

    //
    // STATISTICS
    //
    public static int popMinCalls = 0;
    public static int enqueueCalls = 0;
    public static int enqueueByIndexCalls = 0;
    public static int decreaseKeyCalls = 0;
    
    public static void DumpCallStatistics() {
        System.out.println("***CALLS: #OpenList.popMin()=" + popMinCalls);
    	System.out.println("***CALLS: #OpenList.enqueue()=" + enqueueCalls);
    	System.out.println("***CALLS: #OpenList.enqueueByIndex()=" + enqueueByIndexCalls);
    	System.out.println("***CALLS: #OpenList.decreaseKey()=" + decreaseKeyCalls);
    }
    
    //*******************************************
    // ATTRIBUTES
    //*******************************************
	private final HashMap index = new HashMap();
    private final ArrayList list = new ArrayList();
    
    //*******************************************
    // CONSTRUCTION
    //*******************************************
    public OpenList() {
    }
    
    //*******************************************
    // METHODS
    //*******************************************
    public boolean contains(INode node) {
    	
    	INode n = find(node);
    	return n != null;
    }
    
    public void decreaseKey(INode node, int f) {
    	
    	// Statistics
    	decreaseKeyCalls++;

    	// If no node with this key is queued, nothing changes, not even f; otherwise the queued
    	// node with that key is removed from the list and the given node is inserted in its place
    	// with the new f.
    	INode n = find(node);
    	if (n != null) {
    		list.remove(n);
    		node.setF(f);
    		enqueue(node);
    	}
    }
    
    
    // Adds a node to the openlist
    public void enqueue(INode node) {
    	
    	// Statistics
    	enqueueCalls++;
        
    	// Open list isn't empty? Find appropriate position
        if(list.size() != 0) {

            int ix = 0;
            int step = list.size() / 2;

            // Example with 20 nodes: step 10 probes index 10 and moves ix to 10 if that f is
            // smaller, then step 5 probes ix+5, and step 2 ends the probe so the linear scan
            // starts at ix. The probes stay below size because the steps add up to less than it.
            while(step > 4) {
                INode n = (INode)list.get(ix + step);
                if(n.getF() < node.getF()) {
                    ix += step;
                    step /= 2;
                }
                else
                    step /= 2;
            }

            enqueue(node, ix);
        }
        else {
            list.add(node);
            index.put(node.getKey(), node);
        }

    }

    // Adds the node before the first node from startIndex on that has a larger f,
    // or at the end of the list if there is none.
    public void enqueue(INode node, int startIndex) {
    	
    	// Statistics
    	enqueueByIndexCalls++;

    	boolean hasBeenAdded = false;
        for (int i = startIndex; i < list.size(); i++) {
            INode n = (INode)list.get(i);
            if(n.getF() > node.getF()) {
                list.add(i,node);
                hasBeenAdded = true;
                break;
            }
        }
        if (!hasBeenAdded) list.add(node);
        index.put(node.getKey(), node);
    }

    public INode find(INode node) {
    	return (INode)index.get(node.getKey());
    }
    
    /**
     * Returns the node at index 0, which has the lowest f; the list must not be empty, since
     * get(0) throws on an empty ArrayList.
     */
    public INode popMin() {

    	// Statistics
    	popMinCalls++;

    	// retrieve node from openlist
        INode node = (INode)list.get(0);
        list.remove(0);
        index.remove(node);

        return node;
    }
    
    public int size() {
    	return list.size();
    }
    
    @Override
    public String toString() {
    	String s = "";
    	for (int i = 0; i < list.size(); i++) {
    		INode n = (INode)list.get(i);
    		s += "" + n.getF() + ",";
    	}
    	
    	return s;
    }
}
