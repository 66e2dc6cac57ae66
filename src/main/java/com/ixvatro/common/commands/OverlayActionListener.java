/*
 * Callback through which an OverlayView reports state changes, triggered commands and close
 * requests, passing itself as the sender.
 */
package com.ixvatro.common.commands;

import com.ixvatro.common.ui.views.OverlayView;

public interface OverlayActionListener {
   public void onOverlayStateChanged(OverlayView sender);
   public void onCommandTriggered(OverlayView sender, Command command);
   public void onCloseOverlay(OverlayView sender);
}
