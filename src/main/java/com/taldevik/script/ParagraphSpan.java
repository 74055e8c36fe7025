/*
 * Declares what every per-paragraph span must carry: its ParagraphType, plus an id, a string
 * attribute map, a scene string, a scene number and a dual value, each with its own getter and
 * setter.
 */
package com.taldevik.script;

import java.util.Map;

public interface ParagraphSpan  extends CXSpan{
    
    public ParagraphType getParagraphType();
    public void setParagraphType(ParagraphType paragraphType);
    
    public String getId();
    public void setId(String id);
    
    public Map<String, String> getAttributes();
    public void setAttributes(Map<String, String> attributes);
    
    public void setScenestr(String scenestr);
    public String getScenestr();
    
    public void setScenenumber(String scenenumber);
    public String getScenenumber();
    
    public void setDual(String dual);
    public String getDual();
}
