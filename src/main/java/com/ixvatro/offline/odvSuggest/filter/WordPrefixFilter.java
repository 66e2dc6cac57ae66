/*
 * Compares a candidate's comma-separated parts, in order, with the filter's space-separated words;
 * each part must start with the word at its position.
 */
package com.ixvatro.offline.odvSuggest.filter;

public class WordPrefixFilter implements IFilter
{
    private String[] filterWords = new String[0];

    public int matchesFilter(String group)
    {
        String[] groupWords = group.toUpperCase().split(",");

        int result = NO_MATCH;
            
        if (this.filterWords.length<=groupWords.length)
        {
            // If only the first part matches, PREFIX_MATCH is the fallback: filter "MAIN X" on
            // "Main St, Town" returns PREFIX_MATCH.
            if (groupWords[0].startsWith(this.filterWords[0])) result = PREFIX_MATCH;
                       
            for (int i=0; i<this.filterWords.length; i++)
            {
                if (!groupWords[i].trim().startsWith(this.filterWords[i]))
                {
                    //as soon as one word doesn't match, we're out
                    return result;
                }
            }
        }
        else
        {
            //we don't have enough words to fulfill the filter
            return NO_MATCH;

        }

        return MATCH;
    }

    public void setFilterText(String text)
    {
        // Commas are removed, not turned into spaces.
        this.filterWords = text.trim().replace(",", "").toUpperCase().split(" ");
    }
}
