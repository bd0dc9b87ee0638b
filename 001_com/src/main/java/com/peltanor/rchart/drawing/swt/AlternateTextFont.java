/*
 * Carries a font name, a FontStyleSpec style and a size, read from an SWT Font or given directly,
 * and builds a matching SWT Font on the shared device when it is needed.
 */
package com.peltanor.rchart.drawing.swt;

import com.peltanor.rchart.drawing.FontStyleSpec;

import org.eclipse.swt.graphics.Font;

public class AlternateTextFont extends FontStyleSpec {

	private String name = "" ;
	private int style = FontStyleSpec.PLAIN ;
	private int size = 10 ;
	
	public AlternateTextFont(Object font) {
		name = ((Font)font).getFontData()[0].getName() ;
		int fontStyle = ((Font)font).getFontData()[0].getStyle() ;
		style = FontStyleSpec.PLAIN ;
		// Later checks overwrite earlier ones, so style bits 3 end as BOLD_ITALIC rather than BOLD
		// or ITALIC.
		if ((fontStyle & 1) == 1) style = FontStyleSpec.BOLD ;
		if ((fontStyle & 2) == 2) style = FontStyleSpec.ITALIC ;
		if ((fontStyle & 3) == 3) style = FontStyleSpec.BOLD_ITALIC ;
		size = ((Font)font).getFontData()[0].getHeight() ;
		
	}
	
	public AlternateTextFont(String name, int style, int size) {
		this.name = name ;
		this.size = size ;
		this.style = style ;
	}
	
	protected Font toFont() {
		// Any style other than the three named ones maps to plain.
		int style1 = 0 ;
		if (style == FontStyleSpec.BOLD) style1 = 1 ;
		if (style == FontStyleSpec.ITALIC) style1 = 2 ;
		if (style == FontStyleSpec.BOLD_ITALIC) style1 = 3 ;
		return new Font(SwtToolkit.getDisplay(), name, 
				            size, style1) ;
	}
}
