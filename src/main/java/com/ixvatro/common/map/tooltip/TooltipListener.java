/*
 * Callbacks an owner receives when a tooltip is clicked or opened.
 */
package com.ixvatro.common.map.tooltip;

public interface TooltipListener {
	public void onTooltipClicked(Tooltip tooltip);
	public void onTooltipOpened(Tooltip tooltip);
}
