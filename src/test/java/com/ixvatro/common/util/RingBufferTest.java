package com.ixvatro.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Hermes averages its last position accuracies over this buffer. */
public class RingBufferTest {

    @Test
    public void fullBufferDropsTheOldestAndIteratesOldestFirst() {
        RingBuffer<Integer> buffer = new RingBuffer<Integer>(3);
        for (int i = 1; i <= 5; i++) {
            buffer.add(i);
        }
        List<Integer> seen = new ArrayList<Integer>();
        for (Integer i : buffer) {
            seen.add(i);
        }
        assertEquals(3, buffer.size());
        assertEquals("[3, 4, 5]", seen.toString());
    }
}
