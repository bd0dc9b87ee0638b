/*
 * Puts opening and closing HTML bold tags into request.mCurrent under STEP1 and STEP1END.
 */
package com.other;

public class Install implements Action, SecurityOverride {
	public void process (Request request) {
		request.mCurrent.put("STEP1", "<B>");
		request.mCurrent.put("STEP1END", "</B>");
	}
}
