package selroria.fts;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Used as a generic interface for dealing with test specification objects
 * such as modules, test cases and test runs
 */
public interface TestSpecObject {
  public Hashtable getCustomFields();

  /* Custom Field Interfaces */
  public Object getCustomField(CustomField cf);
  public Object getCustomField(int id);
  public void setCustomField(CustomField field, String value);

  public String getType();

  public int getId();

  /**
   * The type selects the kind of child, for example "module" or "testcase". Callers check for a
   * null return.
   */
  public Vector getChildIds(String type);

  public void detachChild(String id, String type);

  public void addChild(String id, String type);

  public void clearChildren();

  /**
   * Returns -1 when the object has no parent, which ends ancestor walks.
   */
  public int getParentId();

  public void setParentId(int id);

  public void setId(long id);

  public Project getProject();

  public TestSpecObject getCopy() throws Exception;

  public Vector getHistory();

  /** Returns the modification date of this object. */
  public Date getModified();

  public String getModifiedBy();

  /** Returns a default value for a type of {@link UserField}. */
  public String getDefaultField(Integer type);
}
