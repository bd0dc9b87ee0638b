package selroria.db;

import com.other.Context;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.MyByteArrayOutputStream;
import com.other.MyByteArrayOutputStreamInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wraps one table. mFieldNames sets the column order for insert and the multi-select methods.
 * Table, column and order-by names are pasted into the SQL text as given; only values go through ?
 * placeholders.
 */
public class DatabaseAccessMethods
{
	private Connection mConnection;
	private String mTableName;
    private String[] mFieldNames;
    
    private Hashtable mStatementCache = new Hashtable();
    
	public Connection getConnection()
	{
		return mConnection;
	}

	public void setConnection(Connection conn)
	{
        // Prepared statements belong to the connection that made them, so the cache is replaced
        // only when a different connection is set. Setting the same one keeps it.
        if(conn != mConnection)
        {
            mStatementCache = new Hashtable();
        }
        
		mConnection = conn;
	}
    
    public String[] getFieldNames()
    {
        return mFieldNames;
    }
	
	public DatabaseAccessMethods(String tablename, String[] fieldNames)
	{
		mTableName = tablename;
        // The array is stored as passed and returned as is by getFieldNames, so later changes to
        // it change the SQL built here.
        mFieldNames = fieldNames;
	}
	
	/********************************************************************************************************
	*	Returns a string representing a comma separated list ot column names 
	*********************************************************************************************************/
	public String getSQLList(String[] fields)
		throws Exception
	{
        // fields must be non-empty; an empty array makes numCols 0, and the last-element index
        // becomes -1.
        return getSQLList(fields, fields.length);
    }
    
	public String getSQLList(String[] fields, int numCols)
		throws Exception
	{
		// Joins the first numCols names with " , ". For example, {"A","B","C"} with numCols 2
		// gives "A , B". numCols above fields.length also runs off the array.
		StringBuffer result = new StringBuffer();
		
		for (int i = 0; i < numCols - 1; i++)
		{
			result.append(fields[i]);
			result.append(" , ");
		}
		result.append(fields[numCols - 1]);
		
		return result.toString();
	}
	
	/********************************************************************************************************
	*	Generic UPDATE function that updates 1 field based on a where clause with 1 condition
	*********************************************************************************************************/
	public boolean update(String updateFieldName, Object updateFieldValue, String whereFieldName, Object whereFieldValue)
		throws Exception
	{
		return update(updateFieldName, updateFieldValue, whereFieldName, whereFieldValue, null, null);
	}
	
	/********************************************************************************************************
	*	Generic UPDATE function that updates 1 field based on the where clause with 2 conditions which are logically ANDed from each other.
	*********************************************************************************************************/
	public boolean update(String updateFieldName, Object updateFieldValue, String whereFieldName, Object whereFieldValue, String whereFieldName2, Object whereFieldValue2)
		throws Exception
	{
		return update(updateFieldName, updateFieldValue, whereFieldName, whereFieldValue, whereFieldName2, whereFieldValue2, null, null);
	}
	
	/********************************************************************************************************
	*	Generic UPDATE function that updates 1 field based on the where clause with 3 conditions which are logically ANDed from each other.
	*********************************************************************************************************/
	public boolean update(String updateFieldName, Object updateFieldValue, String whereFieldName, Object whereFieldValue, String whereFieldName2, Object whereFieldValue2, String whereFieldName3, Object whereFieldValue3)
		throws Exception
	{
		//build up a sql string using the parameters
		String sql = "UPDATE " + mTableName + " SET " + updateFieldName + " = ? WHERE "+ whereFieldName + " = ? ";
		// The number of extra placeholders follows the names, while the bindings below follow the
		// values. Each extra name and its value must both be set or both be null, and the third
		// condition is only valid together with the second.
		if(whereFieldName2 != null)
		{
			sql = sql + " AND " + whereFieldName2 + " = ?";
		}
		if(whereFieldName3 != null)
		{
			sql = sql + " AND " + whereFieldName3+ " = ?";
		}
		
		Connection conn = getConnection();
		PreparedStatement pstmt = conn.prepareStatement(sql);
		
		//set the update and where values
		pstmt.setObject(1, updateFieldValue.toString());
		// The update value takes parameter 1 and the first where value takes 2, so
		// whereFieldValue2 and whereFieldValue3 always bind at 3 and 4. updateFieldValue and
		// whereFieldValue must be non-null.
		pstmt.setString(2, whereFieldValue.toString());
		if(whereFieldValue2 != null)
		{
			pstmt.setString(3, whereFieldValue2.toString());
		}
		if(whereFieldValue3 != null)
		{
			pstmt.setString(4, whereFieldValue3.toString());
		}
		
		//execute
		boolean succ = pstmt.execute();
		pstmt.close();
		
		// As with insert, execute() gives false for an UPDATE, so the result does not report
		// whether rows changed.
		return succ;
	}

