/*
 * Serves the admin page for scheduled events. It checks the ADMIN flag, may delete an event, saves
 * an add-form submission into an EventStruct or loads an event for editing, then fills
 * req.mCurrent with the values and HTML dropdowns the page substitutes. The filter, report and
 * chart select menus are first built with defaults and later rebuilt with the event's or the
 * submitted ids under the same req.mLongTerm keys, so the last call wins. Validation errors are
 * gathered into one HTML message, and when an error message is present the form is refilled from
 * the raw request instead of the stored event. The static builders produce option values that the
 * add branch parses back.
 */
package com.other;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

  /**
   * Request action for the event admin screen; process is the entry point, and the public static
   * builders keep no state beyond the two label arrays.
   */
  public class AdminEvent extends AbstractRequestAction implements Action {

    /**
     * Labels for the repeat-every unit select; an entry's array index is the option value stored
     * in mRepeatEveryType, so "Days" is sent as 2.
     */
    public static String[] repeatEveryUnits = { "Minutes", "Hours", "Days", "Weeks", "Months" };
    /**
     * Labels for the repeat-type select; option values are the index plus 5, so "Daily" at index 2
     * is sent as 7, and reordering the array changes what stored values show.
     */
    public static String[] repeatTypeLabels = { "Hourly", "Daily Monday-Friday", "Daily", "Weekly", "Monthly" };

    public void process(Request req) {
      // Without an ADMIN entry in the long-term map nothing is read or changed; the request is
      // routed to the error page with a no-permission message.
      if (req.mLongTerm.get("ADMIN") == null ) {
        req.mCurrent.put("page", "com.other.error");
        req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
      } else {
        AdminMenu.buildBreadcrumbs(req);
        // Default menus are built first so the page has them even when no event is loaded; later
        // calls with an event's ids replace the same keys.
        populateDefaultFilterMenu(req);
        populateDefaultReportMenu(req);
        populateDefaultChartMenu(req);

        ConfigInfo configInfo = ContextManager.getConfigInfo(req);
        BugManager bugManager = ContextManager.getBugManager(req);

        String menuName = ConfigInfo.EVENTS;
        // The events menu maps each event name to itself; it is later cast to DropdownHashtable
        // for the list and sort controls, so the EVENTS config entry must hold that type.
        Hashtable menu = configInfo.getHashtable(menuName);
        EventStruct event = null;
        String action = req.getAttribute("action");
        String message = "";
        // contact may be null when the login has no profile; the date helpers receive it as is,
        // and the owner is only set when it is present.
        UserProfile contact = bugManager.getUserProfile(req.getAttribute("login"));

        // date formats are based on user prefs
        SimpleDateFormat dateFormat = ModifyBug.getDateFormatInput(contact);
        // The pattern is handed to the page so the calendar picker writes dates in the same format
        // that SubmitBug.getDate parses back.
        req.mCurrent.put("calendarDateFormat", dateFormat.toPattern());
        // Confirmation is required unless the global property disableConfirmDelete is set at all;
        // its value is not inspected.
        boolean showWarning = (ContextManager.getGlobalProperties(req).getProperty("disableConfirmDelete") == null) ? true : false;

        // A delete runs only with confirmation turned off or once the confirmed-delete parameter
        // arrives; otherwise nothing is deleted on this request.
        if (action.equals("delete") 
          && (showWarning == false || req.mCurrent.get("confirmed-delete") != null)) {
          // The key is the event name, the same string used as the menu key.
          EventStruct delEvent = bugManager.getEvent((String)req.mCurrent.get("key"));
          try {
            bugManager.deleteEvent(delEvent.mId);
          } catch (Exception e) {
            ExceptionHandler.handleException(e);
            // Clearing the action on failure keeps the add and edit branches from running, and the
            // errorMessage set here later makes the form refill from request input.
            req.mCurrent.remove("action");
            action = "";
            req.mCurrent.put("errorMessage", "<SUB sErrorSeeExceptionLog>");
          }
        }

        event = null;
        // Runs after any delete and before the add branch, using the same menu and name that
        // renderListHtml reads at the end.
        processListAction(req, menu, menuName);

        try {
          // form submitted
          if ("add".equals(action) && req.mCurrent.get("add") != null) {
            boolean exists = false;

            // The display form of the key is both the lookup name and the stored name, so
            // submitting an existing name edits that event in place; a new name gets a fresh
            // EventStruct for this context.
            String origName = ListEditor.getDisplayName(req.getAttribute("key"));
            event = bugManager.getEvent(origName);
            if (event == null) {
              event = new EventStruct(bugManager.mContextId);

            } else {
              exists = true;
            }

            if (event != null) {
              event.mEventName = origName;
              String origStartHour = "";
              String origStartMin = "";
              Date startDate = null;
              Integer startHour = null, startMinute = null;
              try {
                // A parse failure is swallowed and leaves startDate null, which is reported as an
                // invalid start date below.
                startDate = SubmitBug.getDate(req, "startDate", "<SUB sEventStartDate>", contact, message);
              } catch (Exception e) {}
              origStartHour = req.getAttribute("startHour");
              origStartMin = req.getAttribute("startMin");
              // A non-numeric hour or minute throws here and lands in the outer catch, which logs
              // it and skips the save.
              startHour = new Integer(origStartHour);
              startMinute = new Integer(origStartMin);
              // The start is the chosen day plus whole hours and minutes added one step at a time;
              // for hour 9 and minute 30 the millis grow by 9 × 3,600,000 + 30 × 60,000 =
              // 34,200,000.
              if (startDate != null) {
                long millis = startDate.getTime();
                long timeInc = 1000 * 60 * 60;
                for (int i = 0; i < startHour.intValue(); i++) {
                  millis = millis + timeInc;
                }
                timeInc = 1000 * 60;
                for (int i = 0; i < startMinute.intValue(); i++) {
                  millis = millis + timeInc;
                }
                event.mStartDate = new Date(millis);
              } else {
                // The first error opens a red DIV header; each later error only appends a line,
                // and the DIV is closed once before the message is stored.
                if (message.length() == 0) message = "<DIV style=\"color: red;\"><SUB sError>:<br>";
                message = message + "<SUB sEventInvalidStartDate><br>";
              }
              try {
                // A missing or non-numeric repeat choice falls back to radio 0.
                event.mRepeatRadio = new Integer(req.getAttribute("repeat"));
              } catch (Exception e) {
                event.mRepeatRadio = new Integer(0);
              }
              try {
                String repeatEvery = req.getAttribute("repeatEvery");
                // With repeat radio 1 the number is parsed even when blank, so an empty field
                // throws and produces the must-be-integer error; with other radios a blank field
                // clears mRepeatEvery and a bad non-blank value is ignored, keeping the previous
                // value.
                if (event.mRepeatRadio.intValue() == 1
                  || (repeatEvery != null && repeatEvery.trim().length() > 0))
                {
                  event.mRepeatEvery = new Integer(repeatEvery);
                } else {
                  event.mRepeatEvery = null;
                }
              } catch (Exception e) {
                if (event.mRepeatRadio.intValue() == 1) {
                  if (message.length() == 0) message = "<DIV style=\"color: red;\"><SUB sError>:<br>";
                  message = message + "<SUB sEventRepeatEveryMustBeInt><br>";
                }
              }
              try {
                // Unparseable unit and type values are ignored, so the event keeps the value it
                // already had, from the stored event or the constructor.
                event.mRepeatEveryType = new Integer(req.getAttribute("repeatEveryType"));
              } catch (Exception e) {}
              try {
                event.mRepeatType = new Integer(req.getAttribute("repeatType"));
              } catch (Exception e) {}
              try {
                // The end radio defaults to 0 when missing or not a number.
                event.mEndRadio = new Integer(req.getAttribute("end"));
              } catch (Exception e) {
                event.mEndRadio = new Integer(0);
              }
              try {
                // The end date is always read, but it is only required when the end radio is 1.
                event.mEndDate = SubmitBug.getDate(req, "endDate", "<SUB sEventEndDate>", contact, "");
              } catch (Exception e) {}
              if (event.mEndRadio.intValue() == 1 && event.mEndDate == null) {
                if (message.length() == 0) message = "<DIV style=\"color: red;\"><SUB sError>:<br>";
                message = message + "<SUB sEventInvalidEndDate><br>";
              }
              try {
                String endAfterReps = req.getAttribute("endAfterRepetitions");
                // With a non-zero end radio a blank count becomes null; otherwise the text is
                // parsed, so under radio 0 a blank or bad count raises the must-be-integer error,
                // while under other radios a bad non-blank count is ignored.
                if (event.mEndRadio.intValue() != 0
                  && (endAfterReps == null || endAfterReps.length() == 0))
                {
                  event.mEndAfterRepetitions = null;
                } else {
                  event.mEndAfterRepetitions = new Integer(endAfterReps);
                }
              } catch (Exception e) {
                if (event.mEndRadio.intValue() == 0) {
                  if (message.length() == 0) message = "<DIV style=\"color: red;\"><SUB sError>:<br>";
                  message = message + "<SUB sEventEndTaskMustBeInt><br>";
                }
              }
              // Each checkbox flag is true only for the exact value "on".
              if (req.getAttribute("mEmailChecked").equals("on")) {
                event.mEmailChecked = true;
              } else {
                event.mEmailChecked = false;
              }
              if (req.getAttribute("mFilterNonEmpty").equals("on")) {
                event.mFilterNonEmpty = true;
              } else {
                event.mFilterNonEmpty = false;
              }
              event.mRemindAssignedToChecked = req.getAttribute("mRemindAssignedToChecked").equals("on");
              event.mRemindCreatorChecked = req.getAttribute("mRemindCreatorChecked").equals("on");
              event.mRemindNotifyListChecked = req.getAttribute("mRemindNotifyListChecked").equals("on");
              // The notify list text is turned into stored elements for this event's context.
              event.mNotifyList = BugStruct.extractNotifyElements(req, event.mContextId, req.getAttribute("mNotifyList"), "");
              event.mSubject = req.getAttribute("subject");
              event.mMessage = req.getAttribute("message");
              try {
                // -1 is the None choice in each menu, so a missing or non-numeric selection means
                // no report, filter or chart.
                event.mReportId = Long.parseLong(req.getAttribute("event_sys_rs"));
              } catch (Exception e){
                event.mReportId = -1;
              }
              try {
                event.mFilterId = Long.parseLong(req.getAttribute("event_sys_fs"));
              } catch (Exception e){
                event.mFilterId = -1;
              }
              try {
                event.mChartId = Long.parseLong(req.getAttribute("event_sys_cs"));
              } catch (Exception e){
                event.mChartId = -1;
              }
              if (req.getAttribute("mWorkflowChecked").equals("on")) {
                event.mWorkflowChecked = true;
              } else {
                event.mWorkflowChecked = false;
              }
              // Workflow rules are read from the workflowRules criteria inputs.
              event.mWorkflowRules = FilterStruct.getCriteriaVector(req, "workflowRules");

              if (req.getAttribute("mBackupChecked").equals("on")) {
                event.mBackupChecked = true;
              } else {
                event.mBackupChecked = false;
              }
              try {
                event.mBackupRadio = new Integer(req.getAttribute("backup"));
              } catch (Exception e) {
                event.mBackupRadio = new Integer(0);
              }

              // Any collected error aborts the save: the message is stored, the action removed and
              // the request sent back through the handler chain, and the event is not stored.
              if (!message.equals("")) {
                String completeMessage = message + "</DIV>\n";
                req.mCurrent.put("errorMessage", completeMessage);
                req.mCurrent.remove("action");
                HttpHandler.getInstance().processChain(req);
                return;

              } else {
                if (contact != null) {
                  // The saving user becomes the owner, including when an existing event is edited.
                  event.mEventOwner = contact.mLoginId;
                }
                // After the event is stored its name is added to the menu and the whole EVENTS
                // hashtable is written back; putting an existing name replaces the same key, so
                // the list gets no duplicate.
                bugManager.storeEvent(event);
                menu.put(event.mEventName, event.mEventName);
                configInfo.updateHashtable(ConfigInfo.EVENTS, menu);
              }
              // Clearing the event makes the form below show defaults after a successful save
              // instead of the saved values.
              event = null;
            }

          // edit link clicked
          } else if ("edit".equals(action)) {
            event = bugManager.getEvent((String)req.mCurrent.get("key"));

            if (event != null) {
              // bring the event's schedule up to the current time
              event.catchUp(new Date());

              req.mCurrent.put("origKey", event.mEventName);
            }
          }
        } catch (Exception e) {
          ExceptionHandler.handleException(e);
        }

        req.mCurrent.put("builtin" + MainMenu.NOTIFYLIST, NewBug.getNotifyList(req, "<SUB notifyUserList>", "<SUB sColumnNotifyList>:", "", false));

        Integer repeatEveryType = null;
        Integer repeatType = null;
        // Defaults are 9:00 and the current time as start date; they are replaced only when a
        // loaded event has a start date.
        req.mCurrent.put("hourDropdown", defaultHourDropdown());
        req.mCurrent.put("minuteDropdown", defaultMinuteDropdown());
        long mills = System.currentTimeMillis();
        Date now = new Date(mills);
        Date startDate = new Date(now.getTime());
        req.mCurrent.put("mStartDate",
                         ModifyBug.fixDateInput(startDate, contact));
        if (event != null) {
          ModifyBug.getShortDateTimeFormat(contact);

          if (event.mStartDate != null) {
            req.mCurrent.put("mStartDate",
                             ModifyBug.fixDateInput(event.mStartDate, contact));
            // Hours and minutes are formatted in the user's time zone without leading zeros,
            // matching the plain integer option values; a minute that is not a multiple of 5
            // matches no option, so none is marked selected.
            SimpleDateFormat f = Util.getSimpleDateFormat("H");
            ModifyBug.setTimeZone(f, contact);
            String hours = f.format(event.mStartDate);
            f = Util.getSimpleDateFormat("m");
            ModifyBug.setTimeZone(f, contact);
            String mins = f.format(event.mStartDate);
            req.mCurrent.put("hourDropdown", buildHourDropdown(hours));
            req.mCurrent.put("minuteDropdown", buildMinuteDropdown(mins));
          }
          if (event.mEndDate != null) {
            req.mCurrent.put("mEndDate",
                             ModifyBug.fixDateInput(event.mEndDate, contact));
          }
          if (event.mEndAfterRepetitions != null) {
            req.mCurrent.put("mEndAfterRepetitions", event.mEndAfterRepetitions);
          }
          // The remaining-count note is shown only for events that end after a number of
          // repetitions.
          if (event.mEndRadio.intValue() == EventStruct.ENDAFTERREPS
            && event.mRepetitionsRemaining != null)
          {
            req.mCurrent.put("repsRemaining", "&nbsp;&nbsp;&nbsp;&nbsp; Note: " + event.mRepetitionsRemaining + " repetitions remaining.");
          }
          // Radio state is passed as keys such as end1checked or repeat0checked, built from the
          // stored integer.
          req.mCurrent.put("end" + event.mEndRadio + "checked", "checked");
          if (event.mRepeatEvery != null) {
            req.mCurrent.put("mRepeatEvery", event.mRepeatEvery);
          }
          repeatEveryType = event.mRepeatEveryType;
          repeatType = event.mRepeatType;
          req.mCurrent.put("repeat" + event.mRepeatRadio + "checked", "checked");
          if (event.mEmailChecked) {
            req.mCurrent.put("emailChecked", "checked");
          }
          if (event.mFilterNonEmpty) {
            req.mCurrent.put("filterNonEmptyChecked", "checked");
          }
          if (event.mRemindAssignedToChecked) {
            req.mCurrent.put("remindAssignedToChecked", "checked");
          }
          if (event.mRemindCreatorChecked) {
            req.mCurrent.put("remindCreatorChecked", "checked");
          }
          if (event.mRemindNotifyListChecked) {
            req.mCurrent.put("remindNotifyListChecked", "checked");
          }
          if (event.mSubject != null) {
            req.mCurrent.put("mSubject", event.mSubject);
          }
          if (event.mMessage != null) {
            req.mCurrent.put("mMessage", event.mMessage);
          }
          req.mCurrent.put("notifyUserList", BugStruct.notifyListWithTags(event.mContextId, event.mNotifyList, "\n"));
          // Rebuilds the three menus with the event's stored ids, replacing the defaults from the
          // start of process.
          populateFilterMenu(req, "" + event.mFilterId);
          populateReportMenu(req, "" + event.mReportId);
          populateChartMenu(req, "" + event.mChartId);
          if (event.mWorkflowChecked) {
            req.mCurrent.put("workflowChecked", "checked");
          }
          // The workflow select marks the event's rules; with no event, none are marked.
          DropdownHashtable workflowRuleMenu = (DropdownHashtable)configInfo.getHashtable(ConfigInfo.WORKFLOW);
          req.mCurrent.put("workflowRuleOptions", workflowRuleMenu.getDropdown("", event.mWorkflowRules, null));

          if (event.mBackupChecked) {
            req.mCurrent.put("backupChecked", "checked");
          }
          req.mCurrent.put("backup" + event.mBackupRadio + "checked", "checked");

        // defaults for workflow rule options
        } else {
          DropdownHashtable workflowRuleMenu = (DropdownHashtable)configInfo.getHashtable(ConfigInfo.WORKFLOW);
          req.mCurrent.put("workflowRuleOptions", workflowRuleMenu.getDropdown("", null, null));
        }

        if (repeatEveryType != null) {
          req.mCurrent.put("repeatEveryDropdown", buildRepeatEveryDropdown(repeatEveryType.intValue()));
        } else {
          req.mCurrent.put("repeatEveryDropdown", buildRepeatEveryDropdown(-1));
        }
        if (repeatType != null) {
          req.mCurrent.put("repeatTypeDropdown", buildRepeatTypeDropdown(repeatType.intValue()));
        } else {
          req.mCurrent.put("repeatTypeDropdown", buildRepeatTypeDropdown(-1));
        }

        // An error message, such as the one from a failed delete, switches the form to echo the
        // user's raw input, overriding any values set from an event above.
        if (req.mCurrent.get("errorMessage") != null) {
          event = null;
          String key = (String)req.mCurrent.get("key");
          if (key != null) req.mCurrent.put("origKey", key);

          String inputDate = (String)req.mCurrent.get("startDate");
          if (inputDate != null) req.mCurrent.put("mStartDate", inputDate);
          inputDate = (String)req.mCurrent.get("endDate");
          if (inputDate != null) req.mCurrent.put("mEndDate", inputDate);
          String inputInt = (String)req.mCurrent.get("repeatEvery");
          if (inputInt != null) req.mCurrent.put("mRepeatEvery", inputInt);
          inputInt = (String)req.mCurrent.get("endAfterRepetitions");
          if (inputInt != null) req.mCurrent.put("mEndAfterRepetitions", inputInt);
          if (req.getAttribute("mEmailChecked").equals("on")) {
            req.mCurrent.put("emailChecked", "checked");
          }
          if (req.getAttribute("mFilterNonEmpty").equals("on")) {
            req.mCurrent.put("filterNonEmptyChecked", "checked");
          }
          if (req.getAttribute("mRemindAssignedToChecked").equals("on")) {
            req.mCurrent.put("remindAssignedToChecked", "checked");
          }
          if (req.getAttribute("mRemindCreatorChecked").equals("on")) {
            req.mCurrent.put("remindCreatorChecked", "checked");
          }
          if (req.getAttribute("mRemindNotifyListChecked").equals("on")) {
            req.mCurrent.put("remindNotifyListChecked", "checked");
          }
          if (req.getAttribute("mBackupChecked").equals("on")) {
            req.mCurrent.put("backupChecked", "checked");
          }

          // Radio values that fail to parse fall back to option 0, mirroring the defaults used
          // when saving.
          String radioString = req.getAttribute("end");
          Integer radioInteger;
          try {
            radioInteger = new Integer(radioString);
            req.mCurrent.put("end" + radioInteger + "checked", "checked");
          } catch (Exception e) {
            req.mCurrent.put("end0checked", "checked");
          }
          radioString = req.getAttribute("repeat");
          try {
            radioInteger = new Integer(radioString);
            req.mCurrent.put("repeat" + radioInteger + "checked", "checked");
          } catch (Exception e) {
            req.mCurrent.put("repeat0checked", "checked");
          }
          radioString = req.getAttribute("backup");
          try {
            radioInteger = new Integer(radioString);
            req.mCurrent.put("backup" + radioInteger + "checked", "checked");
          } catch (Exception e) {
            req.mCurrent.put("backup0checked", "checked");
          }
          String input = (String)req.mCurrent.get("subject");
          if (input != null) req.mCurrent.put("mSubject", input);
          input = (String)req.mCurrent.get("message");
          if (input != null) req.mCurrent.put("mMessage", input);
          input = (String)req.mCurrent.get("mNotifyList");
          if (input != null) req.mCurrent.put("notifyUserList", input);
          // Hour and minute selections are matched as strings, so only values in the dropdowns'
          // own form re-select an option.
          String intString = req.getAttribute("startHour");
          req.mCurrent.put("hourDropdown", buildHourDropdown(intString));
          intString = req.getAttribute("startMin");
          req.mCurrent.put("minuteDropdown", buildMinuteDropdown(intString));
          intString = req.getAttribute("startHour");
          req.mCurrent.put("hourDropdown", buildHourDropdown(intString));
          // Menus are rebuilt from the submitted ids; an unparseable id selects None.
          populateReportMenu(req, req.getAttribute("event_sys_rs"));
          populateFilterMenu(req, req.getAttribute("event_sys_fs"));
          populateChartMenu(req, req.getAttribute("event_sys_cs"));
        }

        // list of existing events
        DropdownHashtable listEditorMenu = (DropdownHashtable)menu;
        // The existing-events list links each name back to this page with action=edit.
        String source = renderListHtml(menu, menuName, "com.other.AdminEvent&action=edit", "<SUB sEditEvent>");
        req.mCurrent.put("existing", source);
        req.mCurrent.put("menu", listEditorMenu.getDropdown(""));
        // The menu's sort order checks one of the sort radio buttons through a key such as
        // sort1checked.
        int sort = listEditorMenu.getSortOrder();
        req.mCurrent.put("sort" + sort + "checked", "checked");
        // On a hosted system the backup controls are hidden through an inline style; the property
        // is read from context 0 rather than the request's context.
        if (ContextManager.getGlobalProperties(0).get("hostedSystem") != null) {
          req.mCurrent.put("backupDisabled", "display: none;");
        }
      }
    }

    /**
     * Builds the unit select; options 0 to 4 follow repeatEveryUnits, and a selected value outside
     * that range, such as the -1 used when no event is loaded, marks none.
     */
    public static String buildRepeatEveryDropdown(int selected) {
      StringBuffer out = new StringBuffer("<select name=\"repeatEveryType\">");
      String selectedString = "";
      for (int i=0; i<repeatEveryUnits.length; i++) {
        if (i == selected) {
          selectedString = " selected";
        } else {
          selectedString = "";
        }
        out.append("<option value=" + i + selectedString + ">"
          + repeatEveryUnits[i]);
      }
      out.append("</select>");

      return out.toString();
    }

    /**
     * Builds the repeat-type select with values 5 to 9; for selected 8 the marked option reads
     * "Weekly", from index 3, and -1 marks none.
     */
    public static String buildRepeatTypeDropdown(int selected) {
      StringBuffer out = new StringBuffer("<select name=\"repeatType\">");
      String selectedString = "";
      // repeat type values start at 5
      for (int i=5; i<repeatTypeLabels.length+5; i++) {
        if (i == selected) {
          selectedString = " selected";
        } else {
          selectedString = "";
        }
        out.append("<option value=" + i + selectedString + ">"
          + repeatTypeLabels[i-5]);
      }
      out.append("</select>");

      return out.toString();
    }

    public static String defaultHourDropdown() {
      // The default start hour is 9.
      return buildHourDropdown("9");
    }

    /**
     * Builds 24 options with values 0 to 23; the selection is an exact string match, so "09" or
     * null selects nothing.
     */
    public static String buildHourDropdown(String hour) {
      StringBuffer out = new StringBuffer("<select name=\"startHour\">");
      String selectedString = "";
      for (int i=0; i<24; i++) {
        if ((""+i).equals(hour)) {
          selectedString = " selected";
        } else {
          selectedString = "";
        }
        out.append("<option value=" + i + selectedString + ">" + i);
      }
      out.append("</select>");

      return out.toString();
    }

    public static String defaultMinuteDropdown() {
      return buildMinuteDropdown("0");
    }

    /**
     * Builds minute options in steps of five, 12 in all; values are plain integers and labels
     * below 10 get a leading zero, so value 5 shows as "05", and the argument is matched against
     * the value, not the label.
     */
    public static String buildMinuteDropdown(String hour) {
      StringBuffer out = new StringBuffer("<select name=\"startMin\">");
      String selectedString = "";
      String label;
      for (int i=0; i<60; i+=5) {
        if ((""+i).equals(hour)) {
          selectedString = " selected";
        } else {
          selectedString = "";
        }
        if (i < 10) {
          label = "0";
        } else {
          label = "";
        }
        out.append("<option value=" + i + selectedString + ">" + label + i);
      }
      out.append("</select>");

      return out.toString();
    }

    /**
     * The filter option helpers share sentinel ids: -1 None, -2 All or current filter absolute, -3
     * current filter relative, -4 filter created by an owner; each marks itself selected when the
     * id matches.
     */
    private static String noneOption(long filterId) {
        if (filterId != -1L) {
            return "<option value=\"-1\">None";
        } else {
            return "<option value=\"-1\" selected>None";
        }
    }

    private static String allOption(long filterId) {
        if (filterId != -2L) {
            return "<option value=\"-2\">All";
        } else {
            return "<option value=\"-2\" selected>All";
        }
    }

    /**
     * Always marked selected, since it is only added when the selected id is -4; filterId is not
     * read.
     */
    private static String createdByFilterOption(long filterId, String name) {
        return "<option value=\"-4\" selected><SUB sFilter> created by " + name;
    }

    private static String currentAbsoluteFilterOption(long filterId) {
      if (filterId != -2L) {
        return "<option value=\"-2\"><SUB sCurrentFilter> (<SUB sAbsolute>)";
      } else {
        return "<option value=\"-2\" selected><SUB sCurrentFilter> (<SUB sAbsolute>)";
      }
    }

    private static String currentRelativeFilterOption(long filterId) {
      if (filterId != -3L) {
        return "<option value=\"-3\"><SUB sCurrentFilter> (<SUB sRelative>)";
      } else {
        return "<option value=\"-3\" selected><SUB sCurrentFilter> (<SUB sRelative>)";
      }
    }

    /**
     * The default filter menu selects None and includes the All option.
     */
    public static void populateDefaultFilterMenu(Request req) {
        addFilterSelect(req, "-1", true);
    }

    public static void populateFilterMenu(Request req, String selected) {
      addFilterSelectWithMode(req, selected, true, false);
    }

    public static void addFilterSelect(Request req, String selected,
        boolean includeAllOption) {
      addFilterSelectWithMode(req, selected, includeAllOption, false);
    }

    /**
     * Each overload ends in addFilterSelectForOwner with a null owner.
     */
    public static void addFilterSelectWithMode(Request req, String selected, 
        boolean includeAllOption, boolean includeCurrentFilters) {
      addFilterSelectForOwner(req, selected, includeAllOption, 
              includeCurrentFilters, null);
    }

    /**
     * Builds the filter select menu for the current user; when the selected
     * id is -4, a "created by" option for the given owner is shown.
     */

    public static void addFilterSelectForOwner(Request req, String selected, 
            boolean includeAllOption, boolean includeCurrentFilters, String owner) {
      // A selected value that is not numeric leaves selectedLong at -1, so None is selected.
      String login = req.getAttribute("login");
      String sel = " selected";
      String temp = "";
      String selectedString = temp;
      String allString = "All";
      long selectedLong = -1L;
      if (includeCurrentFilters) {
        allString = "<SUB sCurrentFilter> (<SUB sAbsolute>)";
      }
      try {
        selectedLong = Long.parseLong(selected);
      } catch (Exception e) {}
      BugManager bugManager = ContextManager.getBugManager(req);
      // A positive id that names no filter becomes -2, so All or the current absolute filter is
      // selected instead; selected "42" for a removed filter yields -2.
      if (selectedLong > 0 
              && bugManager.getFilter(selectedLong) == null) 
      {
        selectedLong = -2L;
      }
      Vector filters = new Vector();
      // Without a login only system filters are listed.
      if (login != null) {
        filters = bugManager.getFiltersForUser(login);
      }
      Vector sysFilters = bugManager.getSystemFilters();
      // The select is built only when at least one user or system filter exists; otherwise a
      // no-filters message takes its place.
      if ((sysFilters != null && sysFilters.size() > 0)
          || (filters != null && filters.size() > 0))
      {
        StringBuffer menu = new StringBuffer("<select name=\"event_sys_fs\">");
        // Leading options depend on mode: current-filter mode gets relative, absolute and None; a
        // -4 selection gets None plus the created-by entry; otherwise None and, when asked, All.
        if (includeCurrentFilters) {
            menu.append(currentRelativeFilterOption(selectedLong));
            menu.append(currentAbsoluteFilterOption(selectedLong));
            menu.append(noneOption(selectedLong));
        } else if (selectedLong == -4L) {
            menu.append(noneOption(selectedLong));
            menu.append(createdByFilterOption(selectedLong, owner));
        } else{
            menu.append(noneOption(selectedLong));
            if (includeAllOption) {
                menu.append(allOption(selectedLong));
            }
        }
        // User filters come first, sorted by name; system filters follow with a "* " prefix and
        // only when userHasAccess allows them.
        Enumeration filterEnum = new SortedEnumeration(filters.elements(),
           new FilterNameComparer());
        while (filterEnum.hasMoreElements()) {
          FilterStruct f = (FilterStruct)filterEnum.nextElement();
          if (f.mFilterId == selectedLong) {
            selectedString = sel;
          } else {
            selectedString = temp;
          }
          menu.append("<option value=\"" + f.mFilterId + "\"" + selectedString +">" + f.mFilterName);
        }
        Enumeration sysEnum = new SortedEnumeration(sysFilters.elements(),
           new FilterNameComparer());
        while (sysEnum.hasMoreElements()) {
          FilterStruct f = (FilterStruct)sysEnum.nextElement();
          if (f.userHasAccess(req, false)) {
            if (f.mFilterId == selectedLong) {
              selectedString = sel;
            } else {
              selectedString = temp;
            }
            menu.append("<option value=\"" + f.mFilterId + "\"" + selectedString
              + ">* " + f.mFilterName);
          }
        }
        menu.append("</select>");
        // The menu goes into req.mLongTerm under systemFilterMenu, the key each call overwrites.
        req.mLongTerm.put("systemFilterMenu", menu.toString());
      } else {
        req.mLongTerm.put("systemFilterMenu", "<SUB sEventNoSystemFilters>");
      }
    }

    public static void populateDefaultReportMenu(Request req) {
      populateReportMenu(req, "-1");
    }

    /**
     * Same layout as the filter menu but with only a None option ahead of the items: user reports,
     * then system reports marked "* ", each sorted with ReportComparator; an id that matches no
     * report is not remapped, so nothing is selected.
     */
    public static void populateReportMenu(Request req, String selected) {
      String login = req.getAttribute("login");
      String sel = " selected";
      String temp = "";
      String selectedString = temp;
      long selectedLong = -1;
      try {
        selectedLong = Long.parseLong(selected);
      } catch (Exception e) {}
      Vector reports = new Vector();
      BugManager bugManager = ContextManager.getBugManager(req);

      if (login != null) {
        reports = bugManager.getReportsForUser(login);
      }
      Vector sysReports = bugManager.getSystemReports();
      if ((sysReports != null && sysReports.size() > 0)
        || (reports != null && reports.size() > 0))
      {
        StringBuffer menu = new StringBuffer("<select name=\"event_sys_rs\">");
        if (selectedLong != -1) {
          menu.append("<option value=\"-1\">None");
        } else {
          menu.append("<option value=\"-1\" selected>None");
        }
        Enumeration reportEnum = new SortedEnumeration(reports.elements(),
           new ReportComparator());
        while (reportEnum.hasMoreElements()) {
          ReportStruct r = (ReportStruct)reportEnum.nextElement();
          if (r.mReportId == selectedLong) {
            selectedString = sel;
          } else {
            selectedString = temp;
          }
          menu.append("<option value=\"" + r.mReportId + "\"" + selectedString +">" + r.mReportName);
        }
        reportEnum = new SortedEnumeration(sysReports.elements(),
           new ReportComparator());
        while (reportEnum.hasMoreElements()) {
          ReportStruct r = (ReportStruct)reportEnum.nextElement();
          if (r.mReportId == selectedLong) {
            selectedString = sel;
          } else {
            selectedString = temp;
          }
          menu.append("<option value=\"" + r.mReportId + "\"" + selectedString + ">* " + r.mReportName);
        }
        menu.append("</select>");
        req.mLongTerm.put("systemReportMenu", menu.toString());
      } else {
        req.mLongTerm.put("systemReportMenu", "<SUB sEventNoSystemReports>");
      }
    }

    public static void populateDefaultChartMenu(Request req) {
      populateChartMenu(req, "-1");
    }

    /**
     * Chart counterpart of populateReportMenu, writing systemChartMenu; selected ids that match no
     * chart leave no option marked.
     */
    public static void populateChartMenu(Request req, String selected) {
      String login = req.getAttribute("login");
      String sel = " selected";
      String temp = "";
      String selectedString = temp;
      long selectedLong = -1;
      try {
        selectedLong = Long.parseLong(selected);
      } catch (Exception e) {}
      Vector charts = new Vector();
      BugManager bugManager = ContextManager.getBugManager(req);
      if (login != null) {
        charts = bugManager.getChartsForUser(login);
      }
      Vector sysCharts = bugManager.getSystemCharts();
      if ((sysCharts != null && sysCharts.size() > 0)
        || (charts != null && charts.size() > 0))
      {
        StringBuffer menu = new StringBuffer("<select name=\"event_sys_cs\">");
        if (selectedLong != -1) {
          menu.append("<option value=\"-1\">None");
        } else {
          menu.append("<option value=\"-1\" selected>None");
        }
        Enumeration chartEnum = new SortedEnumeration(charts.elements(),
          new ChartNameComparer());
        while (chartEnum.hasMoreElements()) {
          ChartStruct c = (ChartStruct)chartEnum.nextElement();
          if (c.mChartId == selectedLong) {
            selectedString = sel;
          } else {
            selectedString = temp;
          }
          menu.append("<option value=\"" + c.mChartId + "\"" + selectedString +">" + c.mChartName);
        }
        chartEnum = new SortedEnumeration(sysCharts.elements(),
          new ChartNameComparer());
        while (chartEnum.hasMoreElements()) {
          ChartStruct c = (ChartStruct)chartEnum.nextElement();
          if (c.mChartId == selectedLong) {
            selectedString = sel;
          } else {
            selectedString = temp;
          }
          menu.append("<option value=\"" + c.mChartId + "\"" + selectedString
            + ">* " + c.mChartName);
        }
        menu.append("</select>");
        req.mLongTerm.put("systemChartMenu", menu.toString());
      } else {
        req.mLongTerm.put("systemChartMenu", "<SUB sEventNoSystemCharts>");
      }
    }

    /**
     * Prints two fixed epoch-millisecond timestamps through Date.toString, which renders them in
     * the JVM's default time zone; args is not read.
     */
    public static void printSampleDates(String[] args) {
      Date d1 = new Date(Long.parseLong("1098125100000"));
      Date d2 = new Date(Long.parseLong("1098158400000"));
      System.out.println("d1: " + d1);
      System.out.println("d2: " + d2);
    }

  }
