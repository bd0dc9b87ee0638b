/*
 * Routes requests from handheld browsers to mobile page classes, and pushes content to handhelds
 * over HTTP. A lazily created singleton registers processStartHookup on the HTTP handler's start
 * hook. On each request that hook checks the user agent against USERAGENT and, on a match,
 * rewrites the requested page through MAPPED_PAGE. getConf and getConfInt read string settings
 * from the singleton's mConfig, and the short pushPage overload feeds them into the long one,
 * which builds and sends a POST to the configured push host. Calling any static config or push
 * method first creates the instance, so the hookup is registered as a side effect.
 */
package selroria.mobile;

import com.other.AttachmentDescriptor;
import com.other.ExceptionHandler;
import com.other.HookupManager;
import com.other.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class MobileController {
	/**
	 * Set by the constructor rather than by getInstance, so every construction replaces the
	 * singleton and registers the hookup again.
	 */
	public static MobileController mInstance = null;
	/**
	 * Holds settings keyed by name; values are cast to String on read, so a non-string value would
	 * fail with ClassCastException.
	 */
	public Hashtable mConfig = new Hashtable();
	/**
	 * Push types that add the X-Rim-Push-Channel-ID header in pushPage; only CHANNEL also sends
	 * icon URLs, and only CHANNEL_DELETE sends no body.
	 */
	public final static String CHANNEL = "Browser-Channel";
	public final static String CHANNEL_DELETE = "Browser-Channel-Delete";
	/**
	 * Maps a desktop page class name to a mobile page class name; processStartHookup applies it
	 * only for user agents that match USERAGENT.
	 */
	public static Hashtable MAPPED_PAGE = new Hashtable();
	/**
	 * Substrings looked for anywhere in the UserAgent value; one hit is enough to treat the client
	 * as mobile.
	 */
	public static Vector USERAGENT;

	static {
		MAPPED_PAGE.put("com.other.MainMenu", "selroria.mobile.MobileMainMenu");
		MAPPED_PAGE.put("com.other.ViewBug", "selroria.mobile.MobileViewBug");
		MAPPED_PAGE.put("com.other.ModifyBug", "selroria.mobile.MobileModifyBug");
		MAPPED_PAGE.put("com.other.NewBug", "selroria.mobile.MobileNewBug");
		MAPPED_PAGE.put("com.other.Default", "selroria.mobile.Default");
		// An empty page parameter also maps to the mobile default page, so a bare request from a
		// matched agent lands there.
		MAPPED_PAGE.put("", "selroria.mobile.Default");
		
		USERAGENT = new Vector();
		USERAGENT.addElement("BlackBerry");
		USERAGENT.addElement("Opera Mini");
		USERAGENT.addElement("Windows CE");
		USERAGENT.addElement("PalmSource");
	}
	
	public MobileController() {
		mInstance = this;
		registerHookups();
	}
	
	/**
	 * Construction happens only when no instance exists; the constructor stores itself in
	 * mInstance, so the new object is what gets returned.
	 */
	public static MobileController getInstance() {
		if (mInstance == null) {
			new MobileController();
		}
		
		return(mInstance);
	}
	
	private void registerHookups() {
		
		// The hook is named by a class and a method-name string, so renaming processStartHookup
		// also requires changing this string.
		HookupManager.getInstance().addHookup("com.other.HttpHandler.processStart",
				MobileController.class, 
					"processStartHookup");
	}
	
	
	public static void processStartHookup(Request inRequest, Object inParam) {
		// The user agent comes from the per-request mCurrent table; when it is absent the hook
		// leaves the page alone.
		String userAgent = (String)inRequest.mCurrent.get("UserAgent");
		
		boolean match = false;
		if (userAgent != null) {
			// The loop keeps scanning after a hit; match can only change from false to true.
			for (int i = 0; i < USERAGENT.size(); i++) {
				if (userAgent.indexOf((String)USERAGENT.elementAt(i)) >= 0) {
					match = true;
				}
			}
			
			if (match) {
				// The page is read from the request attribute and the mapped name is written into
				// mCurrent, e.g. page=com.other.NewBug becomes selroria.mobile.MobileNewBug;
				// unmapped pages pass through unchanged.
				String page = inRequest.getAttribute("page");
				if (page != null && MAPPED_PAGE.get(page) != null) {
					inRequest.mCurrent.put("page", MAPPED_PAGE.get(page));
				}
			}
		}
	}
	
	public static String getConf(String inValue) {
		Hashtable config = getInstance().mConfig;
		
		return((String)config.get(inValue));
	}
	
	/**
	 * A missing or non-numeric setting makes parseInt throw; the exception goes to
	 * ExceptionHandler and 0 is returned, so a missing mdsPort yields port 0.
	 */
	public static int getConfInt(String inValue) {
		Hashtable config = getInstance().mConfig;
		
		String tstr = (String)config.get(inValue);
		try {
			return(Integer.parseInt(tstr));
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			return(0);
		}
		
	}
	/**
	 * Pushes content to a handheld using the push settings from the configuration.
	 * 
	 * @param inContent
	 * @param inDestination
	 */
	public static void pushPage(String inContent, String inDestination) {
		Hashtable config = getInstance().mConfig;
		 // Each argument is read fresh from mConfig, and missing string settings arrive as null; a
		 // missing pushType makes the long overload throw NullPointerException at its first equals
		 // call.
		 pushPage(getConf("mdsHostName"), getConfInt("mdsPort"), inDestination,
	        			getConf("channelID"),
	        			getConf("contentURLString"),
	        			getConf("pushType"), 
	        			getConf("pushTitle"),
	        			getConf("unreadIconUrl"),
	        			getConf("readIconUrl"),
	        			getConf("pushReliability"),
	        			getConf("notifyUrl"),
	        			inContent);
	}
	
	public static void pushPage(String inMdsHostName, int inMdsPort, String inDestination, String inChannelId,
	        String inContentURLString, String inPushType, String pushTitle,
	        String inUnreadIconURL, String inReadIconURL, String inPushReliability,
	        String inNotifyURL, String inContent)  {
	        
            StringBuffer requestURI;
	        HttpURLConnection httpcon = null;
	        OutputStream out = null;
      
	        try  {
	        	
		
		        // Generate unique push id
		        
		        final String uniquePushID = "" + System.currentTimeMillis() +
		                             "@rim.com";
		
		        // Setup the RequestURI
		      
		        requestURI = new StringBuffer("/push?").
				       append("DESTINATION=").append(inDestination).
				       append("&PORT=7874").
				       append("&REQUESTURI=").append("/");
		        
		        // The path carries the destination plus fixed PORT and REQUESTURI query
		        // parameters; for destination d it is /push?DESTINATION=d&PORT=7874&REQUESTURI=/.
		        URL url = new URL("http", inMdsHostName,  inMdsPort,requestURI.toString());
		        httpcon = (HttpURLConnection) url.openConnection();
		        
		        
		        // OTA push headers
		         
		        httpcon.setRequestProperty(
		            "Content-Location", inContentURLString);
		        
		        httpcon.setRequestProperty(
		            "X-Rim-Push-Title", pushTitle);
		        
		        httpcon.setRequestProperty(
		            "X-Rim-Push-Type", inPushType);
		        
		        // The push ID is the current time in milliseconds plus a fixed suffix, so IDs
		        // differ only between pushes made in different milliseconds.
		        httpcon.setRequestProperty(
		            "X-Rim-Push-ID", uniquePushID);
		        
		        // additionally setup Channel ID for Browser-Channel
		        
		        if ((inPushType.equals(CHANNEL)) || inPushType.equals(CHANNEL_DELETE)) {
		          
		            // ChannelID for Browser Push
		            
		            httpcon.setRequestProperty(
		                "X-Rim-Push-Channel-ID", inChannelId);

		            if (inPushType.equals(CHANNEL)) {
		                    
		                // ReadIconURL and UnreadIconURLs for non deletion of channel
		                
		                httpcon.setRequestProperty(
		                    "X-Rim-Push-Unread-Icon-URL", inUnreadIconURL);
		        
		                httpcon.setRequestProperty(
		                    "X-Rim-Push-Read-Icon-URL", inReadIconURL);
		            }
		        }

		        // generic push headers
		        
		        httpcon.setRequestProperty(
		            "X-Rim-Push-Reliability", inPushReliability);
		        
		        httpcon.setRequestProperty(
		            "X-Rim-Push-NotifyURL", inNotifyURL);
		        
		        try  {
		            // A ProtocolException here is rethrown unchecked, so it escapes the
		            // IOException handler below.
		            httpcon.setRequestMethod("POST");
		        }
		        catch(ProtocolException pe)  {
		            throw new RuntimeException(
		                "Error setting request method: " + pe.getMessage());
		        }
		
		        // In the post operation, User interaction shouldn't be allowed.
		        
		        httpcon.setAllowUserInteraction(false);
		        httpcon.setDoInput(true);
		
		        
		        // Channel deletion sends headers only; every other push type sends inContent as a
		        // text/html body.
		        if (inPushType.equals(CHANNEL_DELETE)) {
		      
		            // if it is delete, no output needed
		            
		            httpcon.setDoOutput(false);
		        }
		        else  {
		            httpcon.setDoOutput(true);

		            httpcon.setRequestProperty("Content-Type", "text/html");
		            // getOutputStream opens the connection implicitly, so the POST method and
		            // every header must already be set above; any later change would throw
		            // IllegalStateException.
		            out=httpcon.getOutputStream();
		            out.write(AttachmentDescriptor.getByteArray(inContent));
		            
		        }
		
		        // Connect to mds, and send data
		        
		        System.out.println("Connecting to "+inMdsHostName + ":" + inMdsPort);

		        // When a body was written the connection is already open and connect() does
		        // nothing; getResponseCode sends the request and waits for the reply.
		        httpcon.connect();
		        int responseCode = httpcon.getResponseCode();

		        // If the response code is other than 200 (i.e. HTTP SUCCESS), then something is wrong.
		        
		        if(responseCode != HttpURLConnection.HTTP_OK)  {
		            // Only 200 counts as success; this RuntimeException is not an IOException, so
		            // it propagates without passing through ExceptionHandler.
		            throw new RuntimeException(
		                "Cannot push data; received bad response code from Mobile Data Service: " +
		                responseCode + ", " + httpcon.getResponseMessage());
		        }
		        else  {
		            System.out.println("Pushed page to the handheld.");
		        }
	        }
	        catch(IOException ioe)  {
            	// I/O failures are reported to ExceptionHandler and then rethrown unchecked, so
            	// callers see any failed push as an exception.
            	ExceptionHandler.handleException(ioe);
	            throw new RuntimeException("Cannot push page: " + ioe.toString());
	        }
	  }
}