	/********************************************************************************************************
	*	Generic INSERT function that inserts a row into a table with the assumption that the field values
	*	will be in the same order as the field names
	*********************************************************************************************************/
	public boolean insert(String driver, Object[] fieldvalues)
		throws Exception
	{
		boolean succ = false;
		String SQLstr = "";
		PreparedStatement pstmt = null;
		
		try
		{
			//create string for parameter placeholders
			String[] paras = new String[mFieldNames.length];
			// One ? per field name, so fieldvalues must hold at least mFieldNames.length entries
			// in the same order. For example, three fields give "? , ? , ?".
			for(int i = 0; i < mFieldNames.length; i++)
			{
				paras[i] = "?";
			}
			
			//build up a string in the form ...INSERT INTO <TABLENAME> ( <FIELDANME1>, <FIELDNAME2>... <FIELDNAMEn> ) VALUES ( ?,?,...? )
			SQLstr = "INSERT INTO " + mTableName + " ( " + getSQLList(mFieldNames) + " ) VALUES ( " + getSQLList(paras) + " ) ";
			 
			//create preparedstatement
			Connection conn = getConnection();
			pstmt = conn.prepareStatement(SQLstr);
	
			//fill in parameters
			for (int i = 0; i < mFieldNames.length; i++)
			{
                try
                {
                    //bind typed null values for blank fields
					if (fieldvalues[i] == null)
					{
						// handle blanks dates
						if(mFieldNames[i].indexOf("_DATE") > 0)
						{
							// Reached only for a null value whose column name contains _DATE after
							// the first character. The driver name is upper-cased, so the ODBC
							// match ignores case but must come after the first character. driver
							// must be non-null on this path, while the derby check below tolerates
							// null and matches lower case only.
							if(driver.toUpperCase().indexOf("ODBC") > 0)
							{
                                // driver specific type code used for ODBC
                                pstmt.setNull(i+1, 11);
							}
							else
							{
								pstmt.setNull(i+1,Types.DATE); 
							}
						}
						// handle blank numeric fields
						else if(mFieldNames[i].equals("FBT_NUMBER_VALUE") || mFieldNames[i].equals("FBT_PRIORITY") || mFieldNames[i].equals("FBT_PARENT_ID") || mFieldNames[i].equals("FBT_ESTIMATED_HOURS") || mFieldNames[i].equals("FBT_ACTUAL_HOURS") || mFieldNames[i].equals("FBT_PERCENT_COMPLETE"))
						{
							pstmt.setNull(i+1, Types.DECIMAL);
						}
						// handle blank char fields
						else if(mFieldNames[i].equals("FBT_SUBJECT") || mFieldNames[i].equals("FBT_PROJECT") || mFieldNames[i].equals("FBT_AREA") || mFieldNames[i].equals("FBT_ENVIRONMENT") || mFieldNames[i].equals("FBT_VERSION") || mFieldNames[i].equals("FBT_NOTIFYLIST") || mFieldNames[i].equals("FBT_ATTACHMENTS") || mFieldNames[i].equals("FBT_NOTES") )
						{
							pstmt.setNull(i+1, Types.VARCHAR);
						}
						else
						{
							// Any other column with a null value falls back to a generic null
							// type, so a null in a column not listed above is bound without a
							// specific SQL type.
							pstmt.setNull(i+1, Types.NULL);
						}					
					}
                    else if (fieldvalues[i].getClass().toString().indexOf("Double") > 0)
					{
						// getClass().toString() gives text like "class java.lang.Double", so the
						// match is past index 0. Doubles keep their own type here, while the next
						// branch sends every other Number as decimal text. This check must stay
						// ahead of the Number check, or Doubles would also be bound as strings.
						pstmt.setObject(i + 1, fieldvalues[i]);
                    }
					else if(fieldvalues[i] != null && fieldvalues[i] instanceof Number)
					{
						pstmt.setString(i+1, fieldvalues[i].toString());
					}
                    else if (fieldvalues[i] != null && fieldvalues[i] instanceof SelroriaBlob)
                    {
                        SelroriaBlob ab = (SelroriaBlob)fieldvalues[i];

                        if (ab.mMarker != null)
                        {
                            MyByteArrayOutputStreamInputStream mbaosis = new MyByteArrayOutputStreamInputStream(ab.mMarker);
                            // The marker range gives the byte count. For example, mStart 100 and
                            // mEnd 612 send 512 bytes.
                            pstmt.setBinaryStream(i + 1, mbaosis, ab.mMarker.mEnd - ab.mMarker.mStart);
                        }
                        else
                        {
                            if(driver != null && driver.indexOf("derby") >= 0)
                            {
                                // For derby the whole stream is read into a byte array of mLength
                                // before binding. mLength is cast to int, so it must fit in an
                                // int.
                                byte[] byteArray = new byte[(int)ab.mLength];

                                int off = 0;
                                int n;
                                while(off < byteArray.length && (n = ab.mInputStream.read(byteArray, off, byteArray.length - off)) > 0)
                                {
                                    off += n;
                                }
                                
                                pstmt.setBinaryStream(i + 1, new ByteArrayInputStream(byteArray), (int)ab.mLength);
                            }
                            else
                            {
                                // For other drivers the blob's own stream is handed to the
                                // statement and read when the statement runs. It has to stay open
                                // and unread until execute.
                                pstmt.setBinaryStream(i + 1, ab.mInputStream, (int)ab.mLength);
                            }
                        }
                    }
                    else if (fieldvalues[i] != null && fieldvalues[i].toString().length() > 3500)
                    {
                        // Text over 3500 characters takes this path. When
                        // DatabaseHelper.mOracleUTF is set it is bound as a plain object;
                        // otherwise it is sent as an ASCII stream.
                        if(DatabaseHelper.mOracleUTF)
                        {
                            pstmt.setObject(i + 1, fieldvalues[i].toString());
                        }
                        else
                        {
                            // StringBufferInputStream yields one byte per char, so the character
                            // count is also the byte count passed as the length.
                            pstmt.setAsciiStream(i + 1, new StringBufferInputStream(fieldvalues[i].toString()), fieldvalues[i].toString().length());
                        }
                    }
                    else
                    {
                        pstmt.setObject(i + 1, fieldvalues[i]);
                    }
                }
                catch (Exception e)
                {
                    // A failure binding one field is logged with its index and value, and the loop
                    // moves on to the next field. That parameter is then left unbound.
                    ExceptionHandler.handleException(e);
                    ExceptionHandler.addMessage("i:" + i + " - fieldvalues[i]" + fieldvalues[i]);
                }
			}
	
			//execute
			succ = pstmt.execute();
			// execute() returns true only when the first result is a ResultSet, so for an INSERT
			// the returned value is false even when a row was written. Failures arrive as
			// exceptions.
			pstmt.close();
			
			return succ;
		}
		catch (Exception e)
		{
			// On any failure the statement is closed and the original exception is rethrown to the
			// caller after logging.
			ExceptionHandler.handleException(e);
			
			//close the statement as long as it isn't null
			if(pstmt != null){pstmt.close();}
			throw e;
		}
	}

