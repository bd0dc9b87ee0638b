/*
 * Checks an uploaded import file for an admin before the import runs. It resets the inherited row
 * and message buffers and saves the file name and contents in long-term state. When content is
 * present, it reads the file, builds valid headers from built-in titles and custom field keys, and
 * checks them. It then reports line count, field count and errors in checkString.
 */
package selroria.fts;

import com.other.Action;
import com.other.ImportCheck;
import com.other.Request;

import java.util.Vector;

/**
 * Contains code for checking file import into FTS database.  It checks the file headers and reports
 * the line and field counts before processing import operation.
 */
public class TSAdminImportCheck extends ImportCheck implements Action {
	
	public void process(Request request) {
		if (request.mLongTerm.get("ADMIN") == null) {
    		request.mCurrent.put("page", "com.other.error");
    		request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
    		return;
		}
		// These buffers are instance fields, so they are reset on every call to keep results from
		// an earlier check out of this one.
		mRows= new Vector();
		mCheckString= new StringBuffer("");
		mErrorString= new StringBuffer("");
		
		if (request.mCurrent.get("upload")==null) {
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "Empty file ??");
			return;
		}
		
		String importContent= ImportCheck.getUploadContents(request);
		String importFileName= request.getAttribute("uploadFilename");
		
		// Both values are saved before the content check, so even empty content replaces values
		// stored by an earlier upload.
		request.mLongTerm.put("IMPORT_FILENAME", importFileName);
		request.mLongTerm.put("IMPORT_CONTENTS", importContent);
		
		if ((importContent!=null) && (importContent.length()>0)) {
			readImportFile(importContent);
			createValidHeaderList(request, ProjectList.mTitleTable.elements(), TestCaseManager.getInstance(request).getCustomFields().keys());
			checkHeaders();
			setImportInfo(request);
			
			if (mErrorString.length()>0) {
				mErrorString.insert(0,"<SUB sErrorsFollow> : <BR>\n");
				mCheckString.append(mErrorString.toString());
			}
			// Both lines are inserted at position 0, so the final order is the file name line, the
			// counts line, then the check results and errors.
			mCheckString.insert(0,"<SUB sConfirmLines>"+" ["+mLineCount+"] , "+"<SUB sConfirmFields>"+" ["+ mHeaderCount+"]<BR>\n");
			mCheckString.insert(0,"ReadImportFile --> "+importFileName+"<BR>\n");
			request.mCurrent.put("checkString", mCheckString.toString());
		} else {
			// Missing or empty content sends the user back to the import page with an error.
			request.mCurrent.put("errorMessage", "<B>Invalid File / URL </B>");
			request.mCurrent.put("page","selroria.fts.TSAdminImport");
		}
	}
	
}
