package com.other;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The LicenseManager reads the registration key from reg.bin and determines
 * how many users and projects are allowed.
 */
public class LicenseManager
{
    /**
     * Singleton instance of this class. 
     */
    private static LicenseManager instance = null;

    private boolean loaded = false;


    // default properties if no valid license file is found
    /**
     * Message shown to the user; the default is the demo notice.
     */
    private static String message = "This is the FREE DEMO version of " +
                                    ServerConstants.PRODNAME + " \n   (or your registration key is too old for this version)\n\n" +
                                    "You are currently limited to 25 " + ServerConstants.BUGS + ".\n" +
                                   "Go to " + ServerConstants.PRODURL + " to get the full version.";
    private static int userLimit = 25;
    private static int maxUsers = 9999;
    private static Date issueDate = null;
    private static Date expiryDate = null;
    private static boolean licensed = false;
    public static boolean overLimit = false;

    private static String licenseType="N";
    private static int edition=0;
    private static int maxSites=0;
    private static int maxDepartments=0;

    private static int maxTeams=0;

    /**
     * Hashtable of license features (add-ons, enterprise, etc.).
     */
    private Hashtable m_features = new Hashtable();

    /**
     * Hashtable key for the user limit features. A key starting with it holds
     * a base user limit; a key with a number before it holds an add-on track
     * limit.
     */
    public static final String USER_LIMIT_KEY = "USERLIMIT";

    private LicenseManager()
    {
        String sDataDir = ContextManager.getGlobalProperties( 0  ).getProperty( "BugTrack.bugdir" );
        try
        {
            File file = new File( sDataDir, "reg.bin");
            InputStream input = new FileInputStream( file );

            int buffSize = 1000;
            byte[] buffer = new byte[buffSize];
            int x;
            for ( x = 0; x < buffSize; x++ )
            {
                buffer[x] = (byte)'\u0000';
            }
            int numread = input.read( buffer, 0, buffSize );
            input.close();
            byte[] rightSize = new byte[numread];
            System.arraycopy(buffer, 0, rightSize, 0, numread);
            BigInteger bignum = new BigInteger( rightSize );

            byte n[] = new byte[512];
            InputStream isN = ZipReader.getInstance( "" ).readFile( "com/other/test.jpg" );
            isN.read( n, 0, 512 );
            isN.close();
            bignum = bignum.xor( new BigInteger( n ) );

            byte[] decoded = bignum.toByteArray();
            String decodedText = new String( decoded );
            if (decodedText.indexOf( "OK" ) == 0)
            {
                StringTokenizer tokenizer = new StringTokenizer(decodedText, ":" );
                String test = tokenizer.nextToken();
                String keyType = tokenizer.nextToken();

                // assume license was current and in place at release date.
                Date issued = new Date(102, 5, 1, 0, 0, 0);
                boolean expired = false;
                Date expires = null;

                // that is what the machine won't let you exceed
                userLimit = 1000000;
                licensed = true;

                if (keyType.equals( "1" ) )
                {
                    message = decodedText.substring( 5 );
                }
                else if (keyType.equals( "2" ) )
                {
                    String product = tokenizer.nextToken(); 
                    issued = new Date( Long.parseLong( product ) );

                    // expiration, 0 if none.
                    String expiration = tokenizer.nextToken();
                    if (!expiration.equals( "0" ))
                    {
                        expires = new Date( Long.parseLong(expiration) );
                    }

                    // message
                    String custMessage = tokenizer.nextToken();
                    message = custMessage;
                }
                else
                {
                    String customer = tokenizer.nextToken();
                    issued = new Date(Long.parseLong(customer));

                    // expiration, 0 if none.
                    String expiration = tokenizer.nextToken();
                    if (!expiration.equals( "0" ))
                    {
                        expires = new Date( Long.parseLong(expiration) );
                    }

                    // message
                    String version = tokenizer.nextToken();
                    message = version;

                    try
                    {
                        maxUsers = Integer.parseInt(tokenizer.nextToken());
                    }
                    catch (Exception ex)
                    {
                        // ignored
                    }

                    if ( keyType.equals( "4" ))
                    {
                        licenseType = tokenizer.nextToken();
                        edition = Integer.parseInt(tokenizer.nextToken());
                        maxSites = Integer.parseInt(tokenizer.nextToken());
                        maxDepartments = Integer.parseInt(tokenizer.nextToken());
                        maxTeams = Integer.parseInt(tokenizer.nextToken());
                        int featureCount = Integer.parseInt(tokenizer.nextToken());
                        while (featureCount > 0)
                        {
                            String key = tokenizer.nextToken();
                            String value = tokenizer.nextToken();
                            m_features.put(key,value);
                            featureCount--;
                        }
                    }
                }

                Date now = new Date();

                if (expires != null)
                {
                    if (now.after( expires ))
                    {
                        expired = true;
                    }
                }
                else
                {
                    // work on a copy so repeated reloads do not shift the creation date
                    Date bday = new Date( BugTrack.mCreationDate.getTime() );
                    bday.setYear( bday.getYear() - 1 );
                    if (bday.after( issued ))
                    {
                        expired = true;
                    }
                }

                if (expired)
                {
                    System.err.println( "License error: Please contact Vendor http://www.licensing.example/" );
                    userLimit = 25;
                    licensed = false;
                }

                issueDate = issued;
                expiryDate = expires;
            }
        }
        catch (Exception ex)
        {
            // no license found
        }
    }

