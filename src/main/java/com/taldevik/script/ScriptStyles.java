/*
 * Indexes one ScriptStyle per map in the list, keyed by its "scriptType" value; a later map with
 * the same type replaces the earlier one, and getStyleForType returns null for an unknown type.
 */
package com.taldevik.script;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScriptStyles
{
    private HashMap<String,ScriptStyle> mStyles = new HashMap<String,ScriptStyle>();
    
    @SuppressWarnings("unchecked")
    public ScriptStyles( List<Object> styleCollections )
    {
        Map<String,Object> map = null;
        for ( Iterator<Map> it = ((List<Map>)(List)styleCollections).iterator(); it.hasNext(); )
        {
            map = it.next();    
            mStyles.put((String) map.get("scriptType"), new ScriptStyle(map));
        }
    }
    
    public ScriptStyle getStyleForType(String type)
    {
        return mStyles.get(type);
    }
}
