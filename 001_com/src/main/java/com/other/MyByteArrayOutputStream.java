/*
 * A byte output buffer that keeps up to memoryThreshold bytes in the inherited array. Once a write
 * would pass that limit, it copies everything into a numbered temp file and appends all later
 * bytes there. indexOf and regionMatches compare case-insensitively and lastIndexOf exactly; each
 * looks in memory and then falls back to the file. Decoding uses a process-wide charset that is
 * either ISO-8859-1 or UTF-8. ready() uses the searches to decide whether a buffered POST has its
 * whole body.
 */
package com.other;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * This class extend a ByteArrayOutputStream, with additional features for searching.
 * Data beyond the in-memory threshold is spilled to a temporary file.
 */

public class MyByteArrayOutputStream extends ByteArrayOutputStream {

	/**
	 * Static, so it applies to every instance; the in-memory part never grows beyond it.
	 */
	private static int memoryThreshold = 100000; // 100k in memory
	
	/**
	 * Names in use ("0", "1", ...) across all instances; the file on disk is that name plus
	 * ".tmp", relative to the working directory.
	 */
	private static Vector tempFileNames = new Vector();
	
	private RandomAccessFile tempFile = null;
	/**
	 * Total bytes once a file exists, including the copied in-memory prefix; length() reports this
	 * instead of count.
	 */
	private int tempFileLength = 0;
	private String tempFileName = null;
	/**
	 * Scratch window for the backward file scan in lastIndexOf; its 1000-byte size sets the step
	 * of that scan.
	 */
	private byte readBuffer[] = new byte[1000];

	public static String defaultCharset = "ISO-8859-1";
	
	private static String systemCharset = defaultCharset;
	
	public MyByteArrayOutputStream() { }

	/**
	 * Opens an existing file read-only; tempFileName and tempFileLength stay unset, so length()
	 * reports 0 and cleanup frees no name.
	 */
	public MyByteArrayOutputStream(String tempFileName) throws FileNotFoundException {
		tempFile = new RandomAccessFile(tempFileName, "r");
	}
	
	/**
	 * Returns the backing array itself, which holds only the in-memory prefix and may be longer
	 * than count.
	 */
	public byte[] getInternalBuffer() {
		return buf;
	}

	public int getCount() {
		return count;
	}
	public int length() {
		if (tempFile!=null)
			return tempFileLength;
		return count;
	}
	
	/**
	 * Any value other than UTF-8 (case-insensitively), null included, resets the shared charset to
	 * ISO-8859-1; the chosen name is returned.
	 */
	public static String setSystemCharset(String charset) {
		systemCharset = defaultCharset;
		if (charset!=null) {
			charset = charset.toUpperCase();
			if (charset.equals("UTF-8")) {
				systemCharset = charset;
			}
		}
		return systemCharset;
	}
	
	public static String getSystemCharset() {
		return systemCharset;
	}
	
	/**
	 * Reserves and returns the lowest unused number; e.g. with "0" and "2" taken it returns "1".
	 */
	private static String nextTempFileName() {
		int i = 0;
		while (true) {
			if (!tempFileNames.contains(""+i)) {
				tempFileNames.addElement(""+i);
				return ""+i;
			}
			i+=1;
		}
	}
	