    /**
     * Returns a reference to this instance.
     * @return a reference to this instance.
     */
    public static LicenseManager getInstance()
    {
        if ( instance == null )
        {
            instance = new LicenseManager();
        }

        return instance;
    }

    /**
     * Reload the license files and set the limits.
     */
    public static void reload()
    {
        instance = new LicenseManager();
    }

    /**
     * Determines if the product is currently over the user limit.
     */
    public void refreshLimits()
    {
        if ( checkUserLimit( 1, 1, true ) )
        {
            overLimit = true;
            licensed = false;
            userLimit = 25;
        }
        else
        {
            overLimit = false;
            licensed = true;
            userLimit = 1000000;
        }
    }

    /**
     * Helper method for checkUserLimit.
     * @param requests number of requests counted
     * @param reqCount the number of bugs for the current project
     */
    public boolean checkUserLimit( int requests, int reqCount )
    {
        return checkUserLimit( requests, reqCount, false );
    }

    /**
     * Returns true if the maximum number of users will be exceeded.
     * 
     * @param requests number of Requests counted (not number of users)
     * @param reqCount the number of bugs for the current project
     * @param runInDemo true to check whether any project is already over its limit
     * 
     * @return true if the maximum number of users will be exceeded otherwise false.
     */ 
    public boolean checkUserLimit( int requests, int reqCount, boolean runInDemo )
    {
        Vector limitSet = new Vector();
        Vector userCountSet = new Vector();
        requests++;

        // step 1. Build list of user counts
        Enumeration e = ContextManager.getContextList();
        while (e.hasMoreElements())
        {
            int context = ((Integer)e.nextElement()).intValue();
            Context cx = ContextManager.getInstance().getContext( context );
            Hashtable bugs;
    
            try
            {
                bugs = cx.mBugManager.getBugList();
                // projects with fewer than 25 bugs are not counted
                if ( bugs != null && bugs.size() >= 25 )
                {
                    insertSorted(userCountSet,cx.mConfigInfo.getHashtable( ConfigInfo.USERS ).size());
                }
            }
            catch (Exception ex)
            {
                //promise to ignore
            }
        }

        if (userCountSet.isEmpty())
        {
            return false;
        }

        insertSorted(limitSet, maxUsers);

        // step 2. Build list to compare
        Enumeration keys = m_features.keys();
        while (keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            if (key.indexOf( LicenseManager.USER_LIMIT_KEY ) != -1)
            {
                // base feature.
                if (key.indexOf( LicenseManager.USER_LIMIT_KEY ) == 0)
                {
                    insertSorted(limitSet,Integer.parseInt( (String)m_features.get( key ) ));
                } 
                else
                {
                    // track addon feature. (e.g. 10USERLIMIT)
                    double limit = Integer.parseInt( (String)m_features.get( key ) );
                    insertSorted( limitSet, Integer.parseInt( key.substring(0, key.indexOf( LicenseManager.USER_LIMIT_KEY ) ) )+limit/(double)1000.0 );
                }
            }
        }

        // compare the user counts against the limits, both sorted highest first.
        int limitPos = 0;

        for (int userpos = 0; limitPos < limitSet.size(); userpos++)
        {
            // no more projects to compare
            if ( userpos > userCountSet.size()-1  )
            {
                return false;
            }

            double limits = ((Double)limitSet.elementAt(limitPos)).doubleValue();
            double userCounts = ((Double)userCountSet.elementAt(userpos)).doubleValue();

            if (!runInDemo && requests > userCounts)
            {
                if ( requests > limits && reqCount > 25 )
                {
                    return true;
                }

                return false;
            }

            if (runInDemo && userCounts > limits)
            {
                return true;
            }

            // use up one of the add-on tracks of this limit
            if (limits-Math.floor(limits) > 0)
            {
                // reduce the decimal value, but when it is used up, pass to next level
                double newdbl = (limits*1000 - 1)/(double)1000; 
                limitSet.setElementAt(new Double(newdbl), limitPos);
                if (newdbl % 10 == 0)
                {
                    limitPos++;                    
                }
            }
            else
            {
                limitPos++;
            }

        }

        return false;
    }

