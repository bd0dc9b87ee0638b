/*
 * Admin page action for default field settings that apply to every session of a context. It checks
 * for the ADMIN entry, builds breadcrumbs and loads the context's global properties. On a Submit
 * it turns each checkbox into a "1" property or removes it, mirrors the field-group flags into
 * session keys, and saves the result to the SERVER configuration. It then copies every global
 * property into the page values and adds CHECKED markers so the form shows the stored state.
 */
package com.other;

import java.util.Enumeration;
import java.util.Properties;

public class AdminDefaultField implements Action {

	public void process(Request request) {
		try {
			
			// Only requests whose long-term store holds an ADMIN entry may view or change these
			// settings; others are sent to the error page before any property is read.
			if (request.mLongTerm.get("ADMIN") == null) {
				request.mCurrent.put("page", "com.other.error");
				request.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
				return;
			}
			
			AdminMenu.buildBreadcrumbs(request);
			Properties globalProperties = ContextManager.getGlobalProperties(request);
			int ctx = ContextManager.getContextId(request);
			
			// Each checkbox is judged only by whether it is present in mCurrent, so an absent box
			// counts as unchecked: every submit rewrites all ten flags, and a form that omits a
			// box clears that setting.
			if (request.mCurrent.get("Submit") != null) {
				
				// Disabling a field group records the flag as "1" and puts a one-space value under
				// its new, modify, view, column and filter keys in all sessions of this context.
				// Re-enabling removes those keys again.
				if (request.mCurrent.get("disableVer") != null) {
					globalProperties.put("disableVer", "1");
					SessionTable.setInAllSessions("NEWBUGVERSIONFIELDS", " ", ctx);
					SessionTable.setInAllSessions("MODIFYBUGVERSIONFIELDS", " ", ctx);
					SessionTable.setInAllSessions("VIEWBUGVERSIONFIELDS", " ", ctx);
					SessionTable.setInAllSessions("COLUMNVERSIONCHECKS", " ", ctx);
					SessionTable.setInAllSessions("FILTERVERSIONFIELDS", " ", ctx);
				} else {
					globalProperties.remove("disableVer");
					SessionTable.removeInAllSessions("NEWBUGVERSIONFIELDS", ctx);
					SessionTable.removeInAllSessions("MODIFYBUGVERSIONFIELDS", ctx);
					SessionTable.removeInAllSessions("VIEWBUGVERSIONFIELDS", ctx);
					SessionTable.removeInAllSessions("COLUMNVERSIONCHECKS", ctx);
					SessionTable.removeInAllSessions("FILTERVERSIONFIELDS", ctx);
				}
				
				if (request.mCurrent.get("disableArea") != null) {
					globalProperties.put("disableArea", "1");
					SessionTable.setInAllSessions("NEWBUGAREAFIELD", " ", ctx);
					SessionTable.setInAllSessions("MODIFYBUGAREAFIELD", " ", ctx);
					SessionTable.setInAllSessions("VIEWBUGAREAFIELD", " ", ctx);
					SessionTable.setInAllSessions("COLUMNAREACHECK", " ", ctx);
					SessionTable.setInAllSessions("FILTERAREAFIELD", " ", ctx);
				} else {
					globalProperties.remove("disableArea");
					SessionTable.removeInAllSessions("NEWBUGAREAFIELD", ctx);
					SessionTable.removeInAllSessions("MODIFYBUGAREAFIELD", ctx);
					SessionTable.removeInAllSessions("VIEWBUGAREAFIELD", ctx);
					SessionTable.removeInAllSessions("COLUMNAREACHECK", ctx);
					SessionTable.removeInAllSessions("FILTERAREAFIELD", ctx);
				}
				
				if (request.mCurrent.get("disablepm") != null) {
					globalProperties.put("disablepm", "1");
					SessionTable.setInAllSessions("NEWBUGPMFIELDS", " ", ctx);
					SessionTable.setInAllSessions("MODIFYBUGPMFIELDS", " ", ctx);
					SessionTable.setInAllSessions("VIEWBUGPMFIELDS", " ", ctx);
					SessionTable.setInAllSessions("COLUMNPMCHECKS", " ", ctx);
					SessionTable.setInAllSessions("FILTERBUGPMFIELDS", " ", ctx);
				} else {
					globalProperties.remove("disablepm");
					SessionTable.removeInAllSessions("NEWBUGPMFIELDS", ctx);
					SessionTable.removeInAllSessions("MODIFYBUGPMFIELDS", ctx);
					SessionTable.removeInAllSessions("VIEWBUGPMFIELDS", ctx);
					SessionTable.removeInAllSessions("COLUMNPMCHECKS", ctx);
					SessionTable.removeInAllSessions("FILTERBUGPMFIELDS", ctx);
				}
				
				// Here the session key works the other way round: enabling the first description
				// removes VIEWBUGFIRSTDESCFIELD from sessions, and disabling it puts the one-space
				// value there.
				if (request.mCurrent.get("enableFirstDesc") != null) {
					globalProperties.put("enableFirstDesc", "1");
					SessionTable.removeInAllSessions("VIEWBUGFIRSTDESCFIELD", ctx);
				} else {
					globalProperties.remove("enableFirstDesc");
					SessionTable.setInAllSessions("VIEWBUGFIRSTDESCFIELD", " ", ctx);
				}
				
				// This flag and the later non-description flags live only in the global properties
				// and touch no session keys.
				if (request.mCurrent.get("firstNonBlankDescription") != null) {
					globalProperties.put("firstNonBlankDescription", "1");
				} else {
					globalProperties.remove("firstNonBlankDescription");
				}
				
				if (request.mCurrent.get("enableLastDesc") != null) {
					globalProperties.put("enableLastDesc", "1");
					SessionTable.removeInAllSessions("VIEWBUGLASTDESCFIELD", ctx);
				} else {
					globalProperties.remove("enableLastDesc");
					SessionTable.setInAllSessions("VIEWBUGLASTDESCFIELD", " ", ctx);
				}
				
				if (request.mCurrent.get("lastNonBlankDescription") != null) {
					globalProperties.put("lastNonBlankDescription", "1");
				} else {
					globalProperties.remove("lastNonBlankDescription");
				}
				
				if (request.mCurrent.get("enableLastDescOnlyIfClosed") != null) {
					globalProperties.put("enableLastDescOnlyIfClosed", "1");
				} else {
					globalProperties.remove("enableLastDescOnlyIfClosed");
				}
				
				if (request.mCurrent.get("commentFieldHistory") != null) {
					globalProperties.put("commentFieldHistory", "1");
				} else {
					globalProperties.remove("commentFieldHistory");
				}
				
				if (request.mCurrent.get("defaultDescAsRtf") != null) {
					globalProperties.put("defaultDescAsRtf", "1");
				} else {
					globalProperties.remove("defaultDescAsRtf");
				}
				
				// The edited properties are written into the SERVER configuration table first and
				// only then reloaded as global properties. Both steps run before the copy below,
				// so the page shows the values just saved.
				ContextManager.getConfigInfo(request).updateHashtable(ConfigInfo.SERVER, globalProperties);
				ContextManager.getInstance().setGlobalProperties();
			}
			
			// copy the properties into the page values
			Enumeration enum_ = globalProperties.propertyNames();
			// Every property, not only the flags handled here, is put into mCurrent and overwrites
			// any request value under the same key.
			while (enum_.hasMoreElements()) {
				String key = (String) enum_.nextElement();
				String value = globalProperties.getProperty(key);
				request.mCurrent.put(key, value);
			}
			
			// Each set flag gets a matching <name>Checked entry holding CHECKED so the form draws
			// the box ticked; unset flags leave no entry.
			if (globalProperties.get("disableVer") != null) {
				request.mCurrent.put("disableVerChecked", "CHECKED");
			}
			
			if (globalProperties.get("disableArea") != null) {
				request.mCurrent.put("disableAreaChecked", "CHECKED");
			}
			
			if (globalProperties.get("disablepm") != null) {
				request.mCurrent.put("disablepmChecked", "CHECKED");
			}
			
			if (globalProperties.get("enableFirstDesc") != null) {
				request.mCurrent.put("enableFirstDescChecked", "CHECKED");
			}
			
			if (globalProperties.get("firstNonBlankDescription") != null) {
				request.mCurrent.put("firstNonBlankDescriptionChecked", "CHECKED");
			}
			
			if (globalProperties.get("enableLastDesc") != null) {
				request.mCurrent.put("enableLastDescChecked", "CHECKED");
			}
			
			if (globalProperties.get("lastNonBlankDescription") != null) {
				request.mCurrent.put("lastNonBlankDescriptionChecked", "CHECKED");
			}
			
			if (globalProperties.get("enableLastDescOnlyIfClosed") != null) {
				request.mCurrent.put("enableLastDescOnlyIfClosedChecked", "CHECKED");
			}
			
			if (globalProperties.get("commentFieldHistory") != null) {
				request.mCurrent.put("commentFieldHistoryChecked", "CHECKED");
			}
			
			if (globalProperties.get("defaultDescAsRtf") != null) {
				request.mCurrent.put("defaultDescAsRtfChecked", "CHECKED");
			}
			
		} catch (Exception e){
			// Any exception is passed to ExceptionHandler and the page gets a generic editing
			// error message in place of the normal result.
			ExceptionHandler.handleException(e);
			request.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");
		}
	}
	
}
