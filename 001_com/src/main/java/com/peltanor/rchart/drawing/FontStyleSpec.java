/*
 * Abstract font type with integer style constants; BOLD_ITALIC equals BOLD plus ITALIC.
 */
package com.peltanor.rchart.drawing;

/*
 *  Font style
 */
public abstract class FontStyleSpec {

    public static int PLAIN = 0;
    public static int BOLD = 1;
    public static int ITALIC = 2;
    public static int BOLD_ITALIC = 3;
}