    /**
     * Insert the value in the vector, sorted highest to lowest.
     *
     * @param limitSet the set to be insterted
     * @param amount the number of users
     */
    public static void insertSorted(Vector limitSet, double amount)
    {
        int pos = 0;
        while (pos < limitSet.size() && !(amount > ((Double)limitSet.elementAt( pos )).doubleValue()))
        {
            pos++;
        }

        limitSet.insertElementAt(new Double(amount),pos);
    }

    /**
     * Returns true if this context is over the licensed project limit.
     *
     * @param contextId the context to check
     * @return true if the context exceeds the limit
     */
    public boolean checkContextLimit( int contextId )
    {
        BugManager manager = ContextManager.getBugManager( contextId );
        int getBugs = manager.getBugList().size();

        if ( getBugs < 25 )
        {
            // ignore the project because it is not counted
            return false;
        }

        // without a valid license every counted project is over the limit
        if ( !isLicensed() )
        {
            return true;
        }

        // capacity is for 1 licensed track, plus addons
        int capacity = 1;
        Enumeration eInfo = m_features.keys();
        while (eInfo.hasMoreElements())
        {
            String key = (String)eInfo.nextElement();
            if (key.indexOf( LicenseManager.USER_LIMIT_KEY )==0)
            {
                capacity++;
            }
            else if (key.indexOf( LicenseManager.USER_LIMIT_KEY )>0)
            {
                capacity += Integer.parseInt( (String)m_features.get(key) );
            }
        }
        
        // count the larger projects against the capacity.
        Enumeration e = ContextManager.getContextList();
        while (e.hasMoreElements())
        {
            int context = ((Integer)e.nextElement()).intValue();
            if ( context != contextId )
            {
                manager = ContextManager.getBugManager( context );

                // capacity remaining is decremented for each larger counted project
                if ( manager.getBugList().size() > 25 )
                {
                    if ( manager.getBugList().size() > getBugs )
                    {
                        capacity--;
                        if (capacity == 0)
                        {
                            return true;
                        }
                    }
                }
            }
        }
    
        // still capacity left for this project.
        return false;
    }


    /**
     * Returns whether a valid license is active.
     *
     * @return the value.
     */
    public boolean isLicensed()
    {
        return licensed;
    }


    /**
     * Return the user limit.
     */
    public long getUserLimit()
    {
        return userLimit;
    }

    public int getMaxUsers()
    {
        return maxUsers;
    }

    /**
     * Return the custom message (passed in license).
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Get the license issue date.
     * @return a date
     */
    public Date getIssueDate()
    {
        return issueDate;
    }

    /**
     * Get when the license will expire. Default is one year.
     * @return a date
     */
    public Date getExpiryDate()
    {
        if ( expiryDate == null )
        {
            expiryDate = new Date( issueDate.getTime() );
            expiryDate.setYear( expiryDate.getYear() + 1 );
        }

        return expiryDate;
    }

    /**
     * Runs the limit test with fixed sample data.
     */
    public static void main(String[] args)
    {

      runLimitTest();

    }

