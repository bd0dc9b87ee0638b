/*
 * Abstract image whose size and painter getters return empty defaults; saveToFile opens the path
 * and delegates to saveToStream.
 */
package com.peltanor.rchart.drawing;

import java.io.FileOutputStream;
import java.io.OutputStream;

public abstract class ChartImage {

    public ChartGraphics getPainter() {
        return null;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public boolean saveToFile(String mimeType, String path) throws Exception {

        // The stream is closed in finally even when saveToStream throws; the result is
        // saveToStream's, false in this base class.
        FileOutputStream out = new FileOutputStream(path);
        try {
            return saveToStream(mimeType, out);
        } finally {
            out.close();
        }
    }

    public boolean saveToStream(String mimeType, OutputStream out) {
        return false;

    }

    public void flush() {

    }

}
