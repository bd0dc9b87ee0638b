/*
 * Reads the bytes from a marker's mStart up to mEnd in its stream one at a time. Each single byte
 * is decoded with the stream's shared charset, and the first char is returned; once position
 * reaches mEnd, read returns -1.
 */
package com.other;

import java.io.IOException;
import java.io.InputStream;

// InputStream over the region of a MyByteArrayOutputStream given by an MBAOSMarker
public class MyByteArrayOutputStreamInputStream extends InputStream {

    int position;
    MBAOSMarker marker;

    public MyByteArrayOutputStreamInputStream(MBAOSMarker m) {
        marker = m;
        position = marker.mStart;
    }

    public int read() throws IOException {

        if (position < 0) {

            ExceptionHandler.addMessage("Offset < 0: " +
                    marker.mStart + " " + marker.mEnd);

        }
        if (position >= marker.mEnd) {
            return -1;
        }
        if (position % 10000 == 0) {
        }
        String temp = marker.mStream.toString(0, position, 1);
        position++;
        return temp.charAt(0);
    }

    public String toString() {
        return "MBAOSIS: " + position + " " + marker.toString() + "\n";
    }

}
