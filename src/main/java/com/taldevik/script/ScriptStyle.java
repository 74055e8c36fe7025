/*
 * Describes one script type from a parsed map: its list of paragraph types, a fallback type, and
 * three name-to-name transition tables for Enter, Enter on a blank paragraph, and Tab. The
 * constructor fills the paragraph list first and then resolves names against it; every lookup goes
 * through getParagraphType, a linear search by name that returns null for an unknown or null name.
 * The "styles", "enterFlow", "blankEnterFlow" and "tabFlow" entries must all be present, since a
 * missing one throws a NullPointerException during construction.
 */
package com.taldevik.script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScriptStyle
{
    String                 scriptType;
    Map<String, String>    enterFlow      = new HashMap<String, String>();
    Map<String, String>    blankEnterFlow = new HashMap<String, String>();
    Map<String, String>    tabFlow        = new HashMap<String, String>();
    List<ParagraphType>    paragraphTypes = new ArrayList<ParagraphType>();
    ParagraphType          fallbackStyle;

    public ScriptStyle( Map<String, Object> map )
    {
        scriptType = (String) map.get( "scriptType" );

        Map<String, Object> styleMap = null;
        for ( Iterator<Map> itStyles = ( (List<Map>) (List) map.get( "styles" ) ).iterator(); itStyles.hasNext(); )
        {
            styleMap = itStyles.next();
            paragraphTypes.add( new ParagraphType( styleMap ) );
        }
        // Resolved only after the styles loop, because getParagraphType searches paragraphTypes;
        // an unknown name leaves the fallback null.
        fallbackStyle = getParagraphType( (String) map.get( "fallbackStyle" ) );

        Map<String, Object> typeMap = null;

        typeMap = ( (Map<String, Object>) map.get( "enterFlow" ) );
        populateStringMapWithMap( enterFlow, typeMap );
        typeMap = ( (Map<String, Object>) map.get( "blankEnterFlow" ) );
        populateStringMapWithMap( blankEnterFlow, typeMap );
        typeMap = ( (Map<String, Object>) map.get( "tabFlow" ) );
        populateStringMapWithMap( tabFlow, typeMap );
    }

    /**
     * Keys and values must be strings, otherwise the cast throws ClassCastException.
     */
    private void populateStringMapWithMap( Map<String, String> dst, Map<String, Object> src )
    {
        for ( Map.Entry<String, Object> entry : src.entrySet() )
        {
            dst.put( (String) entry.getKey(), (String) entry.getValue() );
        }
    }

    public String getScriptType()
    {
        return scriptType;
    }

    /**
     * Returns null when the type has no Enter entry or the target name matches no paragraph type.
     */
    public ParagraphType getEnterFlow( ParagraphType styleType )
    {
        return getParagraphType( enterFlow.get( styleType.getParagraphType() ) );
    }

    public ParagraphType getTabFlow( ParagraphType styleType )
    {
        return getParagraphType( tabFlow.get( styleType.getParagraphType() ) );
    }

    /**
     * Returns new paragraph type that when tabflow is applied will return initial paragraph state
     *
     * @param styleType the initial paragraph type
     * @return new paragraph type that was created by applying tabflow of <code>styleType</code>, or
     *         <code>styleType</code> itself when no tab flow leads into it
     */
    public ParagraphType getReverseTabFlow( ParagraphType styleType )
    {
        // For example, with tabFlow {action -> character}, the reverse of character is action. If
        // several entries lead to the same type, the last one seen wins, and HashMap iteration
        // order is unspecified.
        Map.Entry<String, String> reverseFlow = null;
        for ( Map.Entry<String, String> entry : tabFlow.entrySet() )
        {
            if ( entry.getValue().equals( styleType.getParagraphType() ) )
                reverseFlow = entry;
        }
        if ( reverseFlow == null )
            return styleType;
        return getParagraphType( reverseFlow.getKey() );
    }

    public ParagraphType getBlankEnterFlow( ParagraphType styleType )
    {
        // A blank-Enter entry takes precedence; without one, a blank paragraph flows like a normal
        // Enter.
        if ( blankEnterFlow.containsKey( styleType.getParagraphType() ) )
            return getParagraphType( blankEnterFlow.get( styleType.getParagraphType() ) );
        else
            return getEnterFlow( styleType );
    }

    /**
     * Returns the paragraph type with the given name
     * 
     * @param style name of the paragraph type
     * @return ParagraphType described by <code>style</code>, else null
     */
    public ParagraphType getParagraphType( String style )
    {
        // The first match wins, so a later paragraph type with a duplicate name is never returned.
        for ( ParagraphType paragraphType : paragraphTypes )
        {
            if ( paragraphType.getParagraphType().equals( style ) )
            {
                return paragraphType;
            }
        }
        return null;
    }

    public ParagraphType getFallbackStyle()
    {
        return fallbackStyle;
    }

    public List<ParagraphType> getParagraphTypes()
    {
        return paragraphTypes;
    }
}