	/********************************************************************************************************
	*	Delete all the data related to two id values for two id fieldnames
	*********************************************************************************************************/
	public int deleteFieldData(String idFieldname, Object idValue, String idFieldname2, Object idValue2)
		throws SQLException
	{
		return deleteFieldData(idFieldname, idValue, idFieldname2, idValue2, null, null);
	}
	
	/********************************************************************************************************
	*	Delete all the data related to up to three id values for three id fieldnames
	*********************************************************************************************************/
    public int deleteFieldData(String idFieldname, Object idValue, String idFieldname2, Object idValue2, String idFieldname3, Object idValue3)
        throws SQLException
    {
        String sqlStr = "DELETE FROM " + mTableName;
		// The first name opens the WHERE and later names add AND, so idFieldname and idValue must
		// be non-null whenever a second or third name is given. Parameter 1 is always bound from
		// idValue.
		if(idFieldname != null)
		{
			sqlStr = sqlStr + " WHERE " + idFieldname + " = ? ";
		}
		if(idFieldname2 != null)
		{
			sqlStr = sqlStr + " AND " + idFieldname2 + " = ? ";
		}
		if(idFieldname3 != null)
		{
			sqlStr = sqlStr + " AND " + idFieldname3 + " = ? ";
		}

        Connection conn = getConnection();
        PreparedStatement pstmt = conn.prepareStatement(sqlStr);

        pstmt.setString(1, idValue.toString());
		if(idValue2 != null)
		{
			pstmt.setString(2, idValue2.toString());
		}
		if(idValue3 != null)
		{
			pstmt.setString(3, idValue3.toString());
		}
        // Returns the number of rows deleted; 0 when none matched.
        int ret = pstmt.executeUpdate();
        pstmt.close();
        return ret;
    }
    
    public int deleteAllData(int contextId)
        throws SQLException
    {
        // contextId is an int, so only digits are pasted into the SQL.
        String sqlStr = "DELETE FROM " + mTableName + " WHERE CONTEXT_ID = " + contextId;

        Connection conn = getConnection();
        PreparedStatement pstmt = conn.prepareStatement(sqlStr);

        int ret = pstmt.executeUpdate();
        pstmt.close();
        return ret;
    }

