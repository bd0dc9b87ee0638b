/*
 * Collects BugStruct objects into lists keyed by group and name. addStruct fills only
 * structsByKey, and a repeated group and name pair adds to the list already under that key.
 */
package com.other;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class BugStructIndex
{
  public Hashtable structsByName = new Hashtable();
  public Hashtable structsByGroup = new Hashtable();
  public Hashtable structsByKey = new Hashtable();
  public Date startDate = null;
  public Date endDate = null;

  public void addStruct(BugStruct bugStruct, String group, String name)
  {
    // The key joins group and name with "::", so group "A" with name "B" is filed under "A::B".
    String key = group + "::" + name;
    Vector v = (Vector) structsByKey.get(key);
    if (v == null)
    {
      v = new Vector();
    }

    v.addElement(bugStruct);
    structsByKey.put(key, v);
  }
}
