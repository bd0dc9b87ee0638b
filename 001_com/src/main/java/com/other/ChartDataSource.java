package com.other;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only DataSource over content held in memory (a chart image or an
 * attachment), for the body parts of notification mails.
 */
public class ChartDataSource implements DataSource
{
	private byte[] mData;
	private String mContentType;

	public ChartDataSource(byte[] data, String contentType)
	{
		// The array is kept, not copied: changing it later changes what the mail part reads.
		mData = data;
		mContentType = contentType;
	}

	/**
	 * @param data binary content kept one byte per char (ISO-8859-1), as the
	 *             attachment storage hands it out
	 */
	public ChartDataSource(String data, String contentType)
	{
		this(AttachmentDescriptor.getByteArray(data), contentType);
	}

	/**
	 * A fresh stream per call, so the content can be read more than once.
	 */
	public InputStream getInputStream() throws IOException
	{
		return new ByteArrayInputStream(mData);
	}

	public OutputStream getOutputStream() throws IOException
	{
		// The content is fixed at construction; writing is refused.
		throw new IOException("ChartDataSource is read-only");
	}

	public String getContentType()
	{
		return mContentType;
	}

	public String getName()
	{
		return "ChartDataSource";
	}
}
