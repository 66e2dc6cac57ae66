package com.ixvatro.offline.odvSuggest.filter;

public class TolerantWordPrefixFilter implements IFilter
{
    private String[] filterWords = new String[0];

    public int matchesFilter(String group)
    {
        group = group.replace(",", " ");
        group = group.replace("  ", " ");

        String[] groupWords = group.toUpperCase().split(" ");

        int result = NO_MATCH;

        if (this.filterWords.length<=groupWords.length)
        {
            // If the first filter word is not a prefix of the first group word, the result is
            // always NO_MATCH.
            if (groupWords[0].startsWith(this.filterWords[0]))
            {
                result = PREFIX_MATCH;
            }
            else
            {
                //the first word has to match as a prefix
                return NO_MATCH;
                
            }

            //First word is fine ...
            int i=0; //filter index
            int j=0; // index in group

            for (i=0; i<this.filterWords.length; i++)
            {
                // The filter words must appear in order. Each one is searched for starting after
                // the group word matched by the previous filter word.
                for (; j<groupWords.length && !groupWords[j].startsWith(this.filterWords[i]); j++);

                // The result stays PREFIX_MATCH when only the first word matched.
                if (j>=groupWords.length) return result;

                //we don't check the next filter item at the next group item, but right there!
                j = j+1;
            }

            //ok, we reached here: That means we found all filter words!
            return MATCH;
        }
        else
        {
            //we don't have enough words to fulfill the filter
            return NO_MATCH;

        }
    }

    public void setFilterText(String text)
    {
        text = text.replace(",", " ");
        text = text.replace("  ", " ");

        // The text is split on single spaces, so leading spaces or a double space left over give
        // empty filter words, and an empty word matches any group word.
        this.filterWords = text.toUpperCase().split(" ");
    }
}
