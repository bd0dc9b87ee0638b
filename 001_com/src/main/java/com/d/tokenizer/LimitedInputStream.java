/*
 * Caps how many bytes can be read from a wrapped stream at limit. Reads and skips add to count,
 * and once count reaches limit, reads return -1 even if the wrapped stream has more. sinceMark
 * counts bytes consumed since the last mark, so that reset can move count back by that amount.
 */
package com.d.tokenizer;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {
	public long getCount() {
		return(count);
	}
	public long getRemaining() {
		return(limit - count);
	}
	public boolean isExhausted() {
		return(getRemaining() == 0);
	}
	public long getLimit() {
		return(limit);
	}

	protected InputStream wrapped;
	/**
	 * markLimit stays -1 until mark is called, so reset before any mark does nothing, because 0 <=
	 * -1 is false.
	 */
	protected long limit = 0, count = 0, sinceMark = 0, markLimit = -1;

	public LimitedInputStream(InputStream wrapped, long limit) {
		this.wrapped = wrapped;
		this.limit = limit;
	}

	/* InputStream Overrides */
	public int read() throws IOException {
		if (count >= limit)
			return(-1);
		int result = wrapped.read();
		if (result == -1)
			return(result);
		count++;
		sinceMark++;
		return(result);
	}
	public int read(byte[] b) throws IOException {
		return(read(b, 0, b.length));
	}
	public int read(byte[] b, int offset, int len) throws IOException {
		if (count >= limit)
			return(-1);
 		// Shortens the request to what the limit allows: with limit 10, count 7 and len 8, at most
 		// 3 bytes are read.
 		long remaining = getRemaining();
 		if (len > remaining)
 			len = (int)remaining;
 		int result = wrapped.read(b, offset, len);
		if (result == -1)
			return(result);
		count += result;
		sinceMark += result;
		return(result);
	}
	public long skip(long n) throws IOException {
		// At the limit this returns -1 rather than 0.
		if (count >= limit)
			return(-1);
		long remaining = getRemaining();
		if (n > remaining)
			n = remaining;
		n = wrapped.skip(n);
		count += n;
		sinceMark += n;
		return(n);
	}
	public int available() throws IOException {
		int result = wrapped.available();
		long remaining = getRemaining();
		if (result > remaining)
			result = (int)remaining;
		return(result);
	}
	public void close() throws IOException {
		wrapped.close();
	}

	/* mark support */
	public void mark(int readLimit) {
		if (wrapped.markSupported()) {
			markLimit = readLimit;
			sinceMark = 0;
			wrapped.mark(readLimit);
		}
	}
	public void reset() throws IOException {
		// Does nothing unless the wrapped stream supports marks and no more than markLimit bytes
		// have been consumed since mark. For example, after mark(4) and 5 reads, count is left
		// unchanged.
		if (wrapped.markSupported() && (sinceMark <= markLimit)) {
			count -= sinceMark;
			wrapped.reset();
			sinceMark = 0;
		}
	}
	public boolean markSupported() {
		return(wrapped.markSupported());
	}
}
