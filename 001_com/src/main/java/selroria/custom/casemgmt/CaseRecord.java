/*
 * Plain data holder with package-visible fields, starting defaults and two status constants; no
 * methods use them.
 */
package selroria.custom.casemgmt;

import java.util.Vector;

public class CaseRecord {
	String formName=null;
	int tryIndex=-1;
	String doAction = null;
	String ifClause=null;

	int intValue=0;
	Vector byteBuffer=new Vector();

    public static final int STATUS_NEW = 0;
    public static final int STATUS_ACTIVE = 1;

}
