/*
 * Finishes an install step: removes install.cfg, stores in the request a link built from this
 * host's address and configured port, sets bold tags around step four, and turns on idle-loop
 * counting.
 */
package selroria.fit;

import com.other.Action;
import com.other.ClientThread;
import com.other.ContextManager;
import com.other.Request;

import java.io.File;
import java.net.InetAddress;

public class InstallFinal implements Action // interface Action
{
	public InstallFinal() 
	{
	}
	
	public void process( Request request) 
	{
		try
		{
			File file = new File( "install.cfg");
			// Any failure here is swallowed, so the rest of the step still runs.
			file.delete();
		}
		catch( Exception err){}

		try
		{
			InetAddress localHost = InetAddress.getLocalHost();
			String port = ContextManager.getGlobalProperties(0).getProperty( "BugTrack.port");
			// The current time in milliseconds makes the link's query string differ on each call.
			String tempName = "" + System.currentTimeMillis();
			request.mCurrent.put( "ClickHereLink", "http://" + localHost.getHostAddress() + ":" + port + "?rand=" + tempName);
		}
		catch( Exception err)
		{
			request.mCurrent.put( "ClickHereLink", "<SUB URL>");
		}
		request.mCurrent.put( "STEP4", "<b>");
		request.mCurrent.put( "STEP4END", "</b>");
		ClientThread.setCountIdleLoops( true);
	}
}
