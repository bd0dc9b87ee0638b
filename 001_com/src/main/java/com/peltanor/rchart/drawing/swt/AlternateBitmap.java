/*
 * Holds a color as three 0–255 channels for the SWT drawing code. The channels come from an SWT
 * Color, from explicit values, or from a string that is either a color name matched against the
 * ChartColor constants or a hex or decimal number. They are set only during construction; darker
 * and brighter return new instances instead of changing this one. toColor turns the channels into
 * a fresh SWT Color on the shared device from SwtToolkit.
 */
package com.peltanor.rchart.drawing.swt;

import com.peltanor.rchart.drawing.ChartColor;

import org.eclipse.swt.graphics.Color;

public class AlternateBitmap extends ChartColor {
    /**
     * The channels start at 0 and are set by whichever constructor runs; no method changes them
     * afterwards.
     */
    private int red = 0 ;
    private int green = 0 ;
    private int blue = 0 ;
    
    /**
     * A String is parsed as a color name or number, and any other object is cast to an SWT Color,
     * so passing another type throws ClassCastException. The channel values are copied out of the
     * Color, so this object keeps no reference to it.
     */
    public AlternateBitmap(Object obj) {
    	if (obj instanceof String) {
    		parseColorName((String)obj) ;
    	}
    	else {
	        this.red = ((Color)obj).getRed() ;
	        this.green = ((Color)obj).getGreen() ;
	        this.blue = ((Color)obj).getBlue() ;
    	}
    }
    
    /**
     * The values are stored as given, without clamping, so callers must keep them within 0–255
     * themselves.
     */
    public AlternateBitmap(int r, int g, int b) {
    	setRgb(r, g, b) ;
    }
    
    private void setRgb(int r, int g, int b) {
        this.red = r ;
        this.green = g ;
        this.blue = b ;
    	
    }
    
    /**
     * Unpacks a 0xRRGGBB integer with an 8-bit mask per channel, so 0x808000 gives red 128, green
     * 128 and blue 0, and bits above the lowest 24 are ignored.
     */
    private void setFromRgb(int rgb) {
        int c = rgb ;
        this.red = (c >> 16 & 0xFF) ;
        this.green = (c >> 8 & 0xFF) ;
        this.blue = (c & 0xFF) ;
    }
    
	@Override
	public int getRed() {
	    return red ;
	}

	@Override
	public int getBlue() {
	    return blue ;
	}

    @Override
    public int getGreen() {
        return green ;
    }
    
