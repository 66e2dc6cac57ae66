/*
 * Runs an A* search over an IProblem, which must be set through setProblem before search is
 * called. search fills a fresh OpenList with the start nodes and repeatedly takes the lowest-f
 * node, handing a goal to processGoalNode and otherwise expanding it. expandNode scores each
 * successor as the parent's g plus step cost plus heuristic. It then queues the successor, or
 * replaces the queued node with the same key when the new f is lower. The static counters add up
 * over all instances and calls.
 */
package com.ixvatro.offline.astar;

import java.util.ArrayList;

public class AStar {
	
	// Statistics
	public static int expandNodeCalls = 0;
	public static long expandNodeDuration = 0;
	
	public static void DumpCallStatistics() {
		System.out.println("***CALL: #AStar expandNode=" + expandNodeCalls);
		System.out.println("***TIME: #AStar.expandNode()=" + expandNodeDuration);
	}

	
    //*******************************************
    // ATTRIBUTES
    //*******************************************
    // instance
    private IProblem myProblem; // reference to problem to solve
    private int maxDepth = Integer.MAX_VALUE; // Max depth
    private int maxOpenNodes = Integer.MAX_VALUE;
    private OpenList open = new OpenList(); // list of open nodes
   
    
    //*******************************************
    // CONSTRUCTION
    //*******************************************
    public AStar() {
    }
   
    //*******************************************
    // METHODS
    //*******************************************
    
    protected void expandNode(INode node) throws Exception {
        
    	// Statistics
    	expandNodeCalls++;
    	long t = System.currentTimeMillis();

    	ArrayList succ = myProblem.getSuccessors(node);
        if(succ == null) {
        	expandNodeDuration += System.currentTimeMillis() - t;
            return;
        }

        int numSuccessors = succ.size();

        for(int i=0; i < numSuccessors; i++) {
            INode successor = (INode)succ.get(i);
            int cost = myProblem.cost(node, successor);
            // A cost of Integer.MAX_VALUE marks a step that cannot be taken, and skipping it also
            // keeps the sum below from overflowing.
            if (cost == Integer.MAX_VALUE) continue;
            int f = myProblem.g(node) + cost + myProblem.h(successor);
            INode nodeInList = open.find(successor);
            // On a tie the node already queued stays; only a strictly lower f replaces it.
            if(nodeInList == null || f < nodeInList.getF()) {
                successor.setF(f);
                successor.setPredecessor(node);
                // Runs after the predecessor is set, so the problem's cost update sees the new
                // path to this successor.
                myProblem.updateCostInternal(successor);
                if(nodeInList != null)
               		open.decreaseKey(successor, f);
                else 
                	open.enqueue(successor);
            }
        }

        // Statistics
    	expandNodeDuration += System.currentTimeMillis() - t;
    }

    //*******************************************
    // PROPERTIES
    //*******************************************
    public int getMaxDepth() { return maxDepth; }
    public int getMaxOpenNodes() { return maxOpenNodes; }
    public IProblem getProblem() { return myProblem; }
    
    public INode search(INode[] initial) throws Exception {

    	// Create open list with starting nodes
        open = new OpenList();
        for(int i=0; i < initial.length; i++)
        	open.enqueue(initial[i]);
        
        int numExpandedNodes = 0;

        // While there is still open nodes to check
        while(true) {
        	
            // Pop node with lowest f off the queue
            INode current = open.popMin();
            // Is it goal ?
            if(myProblem.isGoal(current)) {
                INode node = myProblem.processGoalNode(current);
            	System.out.println("A* expanded " + numExpandedNodes + " nodes.");
                return node;
            }
            else {
            	// Expand node
                if (current.getDepth() < maxDepth
                 && open.size() < maxOpenNodes) {
                    // A node at maxDepth or beyond, or one popped while the open list has reached
                    // maxOpenNodes, is dropped without expansion; both limits default to
                    // Integer.MAX_VALUE.
                    expandNode(current);
                    numExpandedNodes++;
                }
            }
            // initial must hold at least one node, because popMin reads index 0 before this check;
            // once the list empties without a goal, search returns null.
            if(open.size() <= 0) break;
        }
        
        return null;
    }
        
    public void setMaxDepth(int maxDepth) { this.maxDepth = maxDepth; }
    public void setMaxOpenNodes(int maxOpenNodes) { this.maxOpenNodes = maxOpenNodes; }
    public void setProblem(IProblem problem) { this.myProblem = problem; }
}
