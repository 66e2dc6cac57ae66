package com.ixvatro.common.util;

/**
 * Two values returned together from one method.
 */
public class TwoReturnValues<A, B> {

    /**
     * Public and mutable; either value may be null.
     */
    public A firstValue;
    public B secondValue;

    public TwoReturnValues() {
    }

    public TwoReturnValues(A firstValue, B secondValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }
}
