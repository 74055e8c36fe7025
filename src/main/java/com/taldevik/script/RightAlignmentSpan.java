/*
 * Paragraph span that right-aligns left-to-right text by passing ALIGN_OPPOSITE to the platform
 * alignment span. It keeps the paragraph's type and its script metadata (id, attributes, scene
 * string, scene number and dual) in plain fields behind the ParagraphSpan accessors.
 */
package com.taldevik.script;

import android.text.Layout;
import android.text.style.AlignmentSpan;

import java.util.Map;

public class RightAlignmentSpan extends AlignmentSpan.Standard implements ParagraphSpan {
    private String id;
    private String scenestr;
    private String scenenumber;
    private String dual;
    /**
     * Set only through setAttributes and null until then.
     */
    private Map<String, String> attributes;
    
    ParagraphType paragraphType;
    /**
     * Package-private, so code outside this package gets the span through ParagraphSpanFactory,
     * which picks this class when the type asks for right alignment and not a grey background.
     */
    RightAlignmentSpan(ParagraphType paragraphType) {
        super(Layout.Alignment.ALIGN_OPPOSITE);
        this.paragraphType = paragraphType;
    }
    public ParagraphType getParagraphType()
    {
        return paragraphType;
    }
    
    public void setParagraphType(ParagraphType paragraphType)
    {
        this.paragraphType = paragraphType;
    }
    
    public String getId()
    {
        return id;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
    
    public void setScenestr(String scenestr)
    {
        this.scenestr = scenestr;
    }
    
    public String getScenestr()
    {
        return this.scenestr;
    }
    
    public void setScenenumber(String scenenumber)
    {
        this.scenenumber = scenenumber;
    }
    
    public String getScenenumber()
    {
        return this.scenenumber;
    }
    
    public void setDual(String dual)
    {
        this.dual = dual;
    }
    public String getDual()
    {
        return this.dual;
    }
}
