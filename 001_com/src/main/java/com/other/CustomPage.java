/*
 * Stores a SUB tag built from the request's string attribute as CUSTOMHTML.
 */
package com.other;

public class CustomPage implements Action {
    public void process(Request request) {
        request.mCurrent.put("CUSTOMHTML", "<SUB "+request.getAttribute("string")+">");
    }
}
