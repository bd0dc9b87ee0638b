/*
 * Points the default and main page constants at this package's pages, then hooks updateLang onto
 * com.other.ConfigInfo.loadStrings through HookupManager. When that hook runs, updateLang reads
 * FTSlang.cfg through ZipReader and copies every key/value pair into the language table it is
 * given. Exceptions from setup and IOExceptions from reading are passed to ExceptionHandler
 * instead of being thrown.
 */
package selroria.fts;

import com.other.CfgFileHelper;
import com.other.ExceptionHandler;
import com.other.HookupManager;
import com.other.Request;
import com.other.ServerConstants;
import com.other.ZipReader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class FtsModule {
	public FtsModule()	{
		ExceptionHandler.addMessage("Activating Module FTS");
		try	{

			// update names of start and main pages
			ServerConstants.DEFAULTPAGE   = "selroria.fts.Default";
			ServerConstants.MAINPAGE	  = "selroria.fts.ProjectList";

			// set up language update hook
			Class rclass = FtsModule.requestClass==null ? (FtsModule.requestClass = loadClass("com.other.Request")) : FtsModule.requestClass;
			Class oclass = FtsModule.objectClass==null  ? (FtsModule.objectClass  = loadClass("java.lang.Object")) : FtsModule.objectClass;

			// The lookup needs updateLang's exact (Request, Object) signature, or getMethod throws
			// NoSuchMethodException, which the catch below reports.
			HookupManager.getInstance().addHookup(
					"com.other.ConfigInfo.loadStrings",
					getClass().getMethod("updateLang", new Class[] {rclass, oclass}));

		}
		catch (Exception e)	{ExceptionHandler.handleException(e);}
	}

	public static void updateLang(Request request, Object langTable)	{
		try	{

			// The table must be a Hashtable; a ClassCastException is not an IOException, so the
			// catch below does not handle it.
			Hashtable lang = (Hashtable)langTable;
			java.io.InputStream data = ZipReader.getInstance().readFile("FTSlang.cfg");
			Hashtable upd = CfgFileHelper.readJarStream(data);
			Enumeration keys = upd.keys();
			while (keys.hasMoreElements())	{
				Object k = keys.nextElement();
				Object d = upd.get(k);
				// Keys from the file overwrite any entries with the same key.
				lang.put(k,d);
			}
		}
		catch (IOException e)	{ExceptionHandler.handleException(e);}
	}


	static Class requestClass, objectClass;

	static Class loadClass(String className)
	{
		Class c = null;
		try {
			c = Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turns a missing class into an Error, which the constructor's catch of Exception does
			// not intercept.
			throw new NoClassDefFoundError(e.getMessage());
		}
		return c;
	}
}
