package com.ixvatro.offline.lineGraphSearch;

import com.ixvatro.offline.data.Line;

import java.util.ArrayList;

public class PathElement {

    /**
     * Counts every constructor call across all instances; never decremented, not thread-safe.
     */
    public static int InstanceCount = 0;

    /**
     * Interchange stop ID's.
     */
    public ArrayList interchangeStops = new ArrayList();

    public byte interchangeTime = 0;
    /**
     * The current line the traveller is on during the calculation process.
     */
    public short lineID = -1;

    public PathElement predecessor;

    public PathElement() {
        super();
        InstanceCount++;
        predecessor = null;
    }

    public PathElement(short lineID, int startStop) {
        InstanceCount++;
        this.lineID = lineID;
        // The start stop becomes the only interchange stop.
        interchangeStops.add(new Integer(startStop));
        predecessor = null;
    }

    public PathElement(short lineID, ArrayList interchangeStops) {
        InstanceCount++;
        this.lineID = lineID;
        this.interchangeStops.addAll(interchangeStops);
        predecessor = null;
    }

    /**
     * Copies the line and stops but not the interchange time or predecessor, so the copy starts a
     * new path.
     */
    public PathElement copy() {
        return new PathElement(lineID, interchangeStops);
    }

    /**
     * Creates a new path element and connects it with the given predecessor.
     *
     * @param predecessor
     * @return The created path element.
     */
    public PathElement createPath(PathElement predecessor) {
        // Returns a fresh element with default line -1 and no link to this one.
        PathElement pe = new PathElement();
        pe.predecessor = predecessor;
        return pe;
    }

    /**
     * @return The number of elements on the path that are not footpaths.
     */
    public int getDepth() {
        int depth = 0;
        PathElement current = this;

        // Walks back to the first element; footpath elements do not add to the count.
        while (current != null) {
            if (current.lineID != Line.LINE_ID_FOOTPATH) {
                depth++;
            }

            current = current.predecessor;
        }

        return depth;
    }

    public PathElement getFirstElement() {
        PathElement second = this;

        while (second.predecessor != null) {
            second = second.predecessor;
        }

        return second;
    }

    /**
     * @return The number of bytes required to store the instance of this element in a byte array.
     */
    public int getRequiredBytes() {
        // Fixed size regardless of how many interchange stops are held.
        return 7;
    }

    /**
     * Inserts the given element before the first element of this path.
     *
     * @param first
     */
    public void insertAtStart(PathElement first) {
        // The given element's own predecessor stays as it is, so a chain can be prepended.
        PathElement second = getFirstElement();
        second.predecessor = first;
    }
}
