/*
 * Holds the single SWT device that this package draws on, creating a Display on first use unless
 * setDisplay supplied one beforehand.
 */
package com.peltanor.rchart.drawing.swt;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.widgets.Display;

public class SwtToolkit {
    private static Device display = null ;
    
    public static Device getDisplay() {
        if (display == null) {
            display = new Display() ;
        }    
        return display ;
    }
    
    public static void setDisplay(Display d) { 
        display = d ;
    }
    
    /**
     * syncExec blocks until the runnable has finished on the display's thread, and the cast holds
     * because the field only ever receives a Display.
     */
    public static void runOnDisplay(final Runnable obj) {
        ((Display)getDisplay()).syncExec(obj) ;
    }
}
