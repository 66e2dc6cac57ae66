/*
 * Fixed-capacity buffer stored in a circular array. Once full, add overwrites the oldest slot.
 * Reads copy the contents under the same lock as add, so iteration and toString work on a stable
 * list, ordered oldest first.
 */
package com.ixvatro.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A buffer of fixed capacity: when full, adding an element drops the oldest one. Iterates from
 * the oldest to the newest element.
 */
public class RingBuffer<T> implements Iterable<T> {

    private final Object[] elements;
    /**
     * start is the index of the oldest element, and size counts the valid slots after it, wrapping
     * around the end of the array.
     */
    private int start = 0;
    private int size = 0;

    public RingBuffer(int capacity) {
        elements = new Object[capacity];
    }

    public synchronized void add(T element) {
        // With capacity 0 every element is dropped; this also avoids the modulo by zero below.
        if (elements.length == 0) {
            return;
        }
        if (size < elements.length) {
            elements[(start + size) % elements.length] = element;
            size++;
        } else {
            // When full, the newest element takes the oldest one's slot and start moves on. For
            // example, with capacity 3 holding a, b, c at start 0, adding d gives [d, b, c] with
            // start 1, which reads as b, c, d.
            elements[start] = element;
            start = (start + 1) % elements.length;
        }
    }

    public synchronized int size() {
        return size;
    }

    /**
     * Needs no lock, because the array and its length never change.
     */
    public int getCapacity() {
        return elements.length;
    }

    @SuppressWarnings("unchecked")
    private synchronized List<T> snapshot() {
        List<T> list = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            list.add((T) elements[(start + i) % elements.length]);
        }
        return list;
    }

    @Override
    public Iterator<T> iterator() {
        return snapshot().iterator();
    }

    @Override
    public String toString() {
        return snapshot().toString();
    }
}
