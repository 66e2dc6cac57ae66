/*
 * Filters grade a candidate string against text given earlier through setFilterText, returning one
 * of these constants.
 */
package com.ixvatro.offline.odvSuggest.filter;

public interface IFilter
{
    public final static int NO_MATCH = -1;
    public final static int PREFIX_MATCH = 0;
    public final static int MATCH = 1;
    public final static int FULL_MATCH = 2;

    public int matchesFilter(String group);
    public void setFilterText(String text);
}
