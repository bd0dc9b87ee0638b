package com.other;

/**
 * Called with the user's confirmation answer for a pending delete.
 */
public interface DeleteConfirmationCallback {

    public void deleteConfirmationCallback(Request req, String confirm);

}
