/*
 * Lets anonymous visitors view attachments only when ENABLEBUGQUERY is set in the anon config. It
 * stores a one-element security filter vector under SECFILTER in mLongTerm, then runs
 * ViewAttachment on the same request, which does the actual viewing.
 */
package com.other;

import java.util.Hashtable;
import java.util.Vector;

public class AnonViewAttach implements Action, SecurityOverride {

	public AnonViewAttach() {
	    super();
	}
	public void process(Request request) {
		ConfigInfo configInfo = ContextManager.getConfigInfo(request);

		Hashtable anonProps = configInfo.getHashtable(ConfigInfo.ANON);
		if (anonProps.get("ENABLEBUGQUERY") == null) {
			request.mCurrent.put("page", "com.other.error");
			request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
			return;
		}

		// Security filter limited to the anonymous projects, or else to the current context
		Vector filterVector = new Vector();
		FilterStruct secFilter = AnonQuery.buildProjectFilter(configInfo);
		// When no anonymous project filter is configured, a filter built from the current context
		// id is used instead, so SECFILTER always holds exactly one filter.
		if (secFilter == null) {
			secFilter = new FilterStruct(ContextManager.getContextId(request));
		}

		filterVector.addElement(secFilter);
		request.mLongTerm.put("SECFILTER", filterVector);

		// call the real ViewAttachment process
		ViewAttachment viewAttachment = new ViewAttachment();
		viewAttachment.process(request);
	}

}
