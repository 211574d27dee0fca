/*
 * Exposes the fields of one school-user row from the local SQLite store as strings for the rest of
 * the app. The constructor opens the database through DbHelper and runs one query for rows whose
 * reporting column equals "true", keeping the result in schoolCursor. Every getter then rewinds
 * that shared cursor to its first row and reads one column, returning an empty string when there
 * is no cursor or no matching row. Getters for names, category, school type, teachers and user
 * name choose between an English column and a local-language column, based on the integer stored
 * under the "language" preference.
 */
package nic.hp.mdm.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

public class SchoolMaster {

    /**
     * Created in the constructor. _init uses it to open the query, and its column-name constants
     * supply every column that the getters read.
     */
    public DbHelper dbHelper;
    /**
     * Both handles come from dbHelper in the constructor. Within this class only dbReader is used,
     * to run the query in _init.
     */
    public SQLiteDatabase dbReader, dbWriter;
    /**
     * Holds the result of the single query run in _init. It is public and shared by every getter,
     * and each getter moves it back to the first row before reading, so the getters can be called
     * in any order.
     */
    public Cursor schoolCursor;

    /**
     * Used both to build DbHelper and to look up the default SharedPreferences in getLanguage, so
     * it must stay valid for as long as this object is used.
     */
    private Context _activity;

    /**
     * The database handles must exist before _init runs, because _init reads through dbReader.
     * After construction this class never runs the query again, so later changes to the table are
     * not picked up by this object.
     */
    public SchoolMaster(Context activity) {
        _activity=activity;
        dbHelper = new DbHelper(_activity);
        dbReader = dbHelper.getReadableDatabase();
        dbWriter = dbHelper.getWritableDatabase();

        _init();
    }

    /**
     * Builds "SELECT * FROM <school user table> WHERE <is-reporting column> = ?" and binds "true"
     * as its only argument, so the cursor holds only rows that match that text. SELECT * keeps
     * every column available, so each getter can find its column by name.
     */
    private void _init() {
        String query;
        String[] defaultSelectionArgs = new String[]{"true"};
        query = "SELECT * FROM " + dbHelper.TABLE_NAME_SCHOOL_USER + " WHERE " + dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING + " = ?";
        schoolCursor = dbReader.rawQuery(query, defaultSelectionArgs);
    }

