/*
 * Stores AFMObject records in one SQLite table and reads them back as AFMObject instances. Every
 * insert, update, delete and query method opens the database through the helper, runs one
 * statement and closes it before returning. Reads copy the nine columns by position into AFMObject
 * fields, and the single_test flag is kept as 1 or 0. getRecentDataListByType,
 * getWarningValueCount and getDataListInDuring read rows newest first by id, and the last two stop
 * at the first row outside a date window, so they expect ids to rise along with the stored dates.
 * getWarningValueCount parses dates as "yyyy/MM/dd HH:mm:ss" text, and getDataListInDuring splits
 * them on a space and on "/".
 */
package com.dalverio.afm.en.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvidex.sunlib.Log.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * SQLiteOpenHelper subclass: the framework calls onCreate the first time the file is opened and
 * onUpgrade when AFM_DB_VERSION is higher than the stored version.
 */
public class DBManager extends SQLiteOpenHelper
{
    // DB

    static final int AFM_DB_VERSION = 1;

    /**
     * File name under the app's database directory; changing it starts a new empty database and
     * leaves the old file in place.
     */
    static final String AFM_DB_NAME = "afm_data.db";
    static final String AFM_DB_TABLE_NAME = "AFM_TABLE";

    /**
     * Column names used both in the CREATE TABLE statement and in every query, so renaming one
     * here changes the schema and all reads together.
     */
    static final String AFM_DB_KEY_ID = "AFM_KEY_ID";
    static final String AFM_DB_KEY_TYPE = "AFM_KEY_TYPE";
    static final String AFM_DB_KEY_DATE = "AFM_KEY_DATE";
    static final String AFM_DB_KEY_VALUE = "AFM_KEY_VALUE";
    static final String AFM_DB_KEY_POSITION_LAT = "AFM_KEY_POSITION_LAT";
    static final String AFM_DB_KEY_POSITION_LNG = "AFM_KEY_POSITION_LNG";
    static final String AFM_DB_KEY_PICTURE = "AFM_KEY_PICTURE";
    static final String AFM_DB_KEY_MEMO = "AFM_KEY_MEMO";
    /**
     * Holds the single_test flag as 1 or 0, since the column is INTEGER.
     */
    static final String AFM_DB_KEY_SINGLE_DATA = "AFM_KEY_SINGLE_DATA";

