package com.ixvatro.common.map.tooltip;

/**
 * This class represents classes which are able to react on item clicked events of a Tooltip.
 * 
 */
public interface TooltipItemClickListener extends TooltipListener {
	/**
	 * The specified Tooltip tooltip is clicked on the item at the specified TooltipItem item.  
	 *
	 * @param tooltip			the clicked Tooltip
	 * @param item				the clicked TooltipItem
	 */
	public void onTooltipItemClicked(Tooltip tooltip, TooltipItem item, int pos);
}
