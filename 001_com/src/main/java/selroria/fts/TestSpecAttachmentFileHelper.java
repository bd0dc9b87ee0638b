/*
 * Keeps one attachment file helper per test case manager context id, built on first request and
 * reused afterward, so all managers sharing a context share one helper.
 */
package selroria.fts;

import com.other.AttachmentFileHelper;
import com.other.IAttachmentStorageHelper;

import java.util.Hashtable;

public class TestSpecAttachmentFileHelper 
  extends AttachmentFileHelper 
  implements IAttachmentStorageHelper 
{
  private static Hashtable instances = new Hashtable();
  private TestSpecAttachmentFileHelper( TestCaseManager mgr ) {
    super( mgr );
  }

  public static TestSpecAttachmentFileHelper getInstance( TestCaseManager mgr ) {
    Integer key = new Integer( mgr.getContextId() );
    if ( instances.get( key ) == null ) {
      TestSpecAttachmentFileHelper helper = new TestSpecAttachmentFileHelper( mgr );
      instances.put( key, helper );
    }

    TestSpecAttachmentFileHelper specHelper = (TestSpecAttachmentFileHelper)instances.get( key );
    // The cached helper still holds the manager it was built with, so each lookup points it at the
    // caller's manager instead.
    specHelper.attachmentManager = mgr;
    return( specHelper );
  }
}
