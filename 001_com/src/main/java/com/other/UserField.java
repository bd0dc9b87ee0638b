/*
 * Holds the definition of one custom field in a tracker context: its id, type code, display flags,
 * list items, translations, related-track settings and priority ladder. decodeFldInfo fills an
 * instance from a line-based "Key: value" text block, using readFieldsBR for list items, and
 * encodeFldInfo writes the same keys back. For rendering, getCustomRows walks the context's
 * configured fields and calls getRow on each. getRow applies field control for the user, writes
 * the label cell, then hands the value cell to getCustomFieldReadOnly or
 * getCustomFieldNotReadOnly, or to the lazily loaded CustomUserField for the multipurpose type.
 * Column ids shown in selects and checkboxes are the field id plus 100. The priority ladder
 * methods keep mPriorityLadder and each bug's mPriorityLadders position map in step.
 */
package com.other;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every field is public and mutable, and many flags only matter for particular type codes, as the
 * branches of encodeFldInfo show.
 */
public class UserField
{
	/**
	 * matchesFieldType lets any field type through when the requested types contain this code as
	 * the string "1000".
	 */
	public static final int ALL_CUSTOM_FIELD_TYPE = 1000;
	public static final int NO_DEFAULT_FIELD_TYPE = 1001;
	public static final int STRING_TYPE = 1;
	public static final int LIST_TYPE = 2;
	public static final int TEXTAREA_TYPE = 3;
	public static final int NUMBER_TYPE = 4;
	public static final int DATE_TYPE = 5;
	public static final int USER_LIST_TYPE = 6;
	public static final int IDLIST_TYPE = 7;
	public static final int CHECKBOX_TYPE = 8;
	public static final int PARENTTRACK_TYPE = 9;
	public static final int CHILDTRACK_TYPE = 10;
	public static final int CUSTOM_TYPE = 11;
	public static final int PRIORITY_LADDER = 12;
	public static final int PARENTTRACKFIELDLINK_TYPE = 13;

	/**
	 * Indexed by type code, so the order must follow the constants 1 to 13; index 0 is empty
	 * because no type uses code 0.
	 */
	public static final String TYPES[] = {"", "String", "List", "TextArea", "Number", "Date", "User List", "ID List", "Checkbox", "Parent Track", "Child Track", "Multipurpose", "Priority Ladder", "Parent Track Field Link"};


	/**
	 * Holds Long bug ids in ladder order; the bug at index i has priority i + 1, as
	 * getPriorityFromLadder and updateBugsInPriorityLadder compute it.
	 */
	public Vector mPriorityLadder = null;	// Only applicable for Priority Ladder User Fields 

	public int mId = -1;
	public int mContextId = -1;
	public String mName;
	public int mType;
	public boolean mHistory = false;
	public boolean mCommentField = false;			// Only meaningful if History is true
	public boolean mCommentFieldHistory = false;	// Only meaningful if History is true
	public boolean mHistoryOnly = false;			// Only meaningful if History is true
	public boolean mCumulative = false;
	public boolean mNotifySelectedUser = false;
	public boolean mRightAlign = false;
	public boolean mCentreAlign = false;
	/**
	 * Passed to ModifyBug.fixDecimalPlaces when a number is shown or edited without currency
	 * formatting.
	 */
	public int mDecimalPlaces = 1;
	/**
	 * encodeFldInfo writes this only when it is greater than zero, so otherwise decoding leaves
	 * the default of 0.
	 */
	public int mPassitAdjustment = 0;
	public boolean mDefaultAsRtf = false;
	public boolean mCurrency = false;
	public boolean mFormatPhone = false;
	public boolean mAlphabetical = false;
	public boolean mMultiSelect = false;
	public boolean mAddBlank = false;
	public boolean mAddHint = false;
	public String mHint = null;
	public boolean mUniqueValue = false;
	public boolean mFullLine = false;
	public boolean mFullRow = false;

	/**
	 * For user-list fields, decodeFldInfo replaces this with the context config's shared user tags
	 * table, so any list items read for them are dropped.
	 */
	public Hashtable mList = null;		//only for USER_LIST_TYPE or LIST_TYPE

	public boolean mTranslated = false;
	/**
	 * The key "NameTranslations" maps to a table of language to field name; every other key is a
	 * language mapped to a DropdownHashtable whose load order lines up position by position with
	 * mList.
	 */
	public Hashtable mTranslations = null;
	public String mCustomClass = null;
	public String mCustomClassFormula = null;
	/**
	 * Created on first use by getCustomUserField and reused by all the custom* delegates.
	 */
	private CustomUserField customUserField = null;
	
	/**
	 * For parent and child track fields this is the other track's context id; for a parent-track
	 * field link, getParentTrackFieldValue instead treats it as a column id and subtracts 100 to
	 * find a parent-track field in this context.
	 */
	public int mOtherTrack = -1;
	/**
	 * Column id strings; ids up to 100 name built-in bug fields, higher ids are custom fields with
	 * 100 added.
	 */
	public Vector mOtherTrackFields = null;
	/**
	 * Template in which each "#<columnId>" is replaced by that column's display value in
	 * getParentTrackColumnValue.
	 */
	public String mOtherTrackFormat = null;
	public Hashtable mOtherTrackAttributes = null;

	/**
	 * Translation support is switched on for every new field when the global properties of context
	 * 0 hold "enableTranslations", before any decoded "Translated:" line can override it.
	 */
	public UserField(int context)
	{
		mContextId = context;
		if(ContextManager.getGlobalProperties(0).get("enableTranslations") != null)
		{
			mTranslated = true;
			mTranslations = new Hashtable();
		}
	}

	public void decodeFldInfo(BufferedReader br) throws IOException
	{
		String line = br.readLine();
		// A block whose first line does not start with "Id: " is read positionally: id, name, type
		// and two boolean lines, then list items until the end of the stream.
		if(line == null || !line.startsWith("Id: "))
		{
			mId = Integer.parseInt(line);
			mName = br.readLine();
			mType = Integer.parseInt(br.readLine());
			mHistory = Boolean.valueOf(br.readLine()).booleanValue();
			mHistory = Boolean.valueOf(br.readLine()).booleanValue();
			mList = new DropdownHashtable();
			readFieldsBR(br, mList);
		}
		else
		{
			// Keyed form: the id follows the 4-character "Id: " prefix, and the loop then reads
			// keys in any order until the stream ends; blank lines are skipped.
			mId = Integer.parseInt(line.substring(4));
			while(true)
			{
				line = br.readLine();
				if(line == null)
					break;
				if(line.trim().length() == 0)
					continue;
				// FormatPhone sits outside the else-if chain and sets the flag to true whatever
				// value follows it.
				if(line.startsWith("FormatPhone: "))
					mFormatPhone = true;
				if(line.startsWith("Name: "))
					mName = line.substring(6);
				else
				if(line.startsWith("Type: "))
					mType = Integer.parseInt(line.substring(6));
				else
				if(line.startsWith("History: "))
					mHistory = Boolean.valueOf(line.substring(9)).booleanValue();
				else
				if(line.startsWith("Cumulative: "))
					mCumulative = new Boolean(line.substring(12)).booleanValue();
				else
				if(line.startsWith("Currency: "))
					mCurrency = new Boolean(line.substring(10)).booleanValue();
				else
				if(line.startsWith("MultiSelect: "))
					mMultiSelect = new Boolean(line.substring(13)).booleanValue();
				else
				if(line.startsWith("AddBlank: "))
					mAddBlank = new Boolean(line.substring(10)).booleanValue();
				else
				if(line.startsWith("AddHint: "))
					mAddHint = new Boolean(line.substring(9)).booleanValue();
				else
				if(line.startsWith("Hint: "))
					mHint = line.substring(6);
				else
				if(line.startsWith("RightAlign: "))
					mRightAlign = new Boolean(line.substring(12)).booleanValue();
				else
				if(line.startsWith("CentreAlign: "))
					mCentreAlign = new Boolean(line.substring(13)).booleanValue();
				else
				if(line.startsWith("CommentFieldHistory: "))
					mCommentFieldHistory = new Boolean(line.substring(21)).booleanValue();
				else
				if(line.startsWith("NotifySelectedUser: "))
					mNotifySelectedUser = new Boolean(line.substring(20)).booleanValue();
				else
				if(line.startsWith("CommentField: "))
					mCommentField = new Boolean(line.substring(14)).booleanValue();
				else
				if(line.startsWith("HistoryOnly: "))
					mHistoryOnly = new Boolean(line.substring(13)).booleanValue();
				else
				if(line.startsWith("DecimalPlaces: "))
					mDecimalPlaces = Integer.parseInt(line.substring(15));
				else
				if(line.startsWith("PassitAdjustment: "))
					mPassitAdjustment = Integer.parseInt(line.substring(18));
				else
				if(line.startsWith("DefaultAsRtf: "))
					mDefaultAsRtf = new Boolean(line.substring(14)).booleanValue();
				else
				if (line.startsWith("ListItems: "))
				{
					// A count that cannot be parsed leaves -1, which makes readFieldsBR read every
					// remaining line as a list item.
					int numItems = -1;
					try
					{
						numItems = Integer.parseInt(line.substring(11));
					}
					catch(Exception ignore) {}
					mList = new DropdownHashtable();
					UserField.readFieldsBR(br, mList, numItems);
					// Drops any DefaultAsRtf line that was taken as a list item, which can happen
					// when no valid count bounds the list and the reader runs into later keyed
					// lines.
					mList.remove("DefaultAsRtf: false");
					mList.remove("DefaultAsRtf: true");

					// With no count the list has used up the rest of the stream, so nothing is
					// left to parse; with "ListItems: 3" exactly three item lines are consumed and
					// parsing continues.
					if (numItems < 0)
					{
						break;
					}
				}
				else if (line.startsWith("OtherTrack: "))
					mOtherTrack = Integer.parseInt(line.substring(12));
				else if (line.startsWith("OtherTrackFields: "))
				{
					// Column ids are whitespace separated, for example "OtherTrackFields: 1 105 3"
					// yields "1", "105" and "3".
					StringTokenizer st = new StringTokenizer(line.substring(18));
					mOtherTrackFields = new Vector();
					while(st.hasMoreElements())
					{
						String fld = st.nextToken();
						mOtherTrackFields.addElement(fld);
					}
				}
				else if (line.startsWith("OtherTrackFormat: "))
					mOtherTrackFormat = line.substring(18);
				else if (line.startsWith("OtherTrackAttributes: "))
					mOtherTrackAttributes = Util.string2hash(line.substring(22));
				else if (line.startsWith("PriorityLadder: "))
				{
					// Tokens that do not parse as a Long are skipped, so the ladder holds only
					// numeric bug ids in text order.
					mPriorityLadder = new Vector();
					StringTokenizer st = new StringTokenizer(line.substring(16), " ");
					while(st.hasMoreTokens())
					{
						String tok = st.nextToken();
						try
						{
							Long l = new Long(tok);
							mPriorityLadder.addElement(l);
						}
						catch(Exception ignore) {}
					}
				}
				else if (line.startsWith("Alphabetical: "))
					mAlphabetical = new Boolean(line.substring(14)).booleanValue();
				else if (line.startsWith("Translated: "))
				{
					// Resets mTranslations, so the Name Translations and List Translation sections
					// must come after this line; encodeFldInfo writes them in that order.
					mTranslated = new Boolean(line.substring(12)).booleanValue();
					mTranslations = new Hashtable();
				}
				else if (line.startsWith("Name Translations: "))
				{
					// The count after the key tells ConfigInfo.decodeCfgInfo how many following
					// lines make up the name table.
					int size = Integer.parseInt(line.substring(19).trim());
					Hashtable translationsTable = new Hashtable();
					ConfigInfo.decodeCfgInfo(br, translationsTable, false, size);
					mTranslations.put("NameTranslations", translationsTable);
				}
				else if (line.startsWith("List Translation: "))
				{
					// Header format is "<count>::<language>"; for example "List Translation:
					// 3::fr" reads the next three lines into the list stored under "fr".
					String tmps[] = line.substring(18).split("::");
					int size = Integer.parseInt(tmps[0].trim());
					String language = tmps[1].trim();
					DropdownHashtable translationsList = new DropdownHashtable();
					UserField.readFieldsBR(br, translationsList, size);
					mTranslations.put(language, translationsList);
				}
				else if (line.startsWith("Custom Class: "))
					mCustomClass = line.substring(14);
				else if (line.startsWith("Custom Class Formula: "))
					mCustomClassFormula = line.substring(22);
				else
				if(line.startsWith("UniqueValue: "))
					mUniqueValue = new Boolean(line.substring(13)).booleanValue();
				else
				if(line.startsWith("FullLine: "))
					mFullLine = new Boolean(line.substring(10)).booleanValue();
				else
				if(line.startsWith("FullRow: "))
				{
					// For a text area FullRow always turns mFullLine on; for other types its value
					// sets mFullLine.
					if (mType == 3) // i.e. Text Area
						mFullLine = true;
					else
						mFullLine = new Boolean(line.substring(9)).booleanValue();
				}
			}
			// Applied after every line is read, so the relative order of Alphabetical and
			// ListItems in the text does not matter.
			if (mAlphabetical)
				((DropdownHashtable)mList).setSortOrder(DropdownHashtable.KEY);
			// Type 6 is USER_LIST_TYPE; these fields share the config's user tag table instead of
			// holding their own items.
			if (mType == 6)		//USER_LIST_TYPE
				mList = ContextManager.getConfigInfo(mContextId).mUserTagsDropdownHashtable;
			// Right alignment wins when both flags are set, which matches encodeFldInfo omitting
			// CentreAlign in that case.
			if (mRightAlign && mCentreAlign)
				mCentreAlign = false;
		}
	}
	