    /**
     * Returns the block code of the first matching row. If several rows match, only the first is
     * ever read. With no matching row the result is "".
     */
    public String getBlockCode() {
        String blockCode = "";
        if (schoolCursor != null) {
            // getCount() > 0 is checked first, and && short-circuits, so moveToFirst is only
            // called on a non-empty cursor. Every getter below uses this same guard.
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                // getColumnIndex looks the column up by name on each call. getString returns the
                // value as text, and a SQL NULL in that column comes back as null rather than "".
                blockCode = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_CODE));
            }
        }
        return blockCode;
    }

    /**
     * Chooses the column using getLanguage(). A value of 0, which is also the default when the
     * preference is unset, reads the English column; any other value, such as 1, reads the
     * local-language column.
     */
    public String getBlockName() {
        String blockName = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                if(getLanguage() == 0) {
                    blockName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_ENGLISH));
                }else{
                    blockName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_BLOCK_NAME_LOCAL));
                }
            }
        }
        return blockName;
    }

    /**
     * Uses the same language switch as getBlockName. With the "language" preference at 0 or absent
     * it returns the English category, otherwise the local one.
     */
    public String getCategoryName() {
        String categoryName = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                if (getLanguage() == 0){
                    categoryName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_ENGLISH));
                }
                else {
                    categoryName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_CATEGORY_LOCAL));
                }
            }
        }
        return categoryName;
    }

    /**
     * Returns the cluster code from the first row, or "" when the cursor is null or empty.
     */
    public String getClusterCode() {
        String clusterCode = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                clusterCode = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE));
            }
        }
        return clusterCode;
    }

    /**
     * With language 0 this reads the column named by COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE_ENGLISH.
     * Otherwise it reads COLUMN_NAME_SCHOOL_USER_CLUSTER_NAME_LOCAL.
     */
    public String getClusterName() {
        String clusterName = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                if(getLanguage() == 0) {
                    clusterName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_CODE_ENGLISH));
                }else{
                    clusterName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_CLUSTER_NAME_LOCAL));
                }
            }
        }
        return clusterName;
    }

    /**
     * Returns the daily-reported value exactly as stored, with no parsing, so callers receive the
     * raw text.
     */
    public String getDailyReported() {
        String dailyReported = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                dailyReported = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_DAILY_REPORTED));
            }
        }
        return dailyReported;
    }

    /**
     * Returns the district code with no language switch; codes are read from a single column
     * whatever the language setting.
     */
    public String getDistrictCode() {
        String districtCode = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                districtCode = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_CODE));
            }
        }
        return districtCode;
    }

    /**
     * The language is read from preferences on every call, so changing the preference changes what
     * later calls return without rebuilding this object.
     */
    public String getDistrictName() {
        String districtName = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                if(getLanguage() == 0) {
                    districtName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_ENGLISH));
                }else{
                    districtName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_DISTRICT_NAME_LOCAL));
                }
            }
        }
        return districtName;
    }

    /**
     * Returns the stored email text from the first row, or "" when no row matched.
     */
    public String getEmailID() {
        String emailID = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                emailID = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_EMAILID));
            }
        }
        return emailID;
    }

    /**
     * The four extra getters are identical apart from the column each one reads. Each returns that
     * column's raw text from the first row.
     */
    public String getExtra1() {
        String extra1 = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                extra1 = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA1));
            }
        }
        return extra1;
    }

    public String getExtra2() {
        String extra2 = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                extra2 = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA2));
            }
        }
        return extra2;
    }

    public String getExtra3() {
        String extra3 = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                extra3 = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA3));
            }
        }
        return extra3;
    }

    public String getExtra4() {
        String extra4 = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                extra4 = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_EXTRA4));
            }
        }
        return extra4;
    }

    /**
     * Returns the inspection ID as text from the first row, with the same empty-cursor fallback of
     * "".
     */
    public String getInspectionID() {
        String inspectionID = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                inspectionID = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_INSPECTION_ID));
            }
        }
        return inspectionID;
    }

    /**
     * Reads the same column that _init filters on, so the value comes from a row that passed that
     * filter. With no such row the result is "".
     */
    public String getIsReporting() {
        String isReporting = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                isReporting = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_IS_REPORTING));
            }
        }
        return isReporting;
    }

    /**
     * Reads the integer stored under "language" in the app's default SharedPreferences and returns
     * 0 when the key is absent. Every localised getter compares this value to 0: 0 selects the
     * English columns and anything else selects the local-language columns. If a non-int value is
     * stored under that key, SharedPreferences.getInt throws ClassCastException.
     */
    public int getLanguage(){
        SharedPreferences preferences;
        preferences = PreferenceManager.getDefaultSharedPreferences(_activity);
        return preferences.getInt("language",0);
    }

    /**
     * Latitude and longitude are returned as stored text with no numeric conversion, so callers
     * must parse them if they need numbers. An empty cursor gives "", which Double.parseDouble
     * rejects.
     */
    public String getLatitude() {
        String latitude = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                latitude = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LATITUDE));
            }
        }
        return latitude;
    }

    public String getLongitude() {
        String longitude = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                longitude = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_LONGITUDE));
            }
        }
        return longitude;
    }

    /**
     * Returns the mobile number column as text from the first row.
     */
    public String getMobile() {
        String mobile = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                mobile = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_MOBILE_NUMBER));
            }
        }
        return mobile;
    }

    /**
     * Like getDailyReported, this returns the raw stored text for the monthly flag.
     */
    public String getMonthlyReported() {
        String monthlyReported = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                monthlyReported = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MONTHLY_REPORTED));
            }
        }
        return monthlyReported;
    }

    /**
     * Returns the multiple-school ID column as text, or "" when no row matched.
     */
    public String getMultipleSchoolID() {
        String multipleSchoolID = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                multipleSchoolID = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MULTIPLE_SCHOOL_ID));
            }
        }
        return multipleSchoolID;
    }

    /**
     * Returns the panchayat code as text, with no language switch.
     */
    public String getPanchayatCode() {
        String panchayatCode = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                panchayatCode = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_CODE));
            }
        }
        return panchayatCode;
    }

    /**
     * Uses the same two-way switch as the other name getters. Language 0 reads the English
     * panchayat name; any other value reads the local one.
     */
    public String getPanchayatName() {
        String panchayatName = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                if(getLanguage() == 0) {
                    panchayatName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_ENGLISH));
                }else{
                    panchayatName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_PANCHAYAT_NAME_LOCAL));
                }
            }
        }
        return panchayatName;
    }

    /**
     * Returns the pin code as text from the first row.
     */
    public String getPinCode() {
        String pinCode = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                pinCode = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_PINCODE));
            }
        }
        return pinCode;
    }

    /**
     * Category code, school code, MIS code and type code are each plain single-column reads with
     * no language switch.
     */
    public String getSchoolCategoryCode() {
        String schoolCategoryCode = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                schoolCategoryCode = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CATEGORY_CODE));
            }
        }
        return schoolCategoryCode;
    }

    public String getSchoolCode() {
        String schoolCode = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                schoolCode = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_CODE));
            }
        }
        return schoolCode;
    }

    public String getSchoolMisCode() {
        String schoolMisCode = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                schoolMisCode = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_MIS_CODE));
            }
        }
        return schoolMisCode;
    }

    /**
     * Example: with "language" set to 1 this returns the local school name column; with the
     * preference unset it returns the English name.
     */
    public String getSchoolName() {
        String schoolName = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                if(getLanguage() == 0) {
                    schoolName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_ENGLISH));
                }else{
                    schoolName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_NAME_LOCAL));
                }
            }
        }
        return schoolName;
    }

    /**
     * The teachers text is also localised: language 0 reads the English teachers column, and any
     * other value reads its local counterpart.
     */
    public String getSchoolTeachers() {
        String schoolTeachers = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                if(getLanguage() == 0) {
                    schoolTeachers = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS));
                }else{
                    schoolTeachers = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SCHOOL_TEACHERS_LOCAL));
                }
            }
        }
        return schoolTeachers;
    }

    /**
     * Returns the school type code as text.
     */
    public String getSchoolTypeCode() {
        String schoolTypeCode = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                schoolTypeCode = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_CODE));
            }
        }
        return schoolTypeCode;
    }

    /**
     * Language 0 reads the English type column; any other value reads the local type column.
     */
    public String getSchoolTypeName() {
        String schoolTypeName = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                if(getLanguage() == 0) {
                    schoolTypeName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_ENGLISH));
                }else{
                    schoolTypeName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TYPE_LOCAL));
                }
            }
        }
        return schoolTypeName;
    }

    /**
     * Returns the shift ID as text from the first row.
     */
    public String getShiftID() {
        String shiftID = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                shiftID = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_SHIFT_ID));
            }
        }
        return shiftID;
    }

    /**
     * Returns the state code, with no language switch.
     */
    public String getStateCode() {
        String stateCode = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                stateCode = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_STATE_CODE));
            }
        }
        return stateCode;
    }

    /**
     * Applies the same English-or-local switch to the state name.
     */
    public String getStateName() {
        String stateName = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                if(getLanguage() == 0) {
                    stateName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_ENGLISH));
                }else{
                    stateName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_STATE_NAME_LOCAL));
                }
            }
        }
        return stateName;
    }

    /**
     * Returns the total as text. An empty cursor gives "", which Integer.parseInt rejects, so
     * callers converting it to a number must handle that case.
     */
    public String getTotalSchools() {
        String totalSchools = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                totalSchools = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_TOTAL_SCHOOLS));
            }
        }
        return totalSchools;
    }

    /**
     * Returns the user code from the first row, or "" when no row matched.
     */
    public String getUserCode() {
        String userCode = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                userCode = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_USER_CODE));
            }
        }
        return userCode;
    }

    /**
     * Returns the user level code as stored text.
     */
    public String getUserLevelCode() {
        String userLevelCode = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                userLevelCode = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_SCHOOL_USER_LEVEL_CODE));
            }
        }
        return userLevelCode;
    }

    /**
     * Language 0 reads COLUMN_NAME_SCHOOL_USER_USER_NAME; any other value reads
     * COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL.
     */
    public String getUserName() {
        String userName = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                if(getLanguage() == 0) {
                    userName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME));
                }else{
                    userName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_USER_NAME_LOCAL));
                }
            }
        }
        return userName;
    }

    /**
     * Returns the password column's text from the first row, exactly as held in the database.
     */
    public String getUserPassword() {
        String userPassword = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                userPassword = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_USER_PASSWORD));
            }
        }
        return userPassword;
    }

    /**
     * Returns the village code, with no language switch.
     */
    public String getVillageCode() {
        String villageCode = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                villageCode = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_CODE));
            }
        }
        return villageCode;
    }

    /**
     * Last of the localised getters. It follows the same pattern: rewind to the first row, then
     * read the English column when the language is 0, or the local column otherwise.
     */
    public String getVillageName() {
        String villageName = "";
        if (schoolCursor != null) {
            if (schoolCursor.getCount() > 0 && schoolCursor.moveToFirst()) {
                if(getLanguage() == 0) {
                    villageName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_ENGLISH));
                }else{
                    villageName = schoolCursor.getString(schoolCursor.getColumnIndex(dbHelper.COLUMN_NAME_SCHOOL_USER_VILLAGE_NAME_LOCAL));
                }
            }
        }
        return villageName;
    }

}
