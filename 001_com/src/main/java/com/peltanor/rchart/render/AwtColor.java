/*
 * Wraps a java.awt.Color behind the ChartColor abstraction, so chart code can read RGB components
 * and get lighter or darker shades. A color comes either from an existing Color or from a string.
 * A string is matched case-insensitively against ChartColor's name constants, then tried as a
 * numeric code, and falls back to black. Every method reads the single color field set at
 * construction. darker and brighter return new wrappers rather than changing this one.
 */
package com.peltanor.rchart.render;

import java.awt.Color;

import com.peltanor.rchart.drawing.ChartColor;

public class AwtColor extends ChartColor{

	/**
	 * The only state; the constructors and the private parsers write it, and nothing changes it
	 * after construction.
	 */
	private Color color;
	
	/**
	 * A String is parsed as a name or numeric code, and anything else is cast straight to Color.
	 * Another type therefore throws ClassCastException. A null argument fails the instanceof test
	 * and leaves color null, so the component getters would then throw NullPointerException.
	 */
	public AwtColor(Object o){
		if (o instanceof String){			
			parseColor((String)o);
		}
		else{
			this.color = (Color)o;
		}
	}

	/**
	 * Each component must be within 0..255, because the Color constructor throws
	 * IllegalArgumentException otherwise.
	 */
	public AwtColor(int red, int green, int blue) {
		this.color = new Color(red,green,blue);
	}

	@Override
	public int getRed() {
		// Components come straight from the wrapped Color, each in 0..255.
		return color.getRed();
	}

	@Override
	public int getBlue() {
		return color.getBlue();
	}

	@Override
	public int  getGreen() {
		return color.getGreen();
	}

