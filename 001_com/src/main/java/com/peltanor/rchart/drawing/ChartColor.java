/*
 * Declares the colour type the chart drawing code works with: three component getters and darker
 * and brighter variants, which each implementation supplies, plus String names that select
 * colours. The names are not colours themselves; they are turned into ChartColor objects by
 * ChartResources.createBitmapNamed, as the plotters' default styles do with names such as
 * LIGHTGRAY and defaultColor. The role constants at the end only alias these names, so several
 * roles share one colour name.
 */
package com.peltanor.rchart.drawing;

/**
 * Abstract chart colour; AwtColor and AlternateBitmap implement it. The name constants hold the
 * upper-case colour names that the implementations compare the user's (upper-cased) text with.
 */
public abstract class ChartColor {

	/**
	 * Each value is the constant's own name, so passing the constant and passing the same
	 * upper-case text select the same colour.
	 */
	public static final String RED = "RED";
	public static final String BLACK = "BLACK";
	public static final String BLUE = "BLUE";
	public static final String CYAN = "CYAN";
	public static final String DARKGRAY = "DARKGRAY";
	public static final String GRAY = "GRAY";
	public static final String GREEN = "GREEN";
	public static final String LIGHTGRAY = "LIGHTGRAY";
	public static final String MAGENTA = "MAGENTA";
	public static final String ORANGE = "ORANGE";
	public static final String PINK = "PINK";
	public static final String WHITE = "WHITE";
	public static final String YELLOW = "YELLOW";
	public static final String LIME = "LIME";
	public static final String OLIVE = "OLIVE";
	public static final String MAROON = "MAROON";
	public static final String NAVY = "NAVY";
	public static final String PURPLE = "PURPLE";
	public static final String TEAL = "TEAL";
	public static final String FUCHSIA = "FUCHSIA";
	public static final String AQUA = "AQUA";
	public static final String ALICEBLUE = "ALICEBLUE";
	public static final String ANTIQUEWHITE = "ANTIQUEWHITE";
	public static final String AQUAMARINE = "AQUAMARINE";
	public static final String AZURE = "AZURE";
	public static final String BEIGE = "BEIGE";
	public static final String BLUEVIOLET = "BLUEVIOLET";
	public static final String BROWN = "BROWN";
	public static final String BURLYWOOD = "BURLYWOOD";
	public static final String CORAL = "CORAL";
	public static final String DARKGOLDENROD = "DARKGOLDENROD";
	public static final String DARKGREEN = "DARKGREEN";
	public static final String DARKOLIVEGREEN = "DARKOLIVEGREEN";
	public static final String DARKORANGE = "DARKORANGE";
	public static final String DARKORCHID = "DARKORCHID";
	public static final String DARKSALMON = "DARKSALMON";
	public static final String DARKTURQUOISE = "DARKTURQUOISE";
	public static final String DARKVIOLET = "DARKVIOLET";
	public static final String DEEPPINK = "DEEPPINK";
	public static final String DEEPSKYBLUE = "DEEPSKYBLUE";
	public static final String FORESTGREEN = "FORESTGREEN";
	public static final String GOLD = "GOLD";
	public static final String GOLDENROD = "GOLDENROD";
	public static final String GREENYELLOW = "GREENYELLOW";
	public static final String HOTPINK = "HOTPINK";
	public static final String INDIANRED = "INDIANRED";
	public static final String IVORY = "IVORY";
	public static final String KHAKI = "KHAKI";
	public static final String LAVENDER = "LAVENDER";
	public static final String LAWNGREEN = "LAWNGREEN";
	public static final String LIGHTBLUE = "LIGHTBLUE";
	public static final String LIGHTCORAL = "LIGHTCORAL";
	public static final String LIGHTCYAN = "LIGHTCYAN";
	public static final String LIGHTPINK = "LIGHTPINK";
	public static final String LIGHTSALMON = "LIGHTSALMON";
	public static final String LIGHTSKYBLUE = "LIGHTSKYBLUE";
	public static final String LIGHTYELLOW = "LIGHTYELLOW";
	public static final String LIMEGREEN = "LIMEGREEN";
	public static final String MEDIUMBLUE = "MEDIUMBLUE";
	public static final String MEDIUMPURPLE = "MEDIUMPURPLE";
	public static final String MIDNIGHTBLUE = "MIDNIGHTBLUE";
	public static final String ORANGERED = "ORANGERED";
	public static final String ORCHID = "ORCHID";
	public static final String PALEGREEN = "PALEGREEN";
	public static final String PALETURQUOISE = "PALETURQUOISE";
	public static final String PALEVIOLETRED = "PALEVIOLETRED";
	public static final String PLUM = "PLUM";
	public static final String SALMON = "SALMON";
	public static final String SEAGREEN = "SEAGREEN";
	public static final String SIENNA = "SIENNA";
	public static final String SKYBLUE = "SKYBLUE";
	public static final String SPRINGGREEN = "SPRINGGREEN";
	public static final String TURQUOISE = "TURQUOISE";
	public static final String VIOLET = "VIOLET";
	public static final String YELLOWGREEN = "YELLOWGREEN";

	// colours the library's parts use when nothing else is given
	public static final String defaultColor = BLACK;		// fonts, lines and fills the loader builds
	/**
	 * The role names are aliases of the colour names above, not colours of their own:
	 * defaultColor, DEFAULT_COLOR, DEFAULT_FOREGROUND, FOREGROUND, BORDER and MAXMIN_LINE all hold
	 * "BLACK", and BACKGROUND and HIGHLIGHT both hold "WHITE", so a role gets another colour only
	 * by pointing it at another name.
	 */
	public static final String defaultBarColor = BLUE;		// bars without a style
	public static final String DEFAULT_COLOR = BLACK;		// title text
	public static final String DEFAULT_FOREGROUND = BLACK;	// pie borders and values
	public static final String FOREGROUND = BLACK;			// gauge border and needle
	public static final String BACKGROUND = WHITE;			// gauge face
	public static final String DEFAULT_FILL = LIGHTGRAY;	// pie slices without a style
	public static final String ALERT = RED;					// gauge zone above the maximum
	public static final String CAUTION = YELLOW;			// gauge zone below the minimum
	public static final String HIGHLIGHT = WHITE;			// lit edges of 3D bars
	public static final String SHADOW = DARKGRAY;			// shaded edges of 3D bars
	public static final String BORDER = BLACK;				// outline of 3D bars
	public static final String MAXMIN_LINE = BLACK;			// max/min bars of line series
	/**
	 * Rising and falling candles take two different names, GREEN and RED; ALERT also uses RED.
	 */
	public static final String POSITIVE_VALUE = GREEN;		// rising candles
	public static final String NEGATIVE_VALUE = RED;		// falling candles

	/**
	 * Numeric components of the colour; how they are scaled is left to each implementation.
	 */
	public abstract int getRed();

	public abstract int getGreen();

	public abstract int getBlue();

	/**
	 * Both return a ChartColor, so shades can be chained, e.g. c.darker().darker(), while staying
	 * on the abstract type.
	 */
	public abstract ChartColor darker();

	public abstract ChartColor brighter();

}
