/*
 * Serves prefix suggestions. getList caches the distinct first-column values of the CSV data file
 * and rereads it only when its modification time advances. process returns up to ten of those
 * values that start with q, as a sendRPCDone JavaScript call stored under JS.
 */
package selroria.mod.suggest;

import com.other.Action;
import com.other.Request;
import com.other.SecurityOverride;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Vector;

public class Suggest implements Action,SecurityOverride
{ 
	private static Vector suggestions = null;
	private static long dataModified = 0;
	public static String DATAFILE = "data.csv";

	public Vector getList() 
	{
		try
		{
			File f = new File(DATAFILE);
			if (suggestions == null || f.lastModified() > dataModified)
			{
				suggestions = new Vector();
				DataInputStream fd = new DataInputStream(new FileInputStream(f));
				dataModified = f.lastModified();
				// The header line is read and discarded.
				String line = fd.readLine();		

				while ((line = fd.readLine()) != null)
				{
					// A line with no comma throws here, which stops the load with the keys read so
					// far. dataModified is already set, so that partial list stays until the file
					// changes.
					String key = line.substring(0, line.indexOf(","));
					if (!suggestions.contains(key))
					{
						suggestions.addElement(key);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return suggestions;
	}

	public void process(Request request)
	{
		FilterInputStream fd = null;
		try
		{
			Vector matches = new Vector();
			String val = (String)request.mCurrent.get("q");

			if (val == null) val = "";

			Vector vec = getList();

			// Matching is case-sensitive, follows file order and stops at ten matches.
			for (int i = 0; i < vec.size() && matches.size() < 10; i++)
			{
				if (((String)vec.elementAt(i)).startsWith(val))
					matches.addElement(vec.elementAt(i));		
			}

			// the query is echoed inside a JS string literal, so backslashes, quotes, line breaks and '<' are escaped
			StringBuffer js = new StringBuffer("sendRPCDone(frameElement,\"" + val.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029").replace("<", "\\u003c") + "\", new Array(");

			for (int i = 0; i < matches.size(); i++)
			{
				if (i > 0) js.append(",");
				js.append("\"" + matches.elementAt(i) + "\"");		// vectors maintain insertion order
			}

			// The two trailing arrays are sent empty.
			js.append("), new Array(\"\"), new Array(\"\"));");
			request.mCurrent.put("JS",js.toString());			
		}

		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			try
			{				
				if (fd != null)
					fd.close();								
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
}
