package selroria.fit;

import com.other.Request;

/**
 * The user step of the selroria.fit install flow: the users step of the base install
 * (com.other.InstallUsers, which runs AdminUsers) shown with this flow's page.
 */
public class InstallUsers extends com.other.InstallUsers
{
	public void process( Request request) 
	{
		super.process(request);
		// Set after super.process, so this flow's page is the one left in the request.
		request.mCurrent.put("page", "selroria.fit.InstallUsers");
	}
}
