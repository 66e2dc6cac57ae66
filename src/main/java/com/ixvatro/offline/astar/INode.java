/*
 * Contract for a search node: A* reads depth, f and a predecessor link, and OpenList uses getKey
 * so that nodes with equal keys count as one entry.
 */
package com.ixvatro.offline.astar;

public interface INode {
    
    //*******************************************
    // METHODS
    //*******************************************
	
    public abstract int getDepth();

    // F
    public abstract int getF();
    public abstract void setF(int f);
	
    // Predecessor
    public abstract INode getPredecessor();
    public abstract void setPredecessor(INode node);

    public abstract String getKey();
    
    public abstract boolean equals(INode node);
}
