/*
 * Forwards every written byte to the wrapped stream and also keeps a copy in a ByteAccumulator, so
 * that the data written so far can be read back through toByteArray or asString.
 */
package com.d.tokenizer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CapturingOutputStream extends FilterOutputStream {
	private ByteAccumulator buffer = new ByteAccumulator() ;

	public CapturingOutputStream(OutputStream out) {
		super(out);
	}

	public void write(int datum) throws IOException {
		out.write(datum);
		// Only the low 8 bits of datum form the byte, matching what OutputStream.write(int)
		// writes.
		buffer.append((byte)(datum & 0xff));
	}

	public void write(byte[] data, int offset, int length) throws IOException {
		// Captured after forwarding, so bytes whose write throws are never added to the buffer.
		out.write(data, offset, length);
		buffer.append(data, offset, length);
	}

	public byte[] toByteArray() {
		return buffer.toByteArray();
	}

	public String asString() {
		return buffer.asString();
	}
}
