package com.other;

// Holds a client connection together with a path and an optional query.
public class ConnectionArgument
{
  public ClientSession connection;
  public String path;
  public String query;

  public ConnectionArgument(ClientSession inConnection, String inPath)
  {
    query = null;
    connection = inConnection;
    path = inPath;
  }

  public ConnectionArgument(ClientSession inConnection, String inPath, String inQuery)
  {
    // Uses the two argument form so query starts as null, then replaces it.
    this(inConnection, inPath);
    query = inQuery;
  }

}
