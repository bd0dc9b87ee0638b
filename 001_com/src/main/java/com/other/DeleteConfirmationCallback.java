package com.other;

/**
 * Called by AbstractRequestAction.processListAction with the key of a list entry once
 * its delete has been confirmed and the entry removed from the list.
 */
public interface DeleteConfirmationCallback {

    public void deleteConfirmationCallback(Request req, String key);

}
