/*
 * Holds one bug record as public fixed fields plus a Hashtable of user-defined field values keyed
 * by Integer field id. setTraceField and getTraceField map numeric field ids onto the fixed
 * fields, turning text into Integer, Double, Long or Date (from epoch milliseconds) as each field
 * needs. getUserField can hand a stored value to a hookup, which may substitute a different value.
 * toString writes the fixed fields, found by reflection through MainMenu.mFieldNameTable, and then
 * the user fields as a length-prefixed text block.
 */
package com.other;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BugEntry implements Cloneable{

public BugEntry(){
}

public BugEntry(String who, String status, String assignedTo, String description){
     this(who, status, assignedTo, description, new Date());
}

public BugEntry(String who, String status, String assignedTo, String description, Date when){ 
   mWho = who;
   mStatus = status;
   mAssignedTo = assignedTo;
   mDescription = description;
   mWhen = when;
}

/**
 * super.clone copies references only, so the user-field table is replaced with what
 * FilterStruct.deepHashClone returns rather than left shared between the two entries.
 */
public Object clone() throws CloneNotSupportedException{
     BugEntry o=(BugEntry)super.clone();
     if(mUserFields!=null){
       o.mUserFields=FilterStruct.deepHashClone(mUserFields);
     }
     return o;
}

/**
 * The table is created lazily on the first write, which is why every reader first checks
 * mUserFields for null.
 */
public void setUserField(UserField uf, Object o){
 if(mUserFields==null){
	mUserFields=new Hashtable();
 } 
 BugStruct.setUserField(mUserFields, uf, o);
}

/**
 * The table is created before the field lookup, so an unknown id leaves an empty table but stores
 * nothing.
 */
public void setUserField(Integer fID, Object o, int companyid){
 if(mUserFields==null){
	mUserFields=new Hashtable();
 } 
 UserField uf=ContextManager.getBugManager(companyid).getField(fID.intValue());
 if(uf==null) return;
 BugStruct.setUserField(mUserFields, uf, o);
}

/**
 * When a value exists and mPassitAdjustment is positive, the hookup receives this entry as "bs"
 * and the field as "uf". Whatever it leaves under "value" is returned; if it leaves nothing, the
 * stored value is returned unchanged.
 */
public Object getUserField(BugStruct bs, UserField uf){
 if (mUserFields==null) return null;
 Integer fieldID= new Integer(uf.mId);
 Object value=mUserFields.get(fieldID);
 if ((value!=null) && (uf.mPassitAdjustment>0)){
	 Request req=new Request();
     req.mCurrent.put("bs",this);
	 req.mCurrent.put("uf",uf);
	 HookupManager hm=HookupManager.getInstance();
	 hm.callHookup("com.other.BugEntry.getUserField",req, value);
	 Object o=req.mCurrent.get("value");
     if (o!=null){
		 return o;
	 }
 }
 return mUserFields.get(fieldID);
}

/**
 * Ids the bug manager does not know are read straight from the table and never reach the hookup.
 */
public Object getUserField(BugStruct bs, int fieldID){
 if (mUserFields==null) return null;
 UserField uf=BugManager.getInstance(bs.mContextId).getField(fieldID);
 if(uf==null) return mUserFields.get(new Integer(fieldID));
 return getUserField(bs, uf);
}

public void setTraceField(int companyID, Integer fID, String value){
 setTraceField(companyID, fID, value, true);
}

// When append is set, the new value is added below the current one.
public void setTraceField(int companyID, Integer fID, String value, boolean append){	
	// Any failure inside, such as "high" given for priority or a null fID when the switch unboxes
	// it, is caught and printed, and the field keeps its old value.
	try{
		if(append){
		  Object o=getTraceField(fID);
		  if(o instanceof String){
			 String oldvalue=o.toString();
			 // Appending joins with CRLF, and only when the old text is non-empty, so appending
			 // "b" to "a" gives "a\r\nb". Only string fields are appended; number and date
			 // fields simply take the new value.
			 if(oldvalue.length()>0) value=oldvalue+"\r\n"+value;
		  }
		}

      // Ids not listed here, such as 4 or 19, are accepted and ignored.
      switch(fID){
      case 2:
        mSubject=value;
        break;
      case 3:
        mAssignedTo=value;
        break;
      case 5:
        mStatus=value;
        break;
      case 6:
		if(value==null) mPriority=null;
		else mPriority=new Integer(value);
        break;
      case 7:
		// Date fields expect epoch milliseconds as text, so "0" gives 1970-01-01 UTC.
		if(value==null) mWhen=null;
		else mWhen=new Date(Long.parseLong(value));
        break;
      case 8:
        mWho=value;
        break;
      case 9:
        mProject=value;
        break;
      case 10:
        mArea=value;
        break;
      case 11:
        mVersion=value;
        break;
      case 12:
        mEnvironment=value;
        break;
      case 13:
		if(value==null) mRequestedDueDate=null;
		else mRequestedDueDate=new Date(Long.parseLong(value));
        break;
      case 14:
		if(value==null) mActualCompletionDate=null;
		else mActualCompletionDate=new Date(Long.parseLong(value));
        break;
      case 15:
		if(value==null) mEstimatedHours=null;
		else mEstimatedHours=new Double(value);
        break;
      case 16:
		if(value==null) mActualHours=null;
		else mActualHours=new Double(value);
        break;
      case 17:
		if(value==null) mPercentComplete=null;
		else mPercentComplete=new Double(value);
        break;
      case 18:
		if(value==null) mParent=null;
		else mParent=new Long(value);
        break;
      case 22:
        mDescription=value;
        break;
      case 23:
        mAttachments=value;
        break;
      case 25:
        mNotifyList=value;
        break;
      case 29:
        mNotes=value;
        break;
      default:
        break;
      }
     }catch(Exception e){
        e.printStackTrace();
     }
}

/**
 * Returns the stored object in its own type (Integer, Date, Double, Long or String); an unlisted
 * id prints the id to stderr and returns null.
 */
public Object getTraceField(Integer fID){
	Object ret=null;
    switch(fID){
    case 2:
      ret= mSubject;
      break;
    case 3:
       ret= mAssignedTo; 
       break;
    case 5:
       ret= mStatus; 
       break;
    case 6:
      ret= mPriority; 
      break;
    case 7:
      ret= mWhen;
      break;
    case 8:
      ret= mWho;
      break;
    case 9:
      ret= mProject;
      break;
    case 10:
      ret= mArea;
      break;
    case 11:
      ret= mVersion; 
      break;
    case 12:
      ret=mEnvironment;
      break;
    case 13:
      ret= mRequestedDueDate;
      break;
    case 14:
      ret= mActualCompletionDate; 
      break;
    case 15:
      ret= mEstimatedHours;
      break;
    case 16:
      ret= mActualHours; 
      break;
    case 17:
      ret= mPercentComplete; 
      break;
    case 18:
      ret= mParent;
      break;
    case 22:
     ret= mDescription; 
     break;
    case 23:
     ret= mAttachments; 
     break;
    case 25:
     ret= mNotifyList; 
     break;
    case 29:
     ret= mNotes; 
     break;
    default:
            System.err.println("getTraceField: "+fID);
            break;
    }
	return ret;
}

/**
 * Each non-null fixed field is written as id, length and value, with no newline after the value,
 * so subject "Crash" gives "2\n5\nCrash". The length prefix lets a reader split consecutive
 * values.
 */
public String toString(boolean nodate){
    StringBuffer ret= new StringBuffer("[\nv1.2\n");
	String tmp=new String();
	int numbuf=0;
	Class fieldclass=getClass();
	Enumeration e=MainMenu.mFieldNameTable.keys();
	while(e.hasMoreElements()){
		Integer fID=(Integer)e.nextElement();

        // With nodate set, the MainMenu.ENTEREDDATE field is left out of the output.
        if ((nodate==true)&&MainMenu.ENTEREDDATE.equals(fID)) continue;
		try{
			// Lookup by public field name; a name that matches no public field throws, prints, and
			// that entry is skipped.
			Field f=fieldclass.getField((String)MainMenu.mFieldNameTable.get(fID));
			Object o=f.get(this);
			if(o!=null){
				tmp+=(fID+"\n");
				if(o instanceof Date){
					o=new Long(((Date)o).getTime()); 
				}
				tmp+=(o.toString().length()+"\n");
				tmp+=(o.toString());
				numbuf++;
			}
			}catch(Exception exc){
				exc.printStackTrace();
			}
	}
	// The count line is written only when at least one fixed field was non-null.
	if(tmp.length()>0){
		ret.append((numbuf+"\n"));
		ret.append(tmp);
	}

	if((mUserFields!=null)&&(mUserFields.size()>0)){
		ret.append("USERFIELDS:\n");
		ret.append(mUserFields.size()+"\n");
		Enumeration uk = mUserFields.keys();
		while(uk.hasMoreElements()){
			Integer k= (Integer)uk.nextElement();
			Object v= mUserFields.get(k);
			String s="";
			// Vector values are written as "MS,key,size" followed by one element per line, without
			// length prefixes.
			if(v instanceof Vector){
				Vector vec=(Vector)v;
				ret.append("MS,"+k+","+vec.size()+"\n");
				for(int i=0; i<vec.size();i++){
					ret.append(""+vec.elementAt(i)+"\n");
				}
			}else{
				if(v instanceof Date){
					s+=""+((Date)v).getTime();
				}else{
					s+=v.toString(); 
				}
				// Other values use the same key, length, text layout as the fixed fields, with
				// dates again written as epoch milliseconds.
				ret.append(k+"\n");
				ret.append(s.length()+"\n");
				ret.append(s);
			}
		}
	}
	ret.append("]\n");
	return ret.toString();
}

public String toString(){
  return this.toString(false);   
}

/**
 * These members are public because toString reads them by name through Class.getField.
 */
public String mSubject=null;  
public Integer mPriority=null;
public String mWho;
public String mStatus;
public String mAssignedTo;
public String mProject=null;
public String mArea=null;
public String mEnvironment=null;
public Date mWhen; 
public String mDescription;
public String mVersion=null;
public String mNotifyList=null; 
public Long mParent=null;
public Date mRequestedDueDate=null;
public Date mActualCompletionDate=null;
public Double mEstimatedHours=null;
public Double mActualHours=null;
public Double mPercentComplete=null;
public String mAttachments=null;
public String mNotes=null;

/**
 * Maps an Integer field id to its value, which is a Vector for multi-value fields; stays null
 * until the first write.
 */
public Hashtable mUserFields; 

}
