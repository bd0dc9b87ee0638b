package com.other;
import java.util.Vector;

public class FilterStruct implements Cloneable {

	/**
	 * Returns a Vector of criteria for a field. This method uses the
	 * Request.getAttributes method with the passed name. Empty values are
	 * left out.
	 */
	public static Vector getCriteriaVector(Request req, String name) {
		Vector criteria = new Vector();
		String[] criteriaArray = req.getAttributes(name);

		// A null array from getAttributes skips the loop, so the caller always gets a Vector,
		// empty when no values are present.
		for (int i = 0; criteriaArray != null && i < criteriaArray.length; i++) {
			// skip empty values
			if (criteriaArray[i].length() > 0)
				criteria.addElement(criteriaArray[i]);
		}

		return criteria;
	}

	/**
	 * This method creates a FilterStruct and populates it from the request,
	 * hiding closed statuses.
	 * 
	 * @param req
	 *            the request
	 * @return the FilterStruct
	 */
	public static FilterStruct populateFilterStruct(Request req) {
		// Hiding closed statuses is the default for callers that don't choose.
		return populateFilterStruct(req, true);
	}

	/**
	 * This method creates a FilterStruct for the request's context and
	 * populates it from the request.
	 * 
	 * @param req
	 *            the request
	 * @param hideClosedStatusForActive
	 *            whether closed statuses are hidden
	 * @return the FilterStruct
	 */
	public static FilterStruct populateFilterStruct(Request req,
			boolean hideClosedStatusForActive) {
		int contextId = ContextManager.getContextId(req);
		// The struct is built for the request's context before it is populated from the same
		// request.
		FilterStruct data = new FilterStruct(contextId, hideClosedStatusForActive);

		return populateFilterStruct(data, req);
	}
}
