/*
 * Declares what a report writer supplies: formatting one bug entry or a user profile (alone or
 * with a property table) into a String, testing a bug against a filter, and writing a record or a
 * single bug's record.
 */
package com.other;

import java.util.Hashtable;

public interface ReportWriter
{
    String formatEntry(Request request, BugStruct bug, BugEntry entry);

    String formatProfile(Request request, Object manager, UserProfile profile);

    String formatWithProperties(Hashtable properties, Request request, Object manager, UserProfile profile);

    boolean matchesFilter(Request request, Object manager, FilterStruct filter, BugStruct bug);

    void writeRecord(Request request, boolean writePrelude, boolean writeEntries, Object manager,
                     int emailType, String emailRecipients, UserProfile user, String emailBody,
                     WorkflowStruct workflow, StringBuffer htmlOutput, StringBuffer textOutput);

    /**
     * Like writeRecord, but takes the BugStruct directly plus three more flags, and writes into
     * the caller's two StringBuffers instead of returning text.
     */
    void writeBugRecord(Request request, BugStruct bug, boolean includeHeaders, boolean writePrelude,
                        boolean includeEntries, boolean includeAttachments, Object manager, int emailType,
                        String emailRecipients, UserProfile user, String emailBody, WorkflowStruct workflow,
                        StringBuffer htmlOutput, StringBuffer textOutput);
}
