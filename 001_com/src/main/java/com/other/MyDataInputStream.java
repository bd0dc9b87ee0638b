package com.other;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FilterInputStream that counts the bytes read and can stop at a maximum length
 *
 */
public class MyDataInputStream extends FilterInputStream {

    public long mBytesRead = 0;

    /**
     * A value of zero or less means no limit.
     */
    public long mMaxLength = -1; // no limit

    public MyDataInputStream(InputStream in) {
        super(in);
    }

    public MyDataInputStream(InputStream in, long maxLength) {
        super(in);
        mMaxLength = maxLength;
    }

    /**
     * Reads one line ended by a line feed
     *
     * @return The line, or null at the end of the stream
     * @exception IOException
     */
    String readLine() throws IOException {
        ByteArrayOutputStream MBAOS = new ByteArrayOutputStream();
        byte[] buf = new byte[1];
        boolean done = false;
        boolean gotLF = false;
        int count = 0;
        while (!done) {
            if (read(buf) > 0) {
		// The line feed ends the line and is dropped; a CR before it stays in the result.
		if (buf[0]==10) { // line feed ends the line; CR bytes are kept
                    if (MBAOS.size() > 0) {
                        return MBAOS.toString(0);
                    }
                    return "";
                }
                MBAOS.write(buf);
            } else {
                if (MBAOS.size() > 0) {
                    return  MBAOS.toString(0);
                }
                return null;
            }
        }
        return MBAOS.toString();
    }

    public int read() throws IOException {

        // Both this method and array reads honour the limit and add only bytes actually read.
        if ((mMaxLength > 0) && (mBytesRead >= mMaxLength)) {
            return -1;
        }

        int c = super.read();
        if (c != -1) {
            mBytesRead++;
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (mMaxLength > 0) {
            if (mBytesRead >= mMaxLength) {
                return -1;
            }
            len = (int) Math.min(len, mMaxLength - mBytesRead);
        }
        int i = super.read(b, off, len);
        if (i > 0) {
            mBytesRead += i;
        }
        return i;
    }

    public int read(byte[] b) throws IOException {
        return super.read(b);
    }

}
