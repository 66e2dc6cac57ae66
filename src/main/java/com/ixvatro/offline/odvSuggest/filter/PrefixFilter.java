/*
 * Tests whether a lowercased candidate starts with the stored filter text.
 */
package com.ixvatro.offline.odvSuggest.filter;

public class PrefixFilter implements IFilter
{
    private String filter;

    public int matchesFilter(String group)
    {
        // Only the candidate is lowercased, so callers must pass lowercase filter text, and
        // setFilterText must come first.
        if (group.toLowerCase().startsWith(this.filter))
        {
            return IFilter.MATCH;
        }
        else
        {
            return NO_MATCH;
        }
    }

    public void setFilterText(String text)
    {
        this.filter = text;
    }
}
