/*
 * Holds changeable static settings for product identity, page class names and file names.
 * PRODVERSION and SUPPORTURL are built from PRODURL when the class loads, so changing PRODURL
 * later does not update them.
 */
package com.other;

public class ServerConstants
{

	public static boolean DUPLICATECHECK = false;
	public static boolean PASSIT = false;
	public static String JARFILENAME = "fit.jar";
	public static String INSTALLPAGE = "com.other.FitInstall";
	public static String CHOOSETEMPLATE = "";
	public static String DEFAULTPAGE = "com.other.Default";
	public static String MAINPAGE = "com.other.MainMenu";
	public static String PRODNAME = "FIT";
	public static String PRODURL = "http://www.tracker.example/";
	public static String PRODVERSION = "<font size=-3><A  style=\"font-size: 90%;\" href=\"" + PRODURL + "\">FBT <SUB sVersion>: <SUB VERSION></A></font>";
	public static String BUGS = "items";
	public static String SUPPORTURL = PRODURL + "support/faq.html";
}
