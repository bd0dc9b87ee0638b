package com.other;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class AdminUploadLookupData
	implements Action
{
	public void process(Request req)
	{
		// if non admin user hits this screen then return immediately
		if (req.mLongTerm.get("ADMIN")==null)
		{
			req.mCurrent.put("page","com.other.error");
			req.mCurrent.put("errorMessage","<SUB sErrorNoPermission>");
			return;
		}

		if (req.mCurrent.get("upload")!=null)
		{
			Object data = req.mCurrent.get("upload");
			if (data==null)
			{
				req.mCurrent.put("page","com.other.error");
				req.mCurrent.put("errorMessage","<SUB sLookupDataEmpty>");
				return;
			}
			try
			{
				writeLookupData(data,ContextManager.getContextId(req));
				req.mCurrent.put("errorMessage","<SUB sLookupUploadSuccessful>");
			}
			catch(Exception e)
			{
				ExceptionHandler.handleException(e);
				req.mCurrent.put("errorMessage","<SUB sChartingError>");
			}
		}
	}
	/**
	 * Writes the uploaded data as data.csv in the bug directory, replacing any earlier file. A
	 * large upload comes as an MBAOSMarker, a small one as its text.
	 */
	public void writeLookupData(Object o,int contextID)
		throws Exception
	{
		String baseFile = "data.csv";
		String chartDir = ContextManager.getBugManager(contextID).getBugDirectory();
		File dstFile = new File(chartDir,baseFile);
		if (dstFile.exists())
		{
			dstFile.delete();
		}
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(dstFile));
		if (o instanceof MBAOSMarker)
			((MBAOSMarker) o).write(dos);
		else
			dos.writeBytes(o.toString());
		dos.close();
	}
}