	/**
	 * Writes CRLF-terminated "Key: value" lines that decodeFldInfo reads back; type-specific
	 * sections are written only for the matching type code.
	 */
	public String encodeFldInfo() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Id: " + mId + "\r\n");
		sb.append("Name: " + mName + "\r\n");
		sb.append("Type: " + mType + "\r\n");
		sb.append("History: " + mHistory + "\r\n");
		// CommentField and HistoryOnly are written only when history is on and the flag is true;
		// otherwise decoding keeps their false defaults.
		if( mHistory )
		{
			if( mCommentField )
				sb.append("CommentField: " + mCommentField + "\r\n");
			if( mHistoryOnly )
				sb.append("HistoryOnly: " + mHistoryOnly + "\r\n");
		}
		sb.append("FullLine: " + mFullLine + "\r\n");
		sb.append("AddHint: " + mAddHint + "\r\n");
		if (mHint != null && mHint.length() > 0)
			sb.append("Hint: " + mHint + "\r\n");
		if( mUniqueValue )
			sb.append("UniqueValue: " + mUniqueValue + "\r\n");
		sb.append("RightAlign: " + mRightAlign + "\r\n");
		// Omitted when right alignment is also set, mirroring the rule applied at the end of
		// decodeFldInfo.
		if( mCentreAlign && !mRightAlign)
			sb.append("CentreAlign: " + mCentreAlign + "\r\n");
		sb.append("CommentFieldHistory: " + mCommentFieldHistory + "\r\n");
		// Cumulative, decimal places and currency are stored only for number fields, although
		// custom fields also write Currency below.
		if( mType == NUMBER_TYPE )
		{
			sb.append("Cumulative: " + mCumulative + "\r\n");
			sb.append("DecimalPlaces: " + mDecimalPlaces + "\r\n");
			sb.append("Currency: " + mCurrency + "\r\n");
		}
		if( mType == USER_LIST_TYPE )
		{
			sb.append("NotifySelectedUser: " + mNotifySelectedUser + "\r\n");
			sb.append("AddBlank: " + mAddBlank + "\r\n");
			sb.append("MultiSelect: " + mMultiSelect + "\r\n");
		}
		if( mType == LIST_TYPE )
		{
			sb.append("Alphabetical: " + mAlphabetical + "\r\n");
			sb.append("MultiSelect: " + mMultiSelect + "\r\n");
			sb.append("AddBlank: " + mAddBlank + "\r\n");
			// The item count goes before the items so decodeFldInfo reads exactly that many lines
			// back through readFieldsBR.
			sb.append("ListItems: " + mList.size() + "\r\n");
			sb.append(ConfigInfo.getHashBuffer(mList, ","));
		}
		if (mType == PARENTTRACK_TYPE || mType == CHILDTRACK_TYPE
			|| mType == PARENTTRACKFIELDLINK_TYPE)
		{
			sb.append("OtherTrack: " + mOtherTrack + "\r\n");
			if (mOtherTrackFields != null)
			{
				sb.append("OtherTrackFields: ");
				for(int i = 0; i < mOtherTrackFields.size(); i++)
				{
					if (i > 0)
						sb.append(" ");
					sb.append(mOtherTrackFields.elementAt(i));
				}
				sb.append("\r\n");
			}
			if (mOtherTrackFormat != null)
				sb.append("OtherTrackFormat: " + mOtherTrackFormat + "\r\n");
			if(mOtherTrackAttributes != null && mOtherTrackAttributes.size() > 0)
			{
				// Each pair is written as " key=value", so the text after the 22-character
				// "OtherTrackAttributes: " prefix starts at the first key when decoded.
				sb.append("OtherTrackAttributes:");
				for (Enumeration e = mOtherTrackAttributes.keys(); e.hasMoreElements();)
				{
					String attribute = (String) e.nextElement();
					String value = (String) mOtherTrackAttributes.get(attribute);
					sb.append(" " + attribute + "=" + value);
				}
				sb.append("\r\n");
			}
		}
		if (mType == CUSTOM_TYPE)
		{
			sb.append("Currency: " + mCurrency + "\r\n");
			if (mCustomClass != null && mCustomClass.length() > 0)
				sb.append("Custom Class: " + mCustomClass + "\r\n");
			if (mCustomClassFormula != null && mCustomClassFormula.length() > 0)
				sb.append("Custom Class Formula: " + mCustomClassFormula + "\r\n");
		}
		if (mType == PRIORITY_LADDER && mPriorityLadder != null)
		{
			// Written as "PriorityLadder:" plus " <id>" per entry; decodeFldInfo starts reading at
			// character 16, just after the first space.
			sb.append("PriorityLadder:");
			for(int i = 0; i < mPriorityLadder.size(); i++)
				sb.append(" " + mPriorityLadder.elementAt(i));
			sb.append("\r\n");
		}
		
		if ( mPassitAdjustment > 0 )
		{
			sb.append("PassitAdjustment: " + mPassitAdjustment + "\r\n");
		}
		sb.append("DefaultAsRtf: " + mDefaultAsRtf + "\r\n");

		// Translation data comes last, after the Translated line that decodeFldInfo needs to see
		// before it stores any translation tables.
		if (mTranslated)
		{
			sb.append("Translated: " + mTranslated + "\r\n");
			if (mTranslations != null)
			{
				for (Enumeration languages = mTranslations.keys(); languages.hasMoreElements();)
				{
					String language = (String) languages.nextElement();
					// The name table is written as "Name Translations: <n>"; every other key is a
					// language and becomes "List Translation: <n>::<language>". Empty tables are
					// skipped, so they are not recreated on decode.
					if(language.equals("NameTranslations"))
					{
						Hashtable translationsTable = (Hashtable) mTranslations.get(language);
						if(translationsTable.size() > 0)
						{
							sb.append("Name Translations: " + translationsTable.size() + "\r\n");
							sb.append(ConfigInfo.getHashBuffer(translationsTable, ","));
						}
						continue;
					}
					Hashtable translationsTable = (DropdownHashtable) mTranslations.get(language);
					if(translationsTable.size() > 0)
					{
						sb.append("List Translation: " + translationsTable.size() + "::" + language + "\r\n");
						sb.append(ConfigInfo.getHashBuffer(translationsTable, ","));
					}
				}
			}
		}