    /**
     * this test the checkLimits user
     */
    public static void runLimitTest()
    {

      // step 1 load data for test
      int request = 51;
      int reqCount= 24;  
    
      Vector limitSet = new Vector();
      Vector userCountSet = new Vector();

      insertSorted(limitSet,100);
      insertSorted(limitSet,50);
      insertSorted(limitSet,50);
      insertSorted(limitSet,19);

      insertSorted(userCountSet,100);
      insertSorted(userCountSet,50.002);
      insertSorted(userCountSet,20);

      boolean runInDemo = true;

      int userpos = 0;
      for (int limitPos = 0; userpos < userCountSet.size(); limitPos++)
      {
 
        double limits = ((Double)limitSet.elementAt(limitPos)).doubleValue();
        double userCounts = ((Double)userCountSet.elementAt(userpos)).doubleValue();

        if (!runInDemo && request > limits)
        {

          if ( request > (int)userCounts && reqCount > 25 )
          {
            System.out.println("LIMIT HIT");
            return;
          }

          System.out.println("USER ADDED");

          return;
        }

        if (runInDemo && limits > userCounts)
        {
          System.out.println("OVER USER LIMITS");
          return;
        }

        // reduce the highest user count by one
        if (userCounts-Math.floor(userCounts) > 0)
        {
          // reduce the decimal value, but when it is used up, pass to next level
          double newdbl = (userCounts*1000 - 1)/(double)1000;; 
          userCountSet.setElementAt(new Double(newdbl), userpos);

          if (newdbl % 10 == 0)
          {
            userpos++;
          }

        }
        else
        {
          userpos++;
        }
      }

      System.out.println("USER ADDED - TRIAL");
    }


    /**
     * Perform a shift action on the target.
     * @param target the object to shift (i.e. encrypt)
     * @param shiftSize the amount of shift to apply
     * @return shifted value
     */
    public static String shiftBytes( Object target, int shiftSize )
    {
        byte[] array = target.toString().getBytes();
        for ( int x = 0; x < array.length; x++ )
        {
            array[x] = (byte)((int)array[x] + shiftSize);
        }
        return new String (array);
    }

    /**
     * Gets the license value for the specified feature.
     *
     * @param key key to lookup
     * @return the requested feature
     */
    public Object getFeature( String key )
    {
        return m_features.get( key );
    }

    /**
     * indicates if enterprise features are on
     * @return true if enterprise
     */
    public boolean hasEnterpriseFeature()
    {
        if (getFeature( "ENTERPRISE" ) != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * indicates if ldap features are on
     * @return true if ldap
     */
    public boolean hasLdapFeature()
    {
        if (getFeature( "LDAP" ) != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Describes the licensed user limits and addon tracks.
     *
     * @return a description of all Addon tracks
     */
    public String getAddonTracksDescription()
    {
        StringBuffer addonsBuffer = new StringBuffer();

        Vector limitSet = new Vector();

        Enumeration keys = m_features.keys();
        while (keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            if (key.indexOf( LicenseManager.USER_LIMIT_KEY ) != -1)
            {
                // base feature.
                if (key.indexOf( LicenseManager.USER_LIMIT_KEY ) == 0)
                {
                    insertSorted(limitSet,Integer.parseInt( (String)m_features.get( key ) ));
                } 
                else
                {
                    // track addon feature. (e.g. 10USERLIMIT)
                    double limit = Integer.parseInt( (String)m_features.get( key ) );
                    insertSorted( limitSet, Integer.parseInt( key.substring(0, key.indexOf( LicenseManager.USER_LIMIT_KEY ) ) )+limit/(double)1000.0 );
                }
            }
        }

        for (int userpos = 0; userpos < limitSet.size(); userpos++)
        {
            double limits = ((Double)limitSet.elementAt(userpos)).doubleValue();
            String outLimit = ""+(int)Math.floor(limits);
            if ( outLimit.equals("999") )
            {
                outLimit = "Unlimited";
            }
            addonsBuffer.append( outLimit + " User Track" );

            double limitSubcount = limits*1000 % (Math.floor(limits)*1000);
            if ( limitSubcount == 999 )
            {
                addonsBuffer.append(" (unlimited)");
            }
            if ( limitSubcount > 0 )
            {
                addonsBuffer.append(" (x " + (int)limitSubcount + ")");
            }

            addonsBuffer.append( "<br>" );
        }

        if (addonsBuffer.toString().length() == 0)
        {
            return "No Addition Tracks licensed";
        }
        else
        {
            return addonsBuffer.toString();
        }
    }

    /**
     * Loads the named class.
     *
     * @param className the class name
     * @return the class
     * @throws NoClassDefFoundError if the className can not be located
     */
    static Class classForName( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch ( ClassNotFoundException ex )
        {
            throw new NoClassDefFoundError( ex.getMessage() );
        }
    }
}
