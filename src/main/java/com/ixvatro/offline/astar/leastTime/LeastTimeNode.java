/*
 * A* node for a least-time route search that wraps a KernelPartialRoute in pr. Its key is only the
 * destination id of pr, so the open list keeps one node per destination, while equals also
 * compares origin, line and depth. setPredecessor links the node into a chain and sets depth to
 * the predecessor's depth plus the number of links that change line or lack a partial route. Depth
 * therefore counts transfers rather than steps. Static counters gather call counts and times over
 * all instances.
 */
package com.ixvatro.offline.astar.leastTime;

import com.ixvatro.offline.astar.INode;
import com.ixvatro.offline.calculation.KernelPartialRoute;

public class LeastTimeNode implements INode {

	// Statistics
	public static int getKeyCalls = 0;
	public static long getKeyDuration = 0;
	public static int equalsCalls = 0;
	public static int setPredecessorCalls = 0;
	public static long setPredecessorDuration = 0;
	public static int getPredecessorCalls = 0;
	
	public static long InstanceCount = 0;
	
	public static void DumpCallStatistics() {
		System.out.println("***MEM: #LeastTimeNode instances=" + InstanceCount);
		System.out.println("***CALLS: #LeastTimeNode.getKey()=" + getKeyCalls);
		System.out.println("***CALLS: #LeastTimeNode.getPredecessor()=" + getPredecessorCalls);
		System.out.println("***CALLS: #LeastTimeNode.setPredecessor()=" + setPredecessorCalls);
		System.out.println("***CALLS: #LeastTimeNode.equalsKey()=" + equalsCalls);
		System.out.println("***TIME: #LeastTimeNode.getKey()=" + getKeyDuration);
		System.out.println("***TIME: #LeastTimeNode.setPredecessor()=" + setPredecessorDuration);
	}
	
    //*******************************************
    // ATTRIBUTES
    //*******************************************
	private int depth = 0;
	private int f = 0;
    public KernelPartialRoute pr = null;
	private INode predecessor = null;

    //*******************************************
    // CONSTRUCTION
    //*******************************************
	public LeastTimeNode() {
		InstanceCount++;
	}

	//*******************************************
    // METHODS
    //*******************************************
    @Override
    public boolean equals(INode comp) {
    	
    	boolean result = false;
    	
    	// Statistics
    	equalsCalls++;
    	
    	if (comp instanceof LeastTimeNode) {
    		LeastTimeNode compNode = (LeastTimeNode) comp;
    		// Origin, destination and line must each be null on both sides, or non-null on both
    		// with equal ids; pr itself must be non-null on both nodes.
    		if (   (pr.origin != null || compNode.pr.origin == null)
    			&& (pr.origin == null || compNode.pr.origin != null)
    			&& (pr.origin == null || compNode.pr.origin == null || pr.origin.id == compNode.pr.origin.id) 
      		    && (pr.destination != null || compNode.pr.destination == null)
      		    && (pr.destination == null || compNode.pr.destination != null)
      		    && (pr.destination == null || compNode.pr.destination == null || pr.destination.id == compNode.pr.destination.id)
      		    && (pr.line != null || compNode.pr.line == null)
      		    && (pr.line == null || compNode.pr.line != null)
      		    && (pr.line == null || compNode.pr.line == null || pr.line.id == compNode.pr.line.id)
      		    && depth == comp.getDepth()) {
      		      	result = true;
      		}
    	}
    	
    	return result;
    }
    
    @Override
    public int getDepth() { return depth; }
    
    @Override
    public int getF() { return f; }

    @Override
    public String getKey() {
    	
    	// Statistics
    	getKeyCalls++;
    	long t = System.currentTimeMillis();
    	String s;
        if(pr != null)	{
        	s = "";
        	// Example: a destination with id 42 gives "42;", a null destination gives "null;", and
        	// a node without pr gives "empty".
        	if (pr.destination != null) s += pr.destination.id + ";";
        	else s += "null;";
        }	
        else {
        	s = "empty";
        }
        // Statistics
    	getKeyDuration += System.currentTimeMillis() - t;
    	return s;
    }

    // Predecessor
    @Override
    public INode getPredecessor() { 
    	// Statistics
    	getPredecessorCalls++;
		return predecessor;
	}

    @Override
    public void setF(int f) {
    	this.f = f;
    }

    @Override
    public void setPredecessor(INode pred) {
		
		// Statistics
	 	setPredecessorCalls++;
	 	long t = System.currentTimeMillis();
	 	
	 	
		depth = pred.getDepth();

		// Walks from this node to the end of its own predecessor chain and attaches pred there, so
		// a chain already hanging off this node is kept and placed before pred.
		LeastTimeNode current = this;
		while (current.getPredecessor() != null) current = (LeastTimeNode) current.getPredecessor();
		
		current.predecessor = pred;
		current = this;
	 	
	 	// Counting starts from the predecessor's depth: for example, pred at depth 2 on line id 7
	 	// and this node on line id 5 give depth 3, while the same line id keeps depth 2. Every
	 	// node up to pred must be a LeastTimeNode for the casts.
	 	while (current != pred) {
	 		if(current.pr == null || ((LeastTimeNode)current.getPredecessor()).pr == null) { 
	 			depth++;
	 		}
	 		else if(((LeastTimeNode)current.getPredecessor()).pr.line != null && current.pr.line != null && ((LeastTimeNode)current.getPredecessor()).pr.line.id != current.pr.line.id) {
	 			depth++;
	 		}
			current = (LeastTimeNode) current.getPredecessor();
	 	}
  
		// Statistics
	 	setPredecessorDuration += System.currentTimeMillis() - t;
	}
}
