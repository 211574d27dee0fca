/*
 * Loads the settings of one state from the local SQLite state master table into plain string
 * fields when a StateMaster is built, then serves them through getters and setters. The
 * constructor opens a DbHelper, takes its database handles, runs _intState and closes the helper,
 * so each value is read once and later calls only touch the fields. _intState binds the state code
 * as a query parameter and reads the first matching row. It copies the language-independent
 * columns, then calls getLanguage to pick between the English and the local columns for the
 * display texts.
 */
package nic.hp.mdm.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

public class StateMaster {

	/**
	 * Helper that owns both handles below; it is closed at the end of the constructor, so the
	 * handles are meant only for the load done there.
	 */
	protected DbHelper dbHelper;
	protected SQLiteDatabase dbWriter;
	protected SQLiteDatabase dbReader;

	/**
	 * Context used twice: to build the DbHelper and, on every getLanguage call, to reach the
	 * default SharedPreferences.
	 */
	private Context _activity;
	/**
	 * State code given to the constructor; it is bound as the single "?" parameter of the lookup
	 * query.
	 */
	private String _StateCode;

	/**
	 * StateName and the other display texts hold whichever language was active at construction,
	 * English or local, not always English.
	 */
	protected String StateName;
	protected String StateLogo;
	protected String DepartmentName;
	protected String HeaderText;
	protected String FooterLineOne;
	protected String FooterLineTwo;
	protected String FooterLineThree;
	/**
	 * _intState never fills these Local fields; they hold a value only if a setter or a subclass
	 * assigns one, and stay null otherwise.
	 */
	protected String DepartmentNameLocal;
	protected String HeaderTextLocal;
	protected String FooterLineOneLocal;
	protected String FooterLineTwoLocal;
	protected String FooterLineThreeLocal;
	protected String MessageOne;
	protected String MessageTwo;
	protected String MessageThree;
	protected String MessageOneLocal;
	protected String MessageTwoLocal;
	protected String MessageThreeLocal;
	/**
	 * Values from here down are copied as raw strings whatever the language; times, counts and
	 * flags are not parsed or checked here.
	 */
	protected String ServProviderCode;
	protected String HelpLineNumber;
	protected String SMSPhoneNumber;
	protected String IVRSNumber;
	protected String USSDCode;
	protected String MaxRespondentPerSchool;
	protected String WorkingDays;
	protected String SecondSaturday;
	protected String FourthSaturday;
	protected String SMSCutOfStartTime;
	protected String SMSCutOfEndTime;
	protected String AlertCutCount;
	protected String AlertCutStartTime;
	protected String AlertCutEndTime;
	protected String AlertPeriodicity;
	protected String LanguageCode;
	protected String SelectedState;

	/**
	 * This class initialize state value.
	 * 
	 * @param activity
	 *            The activity(current screen) in which this function is called.
	 * @param StateCode
	 *            State code.
	 * */
	public StateMaster(Context activity, String StateCode) {
		// The superclass is Object, so this call does nothing beyond the implicit one.
		super();
		this._activity = activity;
		this._StateCode = StateCode;
		// Both handles are opened here and closed once the state's values are loaded.
		dbHelper = new DbHelper(activity);
		dbReader = dbHelper.getReadableDatabase();
		dbWriter = dbHelper.getWritableDatabase();
		// Must run after dbReader is assigned, since _intState queries through it, and before
		// dbHelper.close() below.
		_intState();
		// Safe to close here because every needed column has already been copied into fields; the
		// getters never go back to the database.
		dbHelper.close();
	}

