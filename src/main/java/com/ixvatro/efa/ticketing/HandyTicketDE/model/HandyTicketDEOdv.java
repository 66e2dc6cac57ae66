/*
 * An Odv that also carries a universalType string, which its accessors store and return unchanged.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.model;

import com.ixvatro.efa.basic.Odv;

public class HandyTicketDEOdv extends Odv {
    String universalType;

    public String getUniversalType() {
        return universalType;
    }

    public void setUniversalType(String universalType) {
        this.universalType = universalType;
    }
}
