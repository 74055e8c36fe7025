package com.taldevik.script;

import java.util.ArrayList;

/**
 * Suggestions for the autocomplete bar; adding an entry that is already there does nothing.
 */
public class AutocompleteList extends ArrayList<String>
{
    @Override
    public boolean add(String entry)
    {
        if (contains(entry)) {
            return false;
        }
        return super.add(entry);
    }
}