	// n is a packed 0xRRGGBB value
	private void setRgb(int n) {
  		// Shifting and masking split the packed int into its three bytes; for example, 0x808000
  		// gives red 0x80 = 128, green 0x80 = 128 and blue 0.
  		color = new Color(((n >> 16) & 0xff),  ((n >> 8) & 0xff),  (n & 0xff));
	}
	
	
	private void parseColor(String sColor){
		// Upper-casing makes names case-insensitive, so "Navy" and "navy" match the same constant.
		// The chain below tests in order, and the first equal constant wins.
		String key = sColor.toUpperCase();
		// compareTo returns 0 exactly when the two strings are equal.
		if (key.compareTo(RED) == 0) {
			color=Color.red;
		}else if (key.compareTo(BLACK) == 0) {
			color=Color.black;
		}else if (key.compareTo(BLUE) == 0) {
			color=Color.blue;
		}else if (key.compareTo(CYAN) == 0) {
			color=Color.cyan;
		}else if (key.compareTo(DARKGRAY) == 0) {
			color=Color.darkGray;
		}else if (key.compareTo(GRAY) == 0) {
			color=Color.gray;
		}else if (key.compareTo(GREEN) == 0) {
			color=Color.green;}
		else if (key.compareTo(LIGHTGRAY) == 0) {
			color=Color.lightGray;
		}else if (key.compareTo(MAGENTA) == 0) {
			color=Color.magenta;
		}else if (key.compareTo(ORANGE) == 0) {
			color=Color.orange;
		}else if (key.compareTo(PINK) == 0) {
			color=Color.pink;
		}else if (key.compareTo(WHITE) == 0) {
			color=Color.white;
		}else if (key.compareTo(YELLOW) == 0) {
			color=Color.yellow;
		}else if (key.compareTo(LIME) == 0) {
				// Names without a ready AWT constant are built from a packed RGB value through
				// setRgb.
				setRgb(0x00FF00);
		}else if (key.compareTo(OLIVE) == 0) {
				setRgb(0x808000 );
		}else if (key.compareTo(MAROON) == 0) {
				setRgb(0x800000 );
		}else if (key.compareTo(NAVY) == 0) {
				setRgb(0x000080 );
		}else if (key.compareTo(PURPLE) == 0) {
				setRgb(0x800080 );
		}else if (key.compareTo(TEAL) == 0) {
				setRgb(0x008080 );
		}else if (key.compareTo(FUCHSIA) == 0) {
				setRgb(0xFF00FF );
		}else if (key.compareTo(AQUA) == 0) {
				setRgb(0x00FFFF );
		}else if (key.compareTo(ALICEBLUE) == 0) {
				setRgb(0xF0F8FF);
		}else if (key.compareTo(ANTIQUEWHITE) == 0) {
				setRgb(0xFAEBD7 );
		}else if (key.compareTo(AQUAMARINE) == 0) {
				setRgb(0x7FFFD4  );
		}else if (key.compareTo(AZURE) == 0) {
				setRgb(0xF0FFFF  );
		}else if (key.compareTo(BEIGE) == 0) {
				setRgb(0xF5F5DC );
		}else if (key.compareTo(BLUEVIOLET) == 0) {
				setRgb(0x8A2BE2);
		}else if (key.compareTo(BROWN) == 0) {
				setRgb(0xA52A2A );
		}else if (key.compareTo(BURLYWOOD) == 0) {
				setRgb(0xDEB887);
		}else if (key.compareTo(CORAL) == 0) {
				setRgb(0xFF7F50 );
		}else if (key.compareTo(CYAN) == 0) {
				setRgb(0xFFFF  );
		}else if (key.compareTo(DARKGOLDENROD) == 0) {
				setRgb(0xB8860B);
		}else if (key.compareTo(DARKGREEN) == 0) {
				setRgb(0x006400);
		}else if (key.compareTo(DARKOLIVEGREEN) == 0) {
				setRgb(0x556B2F  );
		}else if (key.compareTo(DARKORANGE) == 0) {
				setRgb(0xFF8C00  );
		}else if (key.compareTo(DARKORCHID) == 0) {
				setRgb(0x9932CC);
		}else if (key.compareTo(DARKSALMON) == 0) {
				setRgb(0xE9967A );
		}else if (key.compareTo(DARKTURQUOISE) == 0) {
				setRgb(0x00CED1  );
		}else if (key.compareTo(DARKVIOLET) == 0) {
				setRgb(0x9400D3 );
		}else if (key.compareTo(DEEPPINK) == 0) {
				setRgb(0xFF1493  );
		}else if (key.compareTo(DEEPSKYBLUE) == 0) {
				setRgb(0x00BFFF );
		}else if (key.compareTo(FORESTGREEN) == 0) {
				setRgb(0x228B22);
		}else if (key.compareTo(GOLD) == 0) {
				setRgb(0xFFD700  );
		}else if (key.compareTo(GOLDENROD) == 0) {
				setRgb(0xDAA520  );
		}else if (key.compareTo(GREENYELLOW) == 0) {
				setRgb(0xADFF2F);
		}else if (key.compareTo(HOTPINK) == 0) {
				setRgb(0xFF69B4  );
		}else if (key.compareTo(INDIANRED) == 0) {
				setRgb(0xCD5C5C  );
		}else if (key.compareTo(IVORY) == 0) {
				setRgb(0xFFFFF0  );
		}else if (key.compareTo(KHAKI) == 0) {
				setRgb(0xF0E68C );
		}else if (key.compareTo(LAVENDER) == 0) {
				setRgb(0xE6E6FA);
		}else if (key.compareTo(LAWNGREEN) == 0) {
				setRgb(0x7CFC00 );
		}else if (key.compareTo(LIGHTBLUE) == 0) {
				setRgb(0xADD8E6 );
		}else if (key.compareTo(LIGHTCORAL) == 0) {
				setRgb(0xF08080 );
		}else if (key.compareTo(LIGHTCYAN) == 0) {
				setRgb(0xE0FFFF );
		}else if (key.compareTo(LIGHTGRAY) == 0) {
				setRgb(0xD3D3D3 );
		}else if (key.compareTo(LIGHTPINK) == 0) {
				setRgb(0xFFB6C1 );
		}else if (key.compareTo(LIGHTSALMON) == 0) {
				setRgb(0xFFA07A );
		}else if (key.compareTo(LIGHTSKYBLUE) == 0) {
				setRgb(0x87CEFA );
		}else if (key.compareTo(LIGHTYELLOW) == 0) {
				setRgb(0xFFFFE0  );
		}else if (key.compareTo(LIMEGREEN) == 0) {
				setRgb(0x32CD32  );
		}else if (key.compareTo(MAGENTA) == 0) {
				setRgb(0xFF00FF  );
		}else if (key.compareTo(MEDIUMBLUE) == 0) {
				setRgb(0xCD );
		}else if (key.compareTo(MEDIUMPURPLE) == 0) {
				setRgb(0x9370DB  );
		}else if (key.compareTo(MIDNIGHTBLUE) == 0) {
				setRgb(0x191970  );
		}else if (key.compareTo(ORANGE) == 0) {
				setRgb(0xFFA500  );
		}else if (key.compareTo(ORANGERED) == 0) {
				setRgb(0xFF4500  );
		}else if (key.compareTo(ORCHID) == 0) {
				setRgb(0xDA70D6 );
		}else if (key.compareTo(PALEGREEN) == 0) {
				setRgb(0x98FB98);
		}else if (key.compareTo(PALETURQUOISE) == 0) {
				setRgb(0xAFEEEE );
		}else if (key.compareTo(PALEVIOLETRED) == 0) {
				setRgb(0xDB7093  );
		}else if (key.compareTo(PINK) == 0) {
				setRgb(0xFFC0CB );
		}else if (key.compareTo(PLUM) == 0) {
				setRgb(0xDDA0DD  );
		}else if (key.compareTo(PURPLE) == 0) {
				setRgb(0xA020F0);
		}else if (key.compareTo(SALMON) == 0) {
				setRgb(0xFA8072);
		}else if (key.compareTo(SEAGREEN) == 0) {
				setRgb(0x2E8B57  );
		}else if (key.compareTo(SIENNA) == 0) {
				setRgb(0xA0522D  );
		}else if (key.compareTo(SKYBLUE) == 0) {
				setRgb(0x87CEEB  );
		}else if (key.compareTo(SPRINGGREEN) == 0) {
				setRgb(0xFF7F  );
		}else if (key.compareTo(TURQUOISE) == 0) {
				setRgb(0x40E0D0);
		}else if (key.compareTo(VIOLET) == 0) {
				setRgb(0xEE82EE);
		}else if (key.compareTo(YELLOWGREEN) == 0) {
				setRgb(0x9ACD32  );
		}else {
			// not a known name: try a numeric color such as "#RRGGBB"
			try{
				// An empty string yields black without reaching decode.
				if (key.length() == 0){
					color=Color.black;			
				}else{
					// Color.decode reads the text with Integer.decode, so "#ff8000", "0xff8000" or
					// a plain decimal number are all accepted; "#ff8000" gives red 255, green 128
					// and blue 0.
					color=Color.decode(key.toLowerCase());
				}
			}catch(Exception e){
		 		// Any parse failure is printed and the color falls back to black, so construction
		 		// from a string never throws here; "nosuchcolor", for example, causes a
		 		// NumberFormatException.
		 		e.printStackTrace();
				color=Color.black;
			}
		}
	}
	/**
	 * Returns the held Color object itself, for AWT drawing code that needs the native type.
	 */
	public Color getColor(){
		return color;
	}
	@Override
	public ChartColor darker() {
		// AWT's darker scales each component by 0.7 and truncates, so (200,100,0) becomes
		// (140,70,0). The result is wrapped in a new AwtColor, and this instance keeps its color.
		return new AwtColor(color.darker());
	}
	@Override
	public ChartColor brighter() {
		// AWT's brighter scales components up by 1/0.7 and caps them at 255. Like darker, it
		// returns a new wrapper and leaves this one unchanged.
		return new AwtColor(color.brighter());
	}

}
