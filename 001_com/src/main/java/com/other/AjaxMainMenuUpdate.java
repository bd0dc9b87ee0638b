/*
 * Keeps one instance per context that pushes incremental main-menu changes to open browser pages
 * as JavaScript strings. Each session's long-term table holds, per context id, a
 * "mainMenuUpdateList" hashtable of ListUpdateState objects, one per page keyed by its mmRand
 * value. onBugChanged and appendToMenuUpdates walk every session and append script to those
 * states. refreshUpdates, throttled by the shared static delay fields, copies the who/what lists
 * from AjaxWhoWhatUpdate into each state. A page's poll reaches process, which calls
 * renderInstructions to hand back the pending script and then calls clearInfoHtml on the state.
 */
package com.other;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AjaxMainMenuUpdate implements Action {
    /**
     * Keyed by Integer context id and filled lazily by getInstance, so each context gets a single
     * shared instance.
     */
    private static Hashtable instances; // Map of ContextId -> MMU objects

    /**
     * Stays -1 when the no-argument constructor is used.
     */
    private int contextId; // Unique ID address of the manager the user is
                           // logged into

    public static long baseIntervalMillis; // Scheduler interval between
                                           // checking for updates

    public static long perSessionDelay;

    /**
     * Caps currentDelay in refreshUpdates, so the refresh interval never exceeds
     * baseIntervalMillis + maxDelayMillis, 9000 ms with the static defaults.
     */
    public static long maxDelayMillis;

    /**
     * Static, so it is shared by every context; it is recomputed on each refreshUpdates call and
     * published to pages as HEAVY_USE_OFFSET.
     */
    public static long currentDelay;

    /**
     * Time of the last refresh that passed the throttle in refreshUpdates; starting at 0 makes the
     * first call always refresh.
     */
    public long lastUpdateTime;

    public AjaxMainMenuUpdate() {
        contextId = -1;
        lastUpdateTime = 0L;
    }

    public AjaxMainMenuUpdate(int contextId) {
        this.contextId = contextId;
    }

    static {
        instances = new Hashtable();
        baseIntervalMillis = 1000L;
        perSessionDelay = 20L;
        maxDelayMillis = 8000L;
        currentDelay = perSessionDelay;
    }

    /**
     * Gets the instance for the given context, creating it if necessary.
     * 
     * 
     * @return the instance
     * 
     * 
     */
    public static AjaxMainMenuUpdate getInstance(int contextId) {
        // Integer keys compare by value, so any call with the same id finds the stored instance.
        Integer key = new Integer(contextId);
        AjaxMainMenuUpdate instance = (AjaxMainMenuUpdate) instances.get(key);

        if(instance == null) {
            instance = new AjaxMainMenuUpdate(contextId);
            instances.put(key, instance);
        }

        return instance;
    }

    /**
     * Sets the LiveUpdatePaused if paused.
     * 
     * 
     */
    public void setLiveUpdatePaused(boolean p) {
        // The flag lives in the context's global properties, so pausing affects every user of that
        // context; isAjaxEnabled reads it.
        Hashtable gp = ContextManager.getGlobalProperties(contextId);

        if(p) {
            gp.put("pauseLiveUpdate", "1");
        } else {
            gp.remove("pauseLiveUpdate");
        }
    }

    /**
     * Append to menu updates.
     * 
     * 
     */
    public void appendToMenuUpdates(String script) {
        // Walks every session in the SessionTable, not only the caller's, and skips sessions that
        // lack a longTermTable, a table for this context, or an update list. Script is appended,
        // so repeated calls accumulate until renderInstructions sends it.
        Integer mapKey = new Integer(contextId);
        Hashtable sessionTable = SessionTable.getInstance().mSessionTable;
        Enumeration sessionEnum = sessionTable.keys();

        while(sessionEnum.hasMoreElements()) {
            Object sessionKey = sessionEnum.nextElement();
            Hashtable sessionState = (Hashtable) sessionTable.get(sessionKey);
            Hashtable longTermTable = (Hashtable) sessionState
                    .get("longTermTable");

            if(longTermTable != null) {
                Hashtable manHash = (Hashtable) longTermTable.get(mapKey);

                if(manHash != null && manHash.get("mainMenuUpdateList") != null) {
                    Hashtable updateList = (Hashtable) manHash
                            .get("mainMenuUpdateList");
                    Enumeration updates = updateList.elements();

                    while(updates.hasMoreElements()) {
                        ListUpdateState thisState = (ListUpdateState) updates
                                .nextElement();
                        thisState.infoListHtml += script;
                        updateList.put(thisState.key, thisState);
                    }
                }
            }
        }
    }

    /**
     * Checks if is ajax enabled.
     * 
     * 
     * @return true, if is ajax enabled
     * 
     * 
     */
    public boolean isAjaxEnabled() {
        // A disableMainMenuAjax value of "1" turns ajax off outright; any other value, including
        // none, falls through to the pause check.
        Hashtable gp = ContextManager.getGlobalProperties(contextId);
        String notAjax = (String) gp.get("disableMainMenuAjax");

        if(notAjax != null && notAjax.equals("1")) {
            return false;
        } else {
            String pause = (String) gp.get("pauseLiveUpdate");

            if(pause != null && pause.equals("1")) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Adds the main menu script.
     * 
     * 
     */
    public void addMainMenuScript(Request request, int counter) {
        // Set even when ajax is off; the value is whatever the last refreshUpdates computed, 20
        // before any refresh.
        request.mCurrent.put("HEAVY_USE_OFFSET", "" + currentDelay);

        if(isAjaxEnabled()) {
            Hashtable mCurrent = request.mCurrent;

            // The <SUB REVISIONPREFIX> token is kept literally inside the script tag.
            mCurrent
                    .put(
                            "MainMenuAjax",
                            (new StringBuilder())
                                    .append(
                                            "<script type=\"text/javascript\" ")
                                    .append(
                                            "src=\"<SUB REVISIONPREFIX>com/other/AjaxMainMenu.js\"></script>")
                                    .toString());
            // A page gets an update state only when ajax is enabled.
            ListUpdateState.register(request, counter);
        }
    }

    public void process(Request request) {
        // Resolves the instance for the requesting user's context, so each poll works on that
        // context's shared state.
        getInstance(ContextManager.getBugManager(request).mContextId)
                .renderInstructions(request);
    }

    /**
     * Render instructions.
     * 
     * 
     */
    public void renderInstructions(Request request) {
        // Refreshing first means the working and info lists compared below are as current as the
        // throttle allows.
        refreshUpdates();

        ListUpdateState lus = getMenuUpdate(request);

        // No state exists for this page's mmRand, for example after updateMenuEntries dropped it
        // for being idle, so the page is told the state is unknown.
        if(lus == null) {
            request.mCurrent.put("instructions", "unknownMMUS();");
        } else {
            // Pending script comes first, then the working-list and info-list scripts, each added
            // only when that list has changed.
            String instruction = lus.infoListHtml;

            if(lus.workingListChanged()) {
                instruction += lus.workingListScript();
            }

            if(lus.infoListChanged()) {
                instruction += lus.infoListScript();
            }

            // Resetting the time on every poll keeps a polling page alive; updateMenuEntries
            // removes states whose time is more than ten minutes old.
            lus.createdTime = System.currentTimeMillis();

            request.mCurrent.put("instructions", instruction);
            lus.clearInfoHtml();
        }
    }

    /**
     * Gets the menu update.
     * 
     * 
     * @return the menu update
     * 
     * 
     */
    public ListUpdateState getMenuUpdate(Request request) {
        // mmRand identifies the page; its state is looked up in the per-context long-term table of
        // the requesting session.
        String lusKey = request.getAttribute("mmRand");
        Hashtable updateList = (Hashtable) request.mLongTerm
                .get("mainMenuUpdateList");

        if(updateList != null) {
            return (ListUpdateState) updateList.get(lusKey);
        } else {
            return null;
        }
    }

    /**
     * Refresh updates.
     * 
     * 
     */
    public void refreshUpdates() {
        SessionTable sessionTable = SessionTable.getInstance();
        Hashtable sessionStore = sessionTable.mSessionTable;

        // The delay grows with the number of sessions, up to a maximum
        currentDelay = sessionStore.size() * perSessionDelay;
        // Example: 100 sessions give 100 * 20 = 2000 ms and an interval of 3000 ms; from 400
        // sessions on, the delay stays at 8000 ms.
        if(currentDelay > maxDelayMillis) {
            currentDelay = maxDelayMillis;
        }

        long myInterval = baseIntervalMillis + currentDelay;
        long now = System.currentTimeMillis();

        // currentDelay is still updated above even when this call returns early.
        if(now - lastUpdateTime < myInterval) {
            return;
        }
        lastUpdateTime = now;

        // When the scanner is disabled, nothing is copied but lastUpdateTime has still advanced,
        // so the next attempt waits a full interval.
        AjaxWhoWhatUpdate scanner = AjaxWhoWhatUpdate.getInstance(contextId);

        if(scanner.isEnabled()) {
            scanner.expireEntries(now);

            StringBuffer whoList = new StringBuffer();
            StringBuffer whatList = new StringBuffer();

            // The lists are built once and the same two strings are assigned to every state of
            // this context in every session.
            scanner.appendLists(whoList, whatList);
            String workingList = whoList.toString();
            String infoList = whatList.toString();
            Integer mapKey = new Integer(contextId);
            Enumeration sessionEnum = sessionStore.keys();

            while(sessionEnum.hasMoreElements()) {
                Object sessionKey = sessionEnum.nextElement();
                Hashtable sessionState = (Hashtable) sessionStore
                        .get(sessionKey);
                Hashtable longTermTable = (Hashtable) sessionState
                        .get("longTermTable");

                if(longTermTable != null) {
                    Hashtable manHash = (Hashtable) longTermTable.get(mapKey);

                    if(manHash != null
                            && manHash.get("mainMenuUpdateList") != null) {
                        Hashtable updateList = (Hashtable) manHash
                                .get("mainMenuUpdateList");
                        Enumeration updates = updateList.elements();

                        while(updates.hasMoreElements()) {
                            ListUpdateState thisState = (ListUpdateState) updates
                                    .nextElement();
                            thisState.workingList = workingList;
                            thisState.infoList = infoList;
                        }
                    }
                }
            }
        }
    }

    /**
     * On bug changed.
     * 
     * 
     */
    public void onBugChanged(BugStruct bugStruct) {
        // Gated on this instance's context, while sessions are searched with the bug's own context
        // id.
        if(!isAjaxEnabled()) {
            return;
        }
        Integer mapKey = new Integer(bugStruct.mContextId);
        Hashtable sessionTable = SessionTable.getInstance().mSessionTable;
        Enumeration sessionEnum = sessionTable.keys();

        while(sessionEnum.hasMoreElements()) {
            Object sessionKey = sessionEnum.nextElement();
            Hashtable sessionState = (Hashtable) sessionTable.get(sessionKey);
            Hashtable longTermTable = (Hashtable) sessionState
                    .get("longTermTable");

            if(longTermTable != null) {
                Hashtable menuTable = (Hashtable) longTermTable.get(mapKey);

                if(menuTable != null
                        && menuTable.get("mainMenuUpdateList") != null) {
                    try {
                        updateMenuEntries(bugStruct, menuTable);
                    } catch(Exception exception) {
                        // A failure in one session is handled and the loop goes on to the
                        // remaining sessions.
                        ExceptionHandler.handleException(exception);
                    }
                }
            }
        }
    }

    /**
     * Vector.indexOf compares Long objects by value; -1 means the id is absent.
     */
    private int indexOfBugId(Vector bugIds, long bugId) {
        int index = -1;

        index = bugIds.indexOf(new Long(bugId));
        return index;
    }

    /**
     * Adds the child IDs.
     * 
     * 
     */
    public void addChildIds(Request request, BugManager manager,
            Vector addTo, Hashtable map, long bugId) {
        // Adds the bug itself first, then its visible children in the set's sort order, one level
        // deep with no recursion. Children that fail the secondary filters and have no security
        // bypass are left out and do not consume a counter value. Example: context 3, bug 10 with
        // visible children 11 and 12 gives addTo [10, 11, 12] and map C3b11 -> C3b10-CHILD1, C3b12
        // -> C3b10-CHILD2.
        addTo.addElement(new Long(bugId));

        Vector children = manager.getChildren(bugId);

        if(children != null && children.size() > 0) {
            SetDefinition setDef = MainMenu.getSetDefinition(request);
            Enumeration e = new SortedEnumeration(children.elements(),
                    setDef.mBugComparer);
            int counter = 1;

            while(e.hasMoreElements()) {
                BugStruct childBug = (BugStruct) e.nextElement();

                if(FilterStruct.bugPassesFilters(setDef.mSecFilterVector,
                        childBug)
                        || FilterStruct.checkSecurityBypass(request, childBug)) {
                    addTo.addElement(new Long(childBug.mId));
                    map.put("C" + manager.mContextId + "b" + childBug.mId,
                            "C" + manager.mContextId + "b" + bugId
                                    + "-CHILD" + counter);
                    counter++;
                }
            }
        }
    }

    /**
     * Produces JavaScript for each page state in one session's per-context table: a removal when
     * the changed bug leaves the list or is archived, otherwise a re-render inserted at its new
     * position.
     */
    private void updateMenuEntries(BugStruct bugStruct, Hashtable menuTable) {
        BugManager bugManager = BugManager.getInstance(bugStruct.mContextId);
        Hashtable updateList = (Hashtable) menuTable
                .get("mainMenuUpdateList");
        long now = System.currentTimeMillis();
        Enumeration updates = updateList.elements();

        while(updates.hasMoreElements()) {
            ListUpdateState thisState = (ListUpdateState) updates
                    .nextElement();
            long age = now - thisState.createdTime;

            // States not polled for over ten minutes (600000 ms) are removed instead of updated.
            if(age > 10 * 60 * 1000) {
                updateList.remove(thisState.key);
            } else {
                // Position of the bug in the list the page last loaded; -1 if it was not shown.
                int currentIdx = indexOfBugId(thisState.bugList,
                        bugStruct.mId);
                // A bare Request whose long-term table is this session's per-context table, so
                // filter and rendering helpers see that user's settings.
                Request fake = new Request();

                fake.mLongTerm = menuTable;
                // The bug qualifies when it passes the main filter and either there are no
                // secondary filters, a security bypass applies, or it passes them.
                boolean passes = thisState.setDefinition.mFilterStruct
                        .bugPass(bugStruct, fake, null)
                        && (thisState.setDefinition.mSecFilterVector == null
                                || FilterStruct.checkSecurityBypass(fake,
                                        bugStruct) || FilterStruct
                                .bugPassesFilters(
                                        thisState.setDefinition.mSecFilterVector,
                                        bugStruct));

                // A bug neither shown before nor qualifying now cannot change this page, so it is
                // skipped.
                if(currentIdx != -1 || passes) {
                    Vector refreshed = thisState.loadBugList(bugManager,
                            fake);
                    UserProfile userProfile = (UserProfile) menuTable
                            .get("userProfile");
                    int counter = 0;
                    Hashtable uniqueIds = new Hashtable();
                    Hashtable moves = new Hashtable();
                    int rowSpan = 1;
                    int rowsOffset = 0;

                    try {
                        if(userProfile != null
                                && userProfile.mShowChildren != null
                                && userProfile.mShowChildren
                                        .booleanValue()) {
                            // Child rows are rendered with their parent, so when the parent is
                            // listed the parent's row is the one re-rendered.
                            if(bugStruct.mParent > 0L
                                    && refreshed.contains(new Long(
                                            bugStruct.mParent))) {
                                try {
                                    bugStruct = bugManager
                                            .getBugFromBugTable(bugStruct.mParent);
                                } catch(Exception eGetBug) {
                                    ExceptionHandler.handleException(eGetBug);
                                }
                            }

                            Vector newRefList = new Vector();

                            // Rebuilds the list with child ids placed after their parents; a bug
                            // whose parent is already listed is skipped here because addChildIds
                            // adds it under that parent. uniqueIds collects the child row ids.
                            for(int i = 0; i < refreshed.size(); i++) {
                                Long bugIdObj = (Long) refreshed.elementAt(i);
                                BugStruct newBs = bugManager
                                        .getBugFromBugTable(bugIdObj
                                                .longValue());

                                if(newBs.mParent > 0L) {
                                    if(refreshed.indexOf(new Long(newBs.mParent)) < 0) {
                                        addChildIds(fake, bugManager, newRefList,
                                                uniqueIds, bugIdObj.longValue());
                                    }
                                } else {
                                    addChildIds(fake, bugManager, newRefList,
                                            uniqueIds, bugIdObj.longValue());
                                }
                            }

                            refreshed = newRefList;
                        }
                    } catch(Exception getChildException) {
                        // On failure, refreshed keeps whatever it held when the error occurred,
                        // which is the reloaded list if the rebuild never finished.
                        ExceptionHandler.handleException(getChildException);
                    }

                    // Element id of the row, e.g. "C3b42" for bug 42 in context 3.
                    String str = "C" + bugManager.mContextId + "b"
                            + bugStruct.mId;

                    // Parsed as (shown before and no longer qualifying) or archived; only these
                    // produce the highlighted removal.
                    if(currentIdx > -1 && !passes
                            || bugStruct.mArchived == 1) {
                        thisState.infoListHtml += "goRemove('" + str
                                + "');";
                        updateList.put(thisState.key, thisState);
                        thisState.loadBugList(bugManager, fake);
                    } else {
                        // The old row is removed without highlight and fresh HTML is added, so
                        // new, moved and edited bugs follow the same path.
                        thisState.infoListHtml += "goRemoveNoHighlight('"
                                + str + "');";

                        UserProfile up = (UserProfile) menuTable
                                .get("userProfile");
                        ConfigInfo configInfo = ContextManager
                                .getConfigInfo(contextId);
                        SimpleDateFormat sdf = ModifyBug
                                .getShortDateTimeFormat(up);
                        Vector columnVector = MainMenu.getColumns(configInfo,
                                fake);
                        Hashtable siHash = MainMenu.getAttr(fake);
                        Hashtable priorityHash = configInfo
                                .getHashtable(ConfigInfo.PRIORITY);
                        boolean disableTraffic = false;

                        if(MainMenu.isReadOnly(fake)) {
                            disableTraffic = true;
                        }

                        // Columns and number of rows for the current display settings
                        Vector displayColumns = ViewBug.getDisplayColumns(
                                configInfo, fake, columnVector, siHash);
                        int numRows = ViewBug.countVisibleRows(
                                displayColumns, siHash);

                        boolean disableColors = up.mDisableColorCodes;

                        // The row HTML is escaped so it can sit inside the single-quoted argument
                        // of the goAdd call built below.
                        String newHtml = ModifyBug.escapeForJavascript(MainMenu
                                .generateBugRow(counter, fake, bugStruct,
                                        numRows, displayColumns, columnVector,
                                        siHash, priorityHash, sdf, rowsOffset,
                                        false, disableTraffic, Group
                                                .memberOfReadonlyGroup(MainMenu
                                                        .getSetDefinition(fake)),
                                        "com.other.ViewBug",
                                        false,
                                        disableColors));
                        // Falls back to the parent's position when the bug itself is not in the
                        // list; if neither is found the index stays -1.
                        int prevIdx = indexOfBugId(refreshed,
                                bugStruct.mId);

                        if(prevIdx < 0) {
                            prevIdx = indexOfBugId(refreshed,
                                    bugStruct.mParent);
                        }

                        if(userProfile != null
                                && userProfile.mShowChildren != null
                                && userProfile.mShowChildren
                                        .booleanValue()) {
                            // Each child row rendered with the bug widens the row span
                            int childRows = -1;
                            int found = 0;
                            int searchFrom = 0;

                            // Counts occurrences of "<tr FITCHILD"; found is relative to the
                            // substring, hence searchFrom += found + 1. Example: two occurrences
                            // give childRows 0, then 1, then 2 when indexOf returns -1, so rowSpan
                            // becomes 3.
                            while(found >= 0) {
                                found = newHtml.substring(searchFrom)
                                        .indexOf("<tr FITCHILD");
                                searchFrom += found + 1;
                                childRows++;
                            }
                            rowSpan += childRows;
                        }

                        // When the bug's block of rowSpan rows ends the list, the row is added
                        // before the footer. Example: size 5, prevIdx 2, rowSpan 3 gives 2 == 5 -
                        // 3. Otherwise the id of the entry just past the block is passed as the
                        // anchor.
                        if(prevIdx == refreshed.size() - rowSpan) {
                            thisState.infoListHtml += "goAdd('menuFooter','"
                                    + str + "','" + newHtml + "');";
                        } else {
                            Long beforeBugId = (Long) refreshed
                                    .elementAt(prevIdx + rowSpan);
                            String afterId = "C" + bugManager.mContextId
                                    + "b" + beforeBugId;

                            // Child rows carry ids rewritten by addChildIds, so an anchor that is
                            // a child is translated, e.g. C3b11 to C3b10-CHILD1.
                            if(uniqueIds.get(afterId) != null) {
                                afterId = (String) uniqueIds.get(afterId);
                            }
                            thisState.infoListHtml += "goAdd('" + afterId + "','"
                                    + str + "','" + newHtml + "');";
                        }
                        updateList.put(thisState.key, thisState);
                    }
                }
            }
        }
    }
}
