/*
 * Static factory that turns one process-wide mode into concrete color, font, painter and
 * image-buffer objects, and into a way of running background tasks. Every creation method checks
 * the current mode at call time and constructs the matching implementation class. It then returns
 * that object as the abstract type from this package. A static initializer switches to lightweight
 * mode on 1.1 runtimes before any factory can run. Other code may change the mode with setMode,
 * and should do so before creating objects that must work together.
 */
package com.peltanor.rchart.drawing;

import com.peltanor.rchart.render.AwtColor;
import com.peltanor.rchart.render.AwtFont;
import com.peltanor.rchart.render.AwtGraphics;
import com.peltanor.rchart.render.BufferedBitmap;
import com.peltanor.rchart.render.ComponentBitmap;
import com.peltanor.rchart.render.ImageGraphics;
import com.peltanor.rchart.drawing.swt.AlternateBitmap;
import com.peltanor.rchart.drawing.swt.AlternateImageBuffer;
import com.peltanor.rchart.drawing.swt.AlternateTextFont;
import com.peltanor.rchart.drawing.swt.SwtRenderer;
import com.peltanor.rchart.drawing.swt.SwtToolkit;

public class ChartResources {

    public static int MODE_DEFAULT = 0;
    public static int MODE_SECONDARY = 1;
    public static int MODE_LIGHTWEIGHT = 2;
    /**
     * Read by every factory method at call time, so a change only affects objects created
     * afterwards; the field is a plain static with no synchronization.
     */
    private static int currentMode = MODE_DEFAULT;

    static {
        // Java 1.1 runtimes use the lightweight mode
        if (System.getProperty("java.version").indexOf("1.1") == 0) {
            setMode(MODE_LIGHTWEIGHT);
        }
    }

    /**
     * No validation: any value other than MODE_DEFAULT and MODE_LIGHTWEIGHT selects the alternate
     * classes in every factory below.
     */
    public static void setMode(int mode) {
        currentMode = mode;
    }

    public static int getMode() {
        return currentMode;
    }


    public static ChartColor createBitmapNamed(String resourceName) {
        // The first two modes share AwtColor and AwtFont; only painters and image buffers differ
        // between them.
        if (currentMode == MODE_DEFAULT || currentMode == MODE_LIGHTWEIGHT) {
            return new AwtColor(resourceName);
        } else {
            return new AlternateBitmap(resourceName);
        }
    }

    public static ChartColor createBitmapSized(int width, int height, int format) {
        if (currentMode == MODE_DEFAULT || currentMode == MODE_LIGHTWEIGHT) {
            return new AwtColor(width, height, format);
        } else {
            return new AlternateBitmap(width, height, format);
        }
    }

    public static ChartColor createBitmapFrom(Object source) {
        if (currentMode == MODE_DEFAULT || currentMode == MODE_LIGHTWEIGHT) {
            return new AwtColor(source);
        } else {
            return new AlternateBitmap(source);
        }
    }

    public static FontStyleSpec createTextFont(String typeface, int style, int height) {
        if (currentMode == MODE_DEFAULT || currentMode == MODE_LIGHTWEIGHT) {
            return new AwtFont(typeface, style, height);
        } else {
            return new AlternateTextFont(typeface, style, height);
        }
    }

    public static FontStyleSpec createTextFontFrom(Object source) {
        if (currentMode == MODE_DEFAULT || currentMode == MODE_LIGHTWEIGHT) {
            return new AwtFont(source);
        } else {
            return new AlternateTextFont(source);
        }
    }

    public static ChartGraphics createPainter(Object source) {
        // Painters are the first three-way choice: each mode gets its own painter class.
        if (currentMode == MODE_DEFAULT) {
            return new AwtGraphics(source);
        } else if (currentMode == MODE_LIGHTWEIGHT) {
            return new ImageGraphics(source);
        } else {
            return new SwtRenderer(source);
        }
    }

    public static ChartImage createImageBuffer(Object source) {
        // Constructor exceptions are printed and turned into a null return, so callers must check
        // for null.
        try {
            if (currentMode == MODE_DEFAULT) {
                return new BufferedBitmap(source);
            } else if (currentMode == MODE_LIGHTWEIGHT) {
                return new ComponentBitmap(source);
            } else {
                return new AlternateImageBuffer(source);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ChartImage createImageBufferNamed(String resourceName) {
        // Same null-on-failure behaviour as createImageBuffer.
        try {
            if (currentMode == MODE_DEFAULT) {
                return new BufferedBitmap(resourceName);
            } else if (currentMode == MODE_LIGHTWEIGHT) {
                return new ComponentBitmap(resourceName);
            } else {
                return new AlternateImageBuffer(resourceName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ChartImage createImageBufferSized(int width, int height) {
        // Unlike the two methods above, the sized variants let constructor exceptions propagate.
        if (currentMode == MODE_DEFAULT) {
            return new BufferedBitmap(width, height);
        } else if (currentMode == MODE_LIGHTWEIGHT) {
            return new ComponentBitmap(width, height);
        } else {
            return new AlternateImageBuffer(width, height);
        }
    }

    public static ChartImage createImageBufferWithBitmap(int width, int height, ChartColor color) {
        if (currentMode == MODE_DEFAULT) {
            return new BufferedBitmap(width, height, color);
        } else if (currentMode == MODE_LIGHTWEIGHT) {
            return new ComponentBitmap(width, height, color);
        } else {
            return new AlternateImageBuffer(width, height, color);
        }
    }

    /**
     * In the first two modes every call starts a new thread; otherwise the task is handed to
     * SwtToolkit.runOnDisplay.
     */
    public static void runInBackground(Runnable task) {


        if (currentMode == MODE_DEFAULT || currentMode == MODE_LIGHTWEIGHT) {
            new Thread(task).start();
        } else {
            SwtToolkit.runOnDisplay(task);
        }

    }

}
