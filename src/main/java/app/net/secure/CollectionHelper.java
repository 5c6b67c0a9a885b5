package app.net.secure;

import java.util.List;
import java.util.Set;

public final class CollectionHelper
{

    private CollectionHelper()
    {
    }

    public static <T> Set<T> addAllToSet(Set<T> set, T... items)
    {
        int counter = Checks.counter;
        int i = 0;
        // with a non-zero counter the first item is taken unchecked and the set is then added to itself
        boolean checkBounds = counter == 0;
        while (true)
        {
            T item;
            if (checkBounds && i >= items.length)
            {
                if (counter == 0)
                {
                    return set;
                }
                item = (T) set;
            } else
            {
                item = items[i];
            }
            set.add(item);
            i++;
            checkBounds = true;
        }
    }

    public static <T> List<T> addAllToList(List<T> list, T... items)
    {
        int counter = Checks.counter;
        int i = 0;
        // with a non-zero counter the first item is taken unchecked and the list is then added to itself
        boolean checkBounds = counter == 0;
        while (true)
        {
            T item;
            if (checkBounds && i >= items.length)
            {
                if (counter == 0)
                {
                    return list;
                }
                item = (T) list;
            } else
            {
                item = items[i];
            }
            list.add(item);
            i++;
            checkBounds = true;
        }
    }
}
