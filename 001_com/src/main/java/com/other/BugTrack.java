/*
 * Starts and runs a browser-facing tracking server. main loads the bundled jars into the shared
 * ZipReader class loader, extracts templates and modules to disk, reads arguments and server.cfg
 * into the static globalProperties, loads modules and then calls restart. restart sets up each
 * context, starts a ClientThread, binds the listening socket through the constructor and stays in
 * getClients, which hands each accepted socket to that thread. Other classes read the shared
 * settings through getGlobalPropertiesX, which first fills in missing defaults.
 */
package com.other;

import selroria.mobile.MobileController;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;

/******************************************************************

	BugTrack.java -- stub class for the BugTrack server application.
	Creates the main Server Socket and begins listening for
	browser connections.  Upon accepting a connection, a
	ClientSession object is created to handle communications
	with the client.

******************************************************************/

public class BugTrack
{
	/**
	 * A value above zero replaces the configured port; it is set from the "-p" argument or the
	 * PORT system property, and -1 means no override.
	 */
	private static int portOverride = -1;
	private ServerSocket serverSocket = null; //the listening socket
    private ClientThread clientHandler = null; //receives the accepted connections

	/**
	 * Static, so restart, the startup message and tryBrowserConnect all see the port the
	 * constructor last chose; it keeps its last value when BugTrack.port is missing or not
	 * numeric.
	 */
	static  int port = 10000;

	/**
	 * Shared settings loaded from server.cfg or from a config file given as an argument;
	 * fixProperties adds defaults to this same object.
	 */
	private static Properties globalProperties = new Properties();
	public static String mVersion = "8.03 [rev. 6]";

	public static Date mCreationDate = new Date(111,8,1,0,0,0);		//September 1, 2011

	/**
	 * Read timeout in milliseconds set on each accepted client socket.
	 */
	public static int	SOCKET_TIMEOUT = 5000;				//The timeout for a socket
	/**
	 * Set when server.cfg cannot be loaded or install.cfg exists, and the default page is then the
	 * install page.
	 */
	public static boolean mInstallMode = false;
	public static BugTrack mInstance = null;
	/**
	 * getClients checks this only between accepts, so a loop blocked in accept does not see the
	 * change until the next connection arrives.
	 */
	public static boolean mExitFlag = false;
	/**
	 * Cleared by the service argument so that no browser is opened on start.
	 */
	public static boolean mBrowserLaunch = true;

	/**
	 * The connection handler created by restart; clientCount needs it, so it is only usable after
	 * restart has run.
	 */
	static ClientThread serverTask = null;

	/******************************************************************

		Public Constructor.  Creates opens the Server Socket...

	******************************************************************/

	public BugTrack(ClientThread worker) throws IOException
	{
		// Registers this as the current server and reopens the accept loop before any binding is
		// tried.
		mInstance = this;
		mExitFlag = false;

		//Retrieve parameters from the global properties

		String portProp = (String)globalProperties.getProperty("BugTrack.port");
		String ip = (String)globalProperties.getProperty("BugTrack.ip");

		try {
			// A missing or non-numeric BugTrack.port throws here and is ignored, so the earlier
			// port value stays, 10000 on first start.
			port = Integer.parseInt(portProp);
		}
		catch(Exception e)
		{
			//Use port already set
		}

		// The override wins over the property: BugTrack.port=9000 with "-p 8080" binds 8080.
		if(portOverride > 0)
		{
			port = portOverride;
		}

		//bind port to an internet address...

		try
		{
			if((ip != null) && (ip.length() > 0))
			{
				// Binds only the configured address, with a backlog of 20 pending connections.
				serverSocket = new ServerSocket(port, 20, InetAddress.getByName(ip));
			}
			else
			{
				serverSocket = new ServerSocket(port, 20);
			}
		}
		catch(Exception e)
		{
			//Fall back to binding on all local addresses
			serverSocket = new ServerSocket(port, 20);
			// If binding to all addresses also fails, that exception is not caught here and
			// reaches the caller, where restart handles a BindException.
			e.printStackTrace();
		}

		// Accepted sessions are passed to this worker, which runs on its own thread.
		clientHandler = worker;
	}