	/**
	 * Closes the file and releases its name for reuse; a second call does nothing because tempFile
	 * is nulled.
	 */
	public void cleanup() {
		if (tempFile!=null) {
			tempFileNames.removeElement(tempFileName);
		
			try {
				tempFile.close();
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
			tempFile = null;
		}
	}
	
	public void finalize() throws Throwable {
		super.finalize();
		cleanup();
	}
        
	/**
	 * converts the data in a MBAOS to a string
         */
	public String toString() {
		return toString(0);
	}

    /**
     * Routes single bytes through the array write so the spill logic covers them too.
     */
    public void write(int b) {
    	write(new byte[] {(byte)b}, 0, 1);
    }

    /**
     * Keeps the first bytes in memory and writes everything past the
     * threshold to a temporary file
     *
     * @param b
     * @param off
     * @param len
     */
    public void write(byte b[], int off, int len) {
    	try {
	    	// Writes as much as fits in memory. E.g. with count 99990 and len 30, 10 bytes go to
	    	// buf; because writeLen differs from len, a file is created holding all 100000 memory
	    	// bytes plus the remaining 20, so tempFileLength becomes 100020.
	    	if (count<memoryThreshold) {
    			int writeLen = len;
    			if (count+writeLen>memoryThreshold) {
    				writeLen = memoryThreshold-count;
    			}
    			
    			super.write(b, off, writeLen);
    			
				if (writeLen!=len) {
					tempFileName = nextTempFileName();
					
					tempFile = new RandomAccessFile(tempFileName+".tmp", "rw");
					tempFile.setLength(0);
	    			tempFile.write(buf, 0, count);
					tempFile.write(b, off+writeLen, len-writeLen);
					tempFileLength = count + (len-writeLen);
				}
	    	} else {
	    		// At or past the threshold, the file is created on first need with the memory
	    		// prefix, and buf is not written again.
	    		if (tempFile==null) {
					tempFileName = nextTempFileName();
					
	    			tempFile = new RandomAccessFile(tempFileName+".tmp", "rw");
	    			tempFile.setLength(0);
	    			tempFile.write(buf, 0, count);
	    			tempFileLength = count;
	    		}
	    		
				// Seeking to the recorded end keeps appends correct after searches or reads have
				// moved the file pointer.
				tempFile.seek(tempFileLength);
				tempFile.write(b, off, len);
				tempFileLength+=len;
			}
	    } catch (IOException e) {
    		ExceptionHandler.handleException(e);
    	}
    }

    /**
     * Performs a case-insensitive match
     *
     * @param match
     * @param offset
     */
    public boolean regionMatches(String match, int offset) {
    	// Tries memory first; on failure, and when a file exists, reads match.length() bytes at
    	// offset from the file, returning false on a short read.
    	if (matchesAt(match, offset)) {
    		return true;
    	}
    	if (tempFile!=null) {
    		boolean match2 = true;
    		byte b[] = new byte[match.length()];
    		try {
				tempFile.seek(offset);
				int bytesRead = tempFile.read(b);
				if (bytesRead!=match.length()) return false;
				
	    		for (int i=0; i<b.length && match2; i++) {
	    			if (Character.toLowerCase((char)b[i])!=Character.toLowerCase(match.charAt(i))) {
	    				match2 = false;
    				}
	    		}
				return match2;
			} catch (IOException e) {
				ExceptionHandler.handleException(e);
				return false;
			}
    	}
    	return false;
    }
    
    /**
     * Performs a case-insensitive match
     *
     * @param match
     * @param offset
     */
    private boolean matchesAt(String match, int offset) {
    	// Compares against buf without checking count; an index past the array throws and is
    	// turned into false.
    	try {
			boolean match2 = true;
			for (int i=offset; i<(offset+match.length()); i++) {
				if (Character.toLowerCase((char)buf[i])!=Character.toLowerCase(match.charAt(i-offset))) {
					match2 = false;
				}
  			}
  			return match2;
  		} catch (Exception e) { }
    	return false;
    }
    
    /**
     * indexOf is case-insensitive
     *
     * @param searchStr
     */
    public int indexOf(String searchStr) {
    	return indexOf(searchStr, 0);
    }
    
	/**
	 * Backward search for a match ending at or before start. When start lies past the memory part
	 * and a file exists, it scans the file in 1000-byte windows toward offset 0; otherwise it
	 * scans buf.
	 */
	public int lastIndexOf(String searchStr, int start) {
		if (start>count && tempFile!=null) {
			int tempIndex = start;
			try {
				do {
					tempIndex-=1000;
					if (tempIndex<0) tempIndex = 0;
					tempFile.seek(tempIndex);
					
					int tempLength = tempFile.read(readBuffer);
					if (tempLength>(tempIndex+start)) tempLength = tempIndex+start;
					int v = searchStr.length();
					for (int i=tempLength-v; i>=0; i--) {
						if (readBuffer[i]==searchStr.charAt(0)) {
							boolean match = true;
							for (int j=1; j<v && match; j++) {
								if (readBuffer[i+j]!=searchStr.charAt(j)) {
									match = false;
								}
							}
							if (match) {
								return tempIndex+i;
							}
						}
					}
					// Moves the next window forward by the pattern length, so consecutive windows
					// overlap and a match across their boundary is not missed.
					if (tempIndex>0)
						tempIndex+=searchStr.length();
				} while (tempIndex>0);
			} catch (IOException e) {
				ExceptionHandler.handleException(e);
			}
			return -1;
		}
		
		
		for (int i=start-searchStr.length(); i>=0; i--) {
			if (buf[i]==searchStr.charAt(0)) {
				boolean match = true;
				for (int j=1; j<searchStr.length() && match; j++) {
					if (buf[i+j]!=searchStr.charAt(j)) {
						match = false;
					}
				}
				if (match) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Searches memory from start and then the whole file from start. Each next 1000-byte window
	 * begins searchStr.length() bytes before the end of the previous one, so boundary matches are
	 * found; the scan stops once a read returns fewer than 1000 bytes.
	 */
	public int indexOf(String searchStr, int start) {
		int firstPass = indexOfInMemory(searchStr, start);
		if (firstPass>=0) return firstPass;
		
		if (tempFile!=null) {
			try {
				int i = 0;
				byte buf2[] = new byte[1000];
				int next = start;
				int count2 = 0;
				do {
					tempFile.seek(next);
					count2 = tempFile.read(buf2);
					for (i=0; i<=(count2-searchStr.length()); i++) {
						if (Character.toLowerCase(searchStr.charAt(0))==Character.toLowerCase((char)buf2[i])) {
							boolean match = true;
							for (int j=1; j<searchStr.length() && match; j++) {
								if (Character.toLowerCase((char)buf2[i+j])!=Character.toLowerCase(searchStr.charAt(j))) {
									match = false;
								}
							}
							if (match) {
								return next+i;
							}
						}
					}
					next+=(count2-searchStr.length());
				} while (count2==1000);
			} catch (IOException e) {
				ExceptionHandler.handleException(e);
			}
		}
		return firstPass;
	}
	
	/**
	 * Case-insensitive forward scan of buf from start to count; a match running past the array
	 * throws and ends in -1.
	 */
	public int indexOfInMemory(String searchStr, int start) {
		try {
			int i = -1;
			for (i=start; i<count; i++) {
				if (Character.toLowerCase((char)buf[i])==Character.toLowerCase(searchStr.charAt(0))) {
					boolean match = true;
					for (int j=1; j<searchStr.length() && match; j++) {
						if (Character.toLowerCase((char)buf[i+j])!=Character.toLowerCase(searchStr.charAt(j))) {
							match = false;
						}
					}
					if (match) {
						return i;
					}
				}
			}
		} catch (Exception e) { }
		return -1;
	}
	
	/**
	 * hibyte is only logged when non-zero. Bytes come from buf, or from the file at offset when
	 * one exists, and are decoded with the shared charset.
	 */
	public String toString(int hibyte, int offset, int length) throws IOException {
                if (hibyte != 0) {
                        ExceptionHandler.addMessage("hibyte is : " + hibyte);
                }
		if (tempFile==null) {
			return new String(buf, offset, length, systemCharset);
		}
		
		byte b[] = new byte[length];
		tempFile.seek(offset);
		tempFile.read(b, 0, length);
    	return new String(b, 0, length,  systemCharset);
	}

	/**
	 * Decodes from offset to the end, taking count or tempFileLength as the end.
	 */
	public String toString(int hibyte, int offset) throws IOException {
		if (tempFile==null) {
			return toString(hibyte, offset, count-offset);
		} else {
			return toString(hibyte, offset, tempFileLength-offset);
		}
	}
	
    /**
     * Without a file, decodes buf via the inherited toString(charsetName), falling back to the
     * platform default if the name is rejected. With a file, it reads the entire file into one
     * array, so the full length must fit in memory.
     */
    public String toString(int hibyte) {
    	if (hibyte != 0) {
    	 	ExceptionHandler.addMessage("hibyte is : " + hibyte);
    	}
    	if (tempFile==null) {
	    	try {
	    		return super.toString(systemCharset);
	    	} catch (UnsupportedEncodingException e) {
	    		ExceptionHandler.addMessage(e.getMessage());
	      		return super.toString();
	    	}
    	} else {
    		byte b[] = new byte[tempFileLength];
    		try {
    			tempFile.seek(0);
    			tempFile.read(b, 0, tempFileLength);
    		} catch (Exception e) {
    			ExceptionHandler.handleException(e);
    		}
    		try {
    			return new String(b, 0, tempFileLength, systemCharset);
    		} catch (UnsupportedEncodingException e) {
    			ExceptionHandler.addMessage(e.getMessage());
    			return new String(b, 0, tempFileLength);
    		}
    	}
	}
	
	/**
	 * Returns false only for a POST whose body is shorter than Content-Length; the header value is
	 * parsed from buf. E.g. with the blank line at 196 and Content-Length 50, ready needs length()
	 * of at least 250.
	 */
	public boolean ready() throws Exception {
		try {
			if (!regionMatches("POST", 0)) {
				return true;
		    } else {
		    	int indexOfContentLength = indexOf("Content-Length: ");
		    	int indexOfEnd = indexOf("\r\n", indexOfContentLength);
				int indexOfHeaderEnd = indexOf("\r\n\r\n");
				int contentLength = Integer.parseInt(new String(buf, indexOfContentLength+16, indexOfEnd-(indexOfContentLength+16)));
				int length = length();
				if ((length-(indexOfHeaderEnd+4))<contentLength) {
					// Not whole message!
					return false;
				}
				return true;
			}
		} catch (StringIndexOutOfBoundsException e) {
			return true;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			return true;
		}
	}

}