    // Constructor
    public DBManager(Context context)
    {
        // A null CursorFactory selects the default cursors; raising the version passed here makes
        // the next open run onUpgrade and lose all rows.
        super(context, AFM_DB_NAME, null, AFM_DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Builds the column list in parentheses that follows the table name in the CREATE TABLE
        // statement.
        StringBuilder option = new StringBuilder("( ");
        // With AUTOINCREMENT, SQLite never reuses an id, even after deletes, so ordering by id
        // descending gives insertion order, newest first.
        option.append(AFM_DB_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
        option.append(", " + AFM_DB_KEY_TYPE + " INTEGER");
        option.append(", " + AFM_DB_KEY_DATE + " TEXT");
        option.append(", " + AFM_DB_KEY_VALUE + " TEXT");
        option.append(", " + AFM_DB_KEY_POSITION_LAT + " TEXT");
        option.append(", " + AFM_DB_KEY_POSITION_LNG + " TEXT");
        option.append(", " + AFM_DB_KEY_PICTURE + " TEXT");
        option.append(", " + AFM_DB_KEY_MEMO + " TEXT");
        option.append(", " + AFM_DB_KEY_SINGLE_DATA + " INTEGER");
        option.append(");");

        db.execSQL("CREATE TABLE " + AFM_DB_TABLE_NAME + option.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drops the table whatever oldVersion and newVersion are, so an upgrade deletes every
        // stored record before the table is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + AFM_DB_TABLE_NAME);
        onCreate(db);
    }

    // Insert Data
    public long insertData(AFMObject paramsItem)
    {
        ContentValues values = new ContentValues();
        values.put(AFM_DB_KEY_TYPE, paramsItem.type);
        values.put(AFM_DB_KEY_DATE, paramsItem.date);
        values.put(AFM_DB_KEY_VALUE, paramsItem.value);
        values.put(AFM_DB_KEY_POSITION_LAT, paramsItem.position_lat);
        values.put(AFM_DB_KEY_POSITION_LNG, paramsItem.position_lng);
        values.put(AFM_DB_KEY_PICTURE, paramsItem.picture);
        values.put(AFM_DB_KEY_MEMO, paramsItem.memo);
        // The boolean is written as 1 or 0, and each read turns only 1 back into true.
        values.put(AFM_DB_KEY_SINGLE_DATA, paramsItem.single_test?1:0);

        // Inserting Row
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the new row's AFM_KEY_ID, or -1 if SQLite reports an error; paramsItem.id is
        // neither read nor set here.
        long dataIdx = db.insert(AFM_DB_TABLE_NAME, null, values);
        // Each call closes its connection; the next method reopens it through getWritableDatabase
        // or getReadableDatabase.
        db.close(); // Closing database connection

        return dataIdx;
    }

    // Update Data
    public void updateData(AFMObject paramsItem)
    {
        ContentValues values = new ContentValues();
        values.put(AFM_DB_KEY_TYPE, paramsItem.type);
        values.put(AFM_DB_KEY_DATE, paramsItem.date);
        values.put(AFM_DB_KEY_VALUE, paramsItem.value);
        values.put(AFM_DB_KEY_POSITION_LAT, paramsItem.position_lat);
        values.put(AFM_DB_KEY_POSITION_LNG, paramsItem.position_lng);
        values.put(AFM_DB_KEY_PICTURE, paramsItem.picture);
        values.put(AFM_DB_KEY_MEMO, paramsItem.memo);
        values.put(AFM_DB_KEY_SINGLE_DATA, paramsItem.single_test?1:0);

        // updating row
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches the row by paramsItem.id, and the id is not in the values, so it stays
        // unchanged; an id with no row updates nothing and reports nothing.
        db.update(AFM_DB_TABLE_NAME, values, AFM_DB_KEY_ID + " = ?", new String[] { String.valueOf(paramsItem.id) });
        db.close(); // Closing database connection
    }

    // Delete Data
    public void deleteData(int id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // An id with no matching row deletes nothing.
        db.delete(AFM_DB_TABLE_NAME, AFM_DB_KEY_ID + " = ?", new String[] { String.valueOf(id) });
        db.close(); // Closing database connection
    }

    // Delete all Data
    public void deleteAllData()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row; AUTOINCREMENT keeps its counter, so later inserts
        // still get higher ids.
        db.delete(AFM_DB_TABLE_NAME, null, null);
        db.close(); // Closing database connection
    }

    // Get Data
    public AFMObject getData(int id)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        // The projection order fixes the cursor indices 0 to 8 read below, whatever the order of
        // columns in the table.
        Cursor cursor = db.query(AFM_DB_TABLE_NAME,
                new String[] { AFM_DB_KEY_ID, AFM_DB_KEY_TYPE, AFM_DB_KEY_DATE, AFM_DB_KEY_VALUE, AFM_DB_KEY_POSITION_LAT, AFM_DB_KEY_POSITION_LNG, AFM_DB_KEY_PICTURE, AFM_DB_KEY_MEMO, AFM_DB_KEY_SINGLE_DATA },
                AFM_DB_KEY_ID + "=?",
                new String[] { String.valueOf(id) },
                null, null, null, null
                );

        // An id with no row, such as a deleted one, gives null.
        if (!cursor.moveToFirst())
        {
            cursor.close();
            db.close();
            return null;
        }

        AFMObject paramsItem = new AFMObject();
        // Numbers are read as text and parsed; a null in the type or single-data column would make
        // Integer.parseInt throw.
        paramsItem.id = Integer.parseInt(cursor.getString(0));
        paramsItem.type = Integer.parseInt(cursor.getString(1));
        paramsItem.date = cursor.getString(2);
        paramsItem.value = cursor.getString(3);
        paramsItem.position_lat = cursor.getString(4);
        paramsItem.position_lng = cursor.getString(5);
        paramsItem.picture = cursor.getString(6);
        paramsItem.memo = cursor.getString(7);
        // 1 gives true and any other number gives false.
        paramsItem.single_test = Integer.parseInt(cursor.getString(8))==1;
        cursor.close();
        db.close(); // Closing database connect

        return paramsItem;
    }

    /**
     * Returns every row with the given type, in the order SQLite returns them, since there is no
     * ORDER BY; no match gives an empty list.
     */
    public List<AFMObject> getDataListByType(int type)
    {
        List<AFMObject> listData = new ArrayList<AFMObject>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(AFM_DB_TABLE_NAME,
                new String[] { AFM_DB_KEY_ID, AFM_DB_KEY_TYPE, AFM_DB_KEY_DATE, AFM_DB_KEY_VALUE, AFM_DB_KEY_POSITION_LAT, AFM_DB_KEY_POSITION_LNG, AFM_DB_KEY_PICTURE, AFM_DB_KEY_MEMO, AFM_DB_KEY_SINGLE_DATA },
                AFM_DB_KEY_TYPE + "=?",
                new String[] { String.valueOf(type) },
                null, null, null, null
                );

        // With no rows, moveToFirst fails and an empty list, never null, is returned.
        if (cursor.moveToFirst())
        {
            do
            {
                AFMObject paramsItem = new AFMObject();
                paramsItem.id = Integer.parseInt(cursor.getString(0));
                paramsItem.type = Integer.parseInt(cursor.getString(1));
                paramsItem.date = cursor.getString(2);
                paramsItem.value = cursor.getString(3);
                paramsItem.position_lat = cursor.getString(4);
                paramsItem.position_lng = cursor.getString(5);
                paramsItem.picture = cursor.getString(6);
                paramsItem.memo = cursor.getString(7);
                paramsItem.single_test = Integer.parseInt(cursor.getString(8))==1;
                // Adding to list
                listData.add(paramsItem);
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        db.close(); // Closing database connect

        return listData;
    }


    public List<AFMObject> getRecentDataListByType(int type, int count)
    {
        List<AFMObject> listData = new ArrayList<AFMObject>();
        SQLiteDatabase db = this.getReadableDatabase();

        // Sorting by id descending together with the limit keeps the count newest rows for this
        // type.
        String orderBy = AFM_DB_KEY_ID + " DESC";

        // count becomes the SQL LIMIT: 0 returns no rows, and SQLite treats a negative limit as no
        // limit.
        Cursor cursor = db.query(AFM_DB_TABLE_NAME,
                new String[] { AFM_DB_KEY_ID, AFM_DB_KEY_TYPE, AFM_DB_KEY_DATE, AFM_DB_KEY_VALUE, AFM_DB_KEY_POSITION_LAT, AFM_DB_KEY_POSITION_LNG, AFM_DB_KEY_PICTURE, AFM_DB_KEY_MEMO, AFM_DB_KEY_SINGLE_DATA },
                AFM_DB_KEY_TYPE + "=?",
                new String[] { String.valueOf(type) },
                null, null,
                orderBy,
                String.valueOf(count)
                );

        // Walking from the last row backwards turns the newest-first cursor into an oldest-first
        // list: with ids 1 to 10 and count 3, the cursor holds 10, 9, 8 and the list becomes 8, 9,
        // 10.
        if (cursor.moveToLast())
        {
            do
            {
                AFMObject paramsItem = new AFMObject();
                paramsItem.id = Integer.parseInt(cursor.getString(0));
                paramsItem.type = Integer.parseInt(cursor.getString(1));
                paramsItem.date = cursor.getString(2);
                paramsItem.value = cursor.getString(3);
                paramsItem.position_lat = cursor.getString(4);
                paramsItem.position_lng = cursor.getString(5);
                paramsItem.picture = cursor.getString(6);
                paramsItem.memo = cursor.getString(7);
                paramsItem.single_test = Integer.parseInt(cursor.getString(8))==1;
                // Adding to list
                listData.add(paramsItem);
            }
            while (cursor.moveToPrevious());
        }

        cursor.close();
        db.close(); // Closing database connect

        return listData;
    }

    /**
     * Counts rows of the given type, not marked single_test, whose value is at least WarningValue
     * and whose date is no earlier than the later of WarningOnDate and the start of the 30-day
     * window.
     */
    public int getWarningValueCount(int type, String WarningOnDate, int WarningValue)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String orderBy = AFM_DB_KEY_ID + " DESC";

        Cursor cursor = db.query(AFM_DB_TABLE_NAME,
                new String[] { AFM_DB_KEY_ID, AFM_DB_KEY_TYPE, AFM_DB_KEY_DATE, AFM_DB_KEY_VALUE, AFM_DB_KEY_POSITION_LAT, AFM_DB_KEY_POSITION_LNG, AFM_DB_KEY_PICTURE, AFM_DB_KEY_MEMO, AFM_DB_KEY_SINGLE_DATA },
                AFM_DB_KEY_TYPE + "=?",
                new String[] { String.valueOf(type) },
                null, null,
                orderBy,
                null
                );
        // Stays 0 if WarningOnDate cannot be parsed, because the exception skips the loop.
        int warningNumber = 0;
        try
        {
            // WarningOnDate and each stored date must match this pattern; a parse failure jumps to
            // the catch below.
            SimpleDateFormat formatSave = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            Calendar calToday = Calendar.getInstance();
            calToday.setTime(new Date(System.currentTimeMillis()));
            // 29 days back plus today makes 30 calendar days: if today is the 30th of a month, the
            // window starts at the 1st.
            calToday.add(Calendar.DATE, -29);
            calToday.set(Calendar.HOUR_OF_DAY, 0);
            calToday.set(Calendar.MINUTE, 0);
            calToday.set(Calendar.SECOND, 0);

            // Time set to 00:00:00 of that day; milliseconds are not reset and keep the current
            // value.
            Date before30Date = calToday.getTime();

            Date settingDate = formatSave.parse(new String(WarningOnDate));

            Log.d("sunLog", "[warning date] before 30 : " + formatSave.format(before30Date));
            Log.d("sunLog", "[warning date] setting date : " + formatSave.format(settingDate));

            // Clamping means a WarningOnDate older than the window counts only the last 30 days,
            // while a newer one narrows the count to rows from that moment on.
            if (before30Date.after(settingDate))
            {
                settingDate = before30Date;
            }

            if (cursor.moveToFirst())
            {
                do
                {
                    AFMObject paramsItem = new AFMObject();
                    paramsItem.id = Integer.parseInt(cursor.getString(0));
                    paramsItem.type = Integer.parseInt(cursor.getString(1));
                    paramsItem.date = cursor.getString(2);
                    paramsItem.value = cursor.getString(3);
                    paramsItem.position_lat = cursor.getString(4);
                    paramsItem.position_lng = cursor.getString(5);
                    paramsItem.picture = cursor.getString(6);
                    paramsItem.memo = cursor.getString(7);
                    paramsItem.single_test = Integer.parseInt(cursor.getString(8)) == 1;
                    // Rows marked single_test are skipped entirely: they are neither counted nor
                    // able to end the loop.
                    if (!paramsItem.single_test)
                    {
                        Date saveDate = formatSave.parse(paramsItem.date);

                        // after is strict, so a row stamped exactly at settingDate is still
                        // counted; the break assumes that every row after this one, having a lower
                        // id, is older too.
                        if (settingDate.after(saveDate))
                        {
                            break;
                        }
                        else
                        {
                            Log.e("sunLog", "[warning date] check warning data : " + formatSave.format(saveDate));
                            // value must be integer text; a NumberFormatException is not caught by
                            // the ParseException handler and leaves this method.
                            if (Integer.valueOf(paramsItem.value) >= WarningValue)
                            {
                                warningNumber = warningNumber + 1;
                            }
                        }
                    }
                }
                while (cursor.moveToNext());
            }
        }
        catch (ParseException e)
        {
            // A row date that fails to parse part-way through ends the loop, and the count
            // gathered so far is returned.
            e.printStackTrace();
        }

        cursor.close();
        db.close(); // Closing database connect

        return warningNumber;
    }


    // Get All Data
    public List<AFMObject> getDataList()
    {
        List<AFMObject> listData = new ArrayList<AFMObject>();
        // Select All Query
        SQLiteDatabase db = this.getReadableDatabase();

        // Null selection and order: every row of every type, in whatever order SQLite returns
        // them.
        Cursor cursor = db.query(AFM_DB_TABLE_NAME,
                new String[] { AFM_DB_KEY_ID, AFM_DB_KEY_TYPE, AFM_DB_KEY_DATE, AFM_DB_KEY_VALUE, AFM_DB_KEY_POSITION_LAT, AFM_DB_KEY_POSITION_LNG, AFM_DB_KEY_PICTURE, AFM_DB_KEY_MEMO, AFM_DB_KEY_SINGLE_DATA },
                null,
                null, null, null, null, null
                );

        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do
            {
                AFMObject paramsItem = new AFMObject();
                paramsItem.id = Integer.parseInt(cursor.getString(0));
                paramsItem.type = Integer.parseInt(cursor.getString(1));
                paramsItem.date = cursor.getString(2);
                paramsItem.value = cursor.getString(3);
                paramsItem.position_lat = cursor.getString(4);
                paramsItem.position_lng = cursor.getString(5);
                paramsItem.picture = cursor.getString(6);
                paramsItem.memo = cursor.getString(7);
                paramsItem.single_test = Integer.parseInt(cursor.getString(8))==1;
                // Adding to list
                listData.add(paramsItem);
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        db.close(); // Closing database connect

        return listData;
    }

    //get data list which date is between today and during(day)
    public List<AFMObject> getDataListInDuring(int type, int year, int month, int day, int during)
    {
        List<AFMObject> listData = new ArrayList<AFMObject>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Rows come newest first so the loop can stop at the first one too old; inserting each
        // kept row at index 0 then gives an oldest-first list.
        String orderBy = AFM_DB_KEY_ID + " DESC";

        Cursor cursor = db.query(AFM_DB_TABLE_NAME,
                new String[] { AFM_DB_KEY_ID, AFM_DB_KEY_TYPE, AFM_DB_KEY_DATE, AFM_DB_KEY_VALUE, AFM_DB_KEY_POSITION_LAT, AFM_DB_KEY_POSITION_LNG, AFM_DB_KEY_PICTURE, AFM_DB_KEY_MEMO, AFM_DB_KEY_SINGLE_DATA },
                AFM_DB_KEY_TYPE + "=?",
                new String[] { String.valueOf(type) },
                null, null, orderBy, null
                );

        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do
            {
                AFMObject paramsItem = new AFMObject();
                paramsItem.id = Integer.parseInt(cursor.getString(0));
                paramsItem.type = Integer.parseInt(cursor.getString(1));
                paramsItem.date = cursor.getString(2);
                paramsItem.value = cursor.getString(3);
                paramsItem.position_lat = cursor.getString(4);
                paramsItem.position_lng = cursor.getString(5);
                paramsItem.picture = cursor.getString(6);
                paramsItem.memo = cursor.getString(7);
                paramsItem.single_test = Integer.parseInt(cursor.getString(8))==1;

                //make the date "2018/01/07 22:01:00" => "2018/01/07"
                String[] arrSaveDate = paramsItem.date.split(" ")[0].split("/");

                // Only the date part of the stored text is used; a date without two "/" separators
                // leaves too few parts and throws ArrayIndexOutOfBoundsException.
                Calendar saveDay = Calendar.getInstance();
                // Months come as 1..12 (the string's and the caller's); Calendar counts them from 0.
                saveDay.set(Integer.parseInt(arrSaveDate[0]), Integer.parseInt(arrSaveDate[1]) - 1,Integer.parseInt(arrSaveDate[2]));

                // Both Calendars keep the current time of day from getInstance(), so their
                // difference is a whole number of days, give or take the milliseconds between the
                // two calls and an hour across a change to or from summer time.
                Calendar toDay = Calendar.getInstance();
                toDay.set(year, month - 1, day);

                // Rounded to whole days, so 6 days 23 hours (across the start of summer time) gives 7.
                long diffDay = Math.round(((toDay.getTimeInMillis()-saveDay.getTimeInMillis())/1000)/(86400.0));

                //difference between now day and saving day is less than "during"
                if (diffDay > during-1)
                {
                    // Keeps rows whose difference is 0 to during-1 days: with during 7, a row 6
                    // days before the given day is kept and one 7 days before ends the loop. Rows
                    // dated after the given day give a negative difference and are kept.
                    break;
                }

                // Adding to list
                listData.add(0, paramsItem);
            }
            while (cursor.moveToNext());
        }

        // Reached both after the loop ends and after the break, so the cursor and connection are
        // always closed.
        cursor.close();
        db.close(); // Closing database connect

        // The list runs oldest first and ends with the newest row in the window.
        return listData;
    }
}