	/******************************************************************

		Main server loop.  Waits for an incoming connection, and
		then creates a new ClientSession object to handle interaction
		with the client.

	******************************************************************/

	public void getClients()
	{
		Socket clientSocket = null;
		ClientSession connection = null;

		// Blocks for the life of the server; restart calls this last, so nothing after it runs
		// until the loop ends.
		while(!mExitFlag)
		{
			try {
				clientSocket = serverSocket.accept();	//wait for connection

				connection = new ClientSession(clientSocket);
				// The session is queued with the worker before its timeout is set.
				clientHandler.addConnection(connection);

				clientSocket.setSoTimeout(SOCKET_TIMEOUT);	//set Timeout

			} catch(Exception e) {
				// A failure on one connection is printed and the loop goes on accepting.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the shared global object itself, after writing any missing defaults into it.
	 */
	public static Properties getGlobalPropertiesX()
	{
		return getFixedProperties();

	}

	private static Properties getFixedProperties()
	{
		return fixProperties(globalProperties);
	}

	/**
	 * Adds a default for each listed key only when it is absent, changing and returning the same
	 * object; a null argument is returned as null. Context0TemplateFile gets a default only when
	 * ServerConstants.CHOOSETEMPLATE is non-empty.
	 */
	public static Properties fixProperties(Properties iProp)
	{
		if(iProp != null)
		{
			if(iProp.get("styleName") == null)
			{
				iProp.put("styleName","main.css");
			}

			if(iProp.get("attachmentPrompts") == null)
			{
				iProp.put("attachmentPrompts","1");
			}

			if(iProp.get("leadingZeros") == null)
			{
				iProp.put("leadingZeros","0");
			}

			if(iProp.get("lockoutAttempts") == null)
			{
				iProp.put("lockoutAttempts","0");
			}

			if(iProp.get("daysBeforePasswordChange") == null)
			{
				iProp.put("daysBeforePasswordChange","0");
			}

			if(iProp.get("sessionTimeout") == null)
			{
				iProp.put("sessionTimeout","24");
			}

			if(iProp.get("defaultNotifyHistoryType") == null)
			{
				iProp.put("defaultNotifyHistoryType","traceback");
			}

			if(iProp.get("viewAllGroupSize") == null)
			{
				iProp.put("viewAllGroupSize","50");
			}

			if(iProp.get("PRODNAME") == null)
			{
				iProp.put("PRODNAME",ServerConstants.PRODNAME);
			}
		}

		if(ServerConstants.CHOOSETEMPLATE.length() > 0)
		{
			if(iProp != null && iProp.get("Context0TemplateFile") == null)
			{
				iProp.put("Context0TemplateFile",ServerConstants.CHOOSETEMPLATE);
			}
		}
		return iProp;
	}

	/**
	 * Doubles each backslash so the text survives a later unescaping step; "a\b" becomes "a\\b",
	 * and null gives an empty string.
	 */
	public static String escapeSlashes(String in)
	{
		String ret = "";
		for(int i = 0; (in != null) && i < in.length(); i++)
		{
			char c = in.charAt(i);
			if(c == '\\')
			{
				ret += c;
			}
			ret += c;
		}
		return ret;
	}

	/**
	 * Clears the shared settings and reloads them from server.cfg; if reading fails the stack
	 * trace is printed and the object stays cleared or partly loaded.
	 */
	public static Properties setGlobalPropertiesX()
	{
		FileInputStream fis = null;
		try {

			globalProperties.clear();
			fis = new FileInputStream("server.cfg");
			globalProperties.load(fis);

			// Reapplies the mail charset, since it is taken from the just-loaded settings.
			MyByteArrayOutputStream.setSystemCharset(globalProperties.getProperty("smtpcharset"));

			fis.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return globalProperties;
	}

	public static void setGlobalProperty(String key, String value)
	{
		globalProperties.put(key,value);
	}

	public static void removeGlobalProperty(String key)
	{
		globalProperties.remove(key);
	}

	/**
	 * Returns the ids of the active contexts, from ContextList or else
	 * from the existing data directories, without the inactive ones.
	 */

	public static Vector getContextList()
	{
		Vector ret = new Vector();
		Vector inactives = new Vector();
		Properties lProps = getFixedProperties();
		// InactiveContext is a space-separated list of ids to leave out.
		if(lProps.get("InactiveContext") != null) {
			StringTokenizer st = new StringTokenizer((String)lProps.getProperty("InactiveContext")," ");
			while(st.hasMoreElements()) {
				inactives.addElement(st.nextElement());
			}
		}
		// With ContextList "0 2 5" and InactiveContext "2", the result is "0" and "5".
		if(lProps.get("ContextList") != null) {
			String list = (String)lProps.get("ContextList");
			StringTokenizer st =  new StringTokenizer(list," ");
			while(st.hasMoreElements()) {
				String current = st.nextToken();
				if(!inactives.contains(current)) {
					ret.addElement(current);
				}
			}
		}
		else {
			// Without ContextList, "0" is always added without checking the inactive list, then
			// every id from 1 to 200 with a data<id> directory, such as data3, unless it is
			// inactive.
			ret.addElement("0");
			for(int i = 1; i<=200; i++) {
				File f = new File("data"+i);
				if(f.exists() && f.isDirectory() && !inactives.contains(""+(i))) {
					ret.addElement(""+(i));
				}
			}
		}
		return ret;
	}

	/**
	 * Each id must be numeric, as parseInt on a non-number throws out of this method. Each context
	 * gets its id, its template (issuetracktemplate.jar unless Context<id>TemplateFile is set) and
	 * an optional title, and is then loaded and initialised in that order.
	 */
	public static void initializeContexts()
	{
		Hashtable lProps = getFixedProperties();
		Vector contextList = getContextList();
		for(int i=0;i<contextList.size();i++) {
			int context = Integer.parseInt((String)contextList.elementAt(i));
			Context currentContext = ContextManager.getInstance().getContext(context);
			currentContext.mContextId = context;
			if(lProps.get("Context"+context+"TemplateFile") != null) {
				currentContext.mContextTemplate = (String)lProps.get("Context"+context+"TemplateFile");
			}
			else {
				currentContext.mContextTemplate = "issuetracktemplate.jar";
			}
			if(lProps.get("Context"+context+"Title") != null) {
				currentContext.mContextTitle = (String)lProps.get("Context"+context+"Title");
			}
			// The template jar must be loaded before init, which may read from it.
			addContextToGlobalClassloader(currentContext);
			currentContext.init();
		}
	}

	/**
	 * Opens a private reader for the context's template and adds the same jar to the shared class
	 * loader. On failure it logs the template and context id, notes a missing file, and clears
	 * both the template name and the reader so the context is left without one.
	 */
	public static void addContextToGlobalClassloader(Context context)
	{
		try {
			context.mZipReader = ZipReader.getPrivateZipReader("templates/"+context.mContextTemplate);
			ZipReader.getInstance().addJar("templates/"+context.mContextTemplate);
		}
		catch(IOException e) {
			ExceptionHandler.addMessage("Error adding Track. Template: "+context.mContextTemplate+", Track: "+context.mContextId);
			if(!(new File("templates/"+context.mContextTemplate)).exists()) {
				ExceptionHandler.addMessage("Template "+context.mContextTemplate+" does not exist?");
			}
			ExceptionHandler.handleException(e);
			context.mContextTemplate = null;
			context.mZipReader = null;
		}
	}

	/**
	 * Opens the local address in a browser unless launching is turned off or disableBrowserLaunch
	 * holds a non-empty value. The rand parameter from the current time makes each URL different.
	 * Any failure, including a null address, only prints a note.
	 */
	public static void tryBrowserConnect(Properties properties, InetAddress address, int port)
	{
		try {
			if(mBrowserLaunch && (properties.getProperty("disableBrowserLaunch") == null || properties.getProperty("disableBrowserLaunch").equals("")))
			{
				String tmp = ""+System.currentTimeMillis();
				BrowserLauncher.openURL("http://"+address.getHostAddress()+":"+port+"?rand="+tmp);
			}
		} catch(Exception e) {
			System.out.println("Note: Automatic Browser Launch disabled.");
		}
	}

	/**
	 * Counts connections still waiting in the worker's queue.
	 */
	public static synchronized int clientCount()
	{
		return serverTask.pendingConnections.size();
	}


	/******************************************************************

		Starts the server.

	******************************************************************/

	public static void restart()
	{

		InetAddress address = null;
		Properties properties = null;

		try {
			BugTrack bugTrack = null;

			// Contexts are set up before the license check and before the socket is bound.
			initializeContexts();
			StringBuffer msg = new StringBuffer();

			msg.append("");
			msg.append("" + (new Date()) + "\n");
			msg.append("Starting "+ServerConstants.PRODNAME+" (version "+mVersion+")"+"\n");

			LicenseManager.getInstance().refreshLimits();

			if(LicenseManager.overLimit)
			{
				msg.append("WARNING: Your FIT system has more users than your license allows. FIT will be placed into trial mode until the number of users is reduced in order to comply with the user limits. User limits can be seen on the Admin Menu->Advanced->System Info page.");
			}

			// A user limit above 100 puts "registered to" before the license message.
			if(LicenseManager.getInstance().getUserLimit() > 100)
			{
				msg.append("This software is registered to: " + LicenseManager.getInstance().getMessage() + "\n");
			}
			else
			{
				msg.append("" + LicenseManager.getInstance().getMessage() + "\n");
			}

			// Resets the worker's idle counting before a new worker is created.
			ClientThread.countIdleLoops = false;
			ClientThread.idleCycles = 0;

			// This is the server loop
			serverTask = new ClientThread();
			// The worker thread starts before the socket is bound, so it is ready when the first
			// connection is queued.
			Thread t1 = new Thread(serverTask);
			t1.start();

			properties = getFixedProperties();
			String ip= (String)properties.get("BugTrack.ip");
			boolean ipConversionFailed = false;
			// With no BugTrack.ip, the address shown and opened is the local host; a lookup
			// failure leaves address null, and the URL line and browser launch are then skipped or
			// fail quietly.
			if(ip == null || ip.length() <= 0) {
				ipConversionFailed = true;
			}
			try {
				if(ipConversionFailed) {
					address = InetAddress.getLocalHost();
				}
				else {
					address = InetAddress.getByName(ip);
				}
			} catch(UnknownHostException e) {
			}

			// May throw BindException when the port is taken, which jumps to the handler below.
			bugTrack = new BugTrack(serverTask);

			msg.append(""+ServerConstants.PRODNAME+" running \n");
			if(address != null) {
				msg.append("                   at: http://"+address.getHostAddress()+":"+port +"/\n");
			}
			msg.append("          and at other locations depends on server and network configuration\n");
			msg.append("\nUsing a web browser, go to one of the addresses above to use "+ServerConstants.PRODNAME+". " +
					"It  is  important to include \"http://\" in the url that you use."+"\n");
			String osName = System.getProperty("os.name");
			if(osName.startsWith("Windows")) {
				msg.append("\nNOTE: Closing this window will cause the "+ServerConstants.PRODNAME+" server to exit.\n");
				msg.append("As an alternative, see our FAQ for information on how to run as a service.\n");
				msg.append(""+ServerConstants.SUPPORTURL+"\n\n");
			}
			ExceptionHandler.addMessage(msg.toString());
			tryBrowserConnect(properties, address, port);
			// Any value of projectColSpan, even empty, sets the column span to 3.
			if(properties.get("projectColSpan") != null) {
				NewBug.projectColSpan=3;
			}

			//default the max file size when nothing is defined

			boolean overrideSet=false;
			if(properties.get("attachmentMaxFileSize") !=null)
			{
				try
				{
				// The value must parse as a number above zero; "0", a negative number or text such
				// as "abc" all end with the default of "100".
				if((new Double(properties.get("attachmentMaxFileSize").toString())).doubleValue() > 0)
				{
					overrideSet=true;
				}
				}
				catch(Exception e)
				{
					ExceptionHandler.handleException(e);
					overrideSet=false;
				}
			}
			if(!overrideSet)
			{
				// properties is the shared global object, so this default is seen by every later
				// reader.
				properties.put("attachmentMaxFileSize","100");
			}


			//instantiate every class listed as a key in control.cfg
			try {
				Properties controlProperties = new Properties();
				controlProperties.load(new FileInputStream("control.cfg"));
				// Only the keys matter: each is a class name loaded through the shared jar loader
				// and created with its no-argument constructor, and the values are ignored.
				Enumeration e = controlProperties.keys();
				while(e.hasMoreElements()) {
					String className = (String)e.nextElement();
					ClassLoader cl = ZipReader.getInstance();
					Class loadedClass = cl.loadClass(className);
					Object inst = loadedClass.newInstance();
				}
			}
			catch(FileNotFoundException e) {
				//control.cfg is optional
			}
			catch(Exception e) {
				ExceptionHandler.handleException(e);
			}
			// Runs the accept loop; restart returns only after it ends.
			bugTrack.getClients();
		}
		catch(BindException be)
		{
			be.printStackTrace();
			String msg="Fit is terminating : It's port is already in use!\r\n";
			System.out.println(msg);

			// With the port in use, the worker is told to count idle loops, and a browser is still
			// pointed at the address, where another server may already be answering.
			if(serverTask != null)
			{
				serverTask.setCountIdleLoops(true);
			}
			if((address != null) && (properties != null))
			{
				tryBrowserConnect(properties,address,port);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the mobile controller, then loads each module named in the space-separated
	 * ActiveModules setting. For each one the jar is added to the shared loader, its Module.cfg is
	 * read through a private reader, and any startupClass it names is created. A missing jar only
	 * logs a warning and skips that module.
	 */
	public static void initializeModules()
	{
		try
		{
			MobileController.getInstance();
		}
		catch(Exception e)
		{
				ExceptionHandler.handleException(e);
		}

		String modules = (String)globalProperties.get("ActiveModules");
		if(modules == null || modules.length() == 0) {
			return;
		}
		ExceptionHandler.addMessage("Active Modules: " +modules.toString());
		StringTokenizer st = new StringTokenizer(modules);
		while(st.hasMoreElements()) {
			String currentModule = st.nextToken();
			try {
				ZipReader moduleReader = null;
				try {
					ZipReader.getInstance().addJar("modules/"+currentModule+".jar");
					moduleReader = ZipReader.getPrivateZipReader("modules/"+currentModule+".jar");
				}
				catch(IOException e) {
					ExceptionHandler.addMessage("Warning: "+currentModule+".jar not found in modules directory.\n");
					continue;
				}
				Hashtable moduleProperties = CfgFileHelper.readJarStream(moduleReader.readFile("Module.cfg"));
				if(moduleProperties.get("startupClass") != null) {
					String startupName = (String)moduleProperties.get("startupClass");
					ClassLoader cl = ZipReader.getInstance();
					Class loadedClass = cl.loadClass(startupName);
					Object inst = loadedClass.newInstance();
				}
			}
			catch(NoClassDefFoundError e) {
				ExceptionHandler.addMessage(
						"Warning: Loading of "+currentModule+" module failed."
						+ " You may need to upgrade to a newer version of Java."
						+ " Please contact support@bugdesk.example if you require assistance.\n");
				ExceptionHandler.handleException(e);
			}
			catch(Exception e) {
				ExceptionHandler.handleException(e);
			}
			// Runs after the load attempt whether or not it succeeded, and changes the product
			// name and version text used everywhere later.
			if("bill139".equals(currentModule)) {
				ServerConstants.PRODNAME = "Bill 139 Tracker";
	  			ServerConstants.PRODVERSION = "<font size=-3><A class=fbtlink href=\"http://www.bugdesk.example/\">"+ServerConstants.PRODNAME
															+" <SUB sVersion>: <SUB VERSION></A></font>";
			}
		}
	}

	/**
	 * Writes the bundled template, module and library jars to disk.
	 */

	public static void extractTemplatesAndModules()
	{
		try {
			File templateDir = new File("templates");
			if(!templateDir.exists()) {
				templateDir.mkdir();
			}
			File moduleDir = new File("modules");
			if(!moduleDir.exists()) {
				moduleDir.mkdir();
			}
			Enumeration entries = ZipReader.getInstance().getAllZipEntries();
			while(entries.hasMoreElements()) {
				ZipEntry current = (ZipEntry)entries.nextElement();
				// An entry is taken when its name starts with templates/ or modules/ and contains
				// ".jar" after the first character; it is written to the same relative path that
				// addContextToGlobalClassloader and initializeModules later open.
				if(current.getName().indexOf("templates/") == 0 && current.getName().indexOf(".jar") > 0) {
					Util.writeFile(ZipReader.getInstance().readFile(current.getName()), current.getName());
				}
				else if(current.getName().indexOf("modules/") == 0 && current.getName().indexOf(".jar") > 0) {
					Util.writeFile(ZipReader.getInstance().readFile(current.getName()), current.getName());
				}
				else if(current.getName().equals("tiny_mce.jar")) {
					Util.writeFile(ZipReader.getInstance().readFile(current.getName()), current.getName());
					ZipReader.getInstance().addJar("tiny_mce.jar");
				}
				else if(current.getName().equals("fusionChartsFree.jar")) {
					Util.writeFile(ZipReader.getInstance().readFile(current.getName()), current.getName());
					ZipReader.getInstance().addJar("fusionChartsFree.jar");
				}
				else if(current.getName().equals("jquery.jar")) {
					Util.writeFile(ZipReader.getInstance().readFile(current.getName()), current.getName());
					ZipReader.getInstance().addJar("jquery.jar");
				}
				else if(current.getName().equals("scriptaculous.jar")) {
					Util.writeFile(ZipReader.getInstance().readFile(current.getName()), current.getName());
					ZipReader.getInstance().addJar("scriptaculous.jar");
				}
				else if(current.getName().equals("lightbox.jar")) {
					Util.writeFile(ZipReader.getInstance().readFile(current.getName()), current.getName());
					ZipReader.getInstance().addJar("lightbox.jar");
				}
			}
		}
		catch(Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	public static void main(String[] args)
	{
		try {
			// Order sets lookup precedence for the shared loader; if the main jar cannot be opened
			// the server exits with status 1.
			Vector zips = new Vector();
			zips.addElement("ext.jar");
			zips.addElement("server.jar");
			zips.addElement(ServerConstants.JARFILENAME);
			ZipReader.getInstance(zips);
		}
		catch(Exception e) {
			ExceptionHandler.addMessage("Could not find " +ServerConstants.JARFILENAME + ".  Must be in the current directory");
			System.exit(1);
		}

		// Extraction must come before contexts and modules are loaded, since they open the
		// extracted files.
		extractTemplatesAndModules();
		boolean configLoaded = false;

		if(args.length > 0)
		{
			for(int x = 0; x < args.length; x++)
			{
				// Arguments are handled left to right; any argument that is not one of the
				// keywords is tried as a config file.
				if("FIT Service".equals(args[x]))
				{
					mBrowserLaunch = false;
				}
				else
				if("-p".equals(args[x]))
				{
					try
					{
						// "-p" takes the next argument as the port; if it is missing or not a
						// number, the message is printed and the override stays unchanged.
						x++;
						portOverride = (Integer.parseInt(args[x]));
					}
					catch(Exception jde)
					{
						System.out.println("-p problem: " + jde.getMessage());
					}
				}
				else
				if("DEBUG".equals(args[x]))
				{
					Debug.setOutFile("debug.out");
					Debug.mDebugFlag = true;
				}
				else
				{
					try
					{
						FileInputStream fis = new FileInputStream(args[x]);
						globalProperties.load(fis);
						MyByteArrayOutputStream.setSystemCharset(globalProperties.getProperty("smtpcharset"));

						configLoaded=true;

						String debugFile = (String)globalProperties.get("debugFile");

						if((debugFile != null) && (debugFile.length() > 0))
						{
							//file based output
							Debug.setOutFile(debugFile);
							Debug.mDebugFlag = true;
						}

						fis.close();
					}
					catch(Exception fex)
					{
						fex.printStackTrace();
					}

					//an argument that is not a config file becomes the default page
					if(!configLoaded){
						ExceptionHandler.addMessage("Changing Default to ARGV: ["+args[x]+"]");
						globalProperties.put("com.other.HttpHandler.default",args[x]);
					}
				}
			}
		}

		//Without server.cfg, or with install.cfg present, the installer is started

		if(!configLoaded){
			try
			{
				FileInputStream fis = new FileInputStream("server.cfg");
				globalProperties.load(fis);
				MyByteArrayOutputStream.setSystemCharset(globalProperties.getProperty("smtpcharset"));

				String debugFile = (String)globalProperties.get("debugFile");

				if((debugFile != null) && (debugFile.length() > 0))
				{
					//file based output
					Debug.setOutFile(debugFile);
					Debug.mDebugFlag = true;
				}

				if(globalProperties.get("restrictClose")!=null){
					//replace the old restrictClose setting with restrictStatus
					globalProperties.remove("restrictClose");
					globalProperties.put("restrictStatus", "1");
				}

				if(globalProperties.get("loginToDashboard")!=null) {
					ServerConstants.MAINPAGE="com.other.Dashboard";
				}

				File installFile = new File("install.cfg");
				if(installFile.exists()) {
					// Thrown on purpose so that the catch below switches to install mode even
					// though server.cfg loaded.
					throw new Exception("install.cfg");
				}
				fis.close();
			}
			catch(Exception fex)
			{
				mInstallMode = true;
				globalProperties.put("com.other.HttpHandler.default",ServerConstants.INSTALLPAGE);
			}
		}
		
		try {
			// The DEBUG and PORT system properties are read after the arguments, so PORT replaces
			// a "-p" value.
			String debugFile = System.getProperty("DEBUG");
			if(debugFile != null) {
				Debug.setOutFile(debugFile);
				Debug.mDebugFlag = true;
			}
		}
		catch(Exception e) {
			ExceptionHandler.handleException(e);
		}
		
		try {
			String fitPort = System.getProperty("PORT");
			if(fitPort != null) {
				portOverride = Integer.parseInt(fitPort);
			}
		}
		catch(Exception e) {
			ExceptionHandler.handleException(e);
		}
		
		// Modules load after all settings are known and before restart starts the server.
		initializeModules();
		restart();
	}

	/**
	 * True when either key is present, whatever its value, even empty.
	 */
	public static boolean disableAllRtf(Properties p) {
		if(p.get("disableAllRtf") != null || p.get("makeAccessible") != null) {
			return true;
		}
		return false;
	}

}
