/*
 * Models a project, the root of a test-spec tree. It holds its name, creation and
 * last-modification data, custom field values and a history of submitted snapshots. Child modules
 * are tracked only as id strings, and each add path skips ids already present. update merges one
 * snapshot, sets the creation fields just once and appends the snapshot to history. clone copies
 * the three collections shallowly, so a copy's lists change independently. As a root it reports
 * parent -1 and itself as its project.
 */
package selroria.fts;

import com.other.BugStruct;
import com.other.Group;
import com.other.ModifyBug;
import com.other.Request;
import com.other.UserField;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class Project implements TestSpecObject, Cloneable{
  /**
   * -1 marks a project with no id yet; NewProject checks mId < 0 to assign one.
   */
  public int mId = -1;
  public int mContextId = -1;
  public String mProjectName;
  public String mCreatedBy;
  public String mLastModifiedBy;
  public Date mCreateDate = null;
  public Date mLastModifiedDate = null;
  /**
   * Module ids are kept as decimal strings (module 7 is stored as "7"), so adds and removes
   * compare by String equality.
   */
  public Vector mModules;
  public Vector mHistory = new Vector();
  /**
   * Keys are Integer custom-field ids, matching the lookups in both getCustomField methods.
   */
  public Hashtable mUserFields = new Hashtable();

  public Project(){
    mModules = new Vector();
  }

  public void addModule(Module mod) {
    String str = ""+ mod.mId;
    // A module already listed is not added twice.
    if ( !mModules.contains( str ) ) {
      mModules.addElement( str );
    }
  }

  public void removeModule(int id) {
    String str = ""+ id;
    mModules.removeElement( str );
  }

  public Vector getModules() { return mModules; }

  /**
   * p is a snapshot of submitted values; its creator and date become the last-modified pair. Only
   * while mCreateDate is still null, on the first update, do they also become the creation fields,
   * so later edits keep the original creator.
   */
  public void update( Request req, Project p ){
    mProjectName = p.mProjectName;

    mLastModifiedBy = p.mCreatedBy;
    mLastModifiedDate = p.mCreateDate;
    if( mCreateDate == null )
    {
        mCreateDate = p.mCreateDate;
        mCreatedBy = p.mCreatedBy;
    }

    CustomField.updateCustomFields( req, mUserFields, p.mUserFields );

    // The snapshot object itself is kept, so history grows by one entry per update.
    mHistory.addElement( p );
  }

  public String getLabelShort(){
    return "<SUB sFTSProjectShort> " + mProjectName;
  }

  public String toString(){
    return "<SUB sFTSProject>: " + mProjectName;
  }


  public Object getCustomField( CustomField cf ) {
    if( mUserFields == null )
      return null;
    // cf must be a UserField or the cast throws ClassCastException.
    return mUserFields.get( new Integer( ((UserField)cf).mId) );
  }

  public Object getCustomField( int i ) {
    if( mUserFields == null )
      return null;
    return mUserFields.get( new Integer(i) );
  }

  public void setCustomField( CustomField cf, String value ) {
    BugStruct.setUserField( mUserFields, cf, value );
  }

  // ---------------------------------------------
  //  (TestSpecObject) implementation
  // ---------------------------------------------

  public Vector getHistory(){
    return mHistory;
  }

  public Hashtable getCustomFields(){
    return mUserFields;
  }

  public Date getModified(){
    return mCreateDate;
  }

  public String getModifiedBy(){
    return mCreatedBy;
  }


  /**
   * Maps ProjectList column constants to values; the date is formatted with the input pattern
   * obtained with a null profile, and any other column gives null.
   */
  public String getDefaultField( Integer i ) {
    if ( ProjectList.PROJECTNAME.equals(i) ) return mProjectName;
    if ( ProjectList.ENTEREDBY.equals(i) ) return mCreatedBy;
    if ( ProjectList.ENTEREDDATE.equals(i) ) {
      SimpleDateFormat sdf = ModifyBug.getDateFormatInput(null);
      return sdf.format( mCreateDate );
    }
    return null;
  }

  public String getType()
  {
      return "project";
  }

  public int getId()
  {
      return mId;
  }

  public void detachChild( String id, String type )
  {
      // type is ignored because modules are the only kind of child.
      mModules.removeElement( id );
  }

  public void addChild( String id, String type )
  {
      if ( !mModules.contains( id ) )
      {
          mModules.addElement( id );
      }
  }

  public void setParentId( int id )
  {
  }

  public int getParentId()
  {
      return -1;
  }

  public Project getProject()
  {
      return this;
  }

  public void setId( long id )
  {
      mId = (int) id;
  }

  public Vector getChildIds( String type )
  {
      // Other types give null; for "module" the project's own vector is returned, not a copy.
      if ( type.equals( "module" ) )
      {
          return mModules;
      }
      return null;
  }

  public TestSpecObject getCopy() throws Exception
  {
      return (TestSpecObject) clone();
  }

  public Object clone() throws CloneNotSupportedException
  {
      // super.clone shares every field, so the collections are replaced with their own clones
      // below; their elements are still shared.
      Project p = (Project) super.clone();
      if ( mModules != null )
          p.mModules = (Vector) mModules.clone();
      if ( mHistory != null )
          p.mHistory = (Vector) mHistory.clone();
      if ( mUserFields != null )
          p.mUserFields = (Hashtable) mUserFields.clone();
      return p;
  }

	public void clearChildren() {
    // A new vector is assigned instead of clearing the old one, so any earlier holder of the old
    // module list keeps its contents.
    mModules = new Vector();
	}


  /** given a vector of Groups, return true if the it grants access to this project, otherwise return false */
  public boolean groupHasAccess( Vector groups ) {
    // One granting group is enough; an empty groups vector gives false, and matching is by project
    // name, not id.
    for (int i=0; i<groups.size(); i++ ) {
      Group g = (Group)groups.elementAt( i );
      // if testspec project list is empty, assume full access
      if ( g.mTestSpecProjectList.isEmpty() || g.mTestSpecProjectList.contains( mProjectName ) )
        return true;
    }
    return false;
  }
}
