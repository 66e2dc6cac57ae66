package com.ixvatro.offline.astar;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.calculation.KernelRoute;

import java.util.ArrayList;

/**
 * Search problem: cost, g and h together give f = g(node) + cost + h(successor).
 */
public interface IProblem {

    //*******************************************
    // METHODS
    //*******************************************
    public abstract int cost(INode node1, INode node2);
    public abstract int g(INode node);
    public abstract int h(INode node);
    public abstract INode[] getInitialNodes();
    /**
     * May return null when a node has no successors.
     */
    public abstract ArrayList getSuccessors(INode node) throws MobileOfflineJPException;
    // Called internally from A* algorithm to process a node when expanding it.
    public abstract void updateCostInternal(INode node);
    public abstract KernelRoute generateRoute(INode goal);
    // Called externally by A* search method when a goal node was found.
    public abstract INode processGoalNode(INode node);
    public abstract void setCanceled(boolean value);
    public abstract boolean isGoal(INode node);
}
