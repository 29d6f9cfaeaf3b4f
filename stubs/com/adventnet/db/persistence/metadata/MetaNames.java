// Stands in for the surrounding server's schema model: name comparison shared by its key definitions.
package com.adventnet.db.persistence.metadata;

import java.util.List;

final class MetaNames
{
    private MetaNames()
    {
    }

    static boolean sameNames(List<String> first, List<String> second)
    {
        if (first.size() != second.size())
        {
            return false;
        }
        for (int i = 0; i < first.size(); i++)
        {
            if (!first.get(i).equalsIgnoreCase(second.get(i)))
            {
                return false;
            }
        }
        return true;
    }
}