		return sb.toString();
	}

	
	// This method returns the translated name of this user field. If the supplied request is
	//  missing a user profile, or the user is "lang" rather than a real user, or the field is not
	//  translated, then the normal mName is returned.
	public static String getNameTranslation(Request request, UserField theUserField)
	{
		return getNameTranslation((UserProfile) request.mLongTerm.get("userProfile"), theUserField);
	}
	/**
	 * Returns mName when the field has no name table even if userProfile is null; when a table
	 * exists, a null profile or the language "lang" also gives mName. Example: language "de" with
	 * no "de" entry returns mName.
	 */
	public static String getNameTranslation(UserProfile userProfile, UserField theUserField)
	{
		String result = theUserField.mName;
		if ((theUserField.mTranslated) && (theUserField.mTranslations != null))
		{
			Hashtable translations = (Hashtable) theUserField.mTranslations.get("NameTranslations");
			if (translations != null)
			{
				if (userProfile == null)
					return result;

				String userLanguage = userProfile.mLanguage;
	
				if (!"lang".equals(userLanguage))
				{
					result = (String) translations.get(userLanguage);
					if ((result == null) || (result.length() <= 0))
						result = theUserField.mName;
				}
			}
		}
		return result;
	}
	
	/**
	 * Translates by position rather than by key: finds the value's index in mList's load order and
	 * returns the entry at the same index in the user's language list. Example: load order [Low,
	 * Medium, High] and French list [Bas, Moyen, Haut] turn "Medium" into "Moyen". Values not
	 * found, or beyond the translated list, come back unchanged. The request must hold a
	 * userProfile whenever the field is translated.
	 */
	public static String getValueTranslation(Request request, UserField userField, String value)
	{
		String result = value;
		if ((userField.mTranslated) && (userField.mTranslations != null))
		{
			Hashtable translations = userField.mTranslations;
			
			UserProfile userProfile = (UserProfile) request.mLongTerm.get("userProfile");
			String userLanguage = userProfile.mLanguage;
			DropdownHashtable translationsForLanguage = (DropdownHashtable) userField.mTranslations.get(userLanguage);
			if (translationsForLanguage != null)
			{
				int index = ((DropdownHashtable) userField.mList).getLoadOrder().indexOf(value);
				if ((index >= 0) && (index < translationsForLanguage.size()))
					result = (String) translationsForLanguage.getLoadOrder().elementAt(index);
			}
		}
		return result;
	}

	/**
	 * Builds one HTML checkbox per configured field that the user may see. The name is prefix +
	 * "Check" + column id, and with check set it becomes prefix + "CheckH" + column id. Example:
	 * prefix "Row", field id 5, check false gives "(Row)" followed by an input named
	 * "RowCheck105".
	 */
	public static String getColumnCheckboxes(Request request, Vector columns, String prefix, boolean check)
	{
		ConfigInfo config = ContextManager.getConfigInfo(request);
		BugManager bugManager = ContextManager.getBugManager(request);
		Hashtable fieldsHash = config.getHashtable(ConfigInfo.FIELDS);   // this is a list of field ids.
		Hashtable controlHash = config.getHashtable(ConfigInfo.FIELDCONTROL);
		Hashtable fieldTable = bugManager.getFieldTable();
		Vector userGroups = (Vector) request.mLongTerm.get("group");
		Vector groups = ContextManager.getBugManager(request).getGroups(userGroups);
		StringBuffer buffer = new StringBuffer("");
		String prefixBase = "Check";
		String prefixC = "";
		// Historical checkboxes use the "CheckH" name and look up columns as "H" plus the id, for
		// example "H105".
		if (check == true)
		{
			prefixBase = "CheckH";
			prefixC = "H";
		}

		for (Enumeration e = fieldsHash.elements(); e.hasMoreElements();)
		{
			String fieldIdStr = (String) e.nextElement();
			// Column ids are the field id plus 100. A field id listed in FIELDS but absent from
			// the field table is skipped.
			UserField field = (UserField) fieldTable.get(fieldIdStr);
			if (field == null)
				continue;

			boolean displayThisField = true;
			// When check is true, fields without history are left out, since only they have
			// historical values.
			if(check == true && (check != true || field.mHistory == false))
				displayThisField = false;

			if (displayThisField == true)
			{
				// Field control is looked up by column id (field id + 100); a hidden state drops
				// the checkbox.
				String ctrlVal = NewBug.controlVal(request, field.mId + 100, groups, controlHash, null, false);
				if (AdminFieldControl.STATE_HIDDEN.equals(ctrlVal))
					displayThisField = false;
			}

			if (displayThisField == true)
			{
				if( prefix.startsWith("Row"))
					buffer.append("(Row)");
				buffer.append("<input type=\"checkbox\" name=\""+prefix+prefixBase+(field.mId + 100)+"\" ");
				// Fields not already in columns get a "<SUB prefix+id checked>" placeholder
				// instead, which later substitution can turn into "checked".
				if(columns != null && columns.contains(prefixC + (field.mId + 100)))
					buffer.append("checked");
				else
					buffer.append(" <SUB " + prefix+(field.mId + 100)+"checked> ");
				buffer.append(">"+getNameTranslation(request, field)+"<br>\n");
			}
		}
		return buffer.toString();

	}

	
	// For use with a bit complicated drop down selects
	public static String getColumnsForSelect(Request request, int selectedColId)
	{
		return getColumnsForSelect(request, selectedColId, new Vector());
	}

	/**
	 * Wraps the single selected column id as a string, matching the string comparison used in
	 * getColumnsForSelectList.
	 */
	public static String getColumnsForSelect(Request request, int selectedColId, Vector excludedCols)
	{
		Vector selectedIds = new Vector();
		selectedIds.addElement("" + selectedColId);
		return getColumnsForSelect(request, selectedIds, excludedCols, false);
	}

	public static String getColumnsForSelect(Request request, Vector selectedColIds, Vector excludeCols, boolean historical)
	{
		return UserField.getColumnsForSelect(request, selectedColIds, excludeCols, historical, null);
	}
	
	/**
	 * Options are ordered by label through CaseInsensitiveComparer; each entry is written as the
	 * option tag followed by its label.
	 */
	public static String getColumnsForSelect(Request request, Vector selectedColIds, Vector excludeCols, boolean historical, Vector types)
	{
		StringBuffer buf = new StringBuffer("");
		
		Hashtable list = getColumnsForSelectList(request, selectedColIds, excludeCols, historical, types);
		
		for (Enumeration keys = new SortedEnumeration(list.keys(), new CaseInsensitiveComparer()); keys.hasMoreElements();)
		{
			String key = (String) keys.nextElement();
			buf.append(list.get(key) + key);
		}
		
		return buf.toString();
	}
	
	/**
	 * Returns a table from translated label to the opening option tag. Two fields with the same
	 * label end up as one entry, because the later put replaces the earlier one. Example: field id
	 * 7 gives the value "107" and, when historical is set, a second entry "<label>[Historical]"
	 * with the value "H107".
	 */
	public static Hashtable getColumnsForSelectList(Request request, Vector selectedColIds, Vector excludeCols, boolean historical, Vector types)
	{
		Hashtable selectHash = new Hashtable();
		
		ConfigInfo config = ContextManager.getConfigInfo(request);
		BugManager bugManager = ContextManager.getBugManager(request);
		Hashtable fieldsHash = config.getHashtable(ConfigInfo.FIELDS);   // this is a list of field ids.
		Hashtable fieldTable = bugManager.getFieldTable();
		Hashtable controlHash = config.getHashtable(ConfigInfo.FIELDCONTROL);
		Vector userGroups = (Vector) request.mLongTerm.get("group");
		Vector groups = ContextManager.getBugManager(request).getGroups(userGroups);

		String selectAtt = "";

		// excludeCols is compared against Integer column ids, while selectedColIds is compared
		// against strings.
		if (excludeCols == null)
			excludeCols = new Vector();

		for (Enumeration e = fieldsHash.elements(); e.hasMoreElements();)
		{
			String fieldIdStr = (String) e.nextElement();
			UserField field = (UserField) fieldTable.get(fieldIdStr);
			if (field != null && matchesFieldType(types, field))
			{
				String ctrlVal = NewBug.controlVal(request, field.mId + 100, groups, controlHash, null, false);

				// A column is listed only when field control does not hide it and it is not among
				// the excluded Integer ids.
				if ((!AdminFieldControl.STATE_HIDDEN.equals(ctrlVal)) && (!excludeCols.contains(new Integer(field.mId + 100))))
				{
					String selAtt = "";
					String valStr = "" + (field.mId + 100);
					if (selectedColIds.contains(valStr))
						selAtt = "selected";
					String label = getNameTranslation(request, field);
					String optstr = "<option value=\"" + valStr + "\" " + selAtt + ">";
					selectHash.put(label, optstr);
					// Historical entries take their own selected state, checked against "H" +
					// column id.
					if (historical)
					{
						String selAttH = "";
						if (selectedColIds != null && selectedColIds.contains("H" + valStr))
							selAttH = "selected";
						String hlabel = label + "[Historical]";
						String hoptstr = "<option value=\"H" + valStr + "\" " + selAttH + ">";
						selectHash.put(hlabel, hoptstr);
					}
				}
			}
		}
		
		return selectHash;
	}
	
	/**
	 * Type codes are given as strings, such as "4" for numbers; only string, number, date and list
	 * fields can be matched by type, while a null or empty vector or the code "1000" admits every
	 * field.
	 */
	public static boolean matchesFieldType(Vector types, UserField field)
	{
		if(types == null || types.isEmpty())
		{
			return true;
		}
		if(types.contains(Integer.toString(UserField.STRING_TYPE)) && field.mType == UserField.STRING_TYPE)
		{
			return true;
		}
		if(types.contains(Integer.toString(UserField.NUMBER_TYPE)) && field.mType == UserField.NUMBER_TYPE)
		{
			return true;
		}
		if(types.contains(Integer.toString(UserField.DATE_TYPE)) && field.mType == UserField.DATE_TYPE)
		{
			return true;
		}
		if(types.contains(Integer.toString(UserField.LIST_TYPE)) && field.mType == UserField.LIST_TYPE)
		{
			return true;
		}
		if(types.contains(Integer.toString(UserField.ALL_CUSTOM_FIELD_TYPE)))
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * Renders the HTML rows of the context's custom fields. Read-only rendering (check) skips
	 * history-only fields and comment fields without comment history. Bulk editing skips
	 * unique-value and priority ladder fields.
	 */
	public static String getCustomRows(boolean fromEmail, Request request, BugStruct bugStruct, boolean check, boolean filter, boolean bulk, boolean isInline, UserProfile userProfile, boolean listFieldOnly, WorkflowStruct ws)
	{
		ConfigInfo config = ContextManager.getConfigInfo(request);
		BugManager bugManager = ContextManager.getBugManager(request);
		Hashtable fieldsHash = config.getHashtable(ConfigInfo.FIELDS);   // this is a list of field ids.
		Hashtable fieldTable = bugManager.getFieldTable();
		StringBuffer buf = new StringBuffer("");
		// A one-element array so that each getRow call can advance the shared count of half-width
		// cells already placed in the two-column layout.
		int[] counter = new int[1];
		counter[0] = 0;	 
		 
		if ((fieldsHash != null) && (fieldTable != null))
		{
			// Unlike the other loops over FIELDS, this one looks fields up by the table's keys;
			// entries missing from the field table are skipped.
			for (Enumeration e = fieldsHash.keys(); e.hasMoreElements();)
			{
				UserField field = (UserField) fieldTable.get((String) e.nextElement());
				// listFieldOnly shows just LIST and USER LIST fields
				if ( listFieldOnly && field != null &&
					( field.mType != UserField.LIST_TYPE && field.mType != UserField.USER_LIST_TYPE)
				)
				{
					continue;
				}
				if (field != null)
				{
					if (
							(!check || (field.mHistoryOnly == false)) &&
							(!check || 
								(!field.mCommentField ||
								field.mCommentFieldHistory)) &&
								(!bulk || (field.mUniqueValue == false)) && 
									(!bulk || (field.mType != UserField.PRIORITY_LADDER))
					)
					{
						// Without a bug the row is drawn with no value, so defaults or empty
						// inputs are shown.
						if (bugStruct == null)
						{
							buf.append(field.getRow(fromEmail, request, null, null, check, counter, filter, bulk, isInline, null, userProfile, ws));
						}
						else
						{
							String fldUrlPrefix = "&dBugId=" + bugStruct.mId + "&dFieldId=" + (100 + field.mId);
							buf.append(field.getRow(fromEmail, request, bugStruct.getUserField(request, field), bugStruct.getUserGroupField(field), check, counter, filter, bulk, isInline, bugStruct, userProfile, ws));
						}
					}
				}
			}

			// An odd count means the last table row holds one cell and is still open; for example
			// three half-width fields give 3, so "</tr>" is added.
			if (filter == false && bulk == false &&
				(counter[0] > 0 && (counter[0] % 2 == 1)))
			{
				buf.append("</tr>\n");
			}

			return buf.toString();
		}

		return "";

	}

	/**
	 * Looks through the other track's active fields for a parent-track field that points back at
	 * this context; the last such field found wins, and -1 means none. The Add link uses it to
	 * pre-fill "field<id>" with the current bug id.
	 */
	public int getOtherFieldId()
	{
		int otherFieldId = -1;
		Vector v = getActiveUserFields(mOtherTrack);
		for(int i = 0; i < v.size(); i++)
		{
			UserField otherField = (UserField) v.elementAt(i);
			if(otherField.mType == UserField.PARENTTRACK_TYPE && otherField.mOtherTrack == mContextId)
				otherFieldId = otherField.mId;
		}
		return otherFieldId;
	}
	
	public String getParentTrackFieldValue(Request request, BugStruct bugStruct)
	{
		return getParentTrackFieldValue(request, bugStruct, false);
	}

	public String getParentTrackFieldValue(Request request, BugStruct bugStruct, boolean isChild)
	{
		String value = null;
		try
		{
			// mOtherTrack minus 100 names the parent-track field in this context; for example 103
			// gives field id 3, whose own mOtherTrack is the parent context.
			UserField parentTrackField = BugManager.getInstance(mContextId).getField(mOtherTrack - 100);
			BugManager parentBugManager = ContextManager.getBugManager(parentTrackField.mOtherTrack);
			// The parent-track field's value on this bug is the parent bug id, trimmed before
			// parsing.
			Object obj = bugStruct.getUserField(parentTrackField);
			if (obj != null && obj.toString().length() > 0)
			{
				BugStruct parentStruct = parentBugManager.getBug(Long.parseLong(obj.toString().trim()));
				if (parentStruct != null)
				{
					// Only the first configured column is shown; an id of 100 or less is a
					// built-in field read by reflection, using the name from
					// MainMenu.mFieldNameTable.
					Integer otherFld = new Integer(mOtherTrackFields.elementAt(0).toString());
					if (otherFld.intValue() <= 100)
					{
						String varName = (String) MainMenu.mFieldNameTable.get(otherFld);
						Field field = parentStruct.getClass().getField(varName);
						value = field.get(parentStruct).toString();
					}
					else
					{
						UserField otherField = parentBugManager.getField(otherFld.intValue() - 100);
						// Returns "Cyclical" when the chosen parent column is a track-link field
						// pointing back at this context, which stops the lookups from recursing
						// between the two tracks.
						if(otherField != null && (otherField.mType == UserField.CHILDTRACK_TYPE || otherField.mType == UserField.PARENTTRACK_TYPE || mType == UserField.PARENTTRACKFIELDLINK_TYPE) && otherField.mOtherTrack == mContextId)
							return "Cyclical";
						Integer otherFldId = new Integer(otherField.mId);
						value = (String) parentStruct.mUserFields.get(otherFldId);
	
						// Outside child rendering, a relation value is turned into a table, or a
						// nested field link is resolved against the bug it names, instead of
						// returning raw ids.
						if (!isChild && (otherField.mType == UserField.CHILDTRACK_TYPE || otherField.mType == UserField.PARENTTRACK_TYPE || mType == UserField.PARENTTRACKFIELDLINK_TYPE))
						{
							try
							{
								if(otherField.mType == UserField.CHILDTRACK_TYPE)
									value = otherField.getParentChildTrackTable(request, value, false, otherField.mOtherTrack, true);
								else if(otherField.mType == UserField.PARENTTRACK_TYPE)
									value = otherField.getParentChildTrackTable(request, value, true, otherField.mOtherTrack, true);
								else if(otherField.mType == UserField.PARENTTRACKFIELDLINK_TYPE)
									value = otherField.getParentTrackFieldValue(request, BugManager.getInstance(otherField.mOtherTrack).loadBug(Long.parseLong(value.trim())));
							}
							catch(Exception e)
							{
								ExceptionHandler.handleException(e);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}
		// Even if an exception is generated, it is important to return something or later on a string will be null leading to a possible null pointer exception
		if(value == null)
			value = "";
		return value;
	}
	
	/**
	 * The field value is a space-separated list of bug ids in the other track. Each bug is
	 * rendered with getParentTrackColumnValue in child mode, and the results are joined by
	 * newlines for text output or "<br>" for HTML. Ids that fail to load or parse are skipped
	 * without logging.
	 */
	public String getChildTrackColumnValue(Request request, BugStruct bugStruct, UserProfile userProfile, boolean textOnly)
	{
		Object o = bugStruct.getUserField(this);
		if (o == null || o.toString().trim().length() == 0)
			return "";
		BugManager bugManager = ContextManager.getBugManager(mOtherTrack);
		String relationships[] = o.toString().split(" ");
		String relationshipsStr = "";
		for (int i=0; i<relationships.length; i++)
		{
			try
			{
				BugStruct bs = bugManager.getBug(Long.parseLong(relationships[i]));
				String relStr = getParentTrackColumnValue(request, bs, userProfile, true);
				if (relStr.length() > 0)
				{
					if (relationshipsStr.length() > 0)
					{
						if (textOnly == true)
							relationshipsStr += "\n";
						else
							relationshipsStr += "<br>";
					}
					relationshipsStr += relStr;
				}
			}
			catch(Exception e)
			{

			}
		}

		return relationshipsStr;
	}

	public String getParentTrackColumnValue(Request request, BugStruct bugStruct, UserProfile userProfile)
	{
		return getParentTrackColumnValue(request, bugStruct, userProfile, false);
	}

    /**
     * In normal mode, loads each bug id stored in this field and formats it; in child mode,
     * formats only the given bug. With mOtherTrackFormat set, each bug's text is the template with
     * placeholders filled and "<br>" between bugs. Without it, the values are joined by " / " and
     * every bug's text ends in "<br>".
     */
    public String getParentTrackColumnValue(Request request, BugStruct bugStruct, UserProfile userProfile, boolean isChild)
    {
		String value = "";
		try
		{
	    	BugManager bugManager = ContextManager.getBugManager(mOtherTrack);
			Hashtable priorityHash = ContextManager.getConfigInfo(mOtherTrack).getHashtable(ConfigInfo.PRIORITY);

			Vector bugStructs = new Vector();
			if(isChild == false)
			{
				Object obj = bugStruct.getUserField(this);		// This will be the current bug's relationships
				if (obj == null || obj.toString().length() == 0)
					return "";
				Vector relationships = Util.string2Vector(obj.toString());
				for(Enumeration en = relationships.elements(); en.hasMoreElements();)
				{
					BugStruct parentStruct = bugManager.getBug(Long.parseLong((String) en.nextElement()));
					if(parentStruct != null)
					{
						bugStructs.addElement(parentStruct);
					}
				}
			}
			else
				bugStructs.addElement(bugStruct);	// This should be the parent's bug struct
	
			if(bugStructs.size() > 0)
			{
				for(Enumeration en = bugStructs.elements(); en.hasMoreElements();)
				{
					BugStruct parentStruct = (BugStruct) en.nextElement();
					// The template is copied again for each bug, so placeholders replaced for one
					// bug do not carry over to the next.
					String fmt = mOtherTrackFormat;
					for(int fldId = 0; fldId < mOtherTrackFields.size(); fldId++)
					{
						int parentFldId = Integer.parseInt(mOtherTrackFields.elementAt(fldId).toString());
						String parentValue = Report.getFieldDisplayValue(request, bugManager, userProfile, priorityHash, (Field) MainMenu.mFieldTable.get(new Integer(parentFldId)), parentFldId, false, parentStruct);
						
						if(fmt != null && fmt.length() > 0)
						{
							// The placeholder must be followed by a non-digit or the end, so "#10"
							// does not match the start of "#101"; the captured character is put
							// back through "$1".
							Pattern p = Pattern.compile("#" + parentFldId + "(\\D|$)");
							Matcher m = p.matcher(fmt);
							// Dollar signs are escaped because replaceAll would otherwise read
							// them as group references in the replacement text.
							parentValue = Util.replaceString(parentValue, "$", "\\$");
							try
							{
								fmt = m.replaceAll(parentValue + "$1");
							} catch (Exception exception) {
								ExceptionHandler.appendMessage("Special Character maybe : " + parentValue);
								ExceptionHandler.handleException(exception);
							}
						}
						else
						{
							// Example without a template: columns 1 and 105 with values "Open" and
							// "Bob" give "Open / Bob".
							if(fldId == 0)
								value += parentValue;
							else
								value += " / " + parentValue;
						}
					}
					// "<br>" is added only when earlier text exists, so with a template it
					// separates bugs and never leads.
					if(value.length() > 0)
						value += "<br>";
					if(fmt != null && fmt.length() > 0)
					{
						value += fmt;
					}
				}
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}
		return value;
    }
	
	/**
	 * Renders the related bugs of the other track as a table. A hook may supply the whole output;
	 * blank values give "&nbsp;".
	 */
	public String getParentChildTrackTable(Request request, Object value, boolean isParent, int oldOtherTrack, boolean isReadonly)
	{
		if (value == null || value.toString().trim().length() == 0)
			return "&nbsp;";
		// The from and to contexts are stored in the request before the hook runs, so a hook can
		// read them there.
		request.mCurrent.put("getParentChildTrackTableFromContext", new Integer(oldOtherTrack));
		request.mCurrent.put("getParentChildTrackTableToContext", new Integer(mOtherTrack));
		String custom = (String) HookupManager.getInstance().callHookup("com.other.UserField.getParentChildTrackTable", request, value);
		if(custom != null)
			return custom;

		Request tempReq = DashboardComponent.getTempRequestForContext(request, mOtherTrack);
		SetDefinition sd = MainMenu.initSetDefinition(tempReq);
		sd.mFilterStruct = new FilterStruct(mOtherTrack);
		StringBuffer sb = new StringBuffer("<TABLE style=\"border: 1px solid black; width: 100%;\">");
		BugManager bugManager = ContextManager.getBugManager(mOtherTrack);
		ConfigInfo config = ContextManager.getConfigInfo(mOtherTrack);
		
		// With no columns configured, built-in columns 1 to 6 are used and stored back into the
		// field itself.
		if (mOtherTrackFields == null || mOtherTrackFields.size() == 0)
		{
			mOtherTrackFields = new Vector();
			for(int i = 1; i <= 6; i++)
				mOtherTrackFields.addElement("" + i);
		}
		// Need to remove any custom fields which are ParentTrack fields or ChildTrack fields
		// ... nesting indefinitely is bad
		Vector tmpColumns = FilterStruct.getVectorCopy(mOtherTrackFields);
		// Works on a copy so the field's configured columns stay intact. Walking backwards keeps
		// indices valid while removing track-link columns that point back at the caller's context.
		for(int i = tmpColumns.size() - 1; i >= 0; i--)
		{
			int colId = Integer.parseInt(tmpColumns.elementAt(i).toString());
			if(colId > 100)
			{
				UserField fld = bugManager.getField(colId - 100);
				if(fld != null && (fld.mType == UserField.CHILDTRACK_TYPE || fld.mType == UserField.PARENTTRACK_TYPE) && fld.mOtherTrack == oldOtherTrack)
					tmpColumns.removeElementAt(i);
			}
		}


		Vector userGroups = (Vector) tempReq.mLongTerm.get("group");
		UserProfile userProfile = (UserProfile) tempReq.mLongTerm.get("userProfile");
	
		// Columns the user's groups may not see are removed, using the other context's field
		// control.
		Vector allowedColumns = MainMenu.checkColumnPermissions(tempReq, tmpColumns, bugManager.getGroups(userGroups), config.getHashtable(ConfigInfo.FIELDCONTROL));

		Hashtable attributeMap = mOtherTrackAttributes;
		if (attributeMap == null)
			attributeMap = new Hashtable();
		Vector columnInfo = ViewBug.getDisplayColumns(config, tempReq, allowedColumns, attributeMap);

		// Initialize some variables used in generating display.
		int columnsToDisplay = ViewBug.countVisibleRows(columnInfo, attributeMap);
	
		SimpleDateFormat sdf = ModifyBug.getShortDateTimeFormat(userProfile);

		Hashtable priorityHash = config.getHashtable(ConfigInfo.PRIORITY);
		sb.append(MainMenu.generateBugHeader(tempReq, allowedColumns, attributeMap, null, sd, false));	
	
		String bugs = value.toString();	
		int ctr = 0;
		for (StringTokenizer t = new StringTokenizer(bugs); t.hasMoreTokens();)
		{
			String bugId = t.nextToken();
			try
			{
				BugStruct bugStruct = bugManager.loadBug(Long.parseLong(bugId));
				// Under PASSIT, bugs with status "Closed" are left out of the table.
				if(ServerConstants.PASSIT)
				{
					if("Closed".equals(bugStruct.mCurrentStatus))
						continue;
				}
				// In editable mode each row gets a remove icon that calls removeParent with this
				// field id and the bug id.
				if(isReadonly == false)
					tempReq.mCurrent.put("pickerDeleteOption", "<td width=30><img src=\"<SUB REVISIONPREFIX>com/other/close_black.gif\" onclick=\"removeParent('" + mId + "','" + bugStruct.mId + "');\"></td>");
				sb.append(MainMenu.generateBugRow(0, tempReq, bugStruct, columnsToDisplay, columnInfo, allowedColumns, attributeMap, priorityHash, sdf, ctr, false, false, false, "com.other.ViewBug", false, false));
			}
			catch(Exception e)
			{
				ExceptionHandler.handleException(e);
			}
			ctr++;
		}
		sb.append("</TABLE>");

		// Placeholders in the built HTML are resolved against the temporary request for the other
		// context.
		return HttpHandler.subst(sb.toString(), tempReq, null);
	}
						
	/**
	 * Writes a read-only value cell into buf as HTML and into textBuf as plain text; textBuf
	 * always ends with a newline.
	 */
	public void getCustomFieldReadOnly(Request request, BugManager bugManager, ConfigInfo config, boolean fromEmail, boolean filter, Object field, int columnSize, String prefix, UserProfile userProfile, BugStruct bugStruct, WorkflowStruct ws, StringBuffer buf, StringBuffer textBuf)
	{

		String page = request.getAttribute("page");

		String hiddenTag = "";
		String fldUrlPrefix = "";
		
		// The metadata prefix is set only for saved bugs (id above 0) and is used for text-format
		// links on text areas.
		if (bugStruct != null && bugStruct.mId > 0)
		{
			fldUrlPrefix = "&dBugId=" + bugStruct.mId + "&dFieldId=" + (mId + 100);
		}

	  if ((mType == UserField.LIST_TYPE || mType == UserField.USER_LIST_TYPE) && mMultiSelect == false)
		  {
	    // For an empty single-select list or user list outside ViewBug, the first entry allowed by
	    // the workflow subset is shown as the value, translated if a list for the user's language
	    // exists.
	    if( field == null && !"com.other.ViewBug".equals(page) )
	      {
			DropdownHashtable userList;		//for both LIST and USER_LIST_TYPE
			if( mType == UserField.LIST_TYPE )
				userList = (DropdownHashtable) mList;
			else
				userList = config.mUserTagsDropdownHashtable;

		    // get first value in list
			Vector groups = null;			//only for USER_LIST_TYPE
			if( mType == UserField.USER_LIST_TYPE )
			{
				Vector userGroups = (Vector) request.mLongTerm.get("group");
				Vector dataGroups = ContextManager.getBugManager(request).getGroups(userGroups);
				groups = Group.getUserSetForGroups(dataGroups, request);
			}

			// For user lists, the flow subset is built from the users of the current user's
			// groups.
			Vector flowSubset = ModifyBug.getFlowSet(request, "" + mId, ws, groups);
			// Under PASSIT a hook may replace the flow subset; it reads "uf" and "flowSet" from a
			// fresh request and answers in "reducedFlowSet".
			if(ServerConstants.PASSIT)
			{
				Request nr = new Request();
				nr.mCurrent.put("uf", this);
				if(flowSubset != null)
					nr.mCurrent.put("flowSet", flowSubset);
				HookupManager.getInstance().callHookup("com.other.UserField.reduceFlowSet", nr, this);
				if(nr.mCurrent.get("reducedFlowSet") != null)
					flowSubset = (Vector) nr.mCurrent.get("reducedFlowSet");
			}
			try
			{
				// An empty list makes nextElement throw; the catch below leaves the value null, so
				// an empty cell is drawn.
				Enumeration loadableUsers = userList.getList(flowSubset);
				field = (String) loadableUsers.nextElement();
				if(mTranslations != null)
				{

					Hashtable translations = mTranslations;
					
					String userLanguage = userProfile.mLanguage;
					DropdownHashtable translationsForLanguage = (DropdownHashtable) mTranslations.get(userLanguage);
					if (translationsForLanguage != null)
					{
						int index = userList.getLoadOrder().indexOf(field);
						if ((index >= 0) && (index < translationsForLanguage.size()))
							field = (String) translationsForLanguage.getLoadOrder().elementAt(index);
					}
				}
			}
			catch(Exception e) { }
	      }

		// Don't add the hidden tag if we're viewing
		if (!page.equals("com.other.ViewBug"))
			hiddenTag = "<input type=hidden name=" + prefix + mId + " value=\"" + encodeHtml(field) + "\">";
	  }
	  
	  
	  
	  // The CSS class depends on the column span, for example 3 for a full-line field.
	  String tdClass = NewBug.getFieldCSSClass(columnSize, "in");
	  String specialCSS = "";
	  
	  // Remove container bg and padding around parent track field links
	  if (mType == UserField.PARENTTRACKFIELDLINK_TYPE || mType == UserField.PARENTTRACK_TYPE || mType == UserField.CHILDTRACK_TYPE)
	  	specialCSS = " style=\"padding: 0px;\"";
	  
	  buf.append("<td valign=top class=" + tdClass + " colspan=" + columnSize + ">" + hiddenTag);
	  	  
	  String defaultStyle = "";

	  // A comment field with comment history gets a scrolling box 100px high for its entries.
	  if( mCommentField && mCommentFieldHistory )
	    defaultStyle += " style='overflow:auto; height: 100px;'";
	  	  
	  buf.append("<DIV name=field" + mId + " id=field" + mId + " class=in" + specialCSS + defaultStyle + ">");

		// With no value, a child track still gets its Add link and a field link still looks up its
		// parent value, since neither reads the stored value here.
		if (field == null && ! (mCommentField && mCommentFieldHistory) )
		{
			if (mType == CHILDTRACK_TYPE)
			{
				int otherFieldId = getOtherFieldId();
				buf.append("<BR><DIV style=\"padding: 4;\"><A ID=\"AddLink" + mOtherTrack + "\" HREF=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.NewBug&CONTEXT=" + mOtherTrack + "&field" + otherFieldId + "=<SUB bs.mId>&parentId=<SUB bs.mId>\" onclick=\"return addRelationshipWarning();\">Add</A></DIV>");
			}
			else if(mType == PARENTTRACKFIELDLINK_TYPE)
			{
				String str = getParentTrackFieldValue(request, bugStruct);
				if(str.length() == 0)
					buf.append("&nbsp;");
				else
					buf.append(str);
				textBuf.append(str);
			}
			else
				buf.append("&nbsp;");
		}
		else if (mType == UserField.TEXTAREA_TYPE)
		{
			// Rebuilds the value from the bug's full history, newest entry first; each entry with
			// text becomes "--", a date separator, the text and CRLF. New bugs (id 0 or less) have
			// no history to show.
			if (mCommentField && mCommentFieldHistory)
			{
				if(bugStruct.mId > 0)
				{
					StringBuffer sb = new StringBuffer();
					try
					{
						bugStruct = QuickSearch.getFullBug(bugStruct);
						for(int i = bugStruct.mBugHistory.size() - 1; i >= 0; i--)
						{
							BugEntry entry = (BugEntry) bugStruct.mBugHistory.elementAt(i);
							Object o = entry.getUserField(bugStruct, mId);
							if (o != null && o.toString().length() > 0)
							{
								String str = o.toString();
								String descSep = MainMenu.getDescSep(ModifyBug.getShortDateTimeFormat(userProfile), entry);
								sb.append("--" + descSep + str + "\r\n");
							}
						}
						field = sb.toString();
					}
					catch(Exception e)
					{
						ExceptionHandler.handleException(e);
					}
				}
			}
			if(field != null)
			{
				String fldText = NewBug.separateTextForNotifications(request, ModifyBug.fixDescription(ModifyBug.escapeHTML(field.toString(), request, false, true)));
				buf.append(fldText + "&nbsp;");
				textBuf.append(field.toString() + "&nbsp;");

				String newMetaData = fldUrlPrefix;
				if (mCommentField && mCommentFieldHistory)
					if (bugStruct.mId > 0) // Not a new bug
						newMetaData += "&dBugEntry=-1";

				// Text-format links are added only when the text looks like HTML, containing both
				// "</" and ">".
				if (newMetaData != null && field.toString().length() > 0)
				{
					if (field.toString().indexOf("</") >= 0 && field.toString().indexOf('>') >= 0)
						ModifyBug.addTextFormatLinks(request, mId, "TF_CUSTOM" + mId, newMetaData);
				}
			}
		}
		else if (mType == UserField.DATE_TYPE)
		{
			if(field != null)
		  	{
				try
				{
					// Dates are stored as epoch milliseconds in a string; a value that does not
					// parse is shown as blank.
					Date date = new Date( new Long(field.toString()).longValue() );
					field = ModifyBug.fixDate(date, userProfile) + "&nbsp;";
				}
				catch(Exception e){field = "&nbsp;";}
		  	}				
			else
				field = "&nbsp;";
			buf.append(field);
			textBuf.append(field);
		}
		else if (mType == UserField.NUMBER_TYPE)
		{
			// In filter mode a number cell is left empty, and textBuf gets no number text in
			// either mode.
			if( !filter )
				buf.append( getNumberValue(request, field, this) );
		}
		else
		if (mType == UserField.USER_LIST_TYPE)
		{
			String value;
			// Multi-select user lists hold a Vector, whose tags are joined with commas.
			if( field instanceof Vector )
			{
				value = "";
				for(int i=0; i<((Vector) field).size(); i++)
				{
					if( value.length() > 0 )
						value += ",";
					value += UserProfile.getTagString(((Vector) field).elementAt(i).toString(), bugManager.mContextId);
				}
			}
			else
				value = UserProfile.getTagString(field.toString(), bugManager.mContextId);
			buf.append(ModifyBug.escapeHTML(value, request, false) + "&nbsp;");
			textBuf.append(UserProfile.getTagString(value, bugManager.mContextId));
		}
		else
		if (mType == UserField.IDLIST_TYPE)
		{
			String value = field.toString();
			value = ModifyBug.processIdList(value, request);

			buf.append(value + "&nbsp;");
			textBuf.append(field.toString());
		}
		else
		if (mType == UserField.CHECKBOX_TYPE)
		{
			String box = "<SUB sCheckboxUnchecked>";
			// Only the exact value "on" counts as checked; the chosen placeholder is substituted
			// so both buffers get the same markup.
			if (field.toString().equals("on"))
				box = "<SUB sCheckboxChecked>";
			String b = HttpHandler.subst(box, request, null);
			buf.append(b);
			textBuf.append(b);
		}
		else if(mType == UserField.CHILDTRACK_TYPE)
		{
			// A child track shows the related bugs as a table followed by an Add link to create a
			// new bug in the other track.
			String relationshipTable = getParentChildTrackTable(request, field, true, bugManager.mContextId, true);
			buf.append(relationshipTable);
			int otherFieldId = getOtherFieldId();
			buf.append("<BR><DIV style=\"padding: 4;\"><A ID=\"AddLink" + mOtherTrack + "\" HREF=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.NewBug&CONTEXT=" + mOtherTrack + "&field" + otherFieldId + "=<SUB bs.mId>&parentId=<SUB bs.mId>\" onclick=\"return addRelationshipWarning();\">Add</A></DIV>");
			textBuf.append(relationshipTable);
		}
		else if(mType == UserField.PARENTTRACK_TYPE)
		{
			String relationshipTable = getParentChildTrackTable(request, field, false, bugManager.mContextId, true);
			buf.append(relationshipTable);
			textBuf.append(relationshipTable);
		}
		else if(mType == PARENTTRACKFIELDLINK_TYPE)
		{
			String str = getParentTrackFieldValue(request, bugStruct);
			if(str.length() == 0)
				buf.append("&nbsp;");
			else
				buf.append(str);
			textBuf.append(str);
		}
		else
			{
			String cvalue = field.toString();
			if( mType == LIST_TYPE )
				{
				// A multi-select list value is joined with commas before the translation lookup.
				if (field instanceof Vector)
					cvalue = Util.vector2String((Vector) field, ",");
				cvalue = getValueTranslation( request, this, cvalue );
				}
			String value = ModifyBug.escapeHTML(cvalue, request, false, true);
			if( value != null )
				buf.append(value + "&nbsp;");
			textBuf.append(cvalue);
			}
		textBuf.append("\n");
		
		// The closing tag depends on the comment-history flag.
		if( mCommentField && mCommentFieldHistory )
			  buf.append("</textarea>");
		else
			buf.append("</DIV>");
	}
  
  
  
	// For use with search builder
	static public String getFilterOps(String fldName)
	{
		return getFilterOps(fldName,"","","","");
	}

	/**
	 * Builds two operator-and-value inputs joined by an and/or select. The second value is named
	 * fldName + "_2", and both values are pre-filled through "<SUB name>" placeholders. midtext
	 * goes before the second operator and endtext after the second input.
	 */
	static public String getFilterOps(String fldName, String onkeyup1, String onkeyup2, String midtext, String endtext)
	{
		StringBuffer stringBuf = new StringBuffer();
		stringBuf.append("<td class=input>");
		stringBuf.append(
			Filter.getOperatorSelect(fldName + "_Op") +
			"<input name=\"" + fldName + "\" value=\"<SUB " + fldName + ">\"" + onkeyup1 + ">" + 
			"</td><td bgcolor=lightgrey class=input>" +
			"<table bgcolor=gray cellpadding=0 cellspacing=1><tr><td>" + 
			Filter.getAndOrSelect(fldName + "_AndOr" ) +
			"</td>" +
			"<td></td>" + 
			"<td class=input>"
			);
		stringBuf.append(midtext + 
			Filter.getOperatorSelect(fldName + "_2Op") +
			"<input name=\"" + fldName + "_2\" value=\"<SUB " + fldName + "_2>\"" + onkeyup2 + ">" + endtext +
			"</td></tr></table>" + 
			"</td>"
			);
		return stringBuf.toString();
	}

	
  /**
   * Writes the editable value cell. It returns true only when it has written a full filter row
   * ending in "</tr>" (checkbox, number, ladder or date filters); getRow then stops without adding
   * its own cell end.
   */
  public boolean getCustomFieldNotReadOnly(Request request, BugManager bugManager, ConfigInfo config, BugStruct bugStruct, boolean fromEmail, boolean filter, boolean tempPicker, boolean mandatory, boolean bulk, int columnSize, String prefix, Object field, Object fieldGroup, String defaultField, UserProfile userProfile, WorkflowStruct ws, StringBuffer buf, StringBuffer textBuf)
  {
	  try
	  {
		  // A Vector with no items becomes "" and one with a single item becomes that item; any
		  // other value causes a ClassCastException that is ignored.
		  Vector v = (Vector) field;
		  if(v.isEmpty())
			  field = "";
		  else if(v.size() == 1)
			  field = v.elementAt(0);
	  }
	  catch(Exception e) { /* field could be anything, so just check if it is a vector */ }
	  
	  // getRow passes mandatoryOnly as tempPicker. Cumulative and comment fields start blank
	  // unless an existing history entry is being edited.
	  if(( tempPicker && !filter) || ((mCumulative || mCommentField) && request.mCurrent.get(ConfigInfo.EDIT_HISTORY_ENTRY) == null))
		  field = "";

	  // if field type is date, put content in to drop down date format
      if( mType == DATE_TYPE)
      {
		  try
		  {
				Date date = new Date(new Long(field.toString()).longValue());
				// The input's value comes from defaultField, so the stored millisecond date is
				// turned into the user's input format here; a value that does not parse keeps the
				// workflow default.
				defaultField = ModifyBug.fixDateInput(date, userProfile);
		  }
		  catch(Exception e) {}
      }
      else
      if( mType == NUMBER_TYPE && !filter &&
		  field != null && field != "" )
      {
		// Currency fields use the configured currency format; other numbers are rounded to
		// mDecimalPlaces.
		if(mCurrency)
		  field = formatCurrencyValue(request, field);
		else
		  field = ModifyBug.fixDecimalPlaces(field.toString(), mDecimalPlaces);
      }
  
	  // A checkbox filter becomes a select with blank, checked and unchecked options; for example
	  // the value "on" selects the second option.
	  if(filter && mType == CHECKBOX_TYPE)
	  {

	  String fld = prefix + mId;
	  String optionEmpty = "";
	  String optionLhs = "";
	  String optionRhs = "";
	  
	  if( field != null && !field.equals( "" ) )
	  {
		if( field.equals( "on" ) )
		  optionLhs = "SELECTED";
		else
		  optionRhs = "SELECTED";
	  }
	  else
		optionEmpty = "SELECTED";
	  
	  buf.append("<td><select name=\"" + fld + "\">");
	  buf.append("<option value=\"\" " + optionEmpty + "></option>");
	  buf.append("<option value=on " + optionLhs + ">" + "<SUB sCheckboxChecked>");
	  buf.append("<option value=off " + optionRhs + ">" + "<SUB sCheckboxUnchecked>");
	  buf.append("</select></td></tr>");
	  return true;
	  }
	  else 
	  if( filter &&
		  (mType == NUMBER_TYPE || mType == PRIORITY_LADDER) )
	  {
		// Number and priority ladder filters get the two-operator range inputs.
		buf.append( getFilterOps(prefix + mId) );
		buf.append("</tr>");
		return true;
	  }
	  else
	  if( filter &&
		  mType == DATE_TYPE )
	  {
		// The date filter checks input on blur, adds a calendar icon for the second input and a
		// hidden "<name>_RelativeDate" flag set to "true".
		String datefieldName = prefix + mId;
		
		String dateJavaScript = datefieldName + "_RelativeDate";
		String relativeHidden = "<input type=hidden name=\"" + dateJavaScript + "\" value=\"true\">";
			
		buf.append( getFilterOps(datefieldName, " onblur=\"javascript:checkDate(event,this);\"", " onblur=\"javascript:checkDate(event,this);\"", "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + prefix + mId +"_2','<SUB calendarDateFormat>');\">", relativeHidden) );
		buf.append("</tr>");
		return true;
	  }

	  String spec = "";

	  // Bulk-edit cells are plain; normal cells get padding, alignment and a CSS class sized by
	  // column span.
	  if( bulk )
		buf.append("<td>");
	  else
	  {
		// List and User List drop downs get no right padding
		if( mType != LIST_TYPE &&
			mType != USER_LIST_TYPE )
			spec += " padding-right: 6px;";
		if (mType == PARENTTRACK_TYPE || mType == CHILDTRACK_TYPE || mType == PARENTTRACKFIELDLINK_TYPE)
			spec += " text-align: left;";

		if (spec.length() > 0)
			spec = " style=\"" + spec + "\"";

		String newcss = NewBug.getFieldCSSClass(columnSize, "input");
	
		buf.append("<td valign=top class=" + newcss + spec + " colspan=" + columnSize + ">");
	}

	  // String, number, ID list and priority ladder fields skip this block and get the plain text
	  // input at the end.
	  if(mType != STRING_TYPE && mType != NUMBER_TYPE && mType != IDLIST_TYPE && mType != PRIORITY_LADDER)
	  {
	  	if( mType == CHECKBOX_TYPE )
		{
			String checkStr = "";
			// Checked when the value is "on", or when there is no value and the default is "on".
			if (field != null && field.equals("on"))
				checkStr = "CHECKED";			// Leave off closing tag for input
			else if (field == null && "on".equals(defaultField))
				checkStr = "CHECKED";			// Leave off closing tag for input

			// A hidden marker goes with each box, because a browser submits nothing for an
			// unchecked checkbox.
			buf.append("<input type=hidden name=\"checkboxMarker" + mId + "\">");
			buf.append("<INPUT type=checkbox " + checkStr + " NAME=\"" + prefix + mId + "\">");
		}
		else
		if (mType == DATE_TYPE)
		{
			buf.append("<INPUT class=formInput NAME=\"" + prefix + mId +"\"");	// Note we leave off the closing tag for element
			// The date value comes from defaultField, which was reformatted above for input.
			if (field != null || defaultField != null)
			  buf.append(" VALUE=\"" + encodeHtml(defaultField) +"\"");
			buf.append(" onblur=\"javascript:checkDate(event,this);\">");
		}

		else
		if (mType == TEXTAREA_TYPE )
		{
			if( filter )
			{
				buf.append("<INPUT class=formInput NAME=\"" + prefix + mId +"\"");
				if( field != null )
					buf.append(" VALUE=\"" + encodeHtml(field) +"\"");
				buf.append(">");
			}
			else
			{
				// The text area resizes itself through resizeTA on key and focus events; the
				// column count is substituted later.
				buf.append("<TEXTAREA class=fullLine ID=\"" + prefix + mId + "\" NAME=\"" + prefix + mId + "\" rows=5 onkeyup=\"resizeTA(event,this);\" onfocus=\"resizeTA(event,this);\" cols=\"<SUB TextAreaCols>\">");
				if(field != null)
					buf.append(encodeHtml(field));
				else if ( defaultField.length() > 0 )
					buf.append( encodeHtml(defaultField) );
				buf.append("</TEXTAREA>");

				// Show the comment history below the text area
				if (mCommentField && mCommentFieldHistory && fromEmail == false)
				{
					// The history is rendered through the read-only path into a separate buffer.
					// It is added in a new row only if it contains "--", which means at least one
					// history entry exists.
					StringBuffer innerBuf = new StringBuffer();
					getCustomFieldReadOnly(request, bugManager, config, fromEmail, filter, field, columnSize, prefix, userProfile, bugStruct, ws, innerBuf, new StringBuffer() );
					if( innerBuf.toString().indexOf("--") != -1 )
					  buf.append("</td>\n" +
								"</tr><tr><td class=label>&nbsp;</td>" +
								innerBuf.toString());
				}

			}
		}
		else
		if( mType == PARENTTRACK_TYPE)
		{
			if (filter == true)
			{
				buf.append("<INPUT class=formInput NAME=\"" + prefix + mId +"\"");	// Note we leave off the closing tag for element
				if (field != null)
				  buf.append(" VALUE=\"" + encodeHtml(field) +"\"");
				buf.append(">");
			}
			else
			{
				// Declares a JavaScript helper array for this field in the request's
				// "helperArrays" text, which the picker's search box uses.
				request.mCurrent.put("helperArrays", request.getAttribute("helperArrays") + "\r\nvar helperArray" + mId + "=[];");
				StringBuffer parentPicker = new StringBuffer("<DIV id='parentPicker" + mId + "' style='display: none; position: absolute; z-index: 1000; background-color: #EEEEEE'>"
				+ "<table cellspacing=6 width=500><tr><td>"
				+ " <img src=\"com/other/view3.gif\" title=Search> "
				+ "</td><td width=100%><input id=parentPickerSearch name=parentPickerSearch value='' style='width: 100%' onkeyup=\"updateMenu('',this.form.parentPicker" + mId + ",helperArray" + mId + ",this,document.getElementById('parentPicker" + mId + "SelectEmpty'));\">"
				+ "</td><td><A onclick=\"closePicker('parentPicker" + mId + "');\"> <img src=\"com/other/close_black.gif\"> </A></td></tr><tr><td colspan=3>"
				+ "<div id=parentPicker" + mId + "SelectEmpty style=\"display:none\">Your search hasn't matched any items.</div>"
				+ "<select multiple style='width: 100%' size=5 name='parentPicker" + mId + "'"
				+ " onChange=\"javascript:selectParent(this,'parentPicker" + mId + "','displayParent" + mId + "','" + prefix + mId + "');\">");
				
				Request tempReq = DashboardComponent.getTempRequestForContext(request, mOtherTrack);
				SetDefinition sd = MainMenu.initSetDefinition(tempReq);
				sd.mFilterStruct = new FilterStruct(mOtherTrack);
				// Closed bugs appear in the picker only when the global property
				// "parentPickerShowClosed" is set.
				if (ContextManager.getGlobalProperties(0).get("parentPickerShowClosed") != null)
					sd.mFilterStruct.mHideClosed = false;
				BugManager bugManager2 = ContextManager.getBugManager(mOtherTrack);
				// Under PASSIT, some other-track contexts get a specific sort key for the picker
				// list.
				if(ServerConstants.PASSIT)
				{
					if(mOtherTrack == 25)
						sd.mBugComparer.addSortKey(101.0);
					else if(mOtherTrack == 26)
						sd.mBugComparer.addSortKey(2.0);
					else if(mOtherTrack == 27)
						sd.mBugComparer.addSortKey(103.0);
				}
				Vector bugList = bugManager2.getBugList(sd, tempReq);


				parentPicker.append("<option value=''>");
				// Bug ids already in the value are marked SELECTED in the picker.
				Vector selectedBugs = new Vector();
				if(field != null)
					selectedBugs = Util.string2Vector(field.toString());
    	        for (int i = 0; i < bugList.size(); i++)
        	    {
            	    BugStruct bugStruct2 = (BugStruct) bugList.elementAt(i);
					parentPicker.append("<option value=\"" + bugStruct2.mId + "\"");
					if(selectedBugs.contains("" + bugStruct2.mId))
						parentPicker.append(" SELECTED ");
					parentPicker.append(">");
					// Built-in columns 1 to 6 are used for labels when no columns are configured,
					// as in getParentChildTrackTable.
					if (mOtherTrackFields == null)
					{
						mOtherTrackFields = new Vector();
						for (int j=1; j<=6; j++)
						{
							mOtherTrackFields.addElement("" + j);
						}
					}
					String value = getParentTrackColumnValue(request, bugStruct2, userProfile, true);
					parentPicker.append(value);
				}
				parentPicker.append("</select></td></tr></table></DIV>");
				

				// The hidden input carries the current ids so the form submits them; the picker's
				// selectParent script updates it.
				if(field == null)
					buf.append("<INPUT TYPE='hidden' name='" + prefix + mId + "' value=''>");
				else
					buf.append("<INPUT TYPE='hidden' name='" + prefix + mId + "' value='" + encodeHtml(field) + "'>");
				buf.append("<DIV id='displayParent" + mId + "'>");
				
				String editString = "";
				buf.append(getParentChildTrackTable(request, field, false, bugManager.mContextId, false));
				// Under PASSIT, the picker link is left out for some contexts.
				if(!ServerConstants.PASSIT || (bugManager.mContextId != 29 && bugManager.mContextId != 34))
					buf.append(" <A onclick=\"pickParent('parentPicker" + mId + "');\" id=\"parentPickerLink" + mId + "\"><SUB sParentPickerLink></A>");
				buf.append("</DIV>");
				buf.append(parentPicker.toString());
			}
		}
		else
		if (mType == PARENTTRACKFIELDLINK_TYPE)  // Read Only
		{
			if (filter == true)
			{
				buf.append("<INPUT class=formInput NAME=\"" + prefix + mId +"\"");	// Note we leave off the closing tag for element
				if (field != null)
				  buf.append(" VALUE=\"" + encodeHtml(field) +"\"");
				buf.append(">");
			}
			else
			{
				// A parent-track field link is always shown read-only when editing, because its
				// value comes from the parent bug.
				buf.append("<DIV name=field" + mId + " id=field" + mId + " class=in style='padding: 0px;'>");
				String str = getParentTrackFieldValue(request, bugStruct);
				if(str.length() == 0)
					buf.append("&nbsp;");
				else
					buf.append(str);

				buf.append("</DIV>");
			}
		}
		else
		if (mType == CHILDTRACK_TYPE)
		{
			if (filter == true)
			{
				buf.append("<INPUT class=formInput NAME=\"" + prefix + mId +"\"");	// Note we leave off the closing tag for element
				if (field != null)
				  buf.append(" VALUE=\"" + encodeHtml(field) +"\"");
				buf.append(">");
			}
			else
			{
				if(field != null)
					buf.append("<INPUT TYPE='hidden' name='" + prefix + mId + "' value='" + encodeHtml(field) + "'>");
				else
					buf.append("<INPUT TYPE='hidden' name='" + prefix + mId + "' value=''>");
				
				buf.append(getParentChildTrackTable(request, field, true, bugManager.mContextId, false));
				// A child bug is created from the other track with this bug as parent, using the
				// back-pointing field found by getOtherFieldId.
				if("com.other.ModifyBug".equals(request.getAttribute("page"))) // Only display Add link on the ModifyBug page
				{
					int otherFieldId = getOtherFieldId();
					buf.append("<BR><DIV style=\"padding: 4;\"><A ID=\"AddLink" + mOtherTrack + "\" HREF=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.NewBug&CONTEXT=" + mOtherTrack + "&field" + otherFieldId + "=<SUB bs.mId>&parentId=<SUB bs.mId>\" onclick=\"return addRelationshipWarning();\">Add</A></DIV>");
				}
			}
		}
		else
		if( mType == LIST_TYPE ||
			mType == USER_LIST_TYPE )
		{
			DropdownHashtable userList;		//for both LIST and USER_LIST_TYPE

			if( mType == LIST_TYPE )
				userList = (DropdownHashtable) mList;
			else
				userList = config.mUserTagsDropdownHashtable;

			// changeField and the multi-select size placeholder apply only to normal editing;
			// filter forms (not bulk) always get a 4-row multiple select, and bulk forms a single
			// select.
			buf.append("<SELECT class=formInput NAME=\"" + prefix + mId + "\"");	// Note we leave off the closing tag for element
			//Note: don't put the changeField if it intends to build the searchbuilder copy, 'filter'/
			if (filter == false && bulk == false)
				{
				buf.append(" onChange=\"javascript:changeField(this);\"");
				if( mMultiSelect )
					buf.append(" MULTIPLE SIZE=<SUB sMultiSelectSize>");
				}
		else
		if(bulk == false)
			buf.append(" MULTIPLE SIZE=4");
      
			buf.append(">");

			// A mandatory single-select gets a leading placeholder option.
			if( mandatory &&
				filter == false &&
			    mMultiSelect == false)
				buf.append("<OPTION value=\"<SUB sSelectMandatory>\"><SUB sSelectMandatory>");

			// A blank option is added when the field asks for one or the request carries
			// BLANK_DROPDOWNS.
			if (mAddBlank || request.mCurrent.get(ConfigInfo.BLANK_DROPDOWNS) != null)
				buf.append("<OPTION value=\"\"> ");
	
			boolean currUserSelected = false;
			boolean currGroupSelected = false;
		
				Vector userGroups = (Vector) request.mLongTerm.get("group");
				Vector dataGroups = ContextManager.getBugManager(request).getGroups(userGroups);

			DropdownHashtable translationHashtable = null;
			// A null list is passed on when the user's language has no list translation.
			if(mTranslations != null)
			{
				Hashtable translations = mTranslations;
				// Extract the appropriate translation hashtable
				String language = userProfile.mLanguage;
				translationHashtable = (DropdownHashtable) mTranslations.get(language);
			}
		
			Vector groups = null;			//only for USER_LIST_TYPE
			boolean useTagsFirst = false;	//only for USER_LIST_TYPE
			// User lists are limited to users of the current user's groups, and the global
			// property "showUserTagsFirst" changes the ordering.
			if( mType == UserField.USER_LIST_TYPE )
			{
					groups = Group.getUserSetForGroups(dataGroups, request);
				useTagsFirst = ContextManager.getGlobalProperties( mContextId ).get("showUserTagsFirst") != null;
			}
			// The try path draws a single-select dropdown. A multi-select field throws on purpose
			// to reach the catch, which draws from a Vector. A value that is not a String, such as
			// a Vector of two or more items, reaches the catch through the failed cast.
			try
			{
				//Note: condition 'filter' is for building search filters.

					Vector flowSubset = ModifyBug.getFlowSet(request, "" + mId, ws, groups);
					String fld = (String) field;

					// CURRENT_USER becomes no selection in a single select; otherwise a non-empty
					// default replaces the stored value.
					if( "CURRENT_USER".equals(field) )
						fld = "";
					else
					if(defaultField.length() > 0)
						fld = defaultField;

					// Switch to multi field and change field value to a vector
				if( mMultiSelect == true )
				{
					// The current value is wrapped in a Vector so the catch block can select it.
					Vector multiSelect = new Vector();
					if (field != null)
					  multiSelect.addElement( field );
					field = multiSelect;
					throw new Exception();
				}

				// Filters use the field hierarchy's flow set rather than the workflow's.
				if( filter )
					flowSubset = AdminFieldHierarchy.getFlowSetForFilter(request, this, dataGroups, groups);
// Same PASSIT hook as in getCustomFieldReadOnly, able to narrow the flow subset.
if(ServerConstants.PASSIT)
{
	Request nr = new Request();
	nr.mCurrent.put("uf", this);
	if(flowSubset != null)
		nr.mCurrent.put("flowSet", flowSubset);
	HookupManager.getInstance().callHookup("com.other.UserField.reduceFlowSet", nr, this);
	if(nr.mCurrent.get("reducedFlowSet") != null)
		flowSubset = (Vector) nr.mCurrent.get("reducedFlowSet");
}

					buf.append( userList.getDropdown(fld, null, flowSubset, true, useTagsFirst, translationHashtable) );
		  	}
			catch(Exception e)
			{
				// In this path the flow subset stays null unless a filter is being built, so
				// multi-select edit lists are not narrowed by workflow.
				Vector flowSubset = null;
				Vector groupSubset = null;
				if( mType == UserField.USER_LIST_TYPE ) {
					groupSubset = Group.getUserSetForGroups(dataGroups, request);
				}
				if( filter )
					flowSubset = AdminFieldHierarchy.getFlowSetForFilter(request, this, dataGroups, groupSubset);
					// currUserSelected records whether CURRENT_USER is among the selected values,
					// for the option added after the list.
					Vector fieldVector = (Vector) field;
					if( fieldVector != null )
						currUserSelected = fieldVector.contains( "CURRENT_USER" );
					String defaultStr = "";
				buf.append( userList.getDropdown(defaultStr, fieldVector, flowSubset, true, useTagsFirst, translationHashtable));
			}
			
			if( (mType == UserField.USER_LIST_TYPE) && (filter == true) )
			{
				String selectedField = "";
			// The CURRENT_USER option is selected when the value equals it or the selected values
			// contain it.
			if (field != null && field.equals( "CURRENT_USER" ) || currUserSelected)
				selectedField = "selected";
				buf.append( "<option " + selectedField + " value=\"CURRENT_USER\"><SUB sCurrentUser>" );
			}

			buf.append("</SELECT>");
		  
			if( (mType == UserField.USER_LIST_TYPE) && (filter == true) )
			{
				buf.append( "</td><td class=input>" );
	
		 		// Filters on user lists also get a group select in a second cell, named prefix +
		 		// id + "Group".
		 		buf.append("<SELECT NAME=\"" + prefix + mId + "Group\" MULTIPLE SIZE=4 class=formInput>");
		 		
		 		// Groups are limited to the user's own groups, except on AdminWorkflow pages,
		 		// where null lifts the limit.
		 		Vector groupGroup = Group.getGroupSetForGroups(dataGroups);
		 		if(request.getAttribute("page").startsWith("com.other.AdminWorkflow"))
		 			groupGroup = null;
			
				buf.append( config.getDropdown(request, "group", "gdhOverride", (Vector)fieldGroup, groupGroup, true ));
		
				String selectGroupStr = "";
				if (fieldGroup != null)
					currGroupSelected = ((Vector)fieldGroup).contains( "CURRENT_GROUP" );
				if( fieldGroup != null && fieldGroup.equals( "CURRENT_USER" ) || currGroupSelected)
					selectGroupStr = "selected";
				buf.append( "<option " + selectGroupStr + " value=\"CURRENT_GROUP\"><SUB sCurrentGroup>" );

				buf.append("</SELECT>");
			}
		}
	  }
	  else
	  {
		// A priority ladder input is always drawn empty.
		if( mType == PRIORITY_LADDER)
			field = null;	// Make sure priority ladders can't contain value.
		buf.append("<INPUT class=formInput NAME=\"" + prefix + mId +"\"");
		if (field != null) 
		  buf.append(" VALUE=\"" + encodeHtml(field) +"\"");
		else if ( defaultField.length() > 0 )
			buf.append(" VALUE=\"" + encodeHtml(defaultField) +"\"");
		buf.append(">");
	  }
  
	return false;
  
  }

	/**
	 * Works out from field control whether the field is hidden, read-only or mandatory, then
	 * writes the label cell and the value cell. The count of half-width cells in counter decides
	 * the layout. The HTML and text results are also stored in request.mCurrent under "custom<id>"
	 * and "textOnlyCustom<id>".
	 */
	public String getRow(boolean fromEmail, Request request, Object field, Object fieldGroup, boolean check, int[] counter, boolean filter, boolean bulk, boolean isInline, BugStruct bugStruct, UserProfile userProfile, WorkflowStruct ws)
	{
		boolean mandatory = false;
		boolean mandatoryOnly = false;
		String fldUrlPrefix = "";

		if(bugStruct != null)
		{
			fldUrlPrefix = "&dBugId=" + bugStruct.mId + "&dFieldId=" + (mId + 100);
		}

		ConfigInfo config = ContextManager.getConfigInfo(request);
		BugManager bugManager = ContextManager.getBugManager(request);
		String prefix = "field";
		// Input names are prefix + field id, with "field" as the default prefix; the request can
		// supply another prefix.
		if(request.mCurrent.get(ConfigInfo.FIELD_PREFIX) != null)
			prefix = (String) request.mCurrent.get(ConfigInfo.FIELD_PREFIX);

		// Have to check if this custom field is read, required etc.
		if (userProfile != null)
		{
			Hashtable controlHash = config.getHashtable(ConfigInfo.FIELDCONTROL);	// this value contains field id, value and permissions in a comma delimited list.

			Vector groups = bugManager.getGroups(userProfile.getGroups());

			// Field control is keyed by column id (field id + 100) and resolved for the user's
			// groups and the workflow.
			String controlVal = NewBug.controlVal(request, mId + 100, groups, controlHash, ws, false);

			// Under PASSIT on ModifyBug, a hook gives a ratio; when it is present and not "1.0",
			// some fields of some contexts become read-only.
			if(ServerConstants.PASSIT)
			{
				if("com.other.ModifyBug".equals(request.mCurrent.get("page")))
				{
					Request nr = new Request();
					nr.mCurrent.put("bs", bugStruct);
					HookupManager.getInstance().callHookup("com.other.UserField.getProRataRatio", nr, bugStruct);
					if(nr.mCurrent.get("proRataRatio") != null && !"1.0".equals(nr.mCurrent.get("proRataRatio")))
					{
						if(bugStruct.mContextId == 26 && (mId == 7 || mId == 8 || mId == 9))
							controlVal = AdminFieldControl.STATE_READ_ONLY;
						else if(bugStruct.mContextId == 27 && (mId == 2 || mId == 34 || mId == 35))
							controlVal = AdminFieldControl.STATE_READ_ONLY;
					}
				}
			}

			// No control state, the none state, or an accessible state in email output all count
			// as editable; outside bulk and filter a second lookup then decides whether input is
			// required.
			if (controlVal == null || AdminFieldControl.STATE_NONE_VALUE.equals(controlVal) || (fromEmail && AdminFieldControl.STATE_ACCESSIBLE.equals(controlVal)))
			{
				// Only do this check if this is not a bulk or filter
				if (!bulk && !filter)
				{
					// Any state other than OPTIONAL makes the field mandatory; MANDATORY_ONLY also
					// sets mandatoryOnly.
					controlVal = NewBug.controlVal(request, mId + 100, groups, controlHash, ws, true);
					if (controlVal != null && !controlVal.equals(AdminFieldControl.OPTIONAL))
					{
						mandatory = true;
						if (AdminFieldControl.MANDATORY_ONLY.equals(controlVal))
							mandatoryOnly = true;
					}
				}
			}
			else if ("1".equals(controlVal) || AdminFieldControl.STATE_ACCESSIBLE.equals(controlVal))
			{
				// Read-only: render the field as read only
				if(isInline)
					check = true;
				else
				if (!filter)
					check = true;
			}
			else if (AdminFieldControl.STATE_HIDDEN.equals(controlVal))
			{
				// Hidden fields produce nothing and do not advance the cell counter.
				return "";
			}
		}

		// Appends to the comma-separated lists the page uses for required-field checks.
		if (mandatory == true && mName != null && request != null)
		{
			// This is a mandatory field
			String mandFields = (String) request.mCurrent.get("mandFields");
			if (mandFields == null)
				mandFields = "";
			if (mandFields.length() > 0)
				mandFields += ",";

			// Example: prefix "field" and id 4 add "\"field4\"", preceded by a comma when the list
			// already has entries.
			mandFields += "\"" + prefix + mId + "\"";
			request.mCurrent.put("mandFields", mandFields);

			String mandLabels = (String) request.mCurrent.get("mandFieldLabels");
			if (mandLabels == null)
				mandLabels = "";
			if (mandLabels.length() > 0)
				mandLabels += ",";

			mandLabels += "\"" + mName + "\"";
			request.mCurrent.put("mandFieldLabels", mandLabels);
		}

		StringBuffer buf = new StringBuffer("");
		StringBuffer textBuf = new StringBuffer("");
		 
		int columnSize = 1;
		// In normal layout only full-line text areas keep the metadata prefix.
		if( filter == false && bulk == false )
		{
			if( mFullLine )
			{
				if (mType != TEXTAREA_TYPE)
					fldUrlPrefix = null;
				else
				if(fldUrlPrefix == null)
					fldUrlPrefix = "";
			
				columnSize = 3;
				// An odd count means a row is half filled; it is bumped to even so a full-line
				// field starts a new row, for example 3 becomes 4.
				if (counter[0] > 0 && (counter[0] % 2 == 1))
				  counter[0]++;
			}
			else
				fldUrlPrefix = null;
		}
		else if(mType != CUSTOM_TYPE)
		{
			// Filter and bulk forms put each field in its own table row; custom-type fields are
			// left to render their own.
			fldUrlPrefix = null;
			buf.append("<tr id=\"customRow" + mId + "\">");
		}
		
		String name = getNameTranslation(request, this);
		// Editable cumulative fields are labelled as a new entry, read-only or filter ones as a
		// total.
		if (mCumulative)
			if (!check && !filter)
				name += "<SUB sCumEntry>";	// Cumulative Entry
			else
				name += "<SUB sCumTotal>";	// Cumulative Total

			// An editable ladder field shows the bug's position in its label, for example "Rank
			// (3)".
			if(check == false && mType == PRIORITY_LADDER && bugStruct != null && bugStruct.mPriorityLadders != null)
			{
				String priority = (String) bugStruct.mPriorityLadders.get(mId + "");
				if(priority != null && priority.length() > 0)
					name += " (" + priority + ")";
			}

		// Filter rows start with a select of special values keyed by column id.
		if (filter && mType != CUSTOM_TYPE)
			buf.append(Filter.getSpecialValueSelect(prefix + (mId+100)));

		String icons = "";
		String iconTable = "";
		// Only editable rows get icons; read-only rows get a TF_CUSTOM placeholder that the
		// text-format links added in getCustomFieldReadOnly fill in.
		if (check == false)
		{
			String dateImage = "";
			if (filter)
			{
				// building the filter
				if (mType == UserField.LIST_TYPE || mType == UserField.USER_LIST_TYPE)
					icons = icons + "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sMultipleSelectNotes>\" alt=\"<SUB sMultipleSelectNotes>\" border=0>";
				else if (mType == DATE_TYPE)
				{
					dateImage = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'entry_form." + prefix + mId + "','<SUB calendarDateFormat>');\">";
					icons = icons + dateImage;
				}
				else if (mType == NUMBER_TYPE || mType == PRIORITY_LADDER)
					icons = icons + "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sNumericField>\" alt=\"<SUB sNumericField>\" border=0>";
				else
					icons = icons + "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" title=\"<SUB sFullTextSearch>\" alt=\"<SUB sFullTextSearch>\" border=0>";
			}
			else
			{
				if (mType == DATE_TYPE)
				{
					String mandatoryIcon = "";
					if (mandatory)
						mandatoryIcon = "<img src=\"<SUB REVISIONPREFIX>com/other/req.gif\" title=\"<SUB sMandatoryField>\" alt=\"<SUB sMandatoryField>\" border=0>";
					String formName = "entry_form";
					if (bulk)
						formName = "BulkForm";
					// The calendar targets entry_form, or BulkForm in bulk editing, and is
					// followed by the required icon when the field is mandatory.
					dateImage = "<img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'" + formName + "." + prefix + mId + "','<SUB calendarDateFormat>');\">" + mandatoryIcon;
					icons = icons + dateImage;
				}
				else
				{
					if( mandatory )
						icons += "<img src=\"<SUB REVISIONPREFIX>com/other/req.gif\" title=\"<SUB sMandatoryField>\" alt=\"<SUB sMandatoryField>\" border=0>";
					// The expand icon is left out when "makeAccessible" is set, and the WYSIWYG
					// toggle when BugTrack.disableAllRtf says so.
					if (mType == UserField.TEXTAREA_TYPE)
					{
						Properties globalProps = ContextManager.getGlobalProperties(0);
						if (globalProps.get("makeAccessible") == null)
							icons = icons + "<img src=\"<SUB REVISIONPREFIX>com/other/expCol.gif\" title=\"<SUB sExpCol>\" alt=\"<SUB sExpCol>\" border=0 onLoad=\"initTA('" + prefix + mId + "');\" onclick=\"expColTA(event,'" + prefix + mId + "');\">";
						
						if (BugTrack.disableAllRtf(globalProps) == false)
							icons = icons + "<img src=\"<SUB REVISIONPREFIX>com/other/format.gif\" title=\"<SUB sWYSIWYG>\" alt=\"<SUB sWYSIWYG>\" border=0 onclick=\"toggleEditor('" + prefix + mId + "');\">";
					}
					
					if (mHint != null && mHint.length() > 0)
					{
						// The hint sits in a double-quoted JavaScript string inside a
						// single-quoted attribute. So double quotes are backslash-escaped, single
						// quotes become &#39;, and "<SUB NL>" becomes "<br>".
						String hint = Util.replaceString(mHint, "\"", "\\\"");
						hint = Util.replaceString(hint, "'", "&#39;");
						hint = Util.replaceString(hint, "<SUB NL>", "<br>");
						icons += "<img src=\"<SUB REVISIONPREFIX>com/other/info.gif\" onclick='fitInfo(event,\"" + hint + "\");'>";
					}
				}
			}
			String labelString = "";
			labelString += "<td id=field" + mId + "Icons>" + icons + "</td>";
			iconTable = "<table align=right cellpadding=0 cellspacing=0><tr>" + labelString + "</tr></table>";
		}
		else
		{
			iconTable = "<SUB TF_CUSTOM" + mId + ">";
		}
		
		// Custom-type fields are rendered entirely by their CustomUserField, with separate paths
		// for filters and normal use.
		if (mType == CUSTOM_TYPE)
		{
			if(filter)
				customForFilter(request, check, fromEmail, field, columnSize, prefix, userProfile, fldUrlPrefix, ws, buf, textBuf);
			else
				customFormatting(request, bugStruct, mandatory, check, fromEmail, filter, field, columnSize, prefix, userProfile, fldUrlPrefix, ws, buf, textBuf);
		}
		else
		{
			buf.append("<td class=label>" + iconTable);	// place icons
			
			// Bulk rows get an extra checkbox named "uf<id>", separate from the value input.
			if( bulk )
				buf.append( "<INPUT NAME=\"uf" + mId + "\" type=checkbox>");
			
			String rtfStr = "";
			
			buf.append(name + rtfStr + ":");
			textBuf.append(name + rtfStr + ": ");
	
			buf.append("</td>");

			String defaultField = "";

			// A workflow default is fetched only for email output or clone setup; otherwise it
			// stays empty.
			if(fromEmail == true || "true".equals(request.mCurrent.get("cloneBugSetup")))
				defaultField = WorkflowStruct.getDefault(request, userProfile, ws,new Integer(100+mId));

			if (check == true)
			{
				// A non-empty workflow default replaces the value shown read-only.
				if(defaultField.length() > 0)
					field = defaultField;
				getCustomFieldReadOnly(request, bugManager, config, fromEmail, filter, field, columnSize, prefix, userProfile, bugStruct, ws, buf, textBuf);
			}
			else 
			{
				// A true result means a full filter row is already written, so the normal cell end
				// and counter update are skipped.
				if (getCustomFieldNotReadOnly(request, bugManager, config, bugStruct, fromEmail, filter, mandatoryOnly, mandatory, bulk, columnSize, prefix, field, fieldGroup, defaultField, userProfile, ws, buf, textBuf))
				{
					if (request != null)
					{
						request.mCurrent.put("custom" + mId, buf.toString());
						request.mCurrent.put("textOnlyCustom" + mId, textBuf.toString());
					}
					return buf.toString();
				}
			}

			buf.append("</td>\n");
		}
		
		if (filter == false && bulk == false)
		{
			// A text area fills a whole row: an even count gets 1 added, and the increment below
			// then makes it even again. For example 2 goes to 3 then 4, and 3 stays 3 then goes to
			// 4.
			if (mType == TEXTAREA_TYPE)
			{
				// A text area takes up a whole row
				counter[0] += (counter[0] + 1) % 2;
			}
			else if (counter[0] % 2 == 1)
			{
			}
		}
		else
		{
			// Filter and bulk rows are closed here because each opened its own row.
			buf.append("</tr>\n");
		}

		counter[0]++;
		
		if (request != null)
		{
			// The cached copies let a page reuse the rendered field.
			request.mCurrent.put("custom" + mId, buf.toString());
			request.mCurrent.put("textOnlyCustom" + mId, textBuf.toString());
		}
		
		return buf.toString();
	}

    /**
     * Only custom-type fields adjust values; every other type returns the value unchanged.
     */
    public Object customAdjustment(BugStruct bugStruct, Object value)
    {
    	if(mType == CUSTOM_TYPE)
    		return getCustomUserField().customAdjustment(bugStruct, value);
    	return value;
    }
    
    /**
     * Loads mCustomClass through ZipReader and calls its constructor that takes this field. If
     * anything fails, it logs the class name, sets mCustomClass to the base class name (which
     * encodeFldInfo would then write out) and falls back to a plain CustomUserField.
     */
    public CustomUserField getCustomUserField()
    {
    	if(customUserField == null)
    	{
    		try
    		{
    			Class cl = ZipReader.getInstance().loadClass(mCustomClass);
    			customUserField = (CustomUserField) cl.getDeclaredConstructor(new Class[] {getClass()}).newInstance(new Object[] {this});
    		}
    		catch(Exception e)
    		{
    			ExceptionHandler.addMessage("" + mCustomClass);
        		ExceptionHandler.handleException(e);
				mCustomClass = "com.other.CustomUserField";
    			customUserField = new CustomUserField(this, "customXX");
    		}
    	}
    	return customUserField;
    }
    
    public String customPopulateText(Request request, BugStruct bugStruct, BugEntry bugEntry) throws Exception
    {
    	return getCustomUserField().customPopulateText(request, bugStruct, bugEntry);
    }
    
    /**
     * History formatting is delegated to customQuickFormat.
     */
    public String customHistoryFormat(Request request, Object objValue, UserProfile userProfile)
    {
    	return getCustomUserField().customQuickFormat(request, objValue, userProfile);
    }

    public boolean customBugPass(Request request, Object objValue, FilterStruct filterStruct, BugStruct bugStruct)
    {
    	return getCustomUserField().customBugPass(request, objValue, filterStruct, bugStruct);
    }

    public String customColumnHeading(UserProfile userProfile, int listIndex)
    {
    	return getCustomUserField().customColumnHeading(userProfile, listIndex);
    }
    
    public String customColumnValue(Request request, Object objValue, int listIndex, BugStruct bugStruct)
    {
    	return getCustomUserField().customColumnValue(request, objValue, listIndex, bugStruct);
    }
    
    public void customForFilter(Request request, boolean check, boolean fromEmail, Object field, int columnSize, String prefix, UserProfile userProfile, String metaData, WorkflowStruct ws, StringBuffer buf, StringBuffer textBuf)
    {
    	getCustomUserField().customForFilter(request, check, fromEmail, field, columnSize, prefix, userProfile, metaData, ws, buf, textBuf);
    }

    public int customCompare(BugStruct bugStruct1, BugStruct bugStruct2, double priority)
    {
    	return getCustomUserField().customCompare(bugStruct1, bugStruct2, priority);
    }
    
    public void customFormatting(Request request, BugStruct bugStruct, boolean mandatory, boolean check, boolean fromEmail, boolean filter, Object field, int columnSize, String prefix, UserProfile userProfile, String metaData, WorkflowStruct ws, StringBuffer buf, StringBuffer textBuf)
    {
    	getCustomUserField().customFormatting(request, bugStruct, mandatory, check, fromEmail, filter, field, columnSize, prefix, userProfile, metaData, ws, buf, textBuf);
    }

	/**
	 * Returns the context's configured fields that exist in its field table, in the order the
	 * FIELDS table enumerates them.
	 */
	public static Vector getActiveUserFields(int context)
	{
		BugManager bugManager = ContextManager.getBugManager(context);
		ConfigInfo config = ContextManager.getConfigInfo(context);
		Vector userFields = new Vector();
		Hashtable customFieldTable = bugManager.getFieldTable();
		Hashtable fieldHash = config.getHashtable(ConfigInfo.FIELDS);

		for (Enumeration e = fieldHash.elements(); e.hasMoreElements();)
		{
			String fldName = (String) e.nextElement();
			UserField uf = (UserField) customFieldTable.get(fldName);
			if (uf != null)
				userFields.addElement(uf);
		}
		
		return userFields;
	}
	
	public static Hashtable readFieldsBR(BufferedReader br, Hashtable list) throws IOException
	{
		return readFieldsBR(br, list, -1, null);
	}
	
	public static Hashtable readFieldsBR(BufferedReader br, Hashtable list, int numItems) throws IOException
	{
		return readFieldsBR(br, list, numItems, null);
	}

	/**
	 * Reads lines into list until the stream ends, numItems counted items have been stored (when
	 * numItems is 0 or more), or a line starts with the given marker. Lines starting with '#' are
	 * skipped but still checked for the stop. "SORTORDER" lines containing a comma are stored as
	 * key before the comma and value after it, and are not counted. Example: numItems 3 with "A",
	 * "#x", "B", "C" reads four lines and stores A, B and C.
	 */
	public static Hashtable readFieldsBR(BufferedReader br, Hashtable list, int numItems, String endOfList_WillCrashIfExpectsNumItem) throws IOException
	{		
		int counter = 0;
		String line;

		while ((line = br.readLine()) != null)
		{
			if (line.indexOf('#') != 0)
			{
				if (line.indexOf("SORTORDER") == 0 && line.indexOf(',') >= 0)
				{
					int soi = line.indexOf(',');
					list.put(line.substring(0,soi),line.substring(soi+1));
				}
				else
				{
					// Items map to themselves, so a repeated line keeps one entry but is still
					// counted.
					list.put(line, line);
					counter++;
				}
			}

			// Exit out if we have hit the list of items we expect
			if ((endOfList_WillCrashIfExpectsNumItem != null && line.indexOf(endOfList_WillCrashIfExpectsNumItem) == 0) || (numItems >= 0) && (counter >= numItems))
			{
				break;
			}
		}
		return list;
	}

	/**
	 * Returns "" for a null value; otherwise a formatted value followed by "&nbsp;", using
	 * currency formatting or rounding to the field's decimal places.
	 */
	public static String getNumberValue(Request request, Object value, UserField uf)
	{
		String numberValue = "";
		if(value != null)
		{
			if(uf.mCurrency)
			{
				BugManager bugManager = ContextManager.getBugManager(request);
				// Under PASSIT, one field in one context uses a fixed pattern without decimals
				// instead of the configured currency format.
				if(ServerConstants.PASSIT && bugManager.mContextId == 27 && uf.mId == 49)	// No cents
					numberValue = formatCurrencyValue("#,###;(#,###)", value) + "&nbsp;";
				else
					numberValue = formatCurrencyValue(request, value) + "&nbsp;";
			}
			else
				numberValue = ModifyBug.fixDecimalPlaces(value.toString(), uf.mDecimalPlaces) + "&nbsp;";
		}
		return numberValue;
	}

	public static String formatCurrencyValue(Request request, Object value)
	{
		// The currency pattern comes from the localised string "sCurrencyFormat".
		String format = HttpHandler.subst("<SUB sCurrencyFormat>", request, null);
		return formatCurrencyValue(format, value);
	}

	public static String formatCurrencyValue(String format, Object value)
	{
		// The placeholder instruction text means no pattern has been set, so the locale's currency
		// format is used. A pattern that fails also falls back to the locale, and a value that is
		// not numeric is returned as its string. Example: pattern "#,##0.00" and value "1234.5"
		// give "1,234.50".
		if(!format.equals("(Edit this string to set currency format. Example: $0.00)"))
			try
			{
				DecimalFormat df = new DecimalFormat(format);
				return df.format(new Double(value.toString()).doubleValue());
			} catch (Exception e) { }
		try
		{
			NumberFormat nf = NumberFormat.getCurrencyInstance();
			return nf.format(new Double(value.toString()).doubleValue());
		}
		catch (Exception e)
		{
			return value.toString();
		}
	}

	public static Number parseCurrencyValue(Request request, String str) throws Exception
	{
		String format = HttpHandler.subst("<SUB sCurrencyFormat>", request, null);
		return parseCurrencyValue(format, str);
	}

	public static Number parseCurrencyValue(String format, String str) throws Exception
	{
		// Uses the same fallback as formatting, but a failure in the locale parser is passed to
		// the caller.
		if(!format.equals("(Edit this string to set currency format. Example: $0.00)"))
			try
			{
				DecimalFormat df = new DecimalFormat(format);
				return df.parse(str);
			} catch (Exception e) { }
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		return nf.parse(str);
	}

	/**
	 * index is the 1-based target position and 0 removes the bug. The ladder is saved before
	 * positions are renumbered, and the new 1-based position is returned. Example: [A, B, C] with
	 * C moved to 1 gives [C, A, B], and positions 0 to 2 are renumbered. An index past the end
	 * places the bug last.
	 */
	public String updatePriorityLadder(long bugId, int index) throws Exception
	{
		if(mPriorityLadder == null)
			mPriorityLadder = new Vector();
		
		int oldPosition = mPriorityLadder.indexOf(new Long(bugId));
		if(oldPosition != -1)
			mPriorityLadder.remove(oldPosition);
		
		// Removal renumbers every bug from the old position to the end and clears the removed
		// bug's entry; a bug that was not on the ladder needs no update.
		if(index == 0)
		{
			AdminField.saveField(ContextManager.getBugManager(mContextId), this, mName, mName);
			updateBugsInPriorityLadder(oldPosition, -1, bugId);	
			return "0";
		}
		
		index--;
		if(index > mPriorityLadder.size())
			index = mPriorityLadder.size();
		
		mPriorityLadder.insertElementAt(new Long(bugId), index);
		AdminField.saveField(ContextManager.getBugManager(mContextId), this, mName, mName);
		// A bug put back at its old position leaves every other position unchanged, so no
		// renumbering is needed.
		if(index != oldPosition)
			updateBugsInPriorityLadder(oldPosition, index, -1);	
		return "" + (index + 1);
	}
	
	/**
	 * Gives every bug that lacks one an empty ladder map and passes it back to addBug.
	 */
	public static void initializeBugsNotInPriorityLadder(int contextId)
	{
		BugManager bugManager = ContextManager.getBugManager(contextId);
    	for (Enumeration en = bugManager.getBugList().elements(); en.hasMoreElements();)
    	{
    		BugStruct b = (BugStruct) en.nextElement();
    		if(b.mPriorityLadders == null)
    		{
    			b.mPriorityLadders = new Hashtable();
    			bugManager.addBug(b);
    		}
    	}
	}
	
	/**
	 * Renumbers the whole ladder; a null ladder is replaced with an empty one and there is nothing
	 * to renumber.
	 */
	public void updateBugsInPriorityLadder()
	{
		if(mPriorityLadder == null)
		{
			mPriorityLadder = new Vector();
			return;
		}
		updateBugsInPriorityLadder(0, mPriorityLadder.size() - 1, -1);	
	}
	
	/**
	 * Either position may be -1 for "not on the ladder". With one of them -1, every entry from the
	 * other position to the end is renumbered. Otherwise only the span between the two positions
	 * is renumbered. Example: old 2 and new 0 renumber indices 0 to 2.
	 */
	public void updateBugsInPriorityLadder(int oldPosition, int index, long oldBugId)
	{
		int min = 0;
		int max = mPriorityLadder.size() - 1;
		if(oldPosition == -1 && index == -1)
			return;
		if(oldPosition == index)
			return;
		if(oldPosition == -1 || index == -1)
			min = (oldPosition == -1)?index:oldPosition;	// everything from here to the end of the ladder shifts
		else if(oldPosition < index)
		{
			min = oldPosition;
			max = index;
		}
		else
		{
			min = index;
			max = oldPosition;
		}
		
		for(int i = min; i <= max; i++)
		{
			try
			{
				BugManager bugManager = ContextManager.getBugManager(mContextId);
				BugStruct bugStruct = null;
				try
				{
					// Entries that are not Longs or cannot be looked up are skipped.
					bugStruct = bugManager.getBugFromBugTable(((Long) mPriorityLadder.elementAt(i)).longValue());
				}
				catch(Exception ignore) { continue; }
				if(bugStruct != null)
				{
					if(bugStruct.mPriorityLadders == null)
						bugStruct.mPriorityLadders = new Hashtable();
					// Positions are stored as 1-based strings keyed by the field id as a string.
					bugStruct.mPriorityLadders.put("" + mId, "" + (i + 1));
				}
			}
			catch(Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
		if(oldBugId != -1)
		{
			try
			{
				BugManager bugManager = ContextManager.getBugManager(mContextId);
				BugStruct bugStruct = bugManager.getBugFromBugTable(oldBugId);
				if(bugStruct.mPriorityLadders != null)
					bugStruct.mPriorityLadders.remove("" + mId);
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	}
	
	/**
	 * Rebuilds the bug's map from scratch for every ladder field in its context; a bug missing
	 * from a ladder gets an empty string for that field.
	 */
	public static void getPriorityLaddersForBug(BugStruct bugStruct)
	{
		BugManager bugManager = ContextManager.getBugManager(bugStruct.mContextId);
		bugStruct.mPriorityLadders = new Hashtable();
    	for (Enumeration e = bugManager.getFldList().elements(); e.hasMoreElements();)
    	{
    		UserField uf = (UserField) e.nextElement();
    		if(uf.mType == PRIORITY_LADDER)
    			bugStruct.mPriorityLadders.put("" + uf.mId, uf.getPriorityFromLadder(bugStruct.mId));
    	}
	}
	
	public String getPriorityFromLadder(long bugId)
	{
		if(mPriorityLadder == null)
			return "";
		int index = mPriorityLadder.indexOf(new Long(bugId));
		if(index == -1)
			return "";
		return "" + (index + 1);	// Positions start at 1
	}
	
	/**
	 * Escapes the five HTML-special characters for use in text and quoted attributes; a null value
	 * becomes "null". Example: a"b becomes a&quot;b.
	 */
	private static String encodeHtml(Object value)
	{
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Example: a parent track field 4 named "Parent" in context 2 pointing at context 5 gives
	 * "UserField 4: Parent (context:2) [mType:9 / 5]".
	 */
	public String toString()
	{
		String strContext = " (context:" + mContextId + ")";
		if (mType == CHILDTRACK_TYPE || mType == PARENTTRACK_TYPE || mType == PARENTTRACKFIELDLINK_TYPE)
			strContext += " [mType:" + mType + " / " + mOtherTrack + "]";
		return "UserField " + mId + ": " + mName + strContext;
	}
}