    /**
     * Only the argument is upper-cased before each comparison with a ChartColor constant, so the
     * match ignores the case of the input.
     */
    private void parseColorName(String colorName) {
    	String colorNameU = colorName.toUpperCase() ;
    	// An empty name yields black and skips the name lookup.
    	if (colorNameU.compareTo("") == 0) {
    		setRgb(0, 0, 0) ;
    		return ;
    	}

    	// Branches are tested top to bottom, and the first one whose constant equals the name sets
    	// the channels and ends the chain. Some branches set the channels directly; the others go
    	// through a packed 0xRRGGBB value.
    	if (colorNameU.compareTo(ChartColor.RED) == 0) {
    		setRgb(0xFF, 0x0, 0x0) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.BLACK) == 0) {
    		setRgb(0x0, 0x0, 0x0) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.BLUE) == 0) {
    		setRgb(0x0, 0x0, 0xFF) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.CYAN) == 0) {
    		setRgb(0x0, 0xFF, 0xFF) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.DARKGRAY) == 0) {
    		setRgb(70, 70, 70) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.GRAY) == 0) {
    		setRgb(128, 128, 128) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.GREEN) == 0) {
    		setRgb(0, 255, 0) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.LIGHTGRAY) == 0) {
    		setRgb(192, 192, 192) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.PINK) == 0) {
    		setRgb(255, 0, 128) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.ORANGE) == 0) {
    		setRgb(255, 128, 0) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.MAGENTA) == 0) {
    		setRgb(255, 0, 255) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.WHITE) == 0) {
    		setRgb(255, 255, 255) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.YELLOW) == 0) {
    		setRgb(255, 255, 0) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.LIME) == 0) {
    		setFromRgb(0xFF00) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.OLIVE) == 0) {
    		setFromRgb(0x808000) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.MAROON) == 0) {
    		setFromRgb(0x800000) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.NAVY) == 0) {
    		setFromRgb(0x80) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.PURPLE) == 0) {
    		setFromRgb(0x800080) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.TEAL) == 0) {
    		setFromRgb(0x008080) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.FUCHSIA) == 0) {
    		setFromRgb(0xFF00FF) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.AQUA) == 0) {
    		setFromRgb(0X00FFFF) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.ALICEBLUE) == 0) {
    		setFromRgb(0XF0F8FF) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.ANTIQUEWHITE) == 0) {
    		setFromRgb(0XFAEBD7) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.AQUAMARINE) == 0) {
    		setFromRgb(0X7FFFD4) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.AZURE) == 0) {
    		setFromRgb(0XF0FFFF) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.BEIGE) == 0) {
    		setFromRgb(0XF5F5DC) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.BLUEVIOLET) == 0) {
    		setFromRgb(0X8A2BE2) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.BROWN) == 0) {
    		setFromRgb(0XA52A2A) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.BURLYWOOD) == 0) {
    		setFromRgb(0XDEB887) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.CORAL) == 0) {
    		setFromRgb(0XFF7F50) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.CYAN) == 0) {
    		setFromRgb(0x00FFFF) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.DARKGOLDENROD) == 0) {
    		setFromRgb(0XB8860B) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.DARKGREEN) == 0) {
    		setFromRgb(0X006400) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.DARKOLIVEGREEN) == 0) {
    		setFromRgb(0X556B2F) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.DARKORANGE) == 0) {
    		setFromRgb(0XFF8C00) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.DARKORCHID) == 0) {
    		setFromRgb(0X9932CC) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.DARKSALMON) == 0) {
    		setFromRgb(0XE9967A) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.DARKTURQUOISE) == 0) {
    		setFromRgb(0X00CED1) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.DARKVIOLET) == 0) {
    		setFromRgb(0X9400D3) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.DEEPPINK) == 0) {
    		setFromRgb(0XFF1493) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.DEEPSKYBLUE) == 0) {
    		setFromRgb(0X00BFFF) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.FORESTGREEN) == 0) {
    		setFromRgb(0X228B22) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.GOLD) == 0) {
    		setFromRgb(0XFFD700) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.GOLDENROD) == 0) {
    		setFromRgb(0XDAA520) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.GREENYELLOW) == 0) {
    		setFromRgb(0XADFF2F) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.HOTPINK) == 0) {
    		setFromRgb(0XFF69B4) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.INDIANRED) == 0) {
    		setFromRgb(0XCD5C5C) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.IVORY) == 0) {
    		setFromRgb(0XFFFFF0) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.KHAKI) == 0) {
    		setFromRgb(0XF0E68C) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.LAVENDER) == 0) {
    		setFromRgb(0XE6E6FA) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.LAWNGREEN) == 0) {
    		setFromRgb(0X7CFC00) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.LIGHTBLUE) == 0) {
    		setFromRgb(0XADD8E6) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.LIGHTCORAL) == 0) {
    		setFromRgb(0XF08080) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.LIGHTCYAN) == 0) {
    		setFromRgb(0XE0FFFF) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.LIGHTGRAY) == 0) {
    		setFromRgb(0XD3D3D3) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.LIGHTPINK) == 0) {
    		setFromRgb(0XFFB6C1) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.LIGHTSALMON) == 0) {
    		setFromRgb(0XFFA07A) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.LIGHTSKYBLUE) == 0) {
    		setFromRgb(0X87CEFA) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.LIGHTYELLOW) == 0) {
    		setFromRgb(0XFFFFE0) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.LIMEGREEN) == 0) {
    		setFromRgb(0X32CD32) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.PINK) == 0) {
    		setFromRgb(0XFF00FF) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.MEDIUMBLUE) == 0) {
    		setFromRgb(0X0000CD) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.MEDIUMPURPLE) == 0) {
    		setFromRgb(0X9370DB) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.MIDNIGHTBLUE) == 0) {
    		setFromRgb(0X191970) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.ORANGE) == 0) {
    		setFromRgb(0XFFA500) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.ORANGERED) == 0) {
    		setFromRgb(0XFF4500) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.ORCHID) == 0) {
    		setFromRgb(0XDA70D6) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.PALEGREEN) == 0) {
    		setFromRgb(0X98FB98) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.PALETURQUOISE) == 0) {
    		setFromRgb(0XAFEEEE) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.PALEVIOLETRED) == 0) {
    		setFromRgb(0XDB7093) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.MAGENTA) == 0) {
    		setFromRgb(0XFFC0CB) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.PLUM) == 0) {
    		setFromRgb(0XDDA0DD) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.PURPLE) == 0) {
    		setFromRgb(0XA020F0) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.SALMON) == 0) {
    		setFromRgb(0XFA8072) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.SEAGREEN) == 0) {
    		setFromRgb(0X2E8B57) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.SIENNA) == 0) {
    		setFromRgb(0XA0522D) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.SKYBLUE) == 0) {
    		setFromRgb(0X87CEEB) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.SPRINGGREEN) == 0) {
    		setFromRgb(0X00FF7F) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.TURQUOISE) == 0) {
    		setFromRgb(0X40E0D0) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.VIOLET) == 0) {
    		setFromRgb(0XEE82EE) ;
    	}
    	else if (colorNameU.compareTo(ChartColor.YELLOWGREEN) == 0) {
    		setFromRgb(0X9ACD32) ;
    	}
    	else {
    		// No name matched, so the text is read as a number: a 0X or X prefix means
    		// hexadecimal, and anything else means decimal.
    		try  {
	    		colorNameU = colorName.toUpperCase() ;
	    		int intValue ;
	    		if (colorNameU.startsWith("0X") ) {
		    		// For example, 0xFF8000 parses to 16744448 and ends up as red 255, green 128
		    		// and blue 0.
		    		intValue = Integer.parseInt(colorNameU.substring(2), 0x10) ;
	    		}
	    		else if (colorNameU.startsWith("X") ) {
		    		intValue = Integer.parseInt(colorNameU.substring(1), 0x10) ;
	    		}
	    		else {
	    			// Decimal text may be negative: -1 has all bits set and becomes white, while
	    			// 16711680 becomes pure red.
	    			intValue = Integer.parseInt(colorNameU) ;
	    		}
	    		// Only the low 24 bits are used, but a hex value too large for an int, such as
	    		// FFFFFFFF, makes parseInt throw before this line is reached.
	    		setRgb(intValue >> 16 & 0xFF, intValue >> 8 & 0xFF, intValue & 0XFF) ;
    		}
    		catch (Exception e) {
    			// Any parse failure is printed and falls back to black, so an unrecognised name
    			// draws black instead of failing construction.
    			e.printStackTrace() ;
    			setRgb(0, 0, 0) ;
    		}
    	}
    }
    
    /**
     * Each call allocates a new SWT Color on the shared device, which the caller must dispose, as
     * AlternateImageBuffer's background constructor does after filling.
     */
    public Color toColor() {
    	return new Color(SwtToolkit.getDisplay(), red, green, blue) ;
    }
    
    @Override
    public ChartColor darker() {
    	int percent = 10 ; 
    	int r = red ;
    	int g = green ;
    	int b = blue ;
    	// The step is 10 times the whole hundreds in the channel, using integer division. A
    	// channel of 200 drops by 20 to 180, 255 drops by 20 to 235, and any channel below 100 is
    	// left unchanged.
    	int nr = r - percent * (r / 100) ;
    	int ng = g - percent * (g / 100) ;
    	int nb = b - percent * (b / 100) ;

    	return new AlternateBitmap(Math.min(nr, 255), Math.min(ng, 255), Math.min(nb, 255)) ;
    }

    @Override
    public ChartColor brighter() {
    	int percent = 10 ; 
    	int r = red ;
    	int g = green ;
    	int b = blue ;
    	// The step goes upward the same way: 200 rises to 220, while 255 would reach 275, so the
    	// min at the return clamps it to 255. Channels below 100 stay as they are.
    	int nr = r + percent * (r / 100) ;
    	int ng = g + percent * (g / 100) ;
    	int nb = b + percent * (b / 100) ;

    	return new AlternateBitmap(Math.min(nr, 255), Math.min(ng, 255), Math.min(nb, 255)) ;
    }

}
