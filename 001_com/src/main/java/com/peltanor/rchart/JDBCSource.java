/*
 * Manages a single database connection through JDBC. It also runs parameterised queries that
 * return their rows as one string, and errors come back as a false or empty result instead of an
 * exception. open must succeed before executeQuery or close is called, since connection and
 * statement stay null until then.
 */
package com.peltanor.rchart;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

class JDBCSource{

    private  Connection connection;
    private Statement statement;

	public boolean open(String database, String driver, String user, String password)
	{
		try
		{
		     // A blank driver name falls back to an ODBC bridge driver class, chosen by the
		     // java.vendor system property.
		     if (driver.trim().length()==0) {
			     if (System.getProperty("java.vendor").indexOf("Microsoft")>=0) {
			    	 Class.forName("com.ms.jdbc.odbc.JdbcOdbcDriver");
			     } else {
			    	 Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			     }
			} else {
				Class.forName(driver.trim());
			}
		     
			 // A database string with no colon is treated as an ODBC source name, so "sales"
			 // becomes "jdbc:odbc:sales".
			 if (database.toUpperCase().indexOf(":")<0)
				 database = "jdbc:odbc:"+database;
			 		     
		     connection = DriverManager.getConnection(
		    		database, user, password) ;
		     	
		     // executeQuery prepares its own statement, and this one is only released in close.
		     statement = connection.createStatement();
		    		     
		    return  true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return  false;
		}
	}
	
	public boolean close()
	{
		try
		{
		     // If open failed, statement is null and this throws, so close reports false.
		     statement.close();
		     statement = null;
		     connection.close();
		     
		    return  true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return  false;
		}
	}
	
	/**
	 * Returns the first column of all rows joined with "|", with SQL null as an empty string; on
	 * error the result is also an empty string. The values are bound to the query's ? in order.
	 */
	public  String executeQuery(String query, java.util.Vector values)
	{
		try
		{
			// First column only
		     PreparedStatement ps = connection.prepareStatement(query);
		     // Each element of values is cast to String, so any other type ends the query with an
		     // empty result.
		     for (int i = 0; i < values.size(); i++)
				ps.setString(i + 1, (String) values.elementAt(i));
		     ResultSet rs = ps.executeQuery();
		     String result="";
		     String value;
		     int cnt=0;
		     
		     while(rs.next())
		     {
		    	// The separator is added before every row after the first, so rows "a", null and
		    	// "c" give "a||c".
		    	if (cnt>0) result = result+"|";
		    	value = rs.getString(1);
		    	
		    	if (rs.wasNull())
		    		value = "";
		    	
			    result = result + value;
			     
			    cnt++;
		     }
		     
		     rs.close();
			 rs = null;
		     ps.close();
		    		     
		    return result;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return  "";
		}
	}

}
