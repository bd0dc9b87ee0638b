/*
 * Marks the range from mStart up to mEnd in a MyByteArrayOutputStream and converts it to bytes,
 * either all at once or streamed to a DataOutputStream.
 */
package com.other;

import java.io.DataOutputStream;
import java.io.IOException;

public class MBAOSMarker
{
	public int						mStart;
	public int						mEnd;
	public MyByteArrayOutputStream	mStream;
	
	
	public MBAOSMarker(MyByteArrayOutputStream stream, int start, int end)
	{
		mStream = stream;
		mStart = start;
		mEnd = end;
	}


	public void					write(DataOutputStream os)
		throws IOException
	{
		// Writes in blocks of at most 1000; for 0 to 2500 the blocks are 1000, 1000 and 500.
		for (int z = mStart; z < mEnd; z += 1000) 
		{
			int nToRead = 1000;
			if (nToRead > mEnd - z)
				nToRead = mEnd - z;
			os.write(AttachmentDescriptor.getByteArray(mStream.toString(0, z, nToRead)));
		}
	}


	public byte[]			getByteArray()
		throws IOException
	{
		
			return AttachmentDescriptor.getByteArray(mStream.toString(0, mStart, mEnd - mStart));
	}
	
	
	public String		toString()
	{
		return("MBAOS: " + mStart + " " + mEnd + " " + (mStream != null ? mStream.length() + "" : "null"));
	}
}