    public int deleteAllDataNoContext()
        throws SQLException
    {
        // With no WHERE clause this removes every row in the table.
        String sqlStr = "DELETE FROM " + mTableName;

        Connection conn = getConnection();
        PreparedStatement pstmt = conn.prepareStatement(sqlStr);

        int ret = pstmt.executeUpdate();
        pstmt.close();
        return ret;
    }
    
    /********************************************************************************************************
     *  Executes a select statement that returns the values of a given field name for all rows
     *  whose query field matches the value passed.
     *********************************************************************************************************/
    public Vector selectAll(String fieldname, String idFieldname, int val)
        throws SQLException
    {
        String sql = "SELECT " + fieldname + " FROM " + mTableName + "  WHERE " + idFieldname + " = ?";
        PreparedStatement stmt = getPreparedStatement(sql);

        // val is bound as its decimal text. Returns the first selected column of every matching
        // row, or an empty Vector.
        stmt.setString(1, "" + val);
        ResultSet rs = stmt.executeQuery();

        Vector ret = new Vector();
        while(rs.next())
        {
            ret.addElement(rs.getObject(1));
        }

        rs.close();
        stmt.close();
        return ret;
    }
    
    // note that getting the max TEMPLATE_ID_... might return a value less than the actual
    // max and this messes things up so this method looks at the countFile also
    /********************************************************************************************************
     *    Generic select function that returns the maximum value below lt for a field based on the contextId field
     *    also checks the contents of a properties file that is held within the repository zip file
     *********************************************************************************************************/
    public int selectMaxLessThan(String idFieldname, long lt, Integer contextId, String countFile)
        throws Exception
    {
        String sql = "SELECT max(" + idFieldname + ") FROM " + mTableName + " WHERE CONTEXT_ID = ? AND " + idFieldname + " < ?";
        PreparedStatement pstmt = getPreparedStatement(sql);
        // contextId is dereferenced here before the null check further down, so it must be
        // non-null for this method.
        pstmt.setString(1, contextId.toString());
        pstmt.setLong(2, lt);
        
        ResultSet rs = pstmt.executeQuery();
        // An aggregate query always yields one row. MAX over no matching rows is SQL NULL, which
        // is not a Number, so ret stays 0.
        rs.next();
            
        int ret = 0;
        Object obj = rs.getObject(1);
        if(obj instanceof Number)
        {
            Number n = (Number)obj;
            ret = n.intValue();
        }
        
        // get the max id from the file.  Only really needed for templates and that is 
        // currently only implemented for zips.
        int templateCount = 0;
        try
        {
            // The count file's first line is parsed as an int. A missing context, a missing entry,
            // an empty file or non-numeric text is logged or skipped, and the count stays 0.
            if(contextId != null && countFile != null)
            {
                Context context = ContextManager.getInstance().getContext(contextId);
                
                if(context.mZipReader != null && context.mZipReader.getZipEntry(countFile) != null)
                {
                    BufferedReader br  = new BufferedReader(new InputStreamReader(context.mZipReader.readFile(countFile)));
                    String line = br.readLine();
                    templateCount = Integer.parseInt(line); 
                    br.close();
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
        
        // if the file value is below the limit and bigger than the value in the database then use the file value
        if(templateCount < lt && ret < templateCount)
        {
            // The file value wins only when it is below lt and above the database value. For
            // example, a database max of 40, a file value of 57 and lt 100 give 57. A file value
            // of 120 with lt 100 gives 40.
            ret = templateCount;
        }
        
        rs.close();
        pstmt.close();
        return ret;
    }
    
    // note that getting the max TEMPLATE_ID_... might return a value less than the actual
    // max and this messes things up so this method looks at the countFile also
    /********************************************************************************************************
     *    Generic select function that returns the maximum value for a field based on the contextId field specified as the second param
     *    also checks the contents of a properties file that is held within the repository zip file
     *********************************************************************************************************/
    public int selectMax(String idFieldname, Integer contextId, String countFile)
        throws Exception
    {
        return selectMax(idFieldname, contextId, countFile, null, null);
    }
    
    /********************************************************************************************************
     *    Generic select function that allows a select off the form SELECT MAX(<FIELD>) FROM <TABLE> WHERE <FIELD2>= <FIELDVALUE>
     *********************************************************************************************************/
    public int selectMax(String idFieldname, Integer contextId, String countFile, String whereName2, Object whereValue2)
        throws Exception
    {
        String sql = "SELECT max(" + idFieldname + ") FROM " + mTableName;
		
		//if a contextId value has been specified then add a where clause
		if(contextId != null)
		{
			// Without a contextId there is no WHERE, so whereName2 may only be used together with
			// contextId. Its value then binds at position 2.
			sql += " WHERE CONTEXT_ID = ?";
		}
		
		//if whereClause1 has been specified add a where clause using the name and value supplied
		if(whereName2 != null)
		{
			sql += " AND " + whereName2 + " = ?";
		}
		
        PreparedStatement pstmt = getPreparedStatement(sql);
		
		//add context value for the first parameter in the pstmt if it has been specified
		if(contextId != null)
		{
			pstmt.setString(1, contextId.toString());
		}

		//add context value for the second parameter in the pstmt if it has been specified
		if(whereName2 != null)
		{
			pstmt.setString(2, whereValue2.toString());
		}

        ResultSet rs = pstmt.executeQuery();
        rs.next();
            
        int ret = 0;
        Object obj = rs.getObject(1);
        if(obj instanceof Number)
        {
            Number n = (Number)obj;
            ret = n.intValue();
        }
        
        // get the max id from the file.  Only really needed for templates and that is 
        // currently only implemented for zips.
        int templateCount = 0;
        try
        {
            if(contextId != null && countFile != null)
            {
                Context context = ContextManager.getInstance().getContext(contextId);
                
                if(context.mZipReader != null && context.mZipReader.getZipEntry(countFile) != null)
                {
                    BufferedReader br  = new BufferedReader(new InputStreamReader(context.mZipReader.readFile(countFile)));
                    String line = br.readLine();
                    templateCount = Integer.parseInt(line); 
                    br.close();
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
        
        // if the file value is bigger than the value in the database then use the file value
        if(ret < templateCount)
        {
            // The larger of the two values is returned. For example, a database max of 12 and a
            // file value of 15 give 15. With no rows and no file the result is 0.
            ret = templateCount;
        }
        
        rs.close();
        pstmt.close();
        return ret;
    }
    
    /********************************************************************************************************
	*	Returns a row of infomation based on value passed for a queryField.
    *   An array of values is returned.  If more than 1 matching row is returned the first one is returned.
    *   This method should only be called for unique values of the queryField to be sure the values are returned in a consistent order by the database
    *********************************************************************************************************/
    public Object[] select(String idFieldname, Object idValue)
        throws Exception
    {
        // Returns the first row as an Object[] in mFieldNames order, or null when nothing matches.
        Vector v = multiSelect(idFieldname, idValue);
        if(v.size() >= 1)
        {
            return (Object[])v.elementAt(0);
        }
        else
        {
			return null;
        }
    }
	
	/********************************************************************************************************
	*	Returns a row of infomation based on value passed for 2 query fields
	*   An array of values is returned.  If more than 1 matching row is returned the first one is returned.
	*   This method should only be called for unique values of the queryField to be sure the values are returned in a consistent order by the database
	*********************************************************************************************************/
	public Object[] select(String idFieldname, Object idValue, String idFieldname2, Object idValue2)
		throws Exception
	{
		Vector v = multiSelect(idFieldname, idValue, idFieldname2, idValue2);
		if(v.size() >= 1)
		{
			return (Object[])v.elementAt(0);
		}
		else
		{
			return null;
		}
	}
    
	/********************************************************************************************************
	*	Returns a row of infomation based on value passed for 3 query fields
	*   An array of values is returned.  If more than 1 matching row is returned the first one is returned.
	*   This method should only be called for unique values of the queryField to be sure the values are returned in a consistent order by the database
	*********************************************************************************************************/
    public Object[] select(String idFieldname, Object idValue, String idFieldname2, Object idValue2, String idFieldname3, Object idValue3)
        throws Exception
    {
        Vector v = multiSelect(idFieldname, idValue, idFieldname2, idValue2, idFieldname3, idValue3);
        if(v.size() >= 1)
        {
            return (Object[])v.elementAt(0);
        }
        else
        {
			return null;
        }
    }
    
    /********************************************************************************************************
	*	Returns a row of infomation based on value passed for 2 query fields
	*   An array of values is returned.
    *   This method should only be called for unique values of the queryField to be sure the values are returned in a consistent order by the database
    *********************************************************************************************************/
	public Object[] select(String idFieldname, Object idValue, String idFieldname2, Object idValue2, int fieldCount)
		throws Exception
	{
        // Only the first fieldCount columns of mFieldNames are selected and returned.
        Vector v = multiSelectFields(idFieldname, idValue, idFieldname2, idValue2, fieldCount);
        if(v.size() >= 1)
        {
            return (Object[])v.elementAt(0);
        }
        else
        {
			return null;
        }
	}

    /**
     * Returns "" for null, otherwise text like "class java.lang.String".
     */
    public static String getClassNull(Object obj)
    {
        if(obj == null)
        {
            return "";
        }
        else
        {
            return obj.getClass().toString();
        }
    }

    /********************************************************************************************************
     *  Executes a select statement that selects a given field name and a row of infomation based on value passed for a query field.
     *  if more than 1 matching row is returned the first one is returned.
     *  This method should only be called for unique values of the queryField to be sure the values are returned in a consistent order by the database
     *********************************************************************************************************/
    public Object selectSingleColumn(String queryColumn, String idFieldname, Object idValue)
        throws Exception
    {
        return selectSingleColumn(queryColumn, idFieldname, idValue, null, null, false);
    }

    /********************************************************************************************************
     *  Executes a select statement that selects a given field name and a row of infomation based on value passed for a two query fields.
     *  if more than 1 matching row is returned the first one is returned.
     *  This method should only be called for unique values of the queryField to be sure the values are returned in a consistent order by the database
     *********************************************************************************************************/
    public Object selectSingleColumn(String queryColumn, String idFieldname, Object idValue, String idFieldname2, Object idValue2, boolean keepStream)
        throws Exception
    {
        String SQLstr = "SELECT " + queryColumn + " FROM " + mTableName + " WHERE " + idFieldname + " = ?";
        if(idFieldname2 != null)
        {
            SQLstr += " AND " + idFieldname2 + " = ?";
        }
        
        // With keepStream, content columns come back as an InputStream from runSelect instead of
        // a string value. idValue2 is bound only when non-null.
        Vector v = runSelect(SQLstr,  idValue, idValue2, null, 1, keepStream);
        
        if(v.size() == 0)
        {
			return null;
        }
        else
        {
            Object[] obj = (Object[])v.elementAt(0);

            return obj[0];
        }
    }

    /********************************************************************************************************
     *  Returns a vector containing only the values for the querColumn that match the query value
     *  This is basically the same as calling select() but ensures that only one array element will be returned
     *  This saves memory if the result is large because only one column is returned from the database and the rest of the columns are obmitted.
     *  Can be used when the other row values are not required or are redundant E.g. FBT_ITEM_TYPE etc.
     *********************************************************************************************************/
    public Vector multiSelectSingleColumn(String queryColumn, String idFieldname, Object idValue)
        throws Exception
    {
        return multiSelectSingleColumn(queryColumn, idFieldname, idValue, null, null, null, null);
    }
    
    /********************************************************************************************************
     *  Returns a vector containing only the value for the querColumn that match the query values
     *  This is basically the same as calling select() but ensures that only one array element will be returned
     *  This saves memory if the result is large because only one column is returned from the database and the rest of the columns are obmitted.
     *  Can be used when the other row values are not required or are redundant E.g. FBT_ITEM_TYPE etc.
     *********************************************************************************************************/
    public Vector multiSelectSingleColumn(String queryColumn, String idFieldname, Object idValue, String idFieldname2, Object idValue2, String idFieldname3, Object idValue3)
        throws Exception
    {
        String SQLstr = "SELECT " + queryColumn + " FROM " + mTableName;
		// The names chain as WHERE then AND, so a later name is only valid when the earlier ones
		// are set. Without any name, every row's value is returned.
		if(idFieldname != null)
        {
            SQLstr += " WHERE " + idFieldname + " = ?";
        }
        if(idFieldname2 != null)
        {
            SQLstr += " AND " + idFieldname2 + " = ? ";
        }
		if(idFieldname3 != null)
        {
            SQLstr += " AND " + idFieldname3 + " = ? ";
        }

        Vector multi = runSelect(SQLstr, idValue, idValue2, idValue3, 1, false);
        
        if(multi == null)
        {
            return null;
        }
        
        // Unwraps the one-column rows into a flat Vector of values, in row order.
        Vector ret = new Vector();
        for(int c = 0; c < multi.size(); c++)
        {
            Object[] row = (Object[])multi.elementAt(c);
            ret.addElement(row[0]);
        }
		
		return ret;
    }
    
    /********************************************************************************************************
	*  Generic MULTISELECT function that returns all rows for all columns.
    *********************************************************************************************************/
    public Vector multiSelectAll()
        throws Exception
    {
        String SQLstr = "SELECT " + getSQLList(mFieldNames) + " FROM " + mTableName;
		return runSelect(SQLstr, null, mFieldNames.length); 
    }
    
    /********************************************************************************************************
	*  MULTISELECT function that returns all rows for the first numcols columns ordered by the column supplied in the orderByColumn param.
    *********************************************************************************************************/
    public Vector multiSelectAll(int numcols, String orderByColumn)
        throws Exception
    {
        // numcols must be between 1 and mFieldNames.length. The columns are the first numcols
        // field names.
        String SQLstr = "SELECT " + getSQLList(mFieldNames, numcols) + " FROM " + mTableName + " ORDER BY " + orderByColumn;
		return runSelect(SQLstr, null, numcols); 
    }
    
	/********************************************************************************************************
	*	Generic MULTISELECT function that returns all columns for all rows that match the 2 value passed for the query values
	*********************************************************************************************************/
	public Vector multiSelect(String idFieldname, Object idValue, String idFieldname2, Object idValue2, String orderByColumn)
		throws Exception
	{
		String SQLstr = "SELECT " + getSQLList(mFieldNames) + " FROM " + mTableName + " WHERE " + idFieldname + " = ? AND " + idFieldname2 + " = ? ORDER BY " + orderByColumn;
		return runSelect(SQLstr, idValue, idValue2, null, mFieldNames.length, false);
	}
	   
	/********************************************************************************************************
	*	Generic MULTISELECT function that returns all columns for all rows that match the 2 value passed for the query values
	*********************************************************************************************************/
	public Vector multiSelect(String idFieldname, Object idValue, String idFieldname2, Object idValue2)
		throws Exception
	{
		String SQLstr = "SELECT " + getSQLList(mFieldNames) + " FROM " + mTableName + " WHERE " + idFieldname + " = ? AND " + idFieldname2 + " = ?";
		return runSelect(SQLstr, idValue, idValue2, null, mFieldNames.length, false);
	}
	
    /********************************************************************************************************
	*	Generic MULTISELECT function that returns all columns for all rows that match the 3 values passed for the query values
    *********************************************************************************************************/
    public Vector multiSelect(String idFieldname, Object idValue, String idFieldname2, Object idValue2, String idFieldname3, Object idValue3)
        throws Exception
    {
        String SQLstr = "SELECT " + getSQLList(mFieldNames) + " FROM " + mTableName + " WHERE " + idFieldname + " = ? AND " + idFieldname2 + " = ? AND " + idFieldname3+ " = ?";
		return runSelect(SQLstr, idValue, idValue2, idValue3, mFieldNames.length, false);
    }
    
    /********************************************************************************************************
	*	Generic MULTISELECT function that returns all columns for all rows ordered by the column specified in orderByColumn and that match the value passed for the query value
    *********************************************************************************************************/
    public Vector multiSelect(String idFieldname, Object idValue, String orderByColumn)
        throws Exception
    {
        String SQLstr = "SELECT " + getSQLList(mFieldNames) + " FROM " + mTableName + " WHERE " + idFieldname + " = ? ORDER BY " + orderByColumn;
		return runSelect(SQLstr, idValue, mFieldNames.length); 
    }

	/********************************************************************************************************
	*	Generic MULTISELECT function that returns all columns for all rows that match the value passed for the query value
    *********************************************************************************************************/
    public Vector multiSelect(String idFieldname, Object idValue)
        throws Exception
    {
        String SQLstr = "SELECT " + getSQLList(mFieldNames) + " FROM " + mTableName + " WHERE " + idFieldname + " = ?";
		return runSelect(SQLstr, idValue, mFieldNames.length); 
    }
	
    /********************************************************************************************************
	*	Generic MULTISELECT function that returns only numcols columns for all rows that match the value passed for the query value
    *********************************************************************************************************/
    public Vector multiSelect(String idFieldname, Object idValue, int numcols)
        throws Exception
    {
        String SQLstr = "SELECT " + getSQLList(mFieldNames,numcols) + " FROM " + mTableName + " WHERE " + idFieldname + " = ?";
		return runSelect(SQLstr, idValue, numcols); 
    }
    
    /********************************************************************************************************
	*	Generic MULTISELECT function that returns only numcols columns for all rows that match the value passed for the query value.
    *********************************************************************************************************/
    public Vector multiSelect(String idFieldname, Object idValue, int numcols, String orderByColumn)
        throws Exception
    {
        // All columns are selected, but runSelect copies only the first numcols into each row
        // array.
        String SQLstr = "SELECT " + getSQLList(mFieldNames) + " FROM " + mTableName + " WHERE " + idFieldname + " = ? ORDER BY " + orderByColumn;
		return runSelect(SQLstr, idValue, numcols); 
    }
    
    /********************************************************************************************************
	*	SELECT method that retrieves the first fieldCount fields in for all matching records
    *********************************************************************************************************/
    public Vector  multiSelectFields(String idFieldname, Object idValue, int fieldCount)
		throws Exception
	{
        String SQLstr = "SELECT " + getSQLList(mFieldNames,fieldCount) + " FROM " + mTableName + " WHERE " + idFieldname + " = ?";
		return runSelect(SQLstr, idValue, fieldCount); 
	}
    
    /********************************************************************************************************
	*	SELECT method that retrieves the first fieldCount fields in for all matching records for two query values
    *********************************************************************************************************/
	public Vector multiSelectFields(String idFieldname, Object idValue, String idFieldname2, Object idValue2, int fieldCount)
		throws Exception
	{
        String SQLstr = "SELECT " + getSQLList(mFieldNames,fieldCount) + " FROM " + mTableName + " WHERE " + idFieldname + " = ? AND " + idFieldname2 + " = ?";
		return runSelect(SQLstr, idValue, idValue2, null, fieldCount, false);
	}

	//get a preparedstatement object for the supplied sql
	private PreparedStatement getPreparedStatement(String SQLstr)
		throws SQLException
	{
        // A new statement is prepared on each call. Each caller closes it after use.
        Connection conn = getConnection();
        PreparedStatement pstmt = conn.prepareStatement(SQLstr);
        
        return pstmt;
    }

	//execute a select with a preparedstatement using the idValue parameter as the basis for the where clause
	private Vector runSelect(String SQLstr, Object idValue, int numCols)
		throws Exception
	{
		return runSelect(SQLstr, idValue, numCols, false);
	}
	
	//execute a select with a preparedstatement using the idValue parameter as the basis for the where clause
	private Vector runSelect(String SQLstr, Object idValue, int numCols, boolean keepStreams)
		throws Exception
	{
		return runSelect(SQLstr, idValue, null, null, numCols, keepStreams);
	}
	
	//execute a select with a preparedstatement using the idValue parameters as the basis for the where clause
	private Vector runSelect(String SQLstr, Object idValue, Object idValue2, Object idValue3, int numCols, boolean keepStreams)
		throws Exception
	{
		//get a preparedstatement object
        PreparedStatement pstmt = getPreparedStatement(SQLstr); 
		
		//add the query values for the parameters that have been specified
		if(idValue != null)
		{
			// Parameters are bound only for non-null values, at fixed positions 1, 2 and 3. Every
			// placeholder in SQLstr needs a non-null value in the matching position, and values
			// may not skip a position.
			pstmt.setString(1, idValue.toString());
		}
		if(idValue2 != null)
		{
			pstmt.setString(2, idValue2.toString());
		}
		if(idValue3 != null)
		{
			pstmt.setString(3, idValue3.toString());
		}

			//get resultset
        ResultSet rs = pstmt.executeQuery();
            
            Vector v = new Vector();
        
        // Column names are read once from the metadata and matched by position. numCols must not
        // exceed the number of selected columns. Names are compared in upper case (PostgreSQL
        // reports them in lower case), and only binary columns count as content: a length() over
        // a content column is a number.
        ResultSetMetaData rsmd = rs.getMetaData();
        String[] columnNames = new String[numCols];
        for (int i = 0; i < numCols; i++)
        {
            int type = rsmd.getColumnType(i+1);
            boolean binary = type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB;
            columnNames[i] = binary ? rsmd.getColumnName(i+1).toUpperCase() : "";
        }
            
            while(rs.next())
            {
                // Each row becomes an Object[] of exactly numCols entries, in the order the
                // database returns rows. When nothing matches, the Vector is empty, not null.
                Object[] result = new Object[numCols];
                for(int i = 0; i < numCols; i++)
                {
					// content columns are read as binary streams
					if(columnNames[i].indexOf("_CONTENT") > 0 && columnNames[i].indexOf("_TYPE") < 0)
					{
						// A binary column is read as a stream when its name contains _CONTENT
						// after the first character and does not contain _TYPE anywhere. With keepStreams
						// the bytes are copied into an in-memory InputStream for the row; otherwise
						// they are copied out and stored as whatever baos.toString(0) returns.
						InputStream is = rs.getBinaryStream(i + 1);
                        if(keepStreams)
                        {
                            if(is != null)
                            {
                                ByteArrayOutputStream copy = new ByteArrayOutputStream();
                                byte[] chunk = new byte[160000];
                                int len;
                                while((len = is.read(chunk)) > 0)
                                {
                                    copy.write(chunk, 0, len);
                                }
                                is = new ByteArrayInputStream(copy.toByteArray());
                            }
                            result[i] = is;
                        }
                        else if(is != null)
                        {
							MyByteArrayOutputStream baos = new MyByteArrayOutputStream();
							byte[] buffer = new byte[160000];
                            boolean done = false;
                            while(!done)
                            {
                                // read() returns -1 at end of stream; any return of 0 or less also
                                // ends the copy. The 160000-byte buffer only sets the chunk size,
                                // not a limit on content length.
                                int readLen = is.read(buffer);
                                if(readLen > 0)
                                {
                                    baos.write(buffer, 0, readLen);
                                }
                                else
                                {
                                    done = true;
                                }
                            }
							
							result[i] = baos.toString(0);
							// Called after the contents have been taken with toString(0), so the
							// row keeps its own value.
							baos.cleanup();
                        }
                    }
                    else
                    {
                        result[i] = rs.getObject(i + 1);
                    }
					
                }
                v.addElement(result);
            }
            
            rs.close();
        pstmt.close();
        return v;
    }
  
	/**
	 * Prints the java.sql.Types codes for the date and time types to standard error.
	 */
	public static void main(String[] argv)
	{
		System.err.println("DATE: " + Types.DATE);
		System.err.println("TIMESTAMP: " + Types.TIMESTAMP);
		System.err.println("TIME: " + Types.TIME);
	}

}
