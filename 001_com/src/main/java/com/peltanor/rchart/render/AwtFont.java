/*
 * Wraps an AWT Font as a FontStyleSpec, built either from an existing font object or from a face
 * name, style code and point size.
 */
package com.peltanor.rchart.render;

import com.peltanor.rchart.drawing.FontStyleSpec;

import java.awt.Font;

public class AwtFont extends FontStyleSpec {
    private Font font=null;

    
    public AwtFont(Object o) {
        font = (Font)o;
    }
    
    public AwtFont(String fontFace, int fontStyle, int size) {
        // Unmatched style codes stay plain.
        int style=Font.PLAIN;
    	if(fontStyle == BOLD) style=Font.BOLD;
    	if(fontStyle == ITALIC) style=Font.ITALIC;
    	if(fontStyle == BOLD_ITALIC) style=Font.BOLD + Font.ITALIC;
        font = new Font(fontFace,style,size);
    }
    
    public Font getFont() {
	    return font;
	}
    



}