	/**
	 * This function initialize state attributes with values of state which state
	 * code is passed to this class through constructor.
	 * */
	@SuppressLint("Range")
	private void _intState() {
		// The state code is passed as a bound argument rather than pasted into the SQL, so quotes
		// or other characters in it cannot change the statement.
		String Query = "SELECT * FROM " + DbHelper.TABLE_NAME_STATE_MASTER + " WHERE " + DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE + " = ?";
		String[] param = { _StateCode };
		Cursor cursor = dbReader.rawQuery(Query, param);
		// With no matching row every field keeps its default of null, and the getters then return
		// null instead of throwing.
		if (cursor != null && cursor.getCount() > 0) {
			// Only the first row is read; if several rows share the state code, the rest are
			// ignored.
			if (cursor.moveToFirst()) {
				// The SuppressLint("Range") on this method silences the lint warning that
				// getColumnIndex may return -1 when a column name is absent from the result.
				setLanguageCode(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_LANGUAGE_CODE)));
				setSMSCutOfStartTime(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_CUT_OF_STATE_TIME)));
				setSMSCutOfEndTime(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_CUT_OF_END_TIME)));
				setAlertCutCount(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_COUNT)));
				setAlertCutStartTime(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_START_TIME)));
				setAlertCutEndTime(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_ALERT_CUT_END_TIME)));
				setAlertPeriodicity(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_ALTER_PERIODICITY)));
				setStateLogo(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_STATE_LOGO)));
				setServProviderCode(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_SERV_PROVIDER_CODE)));
				setHelpLineNumber(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_HELP_LINE_NUMBER)));
				setSMSPhoneNumber(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_SMS_PHONE_NUMBER)));
				setIVRSNumber(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_IVRS_NUMNER)));
				setMaxRespondentPerSchool(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_MAX_RESPONDENT_PER_SCHOOL)));
				setUSSDCode(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_USSD_CODE)));
				setSecondSaturday(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_SECOND_SATURDAY)));
				setFourthSaturday(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_FOURTH_SATURDAY)));
				setWorkingDays(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_WORKING_DAYS)));
				// The language is read once, here; changing the "language" preference later does
				// not update this object, so a new StateMaster must be built to see the other
				// texts. Example: a stored value of 1 selects the local columns, and an absent key
				// yields the default 0, which selects the English ones.
				if (getLanguage() == 0) {
					setStateName(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH)));
					setDepartmentName(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_DEPARTMENT_NAME)));
					setHeaderText(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_HEADER_TEXT)));
					setFooterLineOne(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_ONE)));
					setFooterLineTwo(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_TWO)));
					setFooterLineThree(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_THREE)));
					setMessageOne(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_ONE)));
					setMessageTwo(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_TWO)));
					setMessageThree(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_THREE)));
				} else {
					// The local texts go into the same fields as the English ones, so callers read
					// getStateName, getHeaderText and the others whatever the language.
					setStateName(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL)));
					setDepartmentName(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_DEPARTMENT_NAME_LOCAL)));
					setHeaderText(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_HEADER_TEXT_LOCAL)));
					setFooterLineOne(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_ONE_LOCAL)));
					setFooterLineTwo(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_TWO_LOCAL)));
					setFooterLineThree(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_FOOTER_LINE_THREE_LOCAL)));
					setMessageOne(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_ONE_LOCAL)));
					setMessageTwo(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_TWO_LOCAL)));
					setMessageThree(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_NAME_STATE_MASTER_MESSAGE_THREE_LOCAL)));
				}
			}
		}
		// Closes the cursor whether or not a row was found, releasing it before the constructor
		// closes the helper.
		cursor.close();
	}

	public String getAlertCutCount() {
		return AlertCutCount;
	}

	public String getAlertCutEndTime() {
		return AlertCutEndTime;
	}

	public String getAlertCutStartTime() {
		return AlertCutStartTime;
	}

	public String getAlertPeriodicity() {
		return AlertPeriodicity;
	}

	public String getDepartmentName() {
		return DepartmentName;
	}

	public String getDepartmentNameLocal() {
		return DepartmentNameLocal;
	}

	public String getFooterLineOne() {
		return FooterLineOne;
	}

	public String getFooterLineOneLocal() {
		return FooterLineOneLocal;
	}

	public String getFooterLineThree() {
		return FooterLineThree;
	}

	public String getFooterLineThreeLocal() {
		return FooterLineThreeLocal;
	}

	public String getFooterLineTwo() {
		return FooterLineTwo;
	}

	public String getFooterLineTwoLocal() {
		return FooterLineTwoLocal;
	}

	public String getFourthSaturday() {
		return FourthSaturday;
	}

	public String getHeaderText() {
		return HeaderText;
	}

	public String getHeaderTextLocal() {
		return HeaderTextLocal;
	}

	public String getHelpLineNumber() {
		return HelpLineNumber;
	}

	public String getIVRSNumber() {
		return IVRSNumber;
	}

	/**
	 * This function return application run time language stored in
	 * SharedPreferences<br>
	 * <br>
	 * <i>Return value :</i><br>
	 * - 0 for English by default<br>
	 * - any other value for Regional
	 * */
	protected int getLanguage() {
		// Read on each call, not cached, so the result follows the current preference value.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_activity);
		// Returns 0 when the key was never written; SharedPreferences.getInt throws
		// ClassCastException if the key holds a non-int value.
		return preferences.getInt("language", 0);
	}

	/**
	 * The language code column is copied as is and is independent of the 0 or other value that
	 * getLanguage returns.
	 */
	public String getLanguageCode() {
		return LanguageCode;
	}

	public String getMaxRespondentPerSchool() {
		return MaxRespondentPerSchool;
	}

	public String getMessageOne() {
		return MessageOne;
	}

	/**
	 * Returns null unless setMessageOneLocal was called, because _intState writes local texts into
	 * MessageOne instead.
	 */
	public String getMessageOneLocal() {
		return MessageOneLocal;
	}

	public String getMessageThree() {
		return MessageThree;
	}

	public String getMessageThreeLocal() {
		return MessageThreeLocal;
	}

	public String getMessageTwo() {
		return MessageTwo;
	}

	public String getMessageTwoLocal() {
		return MessageTwoLocal;
	}

	public String getSMSCutOfEndTime() {
		return SMSCutOfEndTime;
	}

	public String getSMSCutOfStartTime() {
		return SMSCutOfStartTime;
	}

	public String getSMSPhoneNumber() {
		return SMSPhoneNumber;
	}

	public String getSecondSaturday() {
		return SecondSaturday;
	}

	public String getServProviderCode() {
		return ServProviderCode;
	}

	public String getStateLogo() {
		return StateLogo;
	}

	/**
	 * Name in the language chosen at construction, taken from the English or local state name
	 * column.
	 */
	public String getStateName() {
		return StateName;
	}

	public String getUSSDCode() {
		return USSDCode;
	}

	public String getWorkingDays() {
		return WorkingDays;
	}

	public void setAlertCutCount(String alertCutCount) {
		AlertCutCount = alertCutCount;
	}

	public void setAlertCutEndTime(String alertCutEndTime) {
		AlertCutEndTime = alertCutEndTime;
	}

	public void setAlertCutStartTime(String alertCutStartTime) {
		AlertCutStartTime = alertCutStartTime;
	}

	public void setAlertPeriodicity(String alertPeriodicity) {
		AlertPeriodicity = alertPeriodicity;
	}

	public void setDepartmentName(String departmentName) {
		DepartmentName = departmentName;
	}

	public void setDepartmentNameLocal(String departmentNameLocal) {
		DepartmentNameLocal = departmentNameLocal;
	}

	public void setFooterLineOne(String footerLineOne) {
		FooterLineOne = footerLineOne;
	}

	public void setFooterLineOneLocal(String footerLineOneLocal) {
		FooterLineOneLocal = footerLineOneLocal;
	}

	public void setFooterLineThree(String footerLineThree) {
		FooterLineThree = footerLineThree;
	}

	public void setFooterLineThreeLocal(String footerLineThreeLocal) {
		FooterLineThreeLocal = footerLineThreeLocal;
	}

	public void setFooterLineTwo(String footerLineTwo) {
		FooterLineTwo = footerLineTwo;
	}

	public void setFooterLineTwoLocal(String footerLineTwoLocal) {
		FooterLineTwoLocal = footerLineTwoLocal;
	}

	public void setFourthSaturday(String fourthSaturday) {
		FourthSaturday = fourthSaturday;
	}

	public void setHeaderText(String headerText) {
		HeaderText = headerText;
	}

	public void setHeaderTextLocal(String headerTextLocal) {
		HeaderTextLocal = headerTextLocal;
	}

	public void setHelpLineNumber(String helpLineNumber) {
		HelpLineNumber = helpLineNumber;
	}

	public void setIVRSNumber(String iVRSNumber) {
		IVRSNumber = iVRSNumber;
	}

	/**
	 * Storing a code here does not change which columns a load uses; that choice comes only from
	 * getLanguage and the preferences.
	 */
	public void setLanguageCode(String languageCode) {
		LanguageCode = languageCode;
	}

	public void setMaxRespondentPerSchool(String maxRespondentPerSchool) {
		MaxRespondentPerSchool = maxRespondentPerSchool;
	}

	public void setMessageOne(String messageOne) {
		MessageOne = messageOne;
	}

	public void setMessageOneLocal(String messageOneLocal) {
		MessageOneLocal = messageOneLocal;
	}

	public void setMessageThree(String messageThree) {
		MessageThree = messageThree;
	}

	public void setMessageThreeLocal(String messageThreeLocal) {
		MessageThreeLocal = messageThreeLocal;
	}

	public void setMessageTwo(String messageTwo) {
		MessageTwo = messageTwo;
	}

	public void setMessageTwoLocal(String messageTwoLocal) {
		MessageTwoLocal = messageTwoLocal;
	}

	public void setSMSCutOfEndTime(String sMSCutOfEndTime) {
		SMSCutOfEndTime = sMSCutOfEndTime;
	}

	public void setSMSCutOfStartTime(String sMSCutOfStartTime) {
		SMSCutOfStartTime = sMSCutOfStartTime;
	}

	public void setSMSPhoneNumber(String sMSPhoneNumber) {
		SMSPhoneNumber = sMSPhoneNumber;
	}

	public void setSecondSaturday(String secondSaturday) {
		SecondSaturday = secondSaturday;
	}

	public void setServProviderCode(String servProviderCode) {
		ServProviderCode = servProviderCode;
	}

	public void setStateLogo(String stateLogo) {
		StateLogo = stateLogo;
	}

	/**
	 * Also called by _intState, so a value set here later replaces the one loaded from the
	 * database for this object only; the table row is not updated.
	 */
	public void setStateName(String stateName) {
		StateName = stateName;
	}

	public void setUSSDCode(String uSSDCode) {
		USSDCode = uSSDCode;
	}

	/**
	 * Like every setter in this class, it changes only the in-memory field; nothing is written
	 * back to the database.
	 */
	public void setWorkingDays(String workingDays) {
		WorkingDays = workingDays;
	}
}
