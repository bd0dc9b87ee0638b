/*
 * Runs the base install step, then overwrites four server settings and forwards the request to the
 * users page; on any failure it shows the error message in bold and returns to the install page.
 */
package selroria.fit;

import com.other.ConfigInfo;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;

import java.util.Hashtable;

public class InstallServer extends com.other.InstallServer
{
	public InstallServer() 
	{
	}
	
	public void process( Request request) {
		super.process(request);
		try {
			Hashtable serverHash = ConfigInfo.getInstance(0).getHashtable(ConfigInfo.SERVER);
			serverHash.put("disableVer", "1");
			serverHash.put("disableArea", "1");
			serverHash.put("skinNo", "5");
			serverHash.put("styleName", "tabWideBlueCells.css");
			// The edited table is written back under the server key.
			ConfigInfo.getInstance(0).updateHashtable(ConfigInfo.SERVER, serverHash);
			
			request.mCurrent.put("page", "selroria.fit.InstallUsers");
			// Re-dispatches the request through the handler chain, using the page set just above.
			HttpHandler.getInstance().processChain(request);
		}
		catch (Exception ex) {
			request.mCurrent.put("ERROR", "<b>" + ex.getMessage() + "</b>");
			request.mCurrent.put("page", "selroria.fit.Install");
			ExceptionHandler.handleException(ex);
		}
	}
}
