/*
 * Holds the resource id of a ticket's picture, which the details view reads to show an image.
 */
package com.ixvatro.efa.ticketing.mvgvendingmachine;

import com.ixvatro.efa.ticketing.TicketExtension;

public class MVGQRCodeTicketExtension extends TicketExtension {

    int drawableId;

    public int getDrawableId() {
        return drawableId;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }


}
